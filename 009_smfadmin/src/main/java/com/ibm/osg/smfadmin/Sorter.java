package com.ibm.osg.smfadmin;

import java.util.Vector;

/**
 * Keeps the Strings of a target Vector in ascending order: add inserts a
 * String at its place, remove takes it out again. A String already in the
 * Vector is not added twice.
 */
final class Sorter {

    private Vector target;

    Sorter(Vector target) {
        this.target = target;
    }

    synchronized void add(String s) {
        // binary search for the first element not smaller than s
        int low = 0;
        int high = target.size();
        while (low < high) {
            // The unsigned shift keeps the midpoint right even if low + high overflows int.
            int mid = (low + high) >>> 1;
            if (((String)target.get(mid)).compareTo(s) < 0)
                low = mid + 1;
            else
                high = mid;
        }
        // An equal String would sit at low, so a duplicate is never inserted.
        if (low < target.size() && target.get(low).equals(s))
            return;
        target.add(low, s);
    }

    synchronized void remove(String s) {
        // Since add keeps one copy of each String, removing the first equal one removes it fully.
        target.remove(s);
    }
}
