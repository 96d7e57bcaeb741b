/*
 * Shows a bottom sheet that hosts an OpenCaslicksFragment as a child and acts as that child's
 * listener. When the child calls save, this sheet marks CHK_OPEN_CASLICKS as the last check done
 * on mareData, keeps the note and the opened flag, closes itself and hands control to the
 * callback. The host reads the results afterwards through the getters. Before save runs, they
 * return an empty note, false and null. Activity results are passed on to the child, because it is
 * shown inside this sheet.
 */
package com.melromex.equitrace.repro.caslicks;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.db.LastCheckDone;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.latepregnancy.OpenCaslicksFragment;

public class OpenCaslicksBottomSheetFragment extends BottomSheetDialogFragment implements OpenCaslicksFragmentInterface {

    public static String TAG = "OpenCaslicksBottomSheet";
    private OpenCaslicksFragment openCaslicksFragment;
    private MareData mareData;
    private CaslicksFragmentInterface callback;
    /**
     * Starts empty so that getNote returns an empty string rather than null before save runs.
     */
    private String openedCaslicksNote = "";
    private LastCheckDone lastCheckDone;
    private boolean caslicksOpened;

    public OpenCaslicksBottomSheetFragment() {}

    public OpenCaslicksBottomSheetFragment(MareData mareData, CaslicksFragmentInterface callback) {

        this.mareData = mareData;
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomSheetDialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Open the sheet fully expanded
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog dialog1 = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = dialog1.findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_open_caslicks_bottom_sheet, container, false);

        // A new child is built each time the view is created and is given this sheet as its save
        // listener. replace swaps it into the frame, so only one child sits in the frame at a
        // time.
        openCaslicksFragment = new OpenCaslicksFragment(null, this, mareData);
        getChildFragmentManager()
                .beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.framelayout_open_caslicks, openCaslicksFragment)
                .commit();

        return v;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The child exists only after onCreateView has run, so results that arrive earlier are not
        // passed on.
        if (openCaslicksFragment != null) {
            this.openCaslicksFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void save(String openedCaslicksNote, boolean caslicksOpened) {
        // All results are stored before dismiss and callback.next, so code run by the callback can
        // already read them through the getters.
        mareData.updateLastCheckDone(LastCheckDone.CHK_OPEN_CASLICKS);
        this.lastCheckDone = LastCheckDone.CHK_OPEN_CASLICKS;
        this.openedCaslicksNote = openedCaslicksNote;
        this.caslicksOpened = caslicksOpened;

        dismiss();
        callback.next();
    }

    public String getNote() {
        return openedCaslicksNote;
    }

    public boolean getOpened() {
        return caslicksOpened;
    }

    public LastCheckDone getLastCheckDone() {
        return lastCheckDone;
    }
}
