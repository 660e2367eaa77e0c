/*
 * Five purchase outcomes as plain constants with no attached data.
 */
package com.fenvivia.games.mylittlepiano.core;

public enum PurchaseResult {
    PRODUCT_PURCHASED,
    SUBSCRIPTION_PURCHASED,
    OFFER_PURCHASED,
    UPDATE_ISSUE,
    NOT_AVAILABLE
}
