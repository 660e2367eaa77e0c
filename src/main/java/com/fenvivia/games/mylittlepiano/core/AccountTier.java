/*
 * Two account levels, FREE or PREMIUM, with no attached data.
 */
package com.fenvivia.games.mylittlepiano.core;

public enum  AccountTier {
    FREE,
    PREMIUM
}
