package com.fenvivia.games.mylittlepiano.admin_activities;

import com.fenvivia.games.mylittlepiano.StandInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * What the play and learn test classes share: the app started on its stand-ins, and the piano
 * screen a test opened closed again. Each such class runs in a JVM of its own (surefire forks one
 * per class): piano screens opened one after another in the same JVM can leave the keyboard's first
 * scroll to octave 4 unfinished, as Robolectric's animation clock carries over between them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public abstract class PianoScreenCase {
    protected PianoScreen screen;

    @Before
    public void setUp() throws Exception {
        StandInApp.start();
    }

    @After
    public void tearDown() throws Exception {
        if (screen != null) {
            screen.close();
        }
    }
}
