package com.ibm.pvcws.internal.util;

/**
 * Order of two objects for {@link QuickSort}: negative, zero or positive as the first is less
 * than, equal to or greater than the second.
 */
public interface Comparator {

    /**
     * The method is named compareTo, not compare.
     */
    int compareTo(Object o1, Object o2);
}
