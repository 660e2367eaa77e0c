// Stand-in for a Play services connection result (the stand-in client never fails to connect).
package com.google.android.gms.common;

public final class ConnectionResult {

    private ConnectionResult() {
    }
}
