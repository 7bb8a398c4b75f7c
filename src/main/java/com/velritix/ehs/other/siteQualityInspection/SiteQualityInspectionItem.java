/*
 * Holds one inspected location within a site quality inspection: checklist type and item ids,
 * creation time, status, township/project/block/area ids, and the area name, zone and grid. It
 * crosses Android component boundaries as a Parcelable: writeToParcel writes the fields in a fixed
 * order, and the private Parcel constructor reads them back in that same order. Items sort by area
 * name, then zone, then grid, so a sorted list groups entries by location.
 */
package com.velritix.ehs.other.siteQualityInspection;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class SiteQualityInspectionItem implements Parcelable, Comparable<SiteQualityInspectionItem> {
    private static final String TAG = SiteQualityInspectionItem.class.getSimpleName();

    /**
     * The Parcelable framework calls this to rebuild single items and to allocate arrays, whose
     * slots start out null.
     */
    public static final Creator<SiteQualityInspectionItem> CREATOR = new Creator<SiteQualityInspectionItem>() {
        @Override
        public SiteQualityInspectionItem createFromParcel(Parcel in) {
            return new SiteQualityInspectionItem(in);
        }

        @Override
        public SiteQualityInspectionItem[] newArray(int size) {
            return new SiteQualityInspectionItem[size];
        }
    };

    private String checklistTypeId;
    private String checklistItemId;

    private Date dateCreated;
    private int status;

    private String townshipId;
    private String projectId;
    private String blockId;
    private String areaId;

    private String areaName;
    private String zone;
    private String grid;


    /**
     * Stamps the creation time with the current moment and starts the status as in-progress.
     * areaName starts as "NA" rather than null, so compareTo can run on a fresh item without
     * hitting a null area name.
     */
    public SiteQualityInspectionItem() {
        checklistTypeId = null;
        checklistItemId = null;

        dateCreated = new Date();
        status = SiteQualityInspection.SQ_INSPECTION_STATUS_IN_PROGRESS;

        townshipId = null;
        projectId = null;
        blockId = null;
        areaId = null;

        areaName = "NA";
        zone = null;
        grid = null;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding or reordering a
     * field means changing both methods, or values shift into the wrong fields. The date travels
     * as a Serializable, so a null date comes back as null.
     */
    private SiteQualityInspectionItem(Parcel in) {
        checklistTypeId = in.readString();
        checklistItemId = in.readString();

        dateCreated = (Date) in.readSerializable();
        status = in.readInt();

        townshipId = in.readString();
        projectId = in.readString();
        blockId = in.readString();
        areaId = in.readString();

        areaName = in.readString();
        zone = in.readString();
        grid = in.readString();
    }

    public String getChecklistTypeId() {
        return checklistTypeId;
    }

    public void setChecklistTypeId(String checklistTypeId) {
        this.checklistTypeId = checklistTypeId;
    }

    public String getChecklistItemId() {
        return checklistItemId;
    }

    public void setChecklistItemId(String checklistItemId) {
        this.checklistItemId = checklistItemId;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTownshipId() {
        return townshipId;
    }

    public void setTownshipId(String townshipId) {
        this.townshipId = townshipId;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getBlockId() {
        return blockId;
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public String getAreaId() {
        return areaId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public String getGrid() {
        return grid;
    }

    public void setGrid(String grid) {
        this.grid = grid;
    }

    @Override
    public int compareTo(SiteQualityInspectionItem o) {
        int compareValue;

        // On this item, areaName must be non-null to compare, because it is dereferenced directly.
        // A zone or grid still unset compares as an empty string. A later key is only reached
        // when the earlier ones are equal.
        compareValue = areaName.compareTo(o.getAreaName());
        if(compareValue != 0 ) {
            return compareValue;
        }

        compareValue = (zone == null ? "" : zone).compareTo(o.getZone() == null ? "" : o.getZone());
        if(compareValue != 0) {
            return compareValue;
        }

        // Worked case: two items with area "A1" and zone "Z1", where one grid is null and the
        // other is "G2". The first two keys are equal, so the result comes from comparing "" with
        // "G2". That result is negative, so the gridless item sorts first.
        return (grid == null ? "" : grid).compareTo(o.getGrid() == null ? "" : o.getGrid());
    }

    @Override
    public String toString() {
        // The area name is left-aligned and padded to 20 characters so zone and grid line up. Area
        // "B" with zone "Z1" and grid "G2" gives " Area: B", then 19 spaces, then "Z1 - G2". An
        // unset zone or grid prints as "null".
        return " Area: " + String.format("%-20s",areaName) + zone + " - " + grid;
    }


    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The flags are not used. The write order here is the read order the Parcel constructor relies
     * on.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(checklistTypeId);
        dest.writeString(checklistItemId);
        dest.writeSerializable(dateCreated);
        dest.writeInt(status);
        dest.writeString(townshipId);
        dest.writeString(projectId);
        dest.writeString(blockId);
        dest.writeString(areaId);
        dest.writeString(areaName);
        dest.writeString(zone);
        dest.writeString(grid);
    }
}
