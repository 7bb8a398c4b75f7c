/*
 * Models one checklist subfield from an inspection template: its labels and reference texts, plus
 * an optional InspectionChecklistSubfield that holds the recorded result. Most result methods
 * forward to that object and reach statuses by index and images by status and image index, so they
 * need it to be present. getStringScore and getDebugInfo instead fall back to "0/0" and "NA" when
 * it is null. As a Parcelable, the class writes eight strings and then the nested object, and the
 * private Parcel constructor reads them back in exactly that order.
 */
package com.velritix.ehs.other.assessment;

import android.os.Parcel;
import android.os.Parcelable;

public class TemplateChecklistSubfield implements Parcelable {

    private static final String TAG = TemplateChecklistSubfield.class.getSimpleName();
    private String inspectionId;
    private String fieldLabel;
    private String subfieldLabel;
    private String actReg;
    private String guides;
    private String requirements;
    private String actions;
    private String checklist;
    /**
     * May be null, which hasInspectionChecklistSubfield checks. It is set in the constructor, from
     * a parcel, or through setInspectionChecklistSubfield.
     */
    private InspectionChecklistSubfield inspectionChecklistSubfield;

    // Creator
    public static final Parcelable.Creator<TemplateChecklistSubfield> CREATOR = new Parcelable.Creator<TemplateChecklistSubfield>() {
        public TemplateChecklistSubfield createFromParcel(Parcel source) {
            return new TemplateChecklistSubfield(source);
        }

        public TemplateChecklistSubfield[] newArray(int size) {
            return new TemplateChecklistSubfield[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    // Parcel
    public void writeToParcel(Parcel in_out, int flags) {
        // checklist is written before actReg, following the constructor's parameter order rather
        // than the field declaration order. The Parcel constructor reads in this same order.
        in_out.writeString(inspectionId);
        in_out.writeString(fieldLabel);
        in_out.writeString(subfieldLabel);
        in_out.writeString(checklist);
        in_out.writeString(actReg);
        in_out.writeString(guides);
        in_out.writeString(requirements);
        in_out.writeString(actions);
        // readParcelable rebuilds the nested object with InspectionChecklistSubfield's class
        // loader, and a null written here comes back as null.
        in_out.writeParcelable(inspectionChecklistSubfield, 0);
    }

    public TemplateChecklistSubfield(String inspectionId, String fieldLabel, String subfieldLabel, String checklist,
                                     String actReg, String guides, String requirements, String actions,
                                     InspectionChecklistSubfield inspectionChecklistSubfield) {
        this.inspectionId = inspectionId;
        this.fieldLabel = fieldLabel;
        this.subfieldLabel = subfieldLabel;
        this.checklist = checklist;
        this.actReg = actReg;
        this.guides = guides;
        this.requirements = requirements;
        this.actions = actions;
        this.inspectionChecklistSubfield = inspectionChecklistSubfield;
    }

    private TemplateChecklistSubfield(Parcel in) {
        this.inspectionId = in.readString();
        this.fieldLabel = in.readString();
        this.subfieldLabel = in.readString();
        this.checklist = in.readString();
        this.actReg = in.readString();
        this.guides = in.readString();
        this.requirements = in.readString();
        this.actions = in.readString();
        this.inspectionChecklistSubfield = in.readParcelable(InspectionChecklistSubfield.class.getClassLoader());
    }

    public boolean hasInspectionChecklistSubfield() {
        return inspectionChecklistSubfield!=null;
    }

    @Override
    public String toString() {
        // Used as the row description in InspectionSubfieldListRecycleViewAdapter. For example,
        // subfield "Exits" with checklist "Clear" gives "Exits - Clear", and a null part prints as
        // "null".
        return subfieldLabel + " - " + checklist;
    }

    public String getInspectionId() {
        return inspectionId;
    }

    public String getInspectionIdHead() {
        // Returns at most the first ten characters: "ABCDEFGHIJKL" gives "ABCDEFGHIJ", while a
        // shorter id such as "ABC" is returned whole. inspectionId must not be null.
        return inspectionId.substring(0, Math.min(inspectionId.length(), 10));
    }

    public void setInspectionId(String value) {
        inspectionId = value;
    }

    public String getStringFieldLabel() {
        return fieldLabel;
    }

    public String getStringSubfieldLabel() {
        return subfieldLabel;
    }

    public String getStringChecklist() {
        return checklist;
    }

    public String getStringActReg() {
        return actReg;
    }

    public String getStringGuides() {
        return guides;
    }

    public String getStringRequirements() {
        return requirements;
    }

    public String getStringActions() {
        return actions;
    }

    public String getStringScore() {
        // This is the default when there is no InspectionChecklistSubfield.
        String result = "0/0";
        if(inspectionChecklistSubfield!=null) {
            result = inspectionChecklistSubfield.getStringScore();
        }
        return result;
    }

    public InspectionChecklistSubfield getInspectionChecklistSubfield() {
        return inspectionChecklistSubfield;
    }

    public void setInspectionChecklistSubfield(InspectionChecklistSubfield inspectionChecklistSubfield) {
        this.inspectionChecklistSubfield = inspectionChecklistSubfield;
    }

    /**
     * This method and the status, image and result methods below call the nested object directly,
     * so callers should check hasInspectionChecklistSubfield first. The accepted index ranges are
     * those of InspectionChecklistSubfield and its statuses.
     */
    public void addInspectionChecklistSubfieldStatus(InspectionChecklistSubfieldStatus inspectionChecklistSubfieldStatus) {
        inspectionChecklistSubfield.addStatus(inspectionChecklistSubfieldStatus);
    }

    public void removeInspectionChecklistSubfieldStatus(int inspectionChecklistSubfieldStatusIndex) {
        inspectionChecklistSubfield.removeStatus(inspectionChecklistSubfieldStatusIndex);
    }

    public void setInspectionChecklistSubfieldStatus(int statusIndex, InspectionChecklistSubfieldStatus inspectionChecklistSubfieldStatus) {
        inspectionChecklistSubfield.setStatus(statusIndex, inspectionChecklistSubfieldStatus);
    }

    public int addInspectionChecklistSubfieldStatusImage(int statusIndex, InspectionChecklistSubfieldStatusImage inspectionChecklistSubfieldStatusImage) {
        return inspectionChecklistSubfield.getStatus(statusIndex).addImage(inspectionChecklistSubfieldStatusImage);
    }

    public void removeInspectionChecklistSubfieldStatusImage(int statusIndex, int imageIndex) {
        inspectionChecklistSubfield.getStatus(statusIndex).removeImage(imageIndex);
    }

    public InspectionChecklistSubfieldStatusImage getInspectionChecklistSubfieldStatusImage(int statusIndex, int imageIndex) {
        return inspectionChecklistSubfield.getStatus(statusIndex).getImage(imageIndex);
    }

    public void setInspectionChecklistSubfieldStatusImage(int statusIndex, int imageIndex, InspectionChecklistSubfieldStatusImage inspectionChecklistSubfieldStatusImage) {
        inspectionChecklistSubfield.getStatus(statusIndex).setImage(imageIndex, inspectionChecklistSubfieldStatusImage);
    }

    public void addInspectionChecklistSubfieldStatusRectifiedImage(int statusIndex, int imageIndex, String rectifiedImageName) {
        // Forwards to setImageRectified on the status at statusIndex, pairing rectifiedImageName
        // with the image at imageIndex.
        inspectionChecklistSubfield.getStatus(statusIndex).setImageRectified(imageIndex, rectifiedImageName);
    }

    public void removeInspectionChecklistSubfieldStatusRectifiedImage(int statusIndex, int imageIndex) {
        inspectionChecklistSubfield.getStatus(statusIndex).removeImageRectified(imageIndex);
    }

    public String getControlMeasures() {
        return inspectionChecklistSubfield.getControlMeasures();
    }

    public void setControlMeasures(String value) {
        inspectionChecklistSubfield.setControlMeasures(value);
    }

    /**
     * InspectionSubfieldListRecycleViewAdapter reads this to pick the severity badge, comparing it
     * against InspectionChecklistSubfield's SEVERITY_ constants.
     */
    public int getSeverity() {
        return inspectionChecklistSubfield.getSeverity();
    }

    public int getCompliance() {
        return inspectionChecklistSubfield.getCompliance();
    }

    public int getTotalChecked() {
        return inspectionChecklistSubfield.getTotalChecked();
    }

    public boolean hasRectifiedImage() {
        return inspectionChecklistSubfield.hasRectifiedImage();
    }

    public String getDebugInfo() {
        // "NA" is returned when there is no result object, and otherwise that object's own debug
        // text.
        String s = "NA";
        if(inspectionChecklistSubfield!=null) {
            s = inspectionChecklistSubfield.getDebugInfo();
        }
        return s;
    }
}
