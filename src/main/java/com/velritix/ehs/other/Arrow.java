package com.velritix.ehs.other;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An arrow mark on an image, in source-image pixels: from start (the tail) to end (the head).
 */
public class Arrow implements Parcelable {
    private PointF start;
    private PointF end;

    /**
     * Firestore needs this no-argument constructor to build instances.
     */
    public Arrow() {
    }

    public Arrow(PointF start, PointF end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(start, flags);
        out.writeParcelable(end, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Arrow> CREATOR = new Parcelable.Creator<Arrow>() {
        public Arrow createFromParcel(Parcel in) {
            return new Arrow(in.<PointF>readParcelable(PointF.class.getClassLoader()),
                    in.<PointF>readParcelable(PointF.class.getClassLoader()));
        }

        public Arrow[] newArray(int size) {
            return new Arrow[size];
        }
    };

    public PointF getStart() {
        return start;
    }

    public void setStart(PointF start) {
        this.start = start;
    }

    public PointF getEnd() {
        return end;
    }

    public void setEnd(PointF end) {
        this.end = end;
    }
}
