/*
 * Runs a Paytm payment for one purchase. A backend call first returns the order parameters and
 * checksum, the Paytm SDK then runs the transaction, and its response is sent back to the backend
 * for verification before the purchase is recorded in PurchaseCache. startPayment creates a
 * progress dialog, does the network work on BackgroundExecutor, and each SDK callback dismisses
 * the dialog through showMessage and reports true or false through the DoneCallback. SDK failure
 * callbacks also fire cancelOrder, a fire-and-forget request that tells the backend the order ID
 * and the reason. All backend calls go through ApiClient.post2, with form fields collected in
 * TreeMaps.
 */
package com.fenvivia.games.mylittlepiano.services.billing;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPGService;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;
import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.listeners.DoneCallback;
import com.fenvivia.games.mylittlepiano.core.ApiEndpoint;
import com.fenvivia.games.mylittlepiano.core.AppConfig;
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

import okhttp3.OkHttpClient;

public class PaytmPayment {
    private static final PaytmPayment instance = new PaytmPayment();
    private OkHttpClient httpClient = ApiClient.getInstance().getHttpClient();

    private PaytmPayment() {
    }

    public static PaytmPayment getInstance() {
        return instance;
    }

    /**
     * Builds the request from the session user and the purchase, then returns the backend's reply
     * as a raw Map. That map becomes the PaytmOrder parameters, including the ORDER_ID that
     * startPayment reads. The method returns null when post2 returns null, and an IOException
     * propagates to the caller.
     */
    private Map generateChecksum(String purchaseId, ItemType itemType, double amount) throws IOException {
        Map<String, String> treeMap = new TreeMap<>();
        treeMap.put("CUST_ID", UserSession.getInstance().getUserId());
        treeMap.put("TXN_AMOUNT", String.valueOf(amount));
        treeMap.put("EMAIL", UserSession.getInstance().getUser().getEmail());
        treeMap.put("PURCHASE_ID", purchaseId);
        treeMap.put("PURCHASE_TYPE", itemType.toString());
        treeMap.put("WEBSITE", "APP_STAGING");
        Map map = ApiClient.getInstance().post2(ApiEndpoint.PAYTM_GENERATE_CHECKSUM, treeMap, Map.class);
        if (map != null) {
            Log.d("PAYTM", map.toString());
        }
        return map;
    }

    /**
     * Runs on the UI thread. A null message only dismisses the dialog. The dialog is dismissed
     * only while showing, so repeated calls are harmless.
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
     * Copies fourteen named fields from the SDK response bundle; any absent key becomes a null
     * value in the request. A non-null UserPurchase from the backend is what callers treat as a
     * verified purchase.
     */
    private UserPurchase verifyChecksum(Bundle bundle, String orderId) throws IOException {
        Map<String, String> treeMap = new TreeMap<>();
        treeMap.put("MID", bundle.getString("MID"));
        treeMap.put("ORDERID", bundle.getString("ORDERID"));
        treeMap.put("TXNAMOUNT", bundle.getString("TXNAMOUNT"));
        treeMap.put("CURRENCY", bundle.getString("CURRENCY"));
        treeMap.put("TXNID", bundle.getString("TXNID"));
        treeMap.put("BANKTXNID", bundle.getString("BANKTXNID"));
        treeMap.put("STATUS", bundle.getString("STATUS"));
        treeMap.put("RESPCODE", bundle.getString("RESPCODE"));
        treeMap.put("RESPMSG", bundle.getString("RESPMSG"));
        treeMap.put("TXNDATE", bundle.getString("TXNDATE"));
        treeMap.put("GATEWAYNAME", bundle.getString("GATEWAYNAME"));
        treeMap.put("BANKNAME", bundle.getString("BANKNAME"));
        treeMap.put("PAYMENTMODE", bundle.getString("PAYMENTMODE"));
        treeMap.put("CHECKSUMHASH", bundle.getString("CHECKSUMHASH"));
        UserPurchase userPurchase = (UserPurchase) ApiClient.getInstance().post2(ApiEndpoint.PAYTM_VERIFY_CHECKSUM, treeMap, UserPurchase.class);
        if (userPurchase != null) {
            Log.d("PAYTM", userPurchase.toString());
        }
        return userPurchase;
    }

