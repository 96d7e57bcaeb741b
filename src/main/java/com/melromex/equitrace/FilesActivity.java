/*
 * Lets the user browse a Dropbox folder tree and pick a file, which is downloaded and opened in
 * CsvPreviewActivity. Opening a folder pushes the current path onto parentPaths before listing the
 * new one, and Back pops it, so the stack follows the way down; with an empty stack, Back cancels
 * the activity. Listing and downloading run as background tasks whose callbacks, on the main
 * thread, close the single progress dialog and then either fill FilesAdapter, launch the preview
 * or show an error. loadData lists the start folder only on its first call. The preview's result
 * is passed on to the caller, and the activity then finishes.
 */
package com.melromex.equitrace;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

/**
 * Browses a Dropbox folder for a horse list to import. Folders open in place (Back goes up one
 * level); a file is downloaded into the files directory and shown in CsvPreviewActivity, whose
 * result is passed back to the caller.
 */
public class FilesActivity extends DropboxActivity {

    private static final String TAG = "FilesActivity";
    /**
     * Extra with the folder to open first; when it is missing the path is "", the Dropbox root.
     */
    public static final String EXTRA_PATH = "FilesActivity_Path";

    /**
     * Paths of the folders above the current one, nearest parent on top; empty while the start
     * folder is shown.
     */
    private final Deque<String> parentPaths = new ArrayDeque<>();
    private String path;
    private FilesAdapter filesAdapter;
    private TextView pathTextView;
    private TextView emptyTextView;
    private ProgressDialog progressDialog;
    /**
     * Set by the first loadData, so later calls don't list the folder again.
     */
    private boolean loaded = false;

