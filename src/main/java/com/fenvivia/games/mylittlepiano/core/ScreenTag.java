/*
 * Eight screen or widget tags as plain constants without fields.
 */
package com.fenvivia.games.mylittlepiano.core;

public enum ScreenTag {
    STORE,
    PIANO_BUTTON,
    MENU_SONGLIST,
    MENU_PIANO,
    CAROUSEL,
    NOTIFICATION,
    DOWNLOAD_SONG_LIST,
    VERSE_LEARN
}
