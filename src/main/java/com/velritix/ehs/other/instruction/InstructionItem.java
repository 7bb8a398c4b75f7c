/*
 * Holds one item's location, description, type code, workflow status, action text and a map of
 * images keyed by image id, along with the date and user recorded for each workflow stage. Status
 * codes run Open, Inspected, Rectified, Verified, Closed and are indices into statusList.
 * setStatus clears the dates of later stages, while each stage-date setter fills any empty
 * earlier-stage dates with its own value. The object is passed between Android components as a
 * Parcelable: writeToParcel and the private Parcel constructor handle the fields in the same
 * order. Getters and helpers marked @Exclude are left out of Firestore object mapping.
 */
package com.velritix.ehs.other.instruction;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.firestore.Exclude;
import com.velritix.ehs.other.MyUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class InstructionItem implements Parcelable {
    private String location;
    private String description;
    private int type = TYPE_NON_CONFORMANCE;
    private int status = STATUS_OPEN;
    private String action;

    public static int MAX_IMAGES_NO = 4;
    /**
     * Keyed by image id. setImages refills this same map instance instead of replacing it, and the
     * Parcel constructor reads into it as well.
     */
    private HashMap<String, InstructionItemImage> images = new HashMap<>();
    private Date dateCreated;
    private Date dateSubmitted;
    private Date dateRectified;
    private Date dateVerified;
    private Date dateClosed;
    /**
     * Sort key used by InstructionItemComparator. A value of 0 means unset and is replaced by the
     * creation time in milliseconds.
     */
    private long orderIdx = 0;

    private String rectifiedUserId = null;
    private String rectifiedUserName = null;

    private String verifiedUserId = null;
    private String verifiedUserName = null;

    public static final int TYPE_NON_CONFORMANCE    = 0;
    public static final int TYPE_COMPLY             = 1;

    public static final String TYPE_NON_CONFORMANCE_STRING  = "Non-conformance";
    public static final String TYPE_COMPLY_STRING           = "Comply";

    /**
     * Indexed by the TYPE_ codes, so each code must stay equal to its label's position here.
     */
    public static final String[] typeList = {TYPE_NON_CONFORMANCE_STRING, TYPE_COMPLY_STRING};

    /**
     * Status codes are also indices into statusList and follow stage order, which setStatus relies
     * on when it clears later dates.
     */
    public static          int STATUS_OPEN                         = 0;
    public static       int STATUS_SUBMITTED                        = 1;
    public static       int STATUS_RECTIFIED                        = 2;
    public static       int STATUS_VERIFIED                         = 3;
    public static       int STATUS_CLOSE                            = 4;

    public static       String STATUS_OPEN_STRING                   = "Open";
    public static       String STATUS_SUBMITTED_TO_CONTRACTOR_STRING= "Inspected";
    public static       String STATUS_RECTIFIED_BY_CONTRACTOR_STRING= "Rectified";

    public static       String STATUS_VERIFIED_STRING               = "Verified";
    public static       String STATUS_CLOSE_STRING                  = "Closed";

    /**
     * Labels indexed by status code. The array's length of 5 is the bound setStatus uses to reject
     * out-of-range codes.
     */
    public static final String[] statusList = {STATUS_OPEN_STRING,
            STATUS_SUBMITTED_TO_CONTRACTOR_STRING,
            STATUS_RECTIFIED_BY_CONTRACTOR_STRING,
            STATUS_VERIFIED_STRING,
            STATUS_CLOSE_STRING,};

    /**
     * A new item has "NA" placeholders, open status and only a creation date. orderIdx starts at
     * that time, so newer items sort after older ones in ascending order.
     */
    public InstructionItem() {
        location = "NA";
        description = "NA";
        type = TYPE_NON_CONFORMANCE;
        status = STATUS_OPEN;
        action = "NA";
        dateCreated = new Date();
        dateSubmitted = null;
        dateRectified = null;
        dateVerified = null;
        dateClosed = null;
        orderIdx = dateCreated.getTime();
    }

    /**
     * Reads must follow writeToParcel's field order exactly, otherwise every later value is
     * misread.
     */
    private InstructionItem(Parcel in) {
        location = in.readString();
        description = in.readString();
        type = in.readInt();
        status = in.readInt();
        action = in.readString();

        // Fills the map created by the field initializer.
        in.readMap(images, InstructionItemImage.class.getClassLoader());
        dateCreated = (Date) in.readSerializable();
        dateSubmitted = (Date) in.readSerializable();
        dateRectified = (Date) in.readSerializable();
        dateVerified = (Date) in.readSerializable();
        dateClosed = (Date) in.readSerializable();

        // A parcelled 0 means no order was set, so the creation time is used instead, as the
        // no-arg constructor does.
        orderIdx = in.readLong();
        if(orderIdx == 0) {
            orderIdx = dateCreated.getTime();
        }

        rectifiedUserId   = in.readString();
        rectifiedUserName = in.readString();

        verifiedUserId   = in.readString();
        verifiedUserName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order is the format shared with the Parcel constructor, so a new field must
        // go at the same position in both.
        dest.writeString(location);
        dest.writeString(description);
        dest.writeInt(type);
        dest.writeInt(status);
        dest.writeString(action);

        dest.writeMap(images);
        // Dates are written as Serializable, so null stage dates come back as null.
        dest.writeSerializable(dateCreated);
        dest.writeSerializable(dateSubmitted);
        dest.writeSerializable(dateRectified);
        dest.writeSerializable(dateVerified);
        dest.writeSerializable(dateClosed);

        dest.writeLong(orderIdx);

        dest.writeString(rectifiedUserId);
        dest.writeString(rectifiedUserName);

        dest.writeString(verifiedUserId);
        dest.writeString(verifiedUserName);
    }

    /**
     * Android uses this to rebuild items and typed arrays from a Parcel.
     */
    public static final Creator<InstructionItem> CREATOR = new Creator<InstructionItem>() {
        @Override
        public InstructionItem createFromParcel(Parcel in) {
            return new InstructionItem(in);
        }

        @Override
        public InstructionItem[] newArray(int size) {
            return new InstructionItem[size];
        }
    };

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Exclude
    public String getTypeString() {
        // Codes at or above typeList.length give "Error"; for example, type 2 gives "Error".
        return type < InstructionItem.typeList.length ? InstructionItem.typeList[type] : "Error";
    }

    public int getStatus() {
        return status;
    }

    /**
     * Out-of-range codes such as 7 or -1 become STATUS_OPEN. Dates are only cleared here, never
     * filled in. For example, setting Rectified (2) keeps the created, submitted and rectified
     * dates but nulls the verified and closed dates.
     */
    public void setStatus(int status) {
        if (status >= InstructionItem.statusList.length || status < 0) {
            status = InstructionItem.STATUS_OPEN;
        }

        // Clear the dates of every stage after the new status
        if (status == InstructionItem.STATUS_OPEN) {
            dateSubmitted = null;
            dateRectified = null;
            dateVerified = null;
            dateClosed = null;
        } else if (status == InstructionItem.STATUS_SUBMITTED) {
            dateRectified = null;
            dateVerified = null;
            dateClosed = null;
        } else if (status == InstructionItem.STATUS_RECTIFIED) {
            dateVerified = null;
            dateClosed = null;
        } else if (status == InstructionItem.STATUS_VERIFIED) {
            dateClosed = null;
        }
        // Closed (4) matches none of the branches above, so every stage date is kept.
        this.status = status;
    }

    @Exclude
    public String getStatusString() {
        // Like getTypeString, this returns "Error" for codes beyond the label list.
        return status < InstructionItem.statusList.length ? InstructionItem.statusList[status] : "Error";
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public HashMap<String, InstructionItemImage> getImages() {
        return images;
    }

    /**
     * Copies the entries into this item's own map, so later changes to the argument map do not
     * affect the item, although the image objects themselves are shared. A null argument throws a
     * NullPointerException at keySet.
     */
    public void setImages(HashMap<String, InstructionItemImage> images) {
        this.images.clear();
        for(String key : images.keySet()) {
            this.images.put(key, images.get(key));
        }
    }

    /**
     * Collects image names in HashMap iteration order, which is unspecified, and skips entries
     * whose name is null.
     */
    @Exclude
    public ArrayList<String> getImageList() {
        ArrayList<String> result = new ArrayList<>();
        for(InstructionItemImage imageItem : images.values()) {
            if(imageItem.getImageName() != null) {
                result.add(imageItem.getImageName());
            }
        }
        return result;
    }

    /**
     * Works the same way as getImageList but reads the rectified image name instead.
     */
    @Exclude
    public ArrayList<String> getRectifiedImageList() {
        ArrayList<String> result = new ArrayList<>();
        for(InstructionItemImage imageItem : images.values()) {
            if(imageItem.getRectifiedImageName() != null) {
                result.add(imageItem.getRectifiedImageName());
            }
        }
        return result;
    }

    @Exclude
    public InstructionItemImage getImage(String imgUid) {
        if(!images.containsKey(imgUid)) {
            return null;
        } else {
            return images.get(imgUid);
        }
    }

    @Exclude
    public void setImage(String imgUid, InstructionItemImage image) {
        images.put(imgUid, image);
    }

    @Exclude
    public int getImageCount() {
        return images.size();
    }

    @Exclude
    public void removeImage(String imgUid) {
        if(images.containsKey(imgUid)) {
            images.remove(imgUid);
        }
    }

    /**
     * Marks every image as approved, including those without a rectified image. The approving user
     * and one shared timestamp are stamped only on images that have no approver id yet, so earlier
     * approvals keep their original user and date.
     */
    @Exclude
    public void approveAllImages(String userId, String userName) {
        Date approveDate = new Date();
        for(String key : images.keySet()) {
            // approval value 1 marks an approved image
            images.get(key).setRectifiedImageApproval(InstructionItemImage.RECTIFIED_IMAGE_APPROVED);
            if(images.get(key).getRectifiedImageApprovalUserId() == null ||
                    images.get(key).getRectifiedImageApprovalUserId().isEmpty()) {
                images.get(key).setRectifiedImageApprovalUserId(userId);
                images.get(key).setRectifiedImageApprovalUserName(userName);
                images.get(key).setRectifiedImageDateApproved(approveDate);
            }
        }
    }

    /**
     * This setter and the two per-image setters below do nothing when the id is not in the map.
     */
    @Exclude
    public void setRectifiedImageApproval(String imgUid, int status) {
        if(images.containsKey(imgUid)) {
            images.get(imgUid).setRectifiedImageApproval(status);
        }
    }

    @Exclude
    public void setRectifiedImageCreator(String imgUid, String userId, String userName) {
        if(images.containsKey(imgUid)) {
            images.get(imgUid).setRectifiedImageCreatorId(userId);
            images.get(imgUid).setRectifiedImageCreatorName(userName);
        }
    }

    /**
     * Each call also sets the approval date to the current time.
     */
    @Exclude
    public void setRectifiedImageApprovalUser(String imgUid, String userId, String userName) {
        if(images.containsKey(imgUid)) {
            images.get(imgUid).setRectifiedImageApprovalUserId(userId);
            images.get(imgUid).setRectifiedImageApprovalUserName(userName);
            images.get(imgUid).setRectifiedImageDateApproved(new Date());
        }
    }

    /**
     * Clears the approver id, name and date on every image whose approval value is anything other
     * than RECTIFIED_IMAGE_APPROVED.
     */
    @Exclude
    public void removeApprovalUserForRejectedImages(String userId, String userName) {
        for(String key : images.keySet()) {
            if(images.get(key).getRectifiedImageApproval() != InstructionItemImage.RECTIFIED_IMAGE_APPROVED) {
                images.get(key).setRectifiedImageApprovalUserId(null);
                images.get(key).setRectifiedImageApprovalUserName(null);
                images.get(key).setRectifiedImageDateApproved(null);
            }
        }
    }

    /**
     * Only images with a non-empty rectified image name are counted, so a rejected flag on an
     * image without one is ignored.
     */
    @Exclude
    public boolean hasRejectedRectifiedImage() {
        for(InstructionItemImage imageItem : images.values()) {
            if( imageItem.getRectifiedImageName() != null &&
                !imageItem.getRectifiedImageName().isEmpty()) {
                if(imageItem.getRectifiedImageApproval() == InstructionItemImage.RECTIFIED_IMAGE_REJECTED)
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns true at the first image with a non-empty rectified image name, and false for an
     * empty map.
     */
    @Exclude
    public boolean hasRectifiedImage() {
        for(InstructionItemImage imageItem : images.values()) {
            if(imageItem.getRectifiedImageName() != null &&
                !imageItem.getRectifiedImageName().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date createDate) {
        this.dateCreated = createDate;
    }

    public Date getDateSubmitted() {
        return dateSubmitted;
    }

    /**
     * This setter and each later-stage date setter fill any null earlier-stage dates with the
     * value passed in and leave existing dates untouched. They never change status.
     */
    public void setDateSubmitted(Date submitDate) {
        if(dateCreated == null) {
            dateCreated = submitDate;
        }
        this.dateSubmitted = submitDate;
    }

    public Date getDateRectified() { return dateRectified; }

    public void setDateRectified(Date rectifyDate) {
        if(dateCreated == null) {
            dateCreated = rectifyDate;
        }
        if(dateSubmitted == null) {
            dateSubmitted = rectifyDate;
        }
        this.dateRectified = rectifyDate;
    }

    public Date getDateVerified() {
        return dateVerified;
    }

    public void setDateVerified(Date verifyDate) {
        if(dateCreated == null) {
            dateCreated = verifyDate;
        }
        if(dateSubmitted == null) {
            dateSubmitted = verifyDate;
        }
        if(dateRectified == null) {
            dateRectified = verifyDate;
        }
        this.dateVerified = verifyDate;
    }

    public Date getDateClosed() {
        return dateClosed;
    }

    /**
     * For example, on an item with no dates, setDateClosed(d) sets the created, submitted,
     * rectified, verified and closed dates all to d.
     */
    public void setDateClosed(Date closeDate) {
        if(dateCreated == null) {
            dateCreated = closeDate;
        }
        if(dateSubmitted == null) {
            dateSubmitted = closeDate;
        }
        if(dateRectified == null) {
            dateRectified = closeDate;
        }
        if(dateVerified == null) {
            dateVerified = closeDate;
        }
        this.dateClosed = closeDate;
    }

    public long getOrderIdx() {
        return orderIdx;
    }

    /**
     * Passing 0 falls back to the creation time, so dateCreated must already be set. If it is
     * null, a 0 argument throws a NullPointerException.
     */
    public void setOrderIdx(long orderIdx) {
        this.orderIdx = orderIdx;
        if(this.orderIdx == 0) {
            this.orderIdx = dateCreated.getTime();
        }
    }

    public String getRectifiedUserId() {
        return rectifiedUserId;
    }

    public void setRectifiedUserId(String rectifiedUserId) {
        this.rectifiedUserId = rectifiedUserId;
    }

    public String getRectifiedUserName() {
        return rectifiedUserName;
    }

    public void setRectifiedUserName(String rectifiedUserName) {
        this.rectifiedUserName = rectifiedUserName;
    }

    public String getVerifiedUserId() {
        return verifiedUserId;
    }

    public void setVerifiedUserId(String verifiedUserId) {
        this.verifiedUserId = verifiedUserId;
    }

    public String getVerifiedUserName() {
        return verifiedUserName;
    }

    public void setVerifiedUserName(String verifiedUserName) {
        this.verifiedUserName = verifiedUserName;
    }

    /**
     * Only the location is checked, so the constructor's "NA" placeholder counts as valid.
     */
    @Exclude
    public boolean isValid() {
        if(location != null && location.isEmpty() == false) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets dateCreated to now if it is missing, so calling this getter can change the item. Items
     * with the same creation time get the same key.
     */
    @Exclude
    public String getKey() {
        if(dateCreated == null) {
            dateCreated = new Date();
        }
        return MyUtil.getInstance().convertDateToString("yyyyMMddHHmmssS", dateCreated);
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
