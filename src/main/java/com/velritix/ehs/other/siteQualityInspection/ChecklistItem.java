/*
 * Describes one checklist entry as an id, a display name and a file name, mapped by Firestore and
 * passed between components as a Parcelable. The id getter and setter carry @Exclude, so Firestore
 * leaves the id out. Parcels still carry all three strings, in the order id, name, file name.
 * toString returns the name, which is null on a freshly built item.
 */
package com.velritix.ehs.other.siteQualityInspection;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.firestore.Exclude;

public class ChecklistItem implements Parcelable {

    private String id;
    private String checklistName;
    private String filename;

    public static final Creator<ChecklistItem> CREATOR = new Creator<ChecklistItem>() {
        @Override
        public ChecklistItem createFromParcel(Parcel in) {
            return new ChecklistItem(in);
        }

        @Override
        public ChecklistItem[] newArray(int size) {
            return new ChecklistItem[size];
        }
    };

    // Default constructor for Firestore
    public ChecklistItem() {

        this.id = null;
        this.checklistName = null;
        this.filename = null;
    }

    // Parcelable
    private ChecklistItem(Parcel in) {

        // Reads must follow the order used by writeToParcel. All three values are strings, so
        // swapping two reads would silently swap their values.
        this.id = in.readString();
        this.checklistName = in.readString();
        this.filename = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.id);
        dest.writeString(this.checklistName);
        dest.writeString(this.filename);
    }

    @Exclude
    public String getId() {
        return id;
    }

    @Exclude
    public void setId(String id) {
        this.id = id;
    }

    public String getChecklistName() {
        return checklistName;
    }

    public void setChecklistName(String checklistName) {
        this.checklistName = checklistName;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    @Override
    public String toString() {

        return this.checklistName;
    }
}
