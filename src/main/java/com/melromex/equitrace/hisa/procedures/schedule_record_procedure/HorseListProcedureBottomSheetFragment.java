/*
 * Shows a bottom-sheet dialog that opens at the full window height and fully expanded. It hosts a
 * new HorseListProcedureFragment in a child container. The RecordProcedureActivity given to the
 * constructor is passed on to that fragment through init. Sizing is done when the dialog is shown,
 * because the sheet's frame only exists once the dialog has been laid out.
 */
package com.melromex.equitrace.hisa.procedures.schedule_record_procedure;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.melromex.equitrace.R;

public class HorseListProcedureBottomSheetFragment extends BottomSheetDialogFragment {

    RecordProcedureActivity parentActivity;
    public static String TAG = "HorseListProcedureBottomSheet";

    public HorseListProcedureBottomSheetFragment(RecordProcedureActivity parent) {

        this.parentActivity = parent;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The style must be set in onCreate, before the dialog is built, so that it applies to the
        // sheet.
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog bottomDialog = super.onCreateDialog(savedInstanceState);
        // The sheet frame is only found once the dialog is showing, which is why the sizing runs
        // in this listener.
        bottomDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                BottomSheetDialog bs_dialog = (BottomSheetDialog) dialog;
                setupFullHeight(bs_dialog);

                FrameLayout bottomSheet = bs_dialog.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                // Setting the expanded state stops the sheet from opening at its shorter default
                // height.
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        return bottomDialog;
    }


    /**
     * Makes the sheet frame as tall as the window so that it fills the screen when expanded.
     */
    private void setupFullHeight(BottomSheetDialog bottomSheetDialog) {

        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

        int windowHeight = getWindowHeight();
        if (layoutParams != null) {
            layoutParams.height = windowHeight;
        }
        bottomSheet.setLayoutParams(layoutParams);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Uses the display's height in pixels as the window height. The context is cast to Activity,
     * so the fragment has to be attached to an activity when this runs.
     */
    private int getWindowHeight() {
        // Calculate window height for full height
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        View v = layoutInflater.inflate(R.layout.fragment_open_caslicks_bottom_sheet, viewGroup, false);

        // A new list fragment is created and committed each time the view is created, replacing
        // whatever was in the container.
        HorseListProcedureFragment horseListProcedureFragment = new HorseListProcedureFragment();
        horseListProcedureFragment.init(parentActivity);

        getChildFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.framelayout_open_caslicks,
                        horseListProcedureFragment)
                .commit();

        return v;
    }
}
