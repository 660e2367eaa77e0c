package com.fenvivia.games.mylittlepiano.data;

import com.fenvivia.games.mylittlepiano.models.UserPurchase;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Purchases made in this session (redeemed codes, Paytm orders), keyed by product or song id.
 * Cleared on sign-out and shutdown.
 */
public class PurchaseCache {

    private static PurchaseCache instance = new PurchaseCache();

    private Map<String, UserPurchase> purchases = Collections.synchronizedMap(new HashMap<String, UserPurchase>());

    private PurchaseCache() {
    }

    public static PurchaseCache getInstance() {
        return instance;
    }

    public boolean hasPurchase(String id) {
        return purchases.containsKey(id);
    }

    /**
     * Returns null when nothing is cached under id.
     */
    public UserPurchase getPurchase(String id) {
        return purchases.get(id);
    }

    public void putPurchase(String id, UserPurchase purchase) {
        purchases.put(id, purchase);
    }

    public void clear() {
        purchases.clear();
    }
}
