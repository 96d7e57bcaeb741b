/*
 * STAND-IN FOR THE CAMERA.
 *
 * This class stands in for the device camera and for the on-device barcode decoder behind it
 * (com.google.android.gms.vision.CameraSource feeding frames to BarcodeDetector). Neither exists
 * off a device, so no frame is ever captured or decoded here. Instead the barcode value is handed
 * in from outside and delivered to the reader's Detector.Processor exactly as a decoded camera
 * frame would be:
 *
 *   - the string extra EXTRA_STAND_IN_BARCODE on the intent that started the reader activity
 *     (optionally with the int extra EXTRA_STAND_IN_FORMAT, a Barcode format constant), or
 *   - the static test hook setNextBarcode(...), which delivers at once to a running source or is
 *     kept for the next one that starts.
 *
 * With no value handed in, the source stays silent, like a camera that sees no barcode.
 */
package com.melromex.equitrace.barcode;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

public class BarcodeCameraSource {

    public static final String EXTRA_STAND_IN_BARCODE = "equitrace.standin.barcode";
    public static final String EXTRA_STAND_IN_FORMAT = "equitrace.standin.barcode_format";

    private static String pendingValue;
    private static int pendingFormat = 0;
    private static BarcodeCameraSource running;

    private final Activity activity;
    private final Detector<Barcode> detector;
    private final Detector.Processor<Barcode> processor;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean started = false;

    /**
     * detector is the reader's BarcodeDetector (kept as a real camera source would keep it);
     * processor is the one set on it, to which the handed-in barcodes are delivered.
     */
    public BarcodeCameraSource(Activity activity, Detector<Barcode> detector, Detector.Processor<Barcode> processor,
                               boolean autoFocus, boolean useFlash) {
        this.activity = activity;
        this.detector = detector;
        this.processor = processor;
    }

    /**
     * Test hook: the next barcode "seen" by the camera. format 0 picks one from the value's shape.
     */
    public static synchronized void setNextBarcode(String rawValue, int format) {
        if (running != null && running.started) {
            running.deliver(rawValue, format);
        } else {
            pendingValue = rawValue;
            pendingFormat = format;
        }
    }

    public static void setNextBarcode(String rawValue) {
        setNextBarcode(rawValue, 0);
    }

    public BarcodeCameraSource start(SurfaceHolder holder) {
        synchronized (BarcodeCameraSource.class) {
            started = true;
            running = this;
            String value = activity.getIntent().getStringExtra(EXTRA_STAND_IN_BARCODE);
            int format = activity.getIntent().getIntExtra(EXTRA_STAND_IN_FORMAT, 0);
            if (value == null && pendingValue != null) {
                value = pendingValue;
                format = pendingFormat;
                pendingValue = null;
                pendingFormat = 0;
            }
            if (value != null) {
                deliver(value, format);
            }
        }
        return this;
    }

    public void stop() {
        synchronized (BarcodeCameraSource.class) {
            started = false;
            if (running == this) {
                running = null;
            }
        }
        handler.removeCallbacksAndMessages(null);
    }

    public void release() {
        stop();
    }

    /**
     * Posts the barcode to the processor on the main thread, as one detection in one frame.
     */
    private void deliver(String rawValue, int format) {
        final Barcode barcode = new Barcode();
        barcode.rawValue = rawValue;
        barcode.displayValue = rawValue;
        barcode.format = format != 0 ? format : formatFor(rawValue);
        barcode.valueFormat = Barcode.TEXT;
        handler.post(() -> {
            if (!started) {
                return;
            }
            SparseArray<Barcode> items = new SparseArray<>();
            items.append(0, barcode);
            processor.receiveDetections(new Detector.Detections<>(items, new Frame.Metadata(), true));
        });
    }

    private static int formatFor(String rawValue) {
        boolean digits = rawValue.matches("[0-9]+");
        if (digits && rawValue.length() == 12)
            return Barcode.UPC_A;
        if (digits && rawValue.length() == 13)
            return Barcode.EAN_13;
        if (digits && rawValue.length() == 8)
            return Barcode.EAN_8;
        // GS1 DataMatrix, as printed on drug packs.
        return Barcode.DATA_MATRIX;
    }
}
