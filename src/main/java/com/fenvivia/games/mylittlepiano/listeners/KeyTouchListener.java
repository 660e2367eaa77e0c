/*
 * Singleton touch handler for piano keys. On press it plays the note through PianoViewUtils and
 * NotePlayer, colours the key for the current hand, shows the key label and passes the note to
 * recording or validation. On release or cancel it restores the normal key background, fades the
 * label out and passes the release on the same way. It reads mode and hand from GameState.
 * setActivity must be called before the first touch, because showText and the playback callback
 * use the stored activity. Each press and release also goes to MidiPlayer; other actions, such as
 * moves, return false and are not consumed.
 */
package com.fenvivia.games.mylittlepiano.listeners;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.activities.BaseActivity;
import com.fenvivia.games.mylittlepiano.admin_activities.PianoActivityAdmin;
import com.fenvivia.games.mylittlepiano.core.PlayMode;
import com.fenvivia.games.mylittlepiano.dialogs.PianoViewUtils;
import com.fenvivia.games.mylittlepiano.models.KeyboardEvent;
import com.fenvivia.games.mylittlepiano.models.Note;
import com.fenvivia.games.mylittlepiano.services.MidiPlayer;
import com.fenvivia.games.mylittlepiano.services.NotePlayer;
import com.fenvivia.games.mylittlepiano.services.RecordService;
import com.fenvivia.games.mylittlepiano.services.VersePlayer;
import com.fenvivia.games.mylittlepiano.state.Flags;
import com.fenvivia.games.mylittlepiano.state.GameState;

public class KeyTouchListener implements View.OnTouchListener {
    private NotePlayer soundPlayer = NotePlayer.getInstance();
    private RecordService noteRecorder = RecordService.getInstance();
    private static KeyTouchListener instance = new KeyTouchListener();
    private BaseActivity activity = null;
    private VersePlayer validator = VersePlayer.getInstance();

    private KeyTouchListener() {
    }

    public static KeyTouchListener getInstance() {
        return instance;
    }

    /**
     * In RECORD mode both presses and releases are stored, each stamped with the current
     * wall-clock time. In VALIDATION mode only presses are submitted. Other modes ignore the note.
     */
    private void handleNote(Note note) {
        if (GameState.getMode() == PlayMode.RECORD) {
            Log.i("", note.getNote() + ": " + note.getEvent());
            note.setPlayNextNoteAt(System.currentTimeMillis());
            noteRecorder.addNote(note);
        }
        if (GameState.getMode() == PlayMode.VALIDATION) {
            if (note.getEvent() == KeyboardEvent.DOWN) {
                validator.submitNote(note);
            }
        }
    }

    public void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Non-null text replaces the label at once. Null fades the label out and empties it when the
     * fade ends. In RECORD mode the label is never touched.
     */
    public void showText(String text) {
        if (GameState.getMode() == PlayMode.RECORD) return;
        final TextView textView = activity.findViewById(R.id.txMain);

        if (text != null) {
            // A fade still running from the last release must not fade or clear this text.
            if (textView.getAnimation() != null) {
                textView.getAnimation().setAnimationListener(null);
                textView.clearAnimation();
            }
            textView.setText(text);
        } else {
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.fadeout);
            textView.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Looks the view up again from the activity when the fade ends instead of
                    // reusing the captured one.
                    TextView textView = activity.findViewById(R.id.txMain);
                    textView.setText("");
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Expects the key to be a Button tagged with its note name, inside a LinearLayout tagged
        // "whiteLayout" or "blackLayout"; otherwise the casts or getTag() calls throw.
        LinearLayout parent = ((LinearLayout) view.getParent());
        Button key = (Button) view;
        String noteText = key.getTag().toString();
        Note note = new Note();
        note.setNote(noteText);
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // A true result sets the stop flag, switches GameState to idle and posts resetControls
            // to the UI thread. That cast requires the stored activity to be a PianoActivityAdmin.
            PianoViewUtils.playNote(activity, note, new DoneCallback<Boolean>() {
                @Override
                public void done(Boolean result) {
                    if (result) {
                        Flags.stopRequested = true;
                        GameState.setIdleMode();
                        if (activity != null)
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((PianoActivityAdmin) activity).resetControls();
                                }
                            });
                    }
                }
            });
            note.setEvent(KeyboardEvent.DOWN);
            // The pressed colour depends on GameState's current hand, using the white or black
            // drawable to match the key row.
            if ("whiteLayout".equals(parent.getTag().toString())) {
                key.setBackgroundResource(GameState.getWhiteKeyDrawable(GameState.getHand()));
            }
            if ("blackLayout".equals(parent.getTag().toString())) {
                key.setBackgroundResource(GameState.getBlackKeyDrawable(GameState.getHand()));
            }

            // The note is stored or submitted before the sound is played.
            handleNote(note);
            showText(key.getText().toString());
            soundPlayer.playNote(note, NotePlayer.VolumeLevel.HIGH);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            note.setEvent(KeyboardEvent.UP);
            if ("whiteLayout".equals(parent.getTag().toString())) {
                key.setBackgroundResource(R.drawable.piano_key_white);
            }
            if ("blackLayout".equals(parent.getTag().toString())) {
                key.setBackgroundResource(R.drawable.black_key);
            }

            handleNote(note);
            showText(null);
        } else {
            // Returning false leaves other actions unconsumed and skips the MIDI output below.
            return false;
        }
        // Reached only for a press or a release, each sent with its event set.
        MidiPlayer.getInstance().playNote(note);
        return true;
    }
}
