/*
 * Carries a reference to one image: its type code (assessment, instruction or RFI), the inspection
 * it belongs to, and its name and path. It can travel between components as a Parcelable, or as
 * text through toString and the String constructor, which split on commas. For example,
 * "2,insp1,a.jpg,/p/a.jpg" parses back to type 2 with those three strings, but any field
 * containing a comma breaks that round trip.
 */
package com.velritix.ehs.other.assessment;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageEntry implements Parcelable {

    private int imageType;
    private String inspectionId;
    private String imageName;
    private String imagePath;

    public static final int IMAGE_TYPE_ASSESSMENT = 0;
    public static final int IMAGE_TYPE_INSTRUCTION = 1;
    public static final int IMAGE_TYPE_RFI = 2;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The private Parcel constructor reads these fields back in exactly this order, so both
        // must change together.
        dest.writeInt(imageType);
        dest.writeString(inspectionId);
        dest.writeString(imageName);
        dest.writeString(imagePath);
    }

    public static final Parcelable.Creator<ImageEntry> CREATOR
            = new Parcelable.Creator<ImageEntry>() {
        public ImageEntry createFromParcel(Parcel in) {
            return new ImageEntry(in);
        }

        public ImageEntry[] newArray(int size) {
            return new ImageEntry[size];
        }
    };

    public ImageEntry(int imageType, String inspectionId, String imageName, String imagePath) {
        this.imageType = imageType;
        this.inspectionId = inspectionId;
        this.imageName = imageName;
        this.imagePath = imagePath;
    }

    public ImageEntry(String str) {
        String[] parts = str.split(",");
        // Any other part count leaves every field at its default, so imageType is 0 (equal to
        // IMAGE_TYPE_ASSESSMENT) and the strings are null. Because split drops trailing empty
        // strings, "0,id,name," yields only three parts. A non-numeric first part makes parseInt
        // throw NumberFormatException.
        if(parts.length == 4) {
            imageType = Integer.parseInt(parts[0]);
            inspectionId = parts[1];
            imageName = parts[2];
            imagePath = parts[3];
        }
    }

    private ImageEntry(Parcel in) {
        imageType = in.readInt();
        inspectionId = in.readString();
        imageName = in.readString();
        imagePath = in.readString();
    }

    public int getImageType() {
        return imageType;
    }

    public String getInspectionId() {
        return inspectionId;
    }

    public String getImageName() {
        return imageName;
    }

    public String getImagePath() {
        return imagePath;
    }

    @Override
    public String toString() {
        // Null fields are written as the text "null", which the String constructor reads back as
        // that literal text.
        return imageType + "," + inspectionId + "," + imageName + "," + imagePath;
    }
}
