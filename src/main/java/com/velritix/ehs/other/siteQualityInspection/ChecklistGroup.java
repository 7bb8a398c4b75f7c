/*
 * Holds a named checklist group and its list of checklist strings as a Firestore-mapped bean that
 * can also be passed between Android components as a Parcelable. The id is kept out of Firestore
 * by @Exclude but is still written to and read from parcels. Parcel writing and reading follow one
 * fixed order: id, then name, then the list.
 */
package com.velritix.ehs.other.siteQualityInspection;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.firestore.Exclude;

import java.util.ArrayList;
import java.util.List;

public class ChecklistGroup implements Parcelable {

    private static final String TAG = ChecklistGroup.class.getSimpleName();

    /**
     * Excluded from Firestore mapping, so it is set only through setId or when the object is read
     * from a parcel.
     */
    @Exclude
    private String id;
    private String checklistGroupName = null;
    private List<String> checklistArray = new ArrayList<>();


    public static final Creator<ChecklistGroup> CREATOR = new Creator<ChecklistGroup>() {
        @Override
        public ChecklistGroup createFromParcel(Parcel in) {
            return new ChecklistGroup(in);
        }

        @Override
        public ChecklistGroup[] newArray(int size) {
            return new ChecklistGroup[size];
        }
    };

    // Default constructor for Firestore
    public ChecklistGroup() {

        this.id = null;
        this.checklistGroupName = null;
        this.checklistArray = new ArrayList<>();
    }

    // Parcelable
    private ChecklistGroup(Parcel in) {

        this.id = in.readString();
        this.checklistGroupName = in.readString();
        // readList appends into the list created by the field initializer, which runs before this
        // body, so the target is never null. The order of reads must match writeToParcel.
        in.readList(this.checklistArray, String.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.id);
        dest.writeString(this.checklistGroupName);
        dest.writeList(this.checklistArray);
    }

    // Getter and setter methods
    @Exclude
    public String getId() {
        return id;
    }

    @Exclude
    public void setId(String id) {
        this.id = id;
    }

    public String getChecklistGroupName() {
        return checklistGroupName;
    }

    public void setChecklistGroupName(String checklistGroupName) {
        this.checklistGroupName = checklistGroupName;
    }

    public List<String> getChecklistArray() {
        return checklistArray;
    }

    /**
     * Appends to the current list instead of replacing it, so calling this twice with ["a"] leaves
     * ["a", "a"]. A null argument throws NullPointerException.
     */
    public void setChecklistArray(List<String> checklistArray) {
        this.checklistArray.addAll(checklistArray);
    }

    @Override
    @Exclude
    public String toString() {

        return checklistGroupName;
    }
}
