package com.melromex.equitrace.repro.pregnancy_scan.pregnancy_photos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.ReproPhotoFiles;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.pregnancy_scan.FoetalPhoto;
import com.melromex.equitrace.repro.pregnancy_scan.PregnancyPhotosInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Bottom sheet for the scan photo of one embryo: shows it, takes or picks a new one, deletes it
 * and edits its description. Photos are stored in the files directory under the name FoetalPhoto
 * gives for the mare's microchip and are marked for upload; the pregnancy scan uploads them when
 * it is saved. Done hands the photo back through PregnancyPhotosInterface with the slot index the
 * sheet was opened for.
 */
public class PregnancyPhotoBottomSheet extends BottomSheetDialogFragment {

    public static String TAG = "PregnancyPhotoBottomSheet";

    private Activity activity;
    private MareData mareData;
    private ArrayList<FoetalPhoto> foetalPhotos;
    private int index;
    private PregnancyPhotosInterface callback;
    private int embryoCount;

    /**
     * Working copy of the slot's photo. It becomes the slot's photo only when Done is pressed.
     */
    private FoetalPhoto photo;
    private FoetalPhoto originalPhoto;
    private String originalImagePath;
    private boolean originalToUpload;

    private ImageView photoImageView;
    private EditText descriptionEditText;
    private Button deletePhotoButton;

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
                if (taken != null && taken) {
                    File capture = ReproPhotoFiles.cameraCaptureFile(requireContext());
                    storePhoto(Uri.fromFile(capture));
                    capture.delete();
                }
            });

    public PregnancyPhotoBottomSheet() {
    }

    /**
     * index is the embryo slot (0 for the first embryo). A list shorter than index + 1 holds one
     * photo shared by every embryo, which is then the one shown.
     */
    public PregnancyPhotoBottomSheet(Activity activity, MareData mareData, ArrayList<FoetalPhoto> foetalPhotos,
                                     int index, PregnancyPhotosInterface callback, int embryoCount) {
        this.activity = activity;
        this.mareData = mareData;
        this.foetalPhotos = foetalPhotos;
        this.index = index;
        this.callback = callback;
        this.embryoCount = embryoCount;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomSheetDialog);
        // Re-created by the system without its arguments: nothing to show.
        if (mareData == null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener((DialogInterface d) -> {
            FrameLayout bottomSheet = ((BottomSheetDialog) d).findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_pregnancy_photo, container, false);
        if (mareData == null) {
            return view;
        }
        if (activity == null) {
            activity = getActivity();
        }

        FoetalPhoto slotPhoto = null;
        if (foetalPhotos != null && foetalPhotos.size() > 0) {
            slotPhoto = (index >= 0 && index < foetalPhotos.size()) ? foetalPhotos.get(index) : foetalPhotos.get(0);
        }
        photo = slotPhoto != null ? slotPhoto : new FoetalPhoto();
        originalPhoto = photo;
        originalImagePath = photo.getImagePath();
        originalToUpload = photo.isToUpload();

        TextView title = view.findViewById(R.id.pregnancy_photo_title);
        if (embryoCount > 1) {
            title.setText(String.format(Locale.getDefault(), getString(R.string.embryo_x_photo), index + 1));
        } else {
            title.setText(R.string.pregnancy_photo);
        }

        photoImageView = view.findViewById(R.id.pregnancy_photo_image);
        descriptionEditText = view.findViewById(R.id.pregnancy_photo_description);
        descriptionEditText.setText(photo.getPhotoDescription() != null ? photo.getPhotoDescription() : "");

        view.findViewById(R.id.take_pregnancy_photo_button).setOnClickListener(v -> takePhoto());
        view.findViewById(R.id.choose_pregnancy_photo_button).setOnClickListener(v -> pickPhotoLauncher.launch("image/*"));
        deletePhotoButton = view.findViewById(R.id.delete_pregnancy_photo_button);
        deletePhotoButton.setOnClickListener(v -> deletePhoto());
        view.findViewById(R.id.pregnancy_photo_done_button).setOnClickListener(v -> donePressed());
        view.findViewById(R.id.pregnancy_photo_cancel_button).setOnClickListener(v -> cancelPressed());

        showPhoto();
        return view;
    }

    private void takePhoto() {
        try {
            File capture = ReproPhotoFiles.cameraCaptureFile(requireContext());
            takePhotoLauncher.launch(ReproPhotoFiles.cameraOutputUri(requireContext(), capture));
        } catch (IllegalArgumentException e) {
            // No provider path covers the cache directory: fall back to picking a photo.
            pickPhotoLauncher.launch("image/*");
        }
    }

    /**
     * Copies the image into the slot photo's file and marks it for upload.
     */
    private void storePhoto(Uri source) {
        FoetalPhoto previous = photo;
        if (photo == originalPhoto && originalImagePath.length() > 0) {
            // Replacing a stored photo: the new one gets its own index and file, so Cancel can
            // still go back to the old one.
            FoetalPhoto replacement = new FoetalPhoto();
            replacement.setPhotoDescription(photo.getPhotoDescription());
            photo = replacement;
        }
        File target = new File(requireContext().getFilesDir(), photo.imageFileName(mareData.getMicrochip()) + ".jpg");
        if (ReproPhotoFiles.copyToFile(requireContext(), source, target)) {
            photo.setImagePath(target.getPath());
            photo.setToUpload(true);
        } else {
            photo = previous;
            new AlertDialog.Builder(requireContext())
                    .setMessage(R.string.unable_to_save_photo)
                    .setPositiveButton(R.string.ok, (dialog, id) -> dialog.cancel())
                    .show();
        }
        showPhoto();
    }

    private void deletePhoto() {
        String path = photo.getImagePath();
        if (path.length() > 0 && !path.equals(originalImagePath)) {
            // A photo taken in this sheet and not kept: remove its file.
            new File(path).delete();
        }
        photo.setImagePath("");
        photo.setToUpload(false);
        showPhoto();
    }

    private void showPhoto() {
        Bitmap bitmap = ReproPhotoFiles.loadBitmap(photo.getImagePath());
        if (bitmap != null) {
            photoImageView.setImageBitmap(bitmap);
        } else {
            photoImageView.setImageResource(R.drawable.ic_baseline_photo_camera_24);
        }
        deletePhotoButton.setVisibility(photo.containsImage() ? View.VISIBLE : View.INVISIBLE);
    }

    private void donePressed() {
        photo.setPhotoDescription(descriptionEditText.getText().toString().trim());
        if (callback != null) {
            callback.photoUpdated(photo, index);
        }
        dismiss();
    }

    /**
     * Puts back the photo as it was when the sheet opened.
     */
    private void cancelPressed() {
        restoreOriginal();
        dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (photo != null) {
            restoreOriginal();
        }
    }

    private void restoreOriginal() {
        // A photo stored in this sheet and not kept is removed.
        if (photo.containsImage() && !photo.getImagePath().equals(originalImagePath)) {
            new File(photo.getImagePath()).delete();
        }
        originalPhoto.setImagePath(originalImagePath);
        originalPhoto.setToUpload(originalToUpload);
    }
}
