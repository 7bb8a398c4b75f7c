/*
 * Aggregates a checklist subfield's per-area statuses into a severity-weighted compliance score
 * and gathers their photo names. Each status contributes its compliance count and its
 * compliance-plus-noncompliance total. updateScore sums these across statusList and multiplies
 * both by severity, and it runs after each setStatus, addStatus, removeStatus and setSeverity, and
 * inside getStringScore. The class is also a Parcelable whose constructor reads fields in the same
 * order writeToParcel writes them, and Firestore skips the @Exclude members.
 */
package com.velritix.ehs.other.assessment;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.google.firebase.firestore.Exclude;

import java.util.ArrayList;
import java.util.List;

public class InspectionChecklistSubfield implements Parcelable
{
    private static final String TAG = InspectionChecklistSubfield.class.getSimpleName();
    public static int SEVERITY_MINOR = 1;
    public static int SEVERITY_SEVERE = 2;
    public static int SEVERITY_CRITICAL = 3;
    /**
     * Maps each severity level to its display label; getSeverityString returns null for any value
     * not appended here, such as the 0 the no-argument constructor leaves in severity.
     */
    @Exclude
    private static final SparseArray<String> severityString = new SparseArray<>();

    static
    {
        severityString.append(SEVERITY_MINOR, "Minor");
        severityString.append(SEVERITY_SEVERE, "Severe");
        severityString.append(SEVERITY_CRITICAL, "Critical");
    }

    private String subfieldId;
    /**
     * Initialized here so the Parcel constructor's readList has a list to append into, and so
     * addStatus works on a default-constructed instance.
     */
    private List<InspectionChecklistSubfieldStatus> statusList = new ArrayList<>();
    private String controlMeasures;
    /**
     * Cached, severity-weighted sums that only updateScore recalculates, so values given through
     * setCompliance or setTotalChecked last only until the next list or severity change.
     */
    private int compliance;
    private int totalCheck;
    private int severity;

    /**
     * Leaves severity at 0, so until setSeverity is called every recomputed score is 0/0.
     */
    public InspectionChecklistSubfield()
    {
    }

    /**
     * Reads in the same order writeToParcel writes; changing one without the other misaligns every
     * later field.
     */
    private InspectionChecklistSubfield(Parcel in)
    {
        subfieldId = in.readString();
        in.readList(statusList, InspectionChecklistSubfieldStatus.class.getClassLoader());
        controlMeasures = in.readString();
        compliance = in.readInt();
        totalCheck = in.readInt();
        severity = in.readInt();
    }


    public InspectionChecklistSubfield(String subfieldId)
    {
        this.subfieldId = subfieldId;
        this.controlMeasures = null;
        this.compliance = 0;
        this.totalCheck = 0;
        // New subfields start at minor weight, a multiplier of 1, so their scores equal the raw
        // sums.
        this.severity = SEVERITY_MINOR;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(subfieldId);
        dest.writeList(statusList);
        dest.writeString(controlMeasures);
        dest.writeInt(compliance);
        dest.writeInt(totalCheck);
        dest.writeInt(severity);
    }

    public static final Creator<InspectionChecklistSubfield> CREATOR = new Creator<InspectionChecklistSubfield>()
    {
        @Override
        public InspectionChecklistSubfield createFromParcel(Parcel in)
        {
            return new InspectionChecklistSubfield(in);
        }

        @Override
        public InspectionChecklistSubfield[] newArray(int size)
        {
            return new InspectionChecklistSubfield[size];
        }
    };

    @Override
    @Exclude
    public String toString()
    {
        return subfieldId;
    }

    @Exclude
    public String getStringScore()
    {
        // Recomputes first, so the text reflects the current status list even if the fields were
        // set directly.
        updateScore();
        return compliance + "/" + totalCheck;
    }

    @Exclude
    public boolean hasNonCompliance()
    {
        // Compares the cached values without recomputing; with a positive severity, any status
        // that has a nonzero noncompliance count makes totalCheck exceed compliance.
        return compliance != totalCheck;
    }

    @Exclude
    public String getDebugInfo()
    {
        return subfieldId + ": statusCount: " + statusList.size() + " score: " + compliance + "/" + totalCheck;
    }

    /**
     * For example, statuses with 3 compliant and 1 noncompliant and with 2 and 2 give sums of 5
     * and 8, and at severity 2 the stored score becomes 10/20.
     */
    @Exclude
    private void updateScore()
    {
        compliance = 0;
        totalCheck = 0;
        for (int i = 0; i < statusList.size(); i++)
        {
            compliance += statusList.get(i).getCompliance();
            totalCheck += statusList.get(i).getTotalCheck();
        }

        compliance *= severity;
        totalCheck *= severity;
    }

    /*
        getter setter
     */

    public String getSubfieldId()
    {
        return subfieldId;
    }

    public void setSubfieldId(String subfieldId)
    {
        this.subfieldId = subfieldId;
    }

    public List<InspectionChecklistSubfieldStatus> getStatusList()
    {
        return statusList;
    }

    public InspectionChecklistSubfieldStatus getStatus(int i)
    {
        // An index at or past the end yields null rather than an exception.
        if (i < statusList.size())
            return statusList.get(i);

        return null;
    }

    public void setStatus(int index, InspectionChecklistSubfieldStatus subfieldStatus)
    {
        // An index at or past the end is ignored, leaving the list and the score unchanged; this
        // method never grows the list.
        if (index >= statusList.size())
        {
            return;
        }

        statusList.set(index, subfieldStatus);
        updateScore();
    }

    @Exclude
    public void addStatus(InspectionChecklistSubfieldStatus subfieldStatus)
    {
        statusList.add(subfieldStatus);
        updateScore();
    }

    @Exclude
    public void removeStatus(int index)
    {
        // List.remove(int) throws for an index outside the list, and in that case the score is not
        // recomputed.
        statusList.remove(index);
        updateScore();
    }

    public String getControlMeasures()
    {
        return controlMeasures;
    }

    public void setControlMeasures(String controlMeasures)
    {
        this.controlMeasures = controlMeasures;
    }

    public int getCompliance()
    {
        return compliance;
    }

    public void setCompliance(int compliance)
    {
        this.compliance = compliance;
    }

    public int getTotalChecked()
    {
        return totalCheck;
    }

    public void setTotalChecked(int totalChecked)
    {
        this.totalCheck = totalChecked;
    }

    public int getSeverity()
    {
        return severity;
    }

    public void setSeverity(int severity)
    {
        this.severity = severity;
        updateScore();
    }

    @Exclude
    public boolean hasRectifiedImage()
    {
        // Stops at the first status that reports a rectified image; an empty list gives false.
        boolean hasRectifiedImage = false;
        for (InspectionChecklistSubfieldStatus subfieldStatus : statusList)
        {
            if (subfieldStatus.hasRectifiedImage())
            {
                hasRectifiedImage = true;
                break;
            }
        }

        return hasRectifiedImage;
    }

    @Exclude
    public String getSeverityString()
    {
        return severityString.get(severity);
    }

    @Exclude
    public ArrayList<String> getImageList()
    {
        // Concatenates each status's filtered names in list order, keeping duplicates across
        // statuses.
        ArrayList<String> result = new ArrayList<>();

        for(InspectionChecklistSubfieldStatus status : statusList)
        {
            result.addAll(status.getImageList());
        }

        return result;
    }

    @Exclude
    public ArrayList<String> getRectifiedImageList()
    {
        ArrayList<String> result = new ArrayList<>();

        for(InspectionChecklistSubfieldStatus status : statusList)
        {
            result.addAll(status.getRectifiedImageList());
        }

        return result;
    }
}
