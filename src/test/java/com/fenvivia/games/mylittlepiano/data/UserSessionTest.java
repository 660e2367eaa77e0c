package com.fenvivia.games.mylittlepiano.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvivia.games.mylittlepiano.StandInApp;
import com.fenvivia.games.mylittlepiano.admin_activities.MainActivityAdmin;
import com.fenvivia.games.mylittlepiano.models.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The signed-in user's ratings, songs and admin rights, kept under users/<id>. */
@RunWith(RobolectricTestRunner.class)
public class UserSessionTest {
    private final UserSession session = UserSession.getInstance();

    @Before
    public void setUp() throws Exception {
        StandInApp.start();
        Robolectric.buildActivity(MainActivityAdmin.class).setup();
        StandInApp.settle();
    }

    @Test
    public void ratingIsEmptyUntilRatedAndKeptWithTheUser() throws Exception {
        StandInApp.signIn("4004");
        assertEquals("", session.getRating("twinkle_twinkle"));

        AtomicReference<String> saved = new AtomicReference<>();
        session.rateSong("twinkle_twinkle", "4", saved::set);
        StandInApp.settle();
        assertEquals("4", saved.get());

        session.signOut();
        StandInApp.signIn("4004");
        assertEquals("4", session.getRating("twinkle_twinkle"));
    }

    @Test
    public void uploadedAndSharedSongsAreKeptWithTheUser() throws Exception {
        StandInApp.signIn("4004");
        session.uploadSong("fur_elise");
        AtomicReference<Song> shared = new AtomicReference<>();
        session.shareSong("happy_birthday", shared::set);
        StandInApp.settle();
        assertEquals("Happy Birthday", shared.get().getName());

        session.signOut();
        StandInApp.signIn("4004");
        assertEquals(List.of("fur_elise"), session.getUser().getSongsUploaded());
        assertEquals(List.of("happy_birthday"), session.getUser().getSongsShared());
    }

    @Test
    public void adminsAreTheUsersListedInTheAdminsProperty() throws Exception {
        StandInApp.signIn("4004");
        assertFalse(session.isAdmin());

        StandInApp.signIn("1001");
        assertTrue(session.isAdmin());
        assertTrue(session.isAdminUser("1001"));
        assertFalse(session.isAdminUser("4004"));
    }
}
