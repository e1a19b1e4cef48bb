/*
 * Stand-in for the Firebase Messaging client (com.google.firebase:firebase-messaging), which needs
 * Google Play services and Google's push server. Only the members this project calls: a plain
 * Service whose message and token callbacks do nothing until a subclass overrides them.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
