/*
 * Shows one horse document, preferring an existing local copy and otherwise downloading it into a
 * folder named after the document key. Once a file is on disk, it is shown either as a bitmap or,
 * for a PDF, through a descriptor, renderer and open page kept in fields. The page buttons step
 * pageIndex by one. closePdf releases the page, renderer and descriptor, both when opening fails
 * and in onDestroy.
 */
package com.melromex.equitrace;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Shows one stored horse document, passed as the Serializable extra "HorseDocument". An image is
 * shown as it is; a PDF is rendered page by page with PdfRenderer. The local copy is used when
 * there is one, otherwise the document is downloaded into its own folder in the files directory
 * first.
 */
public class ViewDocumentActivity extends AppCompatActivity {

    private static final String TAG = "ViewDocumentActivity";
    public static final String HORSE_DOCUMENT = "HorseDocument";

    private HorseDocument document;
    private ImageView documentImageView;
    private TextView pageTextView;
    private Button previousPageButton;
    private Button nextPageButton;
    private ProgressBar progressBar;

    /**
     * These three are set by openPdf and showPdfPage and cleared to null by closePdf; all stay
     * null for images.
     */
    private ParcelFileDescriptor fileDescriptor;
    private PdfRenderer pdfRenderer;
    private PdfRenderer.Page currentPage;
    /**
     * Changed only after a page has opened, so it always holds the page currently on screen.
     */
    private int pageIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_document);

        documentImageView = findViewById(R.id.document_image_view);
        pageTextView = findViewById(R.id.document_page_text_view);
        previousPageButton = findViewById(R.id.previous_page_button);
        nextPageButton = findViewById(R.id.next_page_button);
        progressBar = findViewById(R.id.document_progress_bar);
        // The buttons step from the shown page; showPdfPage ignores out-of-range indexes, so
        // pressing previous on page 0 asks for -1 and nothing happens.
        previousPageButton.setOnClickListener(v -> showPdfPage(pageIndex - 1));
        nextPageButton.setOnClickListener(v -> showPdfPage(pageIndex + 1));
        findViewById(R.id.close_document_button).setOnClickListener(v -> finish());
        // The controls stay hidden unless a PDF with more than one page opens.
        showPageControls(false);

        document = (HorseDocument) getIntent().getSerializableExtra(HORSE_DOCUMENT);
        // Everything after this reads the document, so a missing extra closes the screen at once.
        if (document == null) {
            finish();
            return;
        }

        TextView descriptionTextView = findViewById(R.id.document_description_text_view);
        descriptionTextView.setText(document.getDescription());
        TextView detailsTextView = findViewById(R.id.document_details_text_view);
        // For example, a date, a space, a time, two spaces and then the file name.
        detailsTextView.setText(String.format(Locale.getDefault(), "%s %s  %s",
                document.getDate(), document.getTime(), document.getName()));

        File localFile = localCopy();
        if (localFile != null) {
            showDocument(localFile);
        } else {
            downloadDocument();
        }
    }

    /**
     * The stored local file, given either as a full path or as a name in the files directory.
     */
    private File localCopy() {
        String localFile = document.getLocalFile();
        // A null or empty stored name means no local copy, so the document is downloaded.
        if (localFile == null || localFile.length() == 0) {
            return null;
        }
        File file = new File(localFile);
        // An absolute path is used only if it still exists; otherwise only its last name part is
        // looked up in the files directory, so "/old/dir/scan.pdf" falls back to
        // filesDir/scan.pdf.
        if (file.isAbsolute() && file.exists()) {
            return file;
        }
        file = new File(getFilesDir(), new File(localFile).getName());
        return file.exists() ? file : null;
    }

    private void downloadDocument() {
        progressBar.setVisibility(View.VISIBLE);
        // Each document gets its own folder, so documents with the same file name keep their own
        // copies.
        File dir = new File(getFilesDir(), document.documentKey());
        dir.mkdirs();
        document.downloadDocument(UserDetails.getInstance(), dir, new HorseDocument.DownloadCallback() {
            @Override
            public void onDownload(File file, String filePath) {
                // The view work is posted to the UI thread. The spinner is hidden before the
                // isDestroyed check, and a destroyed screen shows nothing.
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    if (isDestroyed()) {
                        return;
                    }
                    // When the callback gives no File, the returned path is used instead;
                    // showDocument then turns a missing file into the error dialog.
                    File downloaded = file != null ? file : new File(filePath);
                    showDocument(downloaded);
                });
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "Unable to download document: " + e.getMessage());
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    if (isDestroyed()) {
                        return;
                    }
                    showError();
                });
            }
        });
    }

    private boolean isPdf(File file) {
        // Checked in order: a type containing "pdf" (such as "application/pdf"), then the stored
        // file name, then the name of the file on disk; anything else is treated as an image.
        String type = document.getType();
        if (type != null && type.toLowerCase(Locale.ENGLISH).contains("pdf")) {
            return true;
        }
        String filename = document.getFilename();
        if (filename != null && filename.toLowerCase(Locale.ENGLISH).endsWith(".pdf")) {
            return true;
        }
        return file.getName().toLowerCase(Locale.ENGLISH).endsWith(".pdf");
    }

    private void showDocument(File file) {
        if (file == null || !file.exists()) {
            showError();
            return;
        }
        if (isPdf(file)) {
            openPdf(file);
        } else {
            showImage(file);
        }
    }

    private void showImage(File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        // decodeFile gives null for data it cannot decode, which shows the error dialog instead of
        // a blank view.
        if (bitmap == null) {
            showError();
            return;
        }
        documentImageView.setImageBitmap(bitmap);
    }

    private void openPdf(File file) {
        try {
            fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            pdfRenderer = new PdfRenderer(fileDescriptor);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Unable to open PDF: " + e.getMessage());
            closePdf();
            showError();
            return;
        }
        showPageControls(pdfRenderer.getPageCount() > 1);
        showPdfPage(0);
    }

    /**
     * Renders one page onto a white bitmap. Indexes outside the document are ignored. Only one
     * page may be open at a time, so the previous one is closed first.
     */
    private void showPdfPage(int index) {
        if (pdfRenderer == null || index < 0 || index >= pdfRenderer.getPageCount()) {
            return;
        }
        if (currentPage != null) {
            currentPage.close();
            currentPage = null;
        }
        // PdfRenderer allows only one open page, which is why the earlier page is closed just
        // above.
        currentPage = pdfRenderer.openPage(index);
        pageIndex = index;
        // Rendered at twice the page size in points so the text stays readable when shown full
        // width.
        Bitmap bitmap = Bitmap.createBitmap(currentPage.getWidth() * 2, currentPage.getHeight() * 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        documentImageView.setImageBitmap(bitmap);

        int pageCount = pdfRenderer.getPageCount();
        // The index is 0-based, so the first of three pages reads as page 1 of 3.
        pageTextView.setText(String.format(Locale.getDefault(), getString(R.string.page_x_of_y), index + 1, pageCount));
        // The buttons are disabled at either end, so a one-page document enables neither.
        previousPageButton.setEnabled(index > 0);
        nextPageButton.setEnabled(index < pageCount - 1);
    }

    private void showPageControls(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        pageTextView.setVisibility(visibility);
        previousPageButton.setVisibility(visibility);
        nextPageButton.setVisibility(visibility);
    }

    private void showError() {
        showPageControls(false);
        new android.app.AlertDialog.Builder(this)
                .setMessage(R.string.unable_to_show_document)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, (dialog, id) -> dialog.cancel())
                .show();
    }

    private void closePdf() {
        // The page is closed before the renderer and the renderer before its descriptor. Each is
        // set to null, so a second call does nothing more. An IOException from closing the
        // descriptor is ignored.
        if (currentPage != null) {
            currentPage.close();
            currentPage = null;
        }
        if (pdfRenderer != null) {
            pdfRenderer.close();
            pdfRenderer = null;
        }
        if (fileDescriptor != null) {
            try {
                fileDescriptor.close();
            } catch (IOException ignored) {
            }
            fileDescriptor = null;
        }
    }

    @Override
    protected void onDestroy() {
        // The renderer and descriptor are released while the activity still exists, before the
        // superclass tears it down.
        closePdf();
        super.onDestroy();
    }
}
