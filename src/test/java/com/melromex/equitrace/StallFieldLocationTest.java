/*
 * Robolectric tests of a horse's locations. Each test gets a freshly signed-up farm from
 * SignedInFarm, readies its databases and stores one horse under CHIP. Locations are saved through
 * StallFieldActivity, read back from the list adapter, from HorseDrugDB and from the server's
 * locations table, and exported as a CSV file. The last test records a scan with a simulated GPS
 * fix and follows the row's map button into MapsMarkerActivity.
 */
package com.melromex.equitrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A horse's stall, barn and field set from its details (StallFieldActivity), its past locations listed, struck
 * out and emailed as CSV, and a scan's location shown on the map stand-in (MapsMarkerActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class StallFieldLocationTest {
    /**
     * Microchip number that every lookup and every CSV row in these tests is keyed on.
     */
    private static final String CHIP = "985000000000001";

    private SignedInFarm farm;

    @Before
    public void aHorseOnTheFarm() throws Exception {
        // A new farm code is made for each test, so server rows from earlier tests never mix in.
        farm = SignedInFarm.start("Stall");
        farm.databasesReady();
        // Horse named Bluebell, sire Galileo, dam Rosa, sex F; the birth values 2015, 3, 1 appear
        // in the CSV as 3/1/15.
        HorseDB.getInstance().addToLocalDB(new Horse(CHIP, "", "", "Bluebell", "B1", 2015, 3, 1, "Bay", "F",
                "Galileo", "Rosa", "TB", 0, 0, false, farm.farm, "", "", 0, 0));
    }

    @Test
    public void locationsAreSetListedStruckOutEmailedAndSynced() throws Exception {
        HorseDetailsActivity details = Robolectric.buildActivity(HorseDetailsActivity.class,
                new Intent(farm.app, HorseDetailsActivity.class).putExtra("microchip", CHIP)).setup().get();
        // Tapping the location on the details screen must start StallFieldActivity; the test then
        // opens that activity from the captured intent.
        details.findViewById(R.id.HorseLocation).performClick();
        Intent opened = shadowOf(details).getNextStartedActivity();
        assertEquals(StallFieldActivity.class.getName(), opened.getComponent().getClassName());

        StallFieldActivity stall = Robolectric.buildActivity(StallFieldActivity.class, opened).setup().get();
        assertEquals("Bluebell", text(stall, R.id.HorseName));
        assertEquals("No location", text(stall, R.id.HorseLocation));
        ((EditText) stall.findViewById(R.id.barn_edit_text)).setText("North");
        ((EditText) stall.findViewById(R.id.stall_edit_text)).setText("12");
        stall.findViewById(R.id.save_horse_location_button).performClick();
        // Barn and stall are shown joined with a comma and space, "North" and "12" giving "North,
        // 12".
        assertEquals("North, 12", text(stall, R.id.HorseLocation));
        // After a save the button stays disabled until the fields change again.
        assertTrue(!stall.findViewById(R.id.save_horse_location_button).isEnabled());

        Thread.sleep(2000); // locations sync at most once every 2 s
        ((EditText) stall.findViewById(R.id.barn_edit_text)).setText("");
        ((EditText) stall.findViewById(R.id.stall_edit_text)).setText("");
        ((EditText) stall.findViewById(R.id.field_edit_text)).setText("Paddock 3");
        // Second save with only the field filled; the barn and stall are cleared first so they
        // don't carry over.
        stall.findViewById(R.id.save_horse_location_button).performClick();
        assertEquals("Paddock 3", text(stall, R.id.HorseLocation));
        // The list shows the newest location first.
        assertEquals(Arrays.asList("Paddock 3", "North, 12"), listed(stall));
        // The upload runs in the background, so the test polls the server's table until both rows
        // are there.
        SignedInFarm.until(() -> farm.serverTable("locations").length() == 2);
        List<String> kept = new ArrayList<>();
        JSONObject rows = farm.serverTable("locations");
        for (java.util.Iterator<String> keys = rows.keys(); keys.hasNext(); ) {
            JSONObject row = rows.getJSONObject(keys.next());
            // Joins barn, stall and field with slashes, so an empty part leaves adjacent slashes:
            // "North/12/" and "//Paddock 3".
            kept.add(row.getString("barn") + "/" + row.getString("stall") + "/" + row.getString("field"));
        }
        assertTrue(kept.containsAll(Arrays.asList("North/12/", "//Paddock 3")));

        // The older entry is struck out; the current one stays.
        ListView list = stall.findViewById(R.id.stallFieldList);
        // Index 1 is the older entry, North, 12, because the list is newest first.
        View older = list.getAdapter().getView(1, null, list);
        older.findViewById(R.id.stallFieldDeleteImage).performClick();
        // The strike-out line names the signed-in user, Rider, before the date.
        assertTrue(((TextView) older.findViewById(R.id.stallFieldDeleteText)).getText().toString().startsWith("Deleted by Rider on "));
        // Index 1 in the database list is the same entry, so the database order matches the
        // screen's.
        assertTrue(HorseDrugDB.getInstance().getAllHorseLocationsForHorse(CHIP).get(1).isDeleted());
        assertEquals("Paddock 3", text(stall, R.id.HorseLocation));

        // Called directly with a null view rather than through a click.
        stall.emailHorseLocations(null);
        Intent mail = shadowOf(stall).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Bluebell: locations", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        List<String> csv = Files.readAllLines(new File(stall.getCacheDir(), "horse_locations.csv").toPath());
        assertEquals("Microchip,Name,Sire,Dam,Sex,Date of birth,Barn/Stall,Field,Date,Time,User", csv.get(0));
        // Rows run newest first; in the CSV, barn and stall are joined by a bare comma inside
        // quotes, "North,12", unlike the on-screen "North, 12".
        assertTrue(csv.get(1).startsWith(CHIP + ",Bluebell,Galileo,Rosa,F,\"3/1/15\",\"\",\"Paddock 3\","));
        assertTrue(csv.get(2).startsWith(CHIP + ",Bluebell,Galileo,Rosa,F,\"3/1/15\",\"North,12\",\"\","));
        assertTrue(csv.get(2).endsWith(",\"Rider\""));
    }

    @Test
    public void clearingEveryFieldAsksFirstThenLeavesTheHorseWithoutALocation() throws Exception {
        // Seeds a current location; the first argument is the stall and the second the barn, so it
        // reads back as "South, 7".
        HorseDrugDB.getInstance().addLocationForHorse("7", "South", "", CHIP, SignedInFarm.USER, farm.farm);
        StallFieldActivity stall = Robolectric.buildActivity(StallFieldActivity.class,
                new Intent(farm.app, StallFieldActivity.class).putExtra("microchip", CHIP)
                        .putExtra("horseName", "Bluebell")).setup().get();
        assertEquals("7", ((EditText) stall.findViewById(R.id.stall_edit_text)).getText().toString());
        ((EditText) stall.findViewById(R.id.barn_edit_text)).setText("");
        ((EditText) stall.findViewById(R.id.stall_edit_text)).setText("");
        // The save button is disabled with every field empty, so the test calls saveHorseLocation
        // directly to reach the confirmation dialog.
        assertTrue(!stall.findViewById(R.id.save_horse_location_button).isEnabled());

        stall.saveHorseLocation();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // "Cancel" keeps the location.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The location is unchanged after the first answer.
        assertEquals("South, 7", HorseDrugDB.getInstance().getCurrentHorseLocation(CHIP).asString(true));

        stall.saveHorseLocation();
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button confirms clearing; the screen then finishes.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(stall.isFinishing());
        // Clearing adds an empty entry rather than removing the old one, which makes two entries:
        // the seeded one and the empty one.
        assertEquals("", HorseDrugDB.getInstance().getCurrentHorseLocation(CHIP).asString(false));
        assertEquals(2, HorseDrugDB.getInstance().getAllHorseLocationsForHorse(CHIP).size());
    }

    @Test
    public void aScanTakenWithAGpsFixIsShownOnTheMap() throws Exception {
        // Host activity that gives the adapters below their context and captures the intent the
        // map button starts.
        MatchingHorsesActivity host = Robolectric.buildActivity(MatchingHorsesActivity.class,
                new Intent(farm.app, MatchingHorsesActivity.class).putExtra("horseList", new ArrayList<>(List.of(CHIP))))
                .setup().get();
        View unscanned = new MatchingHorseArrayAdapter(host, R.layout.matching_horse_item,
                new ArrayList<>(List.of(HorseDB.getInstance().getHorse(CHIP)))).getView(0, null, new ListView(host));
        assertEquals("No location", text(unscanned, R.id.match_gps));
        // With no scan yet the row says No location and hides the map button.
        assertEquals(View.INVISIBLE, unscanned.findViewById(R.id.match_last_location_button).getVisibility());

        // The phone has a GPS fix; a scan is recorded as MainActivity records one.
        shadowOf(farm.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) farm.app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.2053);
        fix.setLongitude(0.1218);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(fix);
        ScannerManager scanner = ScannerManager.getInstance();
        // The location manager is started before the scan is created, so the scan can pick up the
        // simulated fix.
        scanner.startLocationManager(host);
        ScanDB.getInstance().addNewScanToLocalDB(host, scanner.createScan(CHIP, 0, CHIP));

        ListView list = new ListView(host);
        MatchingHorseArrayAdapter adapter = new MatchingHorseArrayAdapter(host, R.layout.matching_horse_item,
                new ArrayList<>(List.of(HorseDB.getInstance().getHorse(CHIP))));
        list.setAdapter(adapter);
        View row = adapter.getView(0, null, list);
        // Coordinates are shown signed and to three decimals: 52.2053 becomes +52.205 and 0.1218
        // becomes +0.122.
        assertEquals("GPS: +52.205, +0.122", text(row, R.id.match_gps));
        View mapButton = row.findViewById(R.id.match_last_location_button);
        assertEquals(View.VISIBLE, mapButton.getVisibility());
        mapButton.performClick();
        Intent mapIntent = shadowOf(host).getNextStartedActivity();

        MapsMarkerActivity map = Robolectric.buildActivity(MapsMarkerActivity.class, mapIntent).setup().get();
        MarkerMapView view = map.findViewById(R.id.map);
        // One marker, titled with the horse's name, and the activity takes that title as well.
        assertEquals(1, view.getMarkerTitles().size());
        assertTrue(view.getMarkerTitles().get(0).startsWith("Bluebell "));
        assertEquals(view.getMarkerTitles().get(0), map.getTitle().toString());
        // The map view's first child reports the centre to six decimals and the zoom it was given.
        assertEquals("Centre 52.205300, 0.121800 (zoom 15)", ((TextView) view.getChildAt(0)).getText().toString());
    }

    /**
     * Reads a TextView's text from a whole activity; the overload below reads it from a single
     * list row.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Builds each list row through the adapter and collects its location text, newest first as the
     * list shows them.
     */
    private static List<String> listed(StallFieldActivity stall) {
        ListView list = stall.findViewById(R.id.stallFieldList);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(text(list.getAdapter().getView(i, null, list), R.id.stallFieldLocation));
        }
        return shown;
    }
}
