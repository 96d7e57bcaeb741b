/*
 * Tests the data screen's reports by driving real activities under Robolectric. Each test builds
 * `MainActivity` or `ViewDataActivity`, presses a button, and takes the intent that was started
 * from the activity's shadow queue. It then builds the `WebViewDataActivity` from that intent and
 * waits until the viewer's `WebView` has loaded the report HTML. The `WebView` client callbacks
 * are invoked by hand, and shared files are read back from the cache folder. `setUp` starts
 * `StandIns` and signs a newly created farm account in before each test, and the tests rely on
 * that sign-in.
 */
package com.melromex.equitrace;

import static com.melromex.equitrace.FarmMembershipTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.melromex.equitrace.view_data.WebViewDataActivity;
import com.melromex.equitrace.view_data.reports.ReportType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

/**
 * The data screen opens each report in the report viewer, which shares it as CSV or PDF or prints it.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewDataReportsTest {

    /**
     * The horse's microchip, expected again in the page, in the first CSV data row and in the
     * details link's extra.
     */
    private static final String CHIP = "985121045296938";
    /**
     * Its farm owns the test horse and its name is recorded on the scan.
     */
    private FarmFixture.Account olive;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        olive = FarmFixture.createFarm(FarmFixture.uniqueFarm("Oak"), "Olive", "oak-pass");
        FarmFixture.signIn(olive, true, 1);
    }

    @Test
    public void theScansReportIsShownAndSharedAsCsvAndPdf() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // `NoSplash` is set so the main screen is built directly, ready for `viewDataPressed`.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("NoSplash", true))
                .setup().get();
        long now = System.currentTimeMillis() / 1000;
        HorseDB.getInstance().addToLocalDB(new Horse(CHIP, "", "", "Bluebell", "B1", 2015, 3, 1, "Bay", "F", "Storm",
                "Breeze", "Thoroughbred", 0, now, false, olive.farm, "", "", 0, 0));
        // A scan dated two days back with temperature 38.4, which must appear in both the page and
        // the CSV.
        ScanDB.getInstance().addNewScanToLocalDB(app, new Scan(CHIP, 0, 0, olive.name, now - 2 * 86400, false, 38.4));

        main.viewDataPressed(null);
        ViewDataActivity data = Robolectric.buildActivity(ViewDataActivity.class, next(main, ViewDataActivity.class))
                .setup().get();
        data.findViewById(R.id.buttonScans).performClick();
        Intent reportIntent = next(data, WebViewDataActivity.class);
        // A default of -1 makes a missing `report` extra fail instead of matching ordinal 0.
        assertEquals(ReportType.SCANS.ordinal(), reportIntent.getIntExtra("report", -1));
        WebViewDataActivity viewer = Robolectric.buildActivity(WebViewDataActivity.class, reportIntent).setup().get();
        String html = shownHtml(viewer);
        assertTrue(html, html.contains(">Bluebell</a>") && html.contains("38.4") && html.contains(CHIP));
        // The page has rendered: the wait dialog goes; a horse's name opens its details.
        WebView web = viewer.findViewById(R.id.webViewId);
        // The wait dialog is private, so reflection reads it. It must still be showing before the
        // finished-page callback dismisses it.
        java.lang.reflect.Field wait = WebViewDataActivity.class.getDeclaredField("mDialog");
        wait.setAccessible(true);
        android.app.Dialog progress = (android.app.Dialog) wait.get(viewer);
        assertTrue(progress.isShowing());
        // Robolectric renders nothing: the page is reported finished as the WebView would.
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        assertTrue(!progress.isShowing());
        // A link made of the microchip prefix plus `CHIP` is intercepted and must open the horse's
        // details for that chip.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, WebViewDataActivity.EQUITRACE_MICROCHIP_COM + CHIP);
        assertEquals(CHIP, next(viewer, HorseDetailsActivity.class).getStringExtra("microchip"));

        share(viewer, R.string.share_csv);
        Intent csvShare = chosen(viewer);
        assertEquals("text/csv", csvShare.getType());
        String csv = read(csvShare);
        // Row 0 is the header. Row 1 shows the horse's sex `F` written as `Mare`, followed by year
        // of birth and the 38.4 temperature.
        String[] rows = csv.split("\n");
        assertTrue(rows[0], rows[0].startsWith("Microchip,Name,Sire,Mare,Sex,Year of birth,Temperature (°"));
        assertTrue(rows[1], rows[1].startsWith(CHIP + ",Bluebell,Storm,Breeze,Mare,2015,38.4,"));

        share(viewer, R.string.share_pdf);
        Intent pdfShare = chosen(viewer);
        assertEquals("application/pdf", pdfShare.getType());
        // A PDF file begins with the `%PDF` marker, so this checks that a real PDF was written.
        assertTrue(read(pdfShare).startsWith("%PDF"));

        // Direct print lays the report out in a print WebView and, once it has loaded, hands it to the print
        // service.
        share(viewer, R.string.direct_print);
        // After direct print, `mWebView` holds a second `WebView` separate from the visible one,
        // loaded with the same HTML.
        java.lang.reflect.Field field = WebViewDataActivity.class.getDeclaredField("mWebView");
        field.setAccessible(true);
        WebView printView = (WebView) field.get(viewer);
        assertTrue(printView != viewer.findViewById(R.id.webViewId));
        assertEquals(html, shadowOf(printView).getLastLoadDataWithBaseURL().data);
        // The load is reported finished by hand because Robolectric renders nothing. Only the
        // presence of the print service is checked afterwards.
        shadowOf(printView).getWebViewClient().onPageFinished(printView, "about:blank");
        android.print.PrintManager printManager = (android.print.PrintManager) viewer.getSystemService(Context.PRINT_SERVICE);
        assertNotNull(printManager);
    }

    @Test
    public void everyOtherReportOpensInTheViewer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("NoSplash", true))
                .setup().get();
        // The competition rule the app asks for at its first start (CompetitionWithdrawalActivity).
        UserDetails.getInstance().setDefaultRule(Rule.FEI);
        // Saved before the data screen is built, so that screen reads the FEI rule.
        UserDetails.getInstance().saveData();
        main.viewDataPressed(null);
        ViewDataActivity data = Robolectric.buildActivity(ViewDataActivity.class, next(main, ViewDataActivity.class))
                .setup().get();
        Object[][] reports = {
                {R.id.buttonNotes, ReportType.NOTES}, {R.id.buttonTreatmentRecords, ReportType.TREATMENTS},
                {R.id.buttonStallAndFieldHistory, ReportType.STALLS}, {R.id.buttonReproductionNotes, ReportType.REPRO},
                {R.id.buttonCompetitionSuggestions, ReportType.COMPETITION}};
        for (Object[] r : reports) {
            View button = data.findViewById((Integer) r[0]);
            assertEquals(View.VISIBLE, button.getVisibility());
            button.performClick();
            // A one-slot array lets the await lambda store the intent it finds.
            Intent[] started = new Intent[1];
            // Notes are fetched from the server first.
            FarmFixture.await(r[1] + " report", 10000, () -> (started[0] = nextOf(data, WebViewDataActivity.class)) != null);
            assertEquals(((ReportType) r[1]).ordinal(), started[0].getIntExtra("report", -1));
            WebViewDataActivity viewer = Robolectric.buildActivity(WebViewDataActivity.class, started[0]).setup().get();
            // Uppercasing matches the table tag in either case.
            assertTrue(shownHtml(viewer).toUpperCase().contains("<TABLE"));
            if (r[1] == ReportType.TREATMENTS) {
                // The treatment report prints through the medication record screen, for the same days.
                viewer.findViewById(R.id.print_button).performClick();
                Intent record = next(viewer, MedicationRecordActivity.class);
                // The two defaults differ (0 and 1), so the check fails if either intent lacks its
                // start date.
                assertEquals(started[0].getLongExtra("startLong", 0), record.getLongExtra(WebViewDataActivity.START_DATE, 1));
            }
        }
    }

    @Test
    public void aStartDateAfterTheEndDateOpensNoReport() {
        ViewDataActivity data = Robolectric.buildActivity(ViewDataActivity.class).setup().get();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        data.findViewById(R.id.buttonStartDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) FarmFixture.latestDialog();
        // The start date is set to tomorrow, which puts it after the screen's end date.
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs queued main-thread work so the picked date takes effect before the scans button is
        // pressed.
        ShadowLooper.idleMainLooper();
        data.findViewById(R.id.buttonScans).performClick();
        // A non-empty dialog message shows the date error was reported.
        assertTrue(FarmFixture.dialogMessage().length() > 0);
        assertEquals(null, nextOf(data, WebViewDataActivity.class));
    }

    private static Intent nextOf(Activity from, Class<?> wanted) {
        Intent i;
        // Each started intent passed over is consumed, including ones for other screens. Null
        // means the queue ran dry without a match.
        while ((i = shadowOf(from).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(wanted.getName())) {
                return i;
            }
        }
        return null;
    }

    /** The page the report viewer loaded once its report was generated. */
    private static String shownHtml(WebViewDataActivity viewer) {
        WebView web = viewer.findViewById(R.id.webViewId);
        // Waits up to 15 seconds, because report generation finishes asynchronously before the
        // data is loaded.
        FarmFixture.await("report page", 15000, () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** Print button, then the share popup's button with this text. */
    private static void share(WebViewDataActivity viewer, int text) {
        // The print button opens a popup whose buttons are told apart only by their text.
        viewer.findViewById(R.id.print_button).performClick();
        android.app.Dialog popup = FarmFixture.latestDialog();
        Button choice = find(popup.getWindow().getDecorView(), viewer.getString(text));
        assertNotNull(viewer.getString(text), choice);
        choice.performClick();
    }

    /**
     * Depth-first search that returns the first `Button` whose text equals `text` exactly, or null
     * if there is none.
     */
    private static Button find(View v, String text) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(text)) {
            return (Button) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = find(((ViewGroup) v).getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /** The share the user is asked to choose an app for. */
    private static Intent chosen(Activity from) {
        Intent[] found = new Intent[1];
        FarmFixture.await("share chooser", 15000, () -> {
            Intent i;
            // Intents that are not choosers are discarded. The loop stops as soon as a chooser's
            // wrapped intent has been found.
            while (found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null) {
                if (Intent.ACTION_CHOOSER.equals(i.getAction())) {
                    found[0] = i.getParcelableExtra(Intent.EXTRA_INTENT);
                }
            }
            return found[0] != null;
        });
        // The chooser must wrap a send intent, whose type and stream the callers check.
        assertEquals(Intent.ACTION_SEND, found[0].getAction());
        return found[0];
    }

    /** The shared file, a content URI of the app's provider for a file in its cache folder. */
    private static String read(Intent share) throws Exception {
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Globals.FILE_PROVIDER, uri.getAuthority());
        // The file is looked up in the cache folder by the URI's last path segment, so the
        // provider's URI must end in the bare file name.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), uri.getLastPathSegment());
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
