/*
 * Exercises SearchActivity, opened from the admin home screen's search button, by typing into its
 * SearchView and reading the results grid. rows() asks the grid's adapter for a view at every
 * position, so it sees all results, not only the rows laid out on screen. The tests cover matching
 * on all typed words, a song saved after the screen started, blank and unmatched queries, a stale
 * earlier query and a search request that fails.
 */
package com.fenvivia.games.mylittlepiano.admin_activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.TextView;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.StandInApp;
import com.fenvivia.games.mylittlepiano.StandInData;
import com.fenvivia.games.mylittlepiano.data.SongRepository;
import com.fenvivia.games.mylittlepiano.models.Song;
import com.firebase.client.Firebase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * Built fresh in setUp for each test, from the intent the home screen started.
     */
    private SearchActivity search;
    private SearchView searchView;

    @Before
    public void setUp() throws Exception {
        StandInApp.start();
        MainActivityAdmin main = Robolectric.buildActivity(MainActivityAdmin.class).setup().get();
        StandInApp.settle();
        main.findViewById(R.id.search).performClick();
        search = Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        searchView = search.findViewById(R.id.searchView);
    }

    /** The song names the results grid shows. */
    private List<String> rows() {
        GridView grid = search.findViewById(R.id.songsGridView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View row = grid.getAdapter().getView(i, null, grid);
            names.add(((TextView) row.findViewById(R.id.songName)).getText().toString());
        }
        return names;
    }

    @Test
    public void typedTermsListOnlySongsHavingBothARowOpensThePianoAndClosingClears() throws Exception {
        // Passing false sets the text without submitting, and results still arrive: typing alone
        // runs the search.
        searchView.setQuery("traditional birthday", false);
        StandInApp.settle();
        // Only songs matching both words are listed, and the loading panel is hidden again once
        // they are.
        assertEquals(List.of("Happy Birthday"), rows());
        assertEquals(View.GONE, search.findViewById(R.id.loadingPanel).getVisibility());

        GridView grid = search.findViewById(R.id.songsGridView);
        // getView builds a row outside the grid's layout; clicking it still starts the piano with
        // that song's id.
        grid.getAdapter().getView(0, null, grid).performClick();
        Intent piano = shadowOf(search).getNextStartedActivity();
        assertEquals(PianoActivityAdmin.class.getName(), piano.getComponent().getClassName());
        assertEquals("happy_birthday", piano.getStringExtra("currentSongId"));

        // The close button is found by the platform id search_close_btn; tapping it clears the
        // query and empties the grid.
        searchView.findViewById(search.getResources().getIdentifier("search_close_btn", "id", "android")).performClick();
        StandInApp.settle();
        assertEquals(List.of(), rows());
    }

    @Test
    public void aSongSavedAfterTheStartIsFoundAndBlankTermsFindNothing() throws Exception {
        // The song is saved through SongRepository as user 2002 after the search screen already
        // exists, so finding it shows that searches read current data.
        StandInApp.signIn("2002");
        Song song = new Song();
        song.setName("Stand By Me");
        SongRepository.getInstance().saveSong(song, null);
        StandInApp.settle();

        searchView.setQuery("stand", true);
        StandInApp.settle();
        assertEquals(List.of("Stand By Me"), rows());

        // Two spaces are submitted as a query, and the grid is emptied rather than keeping the
        // earlier results.
        searchView.setQuery("  ", true);
        StandInApp.settle();
        assertEquals(List.of(), rows());
    }

    @Test
    public void noMatchOrFailedRequestToastsAndLeavesTheGridEmpty() throws Exception {
        // an earlier search's results, posted after the newer one was typed, are not shown
        searchView.setQuery("birthday", false);
        // The earlier, unsubmitted query alone would match Happy Birthday; only the newer query's
        // empty result and its toast may show.
        searchView.setQuery("beethoven birthday", true);
        StandInApp.settle();
        assertEquals(List.of(), rows());
        assertEquals("No songs found.", ShadowToast.getTextOfLatestToast());

        // Pointing the IN region's search_endpoint at a path on the local backend port makes the
        // next request fail. The failure must toast and leave the grid empty.
        new Firebase(StandInData.SONGS_DB).child("4/regions/IN/properties/search_endpoint")
                .setValue("http://localhost:" + StandInData.BACKEND_PORT + "/nowhere");
        StandInApp.settle();
        searchView.setQuery("beethoven", true);
        StandInApp.settle();
        assertEquals(List.of(), rows());
        assertTrue(ShadowToast.showedToast("Search failed. Please try again."));
    }
}
