/*
 * Which hand plays a note; Note treats a missing value as RIGHT.
 */
package com.fenvivia.games.mylittlepiano.models;

public enum Hand {

    LEFT,
    RIGHT,
    BOTH
}
