package com.melromex.equitrace;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static com.melromex.equitrace.HorseOwnerOnDevice.follow;
import static com.melromex.equitrace.HorseOwnerOnDevice.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Temperatures and weights entered on the horse's screens, shown as chart, baselines and
 * lists, stored in ScanDB / WeightDB and synced to the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TemperaturesAndWeightsTest {

    /**
     * The chip of the horse added in setUp, used to open its screen, look up its records and check
     * the CSV.
     */
    private static final String CHIP = "985121045296938";
    /**
     * Provides the name, password hash and farm used for the direct sync request.
     */
    private HorseOwnerOnDevice owner;
    /**
     * JUnit makes a new instance for each test, so this records the zone before afternoonHere
     * changes it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        owner = HorseOwnerOnDevice.signedIn("TW");
        owner.addHorse(CHIP, "Bluebell", "Bella", 2015);
    }

    @Test
    public void temperaturesShowOnTheChartWithBaselinesAndInTheList() throws Exception {
        // Must run before the screen opens, so its day arithmetic uses the shifted zone.
        afternoonHere();
        HorseDetailsActivity details = HorseOwnerOnDevice.horseScreen(CHIP).get();
        details.findViewById(R.id.TemperatureButton).performClick();
        HorseTemperatureActivity screen = follow(details, HorseTemperatureActivity.class).get();

        // Yesterday at 07:30 and at 18:00; a daysAgo of -1 later leaves the dialog's own time of
        // now.
        enterTemperature(screen, "37.8", 1, 7, 30);
        enterTemperature(screen, "38.4", 1, 18, 0);
        // Out of range: refused with a message and the dialog stays open.
        Dialog refused = enterTemperature(screen, "30", -1, 0, 0);
        assertEquals(screen.getString(R.string.the_temperature_must_be_between_32_and_45),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(refused.isShowing());
        refused.findViewById(R.id.cancel_temperature_button).performClick();
        enterTemperature(screen, "39.5", -1, 0, 0);

        // Baselines count readings up to 38.9 by morning and evening; the average counts all.
        assertEquals("37.8°C", text(screen, R.id.HorseBaselineMorning));
        assertEquals("38.4°C", text(screen, R.id.HorseBaselineEvening));
        // The average counts all three stored readings: (37.8 + 38.4 + 39.5) / 3 = 38.567, shown
        // as 38.6.
        assertEquals("38.6°C", text(screen, R.id.HorseAverageTemperature));
        assertEquals("39.5°C", text(screen, R.id.HorseHighestTempLast7days));
        assertTrue(text(screen, R.id.HorseRecentTemp).contains("39.5"));
        LineChart chart = screen.findViewById(R.id.chart1);
        // Three points; the refused 30 never reached the data.
        assertEquals(3, chart.getData().getEntryCount());
        assertEquals(39.5f, chart.getData().getYMax(), 0.001f);
        // Points sit in their day's slot of the axis: yesterday's 07:30 reading after the tick
        // labelled with yesterday's date.
        float x = chart.getData().getDataSets().get(0).getEntryForIndex(0).getX();
        // The x axis counts days: floor(x) is the day tick, labelled with yesterday's day of the
        // month, and the fraction is the time of day (07:30 = 7.5 / 24 = 0.3125).
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        assertEquals(String.valueOf(yesterday.get(Calendar.DAY_OF_MONTH)), screen.getFormattedValue((float) Math.floor(x), null));
        // A tolerance of 0.01 day is about 14 minutes.
        assertEquals(7.5 / 24, x - Math.floor(x), 0.01);

        screen.findViewById(R.id.buttonList).performClick();
        ListView list = screen.findViewById(R.id.list1);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The list replaces the chart, which is hidden but keeps its space.
        assertEquals(View.INVISIBLE, chart.getVisibility());
        // Robolectric does no layout pass, so populateItems makes the ListView create its child
        // rows before they are read.
        shadowOf(list).populateItems();
        assertEquals(3, list.getAdapter().getCount());
        // Newest first, so the reading entered just now heads the list.
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.tempText)).getText().toString().startsWith("39.5"));

        // Stored for the horse, each with its note.
        assertEquals(3, ScanDB.getInstance().getAllTempScansForHorse(HorseDB.getInstance().getHorse(CHIP)).size());
        // Each manual reading also writes a note; at most 10 notes are fetched for the chip.
        assertTrue(NotesDB.getInstance().getNotes(CHIP, 10).stream().anyMatch(n -> n.getNote().contains("Manual temperature: 37.8°C")));
    }

    @Test
    public void aUserWithoutTheChartAddsATemperatureToo() throws Exception {
        UserDetails.getInstance().setUserType(3);
        HorseDetailsActivity details = HorseOwnerOnDevice.horseScreen(CHIP).get();
        details.findViewById(R.id.TemperatureButton).performClick();
        HorseTemperatureActivity screen = follow(details, HorseTemperatureActivity.class).get();
        enterTemperature(screen, "38.0", -1, 0, 0);
        // The entry path is the same as in the first test; the reading shows as the most recent
        // and is stored.
        assertTrue(text(screen, R.id.HorseRecentTemp).contains("38.0"));
        assertEquals(1, ScanDB.getInstance().getAllTempScansForHorse(HorseDB.getInstance().getHorse(CHIP)).size());
    }

    @Test
    public void aDemoHorseShowsTheDemoSeries() {
        owner.addHorse("985383900000020", "Demo Dancer", "Demo Dam", 2016);
        HorseDetailsActivity details = HorseOwnerOnDevice.horseScreen("985383900000020").get();
        details.findViewById(R.id.TemperatureButton).performClick();
        HorseTemperatureActivity screen = follow(details, HorseTemperatureActivity.class).get();
        // The chart holds the 53 points of the demo series for this chip.
        assertEquals(53, ((LineChart) screen.findViewById(R.id.chart1)).getData().getEntryCount());
        // The fever of 40.1 was 51.5 hours ago; the series averages 38.22.
        assertEquals("40.1°C", text(screen, R.id.HorseHighestTempLast7days));
        assertEquals("38.2°C", text(screen, R.id.HorseAverageTemperature));
        assertTrue(text(screen, R.id.HorseRecentTemp).contains("37.9"));
    }

    @Test
    public void weightsAreAddedEditedAndDeletedAndSynced() throws Exception {
        HorseDetailsActivity details = HorseOwnerOnDevice.horseScreen(CHIP).get();
        details.findViewById(R.id.weights_for_this_horse).performClick();
        HorseWeightActivity screen = follow(details, HorseWeightActivity.class).get();
        // With no weights, the summary field shows the empty message.
        assertEquals(screen.getString(R.string.no_weights_recorded), text(screen, R.id.HorseRecentWeight));

        // 452.5 kg two days ago at 09:00, with the kg button pressed first.
        enterWeight(screen.findViewById(R.id.add_weight_button), "452.5", true, 2);
        // Zero is not stored, yet the dialog still closes; only two rows appear below.
        enterWeight(screen.findViewById(R.id.add_weight_button), "0", false, -1);
        // 455 with the dialog's own unit and time of now.
        enterWeight(screen.findViewById(R.id.add_weight_button), "455", false, -1);
        ListView list = screen.findViewById(R.id.weightList);
        // Newest first: today's 455 comes before the 452.5 from two days ago.
        assertEquals(List.of("455.0 Kgs", "452.5 Kgs"), rows(list));
        assertEquals("Most recent weight: 455.0 Kgs", text(screen, R.id.HorseRecentWeight));

        // Both reach the stand-in, which gives them their ids.
        until(() -> WeightDB.getInstance().getWeightsToSync().isEmpty());

        // The older one corrected, the newer one deleted.
        enterWeight(list.getChildAt(1).findViewById(R.id.edit_weight_button), "450", false, -1);
        // Row 0 is the newer 455, opened to be deleted; row 1, the 452.5 corrected just above, is
        // now 450.
        Dialog delete = openWeightDialog(list.getChildAt(0).findViewById(R.id.edit_weight_button));
        // Delete and then Done are both pressed; the list updates after the looper runs.
        delete.findViewById(R.id.delete_entry_weight_button).performClick();
        delete.findViewById(R.id.done_weight_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("450.0 Kgs"), rows(list));
        assertEquals("Most recent weight: 450.0 Kgs", text(screen, R.id.HorseRecentWeight));
        // Emailed as a CSV whose first line names the columns of the rows below it.
        screen.findViewById(R.id.emailWeights).performClick();
        // The click writes weights.csv to the cache directory before this read.
        List<String> csv = java.nio.file.Files.readAllLines(new java.io.File(screen.getCacheDir(), "weights.csv").toPath());
        assertEquals("Microchip,User,Date,Weight", csv.get(0));
        assertTrue(csv.get(1).startsWith(CHIP + "," + owner.name + ","));

        // Waits until the correction and the deletion have both been sent.
        until(() -> WeightDB.getInstance().getWeightsToSync().isEmpty());
        JSONArray kept = new JSONObject(HorseOwnerOnDevice.post("weight.php", "nonce=12345678&name=" + owner.name
                + "&password=" + owner.passwordHash + "&farm=" + owner.farm + "&task=syncWeights&minWeightId=0&minTS=0"))
                .getJSONArray("weights");
        // The deleted weight is kept as a record with a non-zero deletedTS, so two come back.
        assertEquals(2, kept.length());
        for (int i = 0; i < kept.length(); i++) {
            JSONObject w = kept.getJSONObject(i);
            // The live record (deletedTS 0) is the corrected 450; the other is the deleted 455.
            if (w.getLong("deletedTS") == 0) {
                assertEquals(450.0, w.getDouble("weight"), 0.001);
            } else {
                assertEquals(455.0, w.getDouble("weight"), 0.001);
            }
        }
    }

    @Test
    public void weightsNotYetSyncedCanBeCorrectedOrDeletedAndListsHonourTheirCount() {
        WeightDB db = WeightDB.getInstance();
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis() / 1000;
        // Four weights one day apart, oldest first: i=0 is 450 four days ago, i=3 is 453 one day
        // ago.
        for (int i = 0; i < 4; i++) {
            db.addNewWeightToLocalDB(app, new Weight(CHIP, owner.name, now - (4 - i) * 86400L, false, 450 + i, 0,
                    Weight.WeightUnits.KGS, now));
        }
        // Loads this horse's weights into the DB's list; getWeights reads from that list.
        db.initializeForHorse(CHIP);
        // The count caps the result: 3 of the 4.
        assertEquals(3, db.getWeights(3).size());
        List<Weight> newestFirst = db.getWeights(Integer.MAX_VALUE);
        // Newest first, so this is 453, moved to 460 one hour ago.
        Weight newest = newestFirst.get(0);
        newest.setWeight(460);
        newest.setWeightTS(now - 3600);
        db.updateLocalDB(app, newest);
        // Index 3 is the oldest (450), deleted by setting its deletedTS.
        Weight oldest = newestFirst.get(3);
        oldest.setDeletedTS(now);
        db.updateLocalDB(app, oldest);

        // Reloading shows the updates from the local store.
        db.initializeForHorse(CHIP);
        List<Weight> shown = db.getWeights(10);
        // The deleted weight is left out: 460, then 452 and 451.
        assertEquals(3, shown.size());
        assertEquals(460, shown.get(0).getWeight(), 0.001);
        assertEquals(now - 3600, shown.get(0).getWeightTS());
        assertEquals(452, shown.get(1).getWeight(), 0.001);
        assertEquals(451, shown.get(2).getWeight(), 0.001);
        // The deletion goes to the server with the next sync.
        assertTrue(db.getWeightsToSync().stream().anyMatch(w -> w.getDeletedTS() == now && w.getWeight() == 450));
    }

    /** A zone where it is now between 15:00 and 16:00, so the chart's day arithmetic meets an afternoon. */
    private void afternoonHere() {
        // Offset that makes the local hour 15; minutes stay as they are. For example, 03:xx UTC
        // gives +12, and 00:xx UTC gives 15, which becomes -9.
        int offset = 15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Zone offsets in use reach +14, so larger offsets wrap to a negative one that gives the
        // same local hour; the result lies in -9..+14.
        if (offset > 14) {
            offset -= 24;
        }
        // %+03d gives a signed two-digit hour such as "GMT+12:00" or "GMT-09:00".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ENGLISH, "GMT%+03d:00", offset)));
    }

    @After
    public void restoreZone() {
        // TimeZone.setDefault is JVM-wide, so without this the shifted zone would reach later
        // tests.
        TimeZone.setDefault(zone);
    }

    /**
     * Adds a reading through the dialog; daysAgo -1 keeps the dialog's own time (now). A reading is
     * known by its horse and entry second (ScanDB and the server's sync match on them), so, as with
     * a person at the screen, each reading is entered in a later second than the one before.
     */
    private static Dialog enterTemperature(HorseTemperatureActivity screen, String value, int daysAgo, int hour,
                                           int minute) throws InterruptedException {
        // Polls every 10 ms until the wall-clock second changes, so this reading gets a later
        // entry second than the one before.
        long second = System.currentTimeMillis() / 1000;
        while (System.currentTimeMillis() / 1000 == second) {
            Thread.sleep(10);
        }
        screen.findViewById(R.id.add_temperature_button).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Done stays disabled until a value is entered.
        assertFalse(dialog.findViewById(R.id.done_temperature_button).isEnabled());
        if (daysAgo >= 0) {
            pickDateAndTime(dialog.findViewById(R.id.edit_temperature_date_time), daysAgo, hour, minute);
        }
        ((EditText) dialog.findViewById(R.id.temperature_edit_text)).setText(value);
        dialog.findViewById(R.id.done_temperature_button).performClick();
        ShadowLooper.idleMainLooper();
        // Returned so the caller can check that a refused entry left the dialog open.
        return dialog;
    }

    private static Dialog openWeightDialog(View button) {
        button.performClick();
        ShadowLooper.idleMainLooper();
        // The dialog the button opened is the most recent one shown.
        return ShadowDialog.getLatestDialog();
    }

    private static void enterWeight(View button, String value, boolean inKg, int daysAgo) {
        Dialog dialog = openWeightDialog(button);
        if (inKg) {
            dialog.findViewById(R.id.button_kg).performClick();
        }
        if (daysAgo >= 0) {
            pickDateAndTime(dialog.findViewById(R.id.edit_weight_date_time), daysAgo, 9, 0);
        }
        ((EditText) dialog.findViewById(R.id.weight_edit_text)).setText(value);
        dialog.findViewById(R.id.done_weight_button).performClick();
        ShadowLooper.idleMainLooper();
        // Each entry, even a refused 0, must close the dialog.
        assertFalse(dialog.isShowing());
    }

    /**
     * Clicking the field opens a date picker; accepting it opens a time picker, so each is taken
     * as the latest dialog in turn.
     */
    private static void pickDateAndTime(View field, int daysAgo, int hour, int minute) {
        field.performClick();
        ShadowLooper.idleMainLooper();
        Calendar day = Calendar.getInstance();
        // Calendar rolls over month and year boundaries when going back days.
        day.add(Calendar.DATE, -daysAgo);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar's month and updateDate's month are both zero-based, so the value passes
        // straight through.
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads each row's text in list order; weight rows use the same tempText id as temperature
     * rows.
     */
    private static List<String> rows(ListView list) {
        shadowOf(list).populateItems();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.tempText)).getText().toString());
        }
        return shown;
    }

    private static String text(android.app.Activity screen, int id) {
        // Returns the shown text of the TextView with the given id on the screen.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
