/*
 * Carries one image's inspection id, file name and sync state, and can be passed between Android
 * components as a Parcelable. writeToParcel writes the three fields in a fixed order, and the
 * private Parcel constructor reads them back in that same order.
 */
package com.velritix.ehs.other.assessment;

import android.os.Parcel;
import android.os.Parcelable;

public class SyncImage implements Parcelable {
    /**
     * Sync state codes stored in syncStatus. SyncImageListRecycleViewAdapter maps each code to a
     * label and colour, for example 4 shows "Uploading".
     */
    public static final int SYNC_STATUS_UNKNOWN = 0;
    public static final int SYNC_STATUS_SYNCED = 1;
    public static final int SYNC_STATUS_UNSYNCED = 2;
    public static final int SYNC_STATUS_LOCAL_IMAGE_NOTFOUND = 3;
    public static final int SYNC_STATUS_UPLOADING = 4;
    private String inspectionId;
    private String imageName;
    private int syncStatus;

    public static final Creator<SyncImage> CREATOR = new Creator<SyncImage>() {
        @Override
        public SyncImage createFromParcel(Parcel source) {
            return new SyncImage(source);
        }

        @Override
        public SyncImage[] newArray(int size) {
            return new SyncImage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the reads in SyncImage(Parcel). Swapping two string writes
     * would swap those values on the receiving side.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(inspectionId);
        dest.writeString(imageName);
        dest.writeInt(syncStatus);
    }

    public SyncImage() {
        inspectionId = null;
        imageName = null;
        syncStatus = SYNC_STATUS_UNKNOWN;
    }

    /**
     * syncStatus keeps the int default of 0, which equals SYNC_STATUS_UNKNOWN.
     */
    public SyncImage(String inspectionId, String imageName) {
        this.inspectionId = inspectionId;
        this.imageName = imageName;
    }

    private SyncImage(Parcel parcel) {
        inspectionId = parcel.readString();
        imageName = parcel.readString();
        syncStatus = parcel.readInt();
    }

    public String getInspectionId() {
        return inspectionId;
    }

    public void setInspectionId(String inspectionId) {
        this.inspectionId = inspectionId;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }
}
