/*
 * A verse of a song: optional text plus the ordered notes to be played. Equality and the hash
 * depend only on the note list, so two verses with the same notes but different text are equal.
 * matchVerse checks whether a recorded verse contains this one.
 */
package com.fenvivia.games.mylittlepiano.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Verse {

    private String text;
    private List<Note> noteList = new ArrayList<>();

    @Override
    public boolean equals(Object o) {

        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        Verse verse = (Verse) o;

        // Null-tolerant comparison of the note lists. The text is ignored, matching hashCode.
        return noteList != null ? noteList.equals(verse.noteList) : verse.noteList == null;
    }

    public List<Note> getNoteList() {

        return noteList;
    }

    public String getText() {

        return text;
    }

    @Override
    public int hashCode() {

        return noteList != null ? noteList.hashCode() : 0;
    }

    /**
     * True when this verse's notes occur as one contiguous run inside the input's notes, compared
     * element by element with Note.equals. For example, [A, B] matches [X, A, B, Y] but not [A, X,
     * B]. An empty note list matches any input. The result and both lists are printed to standard
     * output.
     */
    public boolean matchVerse(Verse input) {

        boolean matches = (Collections.indexOfSubList(input.getNoteList(), getNoteList()) >= 0);
        System.out.println("Matching: verse: " + matches);
        System.out.println("Actual verse: " + getNoteList());
        System.out.println("recorded verse: " + input.getNoteList());

        return matches;
    }

    public void setNoteList(List<Note> noteList) {

        this.noteList = noteList;
    }

    public void setText(String text) {

        this.text = text;
    }

    @Override
    public String toString() {

        return "Verse{" +
                "text='" + text + '\'' +
                ", noteList=" + noteList +
                '}';
    }
}
