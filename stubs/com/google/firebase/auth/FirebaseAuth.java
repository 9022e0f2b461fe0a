/*
 * Stand-in for Firebase Auth, a sign-in service that can't be had here: the current user is the
 * one whose uid the system property firebase.auth.uid names, else nobody, until a test's own call
 * signs a uid in or out.
 */
package com.google.firebase.auth;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();
    private String uid = System.getProperty("firebase.auth.uid");

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return uid == null ? null : new FirebaseUser(uid);
    }

    /** A test's own call: signs this uid in, or nobody when it is null. */
    public void signIn(String uid) {
        this.uid = uid;
    }
}
