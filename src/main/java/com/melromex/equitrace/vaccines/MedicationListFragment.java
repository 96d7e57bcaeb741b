/*
 * Shows the medication results layout with a single confirm button. Pressing it pops the top entry
 * off the parent RecordMedicationActivity's fragment back stack, which returns to the previous
 * screen. The parent comes from the constructor rather than from the attached activity, and it is
 * also used to build the date formatter.
 */
package com.melromex.equitrace.vaccines;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.R;

public class MedicationListFragment extends Fragment {
    Button confirmButton;

    DateTimeUtils dateTimeUtils;

    private RecordMedicationActivity parent;

    public MedicationListFragment(RecordMedicationActivity parent) {
        this.parent = parent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_record_medication_results, container, false);

        dateTimeUtils = new DateTimeUtils(parent);

        confirmButton = (Button) rootView.findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(view -> donePressed());

        return rootView;
    }


    private void donePressed() {
        parent.getSupportFragmentManager().popBackStack();
    }
}
