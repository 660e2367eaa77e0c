// Stand-in for the Facebook SDK entry point: remembers that it was initialized.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static volatile boolean initialized = false;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
