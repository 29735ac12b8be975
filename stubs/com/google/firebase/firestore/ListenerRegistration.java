// Part of the small Firestore replacement (a server that can't be had here): removes a snapshot listener.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
