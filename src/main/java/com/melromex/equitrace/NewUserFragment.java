/*
 * Shows a new-user form whose layout is chosen by a flag fixed at construction, pre-filling the
 * name field when setName has supplied a value.
 */
package com.melromex.equitrace;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class NewUserFragment extends Fragment {

    private String name;
    private final boolean newFarm;

    /**
     * Used when the system rebuilds the screen; the screen then starts again at its first page.
     */
    public NewUserFragment() {
        this(false);
    }

    public NewUserFragment(boolean newFarm) {
        this.newFarm = newFarm;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Uses the activity's inflater rather than the parameter, so the fragment must be
        // attached; newFarm true picks the new_farm layout, false the plain one.
        View view = getActivity().getLayoutInflater().inflate(newFarm ? R.layout.fragment_new_user_new_farm : R.layout.fragment_new_user, container, false);

        if (name != null) {
            EditText nameTV = view.findViewById(R.id.YourName);
            nameTV.setText(name);
        }

        return view;
    }

    /**
     * Read only in onCreateView, so a name set after the view exists reaches the field only when
     * the view is rebuilt.
     */
    public void setName(String name) {
        this.name = name;
    }
}
