/*
 * Builds a stall and field history report over a date range for every horse that HorseDB holds.
 * The constructor collects location entries once, with the range converted from milliseconds to
 * seconds, and has HorseDrugDB sort them. The HTML and CSV generators then render that stored list
 * and look up each entry's horse by microchip. Both outputs skip entries whose horse is known but
 * not divisioned for the user. Timestamps are kept in seconds and multiplied by 1000 before
 * formatting.
 */
package com.melromex.equitrace.view_data.reports;

import android.text.TextUtils;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.EquiTrace;
import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.HorseLocation;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HorseLocationReport extends Report {

    /**
     * Filled once by the constructor, so later changes to the databases do not reach an existing
     * report.
     */
    private List<HorseLocation> locationList;

    public HorseLocationReport(Date startDate, Date endDate) {
        title = EquiTrace.getContext().getString(R.string.viewStallAndFieldHistory);

        DateTimeUtils dateTimeUtils = new DateTimeUtils();
        // The localised text carries ${start_date} and ${end_date} placeholders, which are
        // replaced literally with the formatted dates.
        messageBody = LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.exportLocations)
                .replace("${start_date}",dateTimeUtils.formatDate(startDate.getTime()))
                .replace("${end_date}", dateTimeUtils.formatDate(endDate.getTime()));

        // Dividing by 1000 turns milliseconds into the seconds that location timestamps use. For
        // example, 5,000,999 ms becomes 5000 s, because integer division drops the sub-second
        // part.
        locationList = assembleHorseLocationList(HorseDB.getInstance().getHorses(), startDate.getTime() / 1000, endDate.getTime() / 1000);
    }

    @Override
    public String generateHTML() {
        StringBuilder scanString = new StringBuilder();
        DateTimeUtils dateTimeUtils = new DateTimeUtils();
        Map<String, Horse> horseMap = HorseDB.getInstance().getHorses();

        scanString.append("<HTML><STYLE> table {page-break-inside: auto;} tr {  page-break-inside: avoid; page-break-after: auto; } thead { display: table-header-group; } td { padding-left: 5px; padding-right: 5px; border:1px solid #333333; }</STYLE><meta name=\"viewport\" content=\"width=device-width; minimum-scale=0.2; maximum-scale=4.0; user-scalable=no\"><TABLE style=\"border-collapse: collapse; border:1px solid #333333;\" width=\"95%\"><THEAD><TR><TH bgcolor=\"#888888\">"
                + LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.barn) + "</TH><TH bgcolor=\"#888888\">"
                + LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.stall) + "</TH><TH bgcolor=\"#888888\">"
                + LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.field) + "</TH><TH bgcolor=\"#888888\">"
                + LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.date) + "</TH><TH bgcolor=\"#888888\">"
                + LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.time) + "</TH><TH bgcolor=\"#888888\">"
                + LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.name) + "</TH><TH bgcolor=\"#888888\">"
                + LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.dam) + "</TH><TH bgcolor=\"#888888\">"
                + LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.year) + "</TH></TR></THEAD>");

        for(HorseLocation location : locationList) {
            // Entries are keyed by microchip. A microchip missing from the map gives a null horse.
            Horse horse = horseMap.get(location.getMicrochip());
            // A null horse is not skipped. Its row is still written, with empty name, dam and year
            // cells.
            if(horse != null && !horse.isHorseDivisionedForUser()) {
                continue;
            }
            scanString.append("<TR bgcolor=\"#FFFFFF\"><TD>");
            // html() encodes markup characters. A null barn, stall or field prints as the text
            // "null" because of String.valueOf.
            scanString.append(html(location.getBarn()));
            scanString.append("</TD><TD>");
            scanString.append(html(location.getStall()));
            scanString.append("</TD><TD>");
            scanString.append(html(location.getField()));
            scanString.append("</TD><TD>");
            // Stored seconds are scaled back to milliseconds for the formatter, so 1000 s becomes
            // 1,000,000 ms.
            scanString.append(dateTimeUtils.formatShortDate(location.getTs()* 1000));
            scanString.append("</TD><TD>");
            scanString.append(dateTimeUtils.formatTime(location.getTs()* 1000));
            scanString.append("</TD><TD>");
            if(horse != null && horse.getName() != null) {
              scanString.append(html(horse.getName()));
            }
            scanString.append("</TD><TD>");
            if(horse != null && horse.getDam() != null) {
              scanString.append(html(horse.getDam()));
            }
            scanString.append("</TD><TD>");

            if(horse != null) {
                scanString.append(horse.getYear());
            }
            scanString.append("</TD></TR>");
        }

        scanString.append("</TABLE>");

        return scanString.toString();
    }

    @Override
    public String generateCSV() {
        DateTimeUtils dateTimeUtils = new DateTimeUtils();
        StringBuilder locationString = new StringBuilder();
        Map<String, Horse> horseMap = HorseDB.getInstance().getHorses();
        locationString.append(LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.stall_field_headers));

        // Known horses that are not divisioned for the user are left out, as in the HTML. The
        // field order must match the localised stall_field_headers string.
        for(HorseLocation location : locationList) {
            Horse horse = horseMap.get(location.getMicrochip());
            if(horse != null && !horse.isHorseDivisionedForUser()) {
                continue;
            }
            // The first five fields are written bare and the last six are wrapped in double
            // quotes. All values come from the horse except barn-stall, field, date, time and
            // user.
            locationString.append(String.format(Locale.ENGLISH,"%s,%s,%s,%s,%s,\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\"\n",
                    horse.getMicrochip(), horse.getName(), horse.getSire(), horse.getDam(),
                    horse.getSex(), horse.dateOfBirthAsString(), location.barnStallString(), location.getField(),
                    dateTimeUtils.formatShortDate(location.getTs() * 1000), dateTimeUtils.formatTime(location.getTs() * 1000), location.getUser()));
        }

        return locationString.toString();
    }

    /**
     * Merges location entries from all horses into one list. For each horse it keeps the entries
     * inside the range plus the first entry found at or before the start.
     */
    private List<HorseLocation> assembleHorseLocationList(Map<String, Horse> horseMap, long startTimeInSecsSinceEpoch, long endTimeInSecsSinceEpoch) {
        ArrayList<HorseLocation> horseLocations = new ArrayList<>();
        HorseDrugDB horseDrugDB = HorseDrugDB.getInstance();
        // Every horse in the map is scanned. Division filtering happens only later, when the
        // report is rendered.
        for(String microchip : horseMap.keySet()) {
            // First, we need to get up to and including the last one before this date range
            List<HorseLocation> horseLocationList = horseDrugDB.getAllHorseLocationsForHorse(microchip);
            for(HorseLocation horseLocation : horseLocationList) {
                // Both bounds are strict. With start 1000 and end 2000, the timestamps 2500, 1500,
                // 900 and 800 in that order give: 2500 skipped, 1500 added, 900 added and the loop
                // stopped, 800 never reached. An entry at exactly 1000 takes the else branch, and
                // one at exactly 2000 is skipped.
                if(horseLocation.getTs() > startTimeInSecsSinceEpoch && horseLocation.getTs() < endTimeInSecsSinceEpoch) {
                    horseLocations.add(horseLocation);
                } else {
                    if(horseLocation.getTs() <= startTimeInSecsSinceEpoch) {
                        horseLocations.add(horseLocation);
                        // Stopping here keeps just one pre-range entry per horse. That entry is
                        // the location held when the range opened, provided the list runs newest
                        // first.
                        break;
                    }
                }
            }
        }
        // The per-horse results are concatenated, so this sort is what interleaves the horses into
        // one sequence.
        horseDrugDB.sortHorseLocations(horseLocations);
        return horseLocations;
    }

    /**
     * Escapes <, >, &, and quotes with TextUtils.htmlEncode after String.valueOf, so null becomes
     * "null".
     */
    private static String html(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

}
