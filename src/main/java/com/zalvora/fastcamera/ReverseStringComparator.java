/*
 * Orders strings in descending natural order by negating compareTo. Passing anything but strings
 * throws ClassCastException.
 */
package com.zalvora.fastcamera;

import java.util.Comparator;

class ReverseStringComparator implements Comparator {
    ReverseStringComparator() {
    }

    @Override
    public int compare(Object first, Object second) {
        return reverseCompare((String) first, (String) second);
    }

    public int reverseCompare(String first, String second) {
        return first.compareTo(second) * (-1);
    }
}
