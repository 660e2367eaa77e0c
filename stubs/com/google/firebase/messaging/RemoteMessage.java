// Stand-in for a Firebase Cloud Messaging message (the app reads nothing from it).
package com.google.firebase.messaging;

public class RemoteMessage {
}
