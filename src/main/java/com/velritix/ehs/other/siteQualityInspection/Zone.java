/*
 * Named zone that travels between Android components as a Parcelable and maps to Firestore
 * objects. The id and its accessors are marked @Exclude, so Firestore's object mapping skips the
 * id on read and write, and the id has to be set separately.
 */
package com.velritix.ehs.other.siteQualityInspection;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.firestore.Exclude;

public class Zone implements Parcelable {
    public static final Creator<Zone> CREATOR = new Creator<Zone>() {
        @Override
        public Zone createFromParcel(Parcel in) {
            return new Zone(in);
        }

        @Override
        public Zone[] newArray(int size) {
            return new Zone[size];
        }
    };

    @Exclude
    private String id;

    private String zoneName;

    public Zone() {
        id = null;
        zoneName = null;
    }

    /**
     * Reads the id and then the name, matching the order used in writeToParcel.
     */
    private Zone(Parcel in) {
        id = in.readString();
        zoneName = in.readString();
    }

    @Exclude
    public String getId() {
        return id;
    }

    @Exclude
    public void setId(String id) {
        this.id = id;
    }

    public String getZoneName() {
        return zoneName;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    /**
     * Returns only the name, so a Zone shown through toString appears as its zone name, or null
     * when the name is unset.
     */
    @Override
    public String toString() {
        return zoneName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(zoneName);
    }
}
