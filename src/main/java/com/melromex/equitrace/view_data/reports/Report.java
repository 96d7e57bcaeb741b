/*
 * Base for every report. Subclasses set title and messageBody in their constructors and render
 * their data as HTML or CSV.
 */
package com.melromex.equitrace.view_data.reports;

public abstract class Report {
    protected String title = "";
    protected String messageBody = "";

    public String getTitle() {
        return title;
    }

    public String getMessageBody() {
        return messageBody;
    }

    public abstract String generateHTML();
    public abstract String generateCSV();
}
