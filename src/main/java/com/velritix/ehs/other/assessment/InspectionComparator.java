/*
 * Orders Inspection objects by one of four date fields, ascending or descending, both chosen at
 * construction. compare picks the date getter from sortType and swaps the operands for descending
 * order. A sortType outside 0 to 3 falls back to the creation date, and any direction other than
 * SORT_ASCENDING sorts descending.
 */
package com.velritix.ehs.other.assessment;

import java.util.Comparator;

public class InspectionComparator implements Comparator<Inspection> {

    // Sort directions
    public static final int SORT_ASCENDING = 1;
    /**
     * This shares the value 0 with SORT_DATE_CREATED, but the two sets are passed as separate
     * parameters, so they never clash.
     */
    public static final int SORT_DESCENDING = 0;

    // Dates
    public static final int SORT_DATE_CREATED = 0;
    public static final int SORT_DATE_SUBMITTED = 1;
    public static final int SORT_DATE_RECTIFIED = 2;
    public static final int SORT_DATE_CLOSED = 3;

    /**
     * The only constructor always overwrites these initial values.
     */
    private int direction = SORT_ASCENDING; // Default ascending
    private int sortType = SORT_DATE_CREATED; // Default date created

    public InspectionComparator(int direction, int sortType) {
        this.direction = direction;
        this.sortType = sortType;
    }

    @Override
    public int compare(Inspection i1, Inspection i2) {

        int result;

        // If i1 was created before i2 the result is negative, so i1 sorts first; a null date in
        // the chosen field throws NullPointerException.
        if (direction == SORT_ASCENDING) {

            if (sortType == SORT_DATE_CREATED) {

                result = i1.getDateCreated().compareTo(i2.getDateCreated());

            } else if (sortType == SORT_DATE_SUBMITTED) {

                result = i1.getDateSubmitted().compareTo(i2.getDateSubmitted());

            } else if (sortType == SORT_DATE_RECTIFIED) {

                result = i1.getDateRectified().compareTo(i2.getDateRectified());

            } else if (sortType == SORT_DATE_CLOSED) {

                result = i1.getDateClosed().compareTo(i2.getDateClosed());

            } else {

                result = i1.getDateCreated().compareTo(i2.getDateCreated());

            }

        } else {

            // Swapping i1 and i2 reverses the order, so the later date comes first.
            if (sortType == SORT_DATE_CREATED) {

                result = i2.getDateCreated().compareTo(i1.getDateCreated());

            } else if (sortType == SORT_DATE_SUBMITTED) {

                result = i2.getDateSubmitted().compareTo(i1.getDateSubmitted());

            } else if (sortType == SORT_DATE_RECTIFIED) {

                result = i2.getDateRectified().compareTo(i1.getDateRectified());

            } else if (sortType == SORT_DATE_CLOSED) {

                result = i2.getDateClosed().compareTo(i1.getDateClosed());

            } else {

                result = i2.getDateCreated().compareTo(i1.getDateCreated());

            }

        }

        return result;
    }

}
