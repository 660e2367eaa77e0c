/*
 * Launches the home screen and checks which piano screen intent it starts for a link. Each test
 * begins signed out and signs out again afterwards, because the sign-in state lasts across tests.
 * A launch carrying the "deeplink" extra goes through launchAndSignIn, and the link is acted on
 * once the user has signed in. The carousel test needs no launch extras and clicks the first page
 * instead.
 */
package com.fenvivia.games.mylittlepiano.admin_activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.SignInScreen;
import com.fenvivia.games.mylittlepiano.StandInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Links the home screen opens: the launch intent's "deeplink" extra (once the user has signed in; SignInTest
 * follows the launch intent's data) and the carousel's.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityAdminDeepLinkTest {
    /**
     * Prefix the link extra is built from; the path after it names the song.
     */
    private static final String LINKS = "https://mylittlepiano.localhost/";

    @Before
    public void setUp() throws Exception {
        SignInScreen.signOut();
        StandInApp.start();
    }

    @After
    public void tearDown() throws Exception {
        SignInScreen.signOut();
    }

    @Test
    public void deeplinkExtraOpensItsSongWhenThereIsNoData() throws Exception {
        MainActivityAdmin home = launchAndSignIn(new Intent(Intent.ACTION_MAIN)
                .putExtra("deeplink", LINKS + "song/happy_birthday"));

        // The song id is the link's last path segment, and the keyboard type is SIMPLE.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(PianoActivityAdmin.class.getName(), next.getComponent().getClassName());
        assertEquals("happy_birthday", next.getStringExtra("currentSongId"));
        assertEquals("SIMPLE", next.getStringExtra("keyboardType"));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(StandInApp.texts(progress.getWindow().getDecorView()).contains("Opening Link..."));
        // The "Opening Link..." progress dialog was shown and is already closed by the time the
        // piano intent exists.
        assertFalse(progress.isShowing());
    }

    @Test
    public void carouselPageOpensItsLink() throws Exception {
        MainActivityAdmin home = Robolectric.buildActivity(MainActivityAdmin.class).setup().get();
        StandInApp.settle();
        // Drops any activity the start itself launched, so the next read is the carousel's.
        shadowOf(home).getNextStartedActivity();

        ViewPager carousel = home.findViewById(R.id.productCarousel);
        // The first page the pager holds is the one clicked; it opens twinkle_twinkle.
        View firstPage = carousel.getChildAt(0);
        firstPage.performClick();
        StandInApp.settle();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(PianoActivityAdmin.class.getName(), next.getComponent().getClassName());
        assertEquals("twinkle_twinkle", next.getStringExtra("currentSongId"));
    }

    /** Starts the home screen with this intent and signs in at the sign-in screen it opens. */
    private static MainActivityAdmin launchAndSignIn(Intent launch) throws Exception {
        MainActivityAdmin home = Robolectric.buildActivity(MainActivityAdmin.class, launch).setup().get();
        // Answers the sign-in screen that the home screen opened; the deeplink extra is followed
        // only after this.
        SignInScreen.answer(home, "2002");
        return home;
    }
}
