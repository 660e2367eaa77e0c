/*
 * Redeems a code for a purchase. redeem shows a progress dialog and then, on BackgroundExecutor,
 * sends the code, the session user and the purchase to the backend. A non-null UserPurchase reply
 * is stored in PurchaseCache under purchaseId and reported as true. An empty code is rejected
 * locally with no network call, and the outcome is shown through a toast posted to the UI thread.
 */
package com.fenvivia.games.mylittlepiano.services.billing;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Toast;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.listeners.DoneCallback;
import com.fenvivia.games.mylittlepiano.core.ApiEndpoint;
import com.fenvivia.games.mylittlepiano.core.ItemType;
import com.fenvivia.games.mylittlepiano.data.PurchaseCache;
import com.fenvivia.games.mylittlepiano.data.UserSession;
import com.fenvivia.games.mylittlepiano.dialogs.ApiClient;
import com.fenvivia.games.mylittlepiano.dialogs.AppUtils;
import com.fenvivia.games.mylittlepiano.models.UserPurchase;
import com.fenvivia.games.mylittlepiano.services.BackgroundExecutor;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public class RedeemCodeManager {
    private static final RedeemCodeManager instance = new RedeemCodeManager();

    private RedeemCodeManager() {
    }

    public static RedeemCodeManager getInstance() {
        return instance;
    }

    /**
     * Posts to the UI thread; a null message only dismisses the dialog, and a dialog that is no
     * longer showing is left alone.
     */
    private void showMessage(final String message, final Activity activity, final Dialog dialog) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (message != null) {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Dismisses the dialog as soon as the request returns, so the later showMessage call finds it
     * no longer showing and only toasts. Returns the backend's UserPurchase, or null when post2
     * yields none.
     */
    private UserPurchase redeemCode(String code, String purchaseId, ItemType itemType, Activity activity, Dialog dialog) throws IOException {
        Map<String, String> treeMap = new TreeMap<>();
        treeMap.put("key", code);
        treeMap.put("emailId", UserSession.getInstance().getUser().getEmail());
        treeMap.put("userId", UserSession.getInstance().getUserId());
        treeMap.put("purchaseId", purchaseId);
        treeMap.put("purchaseType", itemType.toString());
        UserPurchase userPurchase = ApiClient.getInstance().post2(ApiEndpoint.REDEEM_CODE, treeMap, UserPurchase.class);

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        return userPurchase;
    }

    public void redeem(final String code, final String purchaseId, final ItemType itemType, final Activity activity, final DoneCallback<Boolean> callback) {
        final Dialog showProgress = AppUtils.getInstance().showProgress("Processing...", activity, false);
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                UserPurchase userPurchase;
                try {
                    // A null or empty code fails without a request; a code of only spaces is still
                    // sent to the backend.
                    if (code == null || "".equals(code)) {
                        showMessage(activity.getString(R.string.invalidcode), activity, showProgress);
                        callback.done(false);
                    } else {
                        userPurchase = redeemCode(code, purchaseId, itemType, activity, showProgress);
                        if (userPurchase != null) {
                            showMessage(activity.getString(R.string.purchaseSuccess), activity, showProgress);
                            PurchaseCache.getInstance().putPurchase(purchaseId, userPurchase);
                            callback.done(true);
                            return;
                        }
                        // A null reply is reported as an invalid code, not as a billing error.
                        showMessage(activity.getString(R.string.invalidcode), activity, showProgress);
                        callback.done(false);
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                    showMessage(activity.getString(R.string.billingError), activity, showProgress);
                    callback.done(false);
                }
            }
        });
    }
}
