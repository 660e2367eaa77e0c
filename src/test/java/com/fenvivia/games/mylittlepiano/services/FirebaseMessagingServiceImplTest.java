/*
 * Checks that the app declares FirebaseMessagingServiceImpl as the handler for Firebase
 * MESSAGING_EVENT intents. The service is then started with a message that carries a title, and it
 * must stop itself after handling it.
 */
package com.fenvivia.games.mylittlepiano.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingServiceImplTest {

    @Test
    public void aPushMessageReachesTheDeclaredServiceWhichDropsItAndStops() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits resolution to this app, so a handler from another package cannot
        // match.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName())
                .putExtra("title", "New songs");
        ResolveInfo declared = app.getPackageManager().resolveService(message, 0);
        assertEquals(FirebaseMessagingServiceImpl.class.getName(), declared.serviceInfo.name);

        // The class is loaded from the resolved name, so what runs is the service the manifest
        // declares; startCommand passes flags 0 and start id 1.
        Service service = Robolectric.buildService(Class.forName(declared.serviceInfo.name).asSubclass(Service.class), message)
                .create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
