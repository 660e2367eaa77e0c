package com.fenvivia.games.mylittlepiano.helpers.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's store listing, read from the billing service's SKU details JSON.
 */
public class SkuDetails {
    private final String sku;
    private final String price;
    private final long priceAmountMicros;
    private final String subscriptionPeriod;

    public SkuDetails(String json) throws JSONException {
        JSONObject details = new JSONObject(json);
        this.sku = details.optString("productId");
        this.price = details.optString("price");
        this.priceAmountMicros = details.optLong("price_amount_micros");
        // Only subscriptions have a period (ISO 8601, e.g. "P1M"); other items give "".
        this.subscriptionPeriod = details.optString("subscriptionPeriod");
    }

    public String getSku() {
        return sku;
    }

    /** The formatted price with its currency, e.g. "$2.99". */
    public String getPrice() {
        return price;
    }

    /** The price in millionths of the currency unit: 2990000 for 2.99. */
    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }
}
