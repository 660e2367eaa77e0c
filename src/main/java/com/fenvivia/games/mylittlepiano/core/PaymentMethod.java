/*
 * Three payment routes, PAYTM, GOOGLE or COUPON, as plain constants.
 */
package com.fenvivia.games.mylittlepiano.core;

public enum PaymentMethod {
    PAYTM,
    GOOGLE,
    COUPON
}
