/*
 * Presents a dialog listing the given divisions with the currently selected one checked, and
 * reports the user's choice. onCreate builds the list and its adapter from the constructor
 * arguments. Tapping a row forwards the division to the owner's callback and then closes the
 * dialog, while the done button closes it without a callback.
 */
package com.melromex.equitrace.divisions.user_divisions_switcher;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.R;
import com.melromex.equitrace.divisions.models.Division;

import java.util.ArrayList;

public class UserDivisionsSelectorDialog extends Dialog {

    public static final String TAG = "ManageUserDivisionsDialog";

    private Activity activity;

    private ArrayList<Division> userDivisions;

    private UserDivisionsSelectorAdapter adapter;

    private Button selectAllDivisionsButton;

    private RecyclerView userDivisionsRecyclerView;

    /**
     * Selected id at construction; it is passed to the adapter, which keeps its own copy.
     */
    private int horseDivisionId;

    private UserDivisionsSelectorDialogCallback callback;

    public UserDivisionsSelectorDialog(Activity activity,
                                       ArrayList<Division> userDivisions,
                                       int horseDivisionId,
                                       UserDivisionsSelectorDialogCallback callback) {
        super(activity);
        this.activity = activity;
        this.userDivisions = userDivisions;
        this.callback = callback;
        this.horseDivisionId = horseDivisionId;
    }

    /**
     * Returns the id given to the constructor; row taps change only the adapter's copy, not this
     * field.
     */
    public int getHorseDivisionId() { return horseDivisionId; };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_user_divisions_selector);

        // The views are looked up after setContentView, since findViewById on the dialog needs the
        // content view to be set.
        userDivisionsRecyclerView = findViewById(R.id.user_divisions_recycler_view);
        userDivisionsRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new UserDivisionsSelectorAdapter(userDivisions, horseDivisionId,getHorseDivisionsCellCallback());
        userDivisionsRecyclerView.setAdapter(adapter);

        Button doneButton = findViewById(R.id.user_divisions_done_button);
        doneButton.setOnClickListener(view -> dismiss());
    }

    private UserDivisionsSelectorAdapter.UserDivisionsSelectorCellCallback getHorseDivisionsCellCallback() {
        // The owner's callback runs before dismiss, so the choice is delivered before the dialog
        // closes.
        return division -> {
            callback.userDivisionSelected(division);
            dismiss();
        };
    }

    public interface UserDivisionsSelectorDialogCallback {
        void userDivisionSelected(Division division);
    }
}
