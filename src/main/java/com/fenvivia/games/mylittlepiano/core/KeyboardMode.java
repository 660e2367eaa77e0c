/*
 * Two keyboard modes, SIMPLE and RECORDER; GameState stores the current one.
 */
package com.fenvivia.games.mylittlepiano.core;

public enum KeyboardMode {
    SIMPLE,
    RECORDER
}
