/*
 * Hosts StallionBookingFragment as the screen's content and forwards permission-request results to
 * it.
 */
package com.melromex.equitrace.repro.stallion_booking;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.melromex.equitrace.R;

public class StallionBookingActivity extends AppCompatActivity {
    private StallionBookingFragment stallionBookingFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stallion_booking);
        // A new fragment is created on every onCreate and replaces whatever occupies the
        // container, so the field refers to the fragment being shown.
        stallionBookingFragment = new StallionBookingFragment();
        getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.stallion_booking_fragment, stallionBookingFragment, null)
                .commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Relies on onCreate having set the field; the results go straight to the fragment rather
        // than through the superclass.
        stallionBookingFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
