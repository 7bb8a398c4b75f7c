/*
 * Models one inspection: template reference, township and project, lifecycle dates and status, the
 * people involved, per-subfield results keyed by subfield key, report links, and a read-access
 * list. Subfield results sit in one map. Adding an entry through setInspectionChecklistSubfield,
 * or through the lazy single-key getter, recomputes the check count, the compliance count and the
 * percentage score. The object is Parcelable, and writeToParcel and the private Parcel constructor
 * must keep one field order. Members marked @Exclude are ignored by Firestore's object mapping, so
 * derived helpers are not stored as fields.
 */
package com.velritix.ehs.other.assessment;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.util.Log;

import com.google.firebase.firestore.Exclude;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Inspection implements Parcelable {

    private static final String TAG = Inspection.class.getSimpleName();

    /**
     * These integer codes go in status. The long and one-letter strings below pair with them only
     * by name, and nothing in this class converts between them.
     */
    public static int STATUS_OPEN = 0;
    public static int STATUS_SUBMITTED_TO_CONTRACTOR = 1;
    public static int STATUS_RECTIFIED_BY_CONTRACTOR = 2;
    public static int STATUS_CLOSE = 3;

    public static String STATUS_OPEN_STRING = "open";
    public static String STATUS_SUBMITTED_TO_CONTRACTOR_STRING = "submitted to contractor";
    public static String STATUS_RECTIFIED_BY_CONTRACTOR_STRING = "rectified by contractor";
    public static String STATUS_CLOSE_STRING = "close";

    public static String STATUS_OPEN_STRING_SHORT = "o";
    public static String STATUS_SUBMITTED_TO_CONTRACTOR_STRING_SHORT = "s";
    public static String STATUS_RECTIFIED_BY_CONTRACTOR_STRING_SHORT = "r";
    public static String STATUS_CLOSE_STRING_SHORT = "c";

    public static int INSPECTION_TYPE_WORKPLACE = 0;
    public static int INSPECTION_TYPE_DOCUMENT = 1;

    private String id;
    private String checklistTemplateId;
    private String checklistTemplateVersion;

    private String townshipName;
    private String townshipId;

    private String projectName;
    private String projectId;

    private int inspectionType;

    private Date dateCreated;
    private Date dateSubmitted;
    private Date dateRectified;
    private Date dateClosed;

    /**
     * Holds year*100+month of dateCreated. The constructor and setDateCreated derive it, but
     * setInspectionMonthYear and the parcel can set it independently.
     */
    private int inspectionMonthYear;

    private String inspectorId;
    private String inspectorName;
    private String contractorId;

    private int status;

    private boolean notifyInspector;
    private boolean notifyContractor;

    private int totalCheck;
    private int totalCompliance; // how many compliance
    /**
     * Percentage from 0 to 100 of compliant results over checked results, recomputed by
     * updateScore.
     */
    private float totalScore;

    /**
     * This map is the only source for totalCheck, totalCompliance and totalScore, which change
     * only when updateScore runs.
     */
    private HashMap<String, InspectionChecklistSubfield> inspectionChecklistSubfields;

    private String reportUrl;
    private String reportFilename;
    private Date reportDateGenerated;

    private String rectifiedReportUrl;
    private String rectifiedReportFilename;
    private Date rectifiedReportDateGenerated;

    private List<String> readAccessUsers;

    /**
     * Defaults give an open workplace inspection whose four lifecycle dates all equal the creation
     * time.
     */
    public Inspection() {
        inspectionChecklistSubfields = new HashMap<>();
        readAccessUsers = new ArrayList<>();
        this.id = null;
        this.checklistTemplateId = null;
        this.checklistTemplateVersion = null;

        this.townshipName = null;
        this.townshipId = null;

        this.projectName = null;
        this.projectId = null;

        this.inspectionType = INSPECTION_TYPE_WORKPLACE;

        this.dateCreated = new Date();

        // All four fields refer to the same Date instance, so mutating one Date obtained from a
        // getter changes all of them until a setter replaces it.
        this.dateSubmitted = this.dateCreated;
        this.dateRectified = this.dateCreated;
        this.dateClosed = this.dateCreated;

        this.inspectionMonthYear = getYearMonthFromDate(this.dateCreated);

        this.inspectorId = null;
        this.inspectorName = null;
        this.contractorId = null;

        this.status = STATUS_OPEN;

        this.notifyInspector = false;
        this.notifyContractor = false;

        this.totalCheck = 0;
        this.totalCompliance = 0;
        this.totalScore = 0;

        reportUrl = null;
        reportFilename = null;
        reportDateGenerated = null;

        rectifiedReportUrl = null;
        rectifiedReportFilename = null;
        rectifiedReportDateGenerated = null;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, and any mismatch shifts every
     * later value. The first two notify assignments are overwritten below.
     */
    private Inspection(Parcel in) {
        notifyInspector = false;
        notifyContractor = false;
        inspectionChecklistSubfields = new HashMap<>();
        readAccessUsers = new ArrayList<>();
        id = in.readString();
        checklistTemplateId = in.readString();
        checklistTemplateVersion = in.readString();

        townshipName = in.readString();
        townshipId = in.readString();
        projectName = in.readString();
        projectId = in.readString();

        inspectionType = in.readInt();

        // writeSerializable accepts null and readSerializable returns null, so unset dates such as
        // the report dates survive the round trip.
        dateCreated = (Date) in.readSerializable();
        dateSubmitted = (Date) in.readSerializable();
        dateRectified = (Date) in.readSerializable();
        dateClosed = (Date) in.readSerializable();

        inspectionMonthYear = in.readInt();

        inspectorId = in.readString();
        inspectorName = in.readString();
        contractorId = in.readString();

        status = in.readInt();

        // Booleans travel as 1 or 0, matching the encoding in writeToParcel.
        notifyInspector = in.readInt() == 1;
        notifyContractor = in.readInt() == 1;

        totalCheck = in.readInt();
        totalCompliance = in.readInt();
        totalScore = in.readFloat();

        // The class loader of InspectionChecklistSubfield lets readMap rebuild the map values as
        // that type, and it fills the fresh map created above.
        in.readMap(inspectionChecklistSubfields, InspectionChecklistSubfield.class.getClassLoader());

        reportUrl = in.readString();
        reportFilename = in.readString();
        reportDateGenerated = (Date) in.readSerializable();

        rectifiedReportUrl = in.readString();
        rectifiedReportFilename = in.readString();
        rectifiedReportDateGenerated = (Date) in.readSerializable();

        in.readList(readAccessUsers, String.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(checklistTemplateId);
        dest.writeString(checklistTemplateVersion);

        dest.writeString(townshipName);
        dest.writeString(townshipId);
        dest.writeString(projectName);
        dest.writeString(projectId);

        dest.writeInt(inspectionType);

        dest.writeSerializable(this.dateCreated);
        dest.writeSerializable(this.dateSubmitted);
        dest.writeSerializable(this.dateRectified);
        dest.writeSerializable(this.dateClosed);

        dest.writeInt(inspectionMonthYear);

        dest.writeString(inspectorId);
        dest.writeString(inspectorName);
        dest.writeString(contractorId);

        dest.writeInt(status);

        dest.writeInt(notifyInspector ? 1 : 0);
        dest.writeInt(notifyContractor ? 1 : 0);

        dest.writeInt(totalCheck);
        dest.writeInt(totalCompliance);
        dest.writeFloat(totalScore);

        dest.writeMap(inspectionChecklistSubfields);

        dest.writeString(reportUrl);
        dest.writeString(reportFilename);
        dest.writeSerializable(reportDateGenerated);

        dest.writeString(rectifiedReportUrl);
        dest.writeString(rectifiedReportFilename);
        dest.writeSerializable(rectifiedReportDateGenerated);

        dest.writeList(readAccessUsers);
    }

    public static final Parcelable.Creator<Inspection> CREATOR
            = new Parcelable.Creator<Inspection>() {
        public Inspection createFromParcel(Parcel in) {
            return new Inspection(in);
        }

        public Inspection[] newArray(int size) {
            return new Inspection[size];
        }
    };

    @Exclude
    public void debugInspectionSubfields() {
        Log.d(TAG, "## debugInspectionSubfields");
        for (String key : inspectionChecklistSubfields.keySet()) {
            Log.d(TAG, key + ": " + inspectionChecklistSubfields.get(key).getDebugInfo());
        }
    }

    public String getInspectionId() {
        return id;
    }

    @Exclude
    public String getInspectionIdHead() {
        // Returns at most the first ten characters, so "abc" comes back whole. A null id throws
        // NullPointerException.
        return id.substring(0,Math.min(id.length(),10));
    }

    public void setInspectionId(String inspectionId) {
        this.id = inspectionId;
    }

    public String getChecklistTemplateId() {
        return checklistTemplateId;
    }

    public void setChecklistTemplateId(String checklistTemplateId) {
        this.checklistTemplateId = checklistTemplateId;
    }

    public String getChecklistTemplateVersion() {
        return checklistTemplateVersion;
    }

    public void setChecklistTemplateVersion(String checklistTemplateVersion) {
        this.checklistTemplateVersion = checklistTemplateVersion;
    }

    public String getTownshipName() {
        // A null township name is reported as "Unassigned" while the field stays null.
        if (townshipName != null) {
            return townshipName;
        }
        return "Unassigned";
    }

    public void setTownshipName(String townshipName) {
        this.townshipName = townshipName;
    }

    public String getTownshipId() {
        return townshipId;
    }

    public void setTownshipId(String townshipId) {
        this.townshipId = townshipId;
    }

    public String getProjectName() {
        if (projectName != null) {
            return projectName;
        }
        return "Unassigned";
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public int getInspectionType() {
        return inspectionType;
    }

    public void setInspectionType(int inspectionType) {
        this.inspectionType = inspectionType;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
        // Keeps inspectionMonthYear in step with the new creation date.
        this.inspectionMonthYear = getYearMonthFromDate(this.dateCreated);
    }

    public Date getDateSubmitted() {
        return dateSubmitted;
    }

    public void setDateSubmitted(Date dateSubmitted) {
        this.dateSubmitted = dateSubmitted;
    }

    public Date getDateRectified() {
        return dateRectified;
    }

    public void setDateRectified(Date dateRectified) {
        this.dateRectified = dateRectified;
    }

    public Date getDateClosed() {
        return dateClosed;
    }

    public void setDateClosed(Date dateClosed) {
        this.dateClosed = dateClosed;
    }

    public int getInspectionMonthYear() {
        return inspectionMonthYear;
    }

    public void setInspectionMonthYear(int inspectionMonthYear) {
        this.inspectionMonthYear = inspectionMonthYear;
    }

    public String getInspectorId() {
        return inspectorId;
    }

    public void setInspectorId(String inspectorId) {
        this.inspectorId = inspectorId;
    }

    public String getInspectorName() {
        return inspectorName;
    }

    public void setInspectorName(String inspectorName) {
        this.inspectorName = inspectorName;
    }

    public String getContractorId() {
        return contractorId;
    }

    public void setContractorId(String contractorId) {
        this.contractorId = contractorId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isNotifyInspector() {
        return notifyInspector;
    }

    public void setNotifyInspector(boolean notifyInspector) {
        this.notifyInspector = notifyInspector;
    }

    public boolean isNotifyContractor() {
        return notifyContractor;
    }

    public void setNotifyContractor(boolean notifyContractor) {
        this.notifyContractor = notifyContractor;
    }

    public int getTotalCheck() {
        return totalCheck;
    }

    public int getTotalCompliance() {
        return totalCompliance;
    }

    public float getTotalScore() {
        return totalScore;
    }

    @Exclude
    public String getScoreRatioString() {
        // For example, 7 compliant out of 10 checked gives "7/10".
        return String.valueOf(totalCompliance) + "/" + String.valueOf(totalCheck);
    }

    public void setTotalScore(float totalScore) {
        this.totalScore = totalScore;
    }

    /**
     * A key not yet present gets a new InspectionChecklistSubfield inserted and the totals
     * recomputed, so this getter can change the map.
     */
    public InspectionChecklistSubfield getInspectionChecklistSubfield(String subfieldKey) {
        if (!inspectionChecklistSubfields.containsKey(subfieldKey)) {
            setInspectionChecklistSubfield(subfieldKey, new InspectionChecklistSubfield(subfieldKey));
        }
        return inspectionChecklistSubfields.get(subfieldKey);
    }

    /**
     * Returns the live map, so edits made through it skip updateScore and leave the totals stale
     * until the next setInspectionChecklistSubfield.
     */
    public HashMap<String, InspectionChecklistSubfield> getInspectionChecklistSubfields() {
        return inspectionChecklistSubfields;
    }

    /**
     * Copies entries into the existing map instance, so references already returned stay valid.
     * Totals are not recomputed here. Passing this object's own map empties it, because clear runs
     * before the copy.
     */
    public void setInspectionChecklistSubfiels(HashMap<String, InspectionChecklistSubfield> subfields) {
        this.inspectionChecklistSubfields.clear();

        for (String key : subfields.keySet()) {
            this.inspectionChecklistSubfields.put(key, subfields.get(key));
        }
    }

    public String getReportUrl() {
        return reportUrl;
    }

    public void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }

    public String getReportFilename() {
        return reportFilename;
    }

    public void setReportFilename(String reportFilename) {
        this.reportFilename = reportFilename;
    }

    public Date getReportDateGenerated() {
        return reportDateGenerated;
    }

    public void setReportDateGenerated(Date reportDateGenerated) {
        this.reportDateGenerated = reportDateGenerated;
    }

    public String getRectifiedReportUrl() {
        return rectifiedReportUrl;
    }

    public void setRectifiedReportUrl(String rectifiedReportUrl) {
        this.rectifiedReportUrl = rectifiedReportUrl;
    }

    public String getRectifiedReportFilename() {
        return rectifiedReportFilename;
    }

    public void setRectifiedReportFilename(String rectifiedReportFilename) {
        this.rectifiedReportFilename = rectifiedReportFilename;
    }

    public Date getRectifiedReportDateGenerated() {
        return rectifiedReportDateGenerated;
    }

    public void setRectifiedReportDateGenerated(Date rectifiedReportDateGenerated) {
        this.rectifiedReportDateGenerated = rectifiedReportDateGenerated;
    }

    @Exclude
    public HashMap<String, InspectionChecklistSubfield> getInspectionChecklistSubfieldMap() {
        return inspectionChecklistSubfields;
    }

    @Exclude
    public void setInspectionChecklistSubfield(String subfieldKey, InspectionChecklistSubfield subfield) {
        // A duplicate key replaces the earlier subfield, and the totals are then rebuilt from the
        // whole map.
        this.inspectionChecklistSubfields.put(subfieldKey, subfield);
        updateScore();
    }

    /**
     * Rebuilds all three totals from zero rather than adjusting them. For example, subfields with
     * compliance and checks of 3 of 4 and 2 of 6 sum to 5 of 10, giving a score of 50.0. With no
     * checks the score stays 0, which avoids dividing by zero.
     */
    @Exclude
    private void updateScore() {
        this.totalScore = 0;
        this.totalCompliance = 0;
        this.totalCheck = 0;

        for (String key : this.inspectionChecklistSubfields.keySet()) {
            this.totalCompliance += this.inspectionChecklistSubfields.get(key).getCompliance();
            this.totalCheck += this.inspectionChecklistSubfields.get(key).getTotalChecked();
        }

        if (this.totalCheck > 0) {
            this.totalScore = 100.0f * this.totalCompliance / (float) this.totalCheck;
        }
    }

    @Exclude
    private int getYearMonthFromDate(Date dateCreated) {
        // Formats the date as yyyyMM and parses it as an integer, giving year*100+month.
        return Integer.parseInt((String) DateFormat.format("yyyyMM", dateCreated));
    }

    public List<String> getReadAccessUsers() {
        return readAccessUsers;
    }

    @Exclude
    public ArrayList<String> getImageList() {
        // Collects images from every subfield into a new list in HashMap iteration order, so the
        // order is not by key and duplicates are kept.
        ArrayList<String> imageList = new ArrayList<>();

        for (InspectionChecklistSubfield subfield : this.inspectionChecklistSubfields.values()) {
            imageList.addAll(subfield.getImageList());
        }
        return imageList;
    }

    @Exclude
    public ArrayList<String> getRectifiedImageList() {
        // Collects rectified images the same way as getImageList, in the same unordered manner.
        ArrayList<String> imageList = new ArrayList<>();

        for (InspectionChecklistSubfield subfield : this.inspectionChecklistSubfields.values()) {
            imageList.addAll(subfield.getRectifiedImageList());
        }
        return imageList;
    }
}
