// Stand-in for the Firebase Firestore client class FirebaseFirestoreException (not the real library).
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
    public FirebaseFirestoreException(String message) {
        super(message);
    }
}
