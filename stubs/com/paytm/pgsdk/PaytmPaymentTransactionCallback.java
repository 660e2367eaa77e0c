// Stand-in for the Paytm SDK's transaction callback.
package com.paytm.pgsdk;

import android.os.Bundle;

public interface PaytmPaymentTransactionCallback {
    void onTransactionResponse(Bundle response);

    void networkNotAvailable();

    void clientAuthenticationFailed(String message);

    void someUIErrorOccurred(String message);

    void onErrorLoadingWebPage(int errorCode, String message, String failingUrl);

    void onBackPressedCancelTransaction();
}
