package com.fenvivia.games.mylittlepiano.utils.billing;

import com.fenvivia.games.mylittlepiano.helpers.billing.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What one inventory query found: the verified purchases and the SKU details asked for, by SKU.
 */
public class Inventory {
    private final Map<String, SkuDetails> skuDetails = new HashMap<>();
    private final Map<String, Purchase> purchases = new HashMap<>();

    /** Null when the query did not ask for this SKU or the store does not know it. */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchases.values());
    }

    List<String> getOwnedSkus(String itemType) {
        List<String> skus = new ArrayList<>();
        for (Purchase purchase : purchases.values()) {
            if (purchase.getItemType().equals(itemType)) {
                skus.add(purchase.getSku());
            }
        }
        return skus;
    }

    void addSkuDetails(SkuDetails details) {
        skuDetails.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
