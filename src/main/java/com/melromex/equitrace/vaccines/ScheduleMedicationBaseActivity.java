/*
 * Runs the medication scheduling flow as one activity that swaps fragments through four screens:
 * horse selection, medication entry, date choice and a per-horse list. Each fragment gets this
 * activity through init() and reads and writes the flow's state on it. moveToNextScreen looks at
 * which tagged fragment is visible to decide the next step, and the last step closes the activity.
 * The protected fields hold repeat, prolonged and notification settings for the flow, with -1 and
 * 0 as starting values.
 */
package com.melromex.equitrace.vaccines;

import android.app.AlertDialog;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.R;
import com.melromex.equitrace.hisa.procedures.schedule_record_procedure.AddHorseForProcedureFragment;
import com.melromex.equitrace.hisa.procedures.schedule_record_procedure.CreateProcedureActivity;

public class ScheduleMedicationBaseActivity extends CreateProcedureActivity {

    protected int repeat = -1;
    protected int numberRepeats = 0;
    protected int interval = 0;
    protected int prolonged = -1;
    protected long prolongedDate = 0;
    protected boolean timeOverridden = false;
    protected boolean notifyRepeatsDue = false;
    protected boolean notifyStart = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flow's state lives in this activity and reaches the fragments only through init(), so
        // a recreated screen starts again at the first screen instead of restoring the fragments.
        super.onCreate(null);
        procedureName = getString(R.string.medication);
        setContentView(R.layout.record_procedure_layout);

        // With a microchip extra, the flow starts with that horse already loaded as the current
        // horse.
        String microchip = getIntent().getStringExtra("microchip");
        if (microchip != null) {
            horse = HorseDB.getInstance().getHorse(microchip);
        }

        AddHorseForProcedureFragment addHorseForProcedureFragment = new AddHorseForProcedureFragment();
        addHorseForProcedureFragment.init(this);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.contentFragment, addHorseForProcedureFragment, "add_horse_for_procedure_fragment");
        // This first screen is not put on the back stack, so Back from it leaves the activity,
        // while later screens go back one step at a time.
        fragmentTransaction.commit();
    }

    public void openAddMedicationsFragment() {
        AddMedicationsFragment addMedicationsFragment = new AddMedicationsFragment();
        addMedicationsFragment.init(this);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.contentFragment, addMedicationsFragment, "add_medications_fragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void openChooseDateForMedicationFragment() {
        ChooseDateForMedicationFragment fragment = new ChooseDateForMedicationFragment();
        fragment.init(this);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.contentFragment, fragment, "choose_date_for_medication_fragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }


    public void openHorseListMedicationFragment() {
        // Withdrawals are worked out again just before the per-horse list opens, so that list
        // shows values for the current horse and drug choices.
        initialiseWithdrawals();
        HorseListMedicationFragment fragment = new HorseListMedicationFragment();
        fragment.init(this);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.contentFragment, fragment, "horse_list_medication_fragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    protected void horseListNextPressed() {
       openAddMedicationsFragment();
    }

    @Override
    public void moveToNextScreen() {
        // The visible screen is checked in flow order by its tag. Only the first branch returns;
        // the others go on to the later checks.
        AddHorseForProcedureFragment addHorseForProcedureFragment = (AddHorseForProcedureFragment) getSupportFragmentManager().findFragmentByTag("add_horse_for_procedure_fragment");
        if (addHorseForProcedureFragment != null && addHorseForProcedureFragment.isVisible()) {
            openAddMedicationsFragment();
            return;
        }

        AddMedicationsFragment addMedicationsFragment = (AddMedicationsFragment) getSupportFragmentManager().findFragmentByTag("add_medications_fragment");
        if (addMedicationsFragment != null && addMedicationsFragment.isVisible()) {
            openChooseDateForMedicationFragment();
        }

        ChooseDateForMedicationFragment chooseDateForMedicationFragment = (ChooseDateForMedicationFragment) getSupportFragmentManager().findFragmentByTag("choose_date_for_medication_fragment");
        if (chooseDateForMedicationFragment != null && chooseDateForMedicationFragment.isVisible()) {
            openHorseListMedicationFragment();
        }

        HorseListMedicationFragment horseListMedicationFragment = (HorseListMedicationFragment) getSupportFragmentManager().findFragmentByTag("horse_list_medication_fragment");
        if (horseListMedicationFragment != null && horseListMedicationFragment.isVisible()) {
            finish();
        }
    }

    @Override
    public void showErrorDialog(String error) {
        // The OK button only dismisses the dialog.
        new AlertDialog.Builder(this).setMessage(error).
                setPositiveButton(R.string.ok, (dialogInterface, i) -> dialogInterface.cancel()).show();
    }

    protected void scheduleMedications() {

    }
}
