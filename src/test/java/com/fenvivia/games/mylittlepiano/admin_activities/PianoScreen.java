package com.fenvivia.games.mylittlepiano.admin_activities;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.StandInApp;
import com.fenvivia.games.mylittlepiano.StandInData;
import com.fenvivia.games.mylittlepiano.core.PlayMode;
import com.fenvivia.games.mylittlepiano.services.LearnModeService;
import com.fenvivia.games.mylittlepiano.services.SongPlaybackService;
import com.fenvivia.games.mylittlepiano.state.GameState;
import com.firebase.client.Firebase;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The piano screen of the play and learn tests, opened as the app opens it (the home screen
 * first, then the intent a song row builds), with what its main text, history line and verse
 * number showed over time. Songs are written to the stand-in database as the app stores them.
 */
public final class PianoScreen {
    public static final String STORAGE = StandInData.SONGS_DB + "4";

    public final ActivityController<PianoActivityAdmin> controller;
    public final PianoActivityAdmin activity;
    public final List<String> mainTexts = Collections.synchronizedList(new ArrayList<String>());
    final List<String> historyTexts = Collections.synchronizedList(new ArrayList<String>());
    final List<String> verseTexts = Collections.synchronizedList(new ArrayList<String>());
    /** The keys lit for the right hand when the history line changed, in the order first lit. */
    final Set<String> litKeys = Collections.synchronizedSet(new LinkedHashSet<String>());

    /** A text watcher that only looks at the text once it has changed. */
    abstract static class AfterTextChange implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    private PianoScreen(ActivityController<PianoActivityAdmin> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** One DOWN and one UP per note, for the right hand, 100 ms apart. */
    static Map<String, Object> verse(String... notes) {
        return verse(100, notes);
    }

    /** One DOWN and one UP per note, for the right hand, the UP held for millis. */
    static Map<String, Object> verse(long millis, String... notes) {
        List<Object> noteList = new ArrayList<>();
        for (String note : notes) {
            noteList.add(note(note, "DOWN", 0));
            noteList.add(note(note, "UP", millis));
        }
        Map<String, Object> verse = new HashMap<>();
        verse.put("text", String.join(" ", notes));
        verse.put("noteList", noteList);
        return verse;
    }

    private static Map<String, Object> note(String note, String event, long playNextNoteAt) {
        Map<String, Object> map = new HashMap<>();
        map.put("note", note);
        map.put("event", event);
        map.put("playNextNoteAt", playNextNoteAt);
        map.put("hand", "RIGHT");
        return map;
    }

    /** A FREE song of version "v1" (no pause between verses) under songs and songInfo. */
    @SafeVarargs
    static void writeSong(String id, String name, Map<String, Object>... verses) {
        Map<String, Object> song = new HashMap<>();
        song.put("id", id);
        song.put("name", name);
        song.put("type", "FREE");
        song.put("hand", "RIGHT");
        song.put("status", "PUBLISHED");
        song.put("version", "v1");
        song.put("playCount", 3);
        song.put("learnCount", 1);
        Map<String, Object> info = new HashMap<>(song);
        song.put("verseList", List.of(verses));
        new Firebase(STORAGE + "/songs/" + id).setValue(song);
        new Firebase(STORAGE + "/songInfo/" + id).setValue(info);
    }

    /** Home screen, then the piano with the extras a song row puts (SIMPLE keyboard). */
    public static PianoScreen open(String songId) throws InterruptedException {
        MainActivityAdmin home = Robolectric.buildActivity(MainActivityAdmin.class).setup().get();
        StandInApp.settle();
        Intent intent = new Intent(home, PianoActivityAdmin.class);
        intent.putExtra("currentSongId", songId);
        intent.putExtra("keyboardType", "SIMPLE");
        PianoScreen screen = new PianoScreen(Robolectric.buildActivity(PianoActivityAdmin.class, intent).create());
        screen.watch(R.id.txMain, screen.mainTexts);
        screen.watch(R.id.txtHistoryLeft, screen.historyTexts);
        screen.watch(R.id.txtVerse, screen.verseTexts);
        screen.watchLitKeys();
        screen.controller.start().postCreate(null).resume().visible();
        return screen;
    }

    private void watch(int id, final List<String> texts) {
        ((TextView) activity.findViewById(id)).addTextChangedListener(new AfterTextChange() {
            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                if (!text.isEmpty() && (texts.isEmpty() || !texts.get(texts.size() - 1).equals(text))) {
                    texts.add(text);
                }
            }
        });
    }

