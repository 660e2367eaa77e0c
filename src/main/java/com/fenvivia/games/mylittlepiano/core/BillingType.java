/*
 * Pairs each billing kind with a lowercase SKU type string, returned by getSkuType.
 */
package com.fenvivia.games.mylittlepiano.core;

public enum  BillingType {
    INAPP("inapp"),
    SUBS("subs");

    private String skuType;

    BillingType(String skuType){
        this.skuType = skuType;
    }

    public String getSkuType() {
        return skuType;
    }
}
