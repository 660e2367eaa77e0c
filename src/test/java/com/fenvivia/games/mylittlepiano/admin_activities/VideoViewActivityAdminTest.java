/*
 * Checks which YouTube video id VideoViewActivityAdmin hands to its player. One test reaches the
 * activity through the app, from a song row and from a song menu's Help tile, using the SongMenu
 * helpers. The other builds it directly with a "url" extra in several URL shapes.
 */
package com.fenvivia.games.mylittlepiano.admin_activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.StandInApp;
import com.fenvivia.games.mylittlepiano.activities.SongMenu;
import com.fenvivia.games.mylittlepiano.activities.ToDoActivity;
import com.google.android.youtube.player.YouTubePlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Every activity in both tests is created in this landscape 640 by 360 dp configuration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class VideoViewActivityAdminTest {

    @Before
    public void setUp() throws Exception {
        StandInApp.start();
    }

    @Test
    public void songVideoAndTutorialEachPlayTheirVideo() throws Exception {
        MainActivityAdmin home = SongMenu.home();
        Activity list = SongMenu.category(home, "Popular");
        // Clicking the row starts the video screen; follow(home) builds the activity that home
        // started, so its player can be read.
        SongMenu.row(list, "twinkle_twinkle").performClick();
        assertEquals("twinkle01", videoOf(SongMenu.follow(home)));

        ToDoActivity menu = SongMenu.menu(home, "Popular", "happy_birthday");
        // The Help tile plays the tutorial video, not the song's own video.
        SongMenu.tile(menu, "Help").performClick();
        StandInApp.settle();
        assertEquals("tutorial01", videoOf(SongMenu.follow(home)));
    }

    @Test
    public void videoIdComesFromWatchVideosOrEmbedUrls() {
        // The id comes from the v query value and stops at "&", so "abc123&t=10s" gives "abc123".
        // After /videos/ or /embed/ it stops at "?" or "#". A null url falls back to a fixed
        // default id, and a URL in none of these shapes gives "".
        assertEquals("abc123", videoOf(open("https://www.youtube.com/watch?v=abc123&t=10s")));
        assertEquals("xyz789", videoOf(open("https://www.youtube.com/user/someone/videos/xyz789?x=1")));
        assertEquals("emb456", videoOf(open("https://www.youtube.com/embed/emb456#top")));
        assertEquals("5j3CRSUreI4", videoOf(open(null)));
        assertEquals("", videoOf(open("https://example.com/clip")));
    }

    /**
     * setup runs the whole create, start and resume sequence, so the player already has its id
     * when videoOf reads it.
     */
    private static Activity open(String url) {
        return Robolectric.buildActivity(VideoViewActivityAdmin.class,
                new Intent().putExtra("url", url)).setup().get();
    }

    private static String videoOf(Activity video) {
        return ((YouTubePlayerView) video.findViewById(R.id.VideoView)).getPlayer().getVideoId();
    }
}
