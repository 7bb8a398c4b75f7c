/*
 * A Parcelable model holding a township's ID and name. The ID is marked Exclude, so Firestore
 * object mapping ignores it and the caller sets it from the document. toString returns the name,
 * so lists and adapters display the name.
 */
package com.velritix.ehs.other;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.firestore.Exclude;

public class Township implements Parcelable {
    @Exclude
    private String id;
    private String townshipName;

    /**
     * Firestore's object mapping needs a public no-argument constructor. Both fields start null.
     */
    public Township() {
        this.id = null;
        this.townshipName = null;
    }

    //Parcelling part
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in the parcel constructor: ID first, then
        // name.
        out.writeString(id);
        out.writeString(townshipName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Township> CREATOR = new Parcelable.Creator<Township>() {
        public Township createFromParcel(Parcel in) {
            return new Township(in);
        }

        public Township[] newArray(int size) {
            return new Township[size];
        }
    };

    private Township(Parcel in) {
        this.id = in.readString();
        this.townshipName = in.readString();
    }

    @Exclude
    public String getId() {
        return id;
    }

    @Exclude
    public void setId(String id) {
        this.id = id;
    }

    public String getTownshipName() {
        return townshipName;
    }

    public void setTownshipName(String townshipName) {
        this.townshipName = townshipName;
    }

    @Exclude
    @Override
    public String toString() {
        // Returns null when no name is set.
        return townshipName;
    }


}
