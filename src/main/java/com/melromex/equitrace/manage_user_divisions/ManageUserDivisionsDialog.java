/*
 * Shows one user's membership across a farm's divisions and forwards every change request to the
 * caller instead of altering membership itself. onCreate wires the name, the select-all button and
 * a UserDivisionsAdapter over the same farmDivisions and userDivisions lists. Row taps and the
 * button both end in UserDivisionDialogCallback.userDivisionSelected, together with the user's
 * name. The caller applies the change and pushes the new membership back through
 * updateUserDivisions, which relabels the button and rebinds the rows, so that method has to run
 * after onCreate has created both.
 */
package com.melromex.equitrace.manage_user_divisions;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.R;
import com.melromex.equitrace.divisions.models.Division;
import com.melromex.equitrace.manage_user_divisions.model.UserDivision;

import java.util.ArrayList;

public class ManageUserDivisionsDialog extends Dialog {
    public static final String TAG = "ManageUserDivisionsDialog";

    private Activity activity;

    private String name;

    private ArrayList<Division> farmDivisions;
    private ArrayList<UserDivision> userDivisions;

    private RecyclerView userDivisionsRecyclerView;
    private Button selectAllDivisionsButton;

    private UserDivisionsAdapter adapter;

    private UserDivisionDialogCallback userDivisionDialogCallback;

    /**
     * Kept only so the caller can read it back through getUserIndex; nothing else in the dialog
     * uses it.
     */
    private int userIndex;

    public ManageUserDivisionsDialog(Activity activity, ArrayList<Division> farmDivisions, ArrayList<UserDivision> userDivisions, int userIndex, String name, UserDivisionDialogCallback userDivisionDialogCallback) {
        super(activity);
        this.activity = activity;
        this.farmDivisions = farmDivisions;
        this.userDivisions = userDivisions;
        this.name = name;
        this.userDivisionDialogCallback = userDivisionDialogCallback;
        this.userIndex = userIndex;
    }

    public int getUserIndex() {
        return userIndex;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_user_divisions);

        TextView textView = findViewById(R.id.user_name_text_view);
        textView.setText(name);

        selectAllDivisionsButton = findViewById(R.id.select_all_divisions_button);
        selectAllDivisionsButton.setOnClickListener(view -> selectAllDivisionsButtonPressed());
        // The label can be set before the adapter exists because it depends only on the sizes of
        // the two lists.
        updateSelectAllButton();

        userDivisionsRecyclerView = findViewById(R.id.user_divisions_recycler_view);
        userDivisionsRecyclerView.setLayoutManager(new LinearLayoutManager(activity));

        adapter = new UserDivisionsAdapter(farmDivisions, userDivisions, getUserDivisionsCellCallback());
        userDivisionsRecyclerView.setAdapter(adapter);

        Button button = findViewById(R.id.user_divisions_done_button);
        button.setOnClickListener(view -> dismiss());
    }

    /**
     * Replaces the list the select-all logic reads; the adapter gets the same list and keeps its
     * own copy of it.
     */
    public void updateUserDivisions(ArrayList<UserDivision> userDivisions) {
        this.userDivisions = userDivisions;
        updateSelectAllButton();
        adapter.updateUserDivisions(this.userDivisions);
    }

    private void selectAllDivisionsButtonPressed() {
        // Counts are compared, not ids: with 4 farm divisions and 4 memberships the button
        // deselects all, and with 3 memberships it selects the rest.
        if (userDivisions.size() == farmDivisions.size()) {
            deselectAllDivisions();
        } else {
            selectAllDivisions();
        }
    }

    private void selectAllDivisions() {
        ArrayList<String> divisionIds = new ArrayList<>();
        for (Division division : farmDivisions) {
            // Only divisions the user lacks are collected, so for farm ids 3, 5 and 8 with
            // membership in 5 the joined string is "3:8".
            if (userDivisions.stream().noneMatch(userDivision -> userDivision.getDivisionId() == division.getDivisionId())) {
                divisionIds.add(String.valueOf(division.getDivisionId()));
            }
        }
        // The flag carries current membership, as a row tap does, so false here means the listed
        // divisions are not yet held by the user.
        userDivisionDialogCallback.userDivisionSelected(false, name, TextUtils.join(":", divisionIds));
    }

    private void deselectAllDivisions() {
        ArrayList<String> divisionIds = new ArrayList<>();
        for (Division division : farmDivisions) {
            if (userDivisions.stream().anyMatch(userDivision -> userDivision.getDivisionId() == division.getDivisionId())) {
                divisionIds.add(String.valueOf(division.getDivisionId()));
            }
        }
        // true means every listed division is currently held, mirroring a tap on a checked row.
        userDivisionDialogCallback.userDivisionSelected(true, name, TextUtils.join(":", divisionIds));
    }

    private void updateSelectAllButton() {
        if (userDivisions.size() == farmDivisions.size()) {
            selectAllDivisionsButton.setText(R.string.deselect_all);
        } else {
            selectAllDivisionsButton.setText(R.string.select_all);
        }
    }

    public interface UserDivisionDialogCallback {
        /**
         * divisionId holds one id from a row tap, or several colon-separated ids from the
         * select-all button.
         */
        void userDivisionSelected(boolean selected, String name, String divisionId);
    }

    /**
     * Rows report only their flag and division id, and the user's name is added here before the
     * dialog callback is called.
     */
    private UserDivisionsAdapter.UserDivisionCellCallback getUserDivisionsCellCallback() {
        return (selected, divisionId) -> userDivisionDialogCallback.userDivisionSelected(selected, name, divisionId);
    }
}
