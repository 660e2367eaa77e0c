package com.fenvivia.games.mylittlepiano.services.network;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connectivity and the learn-mode tempo. Callers hand no context, so the process's
 * Application is used to reach the ConnectivityManager.
 */
public class NetworkStatus {

    private static NetworkStatus instance = new NetworkStatus();

    private Tempo tempo = Tempo.MEDIUM;

    private NetworkStatus() {
    }

    public static NetworkStatus getInstance() {
        return instance;
    }

    /**
     * Same test as AppUtils.checkConnectivity: an active network that is connected or connecting.
     */
    public boolean isConnected() {
        ConnectivityManager conMgr = (ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public Tempo getTempo() {
        return tempo;
    }

    /**
     * Scales the wait before each note in learn mode: 1.0 keeps the song's own timing.
     */
    public enum Tempo {
        MEDIUM(1.0);

        private double multiplier;

        Tempo(double multiplier) {
            this.multiplier = multiplier;
        }

        public double getMultiplier() {
            return multiplier;
        }
    }
}