    /** After each change of the history line has been handled, notes whose key is lit. */
    private void watchLitKeys() {
        final Handler handler = new Handler(Looper.getMainLooper());
        ((TextView) activity.findViewById(R.id.txtHistoryLeft)).addTextChangedListener(new AfterTextChange() {
            @Override
            public void afterTextChanged(Editable s) {
                handler.post(() -> {
                    for (Button key : keys()) {
                        if (shadowOf(key.getBackground()).getCreatedFromResId() == R.drawable.right_piano_key_white_learn
                                || shadowOf(key.getBackground()).getCreatedFromResId() == R.drawable.right_black_key_learn) {
                            litKeys.add(key.getTag().toString());
                        }
                    }
                });
            }
        });
    }

    /** Every key of the keyboard. */
    List<Button> keys() {
        List<Button> keys = new ArrayList<>();
        for (int layout : new int[] {R.id.whiteButtonsLayout, R.id.blackButtonsLayout}) {
            ViewGroup group = (ViewGroup) activity.findViewById(layout);
            for (int i = 0; i < group.getChildCount(); i++) {
                keys.add((Button) group.getChildAt(i));
            }
        }
        return keys;
    }

    /**
     * Taps the view with that id as soon as the history line shows text. The main looper plays
     * animations through within one idle, so a tap timed from the test thread could come late.
     */
    public void tapWhenHistoryShows(final String text, final int id) {
        ((TextView) activity.findViewById(R.id.txtHistoryLeft)).addTextChangedListener(new AfterTextChange() {
            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().equals(text)) {
                    ((TextView) activity.findViewById(R.id.txtHistoryLeft)).removeTextChangedListener(this);
                    new Handler(Looper.getMainLooper()).post(() -> click(id));
                }
            }
        });
    }

    /** Presses the key once the verse player waits for a note. */
    void answer(String note) throws InterruptedException {
        waitFor("the player to wait for " + note, () -> GameState.getMode() == PlayMode.VALIDATION);
        press(note);
    }

    /** How much of the history line is coloured as played right. */
    int coloured() {
        CharSequence text = ((TextView) activity.findViewById(R.id.txtHistoryLeft)).getText();
        if (!(text instanceof Spanned)) {
            return 0;
        }
        int end = 0;
        for (ForegroundColorSpan span : ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class)) {
            if (span.getForegroundColor() == activity.getResources().getColor(android.R.color.holo_blue_light)) {
                end = Math.max(end, ((Spanned) text).getSpanEnd(span));
            }
        }
        return end;
    }

    /** Runs the action when the main text shows that text, or any text when it is null. */
    void whenMainTextShows(final String text, final Runnable action) {
        ((TextView) activity.findViewById(R.id.txMain)).addTextChangedListener(new AfterTextChange() {
            @Override
            public void afterTextChanged(Editable s) {
                if (text == null || s.toString().equals(text)) {
                    action.run();
                }
            }
        });
    }

    /** Waits for the verse-complete dialog, taps the button and tells the dialog's heading. */
    String answerVerseDialog(int button) throws InterruptedException {
        waitFor("the verse-complete dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(button) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String heading = ((TextView) dialog.findViewById(R.id.dialogHeading)).getText().toString();
        dialog.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return heading;
    }

    /** A condition to wait for; it may read the database. */
    public interface Condition {
        boolean holds() throws InterruptedException;
    }

    /** Runs the main looper and lets the background threads work until the condition holds. */
    public void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 90000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("waited for " + what + "; shown: " + mainTexts + " history: " + historyTexts + " verses: " + verseTexts);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits until the main text has shown text for the n-th time. */
    public void waitForText(final String text, final int n) throws InterruptedException {
        waitFor("\"" + text + "\" x" + n, () -> Collections.frequency(new ArrayList<>(mainTexts), text) >= n);
    }

    /** Waits until nothing plays: the game is idle and both toggles are off and enabled again. */
    public void waitForControlsReset() throws InterruptedException {
        waitFor("the controls to reset", () -> GameState.getMode() == PlayMode.IDLE
                && !toggle(R.id.playSong).isChecked() && toggle(R.id.playSong).isEnabled()
                && !toggle(R.id.toggleButton).isChecked() && toggle(R.id.toggleButton).isEnabled());
    }

    public ToggleButton toggle(int id) {
        return (ToggleButton) activity.findViewById(id);
    }

    public void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** The key whose tag is the note name, e.g. "C#4". */
    View key(String note) {
        return activity.getWindow().getDecorView().findViewWithTag(note);
    }

    /** A finger pressing and lifting the key. */
    void press(String note) {
        View key = key(note);
        long now = SystemClock.uptimeMillis();
        key.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** The drawable resource the key shows. */
    int background(String note) {
        return shadowOf(key(note).getBackground()).getCreatedFromResId();
    }

    public String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Stops whatever still plays, so no task outlives the test. */
    public void close() throws InterruptedException {
        SongPlaybackService.getInstance().stopPlayback();
        LearnModeService.getInstance().stopPlayback();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
