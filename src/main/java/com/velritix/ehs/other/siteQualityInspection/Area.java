package com.velritix.ehs.other.siteQualityInspection;

import com.google.firebase.firestore.Exclude;

/**
 * Firestore model for a area. The id comes from the document id and is not stored.
 */
public class Area {
    @Exclude
    private String id;

    private String areaName;

    public Area() {
    }

    @Exclude
    public String getId() {
        return id;
    }

    @Exclude
    public void setId(String id) {
        this.id = id;
    }

    public String getAreaName() {
        return areaName;
    }

    @Override
    public String toString() {
        return areaName;
    }
}