    /**
     * Registered as a field, which puts it in place before the activity starts, as the Activity
     * Result API requires.
     */
    private final ActivityResultLauncher<Intent> previewResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // The preview closes when the import is done (or abandoned); so does the browser.
                setResult(result.getResultCode(), result.getData());
                finish();
            });

    public static Intent getIntent(Context context, String path) {
        Intent filesIntent = new Intent(context, FilesActivity.class);
        filesIntent.putExtra(EXTRA_PATH, path);
        return filesIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files);

        path = getIntent().getStringExtra(EXTRA_PATH);
        if (path == null) {
            path = "";
        }

        pathTextView = findViewById(R.id.files_path_text);
        emptyTextView = findViewById(R.id.files_empty_text);
        RecyclerView recyclerView = findViewById(R.id.files_list);
        filesAdapter = new FilesAdapter(new FilesAdapter.Callback() {
            @Override
            public void onFolderClicked(FolderMetadata folder) {
                // The current path is saved before it is replaced, so Back can return to it.
                parentPaths.push(path);
                // The lower-case path is kept, so the path bar shows it too: opening
                // "/Farm/Horses" sets path to "/farm/horses".
                path = folder.getPathLower();
                listFolder();
            }

            @Override
            public void onFileClicked(FileMetadata file) {
                downloadFile(file);
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(filesAdapter);
    }

    @Override
    protected void loadData() {
        // Listed once; resuming after the preview or a download keeps the current listing.
        if (!loaded) {
            loaded = true;
            listFolder();
        }
    }

    @Override
    public void onBackPressed() {
        // Example: going from the root into /a and then /a/b leaves the stack as "/a" then "".
        // Back twice returns to /a and then to the root, and a third Back cancels.
        if (!parentPaths.isEmpty()) {
            path = parentPaths.pop();
            listFolder();
        } else {
            // The caller gets a cancel instead of a preview result.
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    private void listFolder() {
        // The root path "" is shown as "/".
        pathTextView.setText(path.length() == 0 ? "/" : path);
        showProgress(getString(R.string.loading_dropbox_folder));
        // onDataLoaded and onError are called from onPostExecute, on the main thread, so they can
        // update views directly.
        new ListFolderTask(DropboxClientFactory.getClient(), new ListFolderTask.Callback() {
            @Override
            public void onDataLoaded(List<Metadata> entries) {
                cancelProgress();
                filesAdapter.setFiles(entries);
                emptyTextView.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(Exception e) {
                cancelProgress();
                Log.e(TAG, "Failed to list folder.", e);
                showError(getString(R.string.unable_to_list_dropbox_folder));
            }
        }).execute(path);
    }

    private void downloadFile(FileMetadata file) {
        showProgress(getString(R.string.downloading_file));
        // The callbacks run on the main thread, like those of the listing task, and close the
        // progress dialog first.
        new DownloadFileTask(this, DropboxClientFactory.getClient(), new DownloadFileTask.Callback() {
            @Override
            public void onDownloadComplete(File result) {
                cancelProgress();
                // A null file opens no preview and shows no error; the browser just stays open.
                if (result != null) {
                    Intent preview = new Intent(FilesActivity.this, CsvPreviewActivity.class);
                    // The file's absolute path is passed under the "filepath" key, which the
                    // preview reads to find the file.
                    preview.putExtra("filepath", result.getAbsolutePath());
                    previewResultLauncher.launch(preview);
                }
            }

            @Override
            public void onError(Exception e) {
                cancelProgress();
                Log.e(TAG, "Failed to download file.", e);
                showError(getString(R.string.unable_to_download_dropbox_file));
            }
        }).execute(file);
    }

    private void showProgress(String message) {
        // Only one progress dialog is kept: any earlier one is dismissed before a new one is made.
        cancelProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        // It can't be cancelled, so the user waits until a task callback closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void cancelProgress() {
        // Does nothing when no dialog is open, so every callback can call it.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showError(String message) {
        // Once the activity is finishing a dialog window can no longer be shown, so late errors
        // are dropped.
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, (dialog, id) -> dialog.cancel())
                .show();
    }

    /**
     * Lists every entry of one folder, following the cursor until the listing is complete.
     */
    static class ListFolderTask extends AsyncTask<String, Void, List<Metadata>> {

        interface Callback {
            void onDataLoaded(List<Metadata> entries);

            void onError(Exception e);
        }

        private final DbxClientV2 mDbxClient;
        private final Callback mCallback;
        /**
         * Written on the background thread and read in onPostExecute. When it is set, the returned
         * list is null.
         */
        private Exception mException;

        ListFolderTask(DbxClientV2 dbxClient, Callback callback) {
            mDbxClient = dbxClient;
            mCallback = callback;
        }

        @Override
        protected List<Metadata> doInBackground(String... params) {
            try {
                List<Metadata> entries = new ArrayList<>();
                // params[0] is the folder path, and "" lists the root.
                ListFolderResult result = mDbxClient.files().listFolder(params[0]);
                entries.addAll(result.getEntries());
                // Dropbox returns a large folder in pages. Each continue call passes the previous
                // page's cursor, and the loop ends when hasMore is false.
                while (result.getHasMore()) {
                    result = mDbxClient.files().listFolderContinue(result.getCursor());
                    entries.addAll(result.getEntries());
                }
                return entries;
            } catch (DbxException e) {
                mException = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Metadata> result) {
            super.onPostExecute(result);
            if (mException != null) {
                mCallback.onError(mException);
            } else {
                mCallback.onDataLoaded(result);
            }
        }
    }

    /**
     * Folders first, then files, each in name order. Image files show their Dropbox thumbnail.
     */
    static class FilesAdapter extends RecyclerView.Adapter<FilesAdapter.MetadataViewHolder> {

        interface Callback {
            void onFolderClicked(FolderMetadata folder);

            void onFileClicked(FileMetadata file);
        }

        private final Callback mCallback;
        private final List<Metadata> mFiles = new ArrayList<>();

        FilesAdapter(Callback callback) {
            mCallback = callback;
        }

        /**
         * Entries that are neither folders nor files, such as deleted-entry metadata, are left out
         * of the list.
         */
        void setFiles(List<Metadata> files) {
            mFiles.clear();
            List<Metadata> folders = new ArrayList<>();
            List<Metadata> plainFiles = new ArrayList<>();
            for (Metadata entry : files) {
                if (entry instanceof FolderMetadata) {
                    folders.add(entry);
                } else if (entry instanceof FileMetadata) {
                    plainFiles.add(entry);
                }
            }
            // Names are compared ignoring case: "b.csv" and "A.csv" are listed as A.csv, then
            // b.csv.
            Collections.sort(folders, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            Collections.sort(plainFiles, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            mFiles.addAll(folders);
            mFiles.addAll(plainFiles);
            // The whole list is redrawn, since the order can change completely.
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public MetadataViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.files_item, parent, false);
            return new MetadataViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MetadataViewHolder holder, int position) {
            Metadata item = mFiles.get(position);
            holder.textView.setText(item.getName());

            // When getPicasso returns null, no thumbnails are requested and only the fixed icons
            // are shown.
            Picasso picasso = PicassoClient.getPicasso();
            if (picasso != null) {
                // A recycled holder may still have a thumbnail request for its earlier item
                // running; cancelling it keeps that image from landing on the new item.
                picasso.cancelRequest(holder.imageView);
            }
            if (item instanceof FolderMetadata) {
                holder.imageView.setImageResource(R.drawable.ic_dropbox_folder);
            } else {
                holder.imageView.setImageResource(R.drawable.ic_dropbox_file);
                // The fixed file icon stays as placeholder and as error image, and the thumbnail
                // is fetched through FileThumbnailRequestHandler's dropbox URI.
                if (picasso != null && isImage(item.getName())) {
                    picasso.load(FileThumbnailRequestHandler.buildPicassoUri((FileMetadata) item))
                            .placeholder(R.drawable.ic_dropbox_file)
                            .error(R.drawable.ic_dropbox_file)
                            .into(holder.imageView);
                }
            }

            holder.itemView.setOnClickListener(v -> {
                // The position is read when the click happens, because the position bound here can
                // be out of date once the list changes.
                Metadata clicked = mFiles.get(holder.getAdapterPosition());
                if (clicked instanceof FolderMetadata) {
                    mCallback.onFolderClicked((FolderMetadata) clicked);
                } else if (clicked instanceof FileMetadata) {
                    mCallback.onFileClicked((FileMetadata) clicked);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mFiles.size();
        }

        private static boolean isImage(String name) {
            // Locale.ENGLISH keeps lower-casing the same on every device language; in Turkish, for
            // example, "I" would not become "i". With it, "Photo.JPG" becomes "photo.jpg" and
            // matches, while "horses.csv" does not.
            String lower = name.toLowerCase(Locale.ENGLISH);
            return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")
                    || lower.endsWith(".gif") || lower.endsWith(".bmp");
        }

        static class MetadataViewHolder extends RecyclerView.ViewHolder {
            final TextView textView;
            final ImageView imageView;

            MetadataViewHolder(View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.file_name_text);
                imageView = itemView.findViewById(R.id.file_image);
            }
        }
    }
}
