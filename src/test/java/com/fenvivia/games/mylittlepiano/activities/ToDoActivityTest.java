package com.fenvivia.games.mylittlepiano.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.SignInScreen;
import com.fenvivia.games.mylittlepiano.StandInApp;
import com.fenvivia.games.mylittlepiano.StandInData;
import com.fenvivia.games.mylittlepiano.admin_activities.MainActivityAdmin;
import com.fenvivia.games.mylittlepiano.admin_activities.PianoActivityAdmin;
import com.fenvivia.games.mylittlepiano.data.PurchaseCache;
import com.fenvivia.games.mylittlepiano.data.StatisticsRepository;
import com.fenvivia.games.mylittlepiano.dialogs.AppUtils;
import com.fenvivia.games.mylittlepiano.models.UserPurchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class ToDoActivityTest {
    /**
     * Per-user records under the songs database, read back after the app writes them.
     */
    private static final String USERS = StandInData.SONGS_DB + "4/users/";

    @Before
    public void setUp() throws Exception {
        // Reseeds the data and drops whatever user or purchase a previous test left, so each test
        // starts signed out with nothing bought.
        StandInApp.start();
    }

    @After
    public void tearDown() throws Exception {
        SignInScreen.signOut();
    }

    @Test
    public void songMenuShowsItsTilesAndPlayOpensThePiano() throws Exception {
        // SongMenu.home ends any earlier sign-in, so this menu is opened with no user.
        ToDoActivity menu = SongMenu.menu(SongMenu.home(), "Popular", "happy_birthday");

        // Only visible TextViews with text count, in layout order, so this pins both the six tiles
        // and their order.
        assertEquals(List.of("Play", "Download Songs", "View Notes", "Rate", "Share", "Help"),
                StandInApp.texts(menu.findViewById(R.id.actionsToDo)));
        SongMenu.tile(menu, "Play").performClick();
        StandInApp.settle();
        // Play starts the piano with the song id as the "currentSongId" extra, and the menu
        // finishes itself.
        Intent piano = shadowOf(menu).getNextStartedActivity();
        assertEquals(PianoActivityAdmin.class.getName(), piano.getComponent().getClassName());
        assertEquals("happy_birthday", piano.getStringExtra("currentSongId"));
        assertTrue(menu.isFinishing());
    }

    @Test
    public void viewNotesShowsEachVerseOfTheSong() throws Exception {
        ToDoActivity menu = SongMenu.menu(SongMenu.home(), "Popular", "happy_birthday");
        // The purchase cache was cleared in setUp; this marks the song as bought before View Notes
        // is tapped.
        PurchaseCache.getInstance().putPurchase("happy_birthday", new UserPurchase());

        SongMenu.tile(menu, "View Notes").performClick();
        StandInApp.settle();
        Activity notes = SongMenu.follow(menu);

        // The tabs inside the verse lines are part of the expected texts, so any change in spacing
        // fails here.
        assertEquals(List.of("Happy Birthday", "Traditional",
                "Verse 1:", "G\t\tG\t\tA\t\tG\t\tC\t\tB\t\t",
                "Verse 2:", "G\t\tG\t\tA\t\tG\t\tD\t\tC\t\t"), StandInApp.texts(notes.getWindow().getDecorView()));
    }

    @Test
    public void downloadIsOfferedUntilBoughtThenTheSongIsInDownloads() throws Exception {
        MainActivityAdmin home = SongMenu.home();
        // Signs in as user 2002 through the home screen's sign-in result, because the download is
        // written under users/2002.
        SignInScreen.answer(home, "2002");
        ToDoActivity menu = SongMenu.menu(home, "Popular", "happy_birthday");

        SongMenu.tile(menu, "Download Songs").performClick();
        StandInApp.settle();
        // Without a purchase, Download Songs shows a list dialog of payment methods; the items are
        // read from its adapter.
        ListView methods = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<Object> offered = new ArrayList<>();
        for (int i = 0; i < methods.getAdapter().getCount(); i++) {
            offered.add(methods.getAdapter().getItem(i));
        }
        assertEquals(List.of("Google", "Paytm", "Coupon"), offered);
        // Closes the payment dialog so the second tap is not judged against it.
        ShadowDialog.getLatestDialog().cancel();

        // With a purchase cached, the same tap stores the song id as a one-item list under the
        // user's songsDownloaded and finishes the menu.
        PurchaseCache.getInstance().putPurchase("happy_birthday", new UserPurchase());
        SongMenu.tile(menu, "Download Songs").performClick();
        StandInApp.settle();
        assertEquals(List.of("happy_birthday"), StandInData.valueAt(USERS + "2002/songsDownloaded"));
        assertTrue(menu.isFinishing());

        // The home screen's downloads button opens a list, and that list must have a row tagged
        // with the downloaded song.
        home.findViewById(R.id.tbDownloads).performClick();
        Activity downloads = SongMenu.follow(home);
        assertTrue(StandInApp.texts(SongMenu.row(downloads, "happy_birthday")).contains("Happy Birthday"));
    }

    @Test
    public void rateAsksToSignInThenStoresTheRating() throws Exception {
        MainActivityAdmin home = SongMenu.home();
        ToDoActivity menu = SongMenu.menu(home, "Popular", "happy_birthday");
        SongMenu.tile(menu, "Rate").performClick();
        StandInApp.settle();
        // Before sign-in, Rate shows only this toast and no dialog.
        assertEquals("You're not Signed In !!", ShadowToast.getTextOfLatestToast());

        // Answers the home screen's pending sign-in, so the next Rate opens the rating dialog.
        SignInScreen.answer(home, "2002");
        SongMenu.tile(menu, "Rate").performClick();
        StandInApp.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Submitting with no stars set is refused with a toast.
        dialog.findViewById(R.id.submit).performClick();
        assertEquals("Please select the rating by clicking on stars.", ShadowToast.getTextOfLatestToast());
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(5);
        // Five stars set the status label to "Loved It." as soon as the rating changes.
        assertEquals("Loved It.", ((TextView) dialog.findViewById(R.id.ratingStatus)).getText().toString());
        dialog.findViewById(R.id.submit).performClick();
        StandInApp.settle();

        assertEquals("Thank you for your rating!!", ShadowToast.getTextOfLatestToast());
        // The expected totals fit a running mean. The song list shows this song at 4, and one
        // earlier rating of 4 plus this 5 gives (4 + 5) / 2 = 4.5 over 2 ratings.
        Map<?, ?> info = (Map<?, ?>) StandInData.valueAt(StandInData.SONGS_DB + "4/songInfo/happy_birthday");
        assertEquals(2L, info.get("ratingCount"));
        assertEquals(4.5, ((Number) info.get("currentRating")).doubleValue(), 0.001);
        // The user's rating is stored as the string "5.0", under the song id.
        assertEquals(Map.of("happy_birthday", "5.0"), StandInData.valueAt(USERS + "2002/songsRated"));
        // Today's statistics hold the rating under the key user|song|RATE.
        assertEquals("5.0", StandInData.valueAt(StandInData.STATS_DB + "statistics-"
                + AppUtils.getInstance().getCompactDate() + "/2002|happy_birthday|RATE/value"));

        // the next time, the dialog opens on the earlier rating
        ToDoActivity again = Robolectric.buildActivity(ToDoActivity.class, menu.getIntent()).setup().get();
        // Rebuilding the menu from the same intent stands for a later visit; the dialog must load
        // the stored rating.
        StandInApp.settle();
        SongMenu.tile(again, "Rate").performClick();
        StandInApp.settle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(5.0f, ((RatingBar) dialog.findViewById(R.id.ratingBar)).getRating(), 0);
        assertEquals("Loved It.", ((TextView) dialog.findViewById(R.id.ratingStatus)).getText().toString());
    }

    @Test
    public void shareOffersTheSongLinkAndCountsTheShare() throws Exception {
        ToDoActivity menu = SongMenu.menu(SongMenu.home(), "Popular", "happy_birthday");

        SongMenu.tile(menu, "Share").performClick();
        StandInApp.settle();
        // Share starts a chooser that wraps a plain-text SEND intent.
        Intent chooser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared text is the song's link with action=share, and the subject quotes the song
        // title.
        assertEquals("https://mylittlepiano.localhost/song/happy_birthday?action=share",
                send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).contains("'Happy Birthday'"));

        // Counts are held until flushed, and statistics() only sees flushed ones. The key's part
        // after "|happy_birthday|" is SHARE_OUT, with a count of 1.
        StatisticsRepository.getInstance().flushCounts();
        assertEquals(Map.of("SHARE_OUT", 1L), StandInData.statistics("happy_birthday"));
    }
}
