// Stand-in for Firebase Auth's user (a sign-in service that can't be had here): an anonymous user with its uid.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
