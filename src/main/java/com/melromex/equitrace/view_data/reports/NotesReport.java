/*
 * Builds a notes report for a date range, covering either general or reproduction notes and
 * optionally limited to an invoice reference. The constructor fetches export records from NotesDB
 * once and hands them to HorseDB.addToExportData, and both generators read that stored list. In
 * HTML each note takes two rows, a horse row then a date, note and author row, and deleted notes
 * are struck through. In CSV each note is one line, with a localised deleted prefix on the note.
 * Invalid records are left out of both.
 */
package com.melromex.equitrace.view_data.reports;

import android.text.TextUtils;
import android.text.format.DateFormat;

import com.melromex.equitrace.EquiTrace;
import com.melromex.equitrace.ExportRecord;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.NotesDB;
import com.melromex.equitrace.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class NotesReport extends Report {

    private ArrayList<ExportRecord> exportRecords;
    /**
     * Chooses reproduction notes over general notes. It selects the title and is passed to the
     * database query.
     */
    boolean isRepro;
    private String invoiceRef;
    /**
     * invoiceRef must not be null, since isEmpty is called on it. An empty string means no invoice
     * filter.
     */
    public NotesReport(Date startDate, Date endDate, boolean isRepro, String invoiceRef) {
        this.isRepro = isRepro;
        this.invoiceRef = invoiceRef;
        title = EquiTrace.getContext().getString(isRepro ? R.string.viewReproductionNotes : R.string.viewNotes);
        messageBody = String.format(LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.these_are_notes),
                DateFormat.getDateFormat(EquiTrace.getContext()).format(startDate), DateFormat.getDateFormat(EquiTrace.getContext()).format(endDate));
        // A non-empty reference replaces the date-range message entirely, so the dates drop out of
        // the body.
        if(!invoiceRef.isEmpty()) {
            messageBody = String.format(LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.these_are_notes_invoice_ref), invoiceRef);
        }
        // The same invoiceRef is passed to the query, so an empty value and a real reference can
        // return different records.
        exportRecords = NotesDB.getInstance().exportDataInDateRange(startDate, endDate, isRepro, invoiceRef);
        // The list is handed to HorseDB.addToExportData before either generator reads its horse
        // fields.
        HorseDB.getInstance().addToExportData(exportRecords);
    }

    @Override
    public String generateHTML() {
        StringBuilder notesString = new StringBuilder();
        // The two header variants differ in how they are built. The invoice variant goes through
        // String.format, so its %s takes the encoded reference and the width is written 95%% to
        // yield one percent sign. The plain variant is appended as is and keeps a single %.
        if(invoiceRef.isEmpty()) {

            notesString.append("<HTML><STYLE> table {page-break-inside: auto;} tr {  page-break-inside: avoid; page-break-after: auto; } thead { display: table-header-group; } td { padding-left: 5px; padding-right: 5px; border:1px solid #333333; }</STYLE><meta name=\"viewport\" content=\"width=device-width; minimum-scale=0.2; maximum-scale=4.0; user-scalable=no\"><TABLE style=\"border-collapse: collapse; border:1px solid #333333;\" width=\"95%\"><THEAD><TR><TH bgcolor=\"#888888\">"
                    + LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.name_date) + "</TH><TH bgcolor=\"#888888\">"
                    + LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.mare) + "</TH><TH bgcolor=\"#888888\">"
                    + LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.year) + "</TH><TH bgcolor=\"#888888\">"
                    + LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.author) + "</TH></TR></THEAD>");
        } else {
            notesString.append(String.format(
                    "<HTML><STYLE> table {page-break-inside: auto;} tr {  page-break-inside: avoid; page-break-after: auto; } thead { display: table-header-group; } td { padding-left: 5px; padding-right: 5px; border:1px solid #333333; }</STYLE><meta name=\"viewport\" content=\"width=device-width; minimum-scale=0.2; maximum-scale=4.0; user-scalable=no\"><center><h2>Invoice ref:</BR>%s</h2></center><TABLE style=\"border-collapse: collapse; border:1px solid #333333;\" width=\"95%%\"><THEAD><TR><TH bgcolor=\"#888888\">"
                    + LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.name_date) + "</TH><TH bgcolor=\"#888888\">"
                    + LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.mare) + "</TH><TH bgcolor=\"#888888\">"
                    + LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.year) + "</TH><TH bgcolor=\"#888888\">"
                    + LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.author) + "</TH></TR></THEAD>", html(invoiceRef)));
        }
        for(ExportRecord exportRecord : exportRecords) {
            // Invalid records are skipped here and in the CSV, so both outputs list the same
            // notes.
            if(exportRecord.isInvalid()) {
                continue;
            }
            // Deleted notes keep their content but wrap every cell in del tags. The first row uses
            // the same grey background as live notes.
            if (exportRecord.isDeleted()) {
                notesString.append("<TR bgcolor=\"#CCCCCC\"><TD>");
                // A null name or mare leaves the cell empty. Passing it to html() would print
                // "null" instead.
                if(exportRecord.getName() != null) {
                    notesString.append("<del>");
                    notesString.append(html(exportRecord.getName()));
                    notesString.append("</del>");
                }
                notesString.append("</TD><TD>");
                if(exportRecord.getMare() != null) {
                    notesString.append("<del>");
                    notesString.append(html(exportRecord.getMare()));
                    notesString.append("</del>");
                }
                notesString.append("</TD><TD><del>");
                // Locale.ENGLISH keeps the year in ASCII digits whatever the device locale.
                notesString.append(String.format(Locale.ENGLISH, "%d", exportRecord.getYear()));
                // Each note takes two rows under the four header columns. Row one holds name,
                // mare, year and an empty author cell. Row two holds date and time, the note
                // spanning two columns, and the author.
                notesString.append("</del></TD><TD></TD></TR><TR><TD><del>");
                notesString.append(exportRecord.dateString(EquiTrace.getContext()));
                notesString.append(" ");
                notesString.append(exportRecord.timeString(EquiTrace.getContext()));
                notesString.append("</del></TD><TD colspan=2><del>");
                // The note and author are not null-checked. A null note prints as "null".
                notesString.append(html(exportRecord.getNote()));
                notesString.append("</del></TD><TD><del>");
                notesString.append(html(exportRecord.getAuthor()));
                notesString.append("</del></TD></TR>");
            } else {

                notesString.append("<TR bgcolor=\"#CCCCCC\"><TD>");
                if(exportRecord.getName() != null) {
                    notesString.append(html(exportRecord.getName()));
                }
                notesString.append("</TD><TD>");
                if(exportRecord.getMare() != null) {
                    notesString.append(html(exportRecord.getMare()));
                }
                notesString.append("</TD><TD>");
                notesString.append(String.format(Locale.ENGLISH, "%d", exportRecord.getYear()));
                notesString.append("</TD><TD></TD></TR><TR><TD>");
                notesString.append(exportRecord.dateString(EquiTrace.getContext()));
                notesString.append(" ");
                notesString.append(exportRecord.timeString(EquiTrace.getContext()));
                notesString.append("</TD><TD colspan=2>");
                notesString.append(html(exportRecord.getNote()));
                notesString.append("</TD><TD>");
                notesString.append(html(exportRecord.getAuthor()));
                notesString.append("</TD></TR>");
            }
        }
        notesString.append("</TABLE>");
        return notesString.toString();
    }

    @Override
    public String generateCSV() {
        StringBuilder notesString = new StringBuilder();
        notesString.append(LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.notes_csv_headers));

        for(ExportRecord exportRecord : exportRecords) {

            if(exportRecord.isInvalid()) {
                continue;
            }

            // A deleted note keeps its text, and the localised prefix is added in front of it.
            String note = exportRecord.getNote();
            if(exportRecord.isDeleted()) {
                note = LanguageUtils.getFarmLocalisedString(EquiTrace.getContext(), R.string.deleted_colon_space) + note;
            }

            // Text fields are wrapped in quotes. The order must match the
            // localised notes_csv_headers string.
            notesString.append(String.format(Locale.ENGLISH, "%s,%s,%s,%s,%s,%d,%s,%s,%s\n",
                    csv(exportRecord.getMicrochip()), csv(exportRecord.getName()), csv(exportRecord.getSire()), csv(exportRecord.getMare()),
                    csv(exportRecord.getSex()), exportRecord.getYear(), csv(note), csv(exportRecord.getAuthor()),
                    exportRecord.dateString(EquiTrace.getContext()), exportRecord.timeString(EquiTrace.getContext())));

        }

        return notesString.toString();
    }

    /**
     * HTML-escapes the value after String.valueOf, so null becomes "null".
     */
    private static String html(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Quotes the value and doubles any embedded quote, so the text say "big" horse becomes "say
     * ""big"" horse". Null becomes "null" in quotes.
     */
    private static String csv(Object value) {
        return "\"" + String.valueOf(value).replace("\"", "\"\"") + "\"";
    }

}
