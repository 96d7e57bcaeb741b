/*
 * Maps a ReportType to a new Report and passes the date range to each report that uses it. Only
 * notes and repro reports take invoiceRef. COMPETITION and any unmatched type both yield a
 * CompetitionSuggestionsReport.
 */
package com.melromex.equitrace.view_data.reports;

import java.util.Date;

public class ReportFactory {

    public static Report createReport(ReportType reportType, Date startDate, Date endDate, String invoiceRef) {
        switch(reportType) {
            case COMPETITION:
                return new CompetitionSuggestionsReport();
            case SCANS:
                return new ScansReport(startDate, endDate);

            case NOTES:
            case REPRO:
                // REPRO shares NotesReport with NOTES and differs only in the isRepro flag.
                return new NotesReport(startDate, endDate, reportType == ReportType.REPRO, invoiceRef);

            case TREATMENTS:
                return new TreatmentReport(startDate, endDate);

            case STALLS:
                return new HorseLocationReport(startDate, endDate);

            default:
                return new CompetitionSuggestionsReport();
        }
    }
}
