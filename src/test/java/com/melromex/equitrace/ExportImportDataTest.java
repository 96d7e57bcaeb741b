package com.melromex.equitrace;

import static com.melromex.equitrace.FarmMembershipTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;

/**
 * Scans and notes of a date range exported as CSV files attached to an email, and horses imported
 * from a CSV file in Dropbox (the stand-in server's /dropbox/) through the preview.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportImportDataTest {

    /**
     * One microchip shared by the horse, its scans and its notes, so every exported row joins to
     * the same horse's name, sire and dam.
     */
    private static final String CHIP = "985121045296938";
    private FarmFixture.Account olive;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        olive = FarmFixture.createFarm(FarmFixture.uniqueFarm("Oak"), "Olive", "oak-pass");
        // Signs in as owner with user type 1; signIn also resets the app's singletons, so each
        // test starts with empty databases.
        FarmFixture.signIn(olive, true, 1);
        // With this token set, the import screen sees a Dropbox account; the last test clears it
        // to reach the sign-in path.
        System.setProperty(DropboxSignInStandIn.TOKEN_PROPERTY, "stand-in-token");
    }

    @After
    public void tearDown() {
        // Cleared so the property, which is JVM-wide, does not carry over into later tests in the
        // same sandbox.
        System.clearProperty(DropboxSignInStandIn.TOKEN_PROPERTY);
    }

    @Test
    public void scansAndNotesOfTheLastWeekAreEmailedAsCsv() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("NoSplash", true))
                .setup().get();
        // Waits for the startup horse sync, so the horse, scans and notes added below are written
        // after it has run.
        FarmFixture.await("first sync", 15000, () -> HorseDB.getInstance().lastSyncTs() > 0);
        // Times are in seconds, as the records store them; day is 86400 s.
        long now = System.currentTimeMillis() / 1000;
        long day = 86400;
        HorseDB.getInstance().addToLocalDB(new Horse(CHIP, "", "", "Bluebell", "B1", 2015, 3, 1, "Bay", "F", "Storm",
                "Breeze", "Thoroughbred", 0, now, false, olive.farm, "", "", 0, 0));
        // Two days old, so it falls inside the export's range; the 37.9 scan at twenty days lies
        // outside it, which is why the CSV has one data row.
        ScanDB.getInstance().addNewScanToLocalDB(app, new Scan(CHIP, 0, 0, olive.name, now - 2 * day, false, 38.4));
        ScanDB.getInstance().addNewScanToLocalDB(app, new Scan(CHIP, 0, 0, olive.name, now - 20 * day, false, 37.9));
        // Two notes kept on the server only (synced, then the phone's notes wiped): the export fetches them.
        NotesDB.getInstance().addToLocalDB(app, new Note(CHIP, "Wormed, \"Equest\"", olive.name, now - 3 * day, false, 0, 0,
                "", 0, 0), 0);
        // Thirty days old, so the export must leave it out: only the three-day note is expected.
        NotesDB.getInstance().addToLocalDB(app, new Note(CHIP, "Old note", olive.name, now - 30 * day, false, 0, 0, "", 0, 0), 0);
        // Both notes go to the server; once none is unsynced the local notes are wiped, so the
        // export can only get them from the server.
        NotesDB.getInstance().syncAllNotesForHorse(CHIP);
        FarmFixture.await("notes up", 15000, () -> NotesDB.getInstance().numberUnSyncedRecords() == 0);
        NotesDB.getInstance().clearAndAddNewDatabase(app);
        assertTrue(NotesDB.getInstance().getNotes(CHIP, 10).isEmpty());

        // Opens the export screen through the main screen's button; next picks up the intent it
        // started.
        main.exportDataPressed(null);
        ExportDataActivity export = Robolectric.buildActivity(ExportDataActivity.class, next(main, ExportDataActivity.class))
                .setup().get();

        export.exportScansByEmail(null);
        String scans = attachment(awaitMail(export));
        // Expects two lines: the header and the single in-range scan. Sex "F" is written out as
        // "Mare".
        String[] rows = scans.split("\n");
        assertEquals(2, rows.length);
        assertTrue(rows[0], rows[0].startsWith("Microchip,Name,Sire,Mare,Sex,Year of birth,Temperature"));
        assertTrue(rows[1], rows[1].startsWith(CHIP + ",Bluebell,Storm,Breeze,Mare,2015,38.4,"));

        export.exportNotesByEmail(null);
        Intent mail = awaitMail(export);
        String notes = attachment(mail);
        assertEquals(notes, 2, notes.split("\n").length);
        // The note text holds a comma and quotes, so its CSV field begins with a quote.
        assertTrue(notes, notes.split("\n")[1].startsWith(CHIP + ",Bluebell,Storm,Breeze,Mare,2015,\"Wormed"));
        // The stored seconds are multiplied by 1000 for Date; the row must end with the date and
        // time in the device's own formats.
        Date noted = new Date((now - 3 * day) * 1000);
        assertTrue(notes, notes.split("\n")[1].endsWith("," + android.text.format.DateFormat.getDateFormat(export)
                .format(noted) + "," + android.text.format.DateFormat.getTimeFormat(export).format(noted)));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).length() > 0);
    }

    @Test
    public void aStartDateAfterTheEndDateIsRefused() {
        ExportDataActivity export = Robolectric.buildActivity(ExportDataActivity.class).setup().get();
        Calendar tomorrow = Calendar.getInstance();
        // A start date of tomorrow, which the refusal below relies on being after the end date.
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        export.setStartDate(null);
        DatePickerDialog picker = (DatePickerDialog) FarmFixture.latestDialog();
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the picker's callback so the start-date button shows the chosen date before it is
        // checked.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(android.text.format.DateFormat.getDateFormat(export).format(tomorrow.getTime()),
                ((TextView) export.findViewById(R.id.buttonStartDate)).getText().toString());

        export.exportScansByEmail(null);
        // Refused with an alert, and no mail app is started.
        assertEquals(export.getString(R.string.start_must_after_end), FarmFixture.dialogMessage());
        assertNull(shadowOf(export).getNextStartedActivity());
    }

    @Test
    public void horsesAreImportedFromACsvFileInDropbox() throws Exception {
        ConfigMenuActivity menu = Robolectric.buildActivity(ConfigMenuActivity.class).setup().get();
        menu.importDataPressed(null);
        ImportDataActivity importScreen = Robolectric.buildActivity(ImportDataActivity.class,
                next(menu, ImportDataActivity.class)).setup().get();
        TextView name = importScreen.findViewById(R.id.name_text);
        FarmFixture.await("Dropbox account", 10000, () -> name.getText().toString().equals("Farm Office"));
        assertEquals("office@farm.example", ((TextView) importScreen.findViewById(R.id.email_text)).getText().toString());

        importScreen.dropboxClicked(null);
        FilesActivity files = Robolectric.buildActivity(FilesActivity.class, next(importScreen, FilesActivity.class))
                .setup().get();
        RecyclerView list = files.findViewById(R.id.files_list);
        // The root holds one folder and two files.
        FarmFixture.await("root listed", 10000, () -> list.getAdapter().getItemCount() == 3);
        // Folders first, then files by name.
        assertEquals("Yard B", rowText(list, 0));
        assertEquals("horses.csv", rowText(list, 1));
        assertEquals("stable.png", rowText(list, 2));
        // An image shows its Dropbox thumbnail (FileThumbnailRequestHandler through Picasso).
        android.widget.ImageView image = row(list, 2).findViewById(R.id.file_image);
        FarmFixture.await("thumbnail", 10000, () -> String.valueOf(image.getDrawable()).contains("PicassoDrawable"));

        // Into the folder and back up.
        row(list, 0).performClick();
        // The folder holds one entry, and its path is shown in lower case.
        FarmFixture.await("folder listed", 10000, () -> list.getAdapter().getItemCount() == 1);
        assertEquals("/yard b", ((TextView) files.findViewById(R.id.files_path_text)).getText().toString());
        // Back goes up one folder rather than closing the screen.
        files.onBackPressed();
        FarmFixture.await("root again", 10000, () -> list.getAdapter().getItemCount() == 3);

        row(list, 1).performClick();
        // Tapping the CSV file opens the preview with the file's path.
        Intent previewIntent = awaitStarted(files, CsvPreviewActivity.class);
        assertTrue(previewIntent.getStringExtra("filepath").endsWith("horses.csv"));
        CsvPreviewActivity preview = Robolectric.buildActivity(CsvPreviewActivity.class, previewIntent).setup().get();
        // The row with a 14-digit chip is flagged.
        assertEquals("There are 1 rows in the import that appear to have errors. Please review the highlighted rows.",
                FarmFixture.dialogMessage());
        ListView rows = preview.findViewById(R.id.list);
        // All three rows are listed, the flagged one included.
        assertEquals(3, rows.getAdapter().getCount());
        // The phone is set to the US, so the colour reads "Color".
        TextView row = rows.getAdapter().getView(0, null, rows).findViewById(R.id.text1);
        assertTrue(row.getText().toString(), row.getText().toString().contains("  Color: "));

        preview.importClicked(null);
        // All three rows are imported, the flagged one too, each into the signed-in farm.
        assertEquals(preview.getString(R.string.horses_imported, 3), FarmFixture.dialogMessage());
        Horse maple = HorseDB.getInstance().getHorse("985121045296901");
        assertEquals("Maple Leaf", maple.getName());
        assertEquals("F", maple.getSex());
        assertEquals(2016, maple.getYear());
        assertEquals(olive.farm, maple.getFarm());
        assertEquals("Hazel Nut", HorseDB.getInstance().getHorse("985121045296902").getName());
        // Confirming the result alert closes the preview.
        FarmFixture.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(preview.isFinishing());

        // The farm's horses, mailed from the menu: the mail names the farm.
        AppJourney.click(menu, "Export horses");
        assertEquals("Attached is the CSV of all horses in the farm " + olive.farm + ".", awaitMail(menu).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutADropboxAccountTheImportAsksToSignIn() {
        // Cleared before the screen is built, so it finds no account.
        System.clearProperty(DropboxSignInStandIn.TOKEN_PROPERTY);
        ImportDataActivity importScreen = Robolectric.buildActivity(ImportDataActivity.class).setup().get();
        importScreen.dropboxClicked(null);
        Intent signIn = shadowOf(importScreen).getNextStartedActivity();
        assertNotNull(signIn);
        // String.valueOf turns a null component into "null", so an implicit intent also passes.
        assertFalse(FilesActivity.class.getName().equals(String.valueOf(signIn.getComponent())));
    }

    /** The next email the app hands to a mail app (other screens it opened meanwhile are skipped). */
    private static Intent awaitMail(android.app.Activity from) {
        // A one-element array lets the lambda hand back the intent it finds.
        Intent[] mail = new Intent[1];
        FarmFixture.await("mail", 15000, () -> {
            Intent i;
            // Consumes started intents until one is a send; other screens are dropped, and the
            // loop stops at the first mail so later intents stay queued.
            while (mail[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null) {
                if (Intent.ACTION_SEND.equals(i.getAction())) {
                    mail[0] = i;
                }
            }
            return mail[0] != null;
        });
        return mail[0];
    }

    /** The attached file: a content URI of the app's file provider for a file in its cache folder. */
    private static String attachment(Intent mail) throws Exception {
        Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(Globals.FILE_PROVIDER, uri.getAuthority());
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The file name is the URI's last segment, looked up directly in the cache folder, so this
        // holds only while the provider serves files from the cache root.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), uri.getLastPathSegment());
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static Intent awaitStarted(android.app.Activity from, Class<?> wanted) {
        Intent[] found = new Intent[1];
        FarmFixture.await(wanted.getSimpleName(), 10000, () -> {
            // Intents for other classes are consumed and lost while waiting for the wanted one.
            Intent i = shadowOf(from).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(wanted.getName())) {
                found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static View row(RecyclerView list, int position) {
        // Measures and lays out the list at a fixed 1080 by 1920 so the adapter binds its rows;
        // without a layout, findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(RecyclerView list, int position) {
        // The row's file name, as the list shows it.
        return ((TextView) row(list, position).findViewById(R.id.file_name_text)).getText().toString();
    }
}
