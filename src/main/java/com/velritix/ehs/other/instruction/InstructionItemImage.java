/*
 * Holds one instruction image along with the marks drawn on it and the review record of an
 * optional rectified replacement image. The marks are an ellipse, arrows, tick and cross points,
 * and a positioned text label; hasMark reports whether any of them is present. The rectified
 * fields form a small state machine: setRectifiedImageName clears the approval and audit fields
 * when the name is emptied, and setRectifiedImageApproval accepts a verdict only while a rectified
 * name is set. The object moves between Android components as a Parcelable, and writeToParcel and
 * the private Parcel constructor must keep exactly the same field order.
 */
package com.velritix.ehs.other.instruction;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.firestore.Exclude;
import com.velritix.ehs.other.Arrow;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InstructionItemImage implements Parcelable {
    public static final int ORIENTATION_LANDSCAPE=0;
    public static final int ORIENTATION_PORTRAIT=1;

    private static final String TAG = InstructionItemImage.class.getSimpleName();
    public static int IMAGE_TYPE_INSTRUCTION=0;
    public static int IMAGE_TYPE_INSTRUCTION_RECTIFIED=1;

    public static final int RECTIFIED_IMAGE_UNCHECKED=-1;
    public static final int RECTIFIED_IMAGE_REJECTED=0;
    public static final int RECTIFIED_IMAGE_APPROVED=1;


    private String imageName;
    private float ellipseX=0;
    private float ellipseY=0;
    private float ellipseRx=0;
    private float ellipseRy=0;
    private float ellipseAngle=0;
    private List<Arrow> arrowList=new ArrayList<>();
    private List<PointF> tickList=new ArrayList<>();
    private List<PointF> crossList=new ArrayList<>();
    private PointF imageTextPos = null;
    private String imageText = null;
    private String rectifiedImageName=null;
    private String rectifiedImageRemarks=null;
    /**
     * Starts as UNCHECKED (-1) and only moves to APPROVED (1) or REJECTED (0) through
     * setRectifiedImageApproval, and only while rectifiedImageName is non-empty.
     */
    private int rectifiedImageApproval=RECTIFIED_IMAGE_UNCHECKED;
    private Date imageDateCreated=null;
    private String rectifiedImageCreatorId =null;
    private String rectifiedImageCreatorName =null;
    private Date rectifiedImageDateCreated=null;
    private String rectifiedImageApprovalUserId =null;
    private String rectifiedImageApprovalUserName=null;
    private Date rectifiedImageDateApproved=null;

    /**
     * Public no-argument constructor of the kind Firestore's object mapping needs; it leaves
     * imageDateCreated null, so no creation time is implied until a name is set.
     */
    public InstructionItemImage(){
        imageName=null;
        ellipseX=0;
        ellipseY=0;
        ellipseRx=0;
        ellipseRy=0;
        ellipseAngle=0;
        rectifiedImageName=null;
        rectifiedImageRemarks=null;
        rectifiedImageApproval=RECTIFIED_IMAGE_UNCHECKED;
        imageDateCreated=null;
        rectifiedImageCreatorId =null;
        rectifiedImageCreatorName =null;
        rectifiedImageDateCreated=null;
        rectifiedImageApprovalUserId =null;
        rectifiedImageApprovalUserName =null;
        rectifiedImageDateApproved=null;
    }
    /**
     * Unlike the no-argument constructor, stamps imageDateCreated with the current time. It stamps
     * the time even when the given name is null or empty.
     */
    public InstructionItemImage(String imageName){
        this.imageName=imageName;
        ellipseX=0;
        ellipseY=0;
        ellipseRx=0;
        ellipseRy=0;
        ellipseAngle=0;
        rectifiedImageName=null;
        rectifiedImageRemarks=null;
        rectifiedImageApproval=RECTIFIED_IMAGE_UNCHECKED;
        imageDateCreated=new Date();
    }

    public String getImageName() {
        return imageName;
    }

    /**
     * The creation date follows the name: a non-empty name stamps the current time, and null or ""
     * clears it. Calling this again with the same name moves the date forward.
     */
    public void setImageName(String imageName) {
        this.imageName = imageName;
        if(imageName!=null && !imageName.isEmpty()){
            imageDateCreated =new Date();
        }else{
            imageDateCreated=null;
        }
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
     * Copies the elements into the existing list instead of keeping the caller's list, so later
     * changes to the argument do not affect this object; expects a non-null list.
     */
    public void setArrowList(List<Arrow> arrowList) {
        this.arrowList.clear();
        this.arrowList.addAll(arrowList);
    }

    /**
     * getArrowList returns the live list, so arrows added there or here both change this image
     * directly.
     */
    public void addArrow(Arrow arrow){
        arrowList.add(arrow);
    }

    /**
     * An index at or beyond the current size is ignored rather than appending, so this can only
     * replace an existing arrow.
     */
    public void setArrow(int i, Arrow arrow){
        if(i<arrowList.size()){
            arrowList.set(i,arrow);
        }
    }

    public List<PointF> getTickList() {
        return tickList;
    }

    /**
     * Same copy-into-existing-list behaviour as setArrowList; the tick and cross setters below
     * expect non-null lists.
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

    public PointF getImageTextPos() {
        return imageTextPos;
    }

    public void setImageTextPos(PointF imageTextPos) {
        this.imageTextPos = imageTextPos;
    }

    public String getImageText() {
        return imageText;
    }

    public void setImageText(String imageText) {
        this.imageText = imageText;
    }

    public String getRectifiedImageName() {
        return rectifiedImageName;
    }

    /**
     * Emptying the name (null or "") wipes the approval verdict and every creator and approver
     * field. A non-empty name leaves them as they were, so renaming does not reset an earlier
     * verdict.
     */
    public void setRectifiedImageName(String rectifiedImageName) {
        this.rectifiedImageName = rectifiedImageName;
        if(rectifiedImageName==null || rectifiedImageName.isEmpty()){
            rectifiedImageApproval=RECTIFIED_IMAGE_UNCHECKED;
            this.rectifiedImageCreatorId=null;
            this.rectifiedImageCreatorName =null;
            this.rectifiedImageDateCreated=null;
            this.rectifiedImageApprovalUserId =null;
            this.rectifiedImageApprovalUserName =null;
            this.rectifiedImageDateApproved=null;
        }
    }

    public String getRectifiedImageRemarks() {
        return rectifiedImageRemarks;
    }

    public void setRectifiedImageRemarks(String rectifiedImageRemarks) {
        this.rectifiedImageRemarks = rectifiedImageRemarks;
    }

    public int getRectifiedImageApproval() {
        return rectifiedImageApproval;
    }

    /**
     * Call this after setRectifiedImageName, because the verdict is dropped while no rectified
     * name exists. Example: with name "" any value gives -1; with a name set, 1 stays 1, 0 stays
     * 0, and 5 becomes -1.
     */
    public void setRectifiedImageApproval(int rectifiedImageApproval) {
        if(rectifiedImageName!=null && !rectifiedImageName.isEmpty()){
            if(rectifiedImageApproval==RECTIFIED_IMAGE_APPROVED || rectifiedImageApproval==RECTIFIED_IMAGE_REJECTED){
                this.rectifiedImageApproval = rectifiedImageApproval;
            }else{
                this.rectifiedImageApproval = RECTIFIED_IMAGE_UNCHECKED;
            }
        }else{
            this.rectifiedImageApproval=RECTIFIED_IMAGE_UNCHECKED;
        }
    }

    public Date getImageDateCreated() {
        return imageDateCreated;
    }

    public void setImageDateCreated(Date imageDateCreated) {
        this.imageDateCreated = imageDateCreated;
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
     * Excluded from Firestore's object mapping, so this computed value is never stored as a field.
     */
    @Exclude
    public boolean hasMark(){
        // The ellipse counts as drawn when any one of its five values is non-zero; for example,
        // ellipseX=12 with everything else 0 returns true.
        if(ellipseX==0 && ellipseY==0 && ellipseRx==0 && ellipseRy==0 && ellipseAngle==0){
            if(arrowList.size()>0) return true;
            if(tickList.size()>0) return true;
            if(crossList.size()>0) return true;
            // A label counts only when both the text and its position are set; text without a
            // position is not a mark.
            if(imageTextPos!=null && imageText!=null) return true;
            return false;
        } else {
            return true;
        }
    }
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order matters: the Parcel constructor reads the values back in this exact sequence, so
     * adding or moving a field means changing both methods together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageName);
        dest.writeFloat(ellipseX);
        dest.writeFloat(ellipseY);
        dest.writeFloat(ellipseRx);
        dest.writeFloat(ellipseRy);
        dest.writeFloat(ellipseAngle);
        dest.writeList(arrowList);
        dest.writeList(tickList);
        dest.writeList(crossList);
        // The text position is nullable and is written as a nested Parcelable; the dates are
        // nullable too and go through writeSerializable.
        dest.writeParcelable(imageTextPos, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeString(imageText);
        dest.writeString(rectifiedImageName);
        dest.writeString(rectifiedImageRemarks);
        dest.writeInt(rectifiedImageApproval);
        dest.writeSerializable(imageDateCreated);
        dest.writeString(rectifiedImageCreatorId);
        dest.writeString(rectifiedImageCreatorName);
        dest.writeSerializable(rectifiedImageDateCreated);
        dest.writeString(rectifiedImageApprovalUserId);
        dest.writeString(rectifiedImageApprovalUserName);
        dest.writeSerializable(rectifiedImageDateApproved);
    }
    /**
     * The three lists are already created by their field initializers before this body runs, so
     * readList fills those existing lists instead of replacing them.
     */
    private InstructionItemImage(Parcel in){
        imageName=in.readString();
        ellipseX=in.readFloat();
        ellipseY=in.readFloat();
        ellipseRx=in.readFloat();
        ellipseRy=in.readFloat();
        ellipseAngle=in.readFloat();
        in.readList(arrowList,Arrow.class.getClassLoader());
        in.readList(tickList, PointF.class.getClassLoader());
        in.readList(crossList, PointF.class.getClassLoader());
        imageTextPos=in.readParcelable(PointF.class.getClassLoader());
        imageText=in.readString();
        rectifiedImageName=in.readString();
        rectifiedImageRemarks=in.readString();
        rectifiedImageApproval=in.readInt();
        imageDateCreated=(Date) in.readSerializable();
        rectifiedImageCreatorId =in.readString();
        rectifiedImageCreatorName =in.readString();
        rectifiedImageDateCreated=(Date) in.readSerializable();
        rectifiedImageApprovalUserId =in.readString();
        rectifiedImageApprovalUserName =in.readString();
        rectifiedImageDateApproved=(Date) in.readSerializable();
    }
    /**
     * Android uses this creator to rebuild instances and arrays of this class from a Parcel.
     */
    public static final Creator<InstructionItemImage> CREATOR =new Creator<InstructionItemImage>(){
        @Override
        public InstructionItemImage createFromParcel(Parcel source) {
            return new InstructionItemImage(source);
        }

        @Override
        public InstructionItemImage[] newArray(int size) {
            return new InstructionItemImage[size];
        }
    };
}
