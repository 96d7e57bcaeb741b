/*
 * Follows a scanner read from SureSense.feedMicrochip to MainActivity. A known chip opens the
 * HORSE_DETAILS fragment, and an unknown one brings a registry offer. Setup grants fine location
 * and simulates a GPS fix so scans carry coordinates. It then waits for sign-in to leave exactly
 * two demo horses and adds Bluebell and Comet locally. Tests drain the main looper after reads, or
 * poll with SignedInFarm.until where work finishes later. Results are checked in ScanDB, in the
 * farm's server tables and on AllScansActivity with its CSV.
 */
package com.melromex.equitrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melromex.scannersdk.SureSense;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Microchips read by the scanner stand-in reach the front screen (MainActivity), which shows the horse or offers
 * to add it; each scan is stored in ScanDB, synced to the backend stand-in and listed in AllScansActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanShowsHorseTest {
    /**
     * Both chips are 15 digits, and the invalid case is a 15-character chip ending in a letter.
     */
    private static final String BLUEBELL = "985000000000001";
    private static final String COMET = "985000000000002";

    /**
     * Its farm code tags every added horse, and serverTable reads back what was synced.
     */
    private SignedInFarm farm;
    /**
     * Kept so a test can pause and resume MainActivity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void signedInOnTheMainScreen() throws Exception {
        farm = SignedInFarm.start("Scan");
        // The phone has a GPS fix, which scans carry.
        shadowOf(farm.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The provider is enabled and the fix simulated before MainActivity is built, so a
        // location is already there when scans are taken.
        LocationManager locations = (LocationManager) farm.app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.2053);
        fix.setLongitude(0.1218);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(fix);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // The sign-in answer arrives; a new owner's farm gets its two demo horses.
        SignedInFarm.until(() -> HorseDB.getInstance().getHorsesSortedByName().size() == 2);
        HorseDB horses = HorseDB.getInstance();
        horses.addToLocalDB(new Horse(BLUEBELL, "", "", "Bluebell", "B1", 2015, 3, 1, "Bay", "F", "Galileo", "Rosa",
                "TB", 0, 0, false, farm.farm, "", "", 0, 0));
        horses.addToLocalDB(new Horse(COMET, "", "", "Comet", "C2", 2012, 5, 9, "Grey", "G", "Dubawi", "Alma",
                "TB", 0, 0, false, farm.farm, "", "", 0, 0));
        // Clears dialogs from start-up so shown() only finds alerts raised during the test.
        ShadowAlertDialog.reset();
    }

    @Test
    public void scannedChipsShowTheirHorseAndTheScansAreStoredListedAndSynced() throws Exception {
        // The second argument is a temperature, read back later from the stored scan as 38.2.
        SureSense.feedMicrochip(BLUEBELL, 38.2);
        ShadowLooper.idleMainLooper();
        assertEquals("Bluebell", shownHorseName());

        SureSense.feedMicrochip(COMET);
        ShadowLooper.idleMainLooper();
        assertEquals("Comet", shownHorseName());

        // A chip of letters is refused before anything is stored.
        SureSense.feedMicrochip("98500000000000X");
        ShadowLooper.idleMainLooper();
        // shown() gives null when no such alert is visible, so assertNotNull proves the refusal
        // was displayed.
        assertNotNull(shown("Microchip not valid: 98500000000000X"));

        // Each valid chip has exactly one stored scan, and Bluebell's keeps 38.2 within 0.001.
        assertEquals(1, scansOf(BLUEBELL).size());
        assertEquals(38.2, scansOf(BLUEBELL).get(0).getTemperature(), 0.001);
        assertEquals(1, scansOf(COMET).size());
        // Sync is checked on both sides. The local queue of unsynced scans must empty, then the
        // server's scans table text must contain both chips.
        SignedInFarm.until(() -> ScanDB.getInstance().getScansToSync().isEmpty());
        SignedInFarm.until(() -> serverScans().contains(BLUEBELL) && serverScans().contains(COMET));

        // All scans of the horse shown, from its details.
        detailsView().findViewById(R.id.AllScans).performClick();
        // The details button starts AllScansActivity for the horse on screen. Comet was shown
        // last, so the extra is COMET.
        Intent allScans = shadowOf(main).getNextStartedActivity();
        assertEquals(COMET, allScans.getStringExtra("microchip"));
        AllScansActivity list = Robolectric.buildActivity(AllScansActivity.class, allScans).setup().get();
        assertEquals("Comet", ((TextView) list.findViewById(R.id.HorseName)).getText().toString());
        ListView scanList = list.findViewById(R.id.scanList);
        assertEquals(1, scanList.getAdapter().getCount());
        View row = scanList.getAdapter().getView(0, null, scanList);
        assertEquals("By Rider", ((TextView) row.findViewById(R.id.scan_item_user)).getText().toString());
        // The simulated fix of 52.2053 and 0.1218 is displayed signed to three decimals as +52.205
        // and +0.122.
        assertEquals("GPS: +52.205, +0.122", ((TextView) row.findViewById(R.id.scan_item_detail)).getText().toString());

        // The e-mail action writes scans.csv to the cache directory and starts a send intent. Its
        // data row repeats the rounded coordinates with user Rider and type Scan.
        list.emailScansPressed(null);
        assertEquals(Intent.ACTION_SEND, shadowOf(list).getNextStartedActivity().getAction());
        List<String> csv = Files.readAllLines(new File(list.getCacheDir(), "scans.csv").toPath());
        assertEquals("Microchip,User,Type,Latitude,Longitude,Date", csv.get(0));
        assertTrue(csv.get(1).startsWith(COMET + ",Rider,Scan,+52.205,+0.122,"));
    }

    @Test
    public void theSameChipWithinThirtySecondsIsRecordedOnce() throws Exception {
        // Two reads of the same chip before the looper runs store one scan.
        SureSense.feedMicrochip(BLUEBELL);
        SureSense.feedMicrochip(BLUEBELL);
        ShadowLooper.idleMainLooper();
        assertEquals(1, scansOf(BLUEBELL).size());
        // Another chip restarts the window, so the first chip counts again.
        SureSense.feedMicrochip(COMET);
        // Bluebell after Comet counts as a new scan, giving two Bluebell scans in all.
        SureSense.feedMicrochip(BLUEBELL);
        ShadowLooper.idleMainLooper();
        assertEquals(1, scansOf(COMET).size());
        assertEquals(2, scansOf(BLUEBELL).size());
    }

    @Test
    public void anUnknownChipIsLookedUpThenAddedAsANewHorse() throws Exception {
        String chip = "985000000000777";
        // No looper drain here, because the offer arrives later and until polls for it.
        SureSense.feedMicrochip(chip);
        // The farm's server has no such horse: in the US the registries are offered, "No" adds it by hand.
        SignedInFarm.until(() -> shown("You scanned an unknown horse. Look it up with the Jockey Club and HISA?") != null);
        AlertDialog offer = shown("You scanned an unknown horse. Look it up with the Jockey Club and HISA?");
        // Negative skips the registries and opens the EDIT_HORSE_DETAILS form with the chip
        // already filled in.
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        Fragment edit = main.getSupportFragmentManager().findFragmentByTag("EDIT_HORSE_DETAILS");
        assertNotNull(edit);
        View form = edit.getView();
        assertEquals(chip, ((TextView) form.findViewById(R.id.MicrochipText)).getText().toString());
        ((EditText) form.findViewById(R.id.horse_name_input)).setText("Dasher");
        ((EditText) form.findViewById(R.id.dam_input)).setText("Vixen");
        Thread.sleep(2000); // typing takes a while; HorseDB skips a sync within 2 s of the sign-in's
        form.findViewById(R.id.SaveContinue).performClick();

        // Saving stores the horse locally at once. The server copy is awaited separately and
        // checked by chip key and name.
        Horse added = HorseDB.getInstance().getHorse(chip);
        assertEquals("Dasher", added.getName());
        assertEquals("Vixen", added.getDam());
        SignedInFarm.until(() -> farm.serverTable("horses").has(chip));
        assertEquals("Dasher", farm.serverTable("horses").getJSONObject(chip).getString("name"));
    }

    @Test
    public void editingAScannedHorseKeepsItsDateOfBirth() throws Exception {
        SureSense.feedMicrochip(COMET);
        ShadowLooper.idleMainLooper();
        // The Setup button inside the details fragment opens the edit form for the shown horse.
        detailsView().findViewById(R.id.Setup).performClick();
        ShadowLooper.idleMainLooper();
        View form = main.getSupportFragmentManager().findFragmentByTag("EDIT_HORSE_DETAILS").getView();
        // The birth field shows the date as Horse.dateOfBirthAsString formats it. Saving after
        // changing only the colour must keep year 2012, month 5 and day 9.
        assertEquals(Horse.dateOfBirthAsString(2012, 5, 9),
                ((TextView) form.findViewById(R.id.year_of_birth_input)).getText().toString());
        ((EditText) form.findViewById(R.id.colour_input)).setText("Dark Grey");
        form.findViewById(R.id.SaveContinue).performClick();

        Horse saved = HorseDB.getInstance().getHorse(COMET);
        assertEquals("Dark Grey", saved.getColour());
        assertEquals(2012, saved.getYear());
        assertEquals(5, saved.getMonth());
        assertEquals(9, saved.getDay());
    }

    @Test
    public void aScannedHorseThatHisaRefusesShowsCannotRaceWithTheRegistrysReason() throws Exception {
        String chip = "985141000100004";
        // This horse has a HISA id, and HISA is enabled before the scan. The cannot-race button
        // appears only once that answer arrives, and its dialog shows the reason text.
        HorseDB.getInstance().addToLocalDB(new Horse(chip, "", "", "Midnight Tally", "M4", 2021, 2, 1, "Bay", "F",
                "Tally Ho Again", "Lantern Glow", "TB", 0, 0, false, farm.farm, "H100000004", "", 1, 0));
        UserDetails.getInstance().setHisaEnabled(true);
        SureSense.feedMicrochip(chip);
        ShadowLooper.idleMainLooper();
        SignedInFarm.until(() -> detailsView().findViewById(R.id.cannot_race_button).getVisibility() == View.VISIBLE);
        detailsView().findViewById(R.id.cannot_race_button).performClick();
        ShadowLooper.idleMainLooper();
        TextView reason = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("On the veterinarians' list", reason.getText().toString());
    }

    @Test
    public void whilePausedAKnownHorseIsRecordedAndAnUnknownOneIsOfferedOnReturn() throws Exception {
        // With MainActivity paused, the known chip must still be stored, but no details fragment
        // may appear.
        controller.pause();
        SureSense.feedMicrochip(BLUEBELL);
        SureSense.feedMicrochip("985000000000555");
        ShadowLooper.idleMainLooper();
        assertEquals(1, scansOf(BLUEBELL).size());
        assertFalse(main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof HorseDetailsFragment));

        // Reset so the offer found after resume is one raised by resuming, not an earlier alert.
        ShadowAlertDialog.reset();
        controller.resume();
        ShadowLooper.idleMainLooper();
        AlertDialog offer = shown("While you were away you scanned a horse this farm does not know. Look it up and add it now?");
        assertNotNull("no offer for the parked scan", offer);
        // Accepting leads to the same Jockey Club and HISA offer that a live unknown scan gets.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Replayed as if just read: the unknown chip is looked up.
        SignedInFarm.until(() -> shown("You scanned an unknown horse. Look it up with the Jockey Club and HISA?") != null);
    }

    private String shownHorseName() {
        return ((TextView) detailsView().findViewById(R.id.HorseName)).getText().toString();
    }

    private View detailsView() {
        Fragment details = main.getSupportFragmentManager().findFragmentByTag("HORSE_DETAILS");
        // Fails with a message rather than a null pointer when no details fragment is shown.
        assertNotNull("no horse details shown", details);
        return details.getView();
    }

    /**
     * getScans is read only after initializeForHorse has selected the chip, so these two calls
     * must stay in this order.
     */
    private static List<Scan> scansOf(String chip) {
        ScanDB scans = ScanDB.getInstance();
        scans.initializeForHorse(chip);
        return scans.getScans(40);
    }

    /**
     * The whole table as JSON text, which callers search by chip with contains.
     */
    private String serverScans() {
        return farm.serverTable("scans").toString();
    }

    /** The alert showing this message, or null: other alerts (Bluetooth, e-mail reminder) may come and go. */
    private static AlertDialog shown(String message) {
        // Walks every dialog shown since the last reset, not just the latest, and compares the
        // message as a string.
        for (android.app.Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }
}
