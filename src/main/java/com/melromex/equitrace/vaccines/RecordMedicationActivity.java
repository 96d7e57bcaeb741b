/*
 * Drives the record-medication flow as a sequence of fragments in one container: date and vet
 * first, then horse selection, then medications, then results with withdrawal times. The chosen
 * date, vet, horses and drugs live in fields inherited from CreateProcedureActivity, and the
 * fragments write into them before calling moveToNextScreen. Every step after the first is added
 * to the back stack, so going back returns to the previous step. A microchip extra on the intent
 * fixes the horse; openAddHorseForProcedure then adds that horse to the selection instead of
 * opening horse selection.
 */
package com.melromex.equitrace.vaccines;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorsePendingAdminDrug;
import com.melromex.equitrace.R;
import com.melromex.equitrace.hisa.procedures.schedule_record_procedure.AddHorseForProcedureFragment;
import com.melromex.equitrace.hisa.procedures.schedule_record_procedure.CreateProcedureActivity;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * class RecordMedicationActivity extends CreateProcedureActivity
 *
 * extends CreateProcedureActivity as much of the structure is the same, aside from data collected & saved & the layout of some of the fragments
 *
 * Many methods implemented in CreateProcedureActivity
 *
 */
public class RecordMedicationActivity extends CreateProcedureActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flow's state lives in this activity and reaches the fragments only through init(), so
        // a recreated screen starts again at the first screen instead of restoring the fragments.
        super.onCreate(null);

        setContentView(R.layout.record_procedure_layout);

        procedureName = getString(R.string.medication);

        String microchip = getIntent().getStringExtra("microchip");
        if (microchip != null) {
            horse = HorseDB.getInstance().getHorse(microchip);
        }

        // The date screen replaces the container without a back stack entry, so it sits at the
        // bottom of the flow's back stack.
        RecordMedicationDateFragment chooseDateFragent = new RecordMedicationDateFragment(this);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.contentFragment, chooseDateFragent, "record_medication_date_fragment");
        fragmentTransaction.commit();
    }

    /**
     * With a preset horse this only adds it to selectedHorseSet and opens no screen. Otherwise it
     * shows the horse picker, which is given this activity through init().
     */
    public void openAddHorseForProcedure() {
        if (horse != null) {
            selectedHorseSet.add(horse);
        } else {
            AddHorseForProcedureFragment fragment = new AddHorseForProcedureFragment();
            fragment.init(this);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.contentFragment, fragment, "add_horse_for_procedure_fragment");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    /**
     * Replaces the inherited selection set outright rather than merging into it.
     */
    public void setSelectedHorseSet(TreeSet<Horse> selectedHorseSet) {
        this.selectedHorseSet = selectedHorseSet;
    }

    protected void setSelectedDrugs(ArrayList<HorsePendingAdminDrug> selectedDrugs) {
        this.selectedDrugs = selectedDrugs;
    }

    /**
     * Leaving the horse list goes on to the medications step.
     */
    @Override
    protected void horseListNextPressed() {
        openAddMedicationsFragment();
    }

    // currently hard-coding fragment tags in order for this all to work
    @Override
    public void moveToNextScreen() {
        // The current step is found by which tagged fragment is visible. Date leads to horse
        // selection, horse selection leads to medications, medications lead to results, and the
        // horse list pops back to the screen beneath it. A visible fragment with no tag, such as
        // the results screen, matches no branch and nothing happens.
        RecordMedicationDateFragment recordMedicationDateFragment = (RecordMedicationDateFragment) getSupportFragmentManager().findFragmentByTag("record_medication_date_fragment");
        if (recordMedicationDateFragment != null && recordMedicationDateFragment.isVisible()) {
            openAddHorseForProcedure();
        } else {
            AddHorseForProcedureFragment addHorseForProcedureFragment = (AddHorseForProcedureFragment) getSupportFragmentManager().findFragmentByTag("add_horse_for_procedure_fragment");
            if (addHorseForProcedureFragment != null && addHorseForProcedureFragment.isVisible()) {
                openAddMedicationsFragment();
            } else {
                AddMedicationsFragment addMedicationsFragment = (AddMedicationsFragment) getSupportFragmentManager().findFragmentByTag("add_medications_fragment");
                if (addMedicationsFragment != null && addMedicationsFragment.isVisible()) {
                    openRecordResultsScreen();
                } else {
                    HorseListMedicationFragment horseListMedicationFragment = (HorseListMedicationFragment) getSupportFragmentManager().findFragmentByTag("horse_list_medication_fragment");
                    if (horseListMedicationFragment != null && horseListMedicationFragment.isVisible())
                        getSupportFragmentManager().popBackStack();
                }
            }
        }
    }

    public void openAddMedicationsFragment() {
        AddMedicationsFragment fragment = new AddMedicationsFragment();
        fragment.init(this);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.contentFragment, fragment, "add_medications_fragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void openRecordResultsScreen() {
        // initialiseWithdrawals runs before the results fragment is created. The fragment is added
        // without a tag, so moveToNextScreen never matches it.
        initialiseWithdrawals();

        RecordMedicationResultsFragment fragment = new RecordMedicationResultsFragment(this);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.contentFragment, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void showErrorDialog(String error) {
    }

    /**
     * Its tag is what lets moveToNextScreen recognise this screen and pop back from it.
     */
    public void openHorseListMedicationFragment() {
        HorseListMedicationFragment horseListMedicationFragment = new HorseListMedicationFragment();
        horseListMedicationFragment.init(this);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.contentFragment, horseListMedicationFragment, "horse_list_medication_fragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
}
