/*
 * Records one purchase-flow event for statistics: which product, which Action stage, where on
 * screen, and optionally the purchase record and response. The constructor stamps schema version,
 * user id, device id and creation time, and these have no setters, so they stay as built; the
 * caller fills in the rest through setters. Equality and hashing use the identity fields and
 * timestamp, not the version or the attached purchase data.
 */
package com.fenvivia.games.mylittlepiano.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fenvivia.games.mylittlepiano.core.ScreenTag;
import com.fenvivia.games.mylittlepiano.data.UserSession;
import com.fenvivia.games.mylittlepiano.dialogs.AppUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PurchaseStats {


    private String version;
    private String userId;
    private String deviceId;
    private long timestamp;
    private String productId;
    private Action action;
    private ScreenTag screenLocation;
    private CustomPurchase purchaseInfo;
    private PurchaseResponse purchaseResponse;

    /**
     * Reads the user and device ids from the UserSession and AppUtils singletons once, at
     * construction; later changes to either are not reflected in this object.
     */
    public PurchaseStats() {
        version = "v1";
        userId = UserSession.getInstance().getUserId();
        deviceId = AppUtils.getInstance().getAndroidId();
        timestamp = System.currentTimeMillis();
    }

    public String getVersion() {
        return version;
    }

    public String getUserId() {
        return userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public ScreenTag getScreenLocation() {
        return screenLocation;
    }

    public void setScreenLocation(ScreenTag screenLocation) {
        this.screenLocation = screenLocation;
    }

    public CustomPurchase getPurchaseInfo() {
        return purchaseInfo;
    }

    public void setPurchaseInfo(CustomPurchase purchaseInfo) {
        this.purchaseInfo = purchaseInfo;
    }

    public PurchaseResponse getPurchaseResponse() {
        return purchaseResponse;
    }

    public void setPurchaseResponse(PurchaseResponse purchaseResponse) {
        this.purchaseResponse = purchaseResponse;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PurchaseStats that = (PurchaseStats) o;

        // Two events for the same user, device, product, action and screen still differ if they
        // were created in different milliseconds.
        if (timestamp != that.timestamp) return false;
        if (!userId.equals(that.userId)) return false;
        if (!deviceId.equals(that.deviceId)) return false;
        if (!productId.equals(that.productId)) return false;
        if (action != that.action) return false;
        return screenLocation == that.screenLocation;

    }

    @Override
    public int hashCode() {
        // userId, deviceId, productId, action and screenLocation must be non-null here and in
        // equals; the timestamp is folded from 64 to 32 bits by XOR of its two halves.
        int result = userId.hashCode();
        result = 31 * result + deviceId.hashCode();
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + productId.hashCode();
        result = 31 * result + action.hashCode();
        result = 31 * result + screenLocation.hashCode();
        return result;
    }

    /**
     * Stages of the purchase flow an event can report, grouped by the blank lines into info, CK,
     * buy and voucher steps.
     */
    public enum Action {
        BUY_INFO,
        BUY_INFO_CANCEL,

        CK_START,
        CK_CANCEL,

        BUY_START,
        BUY_CANCEL,
        BUY_ERROR,
        BUY_DONE,

        GEN_VOUCHER
    }

}
