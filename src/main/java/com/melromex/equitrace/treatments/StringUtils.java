package com.melromex.equitrace.treatments;

import java.util.Iterator;

/**
 * Small string helpers used by the treatment lists, the frequency parsers and the mare record
 * encoders.
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * True when the whole string is an optionally signed run of decimal digits that fits in an
     * int, so Integer.parseInt will accept it. "12" and "-3" are numeric; "", "(12)", "q12h" and
     * null are not.
     */
    public static boolean isIntegerNumeric(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Joins the items' string forms with the separator. An empty or null collection gives "". For
     * example ["a","b"] with "#" gives "a#b".
     */
    public static String join(Iterable<?> items, String separator) {
        if (items == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        Iterator<?> iterator = items.iterator();
        while (iterator.hasNext()) {
            builder.append(iterator.next());
            if (iterator.hasNext()) {
                builder.append(separator);
            }
        }
        return builder.toString();
    }

    /**
     * Case-insensitive comparison for sorting labels and names, with null sorting first. Strings
     * that differ only in case are then ordered case-sensitively so the order is stable.
     */
    public static int stringCompare(String lhs, String rhs) {
        if (lhs == null && rhs == null) {
            return 0;
        }
        if (lhs == null) {
            return -1;
        }
        if (rhs == null) {
            return 1;
        }
        int result = lhs.compareToIgnoreCase(rhs);
        return result != 0 ? result : lhs.compareTo(rhs);
    }
}
