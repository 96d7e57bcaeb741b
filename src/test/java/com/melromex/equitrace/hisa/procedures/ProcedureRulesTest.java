/*
 * Checks the HISA procedure screens under Robolectric: what the chooser refuses, scheduling for
 * one horse or for two picked from a list, and entering a Coggins test. Each test makes its own
 * TreatmentFarm and horses, then walks from screen to screen by building each activity from the
 * intent the previous one started. Robolectric records started activities instead of launching
 * them, which makes this necessary. Stored results are read from ProcedureDB and synced ones from
 * the farm's server rows. The private helpers pickDate and lastMessage, and the shared
 * chooseProcedure and text, answer dialogs and read views.
 */
package com.melromex.equitrace.hisa.procedures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.Horse;
import com.melromex.equitrace.R;
import com.melromex.equitrace.hisa.procedures.coggins.CogginsEntryActivity;
import com.melromex.equitrace.hisa.procedures.db.ProcedureDB;
import com.melromex.equitrace.hisa.procedures.model.Procedure;
import com.melromex.equitrace.hisa.procedures.schedule_record_procedure.ChooseProcedureActivity;
import com.melromex.equitrace.hisa.procedures.schedule_record_procedure.ScheduleProceduresBaseActivity;
import com.melromex.equitrace.vaccines.TreatmentFarm;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * HISA procedures: what the procedure chooser refuses, scheduling from a horse's screen (its date
 * step's checks and repeat units) and from the horse list, and entering a Coggins test, which is
 * synced to the backend stand-in (procedures.php).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class ProcedureRulesTest {

    @Test
    public void chooserNeedsAProcedureAndANameForOther() {
        // Only the farm's app context is used here, to read the default shared preferences at the
        // end.
        TreatmentFarm farm = TreatmentFarm.create("PRC", "").opened();
        ChooseProcedureActivity choose = Robolectric.buildActivity(ChooseProcedureActivity.class).setup().get();
        // Record with no procedure chosen is refused with a dialog; lastMessage reads and
        // dismisses it.
        choose.findViewById(R.id.record_procedure_button).performClick();
        assertEquals("Please select a procedure", lastMessage());
        // Choosing Other reveals a free-text box for the procedure's name.
        RecordProceduresAndSendToHisaTest.chooseProcedure(choose, "Other");
        assertEquals(android.view.View.VISIBLE, choose.findViewById(R.id.other_procedure_autocomplete).getVisibility());
        // Schedule with Other chosen but its box empty is refused, and since nothing was started
        // getNextStartedActivity returns null.
        choose.findViewById(R.id.schedule_procedure_button).performClick();
        assertEquals("Please enter a procedure", lastMessage());
        assertNull(shadowOf(choose).getNextStartedActivity());

        ((EditText) choose.findViewById(R.id.other_procedure_autocomplete)).setText("Biopsy");
        // With a name typed, the scheduling screen is started with that name as its procedure
        // extra.
        choose.findViewById(R.id.schedule_procedure_button).performClick();
        Intent next = shadowOf(choose).getNextStartedActivity();
        assertEquals(ScheduleProceduresBaseActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Biopsy", next.getStringExtra("procedure"));
        // The typed name is also kept under previousOtherProcedures in the default preferences;
        // with a fresh farm the stored value is exactly that one name.
        assertEquals("Biopsy", PreferenceManager.getDefaultSharedPreferences(farm.app)
                .getString("previousOtherProcedures", ""));
    }

    @Test
    public void schedulesAYearlyDentalFromTheHorseScreen() {
        TreatmentFarm farm = TreatmentFarm.create("PRD", "").opened();
        Horse horse = farm.addHorse("985000000000051", "Amber Dawn", "F", 2019, "");
        // The chooser is opened for one horse by its microchip; the horse's name is shown and the
        // same microchip extra is passed on to the scheduling screen.
        Intent fromHorse = new Intent(farm.app, ChooseProcedureActivity.class).putExtra("microchip", horse.getMicrochip());
        ChooseProcedureActivity choose = Robolectric.buildActivity(ChooseProcedureActivity.class, fromHorse).setup().get();
        assertEquals("Amber Dawn", RecordProceduresAndSendToHisaTest.text(choose, R.id.horse_name_text_view));
        RecordProceduresAndSendToHisaTest.chooseProcedure(choose, "Dental");
        choose.findViewById(R.id.schedule_procedure_button).performClick();
        Intent next = shadowOf(choose).getNextStartedActivity();
        assertEquals(horse.getMicrochip(), next.getStringExtra("microchip"));
        // The started intent is only recorded, so the schedule screen is built from it here.
        ScheduleProceduresBaseActivity schedule = Robolectric.buildActivity(ScheduleProceduresBaseActivity.class, next).setup().get();

        Calendar day = Calendar.getInstance();
        // Five days ahead; later compared with the stored start date by day of year only, so the
        // time of day does not matter.
        day.add(Calendar.DATE, 5);
        schedule.findViewById(R.id.procedure_date_edit_text).performClick();
        pickDate(day);
        // Next with a date but no schedule list toggled is refused.
        schedule.findViewById(R.id.next_button).performClick();
        assertEquals("Please select at least one schedule", lastMessage());
        ((ToggleButton) schedule.findViewById(R.id.dentist_schedule_button)).setChecked(true);
        // Sets a repeat of every 1 year: the every mode, a count of 1 and the years unit.
        schedule.findViewById(R.id.repeat_every_button).performClick();
        ((EditText) schedule.findViewById(R.id.repeat_every_edit_text)).setText("1");
        schedule.findViewById(R.id.repeat_every_years_button).performClick();
        // With a date, a schedule list and a repeat set, Next stores the procedure and finishes
        // the screen once the looper runs.
        schedule.findViewById(R.id.next_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(schedule.isFinishing());

        List<Procedure> pending = ProcedureDB.getInstance().getPendingProcedures(horse.getMicrochip(), 10);
        assertEquals(1, pending.size());
        Procedure dental = pending.get(0);
        assertEquals("Dental", dental.getName());
        // For every 1 year the stored repeat is 2 and the interval is 365 days, so a year is kept
        // as a fixed day count.
        assertEquals(2, dental.getRepeat());
        assertEquals(365, dental.getRepeatDays());
        // The dentist toggle above is what sets the dentist-list flag on the stored procedure.
        assertTrue(dental.isDentistList());
        Calendar start = Calendar.getInstance();
        // The start date is stored in seconds; multiplying by 1000L keeps the product in long
        // arithmetic for setTimeInMillis.
        start.setTimeInMillis(dental.getStartDate() * 1000L);
        assertEquals(day.get(Calendar.DAY_OF_YEAR), start.get(Calendar.DAY_OF_YEAR));

        // Reopening the chooser with the same intent lists the procedure just scheduled for this
        // horse.
        ChooseProcedureActivity again = Robolectric.buildActivity(ChooseProcedureActivity.class, fromHorse).setup().get();
        RecyclerView scheduled = again.findViewById(R.id.scheduled_procedures_recycler_view);
        assertEquals(1, scheduled.getAdapter().getItemCount());
    }

    @Test
    public void aChangedDateIsTheOneTheHorseListShows() {
        TreatmentFarm farm = TreatmentFarm.create("PRL", "").opened();
        farm.addHorse("985000000000061", "Amber Dawn", "F", 2019, "");
        farm.addHorse("985000000000062", "Bold Ruler", "G", 2018, "");
        // Opened with only a procedure extra and no microchip, the schedule screen starts with a
        // horse picker.
        Intent intent = new Intent(farm.app, ScheduleProceduresBaseActivity.class).putExtra("procedure", "Farriery");
        ScheduleProceduresBaseActivity schedule = Robolectric.buildActivity(ScheduleProceduresBaseActivity.class, intent).setup().get();
        RecyclerView horses = schedule.findViewById(R.id.horse_recycler_view);
        // Both rows' add buttons are tapped by adapter position; findViewHolderForAdapterPosition
        // needs the rows laid out, which the tall screen qualifier in Config leaves room for.
        for (int i = 0; i < 2; i++) {
            ((ToggleButton) horses.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.add_button)).performClick();
        }
        // Done on the horse picker moves on to the date step.
        schedule.findViewById(R.id.add_horse_done).performClick();
        ShadowLooper.idleMainLooper();
        // The date is changed once after it is first picked.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 3);
        schedule.findViewById(R.id.procedure_date_edit_text).performClick();
        pickDate(day);
        // The first pick is three days ahead; adding seven more gives ten days ahead for the
        // second pick, the date the summary must show.
        day.add(Calendar.DATE, 7);
        schedule.findViewById(R.id.procedure_date_edit_text).performClick();
        pickDate(day);
        ((ToggleButton) schedule.findViewById(R.id.farrier_schedule_button)).setChecked(true);
        // Sets a one-off repeat: once in 6 weeks.
        schedule.findViewById(R.id.repeat_once_in_button).performClick();
        ((EditText) schedule.findViewById(R.id.repeat_once_in_edit_text)).setText("6");
        schedule.findViewById(R.id.repeat_once_in_weeks_button).performClick();
        schedule.findViewById(R.id.next_button).performClick();
        ShadowLooper.idleMainLooper();

        // The summary step shows the horse count, the repeat description and the date as
        // DateTimeUtils formats the last pick.
        assertEquals("2 horses", RecordProceduresAndSendToHisaTest.text(schedule, R.id.num_horses_text_view));
        assertEquals("Repeat once in 6 weeks", RecordProceduresAndSendToHisaTest.text(schedule, R.id.description_text_view));
        String shown = RecordProceduresAndSendToHisaTest.text(schedule, R.id.scheduled_procedure_date_edit_text);
        assertEquals(new com.melromex.equitrace.DateTimeUtils(schedule).formatDate(day.getTimeInMillis()), shown);
        schedule.findViewById(R.id.confirm_procedure_button).performClick();
        // After confirm, the second horse of the two has one pending procedure.
        assertEquals(1, ProcedureDB.getInstance().getPendingProcedures("985000000000062", 10).size());
    }

    @Test
    public void cogginsNeedsADateThenIsStoredDueYearlyAndSynced() {
        // The farm's second argument equals the person id used in the other tests, and the horse
        // is given a HISA id that the synced row must carry.
        TreatmentFarm farm = TreatmentFarm.create("PRG", "P200000003").opened();
        Horse horse = farm.addHorse("985141000100001", "Copper Lantern", "F", 2019, "H100000001");
        Intent fromHorse = new Intent(farm.app, CogginsEntryActivity.class).putExtra("microchip", horse.getMicrochip());
        CogginsEntryActivity coggins = Robolectric.buildActivity(CogginsEntryActivity.class, fromHorse).setup().get();
        assertEquals("Coggins: Copper Lantern", RecordProceduresAndSendToHisaTest.text(coggins, R.id.coggins_title_text_view));
        // With no test on record, the due date comes from the horse's HISA vaccine card.
        TreatmentFarm.until(() -> RecordProceduresAndSendToHisaTest.text(coggins, R.id.next_test_due_by_text_view).contains("2031"));

        // Confirm with no test date is refused.
        coggins.findViewById(R.id.confirm_button).performClick();
        assertEquals("Please select a date", lastMessage());

        Calendar tested = Calendar.getInstance();
        tested.add(Calendar.DATE, -3);
        coggins.findViewById(R.id.coggins_date_time_edit_text).performClick();
        pickDate(tested);
        // Picking the date opens a time picker straight after; 9:30 is set on it and the stored
        // time is later checked for hour 9.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) coggins.findViewById(R.id.vet_autocomplete)).setText("Dr Lane");
        // With date, time and vet given, Confirm stores the test and finishes the screen.
        coggins.findViewById(R.id.confirm_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(coggins.isFinishing());

        // With true the call gives the given test, whose last-given seconds fall on the picked
        // day; with false it gives the record with a 365-day repeat.
        Procedure given = ProcedureDB.getInstance().mostRecentProcedureOfName(horse.getMicrochip(), "Coggins", true);
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(given.getLastGiven() * 1000L);
        assertEquals(tested.get(Calendar.DAY_OF_YEAR), day.get(Calendar.DAY_OF_YEAR));
        assertEquals(9, day.get(Calendar.HOUR_OF_DAY));
        Procedure due = ProcedureDB.getInstance().mostRecentProcedureOfName(horse.getMicrochip(), "Coggins", false);
        assertEquals(365, due.getRepeatDays());

        // Sync runs in the background, so the test waits for one row under procAdministered before
        // reading it.
        TreatmentFarm.until(() -> farm.serverRows("procAdministered").length() == 1);
        JSONObject rows = farm.serverRows("procAdministered");
        Iterator<String> keys = rows.keys();
        // Rows are keyed by ids the test does not know, so the first key from keys() is taken.
        JSONObject row = rows.optJSONObject(keys.next());
        assertEquals("Coggins", row.optString("name"));
        assertEquals(horse.getMicrochip(), row.optString("microchip"));
        // The result sent is the app's negative string, with no result entered on the screen.
        assertEquals(getString(farm, R.string.negative), row.optString("result"));
        assertEquals("H100000001", row.optString("horseHisaId"));
        // A row under procPending is synced too.
        assertEquals(1, farm.serverRows("procPending").length());
    }

    private static String getString(TreatmentFarm farm, int id) {
        return farm.app.getString(id);
    }

    /**
     * Answers whichever DatePickerDialog was shown last, so it must follow the click that opened
     * it; Calendar's month and updateDate's are both zero-based, so the month passes through as
     * is.
     */
    private static void pickDate(Calendar day) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The message of the last dialog shown (framework or AppCompat), which is then dismissed. */
    private static String lastMessage() {
        // Idling first lets a dialog posted by the last click be shown before it is looked up.
        ShadowLooper.idleMainLooper();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // android.R.id.message is the message view id of both dialog kinds, so one lookup serves
        // either.
        TextView message = dialog.findViewById(android.R.id.message);
        String text = message.getText().toString();
        // Dismissing closes the dialog before the test goes on tapping the screen.
        dialog.dismiss();
        return text;
    }
}
