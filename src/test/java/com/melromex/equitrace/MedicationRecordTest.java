/*
 * Drives MedicationRecordActivity under Robolectric to export one horse's treatment history. After
 * setup gives Bluebell two treatments, the export button must start a send intent for a CSV in the
 * cache directory, and the IHRB action must, after a dialog, later start one for a PDF there. A
 * horse with no treatments must start nothing and show the noRecordsFound toast instead.
 */
package com.melromex.equitrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * A horse's medication record exported as a spreadsheet (CSV) and as the IHRB book page
 * (PDF), shared by e-mail.
 */
@RunWith(RobolectricTestRunner.class)
public class MedicationRecordTest {

    /**
     * Runs before each test. It gives Bluebell two treatments at two different times, which become
     * the two data rows the CSV check expects.
     */
    @Before
    public void setUp() throws Exception {
        TreatmentFixture.setUp();
        TreatmentFixture.given(TreatmentFixture.bluebell, 2, TreatmentFixture.at(-2, 9));
        TreatmentFixture.given(TreatmentFixture.bluebell, 19, TreatmentFixture.at(-1, 9));
    }

    /**
     * Builds the activity with the intent the fixture makes for the horse and runs it through
     * setup. TreatmentFixture.idle then lets pending work settle before any click.
     */
    private static MedicationRecordActivity open(Horse horse) {
        MedicationRecordActivity screen = Robolectric.buildActivity(MedicationRecordActivity.class,
                TreatmentFixture.forHorse(MedicationRecordActivity.class, horse)).setup().get();
        TreatmentFixture.idle();
        return screen;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void recordIsSharedAsCsvAndAsPdf() throws Exception {
        MedicationRecordActivity screen = open(TreatmentFixture.bluebell);
        screen.findViewById(R.id.export_drug_records_button).performClick();
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).toString().endsWith("horse_drug_record.csv"));
        // Splitting on newline gives the header plus one line per treatment, so 3 means exactly
        // the two treatments from setUp.
        String[] lines = read(new File(screen.getCacheDir(), "horse_drug_record.csv")).split("\n");
        assertEquals(3, lines.length);
        assertTrue(lines[0].startsWith("Date,Time,Microchip,Horse"));
        // Oldest first, each with the withdrawal time under the horse's rules (TB, Kentucky).
        assertTrue(lines[1], lines[1].contains(",985121045296938,Bluebell,Sire,Dam,F,") && lines[1].contains(",Phenylbutazone,2.00 g PO,2 Days,tester,"));
        assertTrue(lines[2], lines[2].contains(",Gentamicin,15.00 ml IV,2 Days,tester,"));

        // The IHRB page for the chosen dates, as a PDF.
        screen.exportIhrbBlueBookPage(null);
        TreatmentFixture.idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent pdfMail = null;
        // Polls up to 40 rounds, each advancing the main looper 500 ms and sleeping 50 ms. That
        // gives at most 20 s of looper time and about 2 s of real time before the null check
        // fails.
        for (int i = 0; i < 40 && pdfMail == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
            pdfMail = shadowOf(screen).getNextStartedActivity();
        }
        assertNotNull(pdfMail);
        Uri pdf = pdfMail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(pdf.toString().endsWith("IHRB.pdf"));
        File file = new File(screen.getCacheDir(), "IHRB.pdf");
        // ISO-8859-1 maps each byte to one char, so binary PDF bytes read without decoding errors.
        // The %PDF header and the drug names can then be searched as text.
        String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(content.startsWith("%PDF"));
        assertTrue(content.contains("Phenylbutazone") && content.contains("Gentamicin"));
    }

    @Test
    public void horseWithoutRecordsExportsNothing() {
        MedicationRecordActivity screen = open(TreatmentFixture.nutmeg);
        screen.findViewById(R.id.export_drug_records_button).performClick();
        // A null next intent means no e-mail was offered, and the toast is the only feedback.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(screen.getString(R.string.noRecordsFound), ShadowToast.getTextOfLatestToast());
    }
}
