/*
 * Builds a fixed set of date and time formatters once per instance and wraps each in a one-line
 * method that formats a millisecond timestamp. When the default locale's full time pattern has an
 * AM/PM marker, most patterns are month-first with 12-hour times; otherwise they are day-first
 * with 24-hour times. It also parses six-digit yyMMdd strings and turns scanned expiry codes,
 * where day 00 stands for the whole month, into a full date.
 */
package com.melromex.equitrace;

import android.app.Activity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtils {
    private final String country;
    private final DateFormat hourFormatter;
    private DateFormat dateFormatter;
    private DateFormat dateTimeFormatter;
    private DateFormat fullDateTimeFormatter;
    private DateFormat fullDateFormatter;
    private DateFormat shortDateFormatter;
    private final DateFormat timeFormatter;

    private SimpleDateFormat stringDateParserFormat;
    private SimpleDateFormat dayMonthAbbrevDateFormatter;
    private SimpleDateFormat dayAbbrevFormatter;

    private SimpleDateFormat dayMonthTimeFormatter;


    /**
     * Both shorter constructors pass the display country of the configured resource locale.
     */
    public DateTimeUtils(Activity activity) {
        this(activity.getResources().getConfiguration().locale.getDisplayCountry());
    }

    public DateTimeUtils() {
        this(EquiTrace.getContext().getResources().getConfiguration().locale.getDisplayCountry());
    }

    public DateTimeUtils(String country) {
        this.country = country;
        // The 12-hour choice reads Locale.getDefault() when the object is built, not the country
        // argument, and the formatters keep that choice if the locale later changes.
        boolean is12Hour = DateTimeUtils.usesAmPm( Locale.getDefault());
        hourFormatter = is12Hour ? new SimpleDateFormat("h a", Locale.ENGLISH) : new SimpleDateFormat("HH:00", Locale.ENGLISH);

        // The only formatter using the locale's own date style; the switched patterns below use
        // English symbols.
        dateFormatter = DateFormat.getDateInstance();
        dateTimeFormatter = is12Hour ? new SimpleDateFormat("M/d/yyyy, h:mm a", Locale.ENGLISH) : new SimpleDateFormat("d/M/yyyy, HH:mm", Locale.ENGLISH);
        fullDateTimeFormatter = is12Hour ? new SimpleDateFormat("MM/dd/yyyy, h:mm a", Locale.ENGLISH) : new SimpleDateFormat("dd/MM/yyyy, HH:mm", Locale.ENGLISH);
        fullDateFormatter = is12Hour ? new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH) : new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        shortDateFormatter = is12Hour ? new SimpleDateFormat("M/d/yyyy", Locale.ENGLISH) : new SimpleDateFormat("d/M/yyyy", Locale.ENGLISH);

        timeFormatter = is12Hour ? new SimpleDateFormat("h:mm a", Locale.ENGLISH) : new SimpleDateFormat("HH:mm", Locale.ENGLISH);

        // Reads two-digit year, month and day with no separators; SimpleDateFormat places a
        // two-digit year within 80 years before and 20 years after the present.
        stringDateParserFormat = new SimpleDateFormat("yyMMdd", Locale.ENGLISH);
        dayMonthAbbrevDateFormatter = is12Hour ? new SimpleDateFormat("MMM dd", Locale.ENGLISH) : new SimpleDateFormat("dd MMM", Locale.ENGLISH);

        // Weekday abbreviations follow the default locale, unlike the English patterns.
        dayAbbrevFormatter = new SimpleDateFormat("EEE", Locale.getDefault());

        dayMonthTimeFormatter = is12Hour ? new SimpleDateFormat("MM/dd h:mm a", Locale.ENGLISH) : new SimpleDateFormat("dd/MM HH:mm", Locale.ENGLISH);


    }

    /**
     * Each format method takes milliseconds since the epoch and renders it in the default time
     * zone.
     */
    public String formatDate(long timestamp) {
        return dateFormatter.format(timestamp);
    }

    public String formatFullDate(long timestamp) {
        return fullDateFormatter.format(timestamp);
    }

    public String formatShortDate(long timestamp) {
        return shortDateFormatter.format(timestamp);
    }

    public String formatTime(long timestamp) {
        return timeFormatter.format(timestamp);
    }

    public String formatDateTime(long timestamp) {
        return dateTimeFormatter.format(timestamp);
    }

    public String formatFullDateTime(long timestamp) {
        return fullDateTimeFormatter.format(timestamp);
    }

    public String formatToHour(long timestamp) {
        return hourFormatter.format(timestamp);
    }
    public String formatDayMonthAbbrev(long timestamp) {
        return dayMonthAbbrevDateFormatter.format(timestamp);
    }

    public String formatDayAbbrev(long timestamp) {
        return dayAbbrevFormatter.format(timestamp);
    }

    public String formatDayMonthTime(long timestamp) {
        return dayMonthTimeFormatter.format(timestamp);
    }


    /**
     * Works from an hour number rather than a timestamp and checks the locale again on each call:
     * with AM/PM, 0 and 24 give 12 AM, 12 gives 12 PM, 15 gives 3 PM and 9 gives 9 AM; otherwise 7
     * gives 07:00.
     */
    public String formatHour(int hour) {
        if (usesAmPm(Locale.getDefault())) {
            if (hour == 0 || hour == 24)
                return "12 AM";
            else if (hour == 12)
                return String.format(Locale.ENGLISH, "%d PM", hour);
            else if (hour > 12) {
                return String.format(Locale.ENGLISH, "%d PM", hour - 12);
            }
            else {
                return String.format(Locale.ENGLISH, "%d AM", hour);
            }

        }
        else {
            return String.format(Locale.ENGLISH,"%02d:00", hour);
        }
    }

    /**
     * Detects whether or not a 12-hour clock is used.
     * @param locale the locale to check
     * @return {@code true} if a 12-hour clock is used; {@code false} otherwise
     */
    public static boolean usesAmPm(Locale locale) {
        // In SimpleDateFormat patterns the letter a is the AM/PM marker; a format that is not a
        // SimpleDateFormat is treated as 24-hour.
        DateFormat pattern = DateFormat.getTimeInstance(DateFormat.FULL, locale);
        if (pattern instanceof SimpleDateFormat) {
            return ((SimpleDateFormat) pattern).toPattern().contains("a");
        }
        return false;
    }

    /**
     * Returns epoch milliseconds at local midnight of the parsed day, or null when the text cannot
     * be parsed.
     */
    public Long parseDateFromString(String strDate) {
        try {
            return stringDateParserFormat.parse(strDate).getTime();
        }
        catch(ParseException e) {
            return null;
        }
    }


    /**
     * A code ending in 00 stands for a month: the final 00 becomes 01, the result is parsed, then
     * moved one month forward and one day back, so a November code gives the 30th and a February
     * code the 28th or 29th. Other codes are parsed as given, and a failed parse returns an empty
     * string instead of a formatted date.
     */
    public String formatScannedDateForExpiry(String strDate) {
        Long dateMillis = null;
        if (strDate.endsWith("00")) {
            String myDate = strDate.replaceFirst("00$","01");
            dateMillis = parseDateFromString(myDate);
            if (dateMillis != null) {
                // Crop to the last day of the month
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date(dateMillis));
                calendar.add(Calendar.MONTH, 1);
                calendar.add(Calendar.DATE, -1);

                dateMillis =  calendar.getTimeInMillis();

            }

        }
        else {
            dateMillis = parseDateFromString(strDate);
        }
        return dateMillis != null ? formatFullDate(dateMillis) : "";
    }



}
