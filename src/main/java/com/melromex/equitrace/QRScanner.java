/*
 * Starts the barcode reader activity through a launcher supplied by the caller and reads the
 * captured code back from the result intent. launchScanner first removes whatever fragment
 * occupies the main container and then launches; getStringFromResult takes the intent handed back
 * to that launcher's callback.
 */
package com.melromex.equitrace;

import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.vision.barcode.Barcode;
import com.melromex.equitrace.barcode.BarcodeReaderActivity;

public class QRScanner {

    public static final String BAR_CODE_1D = "BarCode_1D";
    public static final String BAR_CODE_2D_UNIQUE = "BarCode_2D_Unique";
    public static final String BAR_CODE_2D_NON_UNIQUE = "BarCode_2D_NonUnique";
    private final FragmentActivity activity;
    private final DrugsDB drugsDB;
    private final DateTimeUtils dateTimeUtils;

    public QRScanner(FragmentActivity activity) {
        super();
        this.activity = activity;
        drugsDB = DrugsDB.getInstance(activity);
        dateTimeUtils = new DateTimeUtils(activity);
    }

    public void launchScanner(ActivityResultLauncher<Intent> qrScannerActivityResultLauncher) {
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        Fragment frag = fm.findFragmentById(R.id.fm_container);

        // The container's fragment is removed before leaving; commitAllowingStateLoss lets the
        // commit proceed even after the activity's state has been saved.
        if (frag != null) {
            fragmentTransaction.remove(frag);
        }

        fragmentTransaction.commitAllowingStateLoss();
        Intent barcodeIntent = BarcodeReaderActivity.getLaunchIntent(
                activity, true, false);
        qrScannerActivityResultLauncher.launch(barcodeIntent);
    }

    /**
     * Returns the barcode's raw value, or null when the intent carries no barcode; the intent
     * itself must not be null.
     */
    public String getStringFromResult(Intent intent) {
        String res = null;
        Barcode barcode = intent.getParcelableExtra(BarcodeReaderActivity.KEY_CAPTURED_BARCODE);

        if (barcode != null) {
            res = barcode.rawValue;
        }

        return res;
    }
}
