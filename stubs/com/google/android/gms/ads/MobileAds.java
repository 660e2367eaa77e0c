// Stand-in for the Mobile Ads SDK entry point; the stand-in ads need no set-up.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
