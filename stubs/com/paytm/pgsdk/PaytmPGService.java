// Stand-in for the Paytm payment gateway service: it never pays; the user backs out unless a test set a response.
package com.paytm.pgsdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class PaytmPGService {
    private static final PaytmPGService stagingService = new PaytmPGService();
    private static final PaytmPGService productionService = new PaytmPGService();
    private static Bundle nextResponse;

    private PaytmPGService() {
    }

    public static PaytmPGService getStagingService() {
        return stagingService;
    }

    public static PaytmPGService getProductionService() {
        return productionService;
    }

    // For tests: the gateway response the next transaction delivers (once) instead of a cancel.
    public static synchronized void setTransactionResponse(Bundle response) {
        nextResponse = response;
    }

    // The stand-in gateway has no payment page to load the order into.
    public void initialize(PaytmOrder order, PaytmClientCertificate certificate) {
    }

    // The outcome reaches the callback on the main thread, after this call returns.
    public void startPaymentTransaction(Context context, boolean hideHeader, boolean sendAllChecksumResponseParams,
                                        final PaytmPaymentTransactionCallback callback) {
        final Bundle response;
        synchronized (PaytmPGService.class) {
            response = nextResponse;
            nextResponse = null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (response != null) {
                    callback.onTransactionResponse(response);
                } else {
                    callback.onBackPressedCancelTransaction();
                }
            }
        });
    }
}
