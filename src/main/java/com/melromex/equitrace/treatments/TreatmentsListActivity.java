/*
 * Shows a day's schedule of pending drug doses and procedures for horses, lets the user pick the
 * day (today, tomorrow or a date up to a year ahead), filter five categories and group the list,
 * and exports it as a printout, shared PDF or CSV. Every change of date or filter ends in
 * updateDrugListInformation, which reloads the data through fetchInformation, then replays the
 * current group-by button so the adapter receives the new list, then updates the instructions and
 * sync label. The shared state is selectedDateInMillis plus the pendingDrugs list, which the
 * reload, grouping and every export read. Pull-to-refresh starts a sync with this activity as its
 * delegate, and the three callbacks stop the spinner and reload if the screen is resumed.
 */
package com.melromex.equitrace.treatments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.print.PdfConverter;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.HorseDrugsDBdelegate;
import com.melromex.equitrace.HorsePendingAdminDrug;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.hisa.procedures.db.ProcedureDB;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.utils.TimeUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TreatmentsListActivity extends AppCompatActivity implements HorseDrugsDBdelegate {

    /**
     * selectedButton always holds the highlighted group-by button; it starts as the time button
     * and is replayed on every reload so a new list keeps the chosen grouping.
     */
    private Button dateButton, todayButton, tomorrowButton, selectedButton;
    /**
     * All five category toggles start checked; fetchInformation reads them on each reload to
     * decide which lists to query.
     */
    private ToggleButton drugsListToggle, vetListToggle, farrierListToggle, dentistListToggle, staffListToggle;
    private TreatmentListAdapter treatmentListAdapter;
    private DatePickerDialog datePickerDialog;
    private DateTimeUtils dateTimeUtils;
    /**
     * Formats doses with at most two decimals in the default locale, used only by the HTML export;
     * e.g. 2.5 gives "2.5", 10.0 gives "10" and 1.236 gives "1.24".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("0.##");
    private WebView mWebView;
    /**
     * pendingDrugs is the merged list that is shown and exported (drugs followed by procedures),
     * while pendingProcedures holds the procedures alone; both stay null until the first reload in
     * onResume.
     */
    private ArrayList<PendingDrug> pendingDrugs, pendingProcedures;
    /**
     * Local midnight of the selected day in milliseconds; the one source of the date for reloads,
     * regrouping, exports and the share message.
     */
    private long selectedDateInMillis;

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Action codes that the share dialog buttons carry as tags and pass to printListForMethod.
     */
    public static final int CSV = 5;
    public static final int DIRECT_PRINT = 1;
    public static final int EMAIL = 2;
    public static final int SMS = 3;
    public static final int WHATSAPP = 4;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_treatments_list);

        selectedButton = findViewById(R.id.time_group_by);
        RecyclerView recyclerView = findViewById(R.id.treatment_list);
        dateButton =findViewById(R.id.date_button);
        todayButton = findViewById(R.id.today_button);
        tomorrowButton = findViewById(R.id.tomorrow_button);
        // Today truncated to local midnight, so it compares exactly with the midnight values built
        // in onDateSet, selectToday and selectTomorrow.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY,0);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND,0);
        cal.set(Calendar.MILLISECOND,0);
        dateTimeUtils = new DateTimeUtils(this);

        dateButton.setText(dateTimeUtils.formatShortDate(cal.getTimeInMillis()));

        treatmentListAdapter = new TreatmentListAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(treatmentListAdapter);

        // The picker opens on today's date; its listener, not this method, performs the reload.
        datePickerDialog = getDatePickerDialog(cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.MONTH),cal.get(Calendar.YEAR));

        drugsListToggle = findViewById(R.id.drug_button);
        drugsListToggle.setChecked(true);
        vetListToggle = findViewById(R.id.vet_schedule_button);
        vetListToggle.setChecked(true);
        farrierListToggle = findViewById(R.id.farrier_schedule_button);
        farrierListToggle.setChecked(true);
        dentistListToggle = findViewById(R.id.dentist_schedule_button);
        dentistListToggle.setChecked(true);
        staffListToggle = findViewById(R.id.staff_schedule_button);
        staffListToggle.setChecked(true);

        // No data is loaded here; onResume, which follows onCreate, performs the first fetch for
        // this date.
        selectedDateInMillis = cal.getTimeInMillis();

        Button btnPrint = findViewById(R.id.print_button);
        btnPrint.setOnClickListener(view -> {
            showPrintPopup();
        });

        // Setup refresh listener which triggers new data loading
        swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        // If the layout has no view with this id, pull-to-refresh is not wired and cancelRefreshUI
        // skips it as well.
        if(swipeRefreshLayout != null){
            swipeRefreshLayout.setOnRefreshListener(this::refresh);
        }

    }


    @Override
    protected void onResume(){
        super.onResume();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(selectedDateInMillis);
        updateDrugListInformation(cal);
    }

    public void changeDate(View view){
        datePickerDialog.show();
    }

    /**
     * Arguments arrive day, month, year but are handed to DatePickerDialog in its year, month, day
     * order; monthOfYear is zero-based as read from Calendar.MONTH.
     */
    public DatePickerDialog getDatePickerDialog(int dayOfMonth,int monthOfYear,int year) {
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Clears the time fields first; set(year, month, day) leaves them at zero, so the
                // result is local midnight of the chosen day and can be compared by equality
                // below.
                Calendar selected = Calendar.getInstance();
                selected.set(Calendar.HOUR_OF_DAY, 0);
                selected.set(Calendar.MINUTE, 0);
                selected.set(Calendar.SECOND, 0);
                selected.set(Calendar.MILLISECOND, 0);
                selected.set(year, monthOfYear, dayOfMonth);
                dateButton.setText(dateTimeUtils.formatShortDate(selected.getTime().getTime()));
                //change to/from today and tomorrow buttons if appropriate
                Calendar today = Calendar.getInstance();
                today.set(Calendar.HOUR_OF_DAY, 0);
                today.set(Calendar.MINUTE, 0);
                today.set(Calendar.SECOND, 0);
                today.set(Calendar.MILLISECOND, 0);
                Calendar tomorrow = Calendar.getInstance();
                tomorrow.set(Calendar.HOUR_OF_DAY, 0);
                tomorrow.set(Calendar.MINUTE, 0);
                tomorrow.set(Calendar.SECOND, 0);
                tomorrow.set(Calendar.MILLISECOND, 0);
                tomorrow.add(Calendar.DATE, 1);

                // Exact equality works because all three values sit at midnight; picking
                // tomorrow's date routes to selectTomorrow, which sets the shortcut buttons and
                // reloads, so each path reloads exactly once.
                if(selected.getTimeInMillis() == today.getTimeInMillis()){
                    selectToday(null);
                }
                else if(selected.getTimeInMillis() == tomorrow.getTimeInMillis()){
                    selectTomorrow(null);
                }
                else{
                    todayButton.setVisibility(View.VISIBLE);
                    tomorrowButton.setVisibility(View.VISIBLE);
                    updateDrugListInformation(selected);
                }
            }
        },year,monthOfYear,dayOfMonth);
        // The allowed range runs from the current moment to one year later, so past days cannot be
        // picked; the same Calendar is moved forward a year to give the maximum.
        Calendar min = Calendar.getInstance();
        min.setTimeInMillis(new Date().getTime());
        datePickerDialog.getDatePicker().setMinDate(min.getTimeInMillis());
        min.add(Calendar.YEAR,1);
        datePickerDialog.getDatePicker().setMaxDate(min.getTimeInMillis());

        return datePickerDialog;
    }

    /**
     * Hides the Today shortcut because today is now selected and shows Tomorrow; the View argument
     * is unused, which is why onDateSet can pass null.
     */
    public void selectToday(View view){
        todayButton.setVisibility(View.INVISIBLE);
        tomorrowButton.setVisibility(View.VISIBLE);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);
        dateButton.setText(dateTimeUtils.formatShortDate(calendar.getTime().getTime()));
        updateDrugListInformation(calendar);
    }

    public void selectTomorrow(View view){
        todayButton.setVisibility(View.VISIBLE);
        tomorrowButton.setVisibility(View.INVISIBLE);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);
        // The day is added after truncating, so the result is tomorrow's midnight, and the last
        // day of a month rolls over to the first of the next.
        calendar.add(Calendar.DATE, 1);
        dateButton.setText(dateTimeUtils.formatShortDate(calendar.getTime().getTime()));
        updateDrugListInformation(calendar);
    }

    private void updateDrugListInformation(Calendar selectedDate){
        // Must run first because it replaces pendingDrugs and selectedDateInMillis, which the
        // regroup and the instructions check below read.
        fetchInformation(selectedDate);
        //re-do the group by to update with new info
        changeGroupByAndUpdateView(selectedButton);
        //don't show instructions if the list isn't empty
        findViewById(R.id.instructions).setVisibility((pendingDrugs.size() + pendingProcedures.size() > 0) ? View.GONE : View.VISIBLE);
        // The sync label is refreshed on every reload, so its fade reflects the time since the
        // last sync at that moment.
        updateSyncLabel();
    }

    /**
     * Rebuilds both lists from scratch for the given day and stores that day; the order of
     * additions sets the list order: drugs of the first query, drugs of the second, then
     * procedures, before the final drug pass.
     */
    private void fetchInformation(Calendar selectedDate){
        selectedDateInMillis = selectedDate.getTimeInMillis();
        HorseDrugDB horseDrugDB = HorseDrugDB.getInstance();
        ProcedureDB procedureDB = ProcedureDB.getInstance();
        pendingDrugs = new ArrayList<>();
        ArrayList<PendingDrug> drugsList;
        // The query with true runs only when drugs are enabled and the day is today, and its
        // results come first; for any other day this part is empty.
        if(drugsListToggle.isChecked() && DateUtils.isToday(selectedDate.getTime().getTime())){
            drugsList = horseDrugDB.getPendingDrugs(selectedDate, true);
        }
        else{
            drugsList = new ArrayList<>();
        }
        pendingDrugs.addAll(drugsList);
        // The query with false runs for any day whenever drugs are enabled.
        drugsList = (drugsListToggle.isChecked()) ? horseDrugDB.getPendingDrugs(selectedDate, false) : new ArrayList<>();
        pendingDrugs.addAll(drugsList);
        boolean isToday = DateUtils.isToday(selectedDate.getTime().getTime());
        // Up to 500 pending procedures are fetched with a null first argument, then converted into
        // PendingDrug entries for the day, receiving the four category toggles as flags.
        pendingProcedures = procedureDB.getPendingProceduresAsPendingDrugs(procedureDB.getPendingProcedures(null, 500),selectedDate, isToday, vetListToggle.isChecked(), farrierListToggle.isChecked(), dentistListToggle.isChecked(), staffListToggle.isChecked());
        // pendingDrugs therefore holds procedures too, while pendingProcedures keeps them
        // separately.
        pendingDrugs.addAll(pendingProcedures);
        if(drugsListToggle.isChecked()){
            // Runs only with drugs enabled and receives pendingDrugs itself; the window bounds are
            // in seconds, so the millisecond date is divided by 1000 (1,700,000,000,000 ms becomes
            // 1,700,000,000 s), from hour 0 of the day to hour 0 one day later.
            horseDrugDB.addDrugsForHorsesOfNoTime(pendingDrugs, TimeUtils.startOfHourOfDay(selectedDateInMillis/1000,0), TimeUtils.startOfHourOfDayPlusDays(selectedDateInMillis/1000,0,1), DateUtils.isToday(selectedDate.getTime().getTime()));
        }
    }

    /**
     * Turns every category on and reloads the stored date.
     */
    public void selectAllSchedules(View view){
        drugsListToggle.setChecked(true);
        vetListToggle.setChecked(true);
        farrierListToggle.setChecked(true);
        dentistListToggle.setChecked(true);
        staffListToggle.setChecked(true);
        Calendar selected = Calendar.getInstance();
        selected.setTimeInMillis(selectedDateInMillis);
        updateDrugListInformation(selected);
    }

    /**
     * Turns every category off and reloads; the drug queries are then skipped and the procedure
     * conversion gets all four flags as false.
     */
    public void clearAllSchedules(View view){
        drugsListToggle.setChecked(false);
        vetListToggle.setChecked(false);
        farrierListToggle.setChecked(false);
        dentistListToggle.setChecked(false);
        staffListToggle.setChecked(false);
        Calendar selected = Calendar.getInstance();
        selected.setTimeInMillis(selectedDateInMillis);
        updateDrugListInformation(selected);
    }

    /**
     * Reloads the stored date with whatever the toggles now show.
     */
    public void changeListsAndUpdateView(View view){
        Calendar selected = Calendar.getInstance();
        selected.setTimeInMillis(selectedDateInMillis);
        updateDrugListInformation(selected);
    }

    //button clicked with stall or drug or treatment time
    public void changeGroupByAndUpdateView(View view){
        // The view must be a Button because of the cast below; when called with selectedButton
        // during a reload, the old and new buttons are the same, so it ends up highlighted.
        int id = view.getId();
        selectedButton.setBackground( getDrawable(R.drawable.treatments_list_buttons_bg) );
        selectedButton = (Button) view;
        selectedButton.setBackground( getDrawable(R.drawable.selected_transparent_bg_bordered) );
        // An id matching no case moves the highlight but leaves the adapter with its previous
        // list.
        switch(id){
            case R.id.drug_group_by:{
                treatmentListAdapter.updateInformation(TreatmentListSortType.Drug, pendingDrugs, selectedDateInMillis );
                break;
            }

            case R.id.name_group_by:{
                treatmentListAdapter.updateInformation(TreatmentListSortType.Name, pendingDrugs, selectedDateInMillis );
                break;
            }

            case R.id.stall_group_by:{
                treatmentListAdapter.updateInformation(TreatmentListSortType.Stall, pendingDrugs, selectedDateInMillis );
                break;
            }

            case R.id.time_group_by:{
                treatmentListAdapter.updateInformation(TreatmentListSortType.Time, pendingDrugs, selectedDateInMillis );
                break;
            }
        }
    }

    private void updateSyncLabel(){
        TextView syncAgo = findViewById(R.id.sync_text_view);
        if(syncAgo != null){
            // Both timestamps are in seconds, so the current time is divided by 1000 before
            // subtracting.
            long currentTs = System.currentTimeMillis()/1000;
            long lastSyncTs = ReproDB.getInstance().lastSyncTs();
            long timeDiffer = currentTs - lastSyncTs;
            // A sync less than five minutes (300 s) ago hides the label.
            if(timeDiffer < 60 * 5){
                syncAgo.setVisibility(View.GONE);
            }
            else {
                String labeltext = getSyncLabelText();
                if(labeltext.isEmpty()) {
                    syncAgo.setVisibility(View.GONE);
                }
                else {
                    // Opacity grows linearly over one hour and is capped at 1; e.g. 30 minutes =
                    // 1800 s gives 0.5, alpha round(127.5) = 128 and black text, while 45 minutes
                    // gives 0.75, alpha 191 and white text because it is above 0.5.
                    float alphaVal = (float) timeDiffer/(60f * 60f);
                    if(alphaVal > 1f){
                        alphaVal = 1f;
                    }
                    syncAgo.setTextColor(alphaVal > 0.5f ? Color.WHITE : Color.BLACK);
                   syncAgo.setVisibility(View.VISIBLE);
                   syncAgo.setBackgroundColor(Color.argb(Math.round( alphaVal * 255), 24, 14, 76 ));
                }
            }
        }
    }

    /**
     * An empty result means there is no last-sync text, which updateSyncLabel treats as a reason
     * to hide the label.
     */
    private String getSyncLabelText(){
        String updatedAgo = ReproDB.getInstance().lastSyncAsString(dateTimeUtils);
        if(updatedAgo.isEmpty()) {
            return "";
        }
        else {
            return String.format(Locale.getDefault(), getString(R.string.updated_date_swipe_to_refresh), updatedAgo);
        }
    }

