/*
 * Wraps one BillingHelper in a process-wide singleton so the app has a single place to set up
 * in-app billing, launch purchase or subscription flows and check ownership. initialize must run
 * first: it reads the key resource, builds the helper, starts setup and then runs one asynchronous
 * inventory query, reporting the combined outcome through the callback. The query and purchase
 * methods all use the helper that initialize stored, and handleActivityResult hands activity
 * results back to it. Ownership checks also consult PurchaseCache, where the Paytm and redeem-code
 * paths record their purchases.
 */
package com.fenvivia.games.mylittlepiano.services.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.listeners.DoneCallback;
import com.fenvivia.games.mylittlepiano.data.ProductDao;
import com.fenvivia.games.mylittlepiano.data.PurchaseCache;
import com.fenvivia.games.mylittlepiano.utils.billing.BillingHelper;
import com.fenvivia.games.mylittlepiano.utils.billing.BillingResult;
import com.fenvivia.games.mylittlepiano.utils.billing.Inventory;
import com.fenvivia.games.mylittlepiano.utils.billing.Purchase;

import java.util.ArrayList;
import java.util.List;

public class BillingManager {
    private static final BillingManager instance = new BillingManager();
    private static String encodedKey;
    /**
     * Assigned only by initialize; the methods that catch exceptions turn a missing helper into
     * null, false or a logged no-op.
     */
    private BillingHelper billingHelper;

    private BillingManager() {
    }

    public static BillingManager getInstance() {
        return instance;
    }

    /**
     * Synchronous query that passes true as the first argument, unlike the ownership checks below,
     * which pass false. Any exception is printed and yields null, so callers must null-check.
     */
    public Inventory queryInventory(List<String> items, List<String> cons) {
        try {
            return this.billingHelper.queryInventory(true, items, cons);
        } catch (Exception e2) {
            e2.printStackTrace();

            return null;
        }
    }

    /**
     * With a callback, setup reports true only when setup and the follow-up inventory query both
     * succeed, and false when either fails.
     */
    public void initialize(final Activity activity, final DoneCallback<Boolean> callback) {
        encodedKey = activity.getString(R.string.encodedKey);

        try {
            this.billingHelper = new BillingHelper(activity, encodedKey);
            this.billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
                @Override
                public void onSetupFinished(BillingResult result) {
                    if (!result.isSuccess()) {
                        Log.d("test", "Setup Failed!:" + result);
                        if (callback == null) {
                            return;
                        }
                        callback.done(false);
                        return;
                    }

                    try {
                        // The queried inventory is discarded; only the success of the query
                        // decides the callback value.
                        billingHelper.queryInventoryAsync(false, null, null, new BillingHelper.QueryInventoryListener() {
                            @Override
                            public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
                                if (result.isSuccess()) {
                                    if (callback == null) {
                                        return;
                                    }
                                    callback.done(true);
                                    return;
                                }

                                if (callback == null) {
                                    return;
                                }
                                callback.done(false);
                            }
                        });
                    } catch (Exception e2) {
                        if (callback == null) {
                            return;
                        }
                        callback.done(false);
                    }

                }
            });
        } catch (Exception ex) {
            Log.d(ex.getLocalizedMessage(), ex.getMessage());
            callback.done(null);
        }
    }

    /**
     * Ends any pending async operation on an existing helper first, then picks the flow from
     * ProductDao's type for the product. Both flows are given request code 100, and an unknown
     * type or any exception is reported as a BillingResult with code -1000.
     */
    public void startPurchase(Activity activity, String userId, String productId, BillingHelper.PurchaseFinishedListener callback) {
        try {
            if (this.billingHelper != null) {
                this.billingHelper.endAsyncOperation();
            }
            ProductDao dao = ProductDao.getInstance();
            switch (dao.toProductType(productId)) {
                case INAPP:
                    this.billingHelper.launchPurchaseFlow(activity, userId, 100, callback);
                    break;
                case SUBS:
                    this.billingHelper.launchSubscriptionFlow(activity, userId, activity.getResources().getString(R.string.subscription), null, 100, callback, "");
                    break;
                default:
                    callback.onPurchaseFinished(new BillingResult(-1000, "IABHELPER_ERROR_BASE"), null);
                    break;
            }
        } catch (Exception e2) {
            if (callback == null) {
                return;
            }
            callback.onPurchaseFinished(new BillingResult(-1000, "IABHELPER_ERROR_BASE"), null);
        }
    }

    /**
     * Returns whatever the helper reports for this activity result; there is no exception handling
     * here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return this.billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Owned if either the live inventory or PurchaseCache has the item. A failed query leaves
     * owned false, so the cache alone decides; for example, an item bought through Paytm counts
     * even while the store query throws.
     */
    public boolean hasPurchase(String itemId) {
        boolean owned = false;
        try {
            owned = this.billingHelper.queryInventory(false, null, null).hasPurchase(itemId);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return owned || PurchaseCache.getInstance().hasPurchase(itemId);
    }

    /**
     * Returns one SKU per purchase in the order the inventory gives them, an empty list when
     * nothing is owned, and null on any failure.
     */
    public List<String> getOwnedSkus() {
        try {
            Inventory inventory = this.billingHelper.queryInventory(false, null, null);
            List<Purchase> purchases = inventory.getAllPurchases();
            List<String> skus = new ArrayList<String>();
            for (Purchase purchase : purchases) {
                skus.add(purchase.getSku());
            }

            return skus;
        } catch (Exception e2) {
            e2.printStackTrace();

            return null;
        }
    }

    /**
     * Exceptions, including those from a helper that was never created, are printed and swallowed.
     */
    public void dispose() {
        try {
            this.billingHelper.dispose();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
}
