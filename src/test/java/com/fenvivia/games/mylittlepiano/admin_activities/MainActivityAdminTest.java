package com.fenvivia.games.mylittlepiano.admin_activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.StandInApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityAdminTest {

    @Before
    public void setUp() throws Exception {
        StandInApp.start();
    }

    @Test
    public void startShowsOneTilePerVisibleCategory() throws Exception {
        MainActivityAdmin activity = Robolectric.buildActivity(MainActivityAdmin.class).setup().get();
        StandInApp.settle();

        ViewGroup tiles = (ViewGroup) activity.findViewById(R.id.categories);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tiles.getChildCount(); i++) {
            titles.add(((TextView) tiles.getChildAt(i).findViewById(R.id.wideTileLabel)).getText().toString());
        }
        assertEquals(List.of("Popular", "Kids"), titles);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
