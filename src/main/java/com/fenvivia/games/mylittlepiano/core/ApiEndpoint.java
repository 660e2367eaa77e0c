/*
 * Each constant holds a request path, and url() prefixes it with the current region's api_gateway
 * property, or with AppConfig's gateway for the build's environment when that property is missing
 * or empty.
 */
package com.fenvivia.games.mylittlepiano.core;

import android.text.TextUtils;

import com.fenvivia.games.mylittlepiano.data.RegionDao;

public enum ApiEndpoint {
    PAYTM_GENERATE_CHECKSUM("/checkout/paytm/createorder"),
    PAYTM_VERIFY_CHECKSUM("/checkout/paytm/verifyorder"),
    PAYTM_CANCEL_ORDER("/checkout/paytm/cancelorder"),
    USER_PUCHASES("/oms/purchases"),
    REDEEM_CODE("/checkout/redeem/redeemkey"),
    SEARCH("/song/search");

    private String path;

    ApiEndpoint(String path){
        this.path = path;
    }

    public String url(){
        String apiGateway = RegionDao.getInstance().getCurrentRegion().getProperties().get("api_gateway");
        if(apiGateway==null|| TextUtils.isEmpty(apiGateway)){
            apiGateway = AppConfig.getApiGateway();
        }
        // Example: gateway G and SEARCH give G/song/search.
        return apiGateway + path;
    }
}
