/*
 * Opens the song editor dialog for a signed-in user and tries three invalid saves. Each save shows
 * only the first failed check as a toast. None of them starts an activity or adds to the four
 * songs. setUp writes a language list whose first entry is empty, so spinner position 0 is a
 * language the editor must refuse.
 */
package com.fenvivia.games.mylittlepiano.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.SignInScreen;
import com.fenvivia.games.mylittlepiano.StandInApp;
import com.fenvivia.games.mylittlepiano.StandInData;
import com.fenvivia.games.mylittlepiano.admin_activities.MainActivityAdmin;
import com.fenvivia.games.mylittlepiano.core.AppConfig;
import com.firebase.client.Firebase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SongDialogsTest {

    @Before
    public void setUp() throws Exception {
        StandInApp.start();
        // A region that offers an empty language, which the editor must refuse.
        new Firebase(StandInData.SONGS_DB + "4/regions/IN/language").setValue(List.of("", "English"));
    }

    @Test
    public void saveShowsTheFirstFailedCheckAndSavesNothing() throws Exception {
        MainActivityAdmin home = Robolectric.buildActivity(MainActivityAdmin.class).setup().get();
        // After this sign-in the new-song dialog shows its status control.
        SignInScreen.answer(home, "1001");
        SongDialogs.openSongDialog(home, null, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.changeStatusAdmin).getVisibility());

        List<String> toasts = new ArrayList<>();
        // The three saves show the order of the checks. "ab" fails on length even with the empty
        // language. "a$b" with position 0 fails on language, so length is checked before language.
        // With position 1, "English", it fails on its characters, so the character check comes
        // last.
        toasts.add(save(dialog, "ab", 0));
        toasts.add(save(dialog, "a$b", 0));
        toasts.add(save(dialog, "a$b", 1));
        assertEquals(List.of("Please add the song name of minimum 3 characters", "Please select the song language",
                "Invalid characters in Song Name"), toasts);
        StandInApp.settle();
        // Nothing was started and the songs node still has 4 entries after all three saves.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(4, ((Map<?, ?>) StandInData.valueAt(AppConfig.getStoragePath() + "/songs")).size());
    }

    /**
     * Each call sets the name and the spinner position, clicks save and returns the latest toast,
     * which the next call replaces.
     */
    private static String save(Dialog dialog, String name, int language) {
        ((EditText) dialog.findViewById(R.id.songTitle)).setText(name);
        ((Spinner) dialog.findViewById(R.id.language)).setSelection(language);
        dialog.findViewById(R.id.saveSong).performClick();
        return ShadowToast.getTextOfLatestToast();
    }
}
