/*
 * Keeps the game session in static fields shared by every caller: the current song, play mode,
 * hand, keyboard mode and a counter. playSong, learnSong, recordSong and validateSong set the mode
 * and the song together, while setIdleMode and setTutorialMode change only the mode and keep the
 * last song. The counter starts as a null Integer, so resetIdle must run before getCounter,
 * incrementCounter or decrementCounter, which unbox it and otherwise throw NullPointerException.
 */
package com.fenvivia.games.mylittlepiano.state;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.core.KeyboardMode;
import com.fenvivia.games.mylittlepiano.core.PlayMode;
import com.fenvivia.games.mylittlepiano.models.Hand;
import com.fenvivia.games.mylittlepiano.models.Song;

public final class GameState {

    private static Song song;
    private static Integer counter;
    private static PlayMode mode = PlayMode.PLAY;
    private static Hand hand = Hand.RIGHT;
    private static KeyboardMode keyboardMode;

    public static boolean active = false;

    public static Song getCurrentSong() {
        return song;
    }

    /**
     * Null until setKeyboardMode is called, since the field has no initial value.
     */
    public static KeyboardMode getKeyboardMode() {
        return keyboardMode;
    }

    public static Hand getHand() {
        return hand;
    }

    public static PlayMode getMode() {
        return mode;
    }

    public static int getCounter() {
        return counter;
    }

    /**
     * A null hand throws NullPointerException at the switch; any Hand other than LEFT or RIGHT
     * returns 0.
     */
    public static int getWhiteKeyDrawable(Hand hand) {
        int toReturn = 0;
        switch (hand) {
            case LEFT:
                toReturn = R.drawable.left_piano_key_white_learn;
                break;
            case RIGHT:
                toReturn = R.drawable.right_piano_key_white_learn;
                break;
        }
        return toReturn;
    }

    /**
     * Same choice as for the white key, using the black key drawables.
     */
    public static int getBlackKeyDrawable(Hand hand) {
        int toReturn = 0;
        switch (hand) {
            case LEFT:
                toReturn = R.drawable.left_black_key_learn;
                break;
            case RIGHT:
                toReturn = R.drawable.right_black_key_learn;
                break;
        }
        return toReturn;
    }

    public static void playSong(Song song) {
        mode = PlayMode.PLAY;
        GameState.song = song;
    }

    public static void setIdleMode() {
        mode = PlayMode.IDLE;
    }

    public static void learnSong(Song song) {
        mode = PlayMode.LEARN;
        GameState.song = song;
    }

    public static void recordSong(Song song) {
        mode = PlayMode.RECORD;
        GameState.song = song;
    }

    public static void validateSong(Song song) {
        mode = PlayMode.VALIDATION;
        GameState.song = song;
    }

    public static void setTutorialMode() {
        mode = PlayMode.TUTORIAL;
    }

    /**
     * Unlike setIdleMode, this also zeroes the counter, which is what makes the counter methods
     * usable.
     */
    public static void resetIdle() {
        mode = PlayMode.IDLE;
        counter = 0;
    }

    public static Song getSong() {
        return song;
    }

    public static void setSong(Song song) {
        GameState.song = song;
    }

    public static int incrementCounter() {
        counter++;
        return counter;
    }

    /**
     * Never goes below zero: at 0 it returns 0 unchanged, and at 3 it returns 2.
     */
    public static int decrementCounter() {
        if (counter > 0) {
            counter--;
        }

        return counter;
    }

    public static void setKeyboardMode(KeyboardMode keyboardMode) {
        GameState.keyboardMode = keyboardMode;
    }

}
