/*
 * Opens the admin home screen with a VIEW intent for a song link carrying action=share, signs user
 * 2002 in, and follows where the link leads. The opened screen must be the Shared Songs list
 * containing the song, and the song's id must be stored in the user's songsShared. One SHARE_IN
 * count must also be recorded for the song once counts are flushed.
 */
package com.fenvivia.games.mylittlepiano.admin_activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.SignInScreen;
import com.fenvivia.games.mylittlepiano.StandInApp;
import com.fenvivia.games.mylittlepiano.StandInData;
import com.fenvivia.games.mylittlepiano.activities.SongMenu;
import com.fenvivia.games.mylittlepiano.data.StatisticsRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class SharedSongLinkTest {

    @Before
    public void setUp() throws Exception {
        StandInApp.start();
    }

    @After
    public void tearDown() throws Exception {
        // Signing out after the test keeps this user's login from carrying into later tests.
        SignInScreen.signOut();
    }

    @Test
    public void sharedSongLinkAddsTheSongToTheSharedList() throws Exception {
        MainActivityAdmin home = SongMenu.home(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://mylittlepiano.localhost/song/fur_elise?action=share")));
        SignInScreen.answer(home, "2002");

        Activity shared = SongMenu.follow(home);
        assertEquals("Shared Songs", StandInApp.texts(shared.findViewById(R.id.catName)).get(0));
        assertTrue(StandInApp.texts(SongMenu.row(shared, "fur_elise")).contains("Fur Elise"));
        // The list holds exactly this one id, so the share adds the song once.
        assertEquals(List.of("fur_elise"), StandInData.valueAt(StandInData.SONGS_DB + "4/users/2002/songsShared"));

        // Counts are flushed before the song's statistics are read. The statistics are then
        // compared as a whole map: SHARE_IN counted once and nothing else.
        StatisticsRepository.getInstance().flushCounts();
        assertEquals(Map.of("SHARE_IN", 1L), StandInData.statistics("fur_elise"));
    }
}
