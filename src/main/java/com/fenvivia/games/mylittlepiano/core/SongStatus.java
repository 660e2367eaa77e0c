/*
 * Four song states as plain constants: SUBMITTED, PUBLISHED, REJECTED, DELETED.
 */
package com.fenvivia.games.mylittlepiano.core;

public enum SongStatus {
    SUBMITTED,
    PUBLISHED,
    REJECTED,
    DELETED
}
