/*
 * Tests where DeepLinkRouter sends a link once the home screen has been built. YouTube links start
 * VideoViewActivityAdmin with the link as its "url" extra, and other links start an ACTION_VIEW
 * intent. The root of the app's own link host starts nothing, and its product path shows that
 * product's listing. Each navigate call reports true to the callback, and the reports list is
 * shared by all the calls in one test.
 */
package com.fenvivia.games.mylittlepiano.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.fenvivia.games.mylittlepiano.StandInApp;
import com.fenvivia.games.mylittlepiano.admin_activities.MainActivityAdmin;
import com.fenvivia.games.mylittlepiano.admin_activities.VideoViewActivityAdmin;
import com.fenvivia.games.mylittlepiano.core.ScreenTag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Where a link leads, once the home screen has set the router up. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkRouterTest {
    /**
     * The base of the app's own links: with no path it opens nothing, and product/<id> opens a
     * listing.
     */
    private static final String LINKS = "https://mylittlepiano.localhost/";
    private MainActivityAdmin home;
    private final List<Boolean> reports = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StandInApp.start();
        home = Robolectric.buildActivity(MainActivityAdmin.class).setup().get();
        StandInApp.settle();
        // The activity home started during setup is taken off the queue, so open() returns only
        // activities the router started.
        shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void videoAndOtherLinksOpenTheirScreens() throws Exception {
        Intent video = open("https://www.youtube.com/watch?v=tutorial01");
        assertEquals(VideoViewActivityAdmin.class.getName(), video.getComponent().getClassName());
        assertEquals("https://www.youtube.com/watch?v=tutorial01", video.getStringExtra("url"));

        Intent other = open("https://example.com/news");
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("https://example.com/news", other.getDataString());
        // One true report for each of the two links.
        assertEquals(List.of(true, true), reports);

        // a link with no path is reported once and opens nothing
        assertNull(open(LINKS));
        assertEquals(List.of(true, true, true), reports);
    }

    @Test
    public void productLinkOffersThatProduct() throws Exception {
        // Unlike open(), this navigation is tagged CAROUSEL and leads to a dialog, not an
        // activity.
        DeepLinkRouter.getInstance().navigate(Uri.parse(LINKS + "product/premium_monthly"), reports::add, ScreenTag.CAROUSEL);
        StandInApp.settle();

        AlertDialog listing = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(listing.isShowing());
        assertEquals("Premium", shadowOf(listing).getTitle().toString());
        assertTrue(shadowOf(listing).getMessage().toString().startsWith("Every song and feature, billed monthly"));
        assertEquals(List.of(true), reports);
    }

    /**
     * Each call is tagged NOTIFICATION and returns the next started intent, or null when nothing
     * was started.
     */
    private Intent open(String link) throws InterruptedException {
        DeepLinkRouter.getInstance().navigate(Uri.parse(link), reports::add, ScreenTag.NOTIFICATION);
        StandInApp.settle();
        return shadowOf(home).getNextStartedActivity();
    }
}
