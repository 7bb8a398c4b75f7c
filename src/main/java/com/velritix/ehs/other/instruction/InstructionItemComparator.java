/*
 * Orders InstructionItem objects by orderIdx. The order is smallest first when the direction is
 * SORT_ASCENDING and largest first for any other direction value.
 */
package com.velritix.ehs.other.instruction;

import java.util.Comparator;

public class InstructionItemComparator implements Comparator<InstructionItem> {
    private int direction = SORT_ASCENDING;
    private int sortType = SORT_ORDER_IDX;

    public static final int SORT_ORDER_IDX = 0;

    public static final int SORT_ASCENDING = 1;
    public static final int SORT_DESCENDING = 0;

    public InstructionItemComparator(int direction, int sortType) {
        this.direction = direction;
        this.sortType = sortType;
    }

    @Override
    public int compare(InstructionItem i1, InstructionItem i2) {
        if(direction == SORT_ASCENDING) {
            // Long.compare gives the sign directly, with none of the overflow that subtracting two
            // longs and casting to int can cause.
            return Long.compare(i1.getOrderIdx(), i2.getOrderIdx());
        } else {
            return Long.compare(i2.getOrderIdx(), i1.getOrderIdx());
        }
    }
}
