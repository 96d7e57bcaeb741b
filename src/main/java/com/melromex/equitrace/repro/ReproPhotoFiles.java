package com.melromex.equitrace.repro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File handling shared by the cyst and pregnancy photo screens: photos are kept in the app's
 * files directory under the name the photo object gives, and uploaded from there.
 */
public final class ReproPhotoFiles {

    private static final String TAG = "ReproPhotoFiles";

    /**
     * Must match the FileProvider declared in the manifest.
     */
    public static final String FILE_PROVIDER_AUTHORITY = "com.equineadvances.equitrace.provider";

    private ReproPhotoFiles() {
    }

    /**
     * Copies a picked or captured image into target, replacing any earlier file. Returns false
     * when the source cannot be read or the copy fails; a partial file is removed.
     */
    public static boolean copyToFile(Context context, Uri source, File target) {
        File partial = new File(target.getPath() + ".part");
        try (InputStream in = context.getContentResolver().openInputStream(source)) {
            if (in == null) {
                return false;
            }
            try (OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            if (!partial.renameTo(target)) {
                partial.delete();
                return false;
            }
            return true;
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Unable to copy photo: " + e.getMessage());
            if (partial.exists()) {
                partial.delete();
            }
            return false;
        }
    }

    /**
     * A content URI the camera app may write to, for a file in the cache directory.
     */
    public static Uri cameraOutputUri(Context context, File file) {
        return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
    }

    /**
     * A cache file for the camera to write into before the photo is moved to its final name.
     */
    public static File cameraCaptureFile(Context context) {
        return new File(context.getCacheDir(), "camera_capture.jpg");
    }

    /**
     * Decodes the photo at path, or null when there is none.
     */
    public static Bitmap loadBitmap(String path) {
        if (path == null || path.length() == 0 || !new File(path).exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }
}
