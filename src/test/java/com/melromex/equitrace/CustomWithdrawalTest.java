/*
 * Tests a horse's competition rule and the farm's custom withdrawal times through Robolectric
 * screens. Results from screens started for a result are fed back by hand with receiveResult.
 * TreatmentFixture.setUp prepares the data, and TreatmentFixture.idle flushes pending work after
 * each action. One test follows add-drug through the rule chooser and the custom-times editor to a
 * changed suggestion. The other checks the extras the rule chooser returns for custom times based
 * on a state rule.
 */
package com.melromex.equitrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The farm's custom withdrawal times and the competition rule a horse runs under, and
 * how the add-drug screen uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomWithdrawalTest {

    @Before
    public void setUp() throws Exception {
        TreatmentFixture.setUp();
    }

    /**
     * Rule buttons are matched by tag rather than by id, since any of the twelve may carry a given
     * rule; an AssertionError names the rule when none does.
     */
    private static Button ruleButton(Activity screen, Rule rule) {
        for (int id : new int[]{R.id.cw_button1, R.id.cw_button2, R.id.cw_button3, R.id.cw_button4, R.id.cw_button5,
                R.id.cw_button6, R.id.cw_button7, R.id.cw_button8, R.id.cw_button9, R.id.cw_button10, R.id.cw_button11,
                R.id.cw_button12}) {
            Button button = screen.findViewById(id);
            if (button.getTag() == rule) return button;
        }
        throw new AssertionError("no button for " + rule);
    }

    @Test
    public void horseSwitchedToCustomTimesShowsTheFarmsEditedTime() {
        Intent intent = TreatmentFixture.forHorse(AddDrugActivity.class, TreatmentFixture.bluebell);
        AddDrugActivity addDrug = Robolectric.buildActivity(AddDrugActivity.class, intent).setup().get();
        TreatmentFixture.idle();
        AutoCompleteTextView search = addDrug.findViewById(R.id.searchAutoBox);
        // Typing "Dexa" fills the suggestions, and the click listener is then called directly with
        // position 0 to choose the first.
        search.setText("Dexa");
        TreatmentFixture.idle();
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        TreatmentFixture.idle();
        TextView suggested = addDrug.findViewById(R.id.add_drug_suggested_time_days);
        // The baseline suggestion before custom times is 3 days.
        assertEquals("Suggested withdrawal time: 3 Days", suggested.getText().toString());

        // Change rule: the horse now runs under the farm's custom times.
        addDrug.findViewById(R.id.changeRule).performClick();
        TreatmentFixture.idle();
        Intent ruleIntent = shadowOf(addDrug).getNextStartedActivityForResult().intent;
        // The rule chooser is started for a result with FOR_A_HORSE set to true.
        assertTrue(ruleIntent.getBooleanExtra("FOR_A_HORSE", false));
        CompetitionWithdrawalActivity rules = Robolectric.buildActivity(CompetitionWithdrawalActivity.class, ruleIntent).setup().get();
        ruleButton(rules, Rule.CUSTOM).performClick();
        TreatmentFixture.idle();
        assertTrue(rules.isFinishing());
        // The chooser's result code and intent are passed back to add-drug by hand, since nothing
        // delivers them between separately built activities.
        shadowOf(addDrug).receiveResult(ruleIntent, shadowOf(rules).getResultCode(), shadowOf(rules).getResultIntent());
        TreatmentFixture.idle();
        // The horse's rule is now stored as CUSTOM.
        assertEquals(Rule.CUSTOM, HorseDrugDB.getInstance().getHorseRule(TreatmentFixture.bluebell.getMicrochip()).getRule());

        // The custom times open on this drug, starting from its Kentucky thoroughbred time.
        Intent editIntent = shadowOf(addDrug).getNextStartedActivityForResult().intent;
        // After the rule change, add-drug opens the custom-times editor without any further click.
        assertEquals(EditCustomWithdrawalTimesActivity.class.getName(), editIntent.getComponent().getClassName());
        EditCustomWithdrawalTimesActivity edit = Robolectric.buildActivity(EditCustomWithdrawalTimesActivity.class, editIntent).setup().get();
        TreatmentFixture.idle();
        RecyclerView list = edit.findViewById(R.id.drug_withdrawal_time_list);
        assertEquals(1, list.getAdapter().getItemCount());
        EditText hours = list.getChildAt(0).findViewById(R.id.drug_withdrawal_time);
        // Times are in hours, so 72 corresponds to the 3 days shown before.
        assertEquals("72", hours.getText().toString());
        hours.setText("100");
        // The save handler is called directly with a null view.
        edit.saveDrugsCustomTimes(null);
        TreatmentFixture.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TreatmentFixture.idle();
        // After the dialog's negative button the editor finishes, and the drug with id 5 now holds
        // 100.
        assertTrue(edit.isFinishing());
        assertEquals(100, HorseDrugDB.getInstance().getCustomWithdrawalDrug(5).getWithdrawal());

        // Passing the editor's result back makes add-drug recompute the suggestion: 100 / 24 ≈
        // 4.17, which gives 4.
        shadowOf(addDrug).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        TreatmentFixture.idle();
        // 100 hours show as 4 whole days.
        assertEquals("Suggested withdrawal time: 4 Days", suggested.getText().toString());
    }

    @Test
    public void customTimesBasedOnAStateRuleKeepTheRuleAndState() {
        // A farm that has never chosen custom times.
        android.preference.PreferenceManager.getDefaultSharedPreferences(TreatmentFixture.app()).edit()
                .remove("customRule").remove("customRule_" + TreatmentFixture.FARM)
                .remove("customState").remove("customState_" + TreatmentFixture.FARM).commit();
        // The stored preferences, plain and per farm, and the UserDetails fields are both cleared.
        UserDetails.getInstance().setCustomRule(null);
        UserDetails.getInstance().setCustomState(null);
        // As the settings screen opens it, for the farm's default rule.
        Intent intent = new Intent(TreatmentFixture.app(), CompetitionWithdrawalActivity.class);
        // RULE_SELECTED carries the current rule, TB, into the chooser.
        intent.putExtra("RULE_SELECTED", Rule.TB);
        CompetitionWithdrawalActivity rules = Robolectric.buildActivity(CompetitionWithdrawalActivity.class, intent).setup().get();
        ruleButton(rules, Rule.CUSTOM).performClick();
        TreatmentFixture.idle();
        // Which rule are the custom times based on: US quarter horse racing, in Texas.
        Dialog based = ShadowDialog.getLatestDialog();
        // The first dialog asks which rule the custom times are based on; qh_button chooses
        // quarter horse and opens a state list.
        based.findViewById(R.id.qh_button).performClick();
        TreatmentFixture.idle();
        Dialog states = ShadowDialog.getLatestDialog();
        ListView stateList = states.findViewById(R.id.us_state_list);
        // Texas's position is found by comparing each adapter item to UsState.Texas, and stays -1
        // if none matches.
        int texas = -1;
        for (int i = 0; i < stateList.getAdapter().getCount(); i++) {
            if (stateList.getAdapter().getItem(i) == UsState.Texas) texas = i;
        }
        // The row view is taken straight from the adapter, so its button can be clicked without
        // the dialog's list being laid out.
        android.view.View row = stateList.getAdapter().getView(texas, null, stateList);
        row.findViewById(R.id.us_state_button).performClick();
        TreatmentFixture.idle();
        // Back ends the chooser, and its result is read next.
        rules.onBackPressed();

        Intent result = shadowOf(rules).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(rules).getResultCode());
        // The result carries CUSTOM, base rule QH and state Texas; STATE_SELECTED is absent
        // because the base state travels under CUSTOM_STATE_SELECTED.
        assertEquals(Rule.CUSTOM, result.getSerializableExtra("RULE_SELECTED"));
        assertEquals(Rule.QH, result.getSerializableExtra("CUSTOM_RULE_SELECTED"));
        assertEquals(UsState.Texas, result.getSerializableExtra("CUSTOM_STATE_SELECTED"));
        assertNull(result.getSerializableExtra("STATE_SELECTED"));
    }
}