//section for generating a printable form of the treatement lists for horses
    public void showPrintPopup() {
        // Builds the share dialog and fills it with one button per action through addButton.
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.multi_select_popup, new LinearLayout(this));

        LinearLayout layoutView = layout.findViewById(R.id.multiButtonLayout);

        // Not cancelable, so back presses and outside touches do not close it; only Cancel or an
        // action button, which cancels it in printListForMethod, does.
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertLightGreyBackground).setTitle(R.string.share_schedule).setView(layout).setCancelable(false)
                .setNegativeButton(R.string.cancel, null).create();

        // Buttons
        addButton(DIRECT_PRINT, getString(R.string.direct_print ), layoutView, dialog);
        addButton(SMS, getString(R.string.sms ), layoutView, dialog);
        addButton(WHATSAPP, getString(R.string.share_pdf ), layoutView, dialog);
        addButton(CSV, getString(R.string.share_csv ), layoutView, dialog);

        dialog.show();
    }

    /**
     * Each button carries its action code as tag and hands that code and the dialog to
     * printListForMethod on click, stretched to full width with fixed margins.
     */
    public void addButton(int buttonNumber, String buttonText, LinearLayout layoutView, AlertDialog dialog) {
        final Button button = new Button(this);
        button.setTag(buttonNumber);
        button.setText(buttonText);
        button.setTextColor(getResources().getColor(R.color.black));
        button.setBackgroundColor(getResources().getColor(R.color.lightBlue));
        button.setPadding(80, 10, 80, 10);
        button.setTextSize(16);

        button.setOnClickListener(view -> {
            printListForMethod(buttonNumber, dialog);
        });

        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.setMargins(30, 10, 30, 10);
        layoutView.addView(button, buttonLayoutParams);
    }

    /**
     * Dispatches on the action code: direct print and CSV are handled immediately, and every other
     * code goes through PDF generation.
     */
    public void printListForMethod(int printOrEmail, AlertDialog dialog) {

        // The dialog is closed before any branch runs.
        dialog.cancel();
        //Do Web View print
        if (printOrEmail == DIRECT_PRINT) {
           doWebViewPrint(getPageAsHtml());
            return;
        }
        if(printOrEmail == CSV){
            // The CSV is written to the cache directory and shared as a FileProvider content URI;
            // the authority string has to match a FileProvider that exposes that directory, and
            // the grant flag lets the receiving app read it.
            File attachment = createCSVFile("schedule", getListAsCSV());
            // A null file means the write failed outright, and nothing is shared.
            if(attachment != null) {
                Uri pdfURI = FileProvider.getUriForFile(this, "com.equineadvances.equitrace.provider", attachment);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT, "Equitrace Data Export");
                intent.putExtra(Intent.EXTRA_TEXT, getPrintEmailBody());
                intent.putExtra(Intent.EXTRA_STREAM, pdfURI);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.setType("text/csv");
                startActivity(Intent.createChooser(intent, "Share"));
            }
            return;
        }
        // For the remaining codes the current list is rendered to HTML and converted to a PDF
        // named "Schedule".
        List<String> htmlList = new ArrayList<>();
        String html = getPageAsHtml();
        htmlList.add(html);
        PdfConverter pdfConverter = new PdfConverter();
        pdfConverter.convert(this, htmlList, "Schedule");
        // The listener gets the generated file; only the EMAIL, SMS and WHATSAPP branches act, so
        // any other code creates the PDF without sharing it.
        pdfConverter.setOnPDFCreatedListener((pdfFile) -> {
            Uri pdfURI = FileProvider.getUriForFile(this, "com.equineadvances.equitrace.provider", pdfFile);

            if(printOrEmail == EMAIL) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.dataExport));
                intent.putExtra(Intent.EXTRA_TEXT, getPrintEmailBody());
                intent.putExtra(Intent.EXTRA_STREAM, pdfURI);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.setType("text/html");
                startActivity(intent);
            }
            if(printOrEmail == SMS) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("application/pdf");
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                sendIntent.putExtra("sms_body", getString(R.string.dataExport));
                // Parsing the URI's string form gives an equal URI, so the same content URI is
                // attached.
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(pdfURI.toString()));

                // Started only when some app can handle the intent, so a device without one is not
                // sent to a missing activity; the other branches go through startActivity directly
                // or a chooser.
                if (sendIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(sendIntent);
                }
            }
            if(printOrEmail == WHATSAPP) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, pdfURI);
                intent.putExtra(Intent.EXTRA_TEXT, getPrintEmailBody());
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.setType("application/pdf");
                startActivity(Intent.createChooser(intent, "Share"));
            }
        });
    }

    /**
     * Loads the HTML into an off-screen WebView and prints it once the page has finished loading.
     */
    private void doWebViewPrint(String html) {
        // Create a WebView object specifically for printing
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load any URL itself instead of passing it to
                // another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The print adapter is created only after the page has rendered, so the print job
                // gets the finished content.
                createWebPrintJob(view);
            }
        });

        webView.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null);

        // Keeps a reference to the WebView while its page loads asynchronously, so it is still
        // around when onPageFinished creates the print job.
        mWebView =  webView;
    }

    // Prints the WebView content through the system print service
    private void createWebPrintJob(WebView webView) {

        // Hands the WebView's adapter to the system print service with default print attributes;
        // the job name is the app name plus " Document".
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);

        String jobName = getString(R.string.app_name) + " Document";
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);

        printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
    }

    /**
     * Builds the HTML for the current pendingDrugs: a date heading, then a drug table for entries
     * whose procedure is a HorsePendingAdminDrug, then a table for all other entries; an empty
     * section is left out.
     */
    public String getPageAsHtml(){
        StringBuffer content = new StringBuffer();
        String tableStyle = "<style>table { border-collapse: collapse; } td { position: relative; padding: 5px 10px; } tr.strikeout td:before {content: \\\" \\\"; position: absolute;top: 50%; left: 0;border-bottom: 1px solid #111;width: 100%; }</style>";
        content.append(tableStyle);
        content.append(String.format(Locale.getDefault(),"<HTML><STYLE> table td{ border:1px solid #000000; }\ntable th{ border:1px solid #000000; background-color: #aaaaaa; }\ntable { border-collapse: collapse; }</STYLE><BODY>" +
                "<CENTER><H2>Treatment List : %s</H2>", dateTimeUtils.formatShortDate(selectedDateInMillis)));
        ArrayList<PendingDrug> adminList = new ArrayList<>();
        ArrayList<PendingDrug> procedureList = new ArrayList<>();
        for(PendingDrug drug : pendingDrugs){
            if(drug.getProcedure() instanceof HorsePendingAdminDrug) {
                adminList.add(drug);
            }
            else {
                procedureList.add(drug);
            }
        }

        if(!adminList.isEmpty()) {
            content.append("<TABLE style=\"font-size:18px\"><TR><TH>").append(LanguageUtils.getFarmLocalisedString(this, R.string.horse_name)).append("</TH><TH>").append(LanguageUtils.getFarmLocalisedString(this, R.string.time)).append("</TH><TH>").append(LanguageUtils.getFarmLocalisedString(this, R.string.drug)).append("</TH><TH>").append(LanguageUtils.getFarmLocalisedString(this, R.string.dose)).append("</TH><TH>").append(LanguageUtils.getFarmLocalisedString(this, R.string.route)).append("</TH></TR>");
            for (PendingDrug drug : adminList) {
                // The horse name comes from HorseDB looked up by the entry's microchip, not from
                // the entry itself.
                String horse = HorseDB.getInstance().getHorse(drug.getHorse().getMicrochip()).getName();
                String time = dateTimeUtils.formatHour(drug.getTreatmentTime());
                String drugName = drug.getProcedure().getName();
                // The dose is the formatted amount plus its unit, e.g. 2.5 and "ml" give "2.5 ml".
                String amount = decimalFormat.format(((HorsePendingAdminDrug) drug.getProcedure()).getAmount()) + " " + ((HorsePendingAdminDrug)drug.getProcedure()).getUnit();
                String route = ((HorsePendingAdminDrug) drug.getProcedure()).getRoute();
                content.append(String.format("<TR><TD>%s</TD><TD>%s</TD><TD>%s</TD><TD>%s</TD><TD>%s</TD></TR>", horse, time, drugName, amount, route));
            }
            content.append("</TABLE>");
        }
        if(!procedureList.isEmpty()){
            // A gap is added between the tables only when both are present.
            if(!adminList.isEmpty()){
                content.append("<BR/><BR/>");
            }
            content.append("<TABLE style=\"font-size:18px\"><TR><TH>").append(LanguageUtils.getFarmLocalisedString(this,R.string.horse_name)).append("</TH><TH>").append(LanguageUtils.getFarmLocalisedString(this,R.string.time)).append("</TH><TH>").append(LanguageUtils.getFarmLocalisedString(this,R.string.procedure)).append("</TH><TH>").append("</TH></TR>");
            for(PendingDrug drug : procedureList){
                String horse = HorseDB.getInstance().getHorse(drug.getHorse().getMicrochip()).getName();
                String time = dateTimeUtils.formatHour(drug.getTreatmentTime());
                String procedureDescription = drug.getProcedure().getName();
                content.append(String.format("<TR><TD>%s</TD><TD>%s</TD><TD>%s</TD></TR>",horse,time,procedureDescription));
            }
            content.append("</TABLE>");
        }
        content.append("</CENTER></BODY></HTML>");

        return content.toString();
    }

    /**
     * Writes the content to a fixed file in the cache directory, replacing any earlier export with
     * the same name.
     */
    private File createCSVFile(String fileName, String csvContent){
        try{
            File csvFile = null;
            try {
                csvFile = new File(getCacheDir() + File.separator + fileName + ".csv");
                FileWriter writer = new FileWriter(csvFile);
                writer.write(csvContent);
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return csvFile;
        }
        catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the CSV from pendingDrugs with the same split as getPageAsHtml: a localised header
     * line then one row per drug dose, then the procedures section.
     */
    public String getListAsCSV(){
        StringBuilder csvStringBuilder = new StringBuilder();
        ArrayList<PendingDrug> adminList = new ArrayList<>();
        ArrayList<PendingDrug> procedureList = new ArrayList<>();
        for(PendingDrug drug : pendingDrugs){
            if(drug.getProcedure() instanceof HorsePendingAdminDrug) {
                adminList.add(drug);
            }
            else {
                procedureList.add(drug);
            }
        }

        if(!adminList.isEmpty()) {
            csvStringBuilder.append(LanguageUtils.getFarmLocalisedString(this, R.string.list_treatments_csv_headers));
            for (PendingDrug drug : adminList) {
                String horse = HorseDB.getInstance().getHorse(drug.getHorse().getMicrochip()).getName();
                String time = dateTimeUtils.formatHour(drug.getTreatmentTime());
                String drugName = drug.getProcedure().getName();
                // Formats with English symbols so the decimal separator is always a point; a comma
                // from another locale would split the dose across two CSV columns.
                String amount = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(((HorsePendingAdminDrug) drug.getProcedure()).getAmount()) + " " + ((HorsePendingAdminDrug)drug.getProcedure()).getUnit();
                String route = ((HorsePendingAdminDrug) drug.getProcedure()).getRoute();
                // Drug rows end with a trailing comma before the newline, while procedure rows
                // below have three fields only.
                csvStringBuilder.append(String.format(Locale.ENGLISH,"%s,%s,%s,%s,%s,\n", horse, time, drugName, amount, route));
            }
        }

        if(!procedureList.isEmpty()){
            if(!adminList.isEmpty()){
                // A blank line separates the two sections only when both are present.
                csvStringBuilder.append("\n");
            }
            csvStringBuilder.append(LanguageUtils.getFarmLocalisedString(this, R.string.list_procedures_csv_headers));
            for(PendingDrug drug : procedureList){
                String horse = HorseDB.getInstance().getHorse(drug.getHorse().getMicrochip()).getName();
                String time = dateTimeUtils.formatHour(drug.getTreatmentTime());
                String procedureDescription = drug.getProcedure().getName();
                csvStringBuilder.append(String.format(Locale.ENGLISH,"%s,%s,%s\n",horse,time,procedureDescription));
            }
        }
        return csvStringBuilder.toString();
    }

    /**
     * The share text combines the farm code and the selected date in a localised template.
     */
    private String getPrintEmailBody(){
        return String.format(Locale.getDefault(), getString(R.string.attached_schedule_list_for), UserDetails.getInstance().getFarmCode(), dateTimeUtils.formatShortDate(selectedDateInMillis));
    }

    public void refresh(){
        // Starts a sync with this activity as the delegate; the result arrives through one of the
        // three callbacks below, each of which stops the spinner.
        HorseDrugDB.getInstance().syncRecords(this);
    }

    // Called to hide refresh animation UI
    public void cancelRefreshUI(){
        // runOnUiThread runs the block at once when already on the main thread and otherwise posts
        // it there, so the callbacks can be invoked from any thread.
        runOnUiThread(() -> {
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void horseDrugsDBupdateSuccessful(){
        runOnUiThread(() -> {
            // Reloads only while the screen is resumed; otherwise the next onResume reloads
            // anyway.
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(selectedDateInMillis);
                updateDrugListInformation(cal);
            }
        });
        // The spinner is stopped whether or not the reload ran.
        cancelRefreshUI();
    }

    @Override
    public void horseDrugsDBupdateFailed(){
        // A failed sync only stops the spinner and leaves the current list shown.
        cancelRefreshUI();
    }

    @Override
    public void horseDrugsDBupdateSkipped(){
        // A skipped sync also just stops the spinner.
        cancelRefreshUI();
    }
}
