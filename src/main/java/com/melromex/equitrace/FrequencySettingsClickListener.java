/*
 * A click listener that stores the views and callback it was built with and, on each click, passes
 * them plus the clicked view to the fragment's openFrequencySettingsLambda. All six references are
 * final and set at construction, so the listener always acts on the same button pair, spinner,
 * callback and text view.
 */
package com.melromex.equitrace;

import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

public final class FrequencySettingsClickListener implements View.OnClickListener {
    private final AddDrugFragment fragment;
    private final Button button;
    private final Button secondButton;
    private final Spinner spinner;
    private final AddDrugFragment.CustomButtonClickListener listener;
    private final TextView textView;

    public FrequencySettingsClickListener(AddDrugFragment fragment, Button button, Button secondButton, Spinner spinner, AddDrugFragment.CustomButtonClickListener listener, TextView textView) {
        this.fragment = fragment;
        this.button = button;
        this.secondButton = secondButton;
        this.spinner = spinner;
        this.listener = listener;
        this.textView = textView;
    }

    @Override
    public final void onClick(View view) {
        fragment.openFrequencySettingsLambda(button, secondButton, spinner, listener, textView, view);
    }
}
