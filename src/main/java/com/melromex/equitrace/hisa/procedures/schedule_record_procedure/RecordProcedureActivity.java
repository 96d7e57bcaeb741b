package com.melromex.equitrace.hisa.procedures.schedule_record_procedure;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.R;
import com.melromex.equitrace.hisa.procedures.model.Procedure;

import java.util.HashMap;
import java.util.Map;

/**
 * Records a procedure that has been performed on one or more horses.
 *
 * Flow: date, vet and user (RecordProcedureDateFragment), horses (AddHorseForProcedureFragment,
 * skipped when a "microchip" extra names the horse), same or different results when several
 * horses are chosen (ChooseRecordProcedureHorsesFragment), the results (RecordForHorseFragment)
 * and the confirmation (RecordResultsFragment), which stores one administered procedure per horse
 * in ProcedureDB.
 *
 * The procedure name arrives in the "procedure" extra.
 */
public class RecordProcedureActivity extends CreateProcedureActivity {

    private static final String DATE_FRAGMENT_TAG = "record_procedure_date_fragment";
    private static final String ADD_HORSE_FRAGMENT_TAG = "add_horse_for_procedure_fragment";
    private static final String CHOOSE_HORSES_FRAGMENT_TAG = "choose_record_procedure_horses_fragment";
    private static final String RECORD_FOR_HORSE_FRAGMENT_TAG = "record_for_horse_fragment";
    private static final String RESULTS_FRAGMENT_TAG = "record_results_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flow's state lives in this activity and reaches the fragments only through init(), so
        // a recreated screen starts again at the date screen instead of restoring the fragments.
        super.onCreate(null);

        setContentView(R.layout.record_procedure_layout);

        procedureName = getIntent().getStringExtra("procedure");
        if (procedureName == null) {
            procedureName = "";
        }

        // The optional "microchip" extra preselects one horse, so the horse picker is skipped.
        String microchip = getIntent().getStringExtra("microchip");
        if (microchip != null) {
            horse = HorseDB.getInstance().getHorse(microchip);
        }

        // The date screen is the bottom of the flow, so it has no back stack entry.
        RecordProcedureDateFragment dateFragment = new RecordProcedureDateFragment();
        dateFragment.init(this, procedureName);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.contentFragment, dateFragment, DATE_FRAGMENT_TAG);
        fragmentTransaction.commit();
    }

    /**
     * Called when the date screen's Next is pressed. A preselected horse goes straight to the
     * results entry; otherwise the horse picker opens.
     */
    public void openAddHorseForProcedure() {
        if (horse != null) {
            selectedHorseSet.add(horse);
            horseListNextPressed();
        } else {
            AddHorseForProcedureFragment fragment = new AddHorseForProcedureFragment();
            fragment.init(this);
            showScreen(fragment, ADD_HORSE_FRAGMENT_TAG);
        }
    }

    /**
     * Reached from the horse picker, and from the horse list shown over the results screen.
     */
    @Override
    protected void horseListNextPressed() {
        if (selectedHorseSet.size() == 0) {
            showErrorDialog(getString(R.string.please_select_a_horse_for_this_procedure));
            return;
        }

        RecordResultsFragment resultsFragment = (RecordResultsFragment) getSupportFragmentManager().findFragmentByTag(RESULTS_FRAGMENT_TAG);
        if (resultsFragment != null && resultsFragment.isVisible()) {
            closeHorseListOver(resultsFragment);
            return;
        }

        // Several horses: ask whether they all share one result.
        if (selectedHorseSet.size() > 1) {
            ChooseRecordProcedureHorsesFragment fragment = new ChooseRecordProcedureHorsesFragment();
            fragment.init(this);
            showScreen(fragment, CHOOSE_HORSES_FRAGMENT_TAG);
        } else {
            openRecordForHorse(false);
        }
    }

    /**
     * The horse list bottom sheet over the results screen was confirmed: close it and rebuild the
     * results screen so its counts follow any horse removed from the selection.
     */
    private void closeHorseListOver(RecordResultsFragment resultsFragment) {
        FragmentManager childManager = resultsFragment.getChildFragmentManager();
        Fragment sheet = childManager.findFragmentByTag(HorseListProcedureBottomSheetFragment.TAG);
        if (sheet instanceof HorseListProcedureBottomSheetFragment) {
            ((HorseListProcedureBottomSheetFragment) sheet).dismiss();
        }
        getSupportFragmentManager().beginTransaction()
                .detach(resultsFragment)
                .attach(resultsFragment)
                .commit();
    }

    /**
     * perHorse true records a separate result for each horse; false records one result that is
     * copied to every selected horse.
     */
    public void openRecordForHorse(boolean perHorse) {
        RecordForHorseFragment fragment = new RecordForHorseFragment();
        fragment.init(this, procedureName, perHorse);
        showScreen(fragment, RECORD_FOR_HORSE_FRAGMENT_TAG);
    }

    /**
     * Receives the entered procedure for each horse, keyed by microchip. The date, vet and user
     * chosen on the first screen are applied to each of them.
     */
    public void resultsRecorded(Map<String, Procedure> procedures) {
        horseProcedure = new HashMap<>(procedures);
        long now = System.currentTimeMillis() / 1000L;
        long givenDate = ts > 0 ? ts : now;
        for (Procedure procedure : horseProcedure.values()) {
            procedure.setGivenDate(givenDate);
            procedure.setLastGiven(givenDate);
            procedure.setStartDate(givenDate);
            procedure.setTs(now);
            procedure.setFrequency("Once");
            procedure.setRepeat(Procedure.PROC_REPEAT_NONE);
            procedure.setVet(vet);
            procedure.setUser(enteredBy);
        }
    }

    public void openRecordResultsScreen() {
        RecordResultsFragment fragment = new RecordResultsFragment();
        fragment.init(this);
        showScreen(fragment, RESULTS_FRAGMENT_TAG);
    }

    /**
     * Moves on from whichever step is showing.
     */
    @Override
    public void moveToNextScreen() {
        if (isShowing(DATE_FRAGMENT_TAG)) {
            openAddHorseForProcedure();
        } else if (isShowing(ADD_HORSE_FRAGMENT_TAG)) {
            horseListNextPressed();
        } else if (isShowing(CHOOSE_HORSES_FRAGMENT_TAG)) {
            openRecordForHorse(false);
        } else if (isShowing(RECORD_FOR_HORSE_FRAGMENT_TAG)) {
            openRecordResultsScreen();
        }
    }

    private boolean isShowing(String tag) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isVisible();
    }

    /**
     * Each later step goes on the back stack, so back returns to the previous step.
     */
    private void showScreen(Fragment fragment, String tag) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.contentFragment, fragment, tag);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok, (DialogInterface dialog, int id) -> dialog.cancel());
        builder.create().show();
    }
}
