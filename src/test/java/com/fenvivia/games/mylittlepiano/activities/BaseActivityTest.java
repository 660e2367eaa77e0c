package com.fenvivia.games.mylittlepiano.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fenvivia.games.mylittlepiano.StandInApp;
import com.fenvivia.games.mylittlepiano.admin_activities.MainActivityAdmin;
import com.google.android.gms.appinvite.AppInviteInvitation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void theAppInviteResultLogsTheSentInvitationIds() throws Exception {
        StandInApp.start();
        // The home screen must be up and settled before it can start the invite request and
        // receive its result.
        MainActivityAdmin home = Robolectric.buildActivity(MainActivityAdmin.class).setup().get();
        StandInApp.settle();
        Intent invite = new Intent("com.google.android.gms.appinvite.ACTION_APP_INVITE");
        // Starting the intent first lets receiveResult pair the answer with this request and its
        // request code.
        home.startActivityForResult(invite, 65);
        // Drops the log lines from startup, so only lines written while the result is handled are
        // counted.
        ShadowLog.clear();

        shadowOf(home).receiveResult(invite, Activity.RESULT_OK,
                new Intent().putExtra(AppInviteInvitation.EXTRA_INVITATION_IDS, new String[]{"inv1", "inv2"}));

        List<String> logged = new ArrayList<>();
        // Keeps only the handler's messages; other tags and lines the activity logs meanwhile are
        // skipped.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith("onActivityResult")) {
                logged.add(item.msg);
            }
        }
        assertEquals(List.of("onActivityResult: sent invitation inv1", "onActivityResult: sent invitation inv2"), logged);
    }
}
