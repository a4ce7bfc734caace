// Stand-in for Firebase Cloud Messaging (messaging service, not rebuilt): the token comes from FirebaseInstanceId.
package com.google.firebase.messaging;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** The stand-in makes its token on request, so there is no automatic start to switch. */
    public void setAutoInitEnabled(boolean enabled) {
    }
}
