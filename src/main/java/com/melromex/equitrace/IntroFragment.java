/*
 * Shows a static intro page inflated from a layout with the host activity's inflater.
 */
package com.melromex.equitrace;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class IntroFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.intro_fragment_layout, container, false);
        return rootView;
    }

}
