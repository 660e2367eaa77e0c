/*
 * Gives each feature a fixed string key from getKey, which need not match the constant name, as
 * FULL_SIZE_KEYBOARD shows.
 */
package com.fenvivia.games.mylittlepiano.core;

public enum  FeatureKey {
    DOWNLOAD_SONG_FEATURE("download_song"),
    VIEW_NOTES("view_notes"),
    FULL_SIZE_KEYBOARD("full_sized_keyboard"),
    NO_ADS("no_ads"),
    ADVANCE_LEARN("advance_learn");


    private String key;

    FeatureKey(String key){
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
