/*
 * Counts usage in memory and writes the totals to a Firebase statistics node; it also records
 * ratings, device info and purchase events. Each log method builds a pipe-joined key from the
 * compact date, the Android id, the song id and a mode tag, then adds one to that key in
 * pendingCounts. flushCounts adds each total to statistics/<key> in a transaction and empties the
 * map. Logging a play or a finished lesson also bumps the song's shared counter through
 * SongRepository. initialize must run before logRating, flushCounts or purchase logging.
 */
package com.fenvivia.games.mylittlepiano.data;

import android.util.Log;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.GenericTypeIndicator;
import com.firebase.client.MutableData;
import com.firebase.client.Transaction;
import com.fenvivia.games.mylittlepiano.utils.billing.BillingResult;
import com.fenvivia.games.mylittlepiano.utils.billing.Purchase;
import com.fenvivia.games.mylittlepiano.listeners.DoneCallback;
import com.fenvivia.games.mylittlepiano.core.AppConfig;
import com.fenvivia.games.mylittlepiano.core.PaymentMethod;
import com.fenvivia.games.mylittlepiano.core.PlayMode;
import com.fenvivia.games.mylittlepiano.core.ScreenTag;
import com.fenvivia.games.mylittlepiano.dialogs.AppUtils;
import com.fenvivia.games.mylittlepiano.models.CustomPurchase;
import com.fenvivia.games.mylittlepiano.models.DeviceInfo;
import com.fenvivia.games.mylittlepiano.models.PurchaseFeedback;
import com.fenvivia.games.mylittlepiano.models.PurchaseResponse;
import com.fenvivia.games.mylittlepiano.models.PurchaseStats;
import com.fenvivia.games.mylittlepiano.models.Statistics;
import com.fenvivia.games.mylittlepiano.services.BackgroundExecutor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatisticsRepository {

    private static StatisticsRepository instance = new StatisticsRepository();

    private Firebase statisticsRef = null;
    private Firebase purchaseRef = null;
    /**
     * Counts not yet sent, keyed by joinKeys output. The same action logged twice before a flush
     * becomes one entry with count 2.
     */
    private Map<String, Integer> pendingCounts = new ConcurrentHashMap<>();
    /**
     * Taken once when the singleton is built.
     */
    private AppUtils appSession = AppUtils.getInstance();

    private StatisticsRepository() {

    }

    public static StatisticsRepository getInstance() {
        return instance;
    }

    /**
     * Raises the song's shared playCount right away and queues a per-device, per-day PLAY count
     * for the next flush.
     */
    public void logPlay(final String songId) {
        SongRepository.getInstance().incrementPlayCount(songId);
        String statKey = joinKeys(
                appSession.getCompactDate(),
                appSession.getAndroidId(),
                songId,
                PlayMode.PLAY.toString());
        incrementPendingCount(statKey);
    }

    /**
     * The hand number goes into the key, so each hand is counted separately.
     */
    public void logLearn(final String songId, int hand) {
        String statKey = joinKeys(
                appSession.getCompactDate(),
                appSession.getAndroidId(),
                songId,
                String.valueOf(hand),
                PlayMode.LEARN.toString());
        incrementPendingCount(statKey);
    }

    /**
     * Each distinct percent gets its own key under the LEARN mode's name with PCENT appended, so
     * 50 and 75 are counted apart.
     */
    public void logLearnPercent(final String songId, int progressPercent) {
        String statKey = joinKeys(
                appSession.getCompactDate(),
                appSession.getAndroidId(),
                songId,
                String.valueOf(progressPercent),
                PlayMode.LEARN.toString() + "PCENT");
        incrementPendingCount(statKey);
    }

    public void logLearnComplete(final String songId) {
        SongRepository.getInstance().incrementLearnCount(songId);
        String statKey = joinKeys(
                appSession.getCompactDate(),
                appSession.getAndroidId(),
                songId,
                PlayMode.LEARN.toString());
        incrementPendingCount(statKey);
    }

    public void logShareOut(final String songId) {
        String statKey = joinKeys(
                appSession.getCompactDate(),
                appSession.getAndroidId(),
                songId,
                "SHARE_OUT");
        incrementPendingCount(statKey);
    }

    public void logShareIn(final String songId) {
        String statKey = joinKeys(
                appSession.getCompactDate(),
                appSession.getAndroidId(),
                songId,
                "SHARE_IN");
        incrementPendingCount(statKey);
    }

    /**
     * Updates the song's shared rating first. Then, only for a non-empty user id, it stores the
     * rating under <user>|<song>|RATE and records it in the user session. rating must parse as a
     * float, or Float.valueOf throws before anything is written.
     */
    public void logRating(final String songId, final String rating, final DoneCallback<String> callback) {
        SongRepository.getInstance().rateSong(songId, Float.valueOf(rating));
        String userId = UserSession.getInstance().getUserId();
        if ("".equalsIgnoreCase(userId)) {
            return;
        }
        final String key = joinKeys(userId, songId, "RATE");
        statisticsRef.child(key).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData currentData) {
                // The stored value is replaced, not added to, so each user and song pair keeps
                // only the latest rating.
                Statistics statistics = new Statistics();
                statistics.setKey(key);
                statistics.setValue(rating);
                currentData.setValue(statistics);
                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(FirebaseError firebaseError, boolean committed,
                                   DataSnapshot currentData) {
                //This method will be called once with the results of the transaction.
                Log.i("", firebaseError != null ?
                        "Firebase Count increment failed for key " + key :
                        "Firebase Count increment succeeded for key " + key);
                // Here rather than in doTransaction, which Firebase may run more than once for a
                // single rating.
                UserSession.getInstance().rateSong(songId, rating, callback);
            }
        });
    }

    /**
     * Writes the user id under deviceInfo/<android id> in the stats database, replacing what was
     * there; with an empty or null user id nothing is written.
     */
    public void sendDeviceInfo() {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Firebase firebase = new Firebase(AppConfig.getStatsDb() + "/deviceInfo");
                String androidId = AppUtils.getInstance().getAndroidId();
                String userId = UserSession.getInstance().getUserId();
                if ("".equalsIgnoreCase(userId) || userId == null) {
                    return;
                }
                DeviceInfo deviceInfo = new DeviceInfo();
                deviceInfo.setUserId(userId);
                firebase = firebase.child(androidId);
                firebase.setValue(deviceInfo);
                firebase.push();
            }
        });
    }

    /**
     * Feedback is keyed by product id and device id, so newer feedback for the same product from
     * the same device overwrites the older.
     */
    public void sendPurchaseFeedback(final PurchaseFeedback feedback) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Firebase firebase = new Firebase(AppConfig.getStatsDb() + "/purchaseFeedback");
                firebase.child(joinKeys(
                        feedback.getProductId(),
                        feedback.getDeviceId())).setValue(feedback);
            }
        });
    }

    /**
     * Converts the billing result and purchase into storable models on a background thread and
     * appends them as one record. A null result or purchase leaves that field null.
     */
    public void logPurchase(final String productId, final ScreenTag screenLocation,
                            final PurchaseStats.Action action, final BillingResult billingResult,
                            final Purchase purchase, final PaymentMethod method) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                PurchaseResponse response = toPurchaseResponse(billingResult);
                CustomPurchase purchaseInfo = toCustomPurchase(purchase, method);
                PurchaseStats purchaseStats = buildPurchaseStats(productId, screenLocation,
                        action, response, purchaseInfo);
                savePurchaseStats(purchaseStats);

            }
        });
    }

    private CustomPurchase toCustomPurchase(Purchase purchase, PaymentMethod paymentMethod) {
        CustomPurchase cPurchase = null;
        if (purchase != null) {
            cPurchase = new CustomPurchase();
            cPurchase.setmItemType(purchase.getItemType());
            cPurchase.setmOrderId(purchase.getOrderId());
            cPurchase.setmPackageName(purchase.getPackageName());
            cPurchase.setmSku(purchase.getSku());
            cPurchase.setmPurchaseTime(purchase.getPurchaseTime());
            cPurchase.setmPurchaseState(purchase.getPurchaseState());
            cPurchase.setmDeveloperPayload(purchase.getDeveloperPayload());
            cPurchase.setmSignature(purchase.getSignature());
            cPurchase.setmIsAutoRenewing(purchase.isAutoRenewing());
            cPurchase.setPaymentMerchant(paymentMethod);
        }
        return cPurchase;
    }

    private PurchaseResponse toPurchaseResponse(BillingResult billingResult) {
        PurchaseResponse response = null;
        if (billingResult != null) {
            response = new PurchaseResponse();
            response.setFailure(billingResult.isFailure());
            response.setSuccess(billingResult.isSuccess());
            response.setMessage(billingResult.getMessage());
            response.setResponse(billingResult.getResponse());
        }
        return response;
    }

    private PurchaseStats buildPurchaseStats(String productId, ScreenTag screen,
                                             PurchaseStats.Action action, PurchaseResponse response,
                                             CustomPurchase purchase) {
        PurchaseStats stats = new PurchaseStats();
        stats.setProductId(productId);
        stats.setScreenLocation(screen);
        stats.setAction(action);
        stats.setPurchaseResponse(response);
        stats.setPurchaseInfo(purchase);
        return stats;
    }

    /**
     * Puts | between parts but not after the last, and a null part becomes the text null. Example:
     * ("d", "a", "s1", "SHARE_IN") gives d|a|s1|SHARE_IN.
     */
    private String joinKeys(Object... parts) {
        StringBuilder key = new StringBuilder();
        int count = 0;
        for (Object part : parts) {
            key.append(String.valueOf(part));
            if (count < parts.length - 1) {
                key.append("|");
            }
            count++;
        }
        return key.toString();
    }

    public void initialize(String baseUrl) {
        // The date is read once here, so both node names stay fixed until initialize runs again,
        // while the keys built by the log methods take the date at each call.
        statisticsRef = new Firebase(baseUrl + "/statistics-" + AppUtils.getInstance().getCompactDate());
        purchaseRef = new Firebase(baseUrl + "/purchase-" + AppUtils.getInstance().getCompactDate());
    }

    /**
     * Adds count to the Statistics at statRef, first creating one with the key and count 0 when
     * the node is empty. Firebase reruns the transaction on conflicting writes, so concurrent adds
     * from other devices are not lost. Example: stored 3 plus count 2 gives 5.
     */
    private void incrementCounter(final Firebase statRef, final String key, final int count) {
        statRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData currentData) {
                GenericTypeIndicator<Statistics> statisticsType = new GenericTypeIndicator<Statistics>() {
                };

                Statistics statistics = currentData.getValue(statisticsType);
                if (statistics == null) {
                    statistics = new Statistics();
                    statistics.setKey(key);
                    statistics.setCount(0);
                }
                statistics.setCount(statistics.getCount() + count);
                currentData.setValue(statistics);
                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(FirebaseError firebaseError, boolean committed,
                                   DataSnapshot currentData) {
                //This method will be called once with the results of the transaction.
                Log.i("", firebaseError != null ?
                        "Firebase Count increment failed for key " + key :
                        "Firebase Count increment succeeded for key " + key);
            }
        });
    }

    /**
     * Synchronized with flushCounts, because ConcurrentHashMap alone doesn't make this check, read
     * and put one step, and an increment could otherwise interleave with a flush.
     */
    private synchronized void incrementPendingCount(String stKey) {
        try {
            if (pendingCounts.containsKey(stKey)) {
                pendingCounts.put(stKey, pendingCounts.get(stKey) + 1);
            } else {
                pendingCounts.put(stKey, 1);
            }
        } catch (Exception e) {
            Log.d("", e.getMessage());
        }
    }

    /**
     * Starts one transaction per pending key, then clears the map. The transactions finish later,
     * and a failed one is only logged, so its count is not sent again.
     */
    public synchronized void flushCounts() {
        Firebase countRef = null;
        for (String key : pendingCounts.keySet()) {
            countRef = statisticsRef.child(key);
            incrementCounter(countRef, key, pendingCounts.get(key));
        }
        pendingCounts.clear();
    }

    private synchronized void savePurchaseStats(final PurchaseStats stats) {
        try {
            // push() only generates a new unique child key, and the record is written under it, so
            // each purchase event becomes its own entry.
            Firebase ref = purchaseRef.push();
            purchaseRef.child(ref.getKey()).setValue(stats);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
