/*
 * Shows two buttons that let the user record one shared result for all chosen horses or a separate
 * result for each horse, and passes the choice to the RecordProcedureActivity given to init.
 */
package com.melromex.equitrace.hisa.procedures.schedule_record_procedure;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.melromex.equitrace.R;

/**
 * Class to display and handle choice between recording the same results for all horses or different results
 * per horse.
 */
public class ChooseRecordProcedureHorsesFragment extends Fragment {
    private RecordProcedureActivity parent;

    /**
     * Must be called before either button can be tapped, because the click handlers call parent
     * directly.
     */
    public void init(RecordProcedureActivity parent) {
        this.parent = parent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_choose_record_procedure_horses, container, false);

        Button sameResultButton = v.findViewById(R.id.same_result_each_horse_button);
        // false is passed for one shared result and true for a separate result per horse.
        sameResultButton.setOnClickListener(v1 -> parent.openRecordForHorse(false));

        Button differentResultButton = v.findViewById(R.id.different_result_each_horse_button);
        differentResultButton.setOnClickListener(v1 -> parent.openRecordForHorse(true));

        return v;
    }
}
