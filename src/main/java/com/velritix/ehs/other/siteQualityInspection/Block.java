package com.velritix.ehs.other.siteQualityInspection;

import com.google.firebase.firestore.Exclude;

/**
 * Firestore model for a block. The id comes from the document id and is not stored.
 */
public class Block {
    @Exclude
    private String id;

    private String blockName;

    public Block() {
    }

    @Exclude
    public String getId() {
        return id;
    }

    @Exclude
    public void setId(String id) {
        this.id = id;
    }

    public String getBlockName() {
        return blockName;
    }

    @Override
    public String toString() {
        return blockName;
    }
}