    /**
     * Runs on AsyncTask's shared executor and only logs the reply or prints any exception. Callers
     * report failure at once without waiting for it.
     */
    private void cancelOrder(final String orderId, final String errorMessage) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> treeMap = new TreeMap<>();
                    treeMap.put("ORDERID", orderId);
                    treeMap.put("ERRMSG", errorMessage);
                    Map map = (Map) ApiClient.getInstance().post2(ApiEndpoint.PAYTM_CANCEL_ORDER, treeMap, Map.class);
                    if (map != null) {
                        Log.d("PAYTM", map.toString());
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        });
    }

    /**
     * The dialog is created before the work moves to the background thread, so every later step
     * can reach it to dismiss it.
     */
    public void startPayment(final String purchaseId, final ItemType itemType, final double amount, final Activity activity, final DoneCallback<Boolean> callback) {
        final Dialog showProgress = AppUtils.getInstance().showProgress("Processing...", activity, false);
        BackgroundExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                try {
                    final Map generateChecksum = generateChecksum(purchaseId, itemType, amount);
                    if (generateChecksum == null) {
                        showMessage(activity.getString(R.string.billingError), activity, showProgress);
                    }
                    PaytmOrder order = new PaytmOrder(generateChecksum);
                    // This ID ties any later cancelOrder call to the order the backend created.
                    final String orderId = (String) ((Map) order.getRequestParamMap()).get("ORDER_ID");
                    PaytmPGService paytmService = AppConfig.getPaytmService();
                    paytmService.initialize(order, null);
                    paytmService.startPaymentTransaction(activity, true, true, new PaytmPaymentTransactionCallback() {

                        @Override
                        public void networkNotAvailable() {
                            showMessage(activity.getString(R.string.networkNotFound), activity, showProgress);
                            cancelOrder(orderId, "network error");
                            callback.done(false);
                        }

                        @Override
                        public void onErrorLoadingWebPage(int errorCode, String message, String details) {
                            showMessage(message, activity, showProgress);
                            cancelOrder(orderId, message);
                            callback.done(false);
                        }

                        @Override
                        public void onTransactionResponse(final Bundle bundle) {
                            // Verification is a blocking network call, so it is moved off the SDK
                            // callback onto AsyncTask's executor.
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Log.i((String) bundle.get("RESPCODE"), bundle.toString());
                                        UserPurchase purchase = verifyChecksum(bundle, purchaseId);
                                        // The purchase is cached under purchaseId, so
                                        // BillingManager.hasPurchase(purchaseId) returns true from
                                        // now on even if the store inventory lacks it.
                                        if (purchase != null) {
                                            showMessage(activity.getString(R.string.purchaseSuccess), activity, showProgress);
                                            PurchaseCache.getInstance().putPurchase(purchaseId, purchase);
                                            callback.done(true);
                                        } else {
                                            showMessage(activity.getString(R.string.billingError), activity, showProgress);
                                            callback.done(false);
                                        }
                                    } catch (Exception e2) {
                                        e2.printStackTrace();
                                        showMessage(activity.getString(R.string.billingError), activity, showProgress);
                                        cancelOrder(orderId, e2.getMessage());
                                        callback.done(false);
                                    }
                                }
                            });
                        }

                        @Override
                        public void clientAuthenticationFailed(String message) {
                            showMessage(message, activity, showProgress);
                            cancelOrder(orderId, message);
                            callback.done(false);
                        }

                        @Override
                        public void onBackPressedCancelTransaction() {
                            // A null message dismisses the dialog without a toast, because a back
                            // press needs no error text.
                            showMessage(null, activity, showProgress);
                            cancelOrder(orderId, "user cancel");
                            callback.done(false);
                        }

                        @Override
                        public void someUIErrorOccurred(String message) {
                            showMessage(message, activity, showProgress);
                            cancelOrder(orderId, message);
                            callback.done(false);
                        }
                    });
                } catch (Exception e2) {
                    e2.printStackTrace();
                    showMessage(null, activity, showProgress);
                    callback.done(false);
                }
            }
        });
    }
}
