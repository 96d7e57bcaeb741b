/*
 * Runs the record-and-send flow over four screens, each built from the intent the one before
 * started. It then checks the administered records in ProcedureDB and the rows the farm's server
 * receives. The results are typed in list order and matched back by the microchip's last digit, so
 * the first horse row must be the chip ending in 1. chooseProcedure and text are package-private
 * so ProcedureRulesTest reuses them.
 */
package com.melromex.equitrace.hisa.procedures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.R;
import com.melromex.equitrace.hisa.procedures.db.ProcedureDB;
import com.melromex.equitrace.hisa.procedures.hisa_records_to_send.HisaRecordsToSendActivity;
import com.melromex.equitrace.hisa.procedures.model.Procedure;
import com.melromex.equitrace.hisa.procedures.schedule_record_procedure.ChooseProcedureActivity;
import com.melromex.equitrace.hisa.procedures.schedule_record_procedure.RecordProcedureActivity;
import com.melromex.equitrace.vaccines.TreatmentFarm;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * From the main screen's Procedures button, record an X-ray for two HISA horses with a result
 * each, dated yesterday on the confirmation screen; then send both records to HISA (the backend
 * stand-in's hisa.php) from the records-to-send screen, and they leave its list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class RecordProceduresAndSendToHisaTest {

    @Test
    public void recordsXRayResultsAndSendsThemToHisa() {
        // The farm's second argument is the same value later expected as treatingHisaPersonId on
        // each sent row.
        TreatmentFarm farm = TreatmentFarm.create("PRH", "P200000003").opened();
        // Both horses carry HISA ids, which the sent rows must contain.
        farm.addHorse("985141000100001", "Copper Lantern", "F", 2019, "H100000001");
        farm.addHorse("985141000100002", "Silver Arrow", "G", 2020, "H100000002");

        ChooseProcedureActivity choose = Robolectric.buildActivity(ChooseProcedureActivity.class).setup().get();
        // The procedure is picked by the app's own x_ray string, so the test follows the resource
        // text.
        chooseProcedure(choose, choose.getString(R.string.x_ray));
        choose.findViewById(R.id.record_procedure_button).performClick();
        Intent next = shadowOf(choose).getNextStartedActivity();
        RecordProcedureActivity record = Robolectric.buildActivity(RecordProcedureActivity.class, next).setup().get();

        ((EditText) record.findViewById(R.id.vet_autocomplete)).setText("Dr Lane");
        // Next after entering the vet moves on to the horse picker; the looper is idled so the
        // list is filled before rows are looked up.
        record.findViewById(R.id.next_button).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView horses = record.findViewById(R.id.horse_recycler_view);
        // Rows 0 and 1 are tapped by adapter position; the tall screen qualifier keeps both laid
        // out so their holders exist.
        for (int i = 0; i < 2; i++) {
            ((ToggleButton) horses.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.add_button)).performClick();
        }
        record.findViewById(R.id.add_horse_done).performClick();
        ShadowLooper.idleMainLooper();
        // Choosing a different result for each horse shows one horse at a time, starting with the
        // first selected.
        record.findViewById(R.id.different_result_each_horse_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Copper Lantern", text(record, R.id.horse_name_text_view));
        ((EditText) record.findViewById(R.id.description_edit_text)).setText("Clean films");
        // The same description box is reused: the next-horse button moves on to the second horse,
        // and the second result is typed into the cleared box.
        record.findViewById(R.id.next_horse_button).performClick();
        assertEquals("Silver Arrow", text(record, R.id.horse_name_text_view));
        ((EditText) record.findViewById(R.id.description_edit_text)).setText("Chip in left fore fetlock");
        record.findViewById(R.id.confirm_procedure_button).performClick();
        ShadowLooper.idleMainLooper();
        // The confirmation screen counts the selected horses and names the procedure with the same
        // x_ray string.
        assertEquals("Results from 2 horses to be recorded from " + record.getString(R.string.x_ray),
                text(record, R.id.procedure_result_description_text_view));

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        record.findViewById(R.id.edit_this_date_button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar's month and updateDate's are both zero-based, so yesterday's fields pass
        // through unchanged.
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirm stores the records and finishes the screen once the looper runs.
        record.findViewById(R.id.confirm_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(record.isFinishing());

        // Two administered records wait to be synced, one for each horse.
        List<Procedure> stored = ProcedureDB.getInstance().getRecordsToSync("administered");
        assertEquals(2, stored.size());
        for (Procedure p : stored) {
            assertEquals(choose.getString(R.string.x_ray), p.getName());
            assertEquals("Dr Lane", p.getVet());
            // The result is matched by the microchip's last digit: the chip ending in 1 was first
            // on the list and got the first description.
            assertEquals(p.getMicrochip().endsWith("1") ? "Clean films" : "Chip in left fore fetlock", p.getResult());
            Calendar given = Calendar.getInstance();
            // Last-given times are stored in seconds, so they are scaled by 1000L before
            // setTimeInMillis.
            given.setTimeInMillis(p.getLastGiven() * 1000L);
            assertEquals(yesterday.get(Calendar.DAY_OF_YEAR), given.get(Calendar.DAY_OF_YEAR));
        }

        // Built fresh, the send screen reads the two unsent records from the store.
        HisaRecordsToSendActivity send = Robolectric.buildActivity(HisaRecordsToSendActivity.class).setup().get();
        assertEquals("2 records to send", text(send, R.id.records_to_send_text_view));
        send.findViewById(R.id.hisa_select_all_toggle).performClick();
        send.findViewById(R.id.send_selected_to_hisa_button).performClick();
        // Sending runs in the background; the count reaching zero shows both records left the
        // list.
        TreatmentFarm.until(() -> text(send, R.id.records_to_send_text_view).equals("0 records to send"));

        TreatmentFarm.until(() -> farm.serverRows("hisaMedical").length() == 2);
        // Server rows are keyed by unknown ids, so the horse ids are gathered into one string and
        // checked for both, in either order.
        JSONObject sent = farm.serverRows("hisaMedical");
        StringBuilder horsesSent = new StringBuilder();
        for (Iterator<String> keys = sent.keys(); keys.hasNext(); ) {
            JSONObject row = sent.optJSONObject(keys.next());
            assertEquals("P200000003", row.optString("treatingHisaPersonId"));
            horsesSent.append(row.optString("hisaHorseId")).append(' ');
        }
        // The gathered ids are the failure message, so a failing run shows what was sent.
        assertTrue(horsesSent.toString(), horsesSent.toString().contains("H100000001")
                && horsesSent.toString().contains("H100000002"));
    }

    /** Picks a procedure from the Select procedure popup. */
    static void chooseProcedure(ChooseProcedureActivity choose, String name) {
        // Opens the popup and idles the looper so the dialog and its list are shown before being
        // searched.
        choose.findViewById(R.id.select_procedure_button).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.procedures_list);
        // Walks the list by adapter position and clicks the first row whose button text equals
        // name exactly, then stops; the wanted row must be laid out so that its holder exists.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            TextView button = row.itemView.findViewById(R.id.procedure_name_button);
            if (button.getText().toString().equals(name)) {
                button.performClick();
                return;
            }
        }
        // Reached only when no row matched, so a misspelt or missing name fails the test with the
        // name given.
        throw new AssertionError("no procedure " + name);
    }

    static String text(android.app.Activity activity, int id) {
        // Works for any TextView, EditText included, found in the activity by id.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
