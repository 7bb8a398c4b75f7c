/*
 * Records one inspection photo and its review: who took it and when, whether it is acceptable, a
 * remark, and markers drawn over it (one ellipse plus lists of arrows, tick points and cross
 * points). It also records an optional rectified replacement photo with its own creator and
 * approval trail. It is a Firestore-mapped bean and a Parcelable, and every field, including the
 * Firestore-excluded imageKey, goes through the parcel in one fixed order. Clearing the rectified
 * name through its setter resets the whole rectified trail. The approval setter keeps approved or
 * rejected only while a rectified name is present, and getKey builds imageKey lazily from
 * dateCreated.
 */
package com.velritix.ehs.other.siteQualityInspection;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.firestore.Exclude;
import com.velritix.ehs.other.Arrow;
import com.velritix.ehs.other.MyUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RFIChecklistImage implements Parcelable {

    private static final String TAG = RFIChecklistImage.class.getSimpleName();

    private String imageName;

    private String imageCreatorId = null;
    private String imageCreatorName = null;
    private Date dateCreated;

    private int status = STATUS_NOT_ACCEPTABLE;
    private String remark;

    private String rectifiedImageName;
    private String rectifiedImageRemark;

    // Set these values to indicate the markers made to the image.
    private float ellipseX = 0;
    private float ellipseY = 0;
    private float ellipseRx = 0;
    private float ellipseRy = 0;
    private float ellipseAngle = 0;

    /**
     * Created here rather than in the constructors because the parcel constructor and the list
     * setters add into these lists and rely on them being non-null.
     */
    private List<Arrow> arrowList = new ArrayList<>();
    private List<PointF> tickList = new ArrayList<>();
    private List<PointF> crossList = new ArrayList<>();

    // Set these values when the image is rectified.
    private int rectifiedImageApproval = RECTIFIED_IMAGE_UNCHECKED;
    private String rectifiedImageCreatorId = null;
    private String rectifiedImageCreatorName = null;
    private Date rectifiedImageDateCreated = null;
    private String rectifiedImageApprovalUserId = null;
    private String rectifiedImageApprovalUserName = null;
    private Date rectifiedImageDateApproved = null;

    /**
     * Excluded from Firestore. RFIChecklistSubfield.setImages fills it with the map key the image
     * is stored under. When it is null, getKey builds a key from dateCreated.
     */
    @Exclude
    private String imageKey;

    /**
     * Stored in status. Any other value shows as "NA" in getStatusString.
     */
    public final static int STATUS_ACCEPTABLE = 0;
    public final static int STATUS_NOT_ACCEPTABLE = 1;

    /**
     * Stored in rectifiedImageApproval. UNCHECKED is also the value the approval setter falls back
     * to for any other input or when no rectified name is set.
     */
    public static final int RECTIFIED_IMAGE_REJECTED = 0;
    public static final int RECTIFIED_IMAGE_APPROVED = 1;
    public static final int RECTIFIED_IMAGE_UNCHECKED = -1;

    public static final int IMAGE_TYPE_INSPECTION = 0;
    public static final int IMAGE_TYPE_RECTIFIED = 1;

    public static final int ORIENTATION_LANDSCAPE = 0;
    public static final int ORIENTATION_PORTRAIT = 1;

    public static final Creator<RFIChecklistImage> CREATOR = new Creator<RFIChecklistImage>() {
        @Override
        public RFIChecklistImage createFromParcel(Parcel in) {
            return new RFIChecklistImage(in);
        }

        @Override
        public RFIChecklistImage[] newArray(int size) {
            return new RFIChecklistImage[size];
        }
    };

    // Default constructor for Firestore
    public RFIChecklistImage() {

        this.imageName = null;
        this.imageCreatorId = null;
        this.imageCreatorName = null;
        // Defaults to the construction time, so generateKey and the date ordering in
        // RFIChecklistImageComparator have a non-null date unless a caller replaces it.
        this.dateCreated = new Date();

        this.status = STATUS_NOT_ACCEPTABLE;
        this.remark = null;
        this.rectifiedImageName = null;
        this.rectifiedImageRemark = null;

        this.ellipseX = 0;
        this.ellipseY = 0;
        this.ellipseRx = 0;
        this.ellipseRy = 0;
        this.ellipseAngle = 0;

        this.rectifiedImageApproval = RECTIFIED_IMAGE_UNCHECKED;
        this.rectifiedImageCreatorId = null;
        this.rectifiedImageCreatorName = null;
        this.rectifiedImageDateCreated = null;

        this.rectifiedImageApprovalUserId = null;
        this.rectifiedImageApprovalUserName = null;
        this.rectifiedImageDateApproved = null;

        this.imageKey = null;
    }

    /**
     * Sets the same defaults as the no-argument constructor apart from the name. status is not
     * assigned here, so it keeps its field initializer value, STATUS_NOT_ACCEPTABLE.
     */
    public RFIChecklistImage(String imageName) {

        this.imageName = imageName;
        this.imageCreatorId = null;
        this.imageCreatorName = null;
        this.dateCreated = new Date();

        this.remark = null;
        this.rectifiedImageName = null;
        this.rectifiedImageRemark = null;

        this.ellipseX = 0;
        this.ellipseY = 0;
        this.ellipseRx = 0;
        this.ellipseRy = 0;
        this.ellipseAngle = 0;

        this.rectifiedImageApproval = RECTIFIED_IMAGE_UNCHECKED;
        this.rectifiedImageCreatorId = null;
        this.rectifiedImageCreatorName = null;
        this.rectifiedImageDateCreated = null;

        this.rectifiedImageApprovalUserId = null;
        this.rectifiedImageApprovalUserName = null;
        this.rectifiedImageDateApproved = null;

        this.imageKey = null;
    }

    // Parcelable
    private RFIChecklistImage(Parcel in) {

        // Each read mirrors a write in writeToParcel at the same position. A new field must be
        // added to both at the same place, or every later value is read from the wrong slot.
        this.imageName = in.readString();
        this.imageCreatorId = in.readString();
        this.imageCreatorName = in.readString();
        // Dates travel as Serializable, so the cast restores the Date written at this position.
        this.dateCreated = (Date) in.readSerializable();

        this.status = in.readInt();
        this.remark = in.readString();
        this.rectifiedImageName = in.readString();
        this.rectifiedImageRemark = in.readString();

        this.ellipseX = in.readFloat();
        this.ellipseY = in.readFloat();
        this.ellipseRx = in.readFloat();
        this.ellipseRy = in.readFloat();
        this.ellipseAngle = in.readFloat();

        // readList appends into the lists made by the field initializers. The class loaders are
        // passed so that the stored Arrow and PointF elements can be re-created.
        in.readList(this.arrowList, Arrow.class.getClassLoader());
        in.readList(this.tickList, PointF.class.getClassLoader());
        in.readList(this.crossList, PointF.class.getClassLoader());

        this.rectifiedImageApproval = in.readInt();
        this.rectifiedImageCreatorId = in.readString();
        this.rectifiedImageCreatorName = in.readString();
        this.rectifiedImageDateCreated = (Date) in.readSerializable();

        this.rectifiedImageApprovalUserId = in.readString();
        this.rectifiedImageApprovalUserName = in.readString();
        this.rectifiedImageDateApproved = (Date) in.readSerializable();

        // imageKey travels through parcels even though Firestore excludes it, so a key taken from
        // a subfield's map survives being passed between components.
        this.imageKey = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.imageName);
        dest.writeString(this.imageCreatorId);
        dest.writeString(this.imageCreatorName);
        dest.writeSerializable(this.dateCreated);

        dest.writeInt(this.status);
        dest.writeString(this.remark);
        dest.writeString(this.rectifiedImageName);
        dest.writeString(this.rectifiedImageRemark);

        dest.writeFloat(this.ellipseX);
        dest.writeFloat(this.ellipseY);
        dest.writeFloat(this.ellipseRx);
        dest.writeFloat(this.ellipseRy);
        dest.writeFloat(this.ellipseAngle);

        // writeList needs each element to be a type Parcel can write. PointF is Parcelable.
        dest.writeList(this.arrowList);
        dest.writeList(this.tickList);
        dest.writeList(this.crossList);

        dest.writeInt(this.rectifiedImageApproval);
        dest.writeString(this.rectifiedImageCreatorId);
        dest.writeString(this.rectifiedImageCreatorName);
        dest.writeSerializable(this.rectifiedImageDateCreated);

        dest.writeString(this.rectifiedImageApprovalUserId);
        dest.writeString(this.rectifiedImageApprovalUserName);
        dest.writeSerializable(this.rectifiedImageDateApproved);

        dest.writeString(this.imageKey);
    }

    // Getter and setter methods
    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageRef) {
        this.imageName = imageRef;
    }

    public String getImageCreatorId() {
        return imageCreatorId;
    }

    public void setImageCreatorId(String imageCreatorId) {
        this.imageCreatorId = imageCreatorId;
    }

    public String getImageCreatorName() {
        return imageCreatorName;
    }

    public void setImageCreatorName(String imageCreatorName) {
        this.imageCreatorName = imageCreatorName;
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

    /**
     * Excluded so that Firestore does not store this derived label. Maps 0 to "Acceptable", 1 to
     * "Not acceptable", and anything else, such as 5, to "NA".
     */
    @Exclude
    public String getStatusString() {

        if (status == STATUS_ACCEPTABLE) {

            return "Acceptable";
        }
        else if (status == STATUS_NOT_ACCEPTABLE) {

            return "Not acceptable";
        }
        else {

            return "NA";
        }
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getRectifiedImageName() {
        return rectifiedImageName;
    }

    /**
     * Setting null resets the rectified creator, both dates, the approver and the approval (back
     * to UNCHECKED), so a removed rectified photo keeps no review data. An empty string only
     * replaces the name and leaves the rest as it was.
     */
    public void setRectifiedImageName(String rectifiedImageRef) {

        this.rectifiedImageName = rectifiedImageRef;

        if (this.rectifiedImageName == null) {
            this.rectifiedImageCreatorId = null;
            this.rectifiedImageCreatorName = null;
            this.rectifiedImageDateCreated = null;
            this.rectifiedImageDateApproved = null;
            this.rectifiedImageApproval = RECTIFIED_IMAGE_UNCHECKED;
            this.rectifiedImageApprovalUserId = null;
            this.rectifiedImageApprovalUserName = null;
        }
    }

    public String getRectifiedImageRemark() {
        return rectifiedImageRemark;
    }

    public void setRectifiedImageRemark(String rectifiedImageRemark) {

        this.rectifiedImageRemark = rectifiedImageRemark;
    }

    public float getEllipseX() {
        return ellipseX;
    }

    public void setEllipseX(float ellipseX) {
        this.ellipseX = ellipseX;
    }

    public float getEllipseY() {
        return ellipseY;
    }

    public void setEllipseY(float ellipseY) {
        this.ellipseY = ellipseY;
    }

    public float getEllipseRx() {
        return ellipseRx;
    }

    public void setEllipseRx(float ellipseRx) {
        this.ellipseRx = ellipseRx;
    }

    public float getEllipseRy() {
        return ellipseRy;
    }

    public void setEllipseRy(float ellipseRy) {
        this.ellipseRy = ellipseRy;
    }

    public float getEllipseAngle() {
        return ellipseAngle;
    }

    public void setEllipseAngle(float ellipseAngle) {
        this.ellipseAngle = ellipseAngle;
    }

    public List<Arrow> getArrowList() {
        return arrowList;
    }

    /**
     * Copies into the existing list rather than adopting the argument, so the object returned by
     * getArrowList stays the same. Passing that same list empties it, because it is cleared before
     * the copy.
     */
    public void setArrowList(List<Arrow> arrowList) {

        this.arrowList.clear();
        this.arrowList.addAll(arrowList);
    }

    public void addArrow(Arrow arrow) {

        this.arrowList.add(arrow);
    }

    /**
     * Indexes at or beyond the current size are ignored, so this cannot append an arrow. A
     * negative index makes ArrayList.set throw IndexOutOfBoundsException.
     */
    public void setArrow(int index, Arrow arrow) {

        if (index < arrowList.size()) {

            this.arrowList.set(index, arrow);
        }
    }

    public List<PointF> getTickList() {
        return tickList;
    }

    /**
     * Same clear-then-copy rule as setArrowList, including emptying the list when it is passed its
     * own contents.
     */
    public void setTickList(List<PointF> tickList) {

        this.tickList.clear();
        this.tickList.addAll(tickList);
    }

    public List<PointF> getCrossList() {
        return crossList;
    }

    public void setCrossList(List<PointF> crossList) {

        this.crossList.clear();
        this.crossList.addAll(crossList);
    }

    public int getRectifiedImageApproval() {
        return rectifiedImageApproval;
    }

    /**
     * Returns early when the value is unchanged. Otherwise it keeps the value only if a non-empty
     * rectified name exists and the value is APPROVED or REJECTED. For example, with
     * rectifiedImageName null, a call with 1 stores -1; with a name set, a call with 7 also stores
     * -1.
     */
    public void setRectifiedImageApproval(int rectifiedImageApproval) {

        if (this.rectifiedImageApproval == rectifiedImageApproval) {
            return;
        }

        // An empty name counts as missing here, while setRectifiedImageName resets the trail only
        // for null.
        if (this.rectifiedImageName == null || this.rectifiedImageName.isEmpty()) {

            this.rectifiedImageApproval = RECTIFIED_IMAGE_UNCHECKED;
        }
        else if (rectifiedImageApproval == RECTIFIED_IMAGE_APPROVED ||
                rectifiedImageApproval == RECTIFIED_IMAGE_REJECTED) {

            this.rectifiedImageApproval = rectifiedImageApproval;
        }
        else {

            this.rectifiedImageApproval = RECTIFIED_IMAGE_UNCHECKED;
        }
    }

    public String getRectifiedImageCreatorId() {
        return rectifiedImageCreatorId;
    }

    public void setRectifiedImageCreatorId(String rectifiedImageCreatorId) {
        this.rectifiedImageCreatorId = rectifiedImageCreatorId;
    }

    public String getRectifiedImageCreatorName() {
        return rectifiedImageCreatorName;
    }

    public void setRectifiedImageCreatorName(String rectifiedImageCreatorName) {
        this.rectifiedImageCreatorName = rectifiedImageCreatorName;
    }

    public Date getRectifiedImageDateCreated() {
        return rectifiedImageDateCreated;
    }

    public void setRectifiedImageDateCreated(Date rectifiedImageDateCreated) {
        this.rectifiedImageDateCreated = rectifiedImageDateCreated;
    }

    public String getRectifiedImageApprovalUserId() {
        return rectifiedImageApprovalUserId;
    }

    public void setRectifiedImageApprovalUserId(String rectifiedImageApprovalUserId) {
        this.rectifiedImageApprovalUserId = rectifiedImageApprovalUserId;
    }

    public String getRectifiedImageApprovalUserName() {
        return rectifiedImageApprovalUserName;
    }

    public void setRectifiedImageApprovalUserName(String rectifiedImageApprovalUserName) {
        this.rectifiedImageApprovalUserName = rectifiedImageApprovalUserName;
    }

    public Date getRectifiedImageDateApproved() {
        return rectifiedImageDateApproved;
    }

    public void setRectifiedImageDateApproved(Date rectifiedImageDateApproved) {
        this.rectifiedImageDateApproved = rectifiedImageDateApproved;
    }

    /**
     * Excluded from Firestore. If dateCreated is null it is first set to the current time, which
     * changes the image's creation date. That date is then formatted with the given pattern
     * through MyUtil and stored as imageKey. Images with equal dateCreated get equal keys.
     */
    @Exclude
    public String generateKey() {

        if (this.dateCreated == null) {

            this.dateCreated = new Date();
        }

        this.imageKey = MyUtil.getInstance().convertDateToString("yyyyMMddHHmmssS", this.dateCreated);

        return this.imageKey;
    }

    /**
     * Replaces any generated key. Setting null makes the next getKey generate a key again.
     */
    @Exclude
    public void setKey(String key) {

        this.imageKey = key;
    }

    @Exclude
    public String getKey() {

        // Generates the key on first use and keeps it afterwards. A later change to dateCreated
        // does not alter the key until setKey replaces it.
        return (this.imageKey == null ? generateKey() : this.imageKey);
    }
}
