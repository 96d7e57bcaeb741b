/*
 * Downloads one Dropbox file into the app's files directory on a background thread and reports the
 * outcome on the main thread. doInBackground saves the file under its metadata name, fetches that
 * metadata's revision, announces the file to the media scanner and returns it, storing any failure
 * in mException. onPostExecute then calls exactly one Callback method: onError when an exception
 * was stored, onDownloadComplete otherwise.
 */
package com.melromex.equitrace;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class DownloadFileTask extends AsyncTask<FileMetadata, Void, File> {

    private final Context mContext;
    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    /**
     * Written on the worker thread and read in onPostExecute on the main thread; AsyncTask runs
     * these in that order.
     */
    private Exception mException;

    public interface Callback {
        void onDownloadComplete(File result);

        void onError(Exception e);
    }

    DownloadFileTask(Context context, DbxClientV2 dbxClient, Callback callback) {
        mContext = context;
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected void onPostExecute(File result) {
        super.onPostExecute(result);
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDownloadComplete(result);
        }
    }

    @Override
    protected File doInBackground(FileMetadata... params) {
        // Only the first metadata argument is used.
        FileMetadata metadata = params[0];
        try {
            File path = EquiTrace.getContext().getFilesDir();
            File file = new File(path, metadata.getName());

            // Make sure the files directory exists.
            if (!path.exists()) {
                if (!path.mkdirs()) {
                    mException = new RuntimeException("Unable to create directory: " + path);
                }
            } else if (!path.isDirectory()) {
                mException = new IllegalStateException("Download path is not a directory: " + path);
                return null;
            }

            // Download the file.
            try (OutputStream outputStream = new FileOutputStream(file)) {
                // Passing the revision fetches that exact version rather than whatever is newest
                // at the path.
                mDbxClient.files()
                        .download(metadata.getPathLower(), metadata.getRev())
                        .download(outputStream);
            }

            // Tell android about the file
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(file));
            mContext.sendBroadcast(intent);

            return file;
        } catch (DbxException | IOException e) {
            // Returning null with mException set makes onPostExecute call onError.
            mException = e;
        }

        return null;
    }

}
