/*
 * Orders Instruction objects by creation date. The order is oldest first when the direction is
 * SORT_ASCENDING and newest first for any other direction value.
 */
package com.velritix.ehs.other.instruction;

import java.util.Comparator;

public class InstructionComparator implements Comparator<Instruction> {
    private int direction = SORT_ASCENDING;
    private int sortType = SORT_DATE_CREATED;

    public static final int SORT_ASCENDING = 1;
    public static final int SORT_DESCENDING = 0;

    public static final int SORT_DATE_CREATED = 0;

    public InstructionComparator(int direction, int sortType) {
        this.direction = direction;
        this.sortType = sortType;
    }

    @Override
    public int compare(Instruction i1, Instruction i2) {
        // Descending order swaps the two arguments instead of negating the ascending result.
        if (direction == SORT_ASCENDING) {
            return i1.getDateCreated().compareTo(i2.getDateCreated());
        } else {
            return i2.getDateCreated().compareTo(i1.getDateCreated());
        }
    }
}
