/*
 * Shows a report in a WebView and lets the user print or share it. onCreate builds the report
 * through ReportFactory from intent extras and shows a progress dialog. It then generates the HTML
 * and CSV on a background thread and loads the HTML on the UI thread, and onPageFinished dismisses
 * the dialog. Links tapped in the page open HorseDetailsActivity for the microchip taken from the
 * URL. The print button opens MedicationRecordActivity for treatment reports, or else a popup
 * whose buttons call printListForMethod to print, share a cached CSV, or share a PDF converted
 * from the HTML.
 */
package com.melromex.equitrace.view_data;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.print.PdfConverter;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.melromex.equitrace.HorseDetailsActivity;
import com.melromex.equitrace.MedicationRecordActivity;
import com.melromex.equitrace.R;
import com.melromex.equitrace.view_data.reports.CompetitionSuggestionsReport;
import com.melromex.equitrace.view_data.reports.Report;
import com.melromex.equitrace.view_data.reports.ReportFactory;
import com.melromex.equitrace.view_data.reports.ReportType;
import com.melromex.equitrace.view_data.reports.TreatmentReport;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WebViewDataActivity extends AppCompatActivity {

    /**
     * Extra keys under which exportTreatmentRecords passes the dates, in milliseconds, to
     * MedicationRecordActivity.
     */
    public static final String START_DATE = "START_DATE";
    public static final String END_DATE = "END_DATE";
    /**
     * This prefix is 26 characters long, the same count that the String overload of
     * shouldOverrideUrlLoading strips from a URL.
     */
    public static final String EQUITRACE_MICROCHIP_COM = "equitrace://microchip.com/";
    /**
     * Non-null only while a progress dialog is showing; cancelProgressDialog sets it back to null.
     */
    ProgressDialog mDialog = null;

    /**
     * Set by the background task in onCreate and read later by the print, PDF and CSV paths.
     */
    private String html;
    private String csv;
    private Handler pleaseWaithandler;

    private Report report;
    private WebView mWebView;

    /**
     * Both stay null for a competition report; only exportTreatmentRecords reads them.
     */
    private Date startDate;
    private Date endDate;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view_data);
        mWebView = findViewById(R.id.webViewId);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(false);

        // A missing report extra gives index 0, the first ReportType constant. A missing date
        // gives -1, which becomes a Date one millisecond before the epoch.
        int reportTypeIndex = getIntent().getIntExtra("report", 0);
        long startDateLong = getIntent().getLongExtra("startLong", -1);
        long endDateLong = getIntent().getLongExtra("endLong", -1);
        String invoiceRef = getIntent().getStringExtra("invoiceRef");
        // The index must be within ReportType.values(), or this throws
        // ArrayIndexOutOfBoundsException.
        ReportType type = ReportType.values()[reportTypeIndex];

        if (type != ReportType.COMPETITION) {
            startDate = new Date(startDateLong);
            endDate = new Date(endDateLong);
        }
        report = ReportFactory.createReport(ReportType.values()[reportTypeIndex], startDate, endDate, invoiceRef);

        findViewById(R.id.print_button).setOnClickListener(this::showPrintPopup);

        mWebView.setBackgroundColor(Color.TRANSPARENT);

        final WebViewDataActivity activity = this;
        // Every link in the report is routed to HorseDetailsActivity instead of being loaded in
        // the WebView.
        mWebView.setWebViewClient(new WebViewClient() {

            public void viewHorseDetails(String name) {
                Intent intent = new Intent(activity, HorseDetailsActivity.class);
                intent.putExtra("microchip", name);
                startActivity(intent);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                final String microchip = url.substring(26);
                viewHorseDetails(microchip);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                final String microchip = request.getUrl().getPath().substring(1);
                viewHorseDetails(microchip);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                cancelProgressDialog();
            }
        });
        // A competition report gets the longer "may take a moment" message.
        showPleaseWait(report instanceof CompetitionSuggestionsReport);
        // Both strings are generated before the UI post, so html is already set when the page is
        // loaded.
        AsyncTask.execute(()-> {
            this.html = report.generateHTML();
            this.csv = report.generateCSV();
            runOnUiThread(()-> {
                mWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", "");
            });
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * A treatment report skips the share popup and opens MedicationRecordActivity with the date
     * range instead.
     */
    public void showPrintPopup(@SuppressWarnings("Unused") View clickedView) {
        if (report instanceof TreatmentReport) {
            exportTreatmentRecords();
        } else {
            @SuppressLint("InflateParams")
            View customTitleView = getLayoutInflater().inflate(R.layout.multi_select_popup, new LinearLayout(this));

            LinearLayout buttonsLayout = customTitleView.findViewById(R.id.multiButtonLayout);

            // Builds the popup title as the localised "share" word, a space and the report title.
            StringBuilder sb = new StringBuilder(getString(R.string.share)).append(" ").append(report.getTitle());

            // Since the popup can't be cancelled, it closes only through Cancel or a share button,
            // which cancels it in printListForMethod.
            AlertDialog popup =
                    new AlertDialog.Builder(this, R.style.AlertLightGreyBackground)
                            .setTitle(sb.toString())
                            .setView(customTitleView)
                            .setCancelable(false)
                            .setNegativeButton(R.string.cancel, null)
                            .create();

            // The buttons appear in the order they are added. The WHATSAPP option is labelled as
            // PDF sharing and sends the PDF through a chooser.
            addButton(ShareOption.DIRECT_PRINT, getString(R.string.direct_print), buttonsLayout, popup);
            addButton(ShareOption.SMS, getString(R.string.sms), buttonsLayout, popup);
            addButton(ShareOption.CSV, getString(R.string.share_csv), buttonsLayout, popup);
            addButton(ShareOption.WHATSAPP, getString(R.string.share_pdf), buttonsLayout, popup);
            popup.show();
        }
    }

    /**
     * Adds one full-width styled button, tagged with its option, whose click hands that option and
     * the popup to printListForMethod.
     */
    public void addButton(final ShareOption forVar, String buttonText, LinearLayout addTo, final AlertDialog popup) {
        Button bt = new Button(this);
        bt.setTag(forVar);
        bt.setText(buttonText);
        bt.setTextColor(getResources().getColor(R.color.black));
        bt.setBackgroundColor(getResources().getColor(R.color.lightBlue));
        // Padding and margins are in pixels; setTextSize(float) takes scaled pixels.
        bt.setPadding(80, 10, 80, 10);
        bt.setTextSize(16);

        bt.setOnClickListener(view -> printListForMethod(forVar, popup));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
                );
        params.setMargins(30, 10, 30, 10);
        addTo.addView(bt, params);

    }

    public void printListForMethod(final ShareOption forVar, final AlertDialog popup) {
        // The popup is closed before any output is produced.
        popup.cancel();
        if ( forVar == ShareOption.DIRECT_PRINT ) {
            doWebViewPrint(html);
        } else if ( forVar == ShareOption.CSV) {
            // createCSVFile returns null when writing fails, and then nothing is shared.
            File csvFile = createCSVFile(report.getTitle(), csv);
            if (csvFile != null) {
                // getUriForFile throws IllegalArgumentException unless this authority belongs to a
                // provider whose configured paths include the cache file.
                Uri path = FileProvider.getUriForFile(this, "com.equineadvances.equitrace.provider", csvFile);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, path);
                shareIntent.putExtra(Intent.EXTRA_TEXT, report.getMessageBody());
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Equitrace Data Export");
                // These flags let the receiving app open the content URI without access to the
                // app's storage.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                shareIntent.setType("text/csv");
                startActivity(Intent.createChooser(shareIntent, "Share"));
            }
        } else {
            // Options other than print and CSV convert the single HTML page into a PDF named after
            // the report title. Each share branch runs in the callback, once the file exists.
            List<String> outPages = new ArrayList<>();
            outPages.add(html);
            PdfConverter pdfConverter = new PdfConverter();
            pdfConverter.convert(this, outPages, report.getTitle());
            pdfConverter.setOnPDFCreatedListener(resultFile -> {
                Uri path = FileProvider.getUriForFile(this, "com.equineadvances.equitrace.provider", resultFile );
                if ( forVar == ShareOption.EMAIL ) {
                    Intent emailShareIntent = new Intent(Intent.ACTION_SEND);
                    emailShareIntent.putExtra(Intent.EXTRA_SUBJECT, "Equitrace Data Export");
                    emailShareIntent.putExtra(Intent.EXTRA_TEXT, report.getMessageBody());
                    emailShareIntent.putExtra(Intent.EXTRA_STREAM, path);
                    emailShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    emailShareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    emailShareIntent.setType("text/html");
                    startActivity(emailShareIntent);
                }
                if ( forVar == ShareOption.SMS ) {
                    Intent textShareIntent = new Intent(Intent.ACTION_SEND);
                    textShareIntent.setType("application/pdf");
                    textShareIntent.putExtra(Intent.EXTRA_SUBJECT, "Equitrace Data Export");
                    textShareIntent.putExtra(Intent.EXTRA_TEXT, report.getMessageBody());
                    textShareIntent.putExtra("sms_body", report.getMessageBody());
                    // The URI is parsed back from its own string, which gives an equal Uri.
                    Uri messageFileUri = Uri.parse(path.toString());
                    textShareIntent.putExtra(Intent.EXTRA_STREAM, messageFileUri);
                    // If no installed app handles the intent, nothing is sent and nothing is
                    // shown.
                    if (textShareIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(textShareIntent);
                    }
                }
                if ( forVar == ShareOption.WHATSAPP ) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, path);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, report.getMessageBody());
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Equitrace Data Export");
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    shareIntent.setType("application/pdf");
                    startActivity(Intent.createChooser(shareIntent, "Share"));
                }
            });
        }
    }

    /**
     * Printing uses a separate WebView, and the job is only created in onPageFinished, after the
     * page has loaded. The one-element array lets the callback clear its reference to that
     * WebView.
     */
    private void doWebViewPrint(String html) {
        // Create a WebView object specifically for printing
        final WebView[] webView = { new WebView(this) };
        webView[0].setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the print WebView load any link itself.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                createWebPrintJob(view);
                webView[0] = null;
            }
        });
        // Generate an HTML document on the fly:
        webView[0].loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null);
        // From here on, mWebView refers to the print WebView and no longer to the one in the
        // layout.
        mWebView = webView[0];
    }



    private void createWebPrintJob(WebView webView) {
        PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);
        // For example, an app name of "EquiTrace" gives the job name "EquiTrace Document".
        String jobName = getString(R.string.app_name) + " Document";
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);
        // Default print attributes leave paper size and other settings to the system print dialog.
        printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
    }

    /**
     * Writes csv to the cache directory as "<title>.csv", so a title of "Report" gives
     * "<cacheDir>/Report.csv". FileWriter replaces any existing file with that name. Returns null
     * on any failure.
     */
    private File createCSVFile(String title, String csv) {
        File newFile = null;
        try {
            FileWriter writer = null;
            try {
                newFile = new File(getCacheDir() + File.separator + title + ".csv");
                writer = new FileWriter(newFile);
                writer.write(csv);
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
                // Closes the writer after a failed write. If close throws as well, the outer catch
                // also returns null.
                if (writer != null) {
                    writer.close();
                }
                return null;
            }
            return newFile;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Dereferences startDate and endDate, so it is only reached for a TreatmentReport, whose dates
     * are set in onCreate.
     */
    public void exportTreatmentRecords() {
        Intent intent = new Intent(this, MedicationRecordActivity.class);
        intent.putExtra(START_DATE, startDate.getTime());
        intent.putExtra(END_DATE, endDate.getTime());
        startActivity(intent);
    }


    /**
     * Safe to call repeatedly, because it does nothing once mDialog is null.
     */
    private void cancelProgressDialog()
    {
        if (mDialog != null)
        {
            mDialog.cancel();
            mDialog = null;
        }
    }


    /**
     * Any dialog already showing is replaced. The new one can't be dismissed by the user and stays
     * until onPageFinished calls cancelProgressDialog.
     */
    private void showPleaseWait(boolean isCompetitionReport) {
        if (mDialog != null) {
            cancelProgressDialog();
        }
        mDialog = new ProgressDialog(this);
        mDialog.setMessage(getString(isCompetitionReport ? R.string.generating_report_may_take_a_moment : R.string.generating_report));
        mDialog.setCancelable(false);
        mDialog.show();
    }
}
