/*
 * Lets the user point the camera at a barcode and hands the first one read back to the caller,
 * then closes. onCreate builds a detector for every format and hooks the processor from
 * detectionsProcessor to it. onResume starts the camera, or asks for camera permission first; the
 * launcher's callback then starts it. The processor posts each read to barcodeRead on the UI
 * thread. The barcodeDelivered flag, set there, keeps any later read and any later startCamera
 * from doing anything, so at most one result is set.
 */
package com.melromex.equitrace.barcode;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.melromex.equitrace.R;

/**
 * Reads one barcode with the camera through a play-services-vision BarcodeDetector and returns
 * it: RESULT_OK with the Barcode (Parcelable) under KEY_CAPTURED_BARCODE and its raw text under
 * KEY_CAPTURED_RAW_BARCODE. Cancelling returns RESULT_CANCELED with no data.
 */
public class BarcodeReaderActivity extends AppCompatActivity {

    private static final String TAG = "BarcodeReaderActivity";

    public static final String KEY_AUTO_FOCUS = "key_auto_focus";
    public static final String KEY_USE_FLASH = "key_use_flash";
    public static final String KEY_CAPTURED_BARCODE = "key_captured_barcode";
    public static final String KEY_CAPTURED_RAW_BARCODE = "key_captured_raw_barcode";

    private boolean autoFocus;
    private boolean useFlash;
    private BarcodeDetector barcodeDetector;
    private Detector.Processor<Barcode> barcodeProcessor;
    private BarcodeCameraSource cameraSource;
    private SurfaceView previewView;
    private TextView statusTextView;
    private boolean barcodeDelivered = false;
    private boolean permissionRequested = false;

    /**
     * The request pauses and resumes this screen; a grant starts the camera here, since the
     * onResume that follows it has already run past the permission check or gets here too, and
     * startCamera can run twice without harm because the source is created only once.
     */
    private final ActivityResultLauncher<String> cameraPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> {
                if (granted) {
                    startCamera();
                } else {
                    // The camera stays off and the cancel button remains the only way out.
                    statusTextView.setText(R.string.camera_permission_needed_to_scan);
                }
            });

    /**
     * For example, getLaunchIntent(ctx, false, true) opens the reader with autofocus off and the
     * flash on.
     */
    public static Intent getLaunchIntent(Context context, boolean autoFocus, boolean useFlash) {
        Intent intent = new Intent(context, BarcodeReaderActivity.class);
        intent.putExtra(KEY_AUTO_FOCUS, autoFocus);
        intent.putExtra(KEY_USE_FLASH, useFlash);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_reader);

        // Without extras, autofocus defaults to on and the flash to off.
        autoFocus = getIntent().getBooleanExtra(KEY_AUTO_FOCUS, true);
        useFlash = getIntent().getBooleanExtra(KEY_USE_FLASH, false);

        previewView = findViewById(R.id.barcode_preview);
        statusTextView = findViewById(R.id.barcode_status_text);
        findViewById(R.id.barcode_cancel_button).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        // Drug packs carry linear codes (UPC/EAN) or GS1 DataMatrix; QR codes are read too.
        barcodeProcessor = detectionsProcessor();
        try {
            barcodeDetector = new BarcodeDetector.Builder(this)
                    .setBarcodeFormats(Barcode.ALL_FORMATS)
                    .build();
            barcodeDetector.setProcessor(barcodeProcessor);
            if (!barcodeDetector.isOperational()) {
                Log.w(TAG, "Barcode detector dependencies are not yet available");
            }
        } catch (RuntimeException e) {
            // Google Play services' vision module could not be reached.
            Log.w(TAG, "Unable to create the barcode detector: " + e.getMessage());
            // Left null; startCamera still hands this null detector to BarcodeCameraSource.
            barcodeDetector = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else if (!permissionRequested) {
            // Asked once per screen; a refusal leaves the message and the cancel button.
            permissionRequested = true;
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cameraSource != null) {
            // Only stopped, not released, so the next onResume restarts the same source through
            // startCamera.
            cameraSource.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
        if (barcodeDetector != null) {
            // Released after the camera source, so no frame is fed to a released detector.
            barcodeDetector.release();
        }
    }

    private void startCamera() {
        // Once a barcode has been returned, the screen is finishing and the camera must not start
        // again.
        if (barcodeDelivered) {
            return;
        }
        if (cameraSource == null) {
            // Created once per activity and reused across pause and resume.
            cameraSource = new BarcodeCameraSource(this, barcodeDetector, barcodeProcessor, autoFocus, useFlash);
        }
        statusTextView.setText(R.string.point_camera_at_barcode);
        SurfaceHolder holder = previewView.getHolder();
        cameraSource.start(holder);
    }

    /**
     * The processor set on the detector. The camera source feeds it the barcodes it reads; it
     * may be called off the main thread.
     */
    private Detector.Processor<Barcode> detectionsProcessor() {
        return new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                SparseArray<Barcode> barcodes = detections.getDetectedItems();
                if (barcodes != null && barcodes.size() > 0) {
                    // Only the entry at index 0, the smallest key, is kept; any other barcode in
                    // the same frame is dropped.
                    Barcode barcode = barcodes.valueAt(0);
                    // Hopping to the UI thread makes the barcodeDelivered check and set in
                    // barcodeRead happen in one place, so several queued reads still give one
                    // result.
                    runOnUiThread(() -> barcodeRead(barcode));
                }
            }
        };
    }

    /**
     * Returns the first barcode read; later detections are ignored.
     */
    private void barcodeRead(Barcode barcode) {
        // A barcode with no raw text is skipped; the camera keeps running so a later frame can
        // still deliver.
        if (barcodeDelivered || barcode == null || barcode.rawValue == null) {
            return;
        }
        barcodeDelivered = true;
        if (cameraSource != null) {
            // Stopped before the result is set so no further frames reach the processor while the
            // activity finishes.
            cameraSource.stop();
        }
        Intent data = new Intent();
        data.putExtra(KEY_CAPTURED_BARCODE, barcode);
        data.putExtra(KEY_CAPTURED_RAW_BARCODE, barcode.rawValue);
        setResult(RESULT_OK, data);
        finish();
    }
}
