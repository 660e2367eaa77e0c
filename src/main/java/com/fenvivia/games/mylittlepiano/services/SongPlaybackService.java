/*
 * Plays a whole song back without waiting for the player. playSong switches GameState to play
 * mode, clears the shared stop flag and runs a SongPlayTask with a listener that logs progress and
 * updates the verse display. Because canProceed always returns true, no verse waits for player
 * input. On song completion, or when playSong gets a song with no verses, stopPlayback sets the
 * stop flag, returns GameState to idle and resets the admin activity's controls.
 */
package com.fenvivia.games.mylittlepiano.services;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.activities.BaseActivity;
import com.fenvivia.games.mylittlepiano.admin_activities.PianoActivityAdmin;
import com.fenvivia.games.mylittlepiano.core.KeyboardMode;
import com.fenvivia.games.mylittlepiano.dialogs.PianoViewUtils;
import com.fenvivia.games.mylittlepiano.listeners.PianoDisplay;
import com.fenvivia.games.mylittlepiano.listeners.SongListener;
import com.fenvivia.games.mylittlepiano.models.Song;
import com.fenvivia.games.mylittlepiano.services.tasks.SongPlayTask;
import com.fenvivia.games.mylittlepiano.state.Flags;
import com.fenvivia.games.mylittlepiano.state.GameState;

import java.util.ArrayList;
import java.util.List;

public class SongPlaybackService extends ServiceBase {

    private List<AsyncTask> runningTasks = new ArrayList<>();
    private SongPlayTask currentTask = null;

    private static SongPlaybackService instance = new SongPlaybackService();

    private BaseActivity activity;

    public static SongPlaybackService getInstance() { return instance; }

    private SongPlaybackService() {}

    public void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Reused by every task this service starts. All of its callbacks read or change only GameState
     * and the activity, and keep no state of their own.
     */
    private SongListener listener = new SongListener() {

        @Override
        public void onSongStarted(Song song) {
            Log.i("", "Starting song: " + song.getName());
        }

        @Override
        public void onVerseStarted(Song song, final int verseIndex) {
            Log.d("", "Starting verse: " + verseIndex);
            PianoViewUtils.updateVerseNumber(activity);
            // View changes are posted to the UI thread. The verse label shows verseIndex + 1, so
            // the first verse appears as "1".
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PianoDisplay.getInstance().clearHistory();
                    ((TextView) activity.findViewById(R.id.txtVerse)).setText(Integer.valueOf(verseIndex + 1).toString());
                }
            });
        }

        @Override
        public void onSongCompleted(Song song) {
            Log.i("", "Completed song: " + song.getName());
            // In SIMPLE keyboard mode, idle state is reset and the verse label refreshed before
            // stopping.
            if (GameState.getKeyboardMode() == KeyboardMode.SIMPLE) {
                GameState.resetIdle();
                PianoViewUtils.updateVerseNumber(activity);
            }
            stopPlayback();
        }

        @Override
        public void onVerseCompleted(Song song, int verseIndex) {
            Log.i("", "Completed verse: " + verseIndex);
        }

        @Override
        public boolean canProceed(Song song, int currentVerse) {
            return true;
        }
    };

    public void playSong(Song song) {
        // A song with no verses goes straight to stopPlayback, so the controls are reset instead
        // of waiting for a task.
        if (song.getVerseList() != null && !song.getVerseList().isEmpty()) {
            GameState.playSong(song);
            Flags.stopRequested = false;
            currentTask = new SongPlayTask(activity, listener);
            currentTask.execute(song);
        } else {
            stopPlayback();
        }
    }

    public void stopPlayback() {
        // The flag is shared with LearnModeService, so stopping here also sets the flag that a
        // learn run reads.
        Flags.stopRequested = true;
        GameState.setIdleMode();
        // The null check allows stopping before setActivity. The cast still requires a
        // PianoActivityAdmin.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((PianoActivityAdmin) activity).resetControls();
                }
            });
        }
    }

}
