/*
 * Firebase Cloud Messaging service whose onMessageReceived accepts each incoming message and does
 * nothing with it.
 */
package com.fenvivia.games.mylittlepiano.services;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseMessagingServiceImpl extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

}
