/*
 * Singleton that shows and sounds a note for a given key. For a press it plays the note, at full
 * volume when the note's hand matches GameState's hand and quieter otherwise. For a matching hand
 * it also shows the key label, appends it to a running history line and flashes the key in that
 * hand's colour. setActivity must be called first, since every view lookup goes through the stored
 * activity.
 */
package com.fenvivia.games.mylittlepiano.listeners;

import android.app.Activity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.core.PlayMode;
import com.fenvivia.games.mylittlepiano.models.KeyboardEvent;
import com.fenvivia.games.mylittlepiano.models.Note;
import com.fenvivia.games.mylittlepiano.services.MidiPlayer;
import com.fenvivia.games.mylittlepiano.services.NotePlayer;
import com.fenvivia.games.mylittlepiano.state.GameState;

public class PianoDisplay {
    private static PianoDisplay instance = new PianoDisplay();

    private PianoDisplay() {
    }

    public static PianoDisplay getInstance() {
        return instance;
    }

    private Activity activity = null;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Example: history "C" plus text "D" becomes "C D"; starting from empty it becomes " D" with a
     * leading space. Null text fades the main label out instead.
     */
    public void showNote(final String text) {
        final TextView textView = activity.findViewById(R.id.txMain);
        TextView history = activity.findViewById(R.id.txtHistoryLeft);

        if (text != null) {
            String oldText = String.valueOf(history.getText());
            textView.setText(text);
            history.setText(oldText + " " + text);
        } else {
            clearMainText();
        }
    }

    /**
     * Returns false and does nothing when the key is null or the event is not DOWN. Otherwise it
     * returns true after playing the note to both NotePlayer and MidiPlayer.
     */
    public boolean onNoteEvent(Note note, final Button key) {
        if(key == null)return false;
        final LinearLayout layout = ((LinearLayout) key.getParent());

        // Calls equals on note.getHand(), so a note must carry a hand.
        final boolean rightHand = note.getHand().equals(GameState.getHand());
        PlayMode mode = GameState.getMode();
        KeyboardEvent event = note.getEvent();
        if (event != KeyboardEvent.DOWN) return false;

        if (rightHand) {
            showNote(key.getText().toString());
            highlightKey(layout, key, note);
            NotePlayer.getInstance().playNote(note, NotePlayer.VolumeLevel.HIGH);
        } else {
            // Other-hand notes are MEDIUM in PLAY mode and LOW in any other mode, and they get no
            // label or highlight.
            NotePlayer.getInstance().playNote(note, (mode.equals(PlayMode.PLAY) ? NotePlayer.VolumeLevel.MEDIUM : NotePlayer.VolumeLevel.LOW));
        }

        MidiPlayer.getInstance().playNote(note);

        return true;
    }

    /**
     * The key is coloured for the note's hand. The end of the fadeout_learn animation then
     * restores the normal background, so no UP event is needed to clear the highlight.
     */
    private void highlightKey(final LinearLayout layout, final Button key, Note note) {
        if ("whiteLayout".equals(layout.getTag().toString())) {
            key.setBackgroundResource(GameState.getWhiteKeyDrawable(note.getHand()));
        }
        if ("blackLayout".equals(layout.getTag().toString())) {
            key.setBackgroundResource(GameState.getBlackKeyDrawable(note.getHand()));
        }
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.fadeout_learn);
        key.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if ("whiteLayout".equals(layout.getTag().toString())) {
                    key.setBackgroundResource(R.drawable.piano_key_white);
                }
                if ("blackLayout".equals(layout.getTag().toString())) {
                    key.setBackgroundResource(R.drawable.black_key);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Empties the history line and fades it back in.
     */
    public void clearHistory() {
        TextView history = activity.findViewById(R.id.txtHistoryLeft);
        history.setText("");
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.fadein);
        history.startAnimation(animation);
    }

    /**
     * The text is cleared only when the fade ends, so it stays visible while fading.
     */
    public void clearMainText() {
        final TextView textView = activity.findViewById(R.id.txMain);
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.fadeout);
        textView.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                TextView textView = activity.findViewById(R.id.txMain);
                textView.setText("");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
}
