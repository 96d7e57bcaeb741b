/*
 * Lets the user pick a date range and open or email farm data reports for that range: notes,
 * reproduction notes, treatment records, stall and field history, scans and competition
 * suggestions. The date buttons and picker dialogs keep the start and end day fields current, and
 * every change rebuilds the invoice reference list shown in the spinner. Note reports go through
 * NotesDB, either loaded locally or downloaded with this activity as delegate, and notesUpdated
 * then opens the report or the CSV email. The isRepro and isExport flags must be set before
 * viewNotes runs, because notesUpdated reads them when the notes arrive.
 */
package com.melromex.equitrace;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;

import com.melromex.equitrace.hisa.procedures.db.ProcedureDB;
import com.melromex.equitrace.hisa.procedures.model.Procedure;
import com.melromex.equitrace.view_data.WebViewDataActivity;
import com.melromex.equitrace.view_data.reports.ReportType;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ViewDataActivity extends AppCompatActivity implements NotesDBdelegate {

    /**
     * Intent extra keys under which exportTreatmentRecords passes the range, in epoch
     * milliseconds, to MedicationRecordActivity.
     */
    public static final String START_DATE = "START_DATE";
    public static final String END_DATE = "END_DATE";

    /**
     * True while the picker dialog edits the start date; setStartDate and setEndDate set it, and
     * onCreateDialog and setDate read it.
     */
    private boolean startDate = false;
    /**
     * Set by the button handlers before viewNotes: isExport chooses a CSV email over the report
     * screen, and isRepro chooses reproduction notes over general notes.
     */
    private boolean isExport = false;
    private boolean isRepro = false;
    ArrayAdapter<String> spinnerAdapter;
    private LinearLayout invoiceRefLayout;
    private Button invoiceRefButton;
    private Spinner invoiceRefSpinner;
    /**
     * Index 0 is always the localised "all" entry, added by generateInvoiceRefs, so
     * invoiceRefSelected 0 means no invoice filter.
     */
    private ArrayList<String> invoiceRefs = new ArrayList<>();
    private int invoiceRefSelected = 0;
    /**
     * Months are stored 1-based (January is 1), so every Calendar or DatePicker call subtracts 1.
     */
    private int startYear, startMonth, startDay;
    private int endYear, endMonth, endDay;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_data);

        // Default range is the last seven days: if today is 10 March, the end is 10 March and the
        // start is 3 March.
        Calendar calendar = Calendar.getInstance();
        Date now = new Date();
        calendar.setTime(now);
        endYear = calendar.get(Calendar.YEAR);
        endMonth = calendar.get(Calendar.MONTH) + 1;
        endDay = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.add(Calendar.DAY_OF_YEAR, -7);
        Date start = calendar.getTime();
        startYear = calendar.get(Calendar.YEAR);
        startMonth = calendar.get(Calendar.MONTH) + 1;
        startDay = calendar.get(Calendar.DAY_OF_MONTH);

        DateTimeUtils dt = new DateTimeUtils(this);

        Button startButton = (Button) findViewById(R.id.buttonStartDate);
        startButton.setText(dt.formatShortDate(start.getTime()));
        Button endButton = (Button) findViewById(R.id.buttonEndDate);
        endButton.setText(dt.formatShortDate(now.getTime()));

        // Non-premium users lose four report buttons; premium non-breeding farms only lose
        // reproduction notes.
        UserDetails userDetails = UserDetails.getInstance();

        if (!userDetails.isPremium()) {
            findViewById(R.id.buttonTreatmentRecords).setVisibility(View.GONE);
            findViewById(R.id.buttonStallAndFieldHistory).setVisibility(View.GONE);
            findViewById(R.id.buttonReproductionNotes).setVisibility(View.GONE);
            findViewById(R.id.buttonCompetitionSuggestions).setVisibility(View.GONE);
        } else {
            if (userDetails.getFarmType() == UserDetails.FarmType.NonBreedingFarm) {
                findViewById(R.id.buttonReproductionNotes).setVisibility(View.GONE);
            }
        }

        userDetails.viewOnly();

        invoiceRefLayout = findViewById(R.id.invoice_ref_layout);
        invoiceRefButton = findViewById(R.id.invoice_ref_button);
        invoiceRefSpinner = findViewById(R.id.invoice_ref_spinner);

        spinnerAdapter = new ArrayAdapter<String>(this,
                R.layout.center_spinner_item, new ArrayList<String>());
        spinnerAdapter.setDropDownViewResource(R.layout.invoice_spinner_item);
        invoiceRefSpinner.setAdapter(spinnerAdapter);
        // The selected position indexes invoiceRefs directly, and refreshInvoiceRef copies that
        // entry onto the button and hides the spinner again.
        invoiceRefSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                invoiceRefSelected = position;
                refreshInvoiceRef();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                invoiceRefSpinner.setVisibility(View.INVISIBLE);
            }
        });
        // The invoice reference row only shows when HfmDB reports the feature enabled;
        // generateInvoiceRefs checks the same flag and does nothing otherwise.
        invoiceRefLayout.setVisibility(HfmDB.getInstance().hasInvoiceRefEnabled() ? View.VISIBLE : View.GONE);

        invoiceRefButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleInvoiceRef();
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog id 999 is shared by both date buttons; the startDate flag picks which stored date
        // seeds the picker.
        if (id == 999) {
            if (startDate)
                return new DatePickerDialog(this, myDateListener, startYear, startMonth-1, startDay);
            else
                return new DatePickerDialog(this, myDateListener, endYear, endMonth-1, endDay);
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the invoice reference list each time the activity returns to the foreground.
        generateInvoiceRefs();
    }

    private DatePickerDialog.OnDateSetListener myDateListener = new
            DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
                    // DatePicker months are 0-based, so 1 is added to match the stored 1-based
                    // months.
                    setDate(year, month + 1, dayOfMonth);
                }
            };

    /**
     * Shows the picked date on whichever button is being edited, in the device's short date
     * format. It then stores the date in the start or end fields and rebuilds the invoice
     * references for the new range.
     */
    private void setDate(int year, int month, int day) {
        Button butt;
        if (startDate)
            butt = findViewById(R.id.buttonStartDate);
        else
            butt = findViewById(R.id.buttonEndDate);

        DateFormat df = android.text.format.DateFormat.getDateFormat(this);
        Calendar mydate = Calendar.getInstance();
        mydate.set(year, month - 1, day, 0, 0);

        butt.setText(df.format(mydate.getTime()));

        if (startDate) {
            startYear = year;
            startMonth = month;
            startDay = day;
        } else {
            endYear = year;
            endMonth = month;
            endDay = day;
        }

        // Runs after the fields are updated, because generateInvoiceRefs reads the stored range.
        generateInvoiceRefs();
    }

    public void setStartDate(View view) {
        startDate = true;
        showDialog(999);
    }

    public void setEndDate(View view) {
        startDate = false;
        showDialog(999);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any activity returning here clears the NotesDB delegate, so a later notes download no
        // longer calls back into this activity.
        Log.e("Export", "Cancel notes delegate");
        NotesDB.getInstance().setDelegate(null);
    }


    public void viewNotes(View view) {
        isRepro = false;
        isExport = false;
        viewNotes();
    }

    public void viewTreatmentRecords(View view) {
        showTreatmentRecords();
    }

    /**
     * Opens the treatment report for the range, passing the report ordinal and the start and end
     * days at local midnight in milliseconds under "report", "startLong" and "endLong". The same
     * extras shape is used by the stall and scan reports.
     */
    private void showTreatmentRecords() {
        if (!datesAreValidOrShowError())
            return;
        Date start = getDate(startYear, startMonth, startDay);
        Date end = getDate(endYear, endMonth, endDay);

        Intent intent = new Intent(this, WebViewDataActivity.class);
        intent.putExtra("report", ReportType.TREATMENTS.ordinal());
        intent.putExtra("startLong", start.getTime());
        intent.putExtra("endLong", end.getTime());
        startActivity(intent);
    }

    /**
     * Builds an HTML table with a header row and two rows per drug. The first row holds the
     * horse's name, dam and year, found by the drug's microchip, and its cells stay empty when the
     * horse is not in the map. The second row holds the administration time and a drug summary.
     */
    public String administeredDrugsAsHtml(Map<String, Horse> horses, List<HorsePendingAdminDrug> horsePendingAdminDrugs) {
        String administerLabel = this.getString(R.string.administered);
        StringBuilder out = new StringBuilder();
        DateTimeUtils dateTimeUtils = new DateTimeUtils(this);

        out.append("<HTML><STYLE>td { padding-left: 5px; padding-right: 5px; border:1px solid #333333; }</STYLE>" +
                "<meta name=\"viewport\" content=\"width=device-width; minimum-scale=0.2; maximum-scale=4.0; user-scalable=no\">" +
                "<TABLE style=\"border-collapse: collapse; border:1px solid #333333;\" width=\"95%\"><TH bgcolor=\"#888888\">"
                + LanguageUtils.getFarmLocalisedString(this, R.string.name_date)
                + "</TH><TH bgcolor=\"#888888\">"
                + LanguageUtils.getFarmLocalisedString(this, R.string.mare)
                + "</TH><TH bgcolor=\"#888888\">"
                + LanguageUtils.getFarmLocalisedString(this, R.string.year)
                + "</TH><TH bgcolor=\"#888888\">"
                + LanguageUtils.getFarmLocalisedString(this, R.string.author)
                + "</TH></TR>");

        for (HorsePendingAdminDrug drug: horsePendingAdminDrugs) {
            Horse horse = horses.get(drug.getMicrochip());

            out.append("<TR bgcolor=\"#CCCCCC\"><TD>");
            if (horse != null && horse.getName() != null)
                out.append(horse.getName());

            out.append("</TD><TD>");
            if (horse != null)
                out.append(horse.getDam());
            out.append("</TD><TD>");
            if (horse != null)
                out.append(horse.getYear());

            out.append("</TD><TD/></TR><TR><TD>");
            // Drug timestamps are in seconds, so they are multiplied by 1000 for the millisecond
            // formatter.
            out.append(dateTimeUtils.formatDateTime(drug.getTs() * 1000));
            out.append("<TD>");
            // Locale.ENGLISH keeps a dot as decimal separator; an amount of 2.5 prints as "2.50".
            out.append(String.format(Locale.ENGLISH, "%s, %.2f %s, %s %s", drug.getName(), drug.getAmount(), drug.getUnit(), drug.getRoute(), administerLabel));
            out.append("</TD><TD></TD><TD/></TR>");
        }

        out.append("</TABLE>");
        return out.toString();
    }

    public void viewStallFieldHistory(View view) {
        showHorseLocations();
    }

    public void viewReproductionNotes(View view) {
        isRepro = true;
        isExport = false;
        viewNotes();
    }

    public void viewCompetitionSuggestions(View view) {
        Intent intent = new Intent(this, WebViewDataActivity.class);
        intent.putExtra("report", ReportType.COMPETITION.ordinal());

        startActivity(intent);
    }

    /**
     * Fetches notes for the range in epoch seconds. Demo users read local data and get
     * notesUpdated called at once. Other users download, with this activity as delegate, and wait
     * for notesUpdated or notesUpdateFailed.
     */
    private void viewNotes() {
        if (!datesAreValidOrShowError())
            return;
        Date start = getDate(startYear, startMonth, startDay);
        Date end = getDate(endYear, endMonth, endDay);
        NotesDB notesDB = NotesDB.getInstance();

        // range in seconds, extended to cover the whole end day
        if (UserDetails.getInstance().isDemoUser()) {
            notesDB.loadNotesInRange(start.getTime()/1000, end.getTime()/1000+86399);
            notesUpdated();
        } else {
            // The delegate is set before the download starts so its completion reaches this
            // activity; onActivityResult clears it again.
            notesDB.setDelegate(this);
            notesDB.downloadNotesInRange(UserDetails.getInstance(), start.getTime()/1000, end.getTime()/1000+86399);
        }
    }


    private void showHorseLocations() {
        if (!datesAreValidOrShowError())
            return;
        Date start = getDate(startYear, startMonth, startDay);
        Date end = getDate(endYear, endMonth, endDay);

        Intent intent = new Intent(this, WebViewDataActivity.class);
        intent.putExtra("report", ReportType.STALLS.ordinal());
        intent.putExtra("startLong", start.getTime());
        intent.putExtra("endLong", end.getTime());

        startActivity(intent);
    }

    /**
     * For each horse, keeps the locations strictly inside the window. The first location at or
     * before startTs is also kept and ends that horse's scan, so list entries after it are never
     * read. Locations at or after endTs are skipped. The combined list is sorted by HorseDrugDB.
     */
    private List<HorseLocation> assembleHorseLocationList(Map<String, Horse> horses, long startTs, long endTs) {
        ArrayList<HorseLocation> result = new ArrayList<HorseLocation>();
        HorseDrugDB hdb = HorseDrugDB.getInstance();

        for (String microchip: horses.keySet()) {
            List<HorseLocation> locations = hdb.getAllHorseLocationsForHorse(microchip);

            for (HorseLocation location: locations) {
                if (location.getTs() > startTs && location.getTs() < endTs) {
                    result.add(location);
                } else if (location.getTs() <= startTs) {
                    result.add(location);
                    break;
                }
            }
        }

        hdb.sortHorseLocations(result);

        return result;
    }

    /**
     * Returns a two-element list, the latest date the horse may compete and the drug behind it, or
     * null when the drug list is empty. The rule and state come from the horse's own HorseRule
     * when one exists, otherwise from the user's defaults.
     */
    public List<Object> latestCompeteDate(List<HorsePendingAdminDrug> drugs, Horse horse) {
        Date latest = null;
        DrugsDB db = DrugsDB.getInstance(null);
        Rule rule;
        UsState state;
        HorseRule hrs = HorseDrugDB.getInstance().getHorseRule(horse.getMicrochip());
        HorsePendingAdminDrug compDrug = null;

        if (hrs != null) {
            rule = hrs.getRule();
            state = hrs.getState();
        } else {
            rule = UserDetails.getInstance().getDefaultRule();
            state = UserDetails.getInstance().getDefaultState();
        }

        if (!drugs.isEmpty()) {
            // The first drug is the fallback result when no drug yields a positive withdrawal; the
            // date then stays null.
            compDrug = drugs.get(0);
            long now = System.currentTimeMillis()/1000L;

            for (HorsePendingAdminDrug drug: drugs) {
                Drug d = db.getDrugById(drug.getPk());
                // Drugs not found in DrugsDB are skipped entirely.
                if (d == null)
                    continue;

                int compWithdrawal = 0;
                // Drug id 1 takes its withdrawal in hours from the per-administration override
                // instead of the regulatory calculation.
                if (d.getId() == 1) {
                    compWithdrawal = drug.getOverrideWithdrawal();
                } else {
                    // A banned drug stops the scan at once and is returned as the drug, with
                    // whatever latest date was found before it.
                    if (d.isBanned(rule, state)) {
                        compDrug = drug;
                        break;
                    }
                    // The dose count feeds the regulatory withdrawal lookup, which also gets the
                    // rule and state.
                    int doses = drug.doseCountForDrug(d, drugs, drug.getAmount(), horse, rule, state, drug.getJoints());
                    compWithdrawal = d.regulatoryWithdrawal(doses, drug, horse, rule, state, false).getWithdrawal();
                }

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(drug.getAdministeredTS()*1000);

                // withdrawals of 72 hours or more are counted in whole days
                if (compWithdrawal >= 72) {
                    // Example: 80 hours gives 3.33 days, rounded to 3, so three calendar days are
                    // added; 100 hours gives 4 days. After this step compWithdrawal holds days,
                    // which is still positive.
                    float days = compWithdrawal / 24.0f;
                    compWithdrawal = Math.round(days);
                    calendar.add(Calendar.DATE, Math.round(days));
                } else {
                    calendar.add(Calendar.HOUR, compWithdrawal);
                }

                Date curComp = calendar.getTime();

                // Only positive withdrawals compete for the latest date, so a drug with zero
                // withdrawal never becomes the result.
                if (compWithdrawal > 0) {
                    if (latest == null || curComp.compareTo(latest) > 0) {
                        latest = curComp;
                        compDrug = drug;
                    }
                }
            }
            ArrayList<Object> result = new ArrayList<>();
            result.add(latest);
            result.add(compDrug);
            return result;
        }

        return null;
    }

    public void viewScans(View view) {
        if (!datesAreValidOrShowError())
            return;
        Date start = getDate(startYear, startMonth, startDay);
        Date end = getDate(endYear, endMonth, endDay);

        Intent intent = new Intent(this, WebViewDataActivity.class);
        intent.putExtra("report", ReportType.SCANS.ordinal());
        intent.putExtra("startLong", start.getTime());
        intent.putExtra("endLong", end.getTime());

        startActivity(intent);
    }

    /**
     * NotesDB delegate callback, also called directly for demo users. It exports the range's
     * notes, filtered by the selected invoice reference unless "all" (index 0) is selected, and
     * adds horse data to each record. It then emails them as CSV when isExport is set, or
     * otherwise opens the notes or reproduction report.
     */
    public void notesUpdated() {
        if (!datesAreValidOrShowError())
            return;
        Date start = getDate(startYear, startMonth, startDay);
        Date end = getDate(endYear, endMonth, endDay);

        String invoiceRef = "";
        NotesDB notesDB = NotesDB.getInstance();

        if (invoiceRefSelected > 0)
            invoiceRef = invoiceRefs.get(invoiceRefSelected);

        ArrayList<ExportRecord> events = notesDB.exportDataInDateRange(start, end, isRepro, invoiceRef);

        HorseDB.getInstance().addToExportData(events);

        if (isExport) {

            Uri uriForFile = FileProvider.getUriForFile(this, "com.equineadvances.equitrace.provider", saveNotesExportAsCsv(events));
            java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(this);
            Intent email = new Intent(Intent.ACTION_SEND);
            email.putExtra(Intent.EXTRA_SUBJECT, LanguageUtils.getFarmLocalisedString(this, R.string.equitrace_data_export));
            email.putExtra(Intent.EXTRA_TEXT, String.format(LanguageUtils.getFarmLocalisedString(this, R.string.these_are_notes), df.format(start), df.format(end)));
            email.putExtra(Intent.EXTRA_STREAM, uriForFile);
            email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            email.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            email.setType("text/html");
            startActivity(email);
        } else {
            // The report only opens while the activity is resumed, so a download finishing after
            // the user has left does not launch it.
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                Intent intent = new Intent(this, WebViewDataActivity.class);
                intent.putExtra("report", isRepro ? ReportType.REPRO.ordinal() : ReportType.NOTES.ordinal());
                intent.putExtra("startLong", start.getTime());
                intent.putExtra("endLong", end.getTime());
                intent.putExtra("invoiceRef", invoiceRef);

                startActivity(intent);
            }
        }
    }

    public void notesUpdateFailed() {
        final ViewDataActivity context = this;
        // The dialog is posted to the UI thread, so the delegate may report failure from any
        // thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context).setTitle(R.string.equitrace).setMessage(R.string.unable_connect_download_notes).setIcon(android.R.drawable.ic_dialog_alert).setNegativeButton(android.R.string.ok, null).show();
            }
        });
        isRepro = false;
    }

    public void exportNotesByEmail(View view) {
        isRepro = false;
        isExport = true;
        viewNotes();
    }

    /**
     * Passes the range as midnight-based milliseconds to MedicationRecordActivity. It shows the
     * same start-after-end alert and opens nothing when the start is later than the end.
     */
    public void exportTreatmentRecords(View view) {
        Intent intent = new Intent(this, MedicationRecordActivity.class);
        Calendar mydate = Calendar.getInstance();
        mydate.set(startYear, startMonth-1, startDay, 0, 0);
        long startMillis = mydate.getTime().getTime();
        intent.putExtra(START_DATE, startMillis);
        mydate.set(endYear, endMonth-1, endDay, 0, 0);
        long endMillis = mydate.getTime().getTime();
        intent.putExtra(END_DATE, endMillis);

        if (startMillis > endMillis) {
            new AlertDialog.Builder(this).setTitle(R.string.equitrace).setMessage(R.string.start_must_after_end).setIcon(android.R.drawable.ic_dialog_alert).setNegativeButton(android.R.string.ok, null).show();
            return;
        }

        startActivity(intent);
    }

    public void exportReproductionNotes(View view) {
        isRepro = true;
        isExport = true;
        viewNotes();
    }

    /**
     * Emails a CSV of horses with administered drugs whose allowed compete date is still in the
     * future, one line per horse, sorted by horse name. Horses missing from HorseDB are skipped.
     * Horses with no rules set get rules applied first, because rulesText reads the horse's rule
     * set.
     */
    public void exportCompetitionSuggestions(View view) {
        HorseDB db = HorseDB.getInstance();
        HorseDrugDB hdb = HorseDrugDB.getInstance();
        String microchip;
        Horse horse;
        List<String> microchips = hdb.horsesWithAdministeredDrugs();
        HashMap<String, String> horses = new HashMap<>();

        for (Object chip: microchips) {
            microchip = (String) chip;
            horse = db.getHorse(microchip);
            if (horse == null) {
                continue;
            }

            if (horse.getRulesSet() == null) {
                hdb.applyRulesToHorse(horse);
            }

            List<HorsePendingAdminDrug> drugs = hdb.getAdministeredDrugs(horse, true, false);
            List<Object> result = latestCompeteDate(drugs, horse);
            if (result != null) {
                Date competeDate = (Date)result.get(0);
                // A null date (no positive withdrawal, or a banned drug hit first) and a date
                // already past both leave the horse out.
                if (competeDate == null || !competeDate.after(new Date()))
                    continue;

                HorsePendingAdminDrug compDrug = (HorsePendingAdminDrug)result.get(1);

                // horseName, gfCompDate, gfCompTime, drugName, drugAmount, drugUnit, drugRoute, adminDate, adminTime, ruleName, dam, year
                String line = String.format(Locale.ENGLISH, "\"%s\",\"%s\",\"%s\",\"%s\",%f,\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%d\"\n",
                        horse.getName(), new DateTimeUtils(this).formatShortDate(competeDate.getTime()), new DateTimeUtils(this).formatTime(competeDate.getTime()), compDrug.getName(),
                        compDrug.getAmount(), compDrug.getUnit(), compDrug.getRoute(), new DateTimeUtils(this).formatShortDate(compDrug.getAdministeredTS()*1000),
                        new DateTimeUtils(this).formatTime(compDrug.getAdministeredTS()*1000), rulesText(compDrug, horse), horse.getDam(), horse.getYear());

                // Unnamed horses get a shared prefix on their non-blank name, which groups them in
                // the sorted key order and keeps them apart from named horses; a repeated key
                // replaces the earlier line.
                if (horse.getName().length() == 0)
                    horses.put("ZZZZ:" + horse.nonBlankName(), line);
                else
                    horses.put(horse.getName(), line);
            }
        }

        StringBuilder out = new StringBuilder();
        out.append(LanguageUtils.getFarmLocalisedString(this, R.string.competition_suggestions_csv_headers));

        ArrayList<String> the_keys = new ArrayList<>(horses.keySet());

        Collections.sort(the_keys);

        for (String key: the_keys) {
            out.append(horses.get(key));
        }

        Uri uriForFile = FileProvider.getUriForFile(this, "com.equineadvances.equitrace.provider", createFile(out, "notes.csv"));
        Intent email = new Intent(Intent.ACTION_SEND);
        email.putExtra(Intent.EXTRA_SUBJECT, LanguageUtils.getFarmLocalisedString(this, R.string.equitrace_competition_withdrawals));
        // The message body states when drug data was last synced; the sync time is in seconds and
        // is converted to milliseconds.
        email.putExtra(Intent.EXTRA_TEXT, String.format(LanguageUtils.getFarmLocalisedString(this, R.string.horses_currently_suggestions_not_to_compete), new DateTimeUtils(this).formatDateTime(hdb.lastSyncTs() * 1000)));
        email.putExtra(Intent.EXTRA_STREAM, uriForFile);
        email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        email.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        email.setType("text/html");

        startActivity(email);
    }

    /**
     * Writes the text to a named file in the app cache directory, replacing any earlier export of
     * that name, so FileProvider can share it. An IOException while writing is only logged and the
     * File is still returned; null is returned only when building the File itself throws.
     */
    private File createFile(StringBuilder out, String fileName) {
        File file = null;
        try {
            file = new File(getCacheDir() + File.separator + fileName);
            FileWriter fileWriter = null;
            try {
                fileWriter = new FileWriter(file);
                fileWriter.write(out.toString());
                fileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return file;
    }

    /**
     * Exports scans in the range with horse details added and emails them as scans.csv. The
     * message body shows the start and end in the device date format.
     */
    public void exportScansByEmail(View view) {
        if (!datesAreValidOrShowError())
            return;
        Date start = getDate(startYear, startMonth, startDay);
        Date end = getDate(endYear, endMonth, endDay);

        ArrayList<ExportRecord> scans = ScanDB.getInstance().exportDataInDateRange(start, end);

        HorseDB.getInstance().addToExportData(scans);

        Uri uriForFile = FileProvider.getUriForFile(this, "com.equineadvances.equitrace.provider", saveScanExportAsCsv(scans));
        java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(this);
        Intent email = new Intent(Intent.ACTION_SEND);
        email.putExtra(Intent.EXTRA_SUBJECT, LanguageUtils.getFarmLocalisedString(this, R.string.equitrace_data_export));
        email.putExtra(Intent.EXTRA_TEXT, String.format(LanguageUtils.getFarmLocalisedString(this, R.string.these_are_scan_records), df.format(start), df.format(end)));
        email.putExtra(Intent.EXTRA_STREAM, uriForFile);
        email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        email.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        email.setType("text/html");
        startActivity(email);
    }

    public File saveScanExportAsCsv(ArrayList<ExportRecord> scans) {
        return createFile(new StringBuilder(getScansAsCSV(scans)), "scans.csv");
    }

    public String getScansAsCSV(ArrayList<ExportRecord> scans) {
        StringBuilder out = new StringBuilder();
        UserDetails userDetails = UserDetails.getInstance();
        // The localised header is a format string that takes the temperature unit symbol, °C or
        // °F, from the user's settings.
        out.append(String.format(LanguageUtils.getFarmLocalisedString(this, R.string.scan_csv_headers), (userDetails.getTempUnits() == TempEntry.TempUnits.CELSIUS) ? "°C" : "°F"));
        for (ExportRecord record: scans) {
            // Records without a microchip are left out. Temperatures are rendered in the user's
            // unit, and only date and time are quoted.
            if (record.getMicrochip() != null) {
                out.append(String.format(Locale.ENGLISH, "%s,%s,%s,%s,%s,%d,%s,\"%s\",\"%s\"\n",
                        record.getScannedMicrochip(), record.getName(), record.getSire(), record.getMare(), record.getSex(),
                        record.getYear(), Scan.temperatureAsString(record.getTemperature(), userDetails.getTempUnits()),
                        record.dateString(this), record.timeString(this)));
            }
        }

        return out.toString();
    }

    public File saveNotesExportAsCsv(ArrayList<ExportRecord> events) {
        return createFile(new StringBuilder(getNotesAsCSV(events)), "notes.csv");
    }

    /**
     * performClick opens the spinner's dropdown, then its visibility flips so the button toggles
     * it.
     */
    private void toggleInvoiceRef() {
        invoiceRefSpinner.performClick();
        invoiceRefSpinner.setVisibility(invoiceRefSpinner.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Collects the distinct invoice references from drugs, procedures and notes in the current
     * range, sorts them, and puts "all" first. It then installs them in a new spinner adapter. An
     * empty or reversed range shows the date alert and leaves the previous list in place.
     */
    private void generateInvoiceRefs() {
        if (!HfmDB.getInstance().hasInvoiceRefEnabled()) {
            return;
        }

        Set<String> refs = new HashSet<>();

        Calendar mydate = Calendar.getInstance();
        mydate.set(startYear, startMonth - 1, startDay, 0, 0);
        Date startDate = mydate.getTime();
        // The window ends at 23:59:59 on the end day; set(y, m, d, h, min) leaves the seconds
        // field from the current time, so seconds are set explicitly.
        mydate.set(endYear, endMonth - 1, endDay, 23, 59);
        mydate.set(Calendar.SECOND, 59);
        Date endDate = mydate.getTime();

        if (checkValidDates()) {
            showValidDatesAlert();
            return;
        }
        invoiceRefs = new ArrayList<>();

        List<HorsePendingAdminDrug> drugs = HorseDrugDB.getInstance().getAdministeredDrugs(UserDetails.getInstance().getFarmCode(),
                startDate.getTime() / 1000, endDate.getTime() / 1000);
        List<Procedure> procedures = ProcedureDB.getInstance().getAdministeredProcedures(startDate.getTime() / 1000, endDate.getTime() / 1000);
        NotesDB notesDB = NotesDB.getInstance();
        // The notes query ends at midnight of the end day rather than 23:59:59, and passes true
        // for the reproduction flag with no invoice filter.
        mydate.set(endYear, endMonth - 1, endDay, 0, 0);
        mydate.set(Calendar.SECOND, 0);
        ArrayList<ExportRecord> notes = notesDB.exportDataInDateRange(startDate, mydate.getTime(), true, "");

        for (HorsePendingAdminDrug drug: drugs) {
            drug.setupInvoiceRef();
            // Drugs and procedures are filtered again by given date against the window in seconds,
            // and items with an empty reference are ignored.
            if (!drug.getInvoiceRef().isEmpty() &&
                    drug.getGivenDate() >= startDate.getTime() / 1000 &&
                    drug.getGivenDate() <= endDate.getTime() / 1000) {
                refs.add(drug.getInvoiceRef());
            }
        }
        for (Procedure procedure: procedures) {
            procedure.setupInvoiceRef();
            if (!procedure.getInvoiceRef().isEmpty() &&
                    procedure.getLastGiven() >= startDate.getTime() / 1000 &&
                    procedure.getLastGiven() <= endDate.getTime() / 1000) {
                refs.add(procedure.getInvoiceRef());
            }
        }

        for (ExportRecord note: notes) {
            note.setupInvoiceRef();
            if (!note.getInvoiceRef().isEmpty())
                refs.add(note.getInvoiceRef());
        }

        // The HashSet removes duplicates. Sorting happens before "all" is inserted, so "all"
        // always stays at index 0.
        invoiceRefs.addAll(refs);
        Collections.sort(invoiceRefs);
        invoiceRefs.add(0, this.getString(R.string.all));

        spinnerAdapter = new ArrayAdapter<String>(this,
                R.layout.center_spinner_item, invoiceRefs);
        spinnerAdapter.notifyDataSetChanged();
        invoiceRefSpinner.setAdapter(spinnerAdapter);

        // the previous selection may be beyond the new list
        if (invoiceRefSelected >= invoiceRefs.size())
            invoiceRefSelected = 0;
        refreshInvoiceRef();
    }

    /**
     * Returns true when the range is empty or reversed: start at 00:00 on the start day is not
     * before 23:59:59 on the end day. A single day, with start equal to end, passes.
     */
    private boolean checkValidDates() {
        Calendar mydate = Calendar.getInstance();
        mydate.set(startYear, startMonth-1, startDay, 0, 0);
        Date start = mydate.getTime();
        mydate.set(endYear, endMonth-1, endDay, 23, 59);
        mydate.set(Calendar.SECOND, 59);
        Date end = mydate.getTime();
        return start.getTime() >= end.getTime();
    }

    private void showValidDatesAlert() {
        new AlertDialog.Builder(this).setTitle(R.string.equitrace).setMessage(R.string.start_must_after_end).setIcon(android.R.drawable.ic_dialog_alert).setNegativeButton(android.R.string.ok, null).show();
    }

    /**
     * Builds the notes CSV under a localised header, skipping invalid records and prefixing
     * deleted notes with a localised marker.
     */
    public String getNotesAsCSV(ArrayList<ExportRecord> events) {
        StringBuilder out = new StringBuilder();
        out.append(LanguageUtils.getFarmLocalisedString(this, R.string.notes_csv_headers));
        for (ExportRecord record: events) {
            if (!record.isInvalid()) {
                String note = record.getNote();
                if (record.isDeleted())
                    note = LanguageUtils.getFarmLocalisedString(this, R.string.deleted_colon_space) + note;
                out.append(String.format(Locale.ENGLISH, "%s,%s,%s,%s,%s,%d,\"%s\",\"%s\",%s\n",
                        record.getMicrochip(), record.getName(), record.getSire(), record.getMare(), record.getSex(),
                        record.getYear(), String.valueOf(note).replace("\"", "\"\""), String.valueOf(record.getAuthor()).replace("\"", "\"\""), record.dateString(this), record.timeString(this)));
            }
        }

        return out.toString();
    }

    /**
     * Maps the horse's rule set to its label in the CSV. Drug primary key 1 always shows as
     * CUSTOM, which prints the farm code. The QH, STD and TB labels add the horse's state in front
     * when one is set, for example "TX (Thoroughbred)".
     */
    private String rulesText(HorsePendingAdminDrug drug, Horse horse) {
        Rule rulesSet = horse.getRulesSet();
        String rulesText = "";

        if (drug.getPk() == 1)
            rulesSet = Rule.CUSTOM;

        switch (rulesSet) {
            case AQHA:
                rulesText = "AQHA";
                break;
            case CUSTOM:
                rulesText = UserDetails.getInstance().getFarmCode();
                break;
            case EHSLC:
                rulesText = "ESHLC";
                break;
            case FEI:
                rulesText = "FEI";
                break;
            case NEMAC:
                rulesText = "NO - SE - DK (NEMAC)";
                break;
            case NONE:
                rulesText = getString(R.string.not_in_competition);
                break;
            case QH:
                if (horse.getRulesSetState() == null)
                    rulesText = "Quarter Horse";
                else
                    rulesText = String.format("%s (Quarter Horse)", horse.getRulesSetState());
                break;
            case RA:
                rulesText = "Racing Australia";
                break;
            case STD:
                if (horse.getRulesSetState() == null)
                    rulesText = "Standardbred";
                else
                    rulesText = String.format("%s (Standardbred)", horse.getRulesSetState());
                break;
            case TB:
                if (horse.getRulesSetState() == null)
                    rulesText = "Thoroughbred";
                else
                    rulesText = String.format("%s (Thoroughbred)", horse.getRulesSetState());
                break;
            case USEF:
                rulesText = "USEF";
                break;
            default:
                rulesText = "";
        }
        return rulesText;
    }

    /**
     * Local date at hour 0 and minute 0; seconds and milliseconds keep the current time's values
     * from Calendar.getInstance.
     */
    private Date getDate(int year, int month, int day) {
        Calendar mydate = Calendar.getInstance();
        mydate.set(year, month - 1, day, 0, 0);
        return mydate.getTime();
    }

    /**
     * Compares the start and end days at the same time of day, so equal days pass and only a start
     * after the end shows the alert and returns false.
     */
    private boolean datesAreValidOrShowError() {
        Calendar mydate = Calendar.getInstance();
        mydate.set(startYear, startMonth-1, startDay, 0, 0);
        Date start = mydate.getTime();

        mydate.set(endYear, endMonth-1, endDay, 0, 0);
        Date end = mydate.getTime();

        if (start.getTime() > end.getTime()) {
            new AlertDialog.Builder(this).setTitle(R.string.equitrace).setMessage(R.string.start_must_after_end).setIcon(android.R.drawable.ic_dialog_alert).setNegativeButton(android.R.string.ok, null).show();
            return false;
        }

        return true;
    }

    /**
     * Requires invoiceRefSelected to be within invoiceRefs; generateInvoiceRefs resets it to 0
     * when the new list is shorter.
     */
    private void refreshInvoiceRef() {
        invoiceRefButton.setText(invoiceRefs.get(invoiceRefSelected));
        invoiceRefSpinner.setVisibility(View.INVISIBLE);
    }
}
