package com.fenvivia.games.mylittlepiano.adapters;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.fenvivia.games.mylittlepiano.StandInApp;
import com.fenvivia.games.mylittlepiano.activities.SongMenu;
import com.fenvivia.games.mylittlepiano.activities.ToDoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class FeaturePagerAdapterTest {

    @Test
    public void featuresAreSplitIntoPagesOfAtMostSix() throws Exception {
        StandInApp.start();
        // Brings the home screen up first, so the app is initialized and signed out before the
        // menu activity is built.
        SongMenu.home();
        ToDoActivity host = Robolectric.buildActivity(ToDoActivity.class,
                new Intent().putExtra("song", "happy_birthday")).setup().get();
        // Builds a separate adapter on the host's fragment manager, so its page count does not
        // depend on the menu's own pager.
        FeaturePagerAdapter adapter = new FeaturePagerAdapter(host.getSupportFragmentManager(), "happy_birthday", host);

        // Thirteen features at six per page give ceil(13 / 6) = 3 pages, holding 6, 6 and 1 tiles.
        adapter.setFeatures(Collections.nCopies(13, "Share"), null);
        List<Integer> tilesPerPage = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each page fragment is attached with commitNow and then settled, so its view exists
            // before it is read; getView would otherwise be null.
            host.getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, adapter.getItem(i)).commitNow();
            StandInApp.settle();
            // Each Share tile shows one non-empty title, so the text count equals the tile count.
            tilesPerPage.add(StandInApp.texts(adapter.getItem(i).getView()).size());
        }
        assertEquals(List.of(6, 6, 1), tilesPerPage);

        // An empty list leaves no pages at all, not one empty page.
        adapter.setFeatures(new ArrayList<String>(), null);
        assertEquals(0, adapter.getCount());
    }
}
