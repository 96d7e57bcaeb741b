/*
 * Shows a full-screen dialog that hosts a ChooseDateForMedicationFragment as a child fragment. The
 * constructor stores the starting timestamp, the repeat and notification settings, the backdate
 * flag and the callback. onCreateView passes those same values to the child through init() and
 * places the child in the dialog's frame layout. onResume then stretches the dialog window to fill
 * the screen, so the child's layout gets the full width and height.
 */
package com.melromex.equitrace.vaccines;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.melromex.equitrace.R;

public class ChooseDateForMedicationDialogFragment extends DialogFragment {

    private Activity activity;
    private ChooseRepeatDelayCallback callback;
    boolean backdate;

    long ts;
    int repeat;
    int numberRepeats;
    int interval;
    int prolonged;
    long untilDateTS;
    boolean notifyRepeats;
    boolean notifyWhenDue;

    public static String TAG = "ChooseDateForMedicationDialogFragment";

    /**
     * The values are kept only in fields. onCreateView reads them later, when it builds the child
     * fragment.
     */
    public ChooseDateForMedicationDialogFragment(Activity activity, long ts, int repeat, int numberRepeats, int interval, int prolonged, long untilDateTS, boolean notifyRepeats, boolean notifyWhenDue, boolean backdate, ChooseRepeatDelayCallback callback) {
        this.activity = activity;
        this.ts = ts;
        this.repeat = repeat;
        this.numberRepeats = numberRepeats;
        this.interval = interval;
        this.prolonged = prolonged;
        this.untilDateTS = untilDateTS;
        this.notifyRepeats = notifyRepeats;
        this.notifyWhenDue = notifyWhenDue;
        this.callback = callback;
        this.backdate = backdate;
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Returns the default Dialog unchanged. Its content comes from the view that onCreateView
        // returns.
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Make the dialog fill the screen
        final WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_choose_date_for_medication_dialog, container, false );

        // A new child fragment is built each time the view is created. The replace() below swaps
        // out any child that is already in the frame.
        ChooseDateForMedicationFragment fragment = new ChooseDateForMedicationFragment();
        fragment.init(activity, ts, repeat, numberRepeats, interval, prolonged, untilDateTS, notifyRepeats, notifyWhenDue, backdate, callback);
        FragmentManager childFragmentManager = getChildFragmentManager();
        // The child fragment manager ties the child's lifecycle to this dialog rather than to the
        // hosting activity.
        childFragmentManager.beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.framelayout_choose_date_for_medication, fragment)
                .commit();

        return root;
    }
}
