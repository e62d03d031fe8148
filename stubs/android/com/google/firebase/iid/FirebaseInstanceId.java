// Library stand-in for Firebase (not served here): only the members the app calls.
package com.google.firebase.iid;

/** The device's push token: the one last handed to FirebaseInstanceIdService (intent extra "token"). */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    static volatile String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
