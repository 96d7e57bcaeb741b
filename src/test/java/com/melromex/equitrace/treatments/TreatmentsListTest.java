/*
 * Checks a farm's treatment list for a day on a tall screen. setUp schedules two courses on the
 * fixture horses. shown flattens the visible groups into "label: horse drug time" strings, and
 * click taps a view then idles the looper. The first test views tomorrow's doses by time of day,
 * by horse and by drug, toggles drugs off and on, and shares the day as schedule.csv. The second
 * adds a flunixin course due near the current hour and moves gentamicin to tomorrow. It then opens
 * the horse from the list and gives the dose from the due dialog.
 */
package com.melromex.equitrace.treatments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.HorseDetailsActivity;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.HorsePendingAdminDrug;
import com.melromex.equitrace.R;
import com.melromex.equitrace.TreatmentFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The farm's treatment list for a day, with its type toggles, groupings and CSV share.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class TreatmentsListTest {

    @Before
    public void setUp() throws Exception {
        TreatmentFixture.setUp();
        // Bluebell: phenylbutazone twice a day at 08:00 and 20:00; Nutmeg: gentamicin at noon.
        TreatmentFixture.schedule(TreatmentFixture.bluebell, 2, "q12h", "8:20", TreatmentFixture.at(0, 8), 5);
        // Drug pk 19 identifies this gentamicin course, which the second test looks up again to
        // move its start.
        TreatmentFixture.schedule(TreatmentFixture.nutmeg, 19, "q24h", "12", TreatmentFixture.at(0, 12), 5);
    }

    /** "label: horse drug time, ..." for every group shown, in order. */
    private static List<String> shown(TreatmentsListActivity list) {
        // Only attached child views are read, so the tall screen set in the class's Config is what
        // keeps every group and row on screen to be counted.
        RecyclerView groups = list.findViewById(R.id.treatment_list);
        List<String> result = new ArrayList<>();
        for (int g = 0; g < groups.getChildCount(); g++) {
            View group = groups.getChildAt(g);
            StringBuilder row = new StringBuilder(((TextView) group.findViewById(R.id.treatment_list_label)).getText()).append(":");
            RecyclerView horses = group.findViewById(R.id.treatment_list_horse_list);
            for (int h = 0; h < horses.getChildCount(); h++) {
                View horse = horses.getChildAt(h);
                RecyclerView drugs = horse.findViewById(R.id.treatment_list_drug_list);
                for (int d = 0; d < drugs.getChildCount(); d++) {
                    View drug = drugs.getChildAt(d);
                    // The horse name is repeated for every drug row, so a horse with two doses
                    // reads like "Bluebell: Bluebell Phenylbutazone 8 AM Bluebell Phenylbutazone 8
                    // PM".
                    row.append(' ').append(((TextView) horse.findViewById(R.id.treatment_list_horse_name)).getText())
                            .append(' ').append(((TextView) drug.findViewById(R.id.treatment_list_drug_name)).getText())
                            .append(' ').append(((TextView) drug.findViewById(R.id.treatment_list_time)).getText());
                }
            }
            result.add(row.toString());
        }
        return result;
    }

    private static void click(TreatmentsListActivity list, int id) {
        list.findViewById(id).performClick();
        // Idling applies the regrouping posted by the click before the list is read.
        TreatmentFixture.idle();
    }

    @Test
    public void tomorrowsTreatmentsAreGroupedFilteredAndShared() throws Exception {
        TreatmentsListActivity list = Robolectric.buildActivity(TreatmentsListActivity.class).setup().get();
        click(list, R.id.tomorrow_button);

        // Time-of-day grouping puts 8 AM under Morning, 12 PM under Afternoon and 8 PM under
        // Evening, in that order.
        assertEquals(List.of("Morning: Bluebell Phenylbutazone 8 AM", "Afternoon: Nutmeg Gentamicin 12 PM",
                "Evening: Bluebell Phenylbutazone 8 PM"), shown(list));

        click(list, R.id.name_group_by);
        assertEquals(List.of("Bluebell: Bluebell Phenylbutazone 8 AM Bluebell Phenylbutazone 8 PM",
                "Nutmeg: Nutmeg Gentamicin 12 PM"), shown(list));
        click(list, R.id.drug_group_by);
        // Drug grouping orders groups by name, so Gentamicin comes before Phenylbutazone. Name
        // grouping likewise puts Bluebell before Nutmeg.
        assertEquals(List.of("Gentamicin: Nutmeg Gentamicin 12 PM",
                "Phenylbutazone: Bluebell Phenylbutazone 8 AM Bluebell Phenylbutazone 8 PM"), shown(list));

        // Drugs toggled off: nothing is left for the day.
        click(list, R.id.drug_button);
        assertTrue(shown(list).isEmpty());
        assertEquals(View.VISIBLE, list.findViewById(R.id.instructions).getVisibility());
        // Turning drugs back on restores both courses, so the shared file below contains all three
        // doses.
        click(list, R.id.drug_button);

        // Share the day's list as CSV.
        click(list, R.id.print_button);
        // The share dialog lays out its choices as buttons in multiButtonLayout.
        ViewGroup buttons = ShadowDialog.getLatestDialog().findViewById(R.id.multiButtonLayout);
        Button csv = null;
        for (int i = 0; i < buttons.getChildCount(); i++) {
            // The CSV button is the one whose tag equals CSV; Integer.valueOf boxes the constant
            // so equals compares values. If no tag matches, csv stays null.
            if (Integer.valueOf(TreatmentsListActivity.CSV).equals(buttons.getChildAt(i).getTag())) csv = (Button) buttons.getChildAt(i);
        }
        csv.performClick();
        TreatmentFixture.idle();
        // Sharing starts a chooser, so the real share intent sits inside it under EXTRA_INTENT,
        // and the file's uri under EXTRA_STREAM.
        Intent chooser = shadowOf(list).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.toString().endsWith("schedule.csv"));
        // The file is read straight from the cache dir. Rows are ordered by horse and then time,
        // and each line ends with a trailing comma.
        String text = new String(Files.readAllBytes(new File(list.getCacheDir(), "schedule.csv").toPath()), StandardCharsets.UTF_8);
        assertEquals("Horse,Time,Drug,Dose,Route,\n"
                + "Bluebell,8 AM,Phenylbutazone,2 g,PO,\n"
                + "Bluebell,8 PM,Phenylbutazone,2 g,PO,\n"
                + "Nutmeg,12 PM,Gentamicin,15 ml,IV,\n", text);
    }

    @Test
    public void doseDueNowIsMarkedGivenFromTheHorsesDueList() {
        long now = TreatmentFixture.now();
        java.util.Calendar soon = java.util.Calendar.getInstance();
        // Adding 30 minutes and then zeroing minutes and seconds gives the nearest whole hour:
        // 10:10 becomes 10:00 and 10:45 becomes 11:00, so slot is within half an hour of now.
        soon.setTimeInMillis((now + 30 * 60) * 1000L);
        soon.set(java.util.Calendar.MINUTE, 0);
        soon.set(java.util.Calendar.SECOND, 0);
        long slot = soon.getTimeInMillis() / 1000L;
        // Course pk 3 runs daily at the slot's hour and started two days before the slot.
        HorsePendingAdminDrug course = TreatmentFixture.schedule(TreatmentFixture.nutmeg, 3, "q24h",
                String.valueOf(soon.get(java.util.Calendar.HOUR_OF_DAY)), slot - 2 * 86400L, 5);
        // With the last dose exactly one day before the slot, the next daily dose falls on the
        // slot, making it due now.
        course.setLastGiven(slot - 86400L);
        HorseDrugDB.getInstance().updatePendingDrug(course, false);
        // The noon gentamicin starts tomorrow, so it is not due now at any time of day.
        for (HorsePendingAdminDrug gentamicin : HorseDrugDB.getInstance().getPendingDrugs(TreatmentFixture.nutmeg)) {
            // Gentamicin is found by its pk 19 from setUp and restarted at noon tomorrow.
            if (gentamicin.getPk() == 19) {
                gentamicin.setStartDate(TreatmentFixture.at(1, 12));
                HorseDrugDB.getInstance().updatePendingDrug(gentamicin, false);
            }
        }

        // The horse's row in tomorrow's list opens its screen.
        TreatmentsListActivity list = Robolectric.buildActivity(TreatmentsListActivity.class).setup().get();
        click(list, R.id.tomorrow_button);
        click(list, R.id.name_group_by);
        RecyclerView groups = list.findViewById(R.id.treatment_list);
        // In horse grouping Bluebell comes first, so Nutmeg's group is at index 1.
        View nutmegGroup = groups.getChildAt(1);
        assertEquals("Nutmeg", ((TextView) nutmegGroup.findViewById(R.id.treatment_list_label)).getText().toString());
        RecyclerView horses = nutmegGroup.findViewById(R.id.treatment_list_horse_list);
        horses.getChildAt(0).findViewById(R.id.treatment_list_horse_cardview).performClick();
        Intent horseIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(HorseDetailsActivity.class.getName(), horseIntent.getComponent().getClassName());
        // The horse screen is told which horse to show through the microchip extra.
        assertEquals(TreatmentFixture.nutmeg.getMicrochip(), horseIntent.getStringExtra("microchip"));

        // It opens with the doses due (the noon gentamicin is not): give the flunixin.
        HorseDetailsActivity details = Robolectric.buildActivity(HorseDetailsActivity.class, horseIntent).setup().get();
        TreatmentFixture.idle();
        RecyclerView due = null;
        // Doses due are shown in a dialog when the horse screen opens. The showing dialog that
        // holds due_drug_list is picked; if none does, due stays null.
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.due_drug_list) != null) due = dialog.findViewById(R.id.due_drug_list);
        }
        assertEquals(1, due.getAdapter().getItemCount());
        assertEquals("Flunixin meglumine", ((TextView) due.getChildAt(0).findViewById(R.id.due_drug_name)).getText().toString());
        due.getChildAt(0).findViewById(R.id.give_drug).performClick();
        TreatmentFixture.idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        TreatmentFixture.idle();

        List<HorsePendingAdminDrug> given = HorseDrugDB.getInstance().getAdministeredDrugs(TreatmentFixture.nutmeg, true, false);
        // A single administered record must exist, for course pk 3, timestamped within a minute of
        // now.
        assertEquals(1, given.size());
        assertEquals(3, given.get(0).getPk());
        assertTrue(Math.abs(given.get(0).getAdministeredTS() - TreatmentFixture.now()) < 60);
        for (HorsePendingAdminDrug pending : HorseDrugDB.getInstance().getPendingDrugs(TreatmentFixture.nutmeg)) {
            // The pending course's lastGiven must move to now as well.
            if (pending.getPk() == 3) assertTrue(Math.abs(pending.getLastGiven() - TreatmentFixture.now()) < 60);
        }
        // Once lastGiven is updated, nothing is due now for this horse.
        assertTrue(HorseDrugDB.getInstance().drugsDueNow(TreatmentFixture.nutmeg.getMicrochip()).isEmpty());
    }
}
