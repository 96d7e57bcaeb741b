/*
 * Schedules a vaccine and a drug for two of three horses through the full schedule screen,
 * starting from the choice screen's schedule button, then checks the summary shown and the pending
 * treatments stored. The schedule activity is built from the intent that the button starts. It is
 * then driven step by step: horses, medications, date and repeat, then the confirming horse list.
 * The public static helpers toggleRow, chooseDrug and pickDate are also used by the other vaccine
 * tests, and two of them idle the main looper so posted work finishes before they return.
 */
package com.melromex.equitrace.vaccines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.HorsePendingAdminDrug;
import com.melromex.equitrace.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * From the main screen's Vaccines button (ChooseMedicationActivity), schedule a vaccine and a
 * drug for two of three horses, repeating every 2 weeks; the date step refuses an empty count first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class ScheduleMedicationForHorsesTest {

    @Test
    public void schedulesRepeatingMedicationsForTheChosenHorses() {
        TreatmentFarm farm = TreatmentFarm.create("VAC", "");
        // Built before the horses are added, since addHorse needs a screen to have set up the
        // databases and this farm was not opened().
        ChooseMedicationActivity choose = Robolectric.buildActivity(ChooseMedicationActivity.class).setup().get();
        Horse amber = farm.addHorse("985000000000001", "Amber Dawn", "F", 2019, "");
        Horse bold = farm.addHorse("985000000000002", "Bold Ruler", "G", 2018, "");
        Horse cold = farm.addHorse("985000000000003", "Cold Snap", "C", 2020, "");

        choose.findViewById(R.id.schedule_procedure_button).performClick();
        Intent next = shadowOf(choose).getNextStartedActivity();
        ScheduleMedicationBaseActivity schedule =
                Robolectric.buildActivity(ScheduleMedicationBaseActivity.class, next).setup().get();

        // Horses: the first two of the name-sorted list.
        RecyclerView horses = schedule.findViewById(R.id.horse_recycler_view);
        // Sorted by name, Amber Dawn and Bold Ruler take rows 0 and 1 and Cold Snap row 2, so the
        // toggles below choose amber and bold.
        assertEquals(3, horses.getAdapter().getItemCount());
        toggleRow(horses, 0);
        toggleRow(horses, 1);
        schedule.findViewById(R.id.add_horse_done).performClick();
        ShadowLooper.idleMainLooper();

        // Medications: a vaccine and a drug, each through the search box and its details form.
        for (String drug : new String[]{"Equine influenza vaccine", "Phenylbutazone"}) {
            chooseDrug(schedule, drug);
            schedule.findViewById(R.id.add_medication_to_list).performClick();
            ShadowLooper.idleMainLooper();
        }
        View confirmMedications = schedule.findViewById(R.id.confirm_medications_button);
        assertEquals(View.VISIBLE, confirmMedications.getVisibility());
        confirmMedications.performClick();
        ShadowLooper.idleMainLooper();

        // Date: tomorrow, repeating every ... weeks, first with no count.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        schedule.findViewById(R.id.medication_date_edit_text).performClick();
        pickDate(tomorrow);
        // Picking a date alone is enough to show the next button.
        assertEquals(View.VISIBLE, schedule.findViewById(R.id.next_button).getVisibility());
        schedule.findViewById(R.id.choose_repeat_every_button).performClick();
        schedule.findViewById(R.id.repeat_every_weeks_button).performClick();
        schedule.findViewById(R.id.next_button).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please enter the number of weeks > 0", shadowOf(refused).getMessage().toString());
        // Pressing OK dismisses the refusal, so the same step can be tried again with a count.
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) schedule.findViewById(R.id.repeat_every_edit_text)).setText("2");
        schedule.findViewById(R.id.next_button).performClick();
        ShadowLooper.idleMainLooper();

        // Horse list: both horses and both drugs, then confirm.
        TextView drugs = schedule.findViewById(R.id.medication_result_drugs_text_view);
        // The exact text joins names with " , " and ends with a space, so any change to that
        // format breaks this check.
        assertEquals("Equine influenza vaccine , Phenylbutazone ", drugs.getText().toString());
        assertEquals("Every 2 weeks until cancelled", ((TextView) schedule.findViewById(
                R.id.schedule_medication_result_description_text_view)).getText().toString());
        schedule.findViewById(R.id.confirm_drugs_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(schedule.isFinishing());

        for (Horse h : new Horse[]{amber, bold}) {
            List<String> names = new ArrayList<>();
            for (HorsePendingAdminDrug d : HorseDrugDB.getInstance().getPendingDrugs(h)) {
                names.add(d.getName());
                // Every pending row carries the same repeat settings; repeatDays is the 2 weeks in
                // days, 2 × 7 = 14.
                assertEquals(-5, d.getRepeat());
                assertEquals(14, d.getRepeatDays());
                Calendar start = Calendar.getInstance();
                // Stored start dates are in seconds, hence the multiply to milliseconds; only the
                // day of year is compared, not the time.
                start.setTimeInMillis(d.getStartDate() * 1000L);
                assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), start.get(Calendar.DAY_OF_YEAR));
            }
            // Sorted so the check does not depend on the order the database returns; null sorts by
            // natural string order.
            names.sort(null);
            assertEquals("[Equine influenza vaccine, Phenylbutazone]", names.toString());
        }
        // Row 2 was never toggled, so its horse has nothing pending.
        assertTrue(HorseDrugDB.getInstance().getPendingDrugs(cold).isEmpty());
    }

    public static void toggleRow(RecyclerView list, int position) {
        // Returns null for a row that is not laid out, and the next line then throws, so the
        // position must be on screen.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        ((ToggleButton) row.itemView.findViewById(R.id.add_button)).performClick();
    }

    /** Picks a suggestion of the drug search box, as a tap on it does. */
    public static void chooseDrug(android.app.Activity activity, String drug) {
        // Matches by exact equality against the box's adapter, so the name must be spelled as the
        // suggestion list holds it.
        AutoCompleteTextView search = activity.findViewById(R.id.search_drugs_autocomplete_text_view);
        for (int i = 0; i < search.getAdapter().getCount(); i++) {
            if (drug.equals(search.getAdapter().getItem(i))) {
                // Calls the listener directly with null parent and view and with position and id
                // both i, so the listener must work from the position alone.
                search.getOnItemClickListener().onItemClick(null, null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Reached only when no suggestion equals the name; the test fails instead of going on
        // without the drug.
        throw new AssertionError("no suggestion " + drug);
    }

    /** Sets the date picker the last click opened and presses OK. */
    public static void pickDate(Calendar day) {
        // The last dialog shown must be the date picker, or the cast throws.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar and DatePicker both count months from 0, so the month passes through unchanged.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the date-set handling posted by OK before the caller inspects the step.
        ShadowLooper.idleMainLooper();
    }
}
