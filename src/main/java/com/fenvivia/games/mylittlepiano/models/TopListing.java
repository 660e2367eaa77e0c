/*
 * Holds the image URL and deep link of one promoted listing read from JSON. The deep link is
 * available both as raw text and as an Android Uri.
 */
package com.fenvivia.games.mylittlepiano.models;

import android.net.Uri;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fenvivia.games.mylittlepiano.dialogs.AppUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TopListing {

    private String imgUrl;
    private String deeplink;

    /**
     * Converts the stored text through AppUtils on each call; getDeeplinkString returns the same
     * text unconverted.
     */
    public Uri getDeeplink() {

        return AppUtils.getInstance().toUri(deeplink);
    }

    public String getDeeplinkString() {

        return deeplink;
    }

    public String getImgUrl() {

        return imgUrl;
    }

    public void setDeeplink(String deeplink) {

        this.deeplink = deeplink;
    }

    public void setImgUrl(String imgUrl) {

        this.imgUrl = imgUrl;
    }

    @Override
    public String toString() {
        return "TopListing{" +
                "imgUrl='" + imgUrl + '\'' +
                ", deeplink='" + deeplink + '\'' +
                '}';
    }
}
