// Stand-in for the Firebase Storage client class ListResult (not the real library).
package com.google.firebase.storage;

import java.util.List;

public class ListResult {
    private final List<StorageReference> items;
    private final List<StorageReference> prefixes;

    ListResult(List<StorageReference> items, List<StorageReference> prefixes) {
        this.items = items;
        this.prefixes = prefixes;
    }

    /** The objects directly under the listed path. */
    public List<StorageReference> getItems() {
        return items;
    }

    /** The folders directly under the listed path. */
    public List<StorageReference> getPrefixes() {
        return prefixes;
    }
}
