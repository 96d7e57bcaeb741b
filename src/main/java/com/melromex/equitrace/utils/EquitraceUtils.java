/*
 * Tells whether two instants fall on the same calendar day in the device's default time zone.
 */
package com.melromex.equitrace.utils;

import java.util.Calendar;
import java.util.Date;

public class EquitraceUtils {
    public static boolean isSameDay(long time1, long time2) {
        // The arguments are seconds since the epoch; multiplying by 1000 gives the milliseconds
        // that Date expects.
        Date date1 = new Date(time1 * 1000L);
        Date date2 = new Date(time2 * 1000L);
        return isSameDay(date1, date2);
    }

    /**
     * Is same day boolean.
     *
     * @param date1 the date 1
     * @param date2 the date 2
     * @return the boolean
     */
    public static boolean isSameDay(Date date1, Date date2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(date1);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(date2);
        // Two instants one hour apart on either side of local midnight give false.
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
                calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH) &&
                calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH);
    }
}
