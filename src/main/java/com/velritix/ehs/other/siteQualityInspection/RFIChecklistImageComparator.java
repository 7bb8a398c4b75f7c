package com.velritix.ehs.other.siteQualityInspection;

import java.util.Comparator;

/**
 * Orders images by dateCreated, earliest first, or latest first for any direction other than
 * SORT_ASCENDING. Equal dates compare as 0, and a null date throws NullPointerException.
 */
public class RFIChecklistImageComparator implements Comparator<RFIChecklistImage> {

    public static final int SORT_DESCENDING = 0;
    public static final int SORT_ASCENDING = 1;

    private int direction = SORT_ASCENDING;

    public RFIChecklistImageComparator(int direction) {

        this.direction = direction;
    }
    @Override
    public int compare(RFIChecklistImage o1, RFIChecklistImage o2) {

        if (o1.getDateCreated().before(o2.getDateCreated())) {
            return direction == SORT_ASCENDING ? -1 : 1;
        }
        else if (o1.getDateCreated().after(o2.getDateCreated())) {
            return direction == SORT_ASCENDING ? 1 : -1;
        }
        else {
            return 0;
        }
    }
}
