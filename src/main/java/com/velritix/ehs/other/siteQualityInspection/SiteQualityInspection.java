/*
 * Holds one site quality inspection record that travels between Android components as a Parcelable
 * and maps to and from Firestore documents through its getters and setters, while @Exclude keeps
 * helper methods out of the stored fields. Its status runs from in progress through inspected and
 * rectified to closed, and setStatus stamps or clears the matching stage dates as it changes.
 * Checklist subfields and zones live in maps keyed by name or id, and the helpers that summarise
 * subfield state, image names and zone names all read those maps. writeToParcel and the Parcel
 * constructor must write and read the same fields in the same order.
 */
package com.velritix.ehs.other.siteQualityInspection;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import com.google.firebase.firestore.Exclude;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Comparable orders inspections newest first by creation date, so sorting a list puts the latest
 * record at the top.
 */
public class SiteQualityInspection implements Parcelable, Comparable<SiteQualityInspection> {

    private final static String TAG = SiteQualityInspection.class.getSimpleName();

    // SQ Inspection status enum
    public static int SQ_INSPECTION_STATUS_IN_PROGRESS = 0;
    public static int SQ_INSPECTION_STATUS_INSPECTED = 1;
	public static int SQ_INSPECTION_STATUS_RECTIFIED = 2;
	public static int SQ_INSPECTION_STATUS_CLOSED = 3;

	public static String SQ_INSPECTION_STATUS_IN_PROGRESS_STRING = "In progress";
	public static String SQ_INSPECTION_STATUS_INSPECTED_STRING = "Inspected";
	public static String SQ_INSPECTION_STATUS_RECTIFIED_STRING = "Rectified";
	public static String SQ_INSPECTION_STATUS_CLOSED_STRING = "Closed";

    /**
     * Indexed directly by status code in getStatusString, so entry i must be the label for code i;
     * for example status 2 reads entry 2, Rectified, and reordering either the array or the codes
     * breaks every label.
     */
    public static String[] arraySQInspectionStatus = {
        SQ_INSPECTION_STATUS_IN_PROGRESS_STRING,
        SQ_INSPECTION_STATUS_INSPECTED_STRING,
        SQ_INSPECTION_STATUS_RECTIFIED_STRING,
        SQ_INSPECTION_STATUS_CLOSED_STRING
    };

    // private fields
    private String id;
	private String checklistTradeName;
    private String checklistTradeId;
    private String checklistTemplateId;
    private String checklistName;
    private String townshipName;
    private String townshipId;
    private String projectName;
    private String projectId;
	private String areaName;
	private String areaId;
	private String blockName;
	private String blockId;
    /**
     * Year and month of dateCreated packed as an integer by getYearMonthFromDate; the no-argument
     * constructor and setDateCreated keep it in step, while setRfiMonthYear can set it on its own.
     */
    private int rfiMonthYear;
    private Date dateCreated;
    private Date dateSubmitted;
    private Date dateRectified;
    private Date dateClosed;
    /**
     * Holds one of the four status codes; setStatus keeps the stage dates consistent with it,
     * while updateStatus changes it without touching any date.
     */
    private int status;
    private String contractorCompanyId;
    private String contractorCompanyName;
    private String creatorName;
    private String creatorId;
    private String inspectorId;
    private String inspectorName;
    /**
     * Keyed by subfield name; the map is created here so the Parcel constructor and the copying
     * setter can fill the same object in place.
     */
    private HashMap<String, RFIChecklistSubfield> rfiChecklistSubfields = new HashMap<>();
	private HashMap<String, Zone> zones = new HashMap<>();
    /**
     * Both access lists are created once and only refilled by their setters, so a list returned by
     * a getter keeps seeing later updates.
     */
    private List<String> readAccessUsers = new ArrayList<>();
    private List<String> writeAccessUsers = new ArrayList<>();
    private String reportUrl;
    private String reportFilename;
    private Date reportDateGenerated;
    private String rectifiedReportUrl;
    private String rectifiedReportFilename;
    private Date rectifiedReportDateGenerated;
    private boolean notifyInspector;
    private boolean notifyContractor; // flag to notify contractor

