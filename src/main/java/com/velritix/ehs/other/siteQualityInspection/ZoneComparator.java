/*
 * Orders zones by zone name as plain strings, either ascending or reversed by swapping the
 * operands. Any direction other than SORT_ASCENDING sorts descending. Zone names must be non-null.
 */
package com.velritix.ehs.other.siteQualityInspection;

import java.util.Comparator;

public class ZoneComparator implements Comparator<Zone> {
    public static final int SORT_DESCENDING  = 0;
    public static final int SORT_ASCENDING  = 1;

    private int direction = SORT_ASCENDING;

    public ZoneComparator(int direction) {
        this.direction = direction;
    }

    @Override
    public int compare(Zone o1, Zone o2) {
        // Comparison goes character by character, so ascending puts "Z10" before "Z2".
        if (direction == SORT_ASCENDING ) {
            return o1.getZoneName().compareTo(o2.getZoneName());
        } else {
            return o2.getZoneName().compareTo(o1.getZoneName());
        }
    }
}
