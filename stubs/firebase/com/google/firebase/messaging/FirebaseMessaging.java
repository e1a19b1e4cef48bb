/*
 * Stand-in for the Firebase Messaging client's FirebaseMessaging (the real client needs Google
 * Play services and Google's push server). Only the members this project calls; with no push
 * server, subscribing does nothing.
 */
package com.google.firebase.messaging;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public void subscribeToTopic(String topic) {
    }
}
