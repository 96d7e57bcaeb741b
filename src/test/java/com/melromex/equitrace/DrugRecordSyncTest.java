package com.melromex.equitrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Against the backend stand-in: a dose given on this device reaches the farm's records on
 * the server (drug.php), and a device whose records were reset gets it back from there.
 */
@RunWith(RobolectricTestRunner.class)
public class DrugRecordSyncTest {

    @Test
    public void givenDoseIsKeptByTheServerAndComesBack() throws Exception {
        SignedInFarm farm = SignedInFarm.start("drugs");
        farm.databasesReady();
        // The competition rules the owner picks on the first run.
        UserDetails.getInstance().setDefaultRule(Rule.TB);
        UserDetails.getInstance().setDefaultState(UsState.Kentucky);
        UserDetails.getInstance().saveData(android.preference.PreferenceManager.getDefaultSharedPreferences(farm.app));
        Horse horse = new Horse("985121045296950", "", "", "Saffron", "S5", 2016, 2, 3, "Bay", "F", "Sire", "Dam", "TB", 0,
                0, false, farm.farm, "", "", 0, 0);
        HorseDB.getInstance().addToLocalDB(horse);

        Intent intent = TreatmentFixture.forHorse(AddDrugActivity.class, horse);
        AddDrugActivity screen = Robolectric.buildActivity(AddDrugActivity.class, intent).setup().get();
        TreatmentFixture.idle();
        AutoCompleteTextView search = screen.findViewById(R.id.searchAutoBox);
        search.setText("Phenyl");
        TreatmentFixture.idle();
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        TreatmentFixture.idle();
        // A two-day course: doses remain after today's at any time of day (a one-day course given
        // from 65% of the way to its 12:00 dose counts as complete).
        ((EditText) screen.findViewById(R.id.add_drug_duration_of_treatment)).setText("2");
        screen.findViewById(R.id.giveNow).performClick();
        TreatmentFixture.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Giving the dose syncs it: the server keeps the dose and the course.
        SignedInFarm.until(() -> farm.serverTable("drugAdministered").length() == 1 && farm.serverTable("drugPending").length() == 1);
        JSONObject kept = farm.serverTable("drugAdministered");
        JSONObject dose = kept.getJSONObject(kept.keys().next());
        assertEquals(horse.getMicrochip(), dose.getString("microchip"));
        assertEquals("Phenylbutazone", dose.getString("drug"));
        // The sync point is written after the rows are marked synced; the reset comes after both.
        SignedInFarm.until(() -> HorseDrugDB.getInstance().numberUnSyncedRecords() == 0 && HorseDrugDB.getInstance().lastSyncTs() > 0);

        // A reset device downloads it again.
        HorseDrugDB.getInstance().clearAndAddNewDatabase();
        assertTrue(HorseDrugDB.getInstance().getAdministeredDrugs(horse, true, false).isEmpty());
        final boolean[] synced = {false};
        Thread.sleep(2100);
        HorseDrugDB.getInstance().syncRecords(new HorseDrugsDBdelegate() {
            public void horseDrugsDBupdateSuccessful() { synced[0] = true; }
            public void horseDrugsDBupdateFailed() { }
            public void horseDrugsDBupdateSkipped() { }
        });
        SignedInFarm.until(() -> synced[0]);
        List<HorsePendingAdminDrug> back = HorseDrugDB.getInstance().getAdministeredDrugs(horse, true, false);
        assertEquals(1, back.size());
        assertEquals(2, back.get(0).getPk());
        assertEquals(2.0, back.get(0).getAmount(), 0.001);
        assertEquals(1, HorseDrugDB.getInstance().getPendingDrugs(horse).size());
    }
}
