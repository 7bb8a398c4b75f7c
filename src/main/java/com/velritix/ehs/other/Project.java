/*
 * Holds one project read from Firestore and passes it between Android components as a Parcelable.
 * Firestore builds it through the no-argument constructor, and the caller sets the id afterwards.
 * The parcel carries all six fields in one fixed order.
 */
package com.velritix.ehs.other;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.firestore.Exclude;

import java.util.ArrayList;
import java.util.List;

/**
 * Firestore model for a project. The id comes from the document id and is kept out of the stored
 * fields. mainContractor holds the main contractor's company id; projectTeam and readAccessUsers
 * hold user ids.
 */
public class Project implements Parcelable {
    /**
     * The field and both accessors are annotated, so Firestore never maps the id to a stored
     * field.
     */
    @Exclude
    private String id;
    private String projectName;
    private String townshipId;
    private String mainContractor;
    /**
     * Both lists start empty rather than null because the parcel constructor fills them in place.
     */
    private List<String> projectTeam = new ArrayList<>();
    private List<String> readAccessUsers = new ArrayList<>();

    /**
     * Firestore needs this no-argument constructor to build instances.
     */
    public Project() {
    }

    //Parcelling part
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order must match the reads in the private constructor exactly; adding a field to
        // only one side shifts every later value.
        out.writeString(id);
        out.writeString(projectName);
        out.writeString(townshipId);
        out.writeString(mainContractor);
        out.writeStringList(projectTeam);
        out.writeStringList(readAccessUsers);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this public static field named CREATOR to rebuild a Project from a parcel.
     */
    public static final Parcelable.Creator<Project> CREATOR = new Parcelable.Creator<Project>() {
        public Project createFromParcel(Parcel in) {
            return new Project(in);
        }

        public Project[] newArray(int size) {
            return new Project[size];
        }
    };

    private Project(Parcel in) {
        this.id = in.readString();
        this.projectName = in.readString();
        this.townshipId = in.readString();
        this.mainContractor = in.readString();
        // readStringList fills the list created by the field initialiser, which Java runs before
        // this constructor body.
        in.readStringList(projectTeam);
        in.readStringList(readAccessUsers);
    }

    @Exclude
    public String getId() {
        return id;
    }

    @Exclude
    public void setId(String id) {
        this.id = id;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getTownshipId() {
        return townshipId;
    }

    public String getMainContractor() {
        return mainContractor;
    }

    public List<String> getProjectTeam() {
        return projectTeam;
    }

    public List<String> getReadAccessUsers() {
        return readAccessUsers;
    }

    @Exclude
    @Override
    public String toString() {
        return projectName;
    }
}
