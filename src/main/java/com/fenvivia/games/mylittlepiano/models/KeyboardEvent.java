/*
 * Whether a Note records a key being pressed down or released.
 */
package com.fenvivia.games.mylittlepiano.models;

public enum KeyboardEvent {

    DOWN,
    UP
}
