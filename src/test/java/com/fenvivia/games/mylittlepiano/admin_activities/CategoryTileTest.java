package com.fenvivia.games.mylittlepiano.admin_activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.StandInApp;
import com.fenvivia.games.mylittlepiano.StandInData;
import com.firebase.client.Firebase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A home screen tile opens its category's song list (SongListActivityAdmin in category mode). */
@RunWith(RobolectricTestRunner.class)
public class CategoryTileTest {
    /**
     * Root of the songs database, under which the categories, songs and mappings live.
     */
    private static final String DB = StandInData.SONGS_DB + "4/";

    @Before
    public void setUp() throws Exception {
        StandInApp.start();
    }

    @Test
    public void tileOpensItsCategorySongs() throws Exception {
        // Tile 0 opens Popular Songs. Its rows keep the seeded mapping order, not an order by play
        // count or rating.
        SongListActivityAdmin list = openTile(0);

        assertEquals("Popular Songs", ((TextView) list.findViewById(R.id.catName)).getText().toString());
        assertEquals(List.of(
                List.of("Twinkle Twinkle Little Star", "Nursery Rhymes - Traditional", "Admin", "Plays:", "12", "4.5"),
                List.of("Happy Birthday", "Party Songs - Traditional", "Admin", "Plays:", "8", "4"),
                List.of("Fur Elise", "Classical Favourites - Beethoven", "Admin", "Plays:", "20", "5")), rows(list));
    }

    @Test
    public void rowsShowTitleCaseAlbumOrArtistShortCountsRatingAndCreator() throws Exception {
        // Covers each formatting case. Titles are set in title case, and album and artist show
        // alone, as "album - artist", or not at all. Counts of 999, 1500, 15500 and 2500000 show
        // as 999, 1K, 15K and 2M. A rating of 4.46 rounds to 4.5, 3.0 shows as 3, and 0 is left
        // out.
        addCategory("mix", List.of(
                song("r1", "hELLO wORLD", "Solo Album", null, 999, 4.46, "2002", "Guest"),
                song("r2", "night song", null, "Someone", 1500, 0, "1001", "Admin"),
                song("r3", "third", null, null, 15500, 3.0, "2002", "Guest"),
                song("r4", "fourth", "Big", "Band", 2500000, 2.0, "2002", "Guest")));
        SongListActivityAdmin list = openTile(2);

        assertEquals(List.of(
                List.of("Hello World", "Solo Album", "Guest", "Plays:", "999", "4.5"),
                List.of("Night Song", "Someone", "Admin", "Plays:", "1K"),
                List.of("Third", "Guest", "Plays:", "15K", "3"),
                List.of("Fourth", "Big - Band", "Guest", "Plays:", "2M", "2")), rows(list));
        GridView grid = list.findViewById(R.id.songsGridView);
        // Rows by the Guest creator (2002) get the account icon, and the row by creator 1001,
        // named Admin, gets the piano icon.
        assertEquals(R.drawable.ic_account_circle_white_18dp, creatorIcon(grid.getAdapter().getView(0, null, grid)));
        assertEquals(R.drawable.pianogurumini, creatorIcon(grid.getAdapter().getView(1, null, grid)));
    }

    @Test
    public void aPageHoldsThirtyIdsOfAListOrAMap() throws Exception {
        List<Map<String, Object>> many = new ArrayList<>();
        // Thirty-five songs are more than one page holds, so only the first thirty are listed.
        for (int i = 0; i < 35; i++) {
            many.add(song("p" + i, "song " + i, null, null, i, 0, "2002", "Guest"));
        }
        addCategory("many", many);
        assertEquals(30, rows(openTile(2)).size());

        // Replacing the id list with a map keyed "0" and "5" must still list p0 and p5. Their
        // rating of 0 leaves no rating text in either row.
        new Firebase(DB + "categorySongMapping/many/songIds").setValue(Map.of("0", "p0", "5", "p5"));
        assertEquals(List.of(List.of("Song 0", "Guest", "Plays:", "0"), List.of("Song 5", "Guest", "Plays:", "5")),
                rows(openTile(2)));
    }

    /** A visible category after the seeded ones (its tile is the third) with these songs (their list entries). */
    private static void addCategory(String id, List<Map<String, Object>> songs) {
        Map<String, Object> category = new HashMap<>();
        category.put("catId", id);
        category.put("categoryName", id);
        category.put("categoryTitle", id);
        category.put("deeplink", "https://mylittlepiano.localhost/category/" + id);
        category.put("visible", true);
        // Index 3 of the IN region's category list; the seeded entries come before it.
        new Firebase(DB + "regions/IN/categoryInfo/3").setValue(category);
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> song : songs) {
            // Each song is written under songInfo/<id>, and the mapping lists the ids in the order
            // given.
            new Firebase(DB + "songInfo/" + song.get("id")).setValue(song);
            ids.add((String) song.get("id"));
        }
        new Firebase(DB + "categorySongMapping/" + id).setValue(Map.of("catId", id, "songIds", ids));
    }

    private static Map<String, Object> song(String id, String name, String album, String artist, long playCount,
                                            double rating, String creatorId, String creatorName) {
        Map<String, Object> song = new HashMap<>();
        song.put("id", id);
        song.put("name", name);
        song.put("album", album);
        song.put("artist", artist);
        song.put("type", "FREE");
        song.put("playCount", playCount);
        song.put("currentRating", rating);
        song.put("createdByUserId", creatorId);
        song.put("createdByUserName", creatorName);
        return song;
    }

    private static int creatorIcon(View row) {
        // Reads the resource id the row's creator image was inflated from.
        return shadowOf(((ImageView) row.findViewById(R.id.userImage)).getDrawable()).getCreatedFromResId();
    }

    private SongListActivityAdmin openTile(int index) throws Exception {
        // Each call builds a fresh home screen, so data written since the last call is loaded.
        MainActivityAdmin home = Robolectric.buildActivity(MainActivityAdmin.class).setup().get();
        StandInApp.settle();
        // Discards the sign-in screen that the home screen starts on opening, so the next started
        // intent is the tile's.
        shadowOf(home).getNextStartedActivity();
        ((ViewGroup) home.findViewById(R.id.categories)).getChildAt(index).performClick();
        StandInApp.settle();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SongListActivityAdmin.class.getName(), next.getComponent().getClassName());
        SongListActivityAdmin list = Robolectric.buildActivity(SongListActivityAdmin.class, next).setup().get();
        StandInApp.settle();
        return list;
    }

    /** Each row's shown texts. */
    private static List<List<String>> rows(SongListActivityAdmin list) {
        GridView grid = list.findViewById(R.id.songsGridView);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Inflates every row through the adapter, so rows the grid has not laid out are
            // counted too.
            rows.add(StandInApp.texts(grid.getAdapter().getView(i, null, grid)));
        }
        return rows;
    }
}
