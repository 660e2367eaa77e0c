/*
 * Tests SongRepository's saving, listing and Song equality against the database tree. saveSong
 * needs both an active network and a signed-in user. When either is missing it calls nothing back,
 * shows no toast, leaves the id null and adds no node. getSongs delivers its list once and does
 * not deliver it again when a song changes. The save test uses the songs node's count, 4 at the
 * start, as proof of what was written.
 */
package com.fenvivia.games.mylittlepiano.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenvivia.games.mylittlepiano.StandInApp;
import com.fenvivia.games.mylittlepiano.StandInData;
import com.fenvivia.games.mylittlepiano.admin_activities.MainActivityAdmin;
import com.fenvivia.games.mylittlepiano.core.AppConfig;
import com.fenvivia.games.mylittlepiano.models.Song;
import com.firebase.client.Firebase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SongRepositoryTest {

    @Before
    public void setUp() throws Exception {
        StandInApp.start();
    }

    @Test
    public void saveSongStoresANewSongOnlyOnlineWithAUser() throws Exception {
        MainActivityAdmin home = Robolectric.buildActivity(MainActivityAdmin.class).setup().get();
        StandInApp.settle();
        StandInApp.signIn("2002");
        // The online NetworkInfo is kept before it is cleared, so it can be restored for the later
        // saves.
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo online = ((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        List<Song> saved = new ArrayList<>();

        // A null active network makes the device offline for the first save.
        network.setActiveNetworkInfo(null);
        Song offline = song("Offline Tune");
        SongRepository.getInstance().saveSong(offline, saved::add);
        StandInApp.settle();
        network.setActiveNetworkInfo(online);
        // The network is restored and the user signed out, so this second save fails only for the
        // missing user.
        UserSession.getInstance().signOut();
        Song nobodys = song("Nobodys Tune");
        SongRepository.getInstance().saveSong(nobodys, saved::add);
        StandInApp.settle();
        assertEquals(List.of(), saved);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(offline.getId());
        assertNull(nobodys.getId());
        // The count is still 4 after both refused saves.
        assertEquals(4, ((Map<?, ?>) StandInData.valueAt(AppConfig.getStoragePath() + "/songs")).size());

        // The same Song object that was refused is saved once the user is back; it is delivered to
        // the callback and the count goes to 5.
        StandInApp.signIn("2002");
        SongRepository.getInstance().saveSong(nobodys, saved::add);
        StandInApp.settle();
        assertEquals(List.of(nobodys), saved);
        assertEquals(5, ((Map<?, ?>) StandInData.valueAt(AppConfig.getStoragePath() + "/songs")).size());

        // a name with characters that database keys can't hold still makes a key
        Song opus = song("Op. 9 [No. 2]");
        // The key is lower case, and each ".", " ", "[" and "]" becomes "_": "Op. 9 [No. 2]" gives
        // "op", then "__" for ". ", "9", then "__" for " [", "no", "__", "2", "_". The id ends
        // with "op__9__no__2_".
        SongRepository.getInstance().saveSong(opus, saved::add);
        StandInApp.settle();
        assertEquals(List.of(nobodys, opus), saved);
        assertTrue(opus.getId().endsWith("_op__9__no__2_"));
    }

    @Test
    public void aListOfSongsStaysAsDeliveredWhenASongChangesLater() throws Exception {
        Robolectric.buildActivity(MainActivityAdmin.class).setup();
        StandInApp.settle();
        List<List<Song>> delivered = new ArrayList<>();
        SongRepository.getInstance().getSongs(List.of("twinkle_twinkle"), delivered::add);
        StandInApp.settle();
        // Changing a field of the delivered song after delivery must not call the callback a
        // second time.
        new Firebase(AppConfig.getStoragePath() + "/songInfo/twinkle_twinkle/playCount").setValue(99);
        StandInApp.settle();
        // One delivery, still holding the one song asked for.
        assertEquals(1, delivered.size());
        assertEquals(1, delivered.get(0).size());
    }

    @Test
    public void songsAreHashedAsTheyAreCompared() {
        Song song = song("Twinkle");
        song.setId("twinkle_twinkle");
        Song renamed = song("Twinkle Twinkle");
        renamed.setId("twinkle_twinkle");
        // Two songs with the same id but different names are equal and hash alike, so the set
        // keeps one of them.
        assertEquals(1, new HashSet<>(List.of(song, renamed)).size());
    }

    private static Song song(String name) {
        Song song = new Song();
        song.setName(name);
        song.setLanguage("English");
        return song;
    }
}
