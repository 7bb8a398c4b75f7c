// Stand-in for the Firebase Firestore client interface ListenerRegistration (not the real library).
package com.google.firebase.firestore;

public interface ListenerRegistration {
    /** Stops the listener; calling it again does nothing. */
    void remove();
}
