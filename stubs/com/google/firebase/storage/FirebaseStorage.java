/*
 * Stands in for Firebase Storage (not served): files under a base URL, the real service's unless
 * useEmulator points it at a local server.
 */
package com.google.firebase.storage;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();
    private String baseUrl = "https://firebasestorage.googleapis.com";

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public void useEmulator(String host, int port) {
        // No IllegalStateException after first use, unlike Firebase Storage.
        baseUrl = "http://" + host + ":" + port;
    }

    public StorageReference getReference() {
        return new StorageReference(baseUrl);
    }
}
