/*
 * Jackson-mapped bean naming which product and which device a feedback entry belongs to; JSON
 * properties other than these two are ignored when read.
 */
package com.fenvivia.games.mylittlepiano.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A device's feedback on a product's purchase, stored under "product|device".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PurchaseFeedback {

    private String productId;
    private String deviceId;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
