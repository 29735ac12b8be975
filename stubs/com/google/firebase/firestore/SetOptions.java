// Part of the small Firestore replacement (a server that can't be had here): set() that merges into the
// stored fields instead of replacing them.
package com.google.firebase.firestore;

public final class SetOptions {
    final boolean merge;

    private SetOptions(boolean merge) {
        this.merge = merge;
    }

    public static SetOptions merge() {
        return new SetOptions(true);
    }
}
