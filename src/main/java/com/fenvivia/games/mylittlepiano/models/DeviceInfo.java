package com.fenvivia.games.mylittlepiano.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The user last seen on a device, stored under the device's Android id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceInfo {

    private String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
