package com.fenvivia.games.mylittlepiano.services.features;

import android.app.Activity;

import com.fenvivia.games.mylittlepiano.listeners.DoneCallback;

/**
 * What a feature product does for a song once it is available.
 */
public interface FeatureImplementation {

    /**
     * Reports true when the feature has run for the song, false when it could not.
     */
    void execute(DoneCallback<Boolean> callback, String songId, Activity activity);
}
