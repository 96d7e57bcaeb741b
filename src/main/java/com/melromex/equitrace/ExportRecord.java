/*
 * Holds one row of exported data, either a temperature scan or a note, keyed by microchip and a
 * timestamp in seconds. The scan constructors set isScan and fill the temperature, while the note
 * constructor fills note, author and the deleted flag instead. Horse details such as name, sire,
 * mare, sex and year are filled in afterwards through the setters. The date and time strings
 * format the timestamp with the device's locale settings, and records sort by name, falling back
 * to mare.
 */
package com.melromex.equitrace;

import android.content.Context;
import android.text.format.DateFormat;

import com.melromex.equitrace.utils.HfmUtils;

import java.sql.Date;

public class ExportRecord implements Comparable<ExportRecord>
{
    private String microchip;
    private String scannedMicrochip;
    private String name;
    private String sex;
    private double temperature;
    private String mare;
    private String sire;
    private int day;
    private int month;
    private int year;
    private long ts;
    private boolean isScan;
    private String note;
    private String author;
    private boolean deleted;
    private String invoiceRef = "";

    /**
     * Scan with no separate scanned value: the given microchip is stored as both microchip and
     * scanned microchip.
     */
    public ExportRecord(String mc, double temp, long d) {
        this(mc,temp,d,mc);
    }

    public ExportRecord(String mc, double temp, long d, String mcm) {
        microchip = mc;
        temperature = temp;
        ts = d;
        isScan = true;
        scannedMicrochip = mcm;
    }

    public ExportRecord(String mc, String n, String a, long d, boolean del)
    {
        microchip = mc;
        note = n;
        author = a;
        ts = d;
        isScan = false;
        deleted = del;
    }

    public String dateString(Context context) {
        // ts is in seconds, so it is scaled by 1000 as a long before becoming milliseconds; for
        // example ts 86400 becomes 86400000 ms, one day after the epoch.
        Date date = new Date(1000l*ts);

        java.text.DateFormat df = DateFormat.getDateFormat(context);
        return df.format(date);
    }

    public String timeString(Context context) {
        Date date = new Date(1000l*ts);

        java.text.DateFormat df = DateFormat.getTimeFormat(context);
        return df.format(date);
    }

    /**
     * Returns name if it is non-empty, else mare if non-empty, else an empty string, so a record
     * with neither sorts ahead of named ones.
     */
    public String nameOrMare() {
        if (name != null && name.length() > 0)
            return name;
        else if (mare != null && mare.length() > 0)
            return mare;
        else
            return "";
    }

    /**
     * The comparison ignores case, so records named "Bella" and "bella" compare equal.
     */
    @Override
    public int compareTo(ExportRecord b) {
        return nameOrMare().compareToIgnoreCase(b.nameOrMare());
    }

    public void setMare(String m) {
        mare = m;
    }

    public String getMicrochip() {
        return microchip;
    }

    public String getName() {
        return name;
    }

    public String getSire() {
        return sire;
    }

    public String getMare() {
        return mare;
    }

    public String getSex() {
        return sex;
    }

    public double getTemperature() { return temperature; }

    public int getYear() {
        return year;
    }

    public long getTS() {
        return ts;
    }

    public String getAuthor() {
        return author;
    }

    public String getNote() {
        return note;
    }

    public void setSire(String s) {
        sire = s;
    }

    public void setSex(String s) {
        sex = s;
    }

    public void setName(String n) {
        name = n;
    }

    public void setYear(int y) {
        year = y;
    }

    public void setMonth(int m) {
        month = m;
    }

    public void setDay(int d) {
        day = d;
    }

    /**
     * Clearing the microchip is what marks a record invalid; the scan CSV export skips rows whose
     * microchip is null.
     */
    public void setInvalid() {
        microchip = null;
    }

    public boolean isInvalid() {
        return microchip == null;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Note records never set scannedMicrochip, so for them this falls back to the microchip.
     */
    public String getScannedMicrochip() {
        return scannedMicrochip == null ? microchip : scannedMicrochip;
    }

    public void setScannedMicrochip(String microchip) {
        this.scannedMicrochip = microchip;
    }

    public void setupInvoiceRef() {
        invoiceRef = HfmUtils.invoiceRefForDrug(this);
    }

    // Should only be used with Drug related notes
    public String getInvoiceRef() {
        return invoiceRef == null ? "" : invoiceRef;
    }
}
