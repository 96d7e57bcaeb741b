/*
 * Shows one horse's scheduled treatments and opens the screens that add or record them. The horse
 * comes from the microchip extra of the launching intent. That microchip is passed to the list
 * adapter, and the whole extras bundle is forwarded to the record and add-drug screens. The list
 * is reloaded whenever the screen resumes, so changes made elsewhere appear on return.
 */
package com.melromex.equitrace.treatments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.AddDrugActivity;
import com.melromex.equitrace.HorseInformationHelper;
import com.melromex.equitrace.MainActivity;
import com.melromex.equitrace.MedicationRecordActivity;
import com.melromex.equitrace.R;

public class TreatmentsActivity extends AppCompatActivity {

    private ScheduledTreatmentListAdapter scheduledTreatmentListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_treatments);
        RecyclerView scheduledTreatmentList = findViewById(R.id.scheduled_treatment_list);
        HorseInformationHelper.updateHorseTopInformation(this);
        String microchip = getIntent().getStringExtra("microchip");
        scheduledTreatmentListAdapter = new ScheduledTreatmentListAdapter(this, microchip);
        scheduledTreatmentList.setLayoutManager(new LinearLayoutManager(this));
        scheduledTreatmentList.setHasFixedSize(true);
        scheduledTreatmentList.setAdapter(scheduledTreatmentListAdapter);
        Button homeButton = findViewById(R.id.home_button);
        homeButton.setOnClickListener(view -> goHome());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so this call covers the first load as well.
        scheduledTreatmentListAdapter.reloadDrugList();
    }

    private void goHome() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP returns to an existing MainActivity in the back stack and closes the screens
        // above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("NoSplash", true);
        startActivity(intent);
    }

    /**
     * Its View parameter matches the signature that a layout's onClick attribute calls.
     */
    public void openFormalTreatmentRecord(View view) {
        Intent recordIntent = new Intent(this, MedicationRecordActivity.class);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            recordIntent.putExtras(extras);
        }
        startActivity(recordIntent);
    }

    public void addNewDrug(View view) {
        Intent addDrugIntent = new Intent(this, AddDrugActivity.class);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            addDrugIntent.putExtras(extras);
        }
        startActivity(addDrugIntent);
    }
    /**
     * Works like addNewDrug with an added backdate flag, which is set only when the launching
     * intent had extras.
     */
    public void addPreviousTreatment(View view) {
        Intent addDrugIntent = new Intent(this, AddDrugActivity.class);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            addDrugIntent.putExtras(extras);
            addDrugIntent.putExtra("backdate", true);
        }

        startActivity(addDrugIntent);
    }
}
