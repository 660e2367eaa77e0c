/*
 * Answer object handed to DoneCallback listeners by the isAvailable methods: a success flag, a
 * message and a PurchaseResult. Product caches these instances, so mutating one that a listener
 * receives alters what later isAvailable calls return.
 */
package com.fenvivia.games.mylittlepiano.models;

import com.fenvivia.games.mylittlepiano.core.PurchaseResult;

public class Response {

    private boolean listingDialog;
    private boolean success;
    private String message;
    /**
     * Null until set; every isAvailable path sets it before calling back.
     */
    private PurchaseResult availableResponse;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isListingDialog() {
        return listingDialog;
    }

    public void setListingDialog(boolean listingDialog) {
        this.listingDialog = listingDialog;
    }

    public PurchaseResult getAvailableResponse() {
        return availableResponse;
    }

    public void setAvailableResponse(PurchaseResult availableResponse) {
        this.availableResponse = availableResponse;
    }


}
