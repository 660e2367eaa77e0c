/*
 * Parses one purchase's JSON data into fixed fields and keeps the signature beside them. The item
 * type comes from the caller, since the JSON is not read for it.
 */
package com.fenvivia.games.mylittlepiano.utils.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: its JSON purchase data and the signature over
 * that data. Whether the signature holds is checked by BillingHelper, not here.
 */
public class Purchase {
    private final String itemType;
    private final String orderId;
    private final String packageName;
    private final String sku;
    private final long purchaseTime;
    private final int purchaseState;
    private final String developerPayload;
    private final boolean autoRenewing;
    private final String signature;

    public Purchase(String itemType, String purchaseData, String signature) throws JSONException {
        // Malformed JSON throws here; BillingHelper reports that as HELPER_BAD_RESPONSE.
        JSONObject json = new JSONObject(purchaseData);
        this.itemType = itemType;
        // The opt getters do not throw for absent keys: a missing string becomes empty, a missing
        // number 0 and a missing boolean false.
        this.orderId = json.optString("orderId");
        this.packageName = json.optString("packageName");
        // The SKU comes from productId; Inventory keys purchases by it, so of two purchases with
        // one productId only the later is kept.
        this.sku = json.optString("productId");
        this.purchaseTime = json.optLong("purchaseTime");
        this.purchaseState = json.optInt("purchaseState");
        this.developerPayload = json.optString("developerPayload");
        this.autoRenewing = json.optBoolean("autoRenewing");
        this.signature = signature;
    }

    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public String getSignature() {
        return signature;
    }
}
