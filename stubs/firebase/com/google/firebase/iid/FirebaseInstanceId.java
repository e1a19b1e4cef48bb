/*
 * Stand-in for the Firebase client's FirebaseInstanceId (the real client needs Google Play
 * services and Google's push server). Only the members this project calls; with no push server
 * there is no token, so getToken() gives null.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return null;
    }
}
