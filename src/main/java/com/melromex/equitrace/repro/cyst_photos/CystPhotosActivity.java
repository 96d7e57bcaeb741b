/*
 * Shows a mare's uterine cysts one at a time, with their photo and description, and lets the user
 * change both. showCyst fills the views for the current position. The photo buttons and the
 * description watcher change the cyst at that position and write it back through cystUpdated.
 * hasCyst guards every step that touches the list, so an empty list or a bad position does
 * nothing. The list and position are saved with the instance state and win over the intent extras
 * when the screen is recreated; returnCysts sends the list back.
 */
package com.melromex.equitrace.repro.cyst_photos;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.ReproPhotoFiles;
import com.melromex.equitrace.repro.uterine_cysts.Cyst;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Photos of a mare's uterine cysts, one cyst at a time, starting at the "CYST_POSITION" extra.
 * The cysts arrive as the Serializable list "cysts" and go back, changed, as "cystsReturn" with
 * RESULT_OK, both from Done and from Back. A new photo is stored in the files directory under the
 * cyst's own file name and marked for upload; the mare's save uploads it.
 */
public class CystPhotosActivity extends AppCompatActivity implements CystPhotoInterface {

    public static final String CYSTS = "cysts";
    public static final String CYSTS_RETURN = "cystsReturn";
    public static final String CYST_POSITION = "CYST_POSITION";

    private ArrayList<Cyst> cysts;
    /**
     * Taken from the "microchip" extra; shown as the title and passed to Cyst.imageFileName to
     * name the photo files.
     */
    private String microchip;
    private int position;

    private TextView cystTitleTextView;
    private ImageView cystImageView;
    private EditText descriptionEditText;
    private Button previousButton;
    private Button nextButton;
    private Button deletePhotoButton;
    /**
     * True only while showCyst sets the description text.
     */
    private boolean showingCyst = false;

