/*
 * Checks that DialogListeners.ratingLabel names whole-star ratings "1.0" to "5.0", gives the top
 * label for null and gives "" for anything else.
 */
package com.fenvivia.games.mylittlepiano.dialogs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DialogListenersTest {

    @Test
    public void ratingLabelNamesWholeStarsOnly() {
        assertEquals("Hated It.", DialogListeners.ratingLabel("1.0"));
        assertEquals("Disliked It.", DialogListeners.ratingLabel("2.0"));
        assertEquals("Its OK.", DialogListeners.ratingLabel("3.0"));
        assertEquals("Liked It.", DialogListeners.ratingLabel("4.0"));
        assertEquals("Loved It.", DialogListeners.ratingLabel("5.0"));
        assertEquals("Loved It.", DialogListeners.ratingLabel(null));
        // A half star gets "", not the nearest label.
        assertEquals("", DialogListeners.ratingLabel("3.5"));
        assertEquals("", DialogListeners.ratingLabel("0.0"));
    }
}
