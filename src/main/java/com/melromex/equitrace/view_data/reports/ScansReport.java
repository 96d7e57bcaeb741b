/*
 * Builds a report of horse scans and their temperatures over a date range. The constructor loads
 * export records from ScanDB once and passes them to HorseDB.addToExportData, and both generators
 * render that list. Records without a microchip are left out of both. The temperature values and
 * the unit in the header follow the user's temperature setting at generation time, not at
 * construction.
 */
package com.melromex.equitrace.view_data.reports;

import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.melromex.equitrace.EquiTrace;
import com.melromex.equitrace.ExportRecord;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.Scan;
import com.melromex.equitrace.ScanDB;
import com.melromex.equitrace.TempEntry;
import com.melromex.equitrace.UserDetails;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ScansReport extends Report {
    private ArrayList<ExportRecord> exportRecords;

    public ScansReport(Date startDate, Date endDate) {
        title = EquiTrace.getContext().getString(R.string.viewHorsesCheckedAndTemperatures);
        messageBody = String.format(LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.these_are_scan_records),
                DateFormat.getDateFormat(EquiTrace.getContext()).format(startDate), DateFormat.getDateFormat(EquiTrace.getContext()).format(endDate));
        // Loaded once here. Calling generateHTML or generateCSV repeatedly re-renders the same
        // records.
        exportRecords = ScanDB.getInstance().exportDataInDateRange(startDate, endDate);
        HorseDB.getInstance().addToExportData(exportRecords);
    }

    @Override
    public String generateHTML() {
        StringBuilder scanString = new StringBuilder();
        UserDetails userDetails = UserDetails.getInstance();
        // The °C or °F argument fills a format placeholder in the concatenated localised header
        // text. The literal width is written 95%% so String.format emits a single percent sign.
        scanString.append(String.format("<HTML><STYLE> table {page-break-inside: auto;} tr {  page-break-inside: avoid; page-break-after: auto; } thead { display: table-header-group; } td { padding-left: 5px; padding-right: 5px; border:1px solid #333333; }</STYLE><meta name=\"viewport\" content=\"width=device-width; minimum-scale=0.5; maximum-scale=4.0; user-scalable=no\"><TABLE style=\"border-collapse: collapse; border:1px solid #333333;\" width=\"95%%\"><THEAD><TR><TH bgcolor=\"#888888\">"
                + LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.temp_string) + "</TH><TH bgcolor=\"#888888\">"
                + LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.date) + "</TH><TH bgcolor=\"#888888\">"
                + LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.time) + "</TH><TH bgcolor=\"#888888\">"
                + LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.name) + "</TH><TH bgcolor=\"#888888\">"
                + LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.mare) + "</TH><TH bgcolor=\"#888888\">"
                + LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.year) + "</TH><TH bgcolor=\"#888888\">"
                + LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.microchip) + "</TH></TR></THEAD>" , userDetails.getTempUnits() == TempEntry.TempUnits.CELSIUS ? "°C" : "°F"));

        for(ExportRecord ar : exportRecords) {
            // Records with a null microchip are dropped here and in the CSV, so the two outputs
            // cover the same scans.
            if(ar.getMicrochip() != null) {
                scanString.append("<TR><TD>");
                // Temperatures are converted to text in the user's current units, matching the
                // unit shown in the header.
                scanString.append(Scan.temperatureAsString(ar.getTemperature(), userDetails.getTempUnits()));
                scanString.append("</TD><TD>");
                scanString.append(ar.dateString(EquiTrace.getContext()));
                scanString.append("</TD><TD>");
                scanString.append(ar.timeString(EquiTrace.getContext()));
                // The name cell links to an equitrace URI ending in the record's microchip. The
                // microchip is HTML-encoded so quotes in it stay inside the href attribute.
                scanString.append("</TD><TD><a href=\"equitrace://microchip.com/");
                scanString.append(html(ar.getMicrochip()));
                scanString.append("\">");
                scanString.append(html(ar.getName()));
                scanString.append("</a></TD><TD>");
                scanString.append(html(ar.getMare()));
                scanString.append("</TD><TD>");
                scanString.append(String.format(Locale.ENGLISH, "%d", ar.getYear()));
                scanString.append("</TD><TD>");
                // The link above uses getMicrochip, while this column shows getScannedMicrochip, a
                // separate field.
                scanString.append(html(ar.getScannedMicrochip()));
                scanString.append("</TD></TR>");
            }
        }
        // Logs the table built so far under the tag EquiTrace. The log comes before </TABLE> is
        // appended, so the logged text lacks the closing tag.
        Log.i("EquiTrace", scanString.toString());

        scanString.append("</TABLE>");

        return scanString.toString();
    }

    @Override
    public String generateCSV() {
        StringBuilder scanString = new StringBuilder();
        UserDetails userDetails = UserDetails.getInstance();
        // The CSV header takes the same unit symbol as the HTML header, through a placeholder in
        // the localised text.
        scanString.append(String.format(LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.scan_csv_headers)
                , userDetails.getTempUnits() == TempEntry.TempUnits.CELSIUS ? "°C" : "°F"));

        for(ExportRecord ar : exportRecords) {
            if(ar.getMicrochip() != null) {
                // The first column is the scanned microchip, not the record's key microchip. Only
                // date and time are wrapped in quotes, and the year is formatted with ASCII
                // digits.
                scanString.append(String.format(Locale.ENGLISH,"%s,%s,%s,%s,%s,%d,%s,\"%s\",\"%s\"\n",
                        ar.getScannedMicrochip(), ar.getName(), ar.getSire(), ar.getMare(),
                        ar.getSex(), ar.getYear(), Scan.temperatureAsString(ar.getTemperature(), userDetails.getTempUnits()),
                        ar.dateString(EquiTrace.getContext()), ar.timeString(EquiTrace.getContext())));
            }
        }

        return scanString.toString();
    }

    /**
     * HTML-escapes the value after String.valueOf, so null becomes "null".
     */
    private static String html(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }
}
