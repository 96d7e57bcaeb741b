package com.melromex.equitrace;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Lets the user pick a date range and emails the scans or notes in it as a CSV attachment. It also
 * acts as the NotesDB delegate while notes download.
 */
public class ExportDataActivity extends AppCompatActivity implements NotesDBdelegate {
    private int startYear;
    /**
     * Months are kept 1-based (1-12). Every Calendar or picker call subtracts 1.
     */
    private int startMonth;
    private int startDay;
    private int endYear;
    private int endMonth;
    private int endDay;
    /**
     * Records which button opened the shared picker dialog 999: true for the start date, false for
     * the end date. setDate reads it to choose the fields and button to update.
     */
    private boolean startDate = false;

    private DatePickerDialog.OnDateSetListener myDateListener
            = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The picker's month is zero based
            setDate(year, month + 1, day);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_data);

        // Get the date range
        Calendar cal = Calendar.getInstance();
        Date endDate = new Date();
        cal.setTime(endDate);

        // The default range is the seven days ending today.
        endYear = cal.get(Calendar.YEAR);
        endMonth = cal.get(Calendar.MONTH);
        // Calendar.MONTH is zero-based, so it is shifted to match the stored 1-based months.
        endMonth++;
        endDay = cal.get(Calendar.DAY_OF_MONTH);

        cal.add(Calendar.DAY_OF_YEAR, -7);
        Date startDate = cal.getTime();

        startYear = cal.get(Calendar.YEAR);
        startMonth = cal.get(Calendar.MONTH);
        startMonth++;
        startDay = cal.get(Calendar.DAY_OF_MONTH);

        // Setup the display with the current date/time
        DateFormat df = android.text.format.DateFormat.getDateFormat(this);
        Button b = findViewById(R.id.buttonStartDate);
        b.setText(df.format(startDate));
        b = findViewById(R.id.buttonEndDate);
        b.setText(df.format(endDate));
    }

    // Display the appropriate start or end date picker
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // One dialog id serves both pickers. The startDate flag picks the initial date.
            case 999:
                if (startDate) {
                    return new DatePickerDialog(this,
                            myDateListener, startYear, startMonth - 1, startDay);
                } else {
                    return new DatePickerDialog(this,
                            myDateListener, endYear, endMonth - 1, endDay);
                }
        }
        return null;
    }

    // Set the start or end date button with the new date
    private void setDate(int y, int m, int d) {
        Button btn;
        // Show the date on the date button
        if (startDate)
            btn = findViewById(R.id.buttonStartDate);
        else
            btn = findViewById(R.id.buttonEndDate);
        DateFormat df = android.text.format.DateFormat.getDateFormat(this);
        Calendar cal = Calendar.getInstance();
        // Sets local midnight to the minute. Seconds and milliseconds keep their values from the
        // current time.
        cal.set(y, m - 1, d, 0, 0);
        Date date = cal.getTime();
        btn.setText(df.format(date));
        // Remember the day, month, & year
        if (startDate) {
            startYear = y;
            startMonth = m;
            startDay = d;
        } else {
            endYear = y;
            endMonth = m;
            endDay = d;
        }
    }

    // Replace the start date button with a date picker dialog to set a new start date
    public void setStartDate(View v) {
        startDate = true;
        showDialog(999);
    }

    // Replace the end date button with a date picker dialog to set a new end date
    public void setEndDate(View v) {
        startDate = false;
        showDialog(999);
    }

    // Write the list of temperature records to a .csv file
    // so it can be sent as an email attachment
    public File saveScanExportAsCsv(ArrayList<ExportRecord> records) {
        // Write records to log as a .csv file
        StringBuilder data = new StringBuilder();
        File file = null;

        UserDetails userDetails = UserDetails.getInstance();
        // The temperature column header follows the user's unit, matching the unit used to format
        // each value.
        String uom = userDetails.getTempUnits() == TempEntry.TempUnits.CELSIUS ? "°C" : "°F";
        data.append(String.format("Microchip,Name,Sire,Mare,Sex,Year of birth,Temperature (%s),Date,Time\n", uom));

        // Records whose microchip was nulled by setInvalid() are left out of the scan export.
        for (ExportRecord r : records) {
            // Don't include unknown horses.
            if (r.getMicrochip() != null) {
                // Locale.ENGLISH keeps the year as ASCII digits. Date and time are quoted because
                // localized formats can contain commas.
                data.append(String.format(Locale.ENGLISH, "%s,%s,%s,%s,%s,%d,%s,\"%s\",\"%s\"\n",
                        r.getMicrochip(), r.getName(), r.getSire(), r.getMare(), r.getSex(), r.getYear(),
                        Scan.temperatureAsString(r.getTemperature(), userDetails.getTempUnits()), r.dateString(this), r.timeString(this)));
            }
        }

        try {
            try {
                // The file name is fixed, so each export overwrites the previous scans.csv in the
                // cache directory.
                file = new File(getCacheDir() + File.separator + "scans.csv");
                FileWriter csv_writer = new FileWriter(file);
                csv_writer.write(data.toString());
                csv_writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // An IOException is only logged, and the File is still returned. Null is returned only
            // when something other than an IOException is thrown.
            return file;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Write the list of note records to a .csv file
    // so it can be sent as an email attachment
    public File saveNotesExportAsCsv(ArrayList<ExportRecord> records) {
        // Write records to log as a .csv file
        StringBuilder data = new StringBuilder();
        File file = null;

        data.append("Microchip,Name,Sire,Mare,Sex,Year of birth,Note,Author,Date,Time\n");

        for (ExportRecord r : records) {
            // Every record is written here, including any with a null microchip. Note and author
            // are quoted.
            data.append(String.format(Locale.ENGLISH, "%s,%s,%s,%s,%s,%d,\"%s\",\"%s\",%s,%s\n",
                    r.getMicrochip(), r.getName(), r.getSire(), r.getMare(), r.getSex(), r.getYear(), String.valueOf(r.getNote()).replace("\"", "\"\""), String.valueOf(r.getAuthor()).replace("\"", "\"\""), r.dateString(this), r.timeString(this)));
        }

        try {
            try {
                file = new File(getCacheDir() + File.separator + "notes.csv");
                FileWriter csv_writer = new FileWriter(file);
                csv_writer.write(data.toString());
                csv_writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return file;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i)
    {
        super.onActivityResult(requestCode, resultCode, i);
        Log.e("Export", "Cancel notes delegate");
        // The NotesDB delegate is cleared when a result comes back, so later download callbacks no
        // longer reach this activity.
        NotesDB.getInstance().setDelegate(null);
    }

    // Export the notes as a csv file
    public void exportNotesByEmail(View v) {
        Calendar cal = Calendar.getInstance();
        // Both ends are set at midnight, and the range is checked before anything is loaded.
        cal.set(startYear, startMonth-1, startDay,0,0);
        Date fromDate = cal.getTime();
        cal.set(endYear, endMonth-1, endDay,0,0);
        Date toDate = cal.getTime();

        // Check that end date > start date
        if (fromDate.getTime() > toDate.getTime()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.equitrace)
                    .setMessage(R.string.start_must_after_end)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setNegativeButton(android.R.string.ok, null).show();
            return;
        }

        // Download the notes from the server
        NotesDB notesDB = NotesDB.getInstance();

        UserDetails userDetails = UserDetails.getInstance();
        if (userDetails.isDemoUser()) {
            // The range is in epoch seconds. 86399 is added so the whole end day counts: an end of
            // 00:00:00 becomes 23:59:59 on the same day. Demo users load locally and export at
            // once.
            notesDB.loadNotesInRange(fromDate.getTime()/1000, toDate.getTime()/1000 + 60*60*24-1);
            notesUpdated();
        }
       else {
            // Need to register for a callback to show when the download completes
            notesDB.setDelegate(this);
            // The delegate is set before the download starts, so the completion callback cannot be
            // missed. The export then runs in notesUpdated().
            notesDB.downloadNotesInRange(userDetails, fromDate.getTime() / 1000, toDate.getTime() / 1000 + 60 * 60 * 24 - 1);
        }
    }

    // Create the csv file and email it
    public void exportScansByEmail(View v) {

        // Get the data dates
        Calendar cal = Calendar.getInstance();
        cal.set(startYear, startMonth-1, startDay,0,0);
        Date fromDate = cal.getTime();
        cal.set(endYear, endMonth-1, endDay,0,0);
        Date toDate = cal.getTime();

        // Check that end date > start date
        if (fromDate.getTime() > toDate.getTime()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.equitrace)
                    .setMessage(R.string.start_must_after_end)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setNegativeButton(android.R.string.ok, null).show();
            return;
        }

        // Get the records in the date range
        ScanDB scanDB = ScanDB.getInstance();
        ArrayList<ExportRecord> records = scanDB.exportDataInDateRange(fromDate, toDate);
        // And add any necessary info from the horse list
        HorseDB horseDB = HorseDB.getInstance();
        // Horse details are merged in before writing, so the Name, Sire, Mare, Sex and Year
        // columns are filled.
        horseDB.addToExportData(records);

        // Save the records to a .csv file, then email it to the user as an attachment
        File file = saveScanExportAsCsv(records);
        // The authority must match the FileProvider registered for the app, or no URI can be
        // built.
        Uri path = FileProvider.getUriForFile(this,
                "com.equineadvances.equitrace.provider",
                file);

        // Get the default date format, no times
        DateFormat df = android.text.format.DateFormat.getDateFormat(this);

        // Send the data keeping the attachment URI protected
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.dataExport));
        emailIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.these_are_scan_records), df.format(fromDate), df.format(toDate)));
        emailIntent.putExtra(Intent.EXTRA_STREAM, path);
        // The grant flags let the receiving mail app open the content URI without the file being
        // exposed publicly.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        emailIntent.setType("text/html");
        startActivity(emailIntent);
    }

    // Callback to create and email when the notes have been downloaded
    @Override
    public void notesUpdated() {
        // Get the data dates
        Calendar cal = Calendar.getInstance();
        // The dates are rebuilt from the fields, so the range used is the one selected when the
        // callback runs.
        cal.set(startYear, startMonth-1, startDay,0,0);
        Date fromDate = cal.getTime();
        cal.set(endYear, endMonth-1, endDay,0,0);
        Date toDate = cal.getTime();
        // Get the records in the date range

        NotesDB notesDB = NotesDB.getInstance();
        ArrayList<ExportRecord> records = notesDB.exportDataInDateRange(fromDate,toDate);
        // And add any necessary info from the horse list
        HorseDB horseDB = HorseDB.getInstance();
        horseDB.addToExportData(records);

        // Save the records to a .csv file, then email it to the user as an attachment
        File file = saveNotesExportAsCsv(records);

        Uri path = FileProvider.getUriForFile(this,
                "com.equineadvances.equitrace.provider",
                file);

        // Get the default date format, no times
        DateFormat df = android.text.format.DateFormat.getDateFormat(this);

        // Send the data
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.dataExport));
        emailIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.these_are_notes), df.format(fromDate), df.format(toDate)));
        emailIntent.putExtra(Intent.EXTRA_STREAM, path);
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        emailIntent.setType("text/html");
        startActivity(emailIntent);
    }

    // Error trying to download notes
    @Override
    public void notesUpdateFailed() {
        // Show a message dialog from the GUI thread
        final ExportDataActivity self=this;
        // The callback may arrive off the UI thread, so the dialog is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(self)
                        .setTitle(R.string.equitrace)
                        .setMessage(R.string.unable_connect_download_notes)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setNegativeButton(android.R.string.ok, null).show();
            }
        });
    }
}
