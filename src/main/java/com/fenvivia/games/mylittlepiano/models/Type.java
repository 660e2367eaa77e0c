/*
 * The two pricing kinds of a song; Song reports FREE whenever its type is null.
 */
package com.fenvivia.games.mylittlepiano.models;

public enum Type {

    FREE, PREMIUM
}
