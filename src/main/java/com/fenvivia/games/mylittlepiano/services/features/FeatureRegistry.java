/*
 * Maps FeatureKey string keys to FeatureImplementation objects built once in the constructor.
 * Callers fetch one with getImplClass and call execute with a song id and an activity. Two keys
 * are filled, download_song and view_notes, so the other FeatureKey values get null.
 */
package com.fenvivia.games.mylittlepiano.services.features;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.fenvivia.games.mylittlepiano.activities.NotesDisplay;
import com.fenvivia.games.mylittlepiano.core.FeatureKey;
import com.fenvivia.games.mylittlepiano.data.SongRepository;
import com.fenvivia.games.mylittlepiano.data.UserSession;
import com.fenvivia.games.mylittlepiano.listeners.DoneCallback;
import com.fenvivia.games.mylittlepiano.models.Song;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton mapping feature product keys to what they do. Keys with no implementation get null.
 */
public class FeatureRegistry {
    private static final FeatureRegistry instance = new FeatureRegistry();

    /**
     * Written only in the constructor and only read afterwards.
     */
    private final Map<String, FeatureImplementation> implementations = new HashMap<>();

    private FeatureRegistry() {
        // Registered under the FeatureKey strings, so lookups must use getKey values such as
        // "download_song", not enum names.
        implementations.put(FeatureKey.DOWNLOAD_SONG_FEATURE.getKey(), new DownloadSong());
        implementations.put(FeatureKey.VIEW_NOTES.getKey(), new ViewNotes());
    }

    public static FeatureRegistry getInstance() {
        return instance;
    }

    public FeatureImplementation getImplClass(String key) {
        return implementations.get(key);
    }

    /**
     * Adds the song to the signed-in user's downloads, saved with the user. Signed out, nothing is
     * saved and the callback gets false.
     */
    private static class DownloadSong implements FeatureImplementation {
        @Override
        public void execute(DoneCallback<Boolean> callback, final String songId, final Activity activity) {
            // The callback runs on the calling thread right away; only the toast is posted to the
            // UI thread.
            if (UserSession.getInstance().getUser() == null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "You're not Signed In !!", Toast.LENGTH_SHORT).show();
                    }
                });
                callback.done(false);
                return;
            }
            // downloadSong adds the id only if it is absent and saves only then; the callback
            // reports true without waiting for the save.
            UserSession.getInstance().downloadSong(songId);
            callback.done(true);
        }
    }

    /**
     * Opens NotesDisplay with the song's name, artist and notes, one string per verse.
     */
    private static class ViewNotes implements FeatureImplementation {
        @Override
        public void execute(final DoneCallback<Boolean> callback, String songId, final Activity activity) {
            SongRepository.getInstance().getSong(songId, new DoneCallback<Song>() {
                @Override
                public void done(Song song) {
                    // Built inside the song callback, so the activity opens only once the song has
                    // loaded.
                    Intent intent = new Intent(activity, NotesDisplay.class);
                    intent.putExtra("song_name", song.getName());
                    intent.putExtra("song_artist", song.getArtist());
                    intent.putExtra("song_notes", song.getSongNotes());
                    activity.startActivity(intent);
                    // True means NotesDisplay was started, not that the user has viewed it.
                    callback.done(true);
                }
            });
        }
    }
}
