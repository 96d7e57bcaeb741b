/*
 * Hosts RecordForHorseFragment for one horse and procedure in a plain dialog instead of a bottom
 * sheet. It reuses the bottom-sheet layout and its frame id for the child. The constructor
 * captures the context, horse, procedure and callback, and `onCreateView` forwards them to the
 * child. Each time the dialog resumes, its window is widened to the full screen width, while the
 * height follows the content.
 */
package com.melromex.equitrace.hisa.procedures.schedule_record_procedure;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.melromex.equitrace.Horse;
import com.melromex.equitrace.R;
import com.melromex.equitrace.hisa.procedures.model.Procedure;

public class RecordProcedureForHorseDialogFragment extends DialogFragment {

    public static String TAG = "RecordProcedureForHorseBottomSheetFragment";

    private Context context;
    private Horse horse;
    private Procedure procedure;
    private ProcedureRecordedCallback callback;

    public RecordProcedureForHorseDialogFragment(Context context, Horse horse, Procedure procedure, ProcedureRecordedCallback callback) {
        this.context = context;
        this.horse = horse;
        this.procedure = procedure;
        this.callback = callback;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The window exists only after the dialog has been created and shown, so its size is
        // adjusted in `onResume` rather than in `onCreateDialog`.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();

        // `FILL_PARENT` has the same value as `MATCH_PARENT`, so the dialog spans the full width.
        params.width = ViewGroup.LayoutParams.FILL_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        getDialog().getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        return dialog;
    }

    /**
     * Returns the display height in pixels; the cast requires the fragment's context to be an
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

        RecordForHorseFragment fragment = new RecordForHorseFragment();
        // Passes `true` with the constructor's values, as the bottom-sheet variant does, so both
        // hosts configure the child the same way.
        fragment.init(context, horse, procedure, true, callback);
        getChildFragmentManager()
                .beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.framelayout_open_caslicks, fragment)
                .commit();

        return view;
    }
}
