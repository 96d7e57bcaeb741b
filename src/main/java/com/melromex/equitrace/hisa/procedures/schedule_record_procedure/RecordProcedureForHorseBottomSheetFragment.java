/*
 * Shows a RecordForHorseFragment for one horse and procedure inside a bottom sheet that fills the
 * window height. The constructor captures the context, horse, procedure and callback, and
 * `onCreateView` passes them on to the child fragment. Sizing waits for the dialog's show event,
 * when the sheet's container view exists. Once shown, the sheet is stretched to the display height
 * and forced to the expanded state.
 */
package com.melromex.equitrace.hisa.procedures.schedule_record_procedure;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.melromex.equitrace.Horse;
import com.melromex.equitrace.R;
import com.melromex.equitrace.hisa.procedures.model.Procedure;

public class RecordProcedureForHorseBottomSheetFragment extends BottomSheetDialogFragment {

    public static String TAG = "RecordProcedureForHorseBottomSheetFragment";

    private Context context;
    private Horse horse;
    private Procedure procedure;
    /**
     * Handed unchanged to the child fragment, which reports the recorded procedure through it.
     */
    private ProcedureRecordedCallback callback;

    public RecordProcedureForHorseBottomSheetFragment(Context context, Horse horse, Procedure procedure, ProcedureRecordedCallback callback) {
        this.context = context;
        this.horse = horse;
        this.procedure = procedure;
        this.callback = callback;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the app's bottom-sheet theme; it must be set in `onCreate`, before the dialog is
        // created.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomSheetDialog);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Resizing happens on show because `design_bottom_sheet`, the container view the material
        // library creates, can be found only once the dialog is laid out.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
                setupFullHeight(bottomSheetDialog);
                BottomSheetBehavior behavior = BottomSheetBehavior.from((FrameLayout) bottomSheetDialog.findViewById(R.id.design_bottom_sheet));
                // Expanding here, as well as in `setupFullHeight`, opens the sheet at full height
                // rather than at its collapsed peek height.
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        return dialog;
    }

    private void setupFullHeight(BottomSheetDialog bottomSheetDialog) {
        FrameLayout bottomSheet = (FrameLayout) bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

        int windowHeight = getWindowHeight();
        // The height is set only when the sheet already has layout parameters; the same object is
        // then set back so the view lays out again.
        if (layoutParams != null) {
            layoutParams.height = windowHeight;
        }
        bottomSheet.setLayoutParams(layoutParams);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Reads the display height in pixels; the cast requires the fragment's context to be an
     * Activity.
     */
    private int getWindowHeight() {
        // Calculate window height for fullscreen use
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_open_caslicks_bottom_sheet, container, false);

        // The child receives `true` plus the constructor's values through `init`, so they must be
        // set before this view is created.
        RecordForHorseFragment fragment = new RecordForHorseFragment();
        fragment.init(context, horse, procedure, true, callback);
        // The child fragment manager ties the embedded fragment's lifetime to this sheet;
        // `replace` clears anything already in the frame.
        getChildFragmentManager()
                .beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.framelayout_open_caslicks, fragment)
                .commit();

        return view;
    }
}
