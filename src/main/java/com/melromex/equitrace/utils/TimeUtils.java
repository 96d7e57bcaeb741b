package com.melromex.equitrace.utils;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The type Time utils.
 */
public class TimeUtils {
    /**
     * Gets now ts.
     *
     * @return the now Timestamp
     */
    public static long getNowTS() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Start of mid-day date.
     *
     * @param timestamp the timestamp
     * @return the date
     */
    public static long startOfMidday(long timestamp) {
        return startOfHourOfDay(timestamp, 12);
    }

    /**
     * Start at the start of the hours and minutes
     *
     * @param timestamp the timestamp in seconds
     * @param hours     the hour of day to set
     * @return the timestamp in seconds
     */
    public static long startOfHourOfDay(long timestamp, int hours) {
        Calendar calendar = Calendar.getInstance();

        Date date = new Date(timestamp * 1000L);
        calendar.setTime(date);

        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime().getTime() / 1000L;
    }

    public static long startOfHourOfDayPlusDays(long timestamp, int hours, int daysOffset) {
        Calendar calendar = Calendar.getInstance();

        Date date = new Date(timestamp * 1000L);
        calendar.setTime(date);

        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        calendar.add(Calendar.DAY_OF_MONTH, daysOffset);

        return calendar.getTime().getTime() / 1000L;
    }

    public  static Date startOfDayFromSeconds(long seconds) {
        return startOfDay(seconds * 1000L);
    }

    public static Date startOfDay(final long timestamp) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(timestamp));
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTime();
    }

    /**
     * End of day ts long.
     *
     * @param timestamp the timestamp
     * @return the long
     */
    public static long endOfDayTS(long timestamp) {
        return endOfDay(timestamp).getTime() / 1000L;
    }

    /**
     * End of day date.
     *
     * @param timestamp the timestamp
     * @return the date
     */
    public static Date endOfDay(final long timestamp) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(timestamp));
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTime();
    }

    /**
     * Gets hour from millis.
     *
     * @param timestamp the timestamp
     * @return the hour from millis
     */
    public static int getHourFromMillis(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        Date date = new Date(timestamp);
        calendar.setTime(date);

        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Add time time in milliseconds long.
     *
     * @param timestamp the timestamp
     * @param days      the days
     * @param hours     the hours
     * @param minutes   the minutes
     * @return the long
     */
    public static long addTime(long timestamp, int days, int hours, int minutes) {
        return addTime(timestamp, days, hours, minutes, 0).getTime();
    }

    /**
     * Add time date.
     *
     * @param timestamp the timestamp
     * @param days      the days
     * @param hours     the hours
     * @param minutes   the minutes
     * @param seconds   the seconds
     * @return the date
     */
    public static Date addTime(long timestamp, int days, int hours, int minutes, int seconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(timestamp));

        calendar.add(Calendar.DAY_OF_YEAR, days);
        calendar.add(Calendar.HOUR, hours);
        calendar.add(Calendar.MINUTE, minutes);
        calendar.add(Calendar.SECOND, seconds);

        return calendar.getTime();
    }

    /**
     * Is same day boolean.
     *
     * @param time1 the time 1
     * @param time2 the time 2
     * @return the boolean
     */
    public static boolean isSameDay(long time1, long time2) {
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
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
                calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH) &&
                calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Whether the days between 2 timestamps are a whole number of repeat intervals.
     *
     * @param todayTS    first timestamp in seconds
     * @param compareTS  second timestamp in seconds
     * @param repeatDays how may days in the repeat
     * @return boolean
     */
    public static boolean isDateWithinRepeatIntervalWithLong(long todayTS, long compareTS, int repeatDays) {
        return isDateWithinRepeatInterval(new Date(todayTS * 1000L), new Date(compareTS * 1000L), repeatDays);
    }

    /**
     * Whether the days between 2 dates are a whole number of repeat intervals.
     *
     * @param date1      first date
     * @param date2      second date
     * @param repeatDays how may days in the repeat
     * @return boolean
     */
    public static boolean isDateWithinRepeatInterval(Date date1, Date date2, int repeatDays) {
        int daysDifference = getRepeatDaysDifference(date1, date2, repeatDays);
        if (daysDifference == 0)
            return true;
        else
            return false;
    }

    /**
     * Gets days difference for 2 timestamps, modulo the repeat interval.
     *
     * @param todayTS    first timestamp in seconds
     * @param compareTS  second timestamp in seconds
     * @param repeatDays how may days in the repeat
     * @return the remainder in days
     */
    public static int getRepeatDaysDifference(long todayTS, long compareTS, int repeatDays) {
        Date todayDate = new Date(todayTS * 1000L);
        Date comparisonDate = new Date(compareTS * 1000L);
        return getRepeatDaysDifference(todayDate, comparisonDate, repeatDays);
    }

    /**
     * Gets days difference for 2 dates, modulo the repeat interval.
     *
     * @param date1      first date
     * @param date2      second date
     * @param repeatDays how may days in the repeat, 0 treated as 1
     * @return the remainder in days
     */
    public static int getRepeatDaysDifference(Date date1, Date date2, int repeatDays) {
        if (repeatDays == 0)
            repeatDays = 1;
        int daysDifference = daysBetweenDatesWithDate(date1, date2);
        return daysDifference % repeatDays;
    }

    /**
     * Gets days difference for 2 dates.
     *
     * @param date1 first timestamp in seconds
     * @param date2 second timestamp in seconds
     * @return the days between
     */
    public static int daysBetweenDatesWithLong(long date1, long date2) {
        Date beginDate = new Date(date1 * 1000L);
        Date endDate = new Date(date2 * 1000L);
        return daysBetweenDatesWithDate(beginDate, endDate);
    }

    /**
     * Gets days difference for 2 dates.
     *
     * @param startDate the start date
     * @param endDate   the end date
     * @return the days between
     */
    public static int daysBetweenDatesWithDate(Date startDate, Date endDate) {
        LocalDate start = startDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate end = endDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

        long days = ChronoUnit.DAYS.between(start, end);

        return (int) days;
    }

    public static String getDDFromTS(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd", Locale.ENGLISH);

        Date date = new Date(timestamp * 1000L);
        return sdf.format(date);
    }

    public static String getMMFromTS(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM", Locale.ENGLISH);

        Date date = new Date(timestamp * 1000L);
        return sdf.format(date);
    }

    public static String getYYFromTS(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yy", Locale.ENGLISH);

        Date date = new Date(timestamp * 1000L);
        return sdf.format(date);
    }
}
