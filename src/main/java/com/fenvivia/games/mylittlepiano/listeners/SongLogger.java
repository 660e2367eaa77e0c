/*
 * Logs each song and verse start and completion at info level with an empty tag.
 */
package com.fenvivia.games.mylittlepiano.listeners;

import android.util.Log;

import com.fenvivia.games.mylittlepiano.models.Song;

public class SongLogger implements SongListener {
    @Override
    public void onSongStarted(Song song) {
        Log.i("", "Starting song::::::::::: " + song.getName());
    }

    @Override
    public void onVerseStarted(Song song, int verseNo) {
        Log.i("", "Starting verse: " + verseNo);
    }

    @Override
    public void onSongCompleted(Song song) {
        Log.i("", "Completed song: " + song.getName());
    }

    @Override
    public void onVerseCompleted(Song song, int verseNo) {
        Log.i("", "Completed verse: " + verseNo);
    }

    /**
     * Always returns true and never waits, so it drops the interface's InterruptedException
     * clause.
     */
    @Override
    public boolean canProceed(Song song, int verseNo) {
        return true;
    }
}
