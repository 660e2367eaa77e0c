/*
 * Wraps Google Play's in-app billing service in a setup, query and purchase cycle. startSetup
 * binds the service, and its connection callback records whether in-app items and subscriptions
 * are supported and sets setupDone, which the query, purchase and result methods check first.
 * queryInventory pages through owned purchases with continuation tokens, keeps those whose
 * signature verifies, then fetches SKU details in batches. queryInventoryAsync runs that query on
 * a new thread and posts the outcome to the main looper. A purchase flow stores its request code,
 * item type and listener, and handleActivityResult consumes them once; asyncInProgress keeps an
 * inventory refresh and a purchase flow from overlapping.
 */
package com.fenvivia.games.mylittlepiano.utils.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.fenvivia.games.mylittlepiano.helpers.billing.SkuDetails;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing (API version 3) against Google Play's billing service. startSetup binds the
 * service; after a successful setup the inventory can be queried and purchase flows launched.
 * Only one async operation (an async inventory query or a purchase flow) runs at a time.
 * Purchases are trusted only when their signature verifies against the public key given here.
 */
public class BillingHelper {
    private static final String TAG = "BillingHelper";
    /**
     * Sent as the API version on every service call; setup fails unless the service accepts it for
     * in-app items.
     */
    private static final int API_VERSION = 3;
    /**
     * The item type strings the service takes. launchPurchaseFlow always buys ITEM_TYPE_INAPP, and
     * it is the only type whose support setup requires.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";
    // The service answers getSkuDetails for at most 20 SKUs per call.
    private static final int SKU_DETAILS_BATCH = 20;

    // Billing service response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Reported by startSetup both when the bind fails and when the binder yields no service
     * interface.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own result codes
    public static final int HELPER_REMOTE_EXCEPTION = -1001;
    /**
     * The helper's codes sit at -1000 and below, so a listener can tell them apart from the
     * service's own response codes.
     */
    public static final int HELPER_BAD_RESPONSE = -1002;
    public static final int HELPER_VERIFICATION_FAILED = -1003;
    public static final int HELPER_SEND_INTENT_FAILED = -1004;
    public static final int HELPER_USER_CANCELLED = -1005;
    public static final int HELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    /**
     * Given by launchFlow when a subscription is asked for but setup found subscriptions
     * unsupported.
     */
    public static final int HELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    // Keys of the service's bundles and result intents
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    /**
     * The purchase data and signature lists are parallel: queryPurchases pairs them by index.
     */
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * Present while getPurchases has more pages; queryPurchases keeps requesting until it is empty
     * or absent.
     */
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inv);
    }

    /**
     * Purchase is null for every outcome except success and a failed signature check, which both
     * pass the parsed purchase.
     */
    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase info);
    }

    /** A failed inventory query, carrying its result. */
    public static class BillingException extends Exception {
        private final BillingResult result;

        /**
         * The same message serves as the exception text and as the result's message, so a listener
         * sees the text the exception carried.
         */
        public BillingException(int response, String message) {
            super(message);
            this.result = new BillingResult(response, message);
        }

        public BillingResult getResult() {
            return result;
        }
    }

    /**
     * Application context, so the helper holds no activity; dispose sets it to null.
     */
    private Context context;
    private final String publicKey;
    /**
     * Null until onServiceConnected, and again after onServiceDisconnected or dispose.
     */
    private IInAppBillingService service;
    private ServiceConnection connection;
    /**
     * Set only after both support checks pass; checkSetupDone reads it for queries, purchase flows
     * and handleActivityResult.
     */
    private boolean setupDone;
    /**
     * Once true, a late onServiceConnected reports nothing and the async query does not post its
     * result.
     */
    private boolean disposed;
    /**
     * Decides whether queryInventory also lists subscriptions and whether a subscription flow may
     * start.
     */
    private boolean subscriptionsSupported;
    private boolean asyncInProgress;
    /**
     * Names the running operation only for the message flagStartAsync throws; empty means none.
     */
    private String asyncOperation = "";

    // The purchase flow waiting for its activity result
    private int requestCode;
    /**
     * handleActivityResult builds the Purchase with this stored type, not with anything read from
     * the result intent.
     */
    private String purchasingItemType;
    /**
     * Set while a flow awaits its activity result; handleActivityResult clears it before
     * reporting, so each result is delivered at most once.
     */
    private PurchaseFinishedListener purchaseListener;

    public BillingHelper(Context context, String base64PublicKey) {
        // getApplicationContext ties the binding to the application rather than to the activity
        // that created the helper, so it outlives that activity.
        this.context = context.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    /**
     * Binds the billing service and checks that it supports API version 3. The listener hears the
     * outcome on the main thread once the service answers the bind; at once when nothing can be bound.
     */
    public void startSetup(final SetupFinishedListener listener) {
        // Kept in a field so dispose can unbind the same connection.
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A bind that completes after dispose reports nothing, so a torn-down caller hears
                // no setup result.
                if (disposed) {
                    return;
                }
                service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    listener.onSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                String packageName = context.getPackageName();
                try {
                    // In-app support is required: any non-OK answer ends setup with that code, and
                    // setupDone stays false.
                    int response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onSetupFinished(new BillingResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // Subscription support is optional; a non-OK answer only turns subscriptions
                    // off, and setup still succeeds.
                    subscriptionsSupported = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS)
                            == BILLING_RESPONSE_RESULT_OK;
                    setupDone = true;
                } catch (RemoteException e) {
                    // Either check can throw; both come before setupDone is set, so it stays false
                    // here.
                    listener.onSetupFinished(new BillingResult(HELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                // Reached only once setupDone is true, so the listener may start a query from
                // inside this callback.
                listener.onSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the service reference is dropped; setupDone is left as it is.
                service = null;
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // setPackage makes the intent explicit, which bindService requires on Android 5.0 and
        // later, and limits the binding to the Play Store package.
        serviceIntent.setPackage("com.android.vending");
        // False means nothing could be bound; the listener then hears at once, on the calling
        // thread.
        if (!context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds the service. The helper cannot be used afterwards.
     */
    public void dispose() {
        // Cleared first so later queries and flows fail checkSetupDone.
        setupDone = false;
        // The null checks make a second dispose, or one before startSetup, skip the unbind.
        if (connection != null && context != null) {
            context.unbindService(connection);
        }
        disposed = true;
        context = null;
        connection = null;
        service = null;
        // With no listener stored, a later handleActivityResult returns false for a flow that was
        // still open.
        purchaseListener = null;
    }

    /**
     * Owned items and subscriptions (only those whose signature verifies), and with
     * querySkuDetails the details of the owned SKUs plus the given item and subscription SKUs.
     * Blocks on the service: call it off the main thread.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus)
            throws BillingException {
        checkSetupDone("queryInventory");
        try {
            Inventory inventory = new Inventory();
            // Owned in-app items are gathered first so querySkuDetails can include their SKUs in
            // the details request.
            int response = queryPurchases(inventory, ITEM_TYPE_INAPP);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new BillingException(response, "Error refreshing inventory (querying owned items).");
            }
            if (querySkuDetails) {
                response = querySkuDetails(ITEM_TYPE_INAPP, inventory, moreItemSkus);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new BillingException(response, "Error refreshing inventory (querying prices of items).");
                }
            }
            // When setup found subscriptions unsupported they are skipped without error, and the
            // inventory holds only in-app items.
            if (subscriptionsSupported) {
                response = queryPurchases(inventory, ITEM_TYPE_SUBS);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new BillingException(response, "Error refreshing inventory (querying owned subscriptions).");
                }
                if (querySkuDetails) {
                    response = querySkuDetails(ITEM_TYPE_SUBS, inventory, moreSubsSkus);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        throw new BillingException(response, "Error refreshing inventory (querying prices of subscriptions).");
                    }
                }
            }
            return inventory;
        } catch (RemoteException e) {
            // Both exception kinds become BillingException with a helper code, so callers handle
            // one type; the partly filled inventory is not returned.
            throw new BillingException(HELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            throw new BillingException(HELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
    }

    /**
     * queryInventory on a background thread; the listener hears the outcome on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus, final QueryInventoryListener listener) {
        // Both checks run on the calling thread, so a missing setup or an overlapping operation
        // throws there instead of reaching the listener.
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // The handler uses the main looper whatever thread calls this, so the listener runs on the
        // main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays a success unless queryInventory throws; in that case the inventory passed
                // on is null.
                BillingResult result = new BillingResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inventory = null;
                try {
                    inventory = queryInventory(querySkuDetails, moreItemSkus, moreSubsSkus);
                } catch (BillingException e) {
                    result = e.getResult();
                }
                // The flag is cleared before posting, so the listener may start another async
                // operation from its callback.
                endAsyncOperation();

                final BillingResult finalResult = result;
                final Inventory finalInventory = inventory;
                // After dispose the outcome is dropped; with a null listener the query still runs
                // and only the flag is cleared.
                if (!disposed && listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onQueryInventoryFinished(finalResult, finalInventory);
                        }
                    });
                }
            }
        }).start();
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener) {
        // In-app purchases send an empty extraData.
        launchFlow(activity, sku, ITEM_TYPE_INAPP, requestCode, listener, "");
    }

    /**
     * itemType is the SKU type ("subs"). No caller replaces earlier subscriptions, so oldSkus is
     * not sent to the service.
     */
    public void launchSubscriptionFlow(Activity activity, String sku, String itemType, List<String> oldSkus,
                                       int requestCode, PurchaseFinishedListener listener, String extraData) {
        launchFlow(activity, sku, itemType, requestCode, listener, extraData);
    }

    /**
     * Asks the service for the buy intent and starts its checkout screen. The outcome reaches the
     * listener through handleActivityResult, or at once when the flow cannot start.
     */
    private void launchFlow(Activity activity, String sku, String itemType, int requestCode,
                            PurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        // flagStartAsync throws if another operation is running; each early exit below calls
        // endAsyncOperation before reporting, so the flag does not stay set.
        flagStartAsync("launchPurchaseFlow");

        // itemType is compared by equals on itself, so it must not be null.
        if (itemType.equals(ITEM_TYPE_SUBS) && !subscriptionsSupported) {
            endAsyncOperation();
            listener.onPurchaseFinished(new BillingResult(HELPER_SUBSCRIPTIONS_NOT_AVAILABLE,
                    "Subscriptions are not available."), null);
            return;
        }

        try {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, extraData);
            // getResponseCode counts an absent code as OK, so only an explicit non-zero code stops
            // the flow here.
            int response = getResponseCode(buyIntentBundle.get(RESPONSE_CODE));
            if (response != BILLING_RESPONSE_RESULT_OK) {
                endAsyncOperation();
                listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item " + sku + "."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // The flow's state is stored before the checkout screen starts; on success it stays
            // until handleActivityResult consumes it.
            this.requestCode = requestCode;
            this.purchasingItemType = itemType;
            this.purchaseListener = listener;
            // The result comes back through the activity's onActivityResult, which has to pass it
            // to handleActivityResult; the zeros leave the intent flags and extra flags unchanged.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            endAsyncOperation();
            // The listener stored above is cleared so a stray activity result is not taken for
            // this failed flow.
            purchaseListener = null;
            listener.onPurchaseFinished(new BillingResult(HELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            endAsyncOperation();
            purchaseListener = null;
            listener.onPurchaseFinished(new BillingResult(HELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow."), null);
        }
    }

    /**
     * Hands the checkout screen's result to the waiting purchase flow. Returns false when the
     * result is not for it. A purchase whose signature does not verify is reported as failed.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A foreign request code, or no flow waiting, leaves the result to the caller; the async
        // flag is not touched then.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        checkSetupDone("handleActivityResult");
        // The flag and the stored listener are cleared before any outcome is reported, so a
        // listener may start the next flow from its callback.
        endAsyncOperation();
        PurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;

        if (data == null) {
            listener.onPurchaseFinished(new BillingResult(HELPER_BAD_RESPONSE, "Null data in billing activity result."), null);
            return true;
        }

        // getExtras may be null; the code is then read as absent, which getResponseCode counts as
        // OK.
        int responseCode = getResponseCode(data.getExtras() == null ? null : data.getExtras().get(RESPONSE_CODE));
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // Example: RESULT_OK with code 0 and both strings goes on to parse and verify; RESULT_OK
        // with a non-zero code n reports n; RESULT_CANCELED reports HELPER_USER_CANCELLED whatever
        // the code.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                listener.onPurchaseFinished(new BillingResult(HELPER_UNKNOWN_PURCHASE_RESPONSE,
                        "Billing returned no purchase data or signature."), null);
                return true;
            }
            Purchase purchase;
            try {
                // Parsing comes before verification so a failed check can still hand the listener
                // the parsed purchase.
                purchase = new Purchase(purchasingItemType, purchaseData, dataSignature);
            } catch (JSONException e) {
                listener.onPurchaseFinished(new BillingResult(HELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            if (!verifyPurchase(purchaseData, dataSignature)) {
                listener.onPurchaseFinished(new BillingResult(HELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku() + "."), purchase);
                return true;
            }
            listener.onPurchaseFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onPurchaseFinished(new BillingResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onPurchaseFinished(new BillingResult(HELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onPurchaseFinished(new BillingResult(HELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /** Lets a new async operation start, e.g. after a purchase flow whose result never came. */
    public void endAsyncOperation() {
        asyncOperation = "";
        asyncInProgress = false;
    }

    private void flagStartAsync(String operation) {
        // Throws instead of queuing; the caller must wait for the earlier operation's listener or
        // call endAsyncOperation.
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("BillingHelper is not set up. Can't perform operation: " + operation);
        }
    }

    /** The service leaves RESPONSE_CODE out when it is OK; some versions send it as a long. */
    private int getResponseCode(Object code) {
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (code instanceof Integer) {
            return (Integer) code;
        } else if (code instanceof Long) {
            // The cast unboxes the Long and narrows it to int.
            return (int) (long) (Long) code;
        }
        // Any other type counts as a malformed response.
        return HELPER_BAD_RESPONSE;
    }

    /** Adds the owned purchases of one type whose signature verifies; others are left out. */
    private int queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException {
        // Null asks for the first page; each later request sends the token from the page before.
        String continuationToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), itemType, continuationToken);
            int response = getResponseCode(owned.get(RESPONSE_CODE));
            // A failure on any page returns its code at once; purchases added from earlier pages
            // are lost when queryInventory then throws.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> purchaseDataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // The item list is checked but not read; all three lists must be present, or the query
            // counts as HELPER_BAD_RESPONSE.
            if (owned.getStringArrayList(RESPONSE_INAPP_ITEM_LIST) == null || purchaseDataList == null
                    || signatureList == null) {
                return HELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < purchaseDataList.size(); i++) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                if (verifyPurchase(purchaseData, signature)) {
                    // Parsing can still throw JSONException after the signature verifies;
                    // queryInventory turns that into HELPER_BAD_RESPONSE.
                    inventory.addPurchase(new Purchase(itemType, purchaseData, signature));
                } else {
                    Log.w(TAG, "Purchase signature verification failed; not adding it to the inventory: " + purchaseData);
                }
            }
            // An absent or empty token ends the loop.
            continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continuationToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** Adds the details of the owned SKUs of one type and of moreSkus. */
    private int querySkuDetails(String itemType, Inventory inventory, List<String> moreSkus)
            throws RemoteException, JSONException {
        // Owned SKUs of this type come first, then any given SKU not yet listed. Example: owned
        // [a] with moreSkus [a, b] gives [a, b].
        ArrayList<String> skus = new ArrayList<>(inventory.getOwnedSkus(itemType));
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }
        // Example: 45 SKUs go out as three calls of 20, 20 and 5. An empty list makes no call and
        // returns OK.
        for (int start = 0; start < skus.size(); start += SKU_DETAILS_BATCH) {
            Bundle query = new Bundle();
            query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST,
                    new ArrayList<>(skus.subList(start, Math.min(start + SKU_DETAILS_BATCH, skus.size()))));
            Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), itemType, query);
            ArrayList<String> detailsList = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
            // A missing details list fails the whole query; even an absent or OK code then counts
            // as HELPER_BAD_RESPONSE, since the list is required.
            if (detailsList == null) {
                int response = getResponseCode(details.get(RESPONSE_CODE));
                return response != BILLING_RESPONSE_RESULT_OK ? response : HELPER_BAD_RESPONSE;
            }
            for (String json : detailsList) {
                // Details are keyed by SKU in the inventory, so a SKU returned twice keeps the
                // later entry.
                inventory.addSkuDetails(new SkuDetails(json));
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * True only when the signature is the SHA1withRSA signature of the purchase data under the
     * app's public key. A key that is no valid X.509 RSA key verifies nothing.
     */
    private boolean verifyPurchase(String purchaseData, String signature) {
        // Empty purchase data, signature or key fails before any key is built.
        if (TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(publicKey)) {
            return false;
        }
        try {
            // The key is decoded and parsed again on each call.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w(TAG, "Purchase signature not verified: " + e);
            return false;
        }
    }
}
