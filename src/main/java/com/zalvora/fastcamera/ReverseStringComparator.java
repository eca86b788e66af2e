package com.zalvora.fastcamera;

import java.util.Comparator;

/**
 * Sorts strings in descending natural order. A non-String or null argument throws.
 */
class ReverseStringComparator implements Comparator {
    ReverseStringComparator() {
    }

    @Override
    public int compare(Object object, Object object2) {
        return reverseCompare((String) object, (String) object2);
    }

    public int reverseCompare(String string, String string2) {
        return string.compareTo(string2) * (-1);
    }
}
