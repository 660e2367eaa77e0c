package com.fenvivia.games.mylittlepiano.services.sync;

import android.app.Activity;

import com.fenvivia.games.mylittlepiano.data.ProductDao;
import com.fenvivia.games.mylittlepiano.listeners.DoneCallback;

/**
 * Singleton that brings the app up to date after a song is unlocked: the cached availability
 * answers are dropped, so every product and feature is checked again with the new purchase.
 */
public class FeatureSync {
    private static final FeatureSync instance = new FeatureSync();

    private FeatureSync() {
    }

    public static FeatureSync getInstance() {
        return instance;
    }

    /**
     * After a purchase of the song. A null callback is skipped.
     */
    public void sync(DoneCallback<Boolean> callback, String songId, Activity activity) {
        ProductDao.getInstance().clearCache();
        if (callback != null) {
            callback.done(true);
        }
    }

    /**
     * After the song is unlocked from learn mode; the same refresh as sync.
     */
    public void unlockFeature(DoneCallback<Boolean> callback, String songId, Activity activity) {
        sync(callback, songId, activity);
    }
}
