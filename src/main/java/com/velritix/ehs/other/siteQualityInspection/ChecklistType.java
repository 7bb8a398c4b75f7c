/*
 * Pairs an id with a checklist type label. It is built empty for Firestore and carried between
 * components as a Parcelable holding the two strings, id first and label second. Unlike the group
 * and item classes, its id has no @Exclude, so Firestore maps it like any other field. toString
 * returns the label.
 */
package com.velritix.ehs.other.siteQualityInspection;

import android.os.Parcel;
import android.os.Parcelable;

public class ChecklistType implements Parcelable {

    private static final String TAG = ChecklistType.class.getSimpleName();

    private String id;
    private String checklistType;

    public static final Creator<ChecklistType> CREATOR = new Creator<ChecklistType>() {
        @Override
        public ChecklistType createFromParcel(Parcel in) {
            return new ChecklistType(in);
        }

        @Override
        public ChecklistType[] newArray(int size) {
            return new ChecklistType[size];
        }
    };

    // Default constructor for Firestore
    public ChecklistType() {

        this.id = null;
        this.checklistType = null;
    }

    // Parcelable
    private ChecklistType(Parcel in) {

        // Same order as writeToParcel. Both fields are strings, so a mismatch would swap them
        // without any error.
        this.id = in.readString();
        this.checklistType = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.id);
        dest.writeString(this.checklistType);
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getChecklistType() {
        return checklistType;
    }

    public void setChecklistType(String checklistType) {
        this.checklistType = checklistType;
    }

    @Override
    public String toString() {

        return this.checklistType;
    }
}
