/*
 * One recorded key event, read through Jackson, with the note name, press or release, the hand and
 * the playNextNoteAt timing value.
 */
package com.fenvivia.games.mylittlepiano.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Note {

    private String note;
    private KeyboardEvent event;
    private long playNextNoteAt;

    private Hand hand;

    public Hand getHand() {
        // A null hand, as when the JSON omits it, reads as RIGHT.
        return hand == null ? Hand.RIGHT : hand;
    }

    public void setHand(Hand hand) {
        this.hand = hand;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public KeyboardEvent getEvent() {
        return event;
    }

    public void setEvent(KeyboardEvent event) {
        this.event = event;
    }

    public long getPlayNextNoteAt() {
        return playNextNoteAt;
    }

    public void setPlayNextNoteAt(long playNextNoteAt) {
        this.playNextNoteAt = playNextNoteAt;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Note note1 = (Note) o;

        // Equality uses only the note name and event, ignoring hand and timing, so both fields
        // must be non-null here and in hashCode.
        if (!note.equals(note1.note)) return false;
        return event == note1.event;

    }

    @Override
    public int hashCode() {
        int result = note.hashCode();
        result = 31 * result + event.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Prints just the note name, so a list of notes shows as its names.
        return note;
    }
}
