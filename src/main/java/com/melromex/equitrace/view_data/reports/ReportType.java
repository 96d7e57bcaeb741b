/*
 * The kinds of report that ReportFactory.createReport can build.
 */
package com.melromex.equitrace.view_data.reports;

public enum ReportType {
    SCANS,
    NOTES,
    TREATMENTS,
    STALLS,
    REPRO,
    COMPETITION
}
