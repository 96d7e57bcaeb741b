package com.melromex.equitrace.repro.latepregnancy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.repro.mare.MareDataBaseActivity;
import com.melromex.equitrace.repro.midpregnancy.AbortionActivity;
import com.melromex.equitrace.repro.midpregnancy.PalpationActivity;
import com.melromex.equitrace.repro.midpregnancy.UltrasoundActivity;

/**
 * Activity for choosing a Late Pregnancy check
 */

public class LatePregnancyActivity extends MareDataBaseActivity {
    public static final int REQUEST_FOALING = 1;
    public static final int REQUEST_PHYSICAL_DEVELOPMENT = 2;
    public static final int REQUEST_FOALING_ALARM = 3;
    public static final int REQUEST_OPEN_CASLICKS = 4;
    public static final int REQUEST_ULTRASOUND_EXAM = 5;
    public static final int REQUEST_FOETAL_ECG = 6;
    public static final int REQUEST_ABORTION = 7;
    public static final int REQUEST_PALPATION = 8;

    /**
     * Registered as a field initializer so registration happens before the activity is started, as
     * the result API requires.
     */
    private final ActivityResultLauncher<Intent> requestAbortionFoalingResultLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // A completed foaling or abortion check ends late-pregnancy selection, so
                        // this chooser closes as well.
                        if (result.getResultCode() == Activity.RESULT_FIRST_USER) {
                            finished(null);
                        }
                    });

    private final ActivityResultLauncher<Intent> latePregnancyResultLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // Any other check leaves the chooser open. mareData is then reloaded so
                        // later checks get the record the finished check saved.
                        if (result.getResultCode() == Activity.RESULT_FIRST_USER) {
                            // Reload the mare data saved by the finished check
                            mareData = ReproDB.getInstance().mareDataForHorse(mareData.getMicrochip(), null, null);
                            setTitle(mareData.getMicrochip());
                        }
                    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_late_pregnancy_selection);
        String microchip = getIntent().getStringExtra("microchip");
        mareData = getIntent().getParcelableExtra("MARE_DATA");
        TextView gestationTextView = findViewById(R.id.gestational_day_text_view);
        // The gestation text is computed once at creation, from the current time in epoch seconds.
        // It is not refreshed after a check reloads mareData.
        gestationTextView.setText(mareData.getInFoalDaysDueDate(this, System.currentTimeMillis() / 1000));
        setTitle(microchip);
    }

    /**
     * Moves to the Foaling screen to capture the foaling exam
     *
     * @param view the clicked view
     */
    public void openFoaling(View view) {
        Intent intent = new Intent(this, FoalingPageActivity.class);
        intent.putExtra("microchip", mareData.getMicrochip());
        intent.putExtra("MARE_DATA", mareData);
        // Foaling and abortion share the launcher that closes this chooser once the check is saved.
        requestAbortionFoalingResultLauncher.launch(intent);
    }

    /**
     * Moves to the Physical Development screen
     *
     * @param view the clicked view
     */
    public void openPhysicalDevelopment(View view) {
        Intent intent = new Intent(this, PhysicalDevelopmentActivity.class);
        intent.putExtra("microchip", mareData.getMicrochip());
        intent.putExtra("MARE_DATA", mareData);
        latePregnancyResultLauncher.launch(intent);
    }

    /**
     * Moves to the Foaling Alarm screen
     *
     * @param view the clicked view
     */
    public void stitchFoalingAlarm(View view) {
        Intent intent = new Intent(this, FoalAlarmActivity.class);
        intent.putExtra("microchip", mareData.getMicrochip());
        intent.putExtra("MARE_DATA", mareData);
        latePregnancyResultLauncher.launch(intent);
    }

    /**
     * Moves to the Open Caslicks screen
     *
     * @param view the clicked view
     */
    public void openCaslicks(View view) {
        Intent intent = new Intent(this, OpenCaslicksActivity.class);
        intent.putExtra("microchip", mareData.getMicrochip());
        intent.putExtra("MARE_DATA", mareData);
        latePregnancyResultLauncher.launch(intent);
    }

    /**
     * Moves to the Palpation screen
     *
     * @param view the clicked view
     */
    public void openPalpation(View view) {
        Intent intent = new Intent(this, PalpationActivity.class);
        intent.putExtra("microchip", mareData.getMicrochip());
        intent.putExtra("MARE_DATA", mareData);
        latePregnancyResultLauncher.launch(intent);
    }

    /**
     * Moves to the Ultrasound screen
     *
     * @param view the clicked view
     */
    public void ultrasoundExam(View view) {
        Intent intent = new Intent(this, UltrasoundActivity.class);
        intent.putExtra("microchip", mareData.getMicrochip());
        intent.putExtra("MARE_DATA", mareData);
        latePregnancyResultLauncher.launch(intent);
    }

    /**
     * Moves to the Foetal ECG screen
     *
     * @param view the clicked view
     */
    public void openFoetalECG(View view) {
        Intent intent = new Intent(this, FetalECGActivity.class);
        intent.putExtra("microchip", mareData.getMicrochip());
        intent.putExtra("MARE_DATA", mareData);
        latePregnancyResultLauncher.launch(intent);
    }

    /**
     * Moves to the Abortion screen
     *
     * @param view the clicked view
     */
    public void openAbortion(View view) {
        Intent intent = new Intent(this, AbortionActivity.class);
        intent.putExtra("microchip", mareData.getMicrochip());
        intent.putExtra("MARE_DATA", mareData);
        requestAbortionFoalingResultLauncher.launch(intent);
    }

    /**
     * view may be null because it is never read. RESULT_FIRST_USER, rather than RESULT_OK, tells
     * the caller that a terminal check finished.
     */
    public void finished(View view) {
        setResult(Activity.RESULT_FIRST_USER);
        finish();
    }
}
