/*
 * Hub screen for a pregnant mare that shows gestation days and opens the fetal sexing, ultrasound,
 * palpation and abortion screens, passing each one the microchip and the parcelled MareData.
 * Results come back through two launchers. The three exam screens share one that reloads the mare,
 * while the abortion screen has its own that closes this hub.
 */
package com.melromex.equitrace.repro.midpregnancy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.repro.mare.MareDataBaseActivity;

public class MidPregnancyActivity extends MareDataBaseActivity {

    public static final int REQUEST_FETAL_SEXING = 1;
    public static final int REQUEST_ULTRASOUND_EXAM = 2;
    public static final int REQUEST_PALPATION = 3;
    public final static int REQUEST_ABORTION = 4;

    /**
     * When an abortion record is saved (RESULT_FIRST_USER), this screen also closes with RESULT_OK.
     */
    private final ActivityResultLauncher<Intent> requestAbortionResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_FIRST_USER) {
                    finished(null);
                }
            });

    /**
     * When an exam screen returns RESULT_FIRST_USER, mareData is replaced with the record ReproDB
     * returns for the same microchip and the title is reset. Any other result keeps the current
     * instance.
     */
    private final ActivityResultLauncher<Intent> midPregnancyResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_FIRST_USER) {
                    mareData = ReproDB.getInstance().mareDataForHorse(mareData.getMicrochip(), null, null);
                    setTitle(mareData.getMicrochip());
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mid_pregnancy);
        // The title comes from the "microchip" extra and everything else from "MARE_DATA". The
        // intent must carry MARE_DATA, because it is used without a null check just below.
        String microchip = getIntent().getStringExtra("microchip");
        mareData = getIntent().getParcelableExtra("MARE_DATA");

        TextView gestationDays = findViewById(R.id.gestational_day_text_view);
        // Gestation text is computed once, from the current time in seconds, and is not refreshed
        // when mareData is reloaded.
        gestationDays.setText(mareData.getInFoalDaysDueDate(this, System.currentTimeMillis() / 1000));

        setTitle(microchip);
    }

    public void openFetalSexing(View view) {
        Intent sexingIntent = new Intent(this, FetalSexingActivity.class);
        sexingIntent.putExtra("microchip", mareData.getMicrochip());
        sexingIntent.putExtra("MARE_DATA", mareData);
        midPregnancyResultLauncher.launch(sexingIntent);
    }

    public void openUltrasoundExam(View view) {
        Intent sexingIntent = new Intent(this, UltrasoundActivity.class);
        sexingIntent.putExtra("microchip", mareData.getMicrochip());
        sexingIntent.putExtra("MARE_DATA", mareData);
        midPregnancyResultLauncher.launch(sexingIntent);
    }

    public void openPalpation(View view) {
        Intent sexingIntent = new Intent(this, PalpationActivity.class);
        sexingIntent.putExtra("microchip", mareData.getMicrochip());
        sexingIntent.putExtra("MARE_DATA", mareData);
        midPregnancyResultLauncher.launch(sexingIntent);
    }

    public void openAbortion(View view) {
        Intent sexingIntent = new Intent(this, AbortionActivity.class);
        sexingIntent.putExtra("microchip", mareData.getMicrochip());
        sexingIntent.putExtra("MARE_DATA", mareData);
        requestAbortionResultLauncher.launch(sexingIntent);
    }

    /**
     * Bound as a click handler and also called with null by the abortion launcher; either way the
     * caller receives RESULT_OK.
     */
    public void finished(View view) {
        setResult(RESULT_OK);
        finish();
    }

}
