/*
 * Drives the unlock button on a locked song's row in the admin song grid, end to end through the
 * UI. Both tests call StandInApp.start first, then get the row from furEliseRow, which signs in,
 * opens the first category and finds the row titled "Fur Elise". The first test redeems a coupon
 * code registered with the backend and checks that the same row swaps its unlock button for its
 * menu. The second test copies song "4"'s IN region entry to US and switches RegionDao to US. It
 * then checks that the unlock dialog lists the subscription instead.
 */
package com.fenvivia.games.mylittlepiano.admin_activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.StandInApp;
import com.fenvivia.games.mylittlepiano.StandInData;
import com.fenvivia.games.mylittlepiano.StoreSupport;
import com.fenvivia.games.mylittlepiano.data.RegionDao;
import com.firebase.client.Firebase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import server.BackendServer;

/** The unlock button on a locked premium song's row (Fur Elise, in the Popular category). */
@RunWith(RobolectricTestRunner.class)
public class UnlockSongTest {

    @Test
    public void inIndiaTheSongIsBoughtAndItsRowShowsTheMenu() throws Exception {
        BackendServer backend = StandInApp.start();
        // The code is registered for product fur_elise before the row is built; enterCode below
        // must pass the same string.
        backend.registerCode("ELISE-1", "fur_elise", 30);
        View row = furEliseRow();
        // The row must start locked, so that the later flip can only come from the purchase.
        assertEquals(View.VISIBLE, row.findViewById(R.id.unlockFeature).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.menu).getVisibility());

        // The row is never looked up again after this click, so the purchase has to update this
        // same view in place for the last two assertions to pass.
        row.findViewById(R.id.unlockFeature).performClick();
        StandInApp.settle();
        assertEquals("Please unlock Fur Elise", shadowOf(StoreSupport.latestDialog()).getTitle().toString());
        // The Coupon option is chosen before the code is typed, because enterCode fills the input
        // that this choice opens.
        StoreSupport.choose("Coupon");
        StoreSupport.enterCode("ELISE-1");

        assertEquals("Purchase successful.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, row.findViewById(R.id.unlockFeature).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.menu).getVisibility());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void inTheUsTheSubscriptionIsOffered() throws Exception {
        StandInApp.start();
        // The song record is read as nested maps: songs, then "4", then regions, then IN. The
        // unchecked casts hold only while every level is a map.
        Map<String, Object> us = (Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>)
                StandInData.read("songs").get("4")).get("regions")).get("IN");
        // After this write the US region holds the same song data as IN, so the only difference
        // left is the region that RegionDao loads.
        new Firebase(StandInData.SONGS_DB + "4/regions/US").setValue(us);
        View row = furEliseRow();
        // The empty callback discards the loaded region; settle runs before the click so the
        // switch is done first.
        RegionDao.getInstance().loadRegion(RegionDao.RegionEnum.US, region -> { });
        StandInApp.settle();

        row.findViewById(R.id.unlockFeature).performClick();
        StandInApp.settle();
        // In the first test the same click gave the dialog title "Please unlock Fur Elise"; under
        // US it gives a "Premium" listing with the song's prompt above the subscription text.
        AlertDialog listing = StoreSupport.latestDialog();
        assertEquals("Premium", shadowOf(listing).getTitle().toString());
        assertEquals("Please unlock this song to continue learning\n\nEvery song and feature, billed monthly",
                shadowOf(listing).getMessage().toString());
    }

    /** The Popular category's row of Fur Elise, opened from its home screen tile by a signed-in user. */
    private static View furEliseRow() throws Exception {
        // home() runs before signIn, so the sign-in applies to an existing home screen; the
        // category click comes after both.
        MainActivityAdmin home = StoreSupport.home();
        StandInApp.signIn("2002");
        ((ViewGroup) home.findViewById(R.id.categories)).getChildAt(0).performClick();
        StandInApp.settle();
        // Robolectric records the started intent but does not launch it, so the list activity is
        // built from that intent by hand.
        SongListActivityAdmin songs = Robolectric.buildActivity(SongListActivityAdmin.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        StandInApp.settle();
        GridView grid = songs.findViewById(R.id.songsGridView);
        // Only child views the grid has already created are searched, so a row that is never laid
        // out counts as missing.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if ("Fur Elise".equals(((TextView) grid.getChildAt(i).findViewById(R.id.songName)).getText().toString())) {
                return grid.getChildAt(i);
            }
        }
        // The failure message lists the texts in the grid, to show which rows were there instead.
        throw new AssertionError("no Fur Elise row in " + StandInApp.texts(grid));
    }
}
