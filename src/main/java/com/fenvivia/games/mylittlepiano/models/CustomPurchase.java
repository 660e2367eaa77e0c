/*
 * Carries one purchase record and the PaymentMethod it went through, as a plain Jackson bean that
 * drops unknown JSON keys. PurchaseStats embeds it as purchaseInfo. Each field is private and
 * reached through its getter and setter, and those accessors keep the m prefix, so Jackson names
 * the properties mSku, mOrderId and so on.
 */
package com.fenvivia.games.mylittlepiano.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fenvivia.games.mylittlepiano.core.PaymentMethod;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomPurchase {

    /**
     * Null until setPaymentMerchant is called; nothing here derives it from the other fields.
     */
    private PaymentMethod paymentMerchant;
    private String mItemType;
    private String mOrderId;
    private String mPackageName;
    private String mSku;
    /**
     * Stored as a long, and mPurchaseState as an int; this class fixes no unit or code set for
     * either, so each keeps whatever value the source supplied.
     */
    private long mPurchaseTime;
    private int mPurchaseState;
    private String mDeveloperPayload;
    private String mToken;
    private String mOriginalJson;
    private String mSignature;
    /**
     * A primitive, so it reads false until set; ismIsAutoRenewing is its getter and maps to the
     * mIsAutoRenewing property.
     */
    private boolean mIsAutoRenewing;


    public PaymentMethod getPaymentMerchant() {
        return paymentMerchant;
    }

    public String getmDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getmItemType() {
        return mItemType;
    }

    public String getmOrderId() {
        return mOrderId;
    }

    public String getmOriginalJson() {
        return mOriginalJson;
    }

    public String getmPackageName() {
        return mPackageName;
    }

    public int getmPurchaseState() {
        return mPurchaseState;
    }

    public long getmPurchaseTime() {
        return mPurchaseTime;
    }

    public String getmSignature() {
        return mSignature;
    }

    public String getmSku() {
        return mSku;
    }

    public String getmToken() {
        return mToken;
    }

    public boolean ismIsAutoRenewing() {
        return mIsAutoRenewing;
    }

    public void setPaymentMerchant(PaymentMethod paymentMerchant) {
        this.paymentMerchant = paymentMerchant;
    }

    public void setmDeveloperPayload(String mDeveloperPayload) {
        this.mDeveloperPayload = mDeveloperPayload;
    }

    public void setmIsAutoRenewing(boolean mIsAutoRenewing) {
        this.mIsAutoRenewing = mIsAutoRenewing;
    }

    public void setmItemType(String mItemType) {
        this.mItemType = mItemType;
    }

    public void setmOrderId(String mOrderId) {
        this.mOrderId = mOrderId;
    }

    public void setmOriginalJson(String mOriginalJson) {
        this.mOriginalJson = mOriginalJson;
    }

    public void setmPackageName(String mPackageName) {
        this.mPackageName = mPackageName;
    }

    public void setmPurchaseState(int mPurchaseState) {
        this.mPurchaseState = mPurchaseState;
    }

    public void setmPurchaseTime(long mPurchaseTime) {
        this.mPurchaseTime = mPurchaseTime;
    }

    public void setmSignature(String mSignature) {
        this.mSignature = mSignature;
    }

    public void setmSku(String mSku) {
        this.mSku = mSku;
    }

    public void setmToken(String mToken) {
        this.mToken = mToken;
    }
}
