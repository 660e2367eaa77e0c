/*
 * Jackson-mapped copy of a billing result's outcome flags, message and numeric response code;
 * unknown JSON properties are ignored.
 */
package com.fenvivia.games.mylittlepiano.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The billing result of a purchase step, as stored with its PurchaseStats.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PurchaseResponse {

    /**
     * Kept apart from success and not derived from it, so a record may set either, both or
     * neither.
     */
    private boolean failure;
    private boolean success;
    private String message;
    /**
     * Left at 0 when the stored JSON has no response value.
     */
    private int response;

    public boolean isFailure() {
        return failure;
    }

    public void setFailure(boolean failure) {
        this.failure = failure;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public void setResponse(int response) {
        this.response = response;
    }
}