    /**
     * Excluded from Firestore and never written to the Parcel, so it is null after unparcelling;
     * it holds the names found by the last checkAllSubfieldStatusSet call.
     */
    @Exclude
	private String unsetSubfields;

    // empty constructor
    public SiteQualityInspection() {
		id = null;
		checklistTradeName = null;
        checklistTradeId = null;
        checklistTemplateId = null;
        checklistName = null;
        townshipName = null;
        townshipId = null;
        projectName = null;
        projectId = null;
		areaName = null;
		areaId = null;
		blockName = null;
		blockId = null;
        // Creation time is now, and rfiMonthYear is derived from it at once so the two agree from
        // the start.
        dateCreated = new Date();
        rfiMonthYear = getYearMonthFromDate(dateCreated);
        dateSubmitted = null;
        dateRectified = null;
        dateClosed = null;
        // A new record starts in progress with no submitted, rectified or closed date.
        status = SQ_INSPECTION_STATUS_IN_PROGRESS;
        contractorCompanyId = null;
        contractorCompanyName = null;
        creatorName = null;
        creatorId = null;
        inspectorId = null;
        inspectorName = null;
        reportUrl = null;
        reportFilename = null;
        reportDateGenerated = null;
        rectifiedReportUrl = null;
        rectifiedReportFilename = null;
        rectifiedReportDateGenerated = null;
        notifyInspector = false;
        notifyContractor = false;
        unsetSubfields = null;
    }

    // private initialisation from parcel
    private SiteQualityInspection(Parcel in) {

        // Field initialisers have already created the empty maps and lists before this body runs,
        // which readMap and readList then fill in place.
        notifyInspector = false;
        notifyContractor = false;
        unsetSubfields = null;

        // Reads must follow exactly the order used by writeToParcel; swapping two reads of the
        // same type would not fail but would put values into the wrong fields.
        id = in.readString();
		checklistTradeName = in.readString();
		checklistTradeId = in.readString();
        checklistTemplateId = in.readString();
        checklistName = in.readString();
        townshipName = in.readString();
        townshipId = in.readString();
        projectName = in.readString();
        projectId = in.readString();
		areaName = in.readString();
		areaId = in.readString();
		blockName = in.readString();
		blockId = in.readString();
        rfiMonthYear = in.readInt();
        // Dates travel as Serializable objects, so a null date written on one side reads back as
        // null here.
        dateCreated = (Date)in.readSerializable();
        dateSubmitted = (Date)in.readSerializable();
        dateRectified = (Date)in.readSerializable();
        dateClosed = (Date)in.readSerializable();
        status = in.readInt();
        contractorCompanyId = in.readString();
        contractorCompanyName = in.readString();
        creatorName = in.readString();
        creatorId = in.readString();
        inspectorId = in.readString();
        inspectorName = in.readString();
        // The class loaders let the Parcel rebuild the RFIChecklistSubfield and Zone values held
        // in the maps.
        in.readMap(rfiChecklistSubfields, RFIChecklistSubfield.class.getClassLoader());
		in.readMap(zones, Zone.class.getClassLoader());
	    in.readList(readAccessUsers, String.class.getClassLoader());
        in.readList(writeAccessUsers, String.class.getClassLoader());
        reportUrl = in.readString();
        reportFilename = in.readString();
        reportDateGenerated = (Date)in.readSerializable();
        rectifiedReportUrl = in.readString();
        rectifiedReportFilename = in.readString();
        rectifiedReportDateGenerated = (Date)in.readSerializable();
        // Booleans were written as 1 or 0, so any value other than 1 reads as false.
        notifyInspector = (in.readInt() == 1);
        notifyContractor = (in.readInt() == 1);
    }

