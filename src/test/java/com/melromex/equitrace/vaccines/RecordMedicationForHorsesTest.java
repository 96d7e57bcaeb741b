/*
 * Walks the record branch end to end, from the choice screen's record button through vet, horses
 * and drug to the confirmation, then reads the administered treatments back from HorseDrugDB. The
 * record screen is kept as an ActivityController so the test can rotate it between steps. The
 * helpers from ScheduleMedicationForHorsesTest toggle the rows and pick the drug. Each step idles
 * the main looper so posted work and fragment changes land before the next view lookup.
 */
package com.melromex.equitrace.vaccines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.FarmFixture;
import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.HorsePendingAdminDrug;
import com.melromex.equitrace.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
/**
 * The record branch of vaccines: from the Vaccines button, record a vaccine given today by a named vet to
 * two horses; each horse gets its administered treatment.
 */
public class RecordMedicationForHorsesTest {

    @Test
    public void recordsGivenVaccineForTheChosenHorses() {
        TreatmentFarm farm = TreatmentFarm.create("VAR", "");
        // Built before the horses are added: addHorse needs a screen to have set up the databases,
        // and this farm was not opened().
        ChooseMedicationActivity choose = Robolectric.buildActivity(ChooseMedicationActivity.class).setup().get();
        Horse amber = farm.addHorse("985000000000011", "Amber Dawn", "F", 2019, "");
        Horse bold = farm.addHorse("985000000000012", "Bold Ruler", "G", 2018, "");
        choose.findViewById(R.id.record_procedure_button).performClick();
        // Under Robolectric the record button only records the intent it starts; the test builds
        // that activity from it by hand.
        Intent next = shadowOf(choose).getNextStartedActivity();
        ActivityController<RecordMedicationActivity> screen = Robolectric.buildActivity(RecordMedicationActivity.class, next).setup();
        RecordMedicationActivity record = screen.get();

        ((AutoCompleteTextView) record.findViewById(R.id.vet_autocomplete)).setText("Dr Lane");
        record.findViewById(R.id.next_button).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView horses = record.findViewById(R.id.horse_recycler_view);
        // Rows 0 and 1 of the two-horse list, so both horses are chosen.
        ScheduleMedicationForHorsesTest.toggleRow(horses, 0);
        ScheduleMedicationForHorsesTest.toggleRow(horses, 1);
        record.findViewById(R.id.add_horse_done).performClick();
        ShadowLooper.idleMainLooper();
        // Turned to landscape part-way, the screen keeps its pages and the horses chosen.
        FarmFixture.turnToLandscape(screen);
        ScheduleMedicationForHorsesTest.chooseDrug(record, "Tetanus toxoid vaccine");
        record.findViewById(R.id.add_medication_to_list).performClick();
        ShadowLooper.idleMainLooper();
        record.findViewById(R.id.confirm_medications_button).performClick();
        ShadowLooper.idleMainLooper();
        // The count in the summary must match the two rows toggled above.
        assertEquals("2 horses recorded as having received",
                ((TextView) record.findViewById(R.id.medication_result_description_text_view)).getText().toString());
        assertEquals("Tetanus toxoid vaccine",
                ((TextView) record.findViewById(R.id.medication_result_drugs_text_view)).getText().toString());
        record.findViewById(R.id.confirm_button).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming closes the screen, so the records checked below must already be written by
        // then.
        assertTrue(record.isFinishing());
        // Whole seconds, the same unit as the stored given date.
        long now = System.currentTimeMillis() / 1000;
        for (Horse h : new Horse[]{amber, bold}) {
            List<HorsePendingAdminDrug> given = HorseDrugDB.getInstance().getAdministeredDrugs(h, true, false);
            // Exactly one entry per horse for the single drug recorded.
            assertEquals(1, given.size());
            assertEquals("Tetanus toxoid vaccine", given.get(0).getName());
            assertEquals("Dr Lane", given.get(0).getVet());
            // Given today: the stored date must fall within two minutes of now.
            assertTrue(Math.abs(now - given.get(0).getGivenDate()) < 120);
        }
    }
}
