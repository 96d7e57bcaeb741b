/*
 * Shows a dialog where a horse's division is picked from the farm's divisions. onCreate sets the
 * heading from the horse name, then builds the list adapter with the current division id. Each row
 * tap forwards the division to the owner's callback and redraws all rows so the check follows the
 * tap. The dialog stays open until the done button dismisses it, so several choices can be
 * reported while it is showing.
 */
package com.melromex.equitrace.edit_horse;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.R;
import com.melromex.equitrace.divisions.models.Division;

import java.util.ArrayList;

public class ManageHorseDivisionsDialog extends Dialog {

    public static final String TAG = "ManageUserDivisionsDialog";

    private Activity activity;

    private ArrayList<Division> farmDivisions;

    private HorseDivisionsAdapter adapter;

    private Button selectAllDivisionsButton;

    private RecyclerView userDivisionsRecyclerView;

    private int horseDivisionId;

    /**
     * Horse name for the heading; it must be non-null, since onCreate calls isEmpty on it.
     */
    private String name;

    private HorseDivisionDialogCallback horseDivisionDialogCallback;

    public ManageHorseDivisionsDialog(Activity activity,
                                      ArrayList<Division> farmDivisions,
                                      int horseDivisionId,
                                      String name,
                                      HorseDivisionDialogCallback callback) {
        super(activity);
        this.activity = activity;
        this.farmDivisions = farmDivisions;
        this.name = name;
        this.horseDivisionDialogCallback = callback;
        this.horseDivisionId = horseDivisionId;
    }

    /**
     * Returns the constructor's id; taps update only the adapter's copy.
     */
    public int getHorseDivisionId() { return horseDivisionId; };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_horse_divisions);

        TextView chooseDivisionText = findViewById(R.id.choose_divisions_for_text_view);
        TextView horseNameTextView = findViewById(R.id.horse_name_text_view);

        // With a name, the heading reads as a prompt for that horse. With an empty name, a generic
        // prompt is shown and the name view's height is set to 0 so it takes no space.
        if (!name.isEmpty()) {
            chooseDivisionText.setText(R.string.select_division_for);
            horseNameTextView.setText(name);
        }
        else {
            chooseDivisionText.setText(R.string.choose_division);
            ViewGroup.LayoutParams params = horseNameTextView.getLayoutParams();
            params.height = 0;
            horseNameTextView.setLayoutParams(params);
        }

        userDivisionsRecyclerView = findViewById(R.id.user_divisions_recycler_view);
        userDivisionsRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new HorseDivisionsAdapter(farmDivisions, horseDivisionId, getHorseDivisionsCellCallback());
        userDivisionsRecyclerView.setAdapter(adapter);

        Button doneButton = findViewById(R.id.user_divisions_done_button);
        doneButton.setOnClickListener(view -> dismiss());
    }

    private HorseDivisionsAdapter.HorseDivisionCellCallback getHorseDivisionsCellCallback() {
        return division -> {
            horseDivisionDialogCallback.horseDivisionSelected(division);
            // Needed because the adapter only changes its stored id on a tap. Rebinding every row
            // moves the check, for example from the row with id 3 to the row with id 5.
            adapter.notifyDataSetChanged();
        };
    }

    public interface HorseDivisionDialogCallback {
        void horseDivisionSelected(Division division);
    }
}
