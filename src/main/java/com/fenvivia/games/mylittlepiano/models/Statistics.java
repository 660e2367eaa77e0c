package com.fenvivia.games.mylittlepiano.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A statistics record: a key with either a value (a song's stats, a user's rating) or a running
 * count.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Statistics {

    private String key;
    private String value;
    private long count;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }
}
