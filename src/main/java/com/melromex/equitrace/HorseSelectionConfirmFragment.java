/*
 * Shows the horses chosen for a user in a list so the selection can be confirmed, with buttons
 * that hand control back to the hosting HorseListSelectionActivity to add more horses or to
 * confirm. The fragment keeps the list object it was given and shares it with its
 * HorseListAdapter2, so removals change the caller's list too. The view is refreshed on resume and
 * whenever the fragment becomes visible. setParent must be called before either button is clicked,
 * because both handlers call the parent directly.
 */
package com.melromex.equitrace;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Locale;

public class HorseSelectionConfirmFragment extends Fragment {
    private static final int HORSE_FIELD = 8;

    private ListView horseListView;

    private HorseListAdapter2 horseListAdapter;
    private ArrayList<Horse> selectedHorses;
    private String username;
    private HorseListSelectionActivity parent;

    public HorseSelectionConfirmFragment (ArrayList<Horse> selectedHorses, String username) {
        this.selectedHorses = selectedHorses;
        this.username = username;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.horse_select_confirm_fragment, container, false);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        TextView textView = v.findViewById(R.id.text_list_of_horses_user_has_access_to);
        // The heading inserts the username into the list_of_horses_has_access_to format string
        // using the default locale.
        textView.setText(String.format(Locale.getDefault(), getString(R.string.list_of_horses_has_access_to), username));

        horseListAdapter = new HorseListAdapter2(getActivity(), HORSE_FIELD, selectedHorses, this);
        horseListView = v.findViewById(R.id.horseList);
        horseListView.setAdapter(horseListAdapter);

        View addHorsesButton = v.findViewById((R.id.add_more));
        addHorsesButton.setOnClickListener(view -> parent.addHorses());

        View confirmVaccinesButton = v.findViewById(R.id.confirm_vaccines);
        confirmVaccinesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.confirmSelection();
            }
        });


        return v;
    }

    public void setParent(HorseListSelectionActivity parent) {
        this.parent = parent;
    }

    /**
     * The null check covers calls made before onCreateView has created the adapter, such as a
     * visibility hint that arrives early.
     */
    public void refresh() {
        if (horseListAdapter != null) {
            horseListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            refresh();
        }
    }

    /**
     * Removes the horse from the shared list but does not notify the adapter; call refresh
     * afterwards for the list view to show the change.
     */
    public void removeHorse(Horse horse) {
        selectedHorses.remove(horse);
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

}
