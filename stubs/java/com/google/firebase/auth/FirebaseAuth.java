/*
 * Stand-in, not the real library: the hosted sign-in service and its client library are not
 * served here, so this in-process version takes their place. It is written from what the app
 * calls (TemplateFragment's sign-out and LoginActivity) and offers only that. Nothing leaves the
 * device and no account is checked: any well-formed email with a non-empty password signs in.
 */
package com.google.firebase.auth;

import java.util.regex.Pattern;

public class FirebaseAuth {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static FirebaseAuth instance;

    /** The signed-in user's email, or null when signed out. */
    private String currentEmail;

    private FirebaseAuth() {

    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /**
     * Returns true and records the email as the current user when the email is well-formed and
     * the password is not empty; otherwise returns false and leaves the current user unchanged.
     */
    public synchronized boolean signInWithEmailAndPassword(String email, String password) {
        if (email == null || !EMAIL.matcher(email).matches() || password == null || password.isEmpty()) {
            return false;
        }
        currentEmail = email;
        return true;
    }

    public synchronized void signOut() {
        currentEmail = null;
    }
}
