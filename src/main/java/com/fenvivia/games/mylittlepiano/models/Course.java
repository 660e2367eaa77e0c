/*
 * A Product that also carries tutorials keyed by string, filled by Jackson with unknown JSON keys
 * skipped; the map stays null until set.
 */
package com.fenvivia.games.mylittlepiano.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Course extends Product{

    private Map<String, Tutorial> tutorialMap;

    public Map<String, Tutorial> getTutorialMap() {
        return tutorialMap;
    }

    public void setTutorialMap(Map<String, Tutorial> tutorialMap) {
        this.tutorialMap = tutorialMap;
    }

}
