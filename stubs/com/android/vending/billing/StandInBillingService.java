// Stand-in for Google Play's in-app billing service (the binder bound with
// "com.android.vending.billing.InAppBillingService.BIND"): it owns nothing and knows no SKU details
// until a test adds them, and it holds no signing key, so no purchase it reports verifies.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The start (and a test that wants its own) hands it in as the bound binder, e.g.
 * ShadowApplication.setComponentNameAndServiceForBindService(name, new StandInBillingService(app)).
 * Items and subscriptions are kept apart by type ("inapp", "subs"), as in the real service.
 */
public class StandInBillingService extends IInAppBillingService.Stub {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    private final Context context;
    // type -> sku -> SKU details JSON
    private final Map<String, Map<String, String>> skuDetails = new HashMap<>();
    // type -> sku -> purchase data JSON
    private final Map<String, Map<String, String>> owned = new HashMap<>();
    // The checkout the last buy intent opened: sku, type, developer payload
    private String[] checkout;
    private int orders;

    public StandInBillingService(Context context) {
        this.context = context;
        for (String type : new String[]{"inapp", "subs"}) {
            skuDetails.put(type, new LinkedHashMap<String, String>());
            owned.put(type, new LinkedHashMap<String, String>());
        }
    }

    /** For tests: the store lists this SKU. subscriptionPeriod (e.g. "P1M") only for "subs". */
    public synchronized void addSkuDetails(String type, String sku, String price, long priceAmountMicros,
                                           String subscriptionPeriod) {
        try {
            JSONObject details = new JSONObject()
                    .put("productId", sku)
                    .put("type", type)
                    .put("price", price)
                    .put("price_amount_micros", priceAmountMicros);
            if (subscriptionPeriod != null) {
                details.put("subscriptionPeriod", subscriptionPeriod);
            }
            skuDetails.get(type).put(sku, details.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** For tests: the user owns this SKU (reported with an empty signature). */
    public synchronized void addOwned(String type, String sku) {
        owned.get(type).put(sku, purchaseData(type, sku, ""));
    }

    /**
     * For tests: the user completes the checkout the last buy intent opened. The SKU becomes owned,
     * and the returned intent is what the checkout screen hands back with RESULT_OK.
     */
    public synchronized Intent completePurchase() {
        String purchaseData = purchaseData(checkout[1], checkout[0], checkout[2]);
        owned.get(checkout[1]).put(checkout[0], purchaseData);
        checkout = null;
        return new Intent()
                .putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", purchaseData)
                .putExtra("INAPP_DATA_SIGNATURE", "");
    }

    private String purchaseData(String type, String sku, String developerPayload) {
        orders++;
        try {
            return new JSONObject()
                    .put("orderId", "GPA.STANDIN-" + orders)
                    .put("packageName", context.getPackageName())
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", developerPayload)
                    .put("purchaseToken", "standin-token-" + orders)
                    .put("autoRenewing", type.equals("subs"))
                    .toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private boolean supported(int apiVersion, String type) {
        return apiVersion >= 3 && skuDetails.containsKey(type);
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        return supported(apiVersion, type) ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
    }

    /** The details of the asked SKUs the store knows; unknown SKUs are left out. */
    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (!supported(apiVersion, type) || skus == null) {
            return response(BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
        }
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus) {
            if (skuDetails.get(type).containsKey(sku)) {
                details.add(skuDetails.get(type).get(sku));
            }
        }
        Bundle bundle = response(BILLING_RESPONSE_RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    /** A checkout for a listed SKU the user does not own yet. */
    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        if (!supported(apiVersion, type)) {
            return response(BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
        }
        if (!skuDetails.get(type).containsKey(sku)) {
            return response(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
        }
        if (owned.get(type).containsKey(sku)) {
            return response(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
        }
        checkout = new String[]{sku, type, developerPayload};
        Intent checkoutIntent = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending")
                .putExtra("sku", sku)
                .putExtra("type", type);
        Bundle bundle = response(BILLING_RESPONSE_RESULT_OK);
        bundle.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, 0, checkoutIntent, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /** Everything owned of this type, in one page (no continuation token). */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        if (!supported(apiVersion, type)) {
            return response(BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
        }
        ArrayList<String> skus = new ArrayList<>(owned.get(type).keySet());
        ArrayList<String> purchaseData = new ArrayList<>(owned.get(type).values());
        ArrayList<String> signatures = new ArrayList<>();
        for (int i = 0; i < skus.size(); i++) {
            signatures.add("");
        }
        Bundle bundle = response(BILLING_RESPONSE_RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchaseData);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }
}
