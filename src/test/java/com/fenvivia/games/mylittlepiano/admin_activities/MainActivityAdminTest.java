/*
 * Exercises the home screen (MainActivityAdmin) against the data StandInApp serves: category
 * tiles, the top-listings carousel and its page timer, the bottom bar and search, the About
 * dialog, and the hosted version check. Each test builds and sets up the activity and settles
 * before it checks anything. Tests that read started activities first drain the one the start
 * itself may have launched. Region data lives under REGION, and values written there after start
 * show up on the screen without a new launch.
 */
package com.fenvivia.games.mylittlepiano.admin_activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.StandInApp;
import com.fenvivia.games.mylittlepiano.StandInData;
import com.fenvivia.games.mylittlepiano.state.Flags;
import com.firebase.client.Firebase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityAdminTest {
    /**
     * Node of region IN's data; the tiles come from its categoryInfo and the carousel from its
     * topListings.
     */
    private static final String REGION = StandInData.SONGS_DB + "4/regions/IN";

    @Before
    public void setUp() throws Exception {
        StandInApp.start();
    }

    @Test
    public void startShowsOneTilePerVisibleCategory() throws Exception {
        MainActivityAdmin activity = Robolectric.buildActivity(MainActivityAdmin.class).setup().get();
        StandInApp.settle();

        // Only visible categories become tiles, in order; the region-change test below turns a
        // third one on.
        assertEquals(List.of("Popular", "Kids"), tileTitles(activity));
        // The latest dialog has closed once the start has settled.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void carouselShowsOnePagePerListingAndTurnsOnItsTimer() throws Exception {
        MainActivityAdmin activity = Robolectric.buildActivity(MainActivityAdmin.class).setup().get();
        StandInApp.settle();

        ViewPager carousel = activity.findViewById(R.id.productCarousel);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.carouselLayout).getVisibility());
        // Two listings give two pages.
        assertEquals(2, carousel.getAdapter().getCount());
        assertTrue(Flags.regionShown);
        assertEquals(0, carousel.getCurrentItem());
        // Page 1 after 5 seconds, then page 0 after 10 more: the carousel wraps round after its
        // last page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, carousel.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0, carousel.getCurrentItem());
    }

    @Test
    public void regionChangeRedrawsTilesAndHidesAnEmptyCarousel() throws Exception {
        MainActivityAdmin activity = Robolectric.buildActivity(MainActivityAdmin.class).setup().get();
        StandInApp.settle();

        // Written after start: the screen redraws from these changes, adding Classical and hiding
        // the carousel once no listings are left.
        new Firebase(REGION + "/categoryInfo/2/visible").setValue(true);
        new Firebase(REGION + "/topListings").setValue(null);
        StandInApp.settle();

        assertEquals(List.of("Popular", "Kids", "Classical"), tileTitles(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.carouselLayout).getVisibility());
    }

    @Test
    public void bottomBarAndSearchOpenTheirScreens() throws Exception {
        MainActivityAdmin activity = Robolectric.buildActivity(MainActivityAdmin.class).setup().get();
        StandInApp.settle();
        // Drops any activity the start launched, so each click below is matched with its own
        // intent.
        shadowOf(activity).getNextStartedActivity();

        activity.findViewById(R.id.tbPiano).performClick();
        Intent piano = shadowOf(activity).getNextStartedActivity();
        assertEquals(PianoActivityAdmin.class.getName(), piano.getComponent().getClassName());
        // Piano from the bottom bar opens free play: an empty song id and the SIMPLE keyboard.
        assertEquals("", piano.getStringExtra("currentSongId"));
        assertEquals("SIMPLE", piano.getStringExtra("keyboardType"));
        activity.findViewById(R.id.tbDownloads).performClick();
        // Downloads and Shared are told apart by the mode extra.
        assertEquals("DOWNLOADS", shadowOf(activity).getNextStartedActivity().getStringExtra("mode"));
        activity.findViewById(R.id.tbShared).performClick();
        assertEquals("SHARED_SONG", shadowOf(activity).getNextStartedActivity().getStringExtra("mode"));
        activity.findViewById(R.id.tbRecordings).performClick();
        Intent recordings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SongListActivityAdmin.class.getName(), recordings.getComponent().getClassName());
        // Recordings opens the song list with the myRecording flag set.
        assertTrue(recordings.getBooleanExtra("myRecording", false));
        activity.findViewById(R.id.tbStore).performClick();
        assertEquals(ProductActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.search).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutShowsVersionsContactAndPolicy() throws Exception {
        MainActivityAdmin activity = Robolectric.buildActivity(MainActivityAdmin.class).setup().get();
        StandInApp.settle();
        shadowOf(activity).getNextStartedActivity();

        shadowOf(activity).clickMenuItem(R.id.about);
        StandInApp.settle();
        Dialog about = ShadowDialog.getLatestDialog();
        // Every text in the About dialog, in view order.
        assertEquals(List.of("My Little Piano", "Version Code:159", "Version Name:v4.5.5",
                "Contact us at support@mylittlepiano.localhost", "Privacy Policy"),
                StandInApp.texts(about.findViewById(R.id.versionCode).getRootView()));
        installMailApp(activity);
        about.findViewById(R.id.address).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"support@mylittlepiano.localhost"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        about.findViewById(R.id.policy).performClick();
        StandInApp.settle();
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        // The policy row opens a page served on the local backend port.
        assertEquals("http://localhost:" + StandInData.BACKEND_PORT + "/policy", policy.getDataString());
    }

    @Test
    public void aHigherHostedVersionAsksForTheUpdate() throws Exception {
        // Hosted version code 160 is higher than the app's 159 shown in About, so the start asks
        // for the update.
        new Firebase(StandInData.SONGS_DB + "properties/versionCode/value").setValue("160");
        MainActivityAdmin activity = Robolectric.buildActivity(MainActivityAdmin.class).setup().get();
        StandInApp.settle();
        shadowOf(activity).getNextStartedActivity();

        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(update.isShowing());
        assertEquals("Update available", shadowOf(update).getTitle().toString());
        // Back or an outside touch cannot dismiss it; its positive button opens the store listing
        // and finishes the home screen.
        assertFalse(shadowOf(update).isCancelable());
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.fenvivia.games.mylittlepiano",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEqualHostedVersionAsksNothing() throws Exception {
        // 159 equals the app's version code, so no dialog may stay showing.
        new Firebase(StandInData.SONGS_DB + "properties/versionCode/value").setValue("159");
        Robolectric.buildActivity(MainActivityAdmin.class).setup();
        StandInApp.settle();
        // Checks every dialog shown since start, including any progress dialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    /** The device has a mail app, which the contact row looks for before it sends. */
    private static void installMailApp(Activity activity) throws Exception {
        // A component with an ACTION_SENDTO mailto filter in the default category, so the contact
        // intent resolves to an activity.
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mailApp, mailto);
    }

    private static List<String> tileTitles(MainActivityAdmin activity) {
        // Reads each tile's label in child order, so the asserted lists also check tile order.
        ViewGroup tiles = (ViewGroup) activity.findViewById(R.id.categories);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tiles.getChildCount(); i++) {
            titles.add(((TextView) tiles.getChildAt(i).findViewById(R.id.wideTileLabel)).getText().toString());
        }
        return titles;
    }
}
