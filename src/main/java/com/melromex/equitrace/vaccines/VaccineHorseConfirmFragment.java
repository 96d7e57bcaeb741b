/*
 * Shows the chosen vaccines and horses as two lists for the user to check, and hands confirmation
 * to the owning VaccinesActivity. Both lists come in through the constructor and are shared by
 * reference with the adapters. removeHorse and removeDrug change what the adapters show, and
 * refresh() then redraws both lists. setParent must be called before the confirm button is tapped,
 * since the click calls the parent directly.
 */
package com.melromex.equitrace.vaccines;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.melromex.equitrace.Drug;
import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorsePendingAdminDrug;
import com.melromex.equitrace.R;

import java.util.ArrayList;

public class VaccineHorseConfirmFragment extends Fragment {
    private ArrayList<HorsePendingAdminDrug> selectedVaccines;
    private ArrayList<Horse> selectedHorses;
    private DrugListAdapter drugListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View mainView = layoutInflater.inflate(R.layout.vaccine_confirm_fragment, container, false);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        horseListAdapter = new HorseListAdapter2(getActivity(), HORSE_FIELD, selectedHorses, this);
        horseListView = mainView.findViewById(R.id.horseList);
        horseListView.setAdapter(horseListAdapter);
        drugListAdapter = new DrugListAdapter(getActivity(), DRUG_FIELD, selectedVaccines);
        ListView drugListView = mainView.findViewById(R.id.vaccineList);
        drugListView.setAdapter(drugListAdapter);
        mainView.findViewById(R.id.confirm_vaccines).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirming is left entirely to the activity set through setParent.
                parent.confirmVaccines();
            }
        });

        return mainView;
    }

    private static final int HORSE_FIELD = 8;
    private static final int DRUG_FIELD = 9;
    private HorseListAdapter2 horseListAdapter;
    private ListView horseListView;
    private VaccinesActivity parent;

    /**
     * The lists are kept as given rather than copied, so changes made through this fragment are
     * seen by the caller too.
     */
    public VaccineHorseConfirmFragment(ArrayList<HorsePendingAdminDrug> vaccineDrugObjectList, ArrayList<Horse> selectedHorses) {
        this.selectedVaccines = vaccineDrugObjectList;
        this.selectedHorses = selectedHorses;
    }

    /**
     * Sets the activity that handles confirming the vaccines.
     *
     * @param parent Pointer to VaccinesActivity
     */
    public void setParent(VaccinesActivity parent) {
        this.parent = parent;
    }

    /**
     * Notifies both list adapters that their data has changed.
     */
    public void refresh() {
        // Both adapters are created in onCreateView, so this check makes refresh do nothing before
        // the view exists.
        if (drugListAdapter != null) {
            drugListAdapter.notifyDataSetChanged();
            horseListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Refreshes the lists when the fragment becomes visible.
     *
     * @param isVisibleToUser boolean to know if view is visible to user
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
           refresh();
        }
    }

    public void removeHorse(Horse horse) {
        // Only the backing list changes; the screen shows it after the next refresh().
        selectedHorses.remove(horse);
    }

    public void removeDrug(Drug drug) {
        selectedVaccines.remove(drug);
    }
}
