/*
 * Serializable record of one purchase: validity in days, purchase time, an enabled flag kept as
 * text, and days left. Each value is only stored and returned; nothing here derives daysLeft from
 * the other fields.
 */
package com.fenvivia.games.mylittlepiano.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * NON_NULL leaves out a null enabled when writing JSON. The primitive fields are always written,
 * even when zero.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserPurchase implements Serializable {

    /**
     * Fixed so that Java serialization accepts instances written with the same value.
     */
    private static final long serialVersionUID = 7330168973212702779L;

    private int validityInDays;
    private long timeOfPurchase;
    private String enabled;
    private int daysLeft;

    public int getDaysLeft() {

        return daysLeft;
    }

    public String getEnabled() {

        return enabled;
    }

    public long getTimeOfPurchase() {

        return timeOfPurchase;
    }

    public int getValidityInDays() {

        return validityInDays;
    }

    public void setDaysLeft(int daysLeft) {

        this.daysLeft = daysLeft;
    }

    public void setEnabled(String enabled) {

        this.enabled = enabled;
    }

    public void setTimeOfPurchase(long timeOfPurchase) {

        this.timeOfPurchase = timeOfPurchase;
    }

    public void setValidityInDays(int validityInDays) {

        this.validityInDays = validityInDays;
    }

    @Override
    public String toString() {

        return "UserPurchase{" +
                "validityInDays=" + validityInDays +
                ", timeOfPurchase=" + timeOfPurchase +
                ", enabled='" + enabled + '\'' +
                ", daysLeft=" + daysLeft +
                '}';
    }
}
