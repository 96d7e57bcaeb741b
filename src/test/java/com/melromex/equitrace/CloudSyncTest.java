/*
 * Tests syncing between two installs of one farm, and the reset screen, under Robolectric. setUp
 * creates a farm account and signs in. Tests then seed local rows through the DB singletons,
 * trigger syncs through MainActivity, pull-to-refresh or direct sync calls, and poll with
 * FarmFixture.await for up to 15000 ms. A second install is simulated by wipeApp followed by
 * another sign-in. The reset screen is driven by clicking its buttons and answering the
 * confirmation dialogs with FarmFixture.answer.
 */
package com.melromex.equitrace;

import static com.melromex.equitrace.FarmFixture.answer;
import static com.melromex.equitrace.FarmMembershipTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * What one install of the app syncs up reaches another install of the same farm, and the reset screen
 * shows the unsynced counts and pulls a wiped database again.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

    /**
     * The microchip of the horse that every test seeds.
     */
    private static final String CHIP = "985121045296938";
    /**
     * The account made in setUp; its farm, name and passwordHash key the local rows and the direct
     * server posts.
     */
    private FarmFixture.Account olive;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        // The farm name is built by uniqueFarm("Oak"); signIn is later repeated with the same
        // arguments after wipeApp.
        olive = FarmFixture.createFarm(FarmFixture.uniqueFarm("Oak"), "Olive", "oak-pass");
        FarmFixture.signIn(olive, true, 1);
    }

    @Test
    public void recordsSyncedUpByOneInstallAreFoundByAnother() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The app opened on its settings menu sets its databases up for the farm (EquiTrace).
        ConfigMenuActivity menu = Robolectric.buildActivity(ConfigMenuActivity.class).setup().get();
        // Seconds since the epoch; the weight, note and scan are stamped 60, 30 and 10 seconds
        // before it.
        long now = System.currentTimeMillis() / 1000;

        // First install: a horse with a weight, a note and a scan, kept on the phone only so far.
        HorseDB.getInstance().addToLocalDB(new Horse(CHIP, "", "", "Bluebell", "B1", 2015, 3, 1, "Bay", "F", "Storm",
                "Breeze", "Thoroughbred", 0, now, false, olive.farm, "", "", 0, 0));
        WeightDB.getInstance().addNewWeightToLocalDB(app, new Weight(CHIP, olive.name, now - 60, false, 512.5, 0,
                Weight.WeightUnits.KGS, now - 60));
        NotesDB.getInstance().addToLocalDB(app, new Note(CHIP, "Shod all round", olive.name, now - 30, false, 0, 0, "", 0, 0), 0);
        ScanDB.getInstance().addNewScanToLocalDB(app, new Scan(CHIP, 0, 0, olive.name, now - 10, false, 38.2));

        // resetDatabases starts the reset screen; next returns that intent so the screen can be
        // built from it twice.
        menu.resetDatabases(null);
        Intent resetIntent = next(menu, ResetDBsActivity.class);
        ResetDBsActivity reset = Robolectric.buildActivity(ResetDBsActivity.class, resetIntent).setup().get();
        // Each button's label reads its table's unsynced count, which is one each for horses,
        // weights, notes and scans here.
        assertEquals(app.getString(R.string.horses_x_unsynced, 1), text(reset, R.id.sync_horses_button));
        assertEquals(app.getString(R.string.weights_x_unsynced, 1), text(reset, R.id.sync_weights_button));
        assertEquals(app.getString(R.string.notes_x_unsynced, 1), text(reset, R.id.sync_notes_button));
        assertEquals(app.getString(R.string.scans_x_unsynced, 1), text(reset, R.id.sync_scans_button));

        // Opening the app and pulling its list down syncs them up (the notes when the horse's screen opens).
        FarmFixture.pullToRefresh(startMain());
        NotesDB.getInstance().syncAllNotesForHorse(CHIP);
        // The wait ends only when all four unsynced counts reach zero.
        FarmFixture.await("all synced", 15000, () -> HorseDB.getInstance().numberUnSyncedRecords(olive.farm) == 0
                && WeightDB.getInstance().numberUnSyncedRecords() == 0 && NotesDB.getInstance().numberUnSyncedRecords() == 0
                && ScanDB.getInstance().numberUnSyncedRecords() == 0);
        // Rebuilt from the same intent, so its buttons show the counts after the sync.
        reset = Robolectric.buildActivity(ResetDBsActivity.class, resetIntent).setup().get();
        assertEquals(app.getString(R.string.horses_all_synced), text(reset, R.id.sync_horses_button));
        assertEquals(app.getString(R.string.scans_all_synced), text(reset, R.id.sync_scans_button));

        // Second install of the same farm: nothing on the phone but the sign-in.
        wipeApp();
        FarmFixture.signIn(olive, true, 1);
        // Right after the wipe, a HorseDB made from the context and preferences lacks the horse,
        // so anything found later came from the server.
        assertEquals(null, HorseDB.getInstance(app, PreferenceManager.getDefaultSharedPreferences(app)).getHorse(CHIP));
        MainActivity second = startMain();
        // Starting the main screen pulls the farm's horses, and the wait ends when this horse
        // arrives.
        FarmFixture.await("horse pulled", 15000, () -> HorseDB.getInstance().getHorse(CHIP) != null);
        Horse horse = HorseDB.getInstance().getHorse(CHIP);
        assertEquals("Bluebell", horse.getName());
        assertEquals("Storm", horse.getSire());

        // Weights come with the start's sync, scans with the next horse sync (the user pulls the list down),
        // notes when the horse's screen opens. The horse screen loads a horse's weights and scans.
        FarmFixture.pullToRefresh(second);
        NotesDB.getInstance().syncAllNotesForHorse(CHIP);
        FarmFixture.await("records pulled", 15000, () -> {
            // The horse's weights and scans are reloaded on each poll, because getWeights and
            // getScans read what initializeForHorse loaded.
            WeightDB.getInstance().initializeForHorse(CHIP);
            ScanDB.getInstance().initializeForHorse(CHIP);
            return !NotesDB.getInstance().getNotes(CHIP, 10).isEmpty() && !ScanDB.getInstance().getScans(10).isEmpty()
                    && !WeightDB.getInstance().getWeights(10).isEmpty();
        });
        assertEquals("Shod all round", NotesDB.getInstance().getNotes(CHIP, 10).get(0).getNote());
        // A tolerance of 0.01 compares the double weight.
        assertEquals(512.5, WeightDB.getInstance().getWeights(10).get(0).getWeight(), 0.01);
        assertEquals(CHIP, ScanDB.getInstance().getScans(10).get(0).getMicrochip());
    }

    @Test
    public void resetWipesTheHorsesAndPullsThemAgain() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // wakeOnSettings also lets 2100 ms pass, so the sync below is not skipped as too soon.
        wakeOnSettings();
        long now = System.currentTimeMillis() / 1000;
        HorseDB.getInstance().addToLocalDB(new Horse(CHIP, "", "", "Bluebell", "", 2015, 3, 1, "Bay", "F", "", "", "",
                0, now, false, olive.farm, "", "", 0, 0));
        HorseDB.getInstance().addToLocalDB(new Horse("985121045296939", "", "", "Dobbin", "", 2012, 1, 1, "Grey", "G", "",
                "", "", 0, now, false, olive.farm, "", "", 0, 0));
        // Both horses are pushed, so the server holds two for the reset to pull back.
        HorseDB.getInstance().syncHorses(null);
        FarmFixture.await("horses up", 15000, () -> HorseDB.getInstance().numberUnSyncedRecords(olive.farm) == 0);
        // HorseDB skips a sync started within 2 s of the previous one.
        FarmFixture.letTimePass(2100);

        ResetDBsActivity reset = Robolectric.buildActivity(ResetDBsActivity.class).setup().get();
        reset.findViewById(R.id.sync_horses_button).performClick();
        // The first click only asks for confirmation; nothing is wiped yet.
        assertEquals(app.getString(R.string.this_will_delete_all_horses_reset_db), FarmFixture.dialogMessage());
        // Cancel keeps the horses.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(HorseDB.getInstance().getHorse(CHIP));

        reset.findViewById(R.id.sync_horses_button).performClick();
        // Confirming wipes the local horses and pulls them again; the done dialog reports a total
        // of 2 received.
        answer(DialogInterface.BUTTON_POSITIVE);
        String done = app.getString(R.string.your_horses_have_been_synced_total_received, 2);
        FarmFixture.awaitDialog(done, 15000);
        // The second horse is present locally again, so it came back from the server.
        assertEquals("Dobbin", HorseDB.getInstance().getHorse("985121045296939").getName());
        assertEquals(app.getString(R.string.horses_all_synced), text(reset, R.id.sync_horses_button));
    }

    @Test
    public void resetWipesTheScansAndTemperaturesAndPullsThemAgain() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        wakeOnSettings();
        long now = System.currentTimeMillis() / 1000;
        Horse bluebell = new Horse(CHIP, "", "", "Bluebell", "", 2015, 3, 1, "Bay", "F", "", "", "", 0, now, false,
                olive.farm, "", "", 0, 0);
        HorseDB.getInstance().addToLocalDB(bluebell);
        ScanDB.getInstance().addNewScanToLocalDB(app, new Scan(CHIP, 0, 0, olive.name, now - 10, false, 38.2));
        ScanDB.getInstance().addTemperatureToLocalDB(new TempEntry(CHIP, olive.name, now - 20, false, 38.4,
                TempEntry.TempUnits.CELSIUS, now - 20, true, 9, "UTC", now - 20, "", 0, ""));
        ScanDB.getInstance().syncScans(null);
        FarmFixture.await("scans up", 15000, () -> ScanDB.getInstance().numberUnSyncedRecords() == 0);
        // A later sync asks for temperatures from after this one.
        long tempsFrom = ScanDB.getInstance().lastTempSyncTs();
        // Sleeps just over a second, so the later sync's mark can be greater than the first.
        Thread.sleep(1100);
        ScanDB.getInstance().syncScans(null);
        // The mark moving proves the later sync asked only from after the first.
        FarmFixture.await("later sync", 15000, () -> ScanDB.getInstance().lastTempSyncTs() > tempsFrom);

        ResetDBsActivity reset = Robolectric.buildActivity(ResetDBsActivity.class).setup().get();
        reset.findViewById(R.id.sync_scans_button).performClick();
        // Confirming the scans reset wipes scans and temperatures together, then pulls them.
        answer(DialogInterface.BUTTON_POSITIVE);
        FarmFixture.awaitDialog(app.getString(R.string.your_scans_has_been_synced), 15000);
        ScanDB.getInstance().initializeForHorse(CHIP);
        // One scan and one temperature come back, so the reset pulled from the start rather than
        // from the moved mark.
        assertEquals(1, ScanDB.getInstance().getScans(10).size());
        assertEquals(1, ScanDB.getInstance().getAllTempScansForHorse(bluebell).size());
    }

    /**
     * The server acknowledges each scan of a sync by id and microchip, in the order sent (newest first);
     * each of a horse's scans keeps the id given for it, and older synced scans keep theirs.
     */
    @Test
    public void eachScanOfAHorseKeepsTheIdTheServerGaveIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        wakeOnSettings();
        long now = System.currentTimeMillis() / 1000;
        HorseDB.getInstance().addToLocalDB(new Horse(CHIP, "", "", "Bluebell", "", 2015, 3, 1, "Bay", "F", "", "", "",
                0, now, false, olive.farm, "", "", 0, 0));
        ScanDB scans = ScanDB.getInstance();
        scans.addNewScanToLocalDB(app, new Scan(CHIP, 0, 0, olive.name, now - 30, false, 38.2));
        scans.syncScans(null);
        // requiresSync turning false marks the sync as done.
        FarmFixture.await("first scan up", 15000, () -> !scans.requiresSync(app));
        long firstId = scans.mostRecentScanIdForHorse(CHIP);
        // The first synced scan holds the highest id on the device.
        assertEquals(scans.maxScanId(app), firstId);

        scans.addNewScanToLocalDB(app, new Scan(CHIP, 0, 0, olive.name, now - 20, false, 38.3));
        scans.addNewScanToLocalDB(app, new Scan(CHIP, 0, 0, olive.name, now - 10, false, 38.4));
        // Both scans go in one sync, newest first: the now-10 scan gets firstId+1 and the now-20
        // scan firstId+2. So the horse's most recent scan holds firstId+1 while the maximum is
        // firstId+2.
        scans.syncScans(null);
        FarmFixture.await("new scans up", 15000, () -> !scans.requiresSync(app));
        assertEquals(0, scans.numberUnSyncedRecords());
        assertEquals(firstId + 2, scans.maxScanId(app));
        assertEquals(firstId + 1, scans.mostRecentScanIdForHorse(CHIP));
    }

    @Test
    public void aSyncRefusedForAWrongPasswordPullsNothing() throws Exception {
        wakeOnSettings();
        long now = System.currentTimeMillis() / 1000;
        HorseDB.getInstance().addToLocalDB(new Horse(CHIP, "", "", "Bluebell", "", 2015, 3, 1, "Bay", "F", "", "", "",
                0, now, false, olive.farm, "", "", 0, 0));
        // Stores a hash computed from a wrong password, so the server refuses the sync.
        UserDetails.getInstance().setPasswordHash(UserDetails.hashMac("not-the-password", olive.name));
        // Keeps the reset's sync from being skipped as too soon after setup.
        FarmFixture.letTimePass(2100);

        ResetDBsActivity reset = Robolectric.buildActivity(ResetDBsActivity.class).setup().get();
        reset.findViewById(R.id.sync_horses_button).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Confirming leaves a progress dialog, which closes when the refused sync returns.
        android.app.Dialog progress = FarmFixture.latestDialog();
        assertTrue(progress instanceof android.app.ProgressDialog);
        FarmFixture.await("refusal", 15000, () -> !progress.isShowing());
        // The local wipe happened and nothing came back, so the device has no horses.
        assertEquals(0, HorseDB.getInstance().getHorses().size());
        // Posting getAllHorses with the correct hash shows that the server holds no horses either.
        assertEquals(0, new org.json.JSONObject(FarmFixture.post("horse.php", "nonce=1&name=" + olive.name + "&farm="
                + olive.farm + "&password=" + olive.passwordHash + "&task=getAllHorses")).getJSONArray("horseList").length());
    }

    @Test
    public void everyOtherDatabaseIsWipedAndPulledAgain() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        wakeOnSettings();
        ResetDBsActivity reset = Robolectric.buildActivity(ResetDBsActivity.class).setup().get();
        // Each row holds the button, its confirmation message and the message shown when that
        // reset finishes.
        int[][] buttons = {
                {R.id.sync_treatments_button, R.string.this_will_delete_all_treatment_records_reset_db, R.string.treatments_synced},
                {R.id.sync_repro_button, R.string.this_will_delete_all_mare_data_reset_db, R.string.your_mare_data_has_been_synced},
                {R.id.sync_procedures_button, R.string.this_will_delete_all_procedure_records_reset_db,
                        R.string.procedures_all_synced},
                {R.id.sync_notes_button, R.string.this_will_delete_all_notes_reset_db, R.string.your_notes_has_been_synced},
                {R.id.sync_scans_button, R.string.this_will_delete_all_scans_reset_db, R.string.your_scans_has_been_synced},
                {R.id.sync_weights_button, R.string.this_will_delete_all_weights_reset_db, R.string.your_weights_has_been_synced},
                {R.id.sync_documents_button, R.string.this_will_delete_all_documents_records_reset_db,
                        R.string.your_documents_database_has_been_reset}};
        for (int[] b : buttons) {
            reset.findViewById(b[0]).performClick();
            assertEquals(app.getString(b[1]), FarmFixture.dialogMessage());
            // Confirms the wipe; the done dialog is awaited next.
            answer(DialogInterface.BUTTON_POSITIVE);
            FarmFixture.awaitDialog(app.getString(b[2]), 15000);
            // Dismisses the done dialog, so the next button's confirmation becomes the latest
            // dialog.
            answer(DialogInterface.BUTTON_POSITIVE);
        }
    }

    /**
     * Starts the main screen with the NoSplash extra, then waits until HorseDB records a sync
     * timestamp above 0, which marks the end of the first sync.
     */
    private static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("NoSplash", true))
                .setup().get();
        FarmFixture.await("first sync", 15000, () -> HorseDB.getInstance().lastSyncTs() > 0);
        return main;
    }

    /** The app woken on its settings menu: EquiTrace sets the databases up for the farm, no sync starts. */
    private static void wakeOnSettings() {
        Robolectric.buildActivity(ConfigMenuActivity.class).setup();
        // 2100 ms lies past the 2 s window in which HorseDB skips a sync.
        FarmFixture.letTimePass(2100);
    }

    /** A new install: no databases, no preferences, no singletons. */
    private static void wipeApp() {
        Application app = RuntimeEnvironment.getApplication();
        FarmFixture.resetSingletons();
        // Deletes each entry of the files directory, so the databases are gone before the next
        // sign-in.
        for (File f : app.getFilesDir().listFiles()) {
            f.delete();
        }
        // Clears both the default preferences and the MainActivity preferences file; commit writes
        // before returning.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * Reads a reset button's label, where each table shows either its unsynced count or its
     * all-synced text.
     */
    private static String text(ResetDBsActivity reset, int id) {
        return ((Button) reset.findViewById(id)).getText().toString();
    }
}
