/*
 * Shows EditProcedureFragment inside a full-width dialog, handing it the procedure to edit and the
 * host's callback. The dialog never closes itself: the confirm and cancel handlers in
 * ChooseProcedureActivity dismiss it.
 */
package com.melromex.equitrace.hisa.procedures.schedule_record_procedure;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.melromex.equitrace.R;
import com.melromex.equitrace.hisa.procedures.model.Procedure;

public class EditProcedureDialogFragment extends DialogFragment {

    public static String TAG = "ChooseDateForMedicationDialogFragment";

    private Activity activity;
    private Procedure procedure;

    private EditProcedureCallback callback;

    /**
     * Takes its inputs as constructor arguments rather than a Bundle, so they are held only in
     * these fields.
     */
    public EditProcedureDialogFragment(Activity activity, Procedure procedure, EditProcedureCallback callback)
    {
        this.activity = activity;
        this.callback = callback;
        this.procedure = procedure;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sized in onResume, once the dialog's window exists, to fill the screen width while
        // wrapping the content height.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_edit_procedure_dialog, container, false);

        // A new child fragment is made each time the view is created; replace swaps out any
        // earlier one in the frame instead of stacking it on top.
        EditProcedureFragment editProcedureFragment = new EditProcedureFragment();
        editProcedureFragment.setProcedure(procedure);
        editProcedureFragment.setEditProcedureCallback(callback);

        getChildFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.frame_layout_edit_procedure, editProcedureFragment)
                .commit();

        return view;
    }
}
