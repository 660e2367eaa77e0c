/*
 * Runs the interactive learn mode: startSong launches a SongPlayTask with a private SongListener,
 * and the task reports progress back through that listener. On each verse the listener checks
 * whether the verse is playable and either marks the song as being learned and refreshes the verse
 * display, or starts the purchase flow and stops. In canProceed the player repeats the verse
 * through the shared VersePlayer. Completion and verse results go to StatisticsRepository. The
 * shared Flags.stopRequested and GameState idle mode are set by stopPlayback and cleared again by
 * startSong, so setActivity must be called before any song starts.
 */
package com.fenvivia.games.mylittlepiano.services;

import android.view.View;
import android.widget.TextView;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.activities.BaseActivity;
import com.fenvivia.games.mylittlepiano.admin_activities.PianoActivityAdmin;
import com.fenvivia.games.mylittlepiano.core.ScreenTag;
import com.fenvivia.games.mylittlepiano.data.RegionDao;
import com.fenvivia.games.mylittlepiano.data.SongRepository;
import com.fenvivia.games.mylittlepiano.data.StatisticsRepository;
import com.fenvivia.games.mylittlepiano.dialogs.PianoViewUtils;
import com.fenvivia.games.mylittlepiano.listeners.DoneCallback;
import com.fenvivia.games.mylittlepiano.listeners.PianoDisplay;
import com.fenvivia.games.mylittlepiano.listeners.SongListener;
import com.fenvivia.games.mylittlepiano.models.Song;
import com.fenvivia.games.mylittlepiano.models.Verse;
import com.fenvivia.games.mylittlepiano.core.KeyboardMode;
import com.fenvivia.games.mylittlepiano.services.tasks.SongPlayTask;
import com.fenvivia.games.mylittlepiano.services.sync.FeatureSync;
import com.fenvivia.games.mylittlepiano.state.Flags;
import com.fenvivia.games.mylittlepiano.state.GameState;

public class LearnModeService extends ServiceBase {

    /**
     * Reloaded from the region property "premium_learn_percent" on every setActivity call, falling
     * back to 25 when the property has no value.
     */
    public static int premiumLearnPercent;

    VersePlayer verseChecker = VersePlayer.getInstance();

    private static LearnModeService instance = new LearnModeService();

    /**
     * Set only through setActivity; the listener callbacks dereference it without a null check, so
     * a song must not start before it is assigned.
     */
    BaseActivity activity;
    private SongPlayTask playTask;

    public static LearnModeService getInstance() { return instance; }

    private LearnModeService() {}

    public void setActivity(BaseActivity activity) {
        this.activity = activity;
        premiumLearnPercent = RegionDao.getInstance().getIntProperty("premium_learn_percent", 25);
    }

    /**
     * A single listener instance is reused by every SongPlayTask this service starts, so it keeps
     * no per-run state of its own and reads everything from GameState.
     */
    private SongListener listener = new SongListener() {

        @Override
        public void onSongStarted(Song song) {

        }

        @Override
        public void onVerseStarted(Song song, final int verseIndex) {
            // A playable verse puts GameState into learn mode for the song and shows the verse
            // number 1-based, so verseIndex 0 is displayed as "1".
            if (SongRepository.getInstance().isPlayable(song, verseIndex)) {
                GameState.learnSong(song);
                PianoViewUtils.updateVerseNumber(activity);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PianoDisplay.getInstance().clearHistory();
                        ((TextView) activity.findViewById(R.id.txtVerse)).setText(Integer.valueOf(verseIndex + 1).toString());
                    }
                });
            } else {
                // For a locked verse, a purchase or unlock is offered under the VERSE_LEARN screen
                // tag, and the learn run stops.
                SongRepository.getInstance().checkAndPurchase(song, activity, ScreenTag.VERSE_LEARN, new DoneCallback() {

                    @Override
                    public void done(Object result) {
                        // The result must be a non-null Boolean, because unboxing null in
                        // onUnlockResult would throw.
                        onUnlockResult((Boolean) result);
                    }

                    public void onUnlockResult(Boolean unlocked) {
                        if (unlocked) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // On a successful unlock, the unlock panel is swapped for the
                                    // four feature panels, and FeatureSync is told which song id
                                    // was unlocked.
                                    showFeatureLayouts();
                                    FeatureSync.getInstance().unlockFeature(null, song.getId(), activity);
                                }
                            });
                        }
                    }

                    final void showFeatureLayouts() {
                        View downloadLayout = activity.findViewById(R.id.downloadFeatureLayout);
                        View notesLayout = activity.findViewById(R.id.notesFeatureLayout);
                        View rateLayout = activity.findViewById(R.id.rateFeatureLayout);
                        View shareLayout = activity.findViewById(R.id.shareFeatureLayout);
                        View unlockLayout = activity.findViewById(R.id.unlockFeatureLayout);
                        unlockLayout.setVisibility(View.GONE);
                        notesLayout.setVisibility(View.VISIBLE);
                        rateLayout.setVisibility(View.VISIBLE);
                        downloadLayout.setVisibility(View.VISIBLE);
                        shareLayout.setVisibility(View.VISIBLE);
                    }
                });
                // This runs as soon as checkAndPurchase returns, not from the callback, so
                // playback ends whether or not the unlock later succeeds.
                stopPlayback();
            }
        }

        @Override
        public void onSongCompleted(Song song) {
            // Records 100 percent for the song held in GameState, not for the song argument.
            StatisticsRepository.getInstance().logLearnPercent(GameState.getCurrentSong().getId(), 100);
            if (GameState.getKeyboardMode() == KeyboardMode.SIMPLE) {
                GameState.resetIdle();
                PianoViewUtils.updateVerseNumber(activity);
            }
            stopPlayback();
        }

        @Override
        public void onVerseCompleted(Song song, int verseIndex) {
            StatisticsRepository.getInstance().logLearn(song.getId(), GameState.getCounter());
        }

        @Override
        public boolean canProceed(Song song, int currentVerse) throws InterruptedException {
            // Refreshes the verse number and prompts the player. The verse at currentVerse must
            // exist in the list, or get throws. The method returns whatever verseChecker.playVerse
            // reports for that verse.
            PianoViewUtils.updateVerseNumber(activity);
            PianoViewUtils.showFadingMessage(activity, "YOUR TURN");
            Verse verse = song.getVerseList().get(currentVerse);
            return verseChecker.playVerse(song, verse);
        }
    };

    public void startSong(Song song) {
        // A song with a null or empty verse list is ignored silently, and no task or state change
        // happens.
        if (song.getVerseList() != null && !song.getVerseList().isEmpty()) {
            GameState.learnSong(song);
            // stopPlayback leaves this shared flag true, so it has to be cleared before the new
            // task starts.
            Flags.stopRequested = false;
            playTask = new SongPlayTask(activity, listener);
            playTask.execute(song);
            System.out.println("Start: "+playTask.toString());
        }
    }

    public void stopPlayback() {
        Flags.stopRequested = true;
        GameState.setIdleMode();
        // resetControls is reached through a cast, so the activity must be a PianoActivityAdmin,
        // or a ClassCastException is thrown on the UI thread.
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
