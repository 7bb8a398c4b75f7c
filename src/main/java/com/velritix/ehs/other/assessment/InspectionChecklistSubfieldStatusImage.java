/*
 * Describes one inspection photo: its name, a type code, an ellipse marking on it and a remark,
 * plus a second set of the same data for a rectified photo. The public no-argument constructor,
 * which Firestore needs to build objects from stored documents, gives every field a default: null
 * strings, 0 floats and the noncompliant type. Parcelling writes all fifteen fields in a fixed
 * order that the private constructor reads back one for one. removeImageRectified resets only the
 * rectified set to those defaults, and hasRectifiedImage decides presence from the rectified name
 * alone.
 */
package com.velritix.ehs.other.assessment;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.firestore.Exclude;

public class InspectionChecklistSubfieldStatusImage implements Parcelable {
    private static final String TAG = InspectionChecklistSubfieldStatusImage.class.getSimpleName();

    @Exclude
    public static final int IMAGE_TYPE_COMPLY = 0;
    @Exclude
    public static final int IMAGE_TYPE_NOT_COMPLY = 1;
    @Exclude
    public static final int IMAGE_TYPE_REMARKS_COMPLY = 2;
    @Exclude
    public static final int IMAGE_TYPE_REMARKS_NOT_COMPLY = 3;
    @Exclude
    public static final int IMAGE_TYPE_RECTIFIED = 4;
    @Exclude
    public static final int IMAGE_TYPE_RECTIFIED_REMARKS = 5;


    private String imageName;
    private int imageType;
    /**
     * The ellipse is stored as a center (ellipseX, ellipseY), radii (ellipseRx, ellipseRy) and a
     * rotation angle; this class stores these values but does not interpret them.
     */
    private float ellipseX;
    private float ellipseY;
    private float ellipseRx;
    private float ellipseRy;
    private float ellipseAngle;
    private String remark;
    /**
     * The rectified fields mirror the original ones, except that there is no rectified type.
     */
    private String imageNameRectified;
    private String remarkRectified;
    private float ellipseXRectified;
    private float ellipseYRectified;
    private float ellipseRxRectified;
    private float ellipseRyRectified;
    private float ellipseAngleRectified;

    public InspectionChecklistSubfieldStatusImage() {
        this.imageName = null;
        // New images default to the noncompliant type, not the compliant one.
        this.imageType = InspectionChecklistSubfieldStatusImage.IMAGE_TYPE_NOT_COMPLY;
        this.ellipseX = 0.0f;
        this.ellipseY = 0.0f;
        this.ellipseRx = 0.0f;
        this.ellipseRy = 0.0f;
        this.ellipseAngle = 0.0f;
        this.remark = null;
        this.imageNameRectified = null;
        this.remarkRectified = null;
        this.ellipseXRectified = 0.0f;
        this.ellipseYRectified = 0.0f;
        this.ellipseRxRectified = 0.0f;
        this.ellipseRyRectified = 0.0f;
        this.ellipseAngleRectified = 0.0f;

    }

    /**
     * Reads strings and floats in the exact sequence of writeToParcel, including the original
     * remark placed between the original ellipse and the rectified name; reordering either side
     * shifts every later value.
     */
    private InspectionChecklistSubfieldStatusImage(Parcel in) {
        imageName = in.readString();
        imageType = in.readInt();
        ellipseX = in.readFloat();
        ellipseY = in.readFloat();
        ellipseRx = in.readFloat();
        ellipseRy = in.readFloat();
        ellipseAngle = in.readFloat();
        remark = in.readString();
        imageNameRectified = in.readString();
        remarkRectified = in.readString();
        ellipseXRectified = in.readFloat();
        ellipseYRectified = in.readFloat();
        ellipseRxRectified = in.readFloat();
        ellipseRyRectified = in.readFloat();
        ellipseAngleRectified = in.readFloat();
    }

    /**
     * Parcel.readList in the status class uses this to rebuild images, and Android requires this
     * static field to be named CREATOR.
     */
    public static final Parcelable.Creator<InspectionChecklistSubfieldStatusImage> CREATOR = new Parcelable.Creator<InspectionChecklistSubfieldStatusImage>() {
        @Override
        public InspectionChecklistSubfieldStatusImage createFromParcel(Parcel in) {
            return new InspectionChecklistSubfieldStatusImage(in);
        }

        @Override
        public InspectionChecklistSubfieldStatusImage[] newArray(int size) {
            return new InspectionChecklistSubfieldStatusImage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(imageName);
        out.writeInt(imageType);
        out.writeFloat(ellipseX);
        out.writeFloat(ellipseY);
        out.writeFloat(ellipseRx);
        out.writeFloat(ellipseRy);
        out.writeFloat(ellipseAngle);
        out.writeString(remark);
        out.writeString(imageNameRectified);
        out.writeString(remarkRectified);
        out.writeFloat(ellipseXRectified);
        out.writeFloat(ellipseYRectified);
        out.writeFloat(ellipseRxRectified);
        out.writeFloat(ellipseRyRectified);
        out.writeFloat(ellipseAngleRectified);
    }

    /*
        getter setter
     */

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public int getImageType() {
        return imageType;
    }

    /**
     * Accepts any int; nothing checks it against the IMAGE_TYPE constants.
     */
    public void setImageType(int imageType) {
        this.imageType = imageType;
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

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getImageNameRectified() {
        return imageNameRectified;
    }

    /**
     * Setting only the name is enough to make hasRectifiedImage true; the rectified ellipse and
     * remark keep whatever values they had.
     */
    public void setImageNameRectified(String imageNameRectified) {
        this.imageNameRectified = imageNameRectified;
    }

    public String getRemarkRectified() {
        return remarkRectified;
    }

    public void setRemarkRectified(String remarkRectified) {
        this.remarkRectified = remarkRectified;
    }

    public float getEllipseXRectified() {
        return ellipseXRectified;
    }

    public void setEllipseXRectified(float ellipseXRectified) {
        this.ellipseXRectified = ellipseXRectified;
    }

    public float getEllipseYRectified() {
        return ellipseYRectified;
    }

    public void setEllipseYRectified(float ellipseYRectified) {
        this.ellipseYRectified = ellipseYRectified;
    }

    public float getEllipseRxRectified() {
        return ellipseRxRectified;
    }

    public void setEllipseRxRectified(float ellipseRxRectified) {
        this.ellipseRxRectified = ellipseRxRectified;
    }

    public float getEllipseRyRectified() {
        return ellipseRyRectified;
    }

    public void setEllipseRyRectified(float ellipseRyRectified) {
        this.ellipseRyRectified = ellipseRyRectified;
    }

    public float getEllipseAngleRectified() {
        return ellipseAngleRectified;
    }

    public void setEllipseAngleRectified(float ellipseAngleRectified) {
        this.ellipseAngleRectified = ellipseAngleRectified;
    }

    /**
     * Restores the rectified set to its constructor defaults and leaves the original name, type,
     * ellipse and remark untouched.
     */
    @Exclude
    public void removeImageRectified() {
        imageNameRectified = null;
        ellipseXRectified = 0.0f;
        ellipseYRectified = 0.0f;
        ellipseRxRectified = 0.0f;
        ellipseRyRectified = 0.0f;
        ellipseAngleRectified = 0.0f;
        remarkRectified = null;
    }

    @Exclude
    public boolean hasRectifiedImage() {
        // An empty name counts as absent, the same rule the status class applies when it filters
        // its name lists.
        if (imageNameRectified != null && (!imageNameRectified.isEmpty()))
            return true;
        else
            return false;
    }
}
