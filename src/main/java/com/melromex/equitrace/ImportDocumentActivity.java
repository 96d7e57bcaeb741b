package com.melromex.equitrace;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * Picks (or receives from another app) a PDF or an image and hands it to AssignDocumentActivity,
 * which previews it, attaches it to a horse, uploads it and stores it through DocumentDB. The
 * optional "microchip" and "descriptionPrefix" extras are passed on unchanged, so a caller that
 * names a horse gets the document attached to that horse.
 */
public class ImportDocumentActivity extends AppCompatActivity {

    private static final String TAG = "ImportDocumentActivity";

    public static final String MICROCHIP = "microchip";
    public static final String DESCRIPTION_PREFIX = "descriptionPrefix";

    private static final String[] DOCUMENT_TYPES = {"application/pdf", "image/*"};

    private String microchip;
    private String descriptionPrefix;

    private final ActivityResultLauncher<String[]> pickDocumentLauncher = registerForActivityResult(
            new ActivityResultContracts.OpenDocument(),
            uri -> {
                // A cancelled picker returns null and leaves this screen open so the user can pick
                // again or cancel.
                if (uri != null) {
                    documentChosen(uri);
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_document);

        Intent intent = getIntent();
        microchip = intent.getStringExtra(MICROCHIP);
        descriptionPrefix = intent.getStringExtra(DESCRIPTION_PREFIX);

        findViewById(R.id.choose_document_button).setOnClickListener(this::chooseDocumentPressed);
        findViewById(R.id.cancel_import_button).setOnClickListener(v -> finish());

        if (savedInstanceState == null) {
            Uri received = receivedDocument(intent);
            if (received != null) {
                // Shared into the app (ACTION_SEND or ACTION_VIEW): no picker needed.
                documentChosen(received);
            } else {
                chooseDocumentPressed(null);
            }
        }
    }

    /**
     * The document another app handed over, if any: the data of ACTION_VIEW or the stream of
     * ACTION_SEND.
     */
    private Uri receivedDocument(Intent intent) {
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            return intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            return intent.getData();
        }
        return null;
    }

    public void chooseDocumentPressed(View view) {
        pickDocumentLauncher.launch(DOCUMENT_TYPES);
    }

    /**
     * Checks that the document is a PDF or an image and opens the assign screen with it.
     */
    private void documentChosen(Uri uri) {
        String mimeType = mimeTypeOf(uri);
        if (mimeType == null || !(mimeType.equalsIgnoreCase("application/pdf") || mimeType.toLowerCase(Locale.ENGLISH).startsWith("image/"))) {
            Log.i(TAG, "Unsupported document type: " + mimeType);
            showUnsupportedDocumentDialog();
            return;
        }

        Intent assign = new Intent(this, AssignDocumentActivity.class);
        // The assign screen reads the document from the data URI and the type from the intent
        // type. The read grant travels with the data URI.
        assign.setDataAndType(uri, mimeType);
        assign.putExtra("filepath", uri.toString());
        assign.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (microchip != null) {
            assign.putExtra(MICROCHIP, microchip);
        }
        if (descriptionPrefix != null) {
            assign.putExtra(DESCRIPTION_PREFIX, descriptionPrefix);
        }
        startActivity(assign);
        finish();
    }

    /**
     * The provider's type for content URIs, otherwise the type that matches the file extension.
     */
    private String mimeTypeOf(Uri uri) {
        String type = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            type = getContentResolver().getType(uri);
        }
        if (type == null) {
            String name = uri.getLastPathSegment();
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                try {
                    String displayName = AssignDocumentActivity.getContentName(getContentResolver(), uri);
                    if (displayName != null) {
                        name = displayName;
                    }
                } catch (Exception e) {
                    Log.i(TAG, "No display name for " + uri);
                }
            }
            if (name != null) {
                int dot = name.lastIndexOf('.');
                if (dot >= 0) {
                    String extension = name.substring(dot + 1).toLowerCase(Locale.ENGLISH);
                    type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    if (type == null) {
                        type = commonTypeForExtension(extension);
                    }
                }
            }
        }
        return type;
    }

    /**
     * The types this screen accepts, for when the platform's extension table has no entry.
     */
    private static String commonTypeForExtension(String extension) {
        switch (extension) {
            case "pdf":
                return "application/pdf";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "gif":
                return "image/gif";
            case "webp":
                return "image/webp";
            case "heic":
                return "image/heic";
            default:
                return null;
        }
    }

    private void showUnsupportedDocumentDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.only_pdf_or_image_documents)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, (dialog, id) -> dialog.cancel())
                .show();
    }
}
