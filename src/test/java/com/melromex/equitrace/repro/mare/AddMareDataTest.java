/*
 * Drives the add-mare flow end to end under Robolectric. A horse with no repro record is opened in
 * the mare editor using the check-list intent. The editor's covered-date check and its in-foal
 * question are answered through the dialogs it really shows, and the visiting screen it then
 * starts saves the record. Both horses share one test farm, so the last assertions can check the
 * new record, its single note and today's check list, and also confirm that the mare stored
 * beforehand keeps her state.
 */
package com.melromex.equitrace.repro.mare;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.MareCheckFarm;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.repro.select_mare.SelectMareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddMareDataTest {

    /**
     * A horse with no breeding record is added to today's check list: the mare editor refuses
     * "covered" without a cover date, then takes a cover 20 days ago, asks whether she scanned in
     * foal ("yes"), and the visiting screen stores her as covered by Frankel, pregnant, due a check
     * today, with a cover note; today's list now holds her for a pregnancy scan. The mare already on
     * the list is untouched.
     */
    @Test
    public void newMareIsStoredCoveredAndPutOnTodaysCheckList() throws Exception {
        MareCheckFarm farm = MareCheckFarm.open(1);
        long now = System.currentTimeMillis() / 1000;
        // dueToday is now normalised to midday. It is sent as the cover-due extra and later
        // expected back as the stored check time, so both sides must use the same normalisation.
        long dueToday = MareData.startOfMidday(now);
        farm.addHorse("985000000000501", "Kate");
        farm.addHorse("985000000000502", "Lola");
        // The second horse gets a record due today before the flow starts. This gives the list
        // query at the end a neighbour, and lets the test show she is not altered.
        MareData lola = farm.newMare("985000000000502");
        lola.setCheckTS(dueToday);
        farm.store(lola);
        // Precondition: the first horse has no repro record yet, which is the case the setup
        // purpose is launched for.
        assertNull(farm.reload("985000000000501"));

        // HorsesToCheckFragment's intent for a horse without a repro record
        Intent intent = new Intent();
        intent.putExtra("microchip", "985000000000501");
        intent.putExtra("ADD_HORSE_PURPOSE", SelectMareActivity.AddHorsePurpose.CheckList.getValue());
        intent.putExtra("EDIT_MARE_COVER_DUE", dueToday);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.putExtra("PURPOSE", MareData.MareCheckDestination.MAREDATA_SETUP.getValue());
        EditMareDataActivity editor = MareCheckFarm.start(EditMareDataActivity.class, intent);

        // Covered is chosen but no cover date is set, so the first visit must stop on a warning
        // dialog and start nothing.
        editor.findViewById(R.id.buttonCovered).performClick();
        editor.visit(null);
        MareCheckFarm.idle();
        androidx.appcompat.app.AlertDialog noDate = MareCheckFarm.shown(androidx.appcompat.app.AlertDialog.class);
        assertEquals(editor.getString(R.string.please_enter_mare_covered_date),
                ((android.widget.TextView) noDate.findViewById(android.R.id.message)).getText().toString());
        // getNextStartedActivity takes the queued intent, so null here proves the warning blocked
        // navigation.
        assertNull(shadowOf(editor).getNextStartedActivity());
        noDate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MareCheckFarm.idle();

        editor.findViewById(R.id.coveredEditText).performClick();
        DatePickerDialog picker = MareCheckFarm.shown(DatePickerDialog.class);
        Calendar covered = Calendar.getInstance();
        // The cover date is 20 days back. It is entered through the real DatePickerDialog so the
        // editor's own listener stores it. Year, month and day come from a Calendar, whose months
        // are zero-based like the picker's.
        covered.add(Calendar.DAY_OF_MONTH, -20);
        picker.updateDate(covered.get(Calendar.YEAR), covered.get(Calendar.MONTH), covered.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MareCheckFarm.idle();
        editor.visit(null);
        MareCheckFarm.idle();
        // With a date set, the second visit asks the in-foal question. This dialog is the platform
        // AlertDialog, unlike the appcompat warning above, so it is looked up by that class.
        AlertDialog inFoal = MareCheckFarm.shown(AlertDialog.class);
        assertEquals(editor.getString(R.string.has_mare_scanned_in_foal), shadowOf(inFoal).getMessage().toString());
        inFoal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MareCheckFarm.idle();

        // Answering yes queues an intent for the visiting screen. The test replays it into a new
        // activity itself, because Robolectric records started intents rather than launching them.
        Intent toVisiting = shadowOf(editor).getNextStartedActivity();
        assertEquals(VisitingActivity.class.getName(), toVisiting.getComponent().getClassName());
        VisitingActivity visiting = MareCheckFarm.start(VisitingActivity.class, toVisiting);
        ((EditText) visiting.findViewById(R.id.stallionEditText)).setText("Frankel");
        visiting.saveMareData(null);
        MareCheckFarm.idle();

        assertTrue(visiting.isFinishing());
        MareData kate = farm.reload("985000000000501");
        assertEquals(1, kate.getCovered());
        assertEquals(1, kate.getPregnant());
        assertEquals(MareData.NATURAL_COVER, kate.getCoverType());
        assertEquals("Frankel", kate.getStallion());
        // Comparing against startOfMidday of the picked calendar time means the test does not
        // depend on the time of day the picker kept.
        assertEquals(MareData.startOfMidday(covered.getTimeInMillis() / 1000), kate.getCoverTS());
        assertEquals(dueToday, kate.getCheckTS());
        List<String> notes = MareCheckFarm.notes(kate.getMicrochip());
        assertEquals(1, notes.size());
        // Exactly one note is written, combining the stallion, the in-foal answer and the
        // backdated marker.
        assertEquals("Covered by Frankel In foal, (backdated).", notes.get(0));

        // The query window runs from local midnight (hour 0) to 86400 seconds later, so it
        // contains dueToday's midday.
        long today = MareData.startOfHourOfDay(now, 0);
        List<MareData> toCheck = ReproDB.getInstance().getMaresToCheck(farm.farm, HorseDB.getInstance(),
                HorseDrugDB.getInstance(), today, today + 86400L);
        // Each of the two mares must be matched among the rows; any other rows are skipped. The
        // new mare must route to a pregnancy scan because she is stored covered and pregnant.
        int listed = 0;
        for (MareData m : toCheck) {
            if (m.getMicrochip().equals(kate.getMicrochip())) {
                assertEquals(MareData.MareCheckDestination.PREGNANCY_SCAN, m.launchMareCheckDestination(now));
                listed++;
            } else if (m.getMicrochip().equals(lola.getMicrochip())) {
                listed++;
            }
        }
        assertEquals(2, listed);
        // The pre-existing mare is reloaded from the store rather than trusting the in-memory
        // object, so this proves her saved record was not rewritten.
        MareData stillLola = farm.reload(lola.getMicrochip());
        assertFalse(stillLola.isCovered());
        assertTrue(MareCheckFarm.notes(lola.getMicrochip()).isEmpty());
    }
}
