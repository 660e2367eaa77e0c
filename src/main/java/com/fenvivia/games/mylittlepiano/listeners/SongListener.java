/*
 * Start and completion callbacks for a song and its numbered verses. canProceed decides whether to
 * go on at a verse and may wait interruptibly.
 */
package com.fenvivia.games.mylittlepiano.listeners;

import com.fenvivia.games.mylittlepiano.models.Song;

public interface SongListener {

    void onSongStarted(Song song);

    void onVerseStarted(Song song, int verseNo);

    void onSongCompleted(Song song);

    void onVerseCompleted(Song song, int verseNo);

    boolean canProceed(Song song, int verseNo) throws InterruptedException;
}
