/*
 * Builds vaccine lists through VaccinesActivity and checks the rows HorseDrugDB keeps, then loads
 * one back through VaccineLoadListActivity. A second test checks that a repeat picked from a date
 * carries over to the next vaccine added. Each farm is opened() first, so the databases exist
 * before any screen is built or horse added. Private helpers pick a vaccine suggestion, add a
 * vaccine with its repeat and reminder buttons, read text from a list row and count calendar days
 * to a date. The loader's result is handed back to the waiting activity by hand.
 */
package com.melromex.equitrace.vaccines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.HorsePendingAdminDrug;
import com.melromex.equitrace.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.List;

/**
 * Vaccine lists (VaccinesActivity, VaccineLoadListActivity): confirming writes one list per repeat
 * interval, each dated from now and falling due its reminder days before the repeat; a saved list
 * loads back into a new selection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class VaccineListsTest {

    @Test
    public void confirmingWritesOneListPerRepeatAndLoadsItBack() {
        TreatmentFarm farm = TreatmentFarm.create("VAL", "").opened();
        Horse amber = farm.addHorse("985000000000021", "Amber Dawn", "F", 2019, "");
        farm.addHorse("985000000000022", "Bold Ruler", "G", 2018, "");
        VaccinesActivity vaccines = Robolectric.buildActivity(VaccinesActivity.class).setup().get();

        // Each vaccine gets its own repeat and reminder: one year with two weeks' notice, six
        // months with one week's.
        addVaccine(vaccines, "Tetanus toxoid vaccine", R.id.repeat1year, R.id.twoWeeks);
        addVaccine(vaccines, "Equine influenza vaccine", R.id.repeat6months, R.id.oneWeek);
        vaccines.findViewById(R.id.add_vaccine_done).performClick();
        vaccines.findViewById(R.id.add_all_horses).performClick();
        ShadowLooper.idleMainLooper();
        vaccines.findViewById(R.id.confirm_vaccines).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(vaccines.isFinishing());

        List<VaccineList> lists = HorseDrugDB.getInstance().vaccineLists(farm.farm, false, 0);
        // Two vaccines with different repeats give two lists, one per repeat interval.
        assertEquals(2, lists.size());
        for (VaccineList list : lists) {
            // Both lists hold both horses, their microchips joined by ':' in this order.
            assertEquals("985000000000021:985000000000022", list.microchipList());
            // The loop tells the tetanus list apart by its drug list text rather than by its
            // position among the lists.
            boolean tetanus = list.drugList().equals("14");
            // Worked numbers: tetanus repeats 364 days from now and reminds at 364 − 14 = 350;
            // influenza repeats at 181 and reminds at 181 − 7 = 174.
            assertEquals(tetanus ? 364 : 181, daysFromNow(list.getRepeatDate()));
            assertEquals(tetanus ? 364 - 14 : 181 - 7, daysFromNow(list.getRemindDate()));
        }
        List<HorsePendingAdminDrug> pending = HorseDrugDB.getInstance().getPendingDrugs(amber);
        // One pending treatment per vaccine for the horse.
        assertEquals(2, pending.size());

        // Neither list is due yet; loading the tetanus one selects its vaccine and both horses again.
        VaccinesActivity again = Robolectric.buildActivity(VaccinesActivity.class).setup().get();
        // The handler is called with a null view, so it must not use its argument.
        again.loadVaccineList(null);
        Intent load = shadowOf(again).getNextStartedActivity();
        VaccineLoadListActivity loader = Robolectric.buildActivity(VaccineLoadListActivity.class, load).setup().get();
        ListView rows = loader.findViewById(R.id.dueLists);
        // Two separator rows plus the two lists; with nothing due, the first separator says so and
        // both lists sit under the second.
        assertEquals(4, rows.getAdapter().getCount());
        assertEquals("No vaccine lists currently due", text(rows, 0, R.id.separator_text));
        assertEquals("Vaccine lists not due yet", text(rows, 1, R.id.separator_text));
        // The two list rows may come in either order, so the tetanus row is found by its drugs
        // text.
        int tetanusRow = text(rows, 2, R.id.drugs).equals("Drugs: Tetanus toxoid vaccine") ? 2 : 3;
        assertEquals("Horses: Amber Dawn,Bold Ruler", text(rows, tetanusRow, R.id.horses));
        rows.getChildAt(tetanusRow).findViewById(R.id.selectList).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(loader).getResultCode());
        // The result is not passed back on its own here; receiveResult hands the loader's intent
        // to the waiting activity.
        shadowOf(again).receiveResult(load, Activity.RESULT_OK, shadowOf(loader).getResultIntent());
        ShadowLooper.idleMainLooper();
        ListView chosenHorses = again.findViewById(R.id.horseList);
        ListView chosenVaccines = again.findViewById(R.id.vaccineList);
        // Loading restores both horses but only the chosen list's single vaccine.
        assertEquals(2, chosenHorses.getAdapter().getCount());
        assertEquals(1, chosenVaccines.getAdapter().getCount());
        assertEquals("Tetanus toxoid vaccine",
                ((HorsePendingAdminDrug) chosenVaccines.getAdapter().getItem(0)).getName());
    }

    /** A repeat picked by date stays chosen for the next vaccine added, as its highlighted button shows. */
    @Test
    public void aRepeatPickedByDateAppliesToEachVaccineAdded() {
        TreatmentFarm.create("VAD", "").opened();
        VaccinesActivity vaccines = Robolectric.buildActivity(VaccinesActivity.class).setup().get();
        choose(vaccines, "Tetanus toxoid vaccine");
        vaccines.findViewById(R.id.repeatChoose).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar date = Calendar.getInstance();
        // Forty days ahead, so the repeat stored for it must be at least 40.
        date.add(Calendar.DATE, 40);
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        vaccines.findViewById(R.id.add_vaccine_add_to_list).performClick();
        choose(vaccines, "Equine influenza vaccine");
        // Added with no repeat button pressed, so it must take the repeat still chosen from the
        // date.
        vaccines.findViewById(R.id.add_vaccine_add_to_list).performClick();
        ShadowLooper.idleMainLooper();

        ListView chosen = vaccines.findViewById(R.id.vaccineList);
        int first = ((HorsePendingAdminDrug) chosen.getAdapter().getItem(0)).getRepeat();
        // The value doubles as the failure message, so a wrong repeat shows in the report.
        assertTrue(String.valueOf(first), first >= 40);
        assertEquals(first, ((HorsePendingAdminDrug) chosen.getAdapter().getItem(1)).getRepeat());
    }

    private static void choose(Activity activity, String name) {
        AutoCompleteTextView search = activity.findViewById(R.id.vaccineSearchAutoBox);
        for (int i = 0; i < search.getAdapter().getCount(); i++) {
            // Unlike chooseDrug this keeps looping and does nothing when no suggestion matches, so
            // a misspelt name shows up only in later checks.
            if (name.equals(search.getAdapter().getItem(i))) {
                // Same direct listener call as chooseDrug: null parent and view, position and id
                // both i.
                search.getOnItemClickListener().onItemClick(null, null, i, i);
            }
        }
    }

    private static void addVaccine(Activity activity, String name, int repeat, int reminder) {
        choose(activity, name);
        activity.findViewById(repeat).performClick();
        activity.findViewById(reminder).performClick();
        activity.findViewById(R.id.add_vaccine_add_to_list).performClick();
        // Idles so the added vaccine is on the list before the next one is chosen.
        ShadowLooper.idleMainLooper();
    }

    private static String text(ListView list, int row, int id) {
        // getChildAt counts from the first visible row, so row numbers equal adapter positions
        // only while the list sits at its top, as it does here.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static long daysFromNow(java.util.Date date) {
        Calendar today = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        long days = 0;
        // Steps one day at a time until year and day of year both match, ignoring time of day;
        // comparing the year too makes 31 December to 1 January count as 1. A date 364 days ahead
        // ends with days = 364.
        while (today.get(Calendar.YEAR) != then.get(Calendar.YEAR) || today.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR)) {
            today.add(Calendar.DATE, 1);
            days++;
        }
        return days;
    }
}
