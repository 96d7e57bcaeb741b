/*
 * Shows a dialog where the user types the condition being treated and then chooses to give the
 * treatment now, start it at a time whose label the caller supplies, or cancel. The two action
 * buttons stay invisible while the text field is empty and appear once it holds at least one
 * character, driven by a text watcher. Each button reports the choice and the entered text to the
 * caller's ConditionTreatedCallback and then dismisses the dialog.
 */
package com.melromex.equitrace.treatments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.melromex.equitrace.R;

public class ConditionTreatedDialog extends Dialog {

    public static final String TAG = "ChangeCheckDialogFragment";

    private EditText conditionTreatedEditText;
    private Button startAtButton;
    private Button giveNowButton;
    private String startAtString;
    private ConditionTreatedCallback conditionTreatedCallback;

    public ConditionTreatedDialog(Activity activity, String startAtString, ConditionTreatedCallback conditionTreatedCallback) {
        super(activity);
        this.startAtString = startAtString;
        this.conditionTreatedCallback = conditionTreatedCallback;
    }

    /**
     * Views are looked up after setContentView because findViewById needs the inflated layout.
     * hideButtons runs last because it uses both button fields, which are assigned just before it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_condition_treated);

        Button cancelButton = findViewById(R.id.cancel_condition_treated_popup_button);
        cancelButton.setOnClickListener(v -> {
            this.conditionTreatedCallback.cancel();
            this.dismiss();
        });

        this.conditionTreatedEditText = findViewById(R.id.condition_treated_edit_text);
        this.conditionTreatedEditText.addTextChangedListener(getEditTextChangeWatcher());

        this.startAtButton = findViewById(R.id.start_at_treatment_popup_button);
        // The caller's label is shown on the button exactly as given.
        this.startAtButton.setText(this.startAtString);
        this.startAtButton.setOnClickListener(v -> {
            this.conditionTreatedCallback.startAt(this.conditionTreatedEditText.getText().toString());
            this.dismiss();
        });

        this.giveNowButton = findViewById(R.id.give_now_treatment_popup_button);
        this.giveNowButton.setOnClickListener(v -> {
            this.conditionTreatedCallback.giveNow(this.conditionTreatedEditText.getText().toString());
            this.dismiss();
        });

        // The field is empty when the dialog opens, so the actions start hidden.
        hideButtons();
    }

    private void showButtons() {
        this.startAtButton.setVisibility(View.VISIBLE);
        this.giveNowButton.setVisibility(View.VISIBLE);
    }

    private void hideButtons() {
        // INVISIBLE keeps the space the buttons take up, so the layout does not shift as they
        // appear and disappear.
        this.startAtButton.setVisibility(View.INVISIBLE);
        this.giveNowButton.setVisibility(View.INVISIBLE);
    }

    private TextWatcher getEditTextChangeWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only the length is checked, so whitespace alone is enough to reveal the buttons.
                if (editable.length() > 0)
                    showButtons();
                else
                    hideButtons();
            }
        };
    }

    /**
     * Implemented by the caller. giveNow and startAt receive the raw text of the field.
     */
    public interface ConditionTreatedCallback {
        void giveNow(String conditionTreated);
        void startAt(String conditionTreated);
        void cancel();
    }
}
