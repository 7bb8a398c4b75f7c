/*
 * Records one inspected area's compliant and noncompliant counts together with the photos taken
 * there. The parent subfield reads getCompliance and getTotalCheck to build its score, and reads
 * the image lists to collect photo names. Images are addressed by list position, and most
 * index-taking methods skip an index at or past the end instead of throwing; getImage has no such
 * check. Parcelling writes and reads the area, the two counts and the image list in one fixed
 * order.
 */
package com.velritix.ehs.other.assessment;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.firebase.firestore.Exclude;

import java.util.ArrayList;
import java.util.List;

public class InspectionChecklistSubfieldStatus implements Parcelable
{
    private static final String TAG = InspectionChecklistSubfieldStatus.class.getSimpleName();
    private String area;
    private int compliance;
    private int nonCompliance;
    /**
     * Created here so the Parcel constructor's readList can fill it.
     */
    private List<InspectionChecklistSubfieldStatusImage> images = new ArrayList<>();

    public InspectionChecklistSubfieldStatus()
    {
        this.area = null;
        this.compliance = 0;
        this.nonCompliance = 0;
    }

    /**
     * Field order must match writeToParcel.
     */
    private InspectionChecklistSubfieldStatus(Parcel in)
    {
        area = in.readString();
        compliance = in.readInt();
        nonCompliance = in.readInt();
        in.readList(images, InspectionChecklistSubfieldStatusImage.class.getClassLoader());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(area);
        dest.writeInt(compliance);
        dest.writeInt(nonCompliance);
        dest.writeList(images);
    }

    public static final Creator<InspectionChecklistSubfieldStatus> CREATOR = new Creator<InspectionChecklistSubfieldStatus>()
    {
        @Override
        public InspectionChecklistSubfieldStatus createFromParcel(Parcel in)
        {
            return new InspectionChecklistSubfieldStatus(in);
        }

        @Override
        public InspectionChecklistSubfieldStatus[] newArray(int size)
        {
            return new InspectionChecklistSubfieldStatus[size];
        }
    };

    /*
        getter setter
     */

    public String getArea()
    {
        return area;
    }

    public void setArea(String area)
    {
        this.area = area;
    }

    public int getCompliance()
    {
        return compliance;
    }

    public void setCompliance(int compliance)
    {
        this.compliance = compliance;
    }

    public int getNonCompliance()
    {
        return nonCompliance;
    }

    public void setNonCompliance(int nonCompliance)
    {
        this.nonCompliance = nonCompliance;
    }

    @Exclude
    public int getTotalCheck()
    {
        // Derived rather than stored, and excluded from Firestore; for example, 3 compliant plus 1
        // noncompliant gives 4.
        return compliance + nonCompliance;
    }

    @Exclude
    public String getStringStatus()
    {
        return "C: " + String.valueOf(compliance) + " NC: " + String.valueOf(nonCompliance);
    }

    public List<InspectionChecklistSubfieldStatusImage> getImages()
    {
        return images;
    }

    @Exclude
    public InspectionChecklistSubfieldStatusImage getImage(int index)
    {
        // Unlike the other index methods, this one has no range check, so List.get throws for an
        // index outside the list.
        return images.get(index);
    }

    /**
     * Returns the position the image was appended at, which callers can pass to setImage,
     * removeImage or the rectified methods; later removals shift the positions after it down by
     * one.
     */
    public int addImage(InspectionChecklistSubfieldStatusImage image)
    {
        images.add(image);
        return images.size() - 1;
    }

    @Exclude
    public void setImage(int index, InspectionChecklistSubfieldStatusImage image)
    {
        if (index < images.size())
        {
            images.set(index, image);
        }
    }

    public void removeImage(int index)
    {
        if (index >= images.size())
            return;

        images.remove(index);
    }


    /**
     * Changes only the rectified name on the existing image object; its other rectified fields
     * keep their values.
     */
    @Exclude
    public void setImageRectified(int index, String imageNameRectified)
    {
        if (index < images.size())
        {
            images.get(index).setImageNameRectified(imageNameRectified);
        }
    }

    @Exclude
    public void removeImageRectified(int index)
    {
        if (index < images.size())
        {
            // Clears the rectified photo data through the image itself, keeping the original photo
            // and its marking.
            images.get(index).removeImageRectified();
        }
    }

    @Exclude
    public String getImageNameRectified(int index)
    {
        // Returns null both when the index is past the end and when the image has no rectified
        // name.
        if (index < images.size())
            return images.get(index).getImageNameRectified();

        return null;
    }

    @Exclude
    public boolean hasRectifiedImage()
    {
        boolean hasRectifiedImage = false;

        for (InspectionChecklistSubfieldStatusImage image : images)
        {
            if (image.hasRectifiedImage())
            {
                hasRectifiedImage = true;
                break;
            }
        }

        return hasRectifiedImage;
    }

    @Exclude
    public ArrayList<String> getImageList()
    {
        ArrayList<String> result = new ArrayList<>();

        for (InspectionChecklistSubfieldStatusImage image : images)
        {
            String name = image.getImageName();
            // Logs every name, including null or empty ones that are then skipped.
            Log.d(TAG, "image name " + name);

            // Images without a name are left out, so the result can be shorter than the image list
            // and its positions need not match image indexes.
            if (name != null && !name.isEmpty())
                result.add(name);
        }

        return result;
    }

    @Exclude
    public ArrayList<String> getRectifiedImageList()
    {
        ArrayList<String> result = new ArrayList<>();

        for (InspectionChecklistSubfieldStatusImage image : images)
        {
            // Applies the same filtering as getImageList, but to the rectified names.
            String name = image.getImageNameRectified();
            Log.d(TAG, "image name " + name);

            if (name != null && !name.isEmpty())
                result.add(name);
        }

        return result;
    }
}
