package com.fenvivia.games.mylittlepiano.services.common;

import java.util.Timer;

/**
 * Owner of the app's timed work. Shutdown calls stop, which cancels whatever the timer still has
 * scheduled; nothing in the app schedules on it yet, so until then there is no timer to cancel.
 */
public class TimerService {

    private static TimerService instance = new TimerService();

    private Timer timer;

    private TimerService() {
    }

    public static TimerService getInstance() {
        return instance;
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
