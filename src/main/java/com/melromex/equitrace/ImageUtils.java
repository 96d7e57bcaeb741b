package com.melromex.equitrace;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

/**
 * Helpers for photos taken with the camera, which store their orientation in the EXIF data
 * instead of rotating the pixels.
 */
public class ImageUtils {

    private static final String TAG = "EquiTrace_ImageUtils";

    /**
     * The clockwise rotation, in degrees (0, 90, 180 or 270), that shows the photo at path
     * upright. 0 when the file has no orientation or cannot be read.
     */
    public static int getCameraPhotoOrientation(String path) {
        if (path == null) {
            return 0;
        }
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Log.i(TAG, "Unable to read the orientation of " + path);
            return 0;
        }
    }

    /**
     * Returns the bitmap turned clockwise by degrees; the bitmap itself when there is nothing to
     * turn (null, or a multiple of 360 degrees).
     */
    public static Bitmap rotateImage(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }
}
