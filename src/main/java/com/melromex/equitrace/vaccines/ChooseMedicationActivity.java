/*
 * Presents a menu that either schedules or records a medication. The "microchip" extra it was
 * started with is read once in onCreate and passed on to the chosen screen. Each button launches
 * its target activity with a "procedure" extra, and adds "microchip" only when one was supplied.
 * The home button finishes this activity and returns to the screen below it.
 */
package com.melromex.equitrace.vaccines;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.melromex.equitrace.R;

public class ChooseMedicationActivity extends AppCompatActivity {

    private Button scheduleProcedureButton;
    private Button recordProcedureButton;
    private String microchip;

    /**
     * Both launch methods send this as the "procedure" extra. It starts as an empty string.
     */
    private String selectedProcedure = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_medication);

        // This is null when the launching intent carried no "microchip" extra. Both launch methods
        // check for null before passing it on.
        microchip = getIntent().getStringExtra("microchip");

        scheduleProcedureButton = findViewById(R.id.schedule_procedure_button);
        scheduleProcedureButton.setOnClickListener(v -> scheduleMedicationPressed());

        recordProcedureButton = findViewById(R.id.record_procedure_button);
        recordProcedureButton.setOnClickListener(v -> recordMedicationPressed());

        Button homeButton = findViewById(R.id.home_button);
        homeButton.setOnClickListener(v -> goHome());
    }

    private void scheduleMedicationPressed() {
        Intent intent = new Intent(this, ScheduleMedicationBaseActivity.class);
        intent.putExtra("procedure", selectedProcedure);
        // The extra is omitted when there is no microchip, so the target activity sees it as
        // absent rather than set to null.
        if (microchip!=null)
            intent.putExtra("microchip", microchip);
        startActivity(intent);
    }

    private void goHome() {
        // Finishing pops this activity and shows whatever was beneath it in the back stack.
        finish();
    }

    private void recordMedicationPressed() {
        Intent intent = new Intent(this, RecordMedicationActivity.class);
        intent.putExtra("procedure", selectedProcedure);
        if (microchip!=null)
            intent.putExtra("microchip", microchip);
        startActivity(intent);
    }
}