    @Override
    public int compareTo(SiteQualityInspection sqInspection) {

        // handle null createdDate
        if (sqInspection.getDateCreated() == null) return -1;
        // A missing date on the other record puts this one first; a missing date here puts this
        // one after.
        if (dateCreated == null) return 1;

		// sort the list by descending date created
		return sqInspection.getDateCreated().compareTo(dateCreated);
	}

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are zero.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Writes every field except unsetSubfields in a fixed order that the Parcel constructor
        // reads back; a new field must be added at the same position in both places.
        dest.writeString(id);
		dest.writeString(checklistTradeName);
		dest.writeString(checklistTradeId);
        dest.writeString(checklistTemplateId);
        dest.writeString(checklistName);
        dest.writeString(townshipName);
        dest.writeString(townshipId);
        dest.writeString(projectName);
        dest.writeString(projectId);
		dest.writeString(areaName);
		dest.writeString(areaId);
		dest.writeString(blockName);
		dest.writeString(blockId);
        dest.writeInt(rfiMonthYear);
        dest.writeSerializable(dateCreated);
        dest.writeSerializable(dateSubmitted);
        dest.writeSerializable(dateRectified);
        dest.writeSerializable(dateClosed);
        dest.writeInt(status);
        dest.writeString(contractorCompanyId);
        dest.writeString(contractorCompanyName);
        dest.writeString(creatorName);
        dest.writeString(creatorId);
        dest.writeString(inspectorId);
        dest.writeString(inspectorName);
        dest.writeMap(rfiChecklistSubfields);
		dest.writeMap(zones);
		dest.writeList(readAccessUsers);
        dest.writeList(writeAccessUsers);
        dest.writeString(reportUrl);
        dest.writeString(reportFilename);
        dest.writeSerializable(reportDateGenerated);
        dest.writeString(rectifiedReportUrl);
        dest.writeString(rectifiedReportFilename);
        dest.writeSerializable(rectifiedReportDateGenerated);
        // Booleans are written as 1 or 0 because they are read back by comparing an int with 1.
        dest.writeInt((notifyInspector) ? 1 : 0);
        dest.writeInt((notifyContractor) ? 1 : 0);
    }

    // getters and setters for private fields
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Exclude //Firestore will ignore this getter method
    public String getIdHead(){
        // Returns at most the first ten characters; an id of four characters comes back whole
        // because Math.min caps the end index at the length.
        return id.substring(0, Math.min(id.length(), 10));
    }

    public String getChecklistTradeName() {
        // Returns the trade name with surrounding whitespace removed, while toString and
        // getChecklistTradeNameShort use the stored value as is.
        return checklistTradeName.trim();
    }

    public void setChecklistTradeName(String checklistTradeName) {
        this.checklistTradeName = checklistTradeName;
    }

    @Exclude //Firestore will ignore this getter method
    public String getChecklistTradeNameShort(){

        // Gives a one-character label: X when the trade name is null or empty, otherwise its first
        // character, so a name beginning with P yields P.
        return (checklistTradeName == null) ? "X":
                (checklistTradeName.isEmpty()) ? "X":
                        checklistTradeName.substring(0,1);
    }

    public String getChecklistTradeId() {
		return checklistTradeId;
	}

	public void setChecklistTradeId(String checklistTradeId) {
		this.checklistTradeId = checklistTradeId;
	}

    public String getChecklistTemplateId() {
        return checklistTemplateId;
    }

    public void setChecklistTemplateId(String checklistTemplateId) {
        this.checklistTemplateId = checklistTemplateId;
    }

    public String getChecklistName() {
        return checklistName;
    }

    public void setChecklistName(String checklistName) {
        this.checklistName = checklistName;
    }

    public String getTownshipName() {
        return townshipName;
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
        return projectName;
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

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public String getAreaId() {
		return areaId;
	}

	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}

	public String getBlockName() {
		return blockName;
	}

	public void setBlockName(String blockName) {
		this.blockName = blockName;
	}

	public String getBlockId() {
		return blockId;
	}

	public void setBlockId(String blockId) {
		this.blockId = blockId;
	}

	public int getRfiMonthYear() {
		return rfiMonthYear;
	}

	public void setRfiMonthYear(int rfiMonthYear) {
		// Sets the packed value directly; a later setDateCreated call recomputes and overwrites
		// it.
		this.rfiMonthYear = rfiMonthYear;
	}

    public Date getDateCreated() {
		return dateCreated;
	}

	// remember to update RFI month/year
	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
		// Recomputes the packed year-month so it matches the new creation date.
		this.rfiMonthYear = getYearMonthFromDate(this.dateCreated);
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

    public int getStatus() {
        return status;
    }

    // update status and other fields as appropriate
    public void setStatus(int status) {

		// check current status in range
		if (this.status < SQ_INSPECTION_STATUS_IN_PROGRESS || this.status > SQ_INSPECTION_STATUS_CLOSED) {
			this.status = SQ_INSPECTION_STATUS_IN_PROGRESS;
		} else {
			this.status = status;
		}

		// update dates accordingly: a stage entered now is stamped, while a date read back from a
		// stored document (set before status) is kept; a re-inspection after rectification restamps
		if (this.status == SQ_INSPECTION_STATUS_IN_PROGRESS) {
			// Back in progress: every stage date is cleared so nothing from a later stage lingers.
			this.dateSubmitted = null;
			this.dateRectified = null;
			this.dateClosed = null;
		} else if (this.status == SQ_INSPECTION_STATUS_INSPECTED) {
			// Traced: a record read back with dateSubmitted set and dateRectified null keeps its
			// submitted date; one that had been rectified gets a fresh submitted date, and the
			// rectified date is then cleared on the next line.
			if (this.dateSubmitted == null || this.dateRectified != null) this.dateSubmitted = new Date();
			this.dateRectified = null;
			this.dateClosed = null;
		} else if (this.status == SQ_INSPECTION_STATUS_RECTIFIED) {
			// Stamps the rectified date only when it is empty, leaves the submitted date untouched
			// and clears any closed date.
			if (this.dateRectified == null) this.dateRectified = new Date();
			this.dateClosed = null;
		} else if (this.status == SQ_INSPECTION_STATUS_CLOSED) {
			// Closing keeps all earlier stage dates and only adds the closed date when it is
			// missing.
			if (this.dateClosed == null) this.dateClosed = new Date();
		}
    }

	@Exclude //Firestore will ignore this getter method
	public String getStatusString() {

    	// guard unassigned status
    	if (status < SQ_INSPECTION_STATUS_IN_PROGRESS || status > SQ_INSPECTION_STATUS_CLOSED) {
    		// Guards the array index below, so any code outside 0 to 3 yields the word Error
    		// instead of an exception.
    		return "Error";
		}

		return arraySQInspectionStatus[status];
	}

	@Exclude
    public void updateStatus(int status) {

		// only update when current status is in control range
		if (this.status < SQ_INSPECTION_STATUS_IN_PROGRESS || this.status > SQ_INSPECTION_STATUS_CLOSED) {
			return;
		}

		// Unlike setStatus, this changes only the code and leaves every date as it is; the new
		// value is stored as given.
		this.status = status;
	}

    public String getContractorCompanyId() {
        return contractorCompanyId;
    }

    public void setContractorCompanyId(String contractorCompanyId) {
        this.contractorCompanyId = contractorCompanyId;
    }

    public String getContractorCompanyName() {
        return contractorCompanyName;
    }

    public void setContractorCompanyName(String contractorCompanyName){
        this.contractorCompanyName = contractorCompanyName;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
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

    public HashMap<String, RFIChecklistSubfield> getRfiChecklistSubfields() {
		return rfiChecklistSubfields;
	}

	public void setRfiChecklistSubfields(HashMap<String, RFIChecklistSubfield> rfiChecklistSubfields) {
		// Copies the entries into the existing map, replacing its previous contents, so a map
		// obtained earlier from the getter reflects the new entries.
		this.rfiChecklistSubfields.clear();
		for (String key : rfiChecklistSubfields.keySet()) {
			this.rfiChecklistSubfields.put(key, rfiChecklistSubfields.get(key));
		}
	}

	@Exclude
	public RFIChecklistSubfield getRfiChecklistSubfieldItem(String key) {
    	// Returns null when no subfield is stored under that key.
    	if (this.rfiChecklistSubfields.containsKey(key)) {
			return this.rfiChecklistSubfields.get(key);
		}
		return null;
	}

	@Exclude
    public void addRfiChecklistSubfields(String key) {
    	// Creates an empty subfield only for a new key, so an existing entry and its state are
    	// never replaced.
    	if (!this.rfiChecklistSubfields.containsKey(key)) {
			this.rfiChecklistSubfields.put(key, new RFIChecklistSubfield());
		}
	}

    @Exclude
    public void setRfiChecklistSubfieldStatus(String subFieldName, int status) {
        // Creates the subfield on demand, so setting a status on an unknown name adds that name
        // instead of failing on the lookup below.
        if (!this.rfiChecklistSubfields.containsKey(subFieldName)) {
            this.rfiChecklistSubfields.put(subFieldName, new RFIChecklistSubfield());
        }
        this.rfiChecklistSubfields.get(subFieldName).setStatus(status);
    }

	@Exclude
	public void setRfiChecklistSubfield(String subFieldName, RFIChecklistSubfield item) {
    	// Unlike addRfiChecklistSubfields, this replaces any entry already stored under that name.
    	this.rfiChecklistSubfields.put(subFieldName, item);
	}

	@Exclude
	public boolean checkAllSubfieldStatusSet() {

		// Collects the names of subfields whose status is still unset into a comma-separated
		// string; for example unset subfields A and C give A, C and a false result, in HashMap
		// iteration order. An empty map returns true with an empty string.
		StringBuilder sb = new StringBuilder("");
		String separator = "";
		boolean bAllSet = true;
		for (Map.Entry<String, RFIChecklistSubfield> entry : this.rfiChecklistSubfields.entrySet()) {
			if (entry.getValue().getStatus() == RFIChecklistSubfield.RFI_CHECKLIST_SUBFIELD_STATUS_UNSET) {
				sb.append(separator);
				sb.append(entry.getKey());
				// The separator becomes a comma only after the first name, so the string never
				// starts with one.
				separator = ", ";
				bAllSet = false;
			}
		}

		// Stored even when nothing is unset, so after any check getUnsetSubfields returns an empty
		// string rather than null.
		unsetSubfields = sb.toString();

		return bAllSet;
	}

	@Exclude
	public String getUnsetSubfields() {
		// Reflects only the most recent checkAllSubfieldStatusSet call and stays null until one is
		// made.
		return unsetSubfields;
	}

    public void setZones(HashMap<String, Zone> zones) {
		// Copies the entries into the existing map, replacing what was there, so a map obtained
		// earlier from getZones stays current.
		this.zones.clear();
		for (String key : zones.keySet() ) {
			this.zones.put(key, zones.get(key));
		}
    }

    public HashMap<String, Zone> getZones() {
		return zones;
	}

	@Exclude
	public String getZonesString() {
    	// Joins zone names with a comma and a space; the order follows HashMap iteration, not the
    	// order zones were added, and no zones give an empty string.
    	StringBuilder sb = new StringBuilder("");
    	boolean first = true;
		for (Zone zone: this.zones.values()) {
			if (!first) sb.append(", ");
			sb.append(zone.getZoneName());
			first = false;
		}
    	return sb.toString();
	}

	@Exclude
	public void addZone(String zoneId, Zone zone) {
    	// Replaces any zone already stored under the same id.
    	this.zones.put(zoneId, zone);
	}

    @Override
    public String toString() {
        // Joins township, project, block, trade and checklist names with the numeric status using
        // slashes; a null field prints as null.
        return this.townshipName + "/" + this.projectName + "/" + this.blockName + "/" + this.checklistTradeName + "/" + this.checklistName + "/" + this.status;
    }

    public List<String> getReadAccessUsers() {
        return readAccessUsers;
    }

    public void setReadAccessUsers(List<String> readAccessUsers) {
        // Refills the existing list instead of swapping it, so earlier references from the getter
        // see the new users.
        this.readAccessUsers.clear();
        this.readAccessUsers.addAll(readAccessUsers);
    }

    public List<String> getWriteAccessUsers() {
        return writeAccessUsers;
    }

    public void setWriteAccessUsers(List<String> writeAccessUsers) {
        // Refills the existing list in the same way as the read access setter.
        this.writeAccessUsers.clear();
        this.writeAccessUsers.addAll(writeAccessUsers);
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
    private int getYearMonthFromDate(Date date) {
        // Formats the date as a four-digit year followed by a two-digit month and parses that as
        // an int, so the result equals year times 100 plus month and later months always give
        // larger values.
        CharSequence s = DateFormat.format("yyyyMM",date);
        return Integer.parseInt(s.toString());
    }

    // determine if any subfields contain missing rectified images
    @Exclude
    public boolean hasMissingRectifiedImages() {
        // Returns true as soon as one subfield reports a missing rectified image; an empty map
        // gives false.
        for (RFIChecklistSubfield subfield : this.rfiChecklistSubfields.values()) {
            if (subfield.hasMissingRectifiedImages()) return true;
        }
        return false;
    }

    // determine if any subfields contain rejected rectified images
    @Exclude
    public boolean hasRejectedRectifiedImages() {
        // Same early-exit scan, looking for any subfield with a rejected rectified image.
        for (RFIChecklistSubfield subfield : this.rfiChecklistSubfields.values()) {
            if (subfield.hasRejectedRectifiedImages()) return true;
        }
        return false;
    }

    // determine if any subfields contain edits
    @Exclude
    public boolean isEditted() {
        // Returns true when any single subfield reports an edit; an empty map gives false.
        for (RFIChecklistSubfield subfield : this.rfiChecklistSubfields.values()) {
            if (subfield.isEditted()) return true;
        }
        return false;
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

    @Exclude
    public ArrayList<String> getImageList(){
        // Gathers every non-null original image name across all subfields; duplicates are kept and
        // the order follows map iteration.
        ArrayList<String> list = new ArrayList<>();

        for (RFIChecklistSubfield item : getRfiChecklistSubfields().values()){
            for(RFIChecklistImage image : item.getImages().values()){
                if(image.getImageName() != null){
                    list.add(image.getImageName());
                }
            }
        }

        return list;
    }

    @Exclude
    public ArrayList<String> getRectifiedImageList(){
        // Same walk as getImageList but collects rectified image names, skipping images that have
        // none.
        ArrayList<String> list = new ArrayList<>();

        for (RFIChecklistSubfield item : getRfiChecklistSubfields().values()){
            for(RFIChecklistImage image : item.getImages().values()){
                if(image.getRectifiedImageName() != null){
                    list.add(image.getRectifiedImageName());
                }
            }
        }

        return list;
    }

    // creation of parcelable
    public static final Creator<SiteQualityInspection> CREATOR = new Creator<SiteQualityInspection>() {
        // Android calls this through CREATOR to rebuild an instance via the private Parcel
        // constructor.
        @Override
        public SiteQualityInspection createFromParcel(Parcel in) {
            return new SiteQualityInspection(in);
        }
        @Override
        public SiteQualityInspection[] newArray(int size) {
            // Only allocates the array; every slot starts as null.
            return new SiteQualityInspection[size];
        }
    };
}
