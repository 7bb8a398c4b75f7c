/*
 * Tracks one checklist subfield's outcome: a status code and the images attached to it, held in a
 * map keyed by image key. It is a Firestore-mapped bean and a Parcelable. Methods marked @Exclude
 * give keyed access to the map and answer review questions, such as whether a non-acceptable photo
 * still lacks a rectified replacement or whether any replacement was rejected. setImages copies
 * entries into its own map and stamps each image with its map key, so RFIChecklistImage.getKey
 * returns the stored key.
 */
package com.velritix.ehs.other.siteQualityInspection;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.firestore.Exclude;

import java.util.HashMap;

public class RFIChecklistSubfield implements Parcelable {

    /**
     * status holds one of these codes. UNSET is the default from the no-argument constructor and
     * the value isEditted treats as untouched.
     */
    public static int RFI_CHECKLIST_SUBFIELD_STATUS_UNSET = -1;
    public static int RFI_CHECKLIST_SUBFIELD_STATUS_ACCEPTABLE = 0;
    public static int RFI_CHECKLIST_SUBFIELD_STATUS_NOT_ACCEPTABLE = 1;
    public static int RFI_CHECKLIST_SUBFIELD_STATUS_NA = 2;

    private int status;
    private HashMap<String, RFIChecklistImage> images;

    public static final Creator<RFIChecklistSubfield> CREATOR = new Creator<RFIChecklistSubfield>() {
        @Override
        public RFIChecklistSubfield createFromParcel(Parcel in) {
            return new RFIChecklistSubfield(in);
        }

        @Override
        public RFIChecklistSubfield[] newArray(int size) {
            return new RFIChecklistSubfield[size];
        }
    };

    // Default constructor for Firestore
    public RFIChecklistSubfield() {

        this.status = RFI_CHECKLIST_SUBFIELD_STATUS_UNSET;
        this.images = new HashMap<>();
    }

    // Parcelable
    private RFIChecklistSubfield(Parcel in) {

        this.status = in.readInt();
        this.images = new HashMap<>();
        // readMap fills the fresh map. The class loader lets Parcel rebuild each RFIChecklistImage
        // value through that class's CREATOR.
        in.readMap(this.images, RFIChecklistImage.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(this.status);
        dest.writeMap(this.images);
    }

    // Getter and setter methods
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public HashMap<String, RFIChecklistImage> getImages() {
        return images;
    }

    /**
     * A null map is ignored and leaves the current images in place. Otherwise entries are copied
     * into the existing map, and each image's key is set to its map key, which changes the
     * caller's image objects. A null value in the map throws NullPointerException.
     */
    public void setImages(HashMap<String, RFIChecklistImage> images) {

        if (images == null) {
            return;
        }

        this.images.clear();

        for (String key: images.keySet()) {

            images.get(key).setKey(key);
            this.images.put(key, images.get(key));
        }
    }

    @Exclude
    public void setImage(String key, RFIChecklistImage image) {

        this.images.put(key, image);
    }

    @Exclude
    public int getImageCount() {

        return this.images.size();
    }

    @Exclude
    public RFIChecklistImage getImage(String key) {

        // A key mapped to null and an absent key both return null.
        if (this.images.containsKey(key)) {
            return this.images.get(key);
        }
        else {
            return null;
        }
    }

    @Exclude
    public void removeImage(String key) {

        if (this.images.containsKey(key)) {
            this.images.remove(key);
        }
    }

    /**
     * Returns true at the first image that is not acceptable, has a non-empty imageName, and has a
     * null or empty rectified name. For example, an image with status 1, name "a.jpg" and
     * rectified name "" counts, while the same image with status 0 does not.
     */
    @Exclude
    public boolean hasMissingRectifiedImages() {

        for (RFIChecklistImage rfiChecklistImage: images.values()) {

            if (rfiChecklistImage.getStatus() != RFIChecklistImage.STATUS_ACCEPTABLE) {

                if (rfiChecklistImage.getImageName() != null && !rfiChecklistImage.getImageName().isEmpty()) {

                    if (rfiChecklistImage.getRectifiedImageName() == null || rfiChecklistImage.getRectifiedImageName().isEmpty()) {

                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * True if any image's approval is REJECTED (0). UNCHECKED (-1) and APPROVED (1) do not count.
     */
    @Exclude
    public boolean hasRejectedRectifiedImages() {

        for (RFIChecklistImage rfiChecklistImage: images.values()) {

            if (rfiChecklistImage.getRectifiedImageApproval() == RFIChecklistImage.RECTIFIED_IMAGE_REJECTED) {

                return true;
            }
        }

        return false;
    }

    @Exclude
    public boolean isEditted() {

        // Only an empty map with status UNSET counts as untouched. A single image, or any other
        // status including NA, counts as edited.
        if (images.size() > 0 || status != RFI_CHECKLIST_SUBFIELD_STATUS_UNSET) {

            return true;
        }
        else {

            return false;
        }
    }
}
