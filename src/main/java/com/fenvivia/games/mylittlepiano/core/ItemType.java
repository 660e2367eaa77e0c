/*
 * Six item kinds as plain constants carrying no extra data.
 */
package com.fenvivia.games.mylittlepiano.core;

public enum ItemType {
    FEATURE,
    OFFER,
    COURSE,
    SUBSCRIPTION,
    DEFAULT,
    SONG
}
