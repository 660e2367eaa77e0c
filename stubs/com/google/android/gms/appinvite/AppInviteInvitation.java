// Stand-in for Play services app invites: reads the sent invitation ids from the invite screen's result.
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;

/**
 * The invite screen's result intent carries the sent ids as a String array extra EXTRA_INVITATION_IDS
 * ("com.google.android.gms.appinvite.RESULT_INVITATION_IDS").
 */
public final class AppInviteInvitation {
    public static final String EXTRA_INVITATION_IDS = "com.google.android.gms.appinvite.RESULT_INVITATION_IDS";

    private AppInviteInvitation() {
    }

    public static String[] getInvitationIds(int resultCode, Intent data) {
        String[] ids = resultCode == Activity.RESULT_OK && data != null ? data.getStringArrayExtra(EXTRA_INVITATION_IDS) : null;
        return ids != null ? ids : new String[0];
    }
}
