/*
 * Plays a song verse by verse on AsyncTask's background thread, timing notes with busy-wait loops
 * and passing each played note and its piano button to the UI through publishProgress, where
 * PianoDisplay shows it. The current verse is kept in GameState's counter. Stopping is signalled
 * through the shared Flags.stopRequested, which a playNote callback sets and playVerses clears.
 * SongListener hooks mark song and verse boundaries and decide through canProceed whether a verse
 * repeats. Only the first Song passed to execute is played.
 */
package com.fenvivia.games.mylittlepiano.services.tasks;

import android.util.Log;
import android.widget.Button;

import com.fenvivia.games.mylittlepiano.activities.BaseActivity;
import com.fenvivia.games.mylittlepiano.admin_activities.PianoActivityAdmin;
import com.fenvivia.games.mylittlepiano.listeners.DoneCallback;
import com.fenvivia.games.mylittlepiano.listeners.PianoDisplay;
import com.fenvivia.games.mylittlepiano.listeners.SongListener;
import com.fenvivia.games.mylittlepiano.listeners.SongLogger;
import com.fenvivia.games.mylittlepiano.core.PianoButtons;
import com.fenvivia.games.mylittlepiano.core.PlayMode;
import com.fenvivia.games.mylittlepiano.dialogs.PianoViewUtils;
import com.fenvivia.games.mylittlepiano.models.Note;
import com.fenvivia.games.mylittlepiano.models.Song;
import com.fenvivia.games.mylittlepiano.models.Verse;
import com.fenvivia.games.mylittlepiano.services.network.NetworkStatus;
import com.fenvivia.games.mylittlepiano.state.Flags;
import com.fenvivia.games.mylittlepiano.state.GameState;

public class SongPlayTask extends LoggingAsyncTask<Song, Object, String> {
    private BaseActivity activity;
    private SongListener songListener;
    /**
     * Static count of interrupted playbacks, used only in a log line.
     */
    public static int cancelCount = 1;

    /**
     * Leaves activity null, so playNote receives no activity and a stop from a note resets no
     * controls.
     */
    public SongPlayTask() {
        this.songListener = new SongLogger();
    }

    /**
     * The activity must be a PianoActivityAdmin if any note can report a stop, because the stop
     * callback casts it to that type.
     */
    public SongPlayTask(BaseActivity activity, SongListener songListener) {
        this.songListener = songListener;
        this.activity = activity;
    }

    /**
     * Starts from GameState's counter, not from zero, so playback resumes at the current verse. If
     * stopRequested is found set, the flag is cleared, the game goes idle and the song is never
     * reported completed.
     */
    private void playVerses(Song song) throws InterruptedException {
        this.songListener.onSongStarted(song);
        while (GameState.getCounter() < song.getVerseList().size()) {

            if (Flags.stopRequested) {
                Flags.stopRequested = false;
                GameState.setIdleMode();
                return;
            }
            // Repeats the same verse until canProceed returns true; if the listener returns false,
            // the verse replays from its first note.
            do {
                this.songListener.onVerseStarted(song, GameState.getCounter());
                // Song versions other than "v1" (ignoring case) pause one second before each verse
                // attempt.
                if (!"v1".equalsIgnoreCase(song.getVersion())) {
                    PianoViewUtils.sleepMillis(1000);
                }
                // False means stopRequested was set during the verse.
                if (!playVerse(song.getVerseList().get(GameState.getCounter()))) {
                    GameState.setIdleMode();
                    return;
                }
            } while (!this.songListener.canProceed(song, GameState.getCounter()));
            this.songListener.onVerseCompleted(song, GameState.getCounter());
            GameState.incrementCounter();
        }
        // After the loop the counter equals the verse count; decrementing leaves it on the last
        // verse, so a song of 3 verses ends with the counter at 2.
        GameState.decrementCounter();
        this.songListener.onSongCompleted(song);
    }

    /**
     * Returns false before the next note once stopRequested is set. A playNote callback reporting
     * true sets it, idles the game and resets the admin controls on the UI thread.
     */
    private boolean playVerse(Verse verse) {
        for (Note next : verse.getNoteList()) {
            if (Flags.stopRequested) {
                return false;
            }
            // A stop reported by this callback takes effect at the check before the next note, not
            // partway through the current wait.
            PianoViewUtils.playNote(this.activity, next, new DoneCallback<Boolean>() {
                @Override
                public void done(Boolean stopped) {

                    if (stopped) {
                        Flags.stopRequested = true;
                        GameState.setIdleMode();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    PianoActivityAdmin activityAdmin = (PianoActivityAdmin) activity;
                                    activityAdmin.resetControls();
                                }
                            });
                        }
                    }

                }
            });
            // Busy-wait until the next note is due; in learn mode the delay is scaled by the tempo
            if (GameState.getMode() == PlayMode.LEARN) {
                // The deadline is scaled by the tempo: with playNextNoteAt 500 and a multiplier of
                // 1.5, the loop spins until 750 ms after start. Both values are re-read on each
                // pass, so a tempo change during the wait takes effect.
                long currentTimeMillis = System.currentTimeMillis();
                NetworkStatus.Tempo tempo = NetworkStatus.getInstance().getTempo();
                if (tempo == null) {
                    tempo = NetworkStatus.Tempo.MEDIUM;
                }
                double startTime = currentTimeMillis;
                double playNextNoteAt = next.getPlayNextNoteAt();
                double multiplier = tempo.getMultiplier();
                while (startTime + (playNextNoteAt * multiplier) >= System.currentTimeMillis()) {
                    playNextNoteAt = next.getPlayNextNoteAt();
                    multiplier = tempo.getMultiplier();
                }
            } else {
                // Outside learn mode the wait is unscaled: with playNextNoteAt 500, the loop spins
                // for about 500 ms.
                final long startTime = System.currentTimeMillis();

                while (startTime + next.getPlayNextNoteAt() >= System.currentTimeMillis()) {
                }
            }
            // Published after the wait, so the display event for a note follows its delay, not its
            // start.
            publishProgress(next, PianoButtons.getButton(next.getNote()));
        }
        return true;
    }

    /**
     * Uses only songs[0]. An interruption is counted and logged, cancels the task and returns
     * "error" instead of "done".
     */
    protected String playInBackground(Song... songs) {
        Song song = songs[0];
        try {
            playVerses(song);
            return "done";
        } catch (InterruptedException e) {
            Log.i("", "Cancel count:" + cancelCount++);
            e.printStackTrace();
            cancel(true);
            return "error";
        }
    }

    @Override
    protected String doInBackground(Song[] params) {
        return playInBackground(params);
    }

    @Override
    protected void onProgressUpdate(Object... progress) {
        Note note = (Note) progress[0];
        PianoDisplay.getInstance().onNoteEvent(note, (Button) progress[1]);
    }
}
