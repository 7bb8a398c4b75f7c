/*
 * Sorts contractor employees by display name without regard to case, so "alice" comes before
 * "Bob".
 */
package com.velritix.ehs.other;

import java.util.Comparator;

/**
 * Orders employees by name, ignoring case.
 */
public class ContractorEmployeeComparator implements Comparator<ContractorEmployee> {
    @Override
    public int compare(ContractorEmployee e1, ContractorEmployee e2) {
        return e1.getName().compareToIgnoreCase(e2.getName());
    }
}
