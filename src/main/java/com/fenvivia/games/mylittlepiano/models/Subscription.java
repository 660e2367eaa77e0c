/*
 * A Product with one extra flag marking whether it is the user's current subscription, read and
 * written as a plain JSON property.
 */
package com.fenvivia.games.mylittlepiano.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Subscription extends Product{

    private boolean currentSubscription;

    public boolean isCurrentSubscription() {

        return currentSubscription;
    }

    public void setCurrentSubscription(boolean currentSubscription) {

        this.currentSubscription = currentSubscription;
    }
}