    private final ActivityResultLauncher<String> pickPhotoLauncher = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            uri -> {
                if (uri != null) {
                    storePhoto(uri);
                }
            });

    private final ActivityResultLauncher<Uri> takePhotoLauncher = registerForActivityResult(
            new ActivityResultContracts.TakePicture(),
            taken -> {
                // The result is a Boolean and may be null; only a confirmed capture is stored.
                if (taken != null && taken) {
                    File capture = ReproPhotoFiles.cameraCaptureFile(this);
                    storePhoto(Uri.fromFile(capture));
                    // The cache file is removed whether or not the copy worked, so each capture
                    // starts from an empty file.
                    capture.delete();
                }
            });

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cyst_photos);

        Intent intent = getIntent();
        microchip = intent.getStringExtra("microchip");
        cysts = (ArrayList<Cyst>) intent.getSerializableExtra(CYSTS);
        if (cysts == null) {
            cysts = new ArrayList<>();
        }
        position = intent.getIntExtra(CYST_POSITION, 0);
        // A recreated screen keeps the edited list and the cyst that was showing, instead of the
        // list first passed in.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt(CYST_POSITION, position);
            ArrayList<Cyst> savedCysts = (ArrayList<Cyst>) savedInstanceState.getSerializable(CYSTS);
            if (savedCysts != null) {
                cysts = savedCysts;
            }
        }
        setTitle(microchip);

        cystTitleTextView = findViewById(R.id.cyst_photo_title);
        cystImageView = findViewById(R.id.cyst_photo_image);
        descriptionEditText = findViewById(R.id.cyst_photo_description);
        previousButton = findViewById(R.id.previous_cyst_button);
        nextButton = findViewById(R.id.next_cyst_button);
        deletePhotoButton = findViewById(R.id.delete_cyst_photo_button);

        previousButton.setOnClickListener(v -> showCyst(position - 1));
        nextButton.setOnClickListener(v -> showCyst(position + 1));
        findViewById(R.id.take_cyst_photo_button).setOnClickListener(v -> takePhoto());
        findViewById(R.id.choose_cyst_photo_button).setOnClickListener(v -> pickPhotoLauncher.launch("image/*"));
        deletePhotoButton.setOnClickListener(v -> deletePhoto());
        findViewById(R.id.cyst_photos_done_button).setOnClickListener(v -> returnCysts());

        descriptionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Ignores the text set while a cyst is being shown.
                if (showingCyst || !hasCyst()) {
                    return;
                }
                Cyst cyst = cysts.get(position);
                cyst.setCystDescription(s.toString());
                cystUpdated(cyst, position);
            }
        });

        showCyst(position);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CYST_POSITION, position);
        outState.putSerializable(CYSTS, cysts);
    }

    private boolean hasCyst() {
        return position >= 0 && position < cysts.size();
    }

    /**
     * Shows the cyst at the given list position; positions outside the list are ignored.
     */
    private void showCyst(int newPosition) {
        // With no cysts the position is left as it came, so hasCyst stays false and the photo and
        // delete actions do nothing.
        if (cysts.isEmpty()) {
            cystTitleTextView.setText(R.string.no_cysts_recorded);
            previousButton.setEnabled(false);
            nextButton.setEnabled(false);
            deletePhotoButton.setVisibility(View.INVISIBLE);
            return;
        }
        if (newPosition < 0 || newPosition >= cysts.size()) {
            return;
        }
        position = newPosition;
        Cyst cyst = cysts.get(position);

        showingCyst = true;
        // A cyst with no index letter gets one from its position: 0 gives "A", 2 gives "C".
        String letter = cyst.getIndexLetter() != null ? cyst.getIndexLetter() : String.valueOf((char) ('A' + position));
        String horn = cyst.getHornDescription(this);
        cystTitleTextView.setText(String.format(Locale.getDefault(), getString(R.string.cyst_x_photo), letter)
                + (horn.length() > 0 ? " - " + horn : ""));
        descriptionEditText.setText(cyst.getCystDescription());
        showingCyst = false;

        showPhoto(cyst);
        previousButton.setEnabled(position > 0);
        // With 3 cysts at position 2, Next is disabled and Previous enabled.
        nextButton.setEnabled(position < cysts.size() - 1);
    }

    private void showPhoto(Cyst cyst) {
        Bitmap bitmap = ReproPhotoFiles.loadBitmap(cyst.getImagePath());
        if (bitmap != null) {
            cystImageView.setImageBitmap(bitmap);
        } else {
            cystImageView.setImageResource(R.drawable.ic_baseline_photo_camera_24);
        }
        // Delete is shown only when the cyst holds an image, whether or not its file could be
        // decoded.
        deletePhotoButton.setVisibility(cyst.containsImage() ? View.VISIBLE : View.INVISIBLE);
    }

    private void takePhoto() {
        if (!hasCyst()) {
            return;
        }
        try {
            File capture = ReproPhotoFiles.cameraCaptureFile(this);
            // The camera app writes the full image through this content URI into the cache file,
            // which takePhotoLauncher's callback then copies.
            takePhotoLauncher.launch(ReproPhotoFiles.cameraOutputUri(this, capture));
        } catch (IllegalArgumentException e) {
            // No provider path covers the cache directory: fall back to picking a photo.
            pickPhotoLauncher.launch("image/*");
        }
    }

    private void storePhoto(Uri source) {
        if (!hasCyst()) {
            return;
        }
        Cyst cyst = cysts.get(position);
        // Each cyst has one file in the files directory, so a new photo replaces its earlier one.
        File target = new File(getFilesDir(), cyst.imageFileName(microchip) + ".jpg");
        if (ReproPhotoFiles.copyToFile(this, source, target)) {
            cyst.setImagePath(target.getPath());
            // Marks the photo for the upload done when the mare is saved.
            cyst.setToUpload(true);
            cystUpdated(cyst, position);
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.unable_to_save_photo)
                    .setPositiveButton(R.string.ok, (dialog, id) -> dialog.cancel())
                    .show();
        }
        // Runs on failure too, so the view again matches the cyst.
        showPhoto(cyst);
    }

    private void deletePhoto() {
        if (!hasCyst()) {
            return;
        }
        Cyst cyst = cysts.get(position);
        if (cyst.containsImage()) {
            // The file is removed from disk at once, and the cyst no longer points to it or waits
            // for upload.
            new File(cyst.getImagePath()).delete();
        }
        cyst.clearImagePath();
        cyst.setToUpload(false);
        cystUpdated(cyst, position);
        showPhoto(cyst);
    }

    @Override
    public void cystUpdated(Cyst cyst, int position) {
        // Positions outside the list are ignored.
        if (position >= 0 && position < cysts.size()) {
            cysts.set(position, cyst);
        }
    }

    private void returnCysts() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // Sent as the full list, including cysts that were not changed.
        bundle.putSerializable(CYSTS_RETURN, cysts);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back keeps the changes, as on the cysts screen.
        returnCysts();
    }
}
