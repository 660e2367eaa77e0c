/*
 * Six play modes; GameState keeps the active one, starting at PLAY.
 */
package com.fenvivia.games.mylittlepiano.core;

public enum PlayMode {
    PLAY,
    LEARN,
    RECORD,
    VALIDATION,
    IDLE,
    TUTORIAL
}
