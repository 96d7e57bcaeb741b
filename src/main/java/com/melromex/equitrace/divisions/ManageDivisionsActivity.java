/*
 * Shows the farm code and lets the user edit the farm's divisions in a list. The list starts from
 * the divisions cached in UserDetails and is then refreshed from the server. Each create, update
 * and delete runs its API call on a background executor. A successful reply carries a full
 * division list, which updateFarmDivisions stores, saves and pushes to the adapter on the UI
 * thread. An error shows a dialog and republishes the last known list. A static reference to the
 * running instance is kept between onCreate and onDestroy.
 */
package com.melromex.equitrace.divisions;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.divisions.api.CreateDivision;
import com.melromex.equitrace.divisions.api.DeleteDivision;
import com.melromex.equitrace.divisions.api.GetFarmDivisions;
import com.melromex.equitrace.divisions.api.UpdateDivision;
import com.melromex.equitrace.divisions.models.Division;

import java.util.ArrayList;
import java.util.concurrent.Executors;

public class ManageDivisionsActivity extends AppCompatActivity {
    // region Constants
    private static final String TAG = "ManageDivisionsActivity";
    // endregion Constants

    // region Fields
    private static ManageDivisionsActivity instance;

    private TextView farmTextView;

    private RecyclerView divisionsRecyclerView;

    private DivisionsListAdapter divisionsListAdapter;

    /**
     * Holds the last division list applied; the error handlers republish it to restore the rows.
     */
    private ArrayList<Division> divisionsList;
    // endregion Fields

    // region Accessors
    public static synchronized ManageDivisionsActivity getInstance() {
        // Returns null before onCreate and after the registered instance's onDestroy.
        return instance;
    }
    // endregion Accessors

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the field under the class lock, which is the same lock the static synchronized
        // getInstance uses.
        synchronized (ManageDivisionsActivity.class) {
            instance = this;
        }
        setContentView(R.layout.manage_divisions_activity);

        setupFields();
        fillFields();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        synchronized (ManageDivisionsActivity.class) {
            // Clears the field only if it still holds this activity, so a newer instance that has
            // already registered itself is not wiped.
            if (instance == this) {
                instance = null;
            }
        }
        super.onDestroy();
    }

    // region SupportFunctions
    private void setupFields() {
        farmTextView = findViewById(R.id.farm_division_text_view);
        divisionsRecyclerView = findViewById(R.id.farm_divisions_recycler_view);
    }

    private void fillFields(){
        farmTextView.setText(UserDetails.getInstance().getFarmCode());

        // Loads the cached list before the adapter is built from it. The server reply is applied
        // through runOnUiThread, so it runs only after this method has set the adapter on the main
        // thread.
        fetchFarmDivisions();

        divisionsListAdapter = new DivisionsListAdapter(divisionsList, getDivisionsCallback());

        divisionsRecyclerView.setLayoutManager(new LinearLayoutManager(ManageDivisionsActivity.this));
        divisionsRecyclerView.setHasFixedSize(true);
        divisionsRecyclerView.setAdapter(divisionsListAdapter);
    }

    private boolean validateEmailWithString(String emailAddress) {
        String expression = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}";
        return emailAddress.matches(expression);
    }

    private void showErrorDialog(String message) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message);
        dialogBuilder.setCancelable(true);

        dialogBuilder.setPositiveButton(R.string.ok, (dialog, id) -> dialog.cancel());

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }
    // endregion SupportFunctions

    // region Callbacks
    private DivisionsCallback getDivisionsCallback(){
        return new DivisionsCallback() {
            @Override
            public void addDivision() {
                divisionsListAdapter.addDivision();
            }

            @Override
            public void createDivision(String divisionName) {
                // Network work runs on a new single-thread executor so the main thread is not
                // blocked.
                Executors.newSingleThreadExecutor().execute(() -> ManageDivisionsActivity.this.createDivision(divisionName));
            }

            @Override
            public void updateDivision(Division division, int index) {
                Executors.newSingleThreadExecutor().execute(() -> ManageDivisionsActivity.this.updateDivision(division));
            }

            @Override
            public void removeDivision(Division division) {
                // Deletion goes through a confirmation step rather than straight to the server.
                showDeleteDialog(division);
            }
        };
    }
    // endregion Callbacks

    // region DivisionManagement
    private void fetchFarmDivisions(){
        divisionsList = UserDetails.getInstance().getFarmDivisions();

        // The cache may hold no list; an empty one lets the adapter start with only its footer.
        if (divisionsList == null){
            divisionsList = new ArrayList<>();
        }

        // Get farm divisions from the server
        getFarmDivisionsFromServer();
    }

    /**
     * Must run on the UI thread because it touches the adapter. It also persists the list, so the
     * cache matches what is shown.
     */
    private void updateFarmDivisions(ArrayList<Division> divisions){
        UserDetails.getInstance().setFarmDivisions(divisions);
        UserDetails.getInstance().saveData();
        divisionsList = divisions;
        divisionsListAdapter.updateDivisions(divisionsList);
    }
    // endregion DivisionManagement

    // region ServerCommunication
    private void getFarmDivisionsFromServer(){
        // Runs on a background executor; results arrive through the callback below.
        Executors.newSingleThreadExecutor().execute(() -> GetFarmDivisions.post(getFarmDivisionsCallback()));
    }
    
    private GetFarmDivisions.GetFarmDivisionsCallback getFarmDivisionsCallback() {
        return new GetFarmDivisions.GetFarmDivisionsCallback() {
            @Override
            public void farmDivisionsRetrieved(ArrayList<Division> divisions) {
                UserDetails.getInstance().setFarmDivisions(divisions);
                UserDetails.getInstance().saveData();
                // Views may only be touched on the main thread, so the reply is handed over with
                // runOnUiThread.
                ManageDivisionsActivity.this.runOnUiThread(() ->updateFarmDivisions(divisions));
            }

            // A failed refresh leaves the cached list showing.
            @Override
            public void onError() {
                // Do Nothing
            }
        };
    }

    private void createDivision(String divisionName) {
        // Runs on the executor thread started by the callback's createDivision.
        CreateDivision.post(divisionName, new CreateDivision.CreateDivisionCallback() {
            @Override
            public void divisionCreated(ArrayList<Division> divisions) {
                ManageDivisionsActivity.this.runOnUiThread(() -> updateFarmDivisions(divisions));
            }

            @Override
            public void onError() {
                // Republishing the last known list resets the adapter, which drops the unsaved row
                // or typed name.
                ManageDivisionsActivity.this.runOnUiThread(() -> {
                    showErrorDialog(R.string.unable_to_create_division);
                    updateFarmDivisions(divisionsList);
                });
            }
        });
    }

    /**
     * Called on the background thread started by the callback's updateDivision; the reply is moved
     * back to the UI thread.
     */
    private void updateDivision(Division division){
        UpdateDivision.post(division, new UpdateDivision.UpdateDivisionCallback() {
            @Override
            public void divisionUpdated(ArrayList<Division> divisions) {
                ManageDivisionsActivity.this.runOnUiThread(() -> updateFarmDivisions(divisions));
            }

            @Override
            public void onError() {
                ManageDivisionsActivity.this.runOnUiThread(() -> {
                    showErrorDialog(R.string.unable_to_update_division);
                    updateFarmDivisions(divisionsList);
                });
            }
        });
    }

    private void showDeleteDialog(Division division){
        // An unsaved division needs no server call or confirmation: the last list entry is dropped
        // and the list is republished.
        if (division.getDivisionId() == -1){
            divisionsList.remove(divisionsList.size()-1);
            updateFarmDivisions(divisionsList);
        } else {
            // Saved divisions are deleted only after the user confirms in a dialog that names
            // them.
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(String.format(getString(R.string.are_you_sure_delete_division_x), division.getDivisionName()))
                    .setPositiveButton(R.string.yes, (dialog, i) -> {
                        deleteDivision(division);
                        dialog.dismiss();
                    })
                    .setNegativeButton(R.string.no, (dialog, i) -> dialog.dismiss())
                    .create()
                    .show();
        }
    }

    private void deleteDivision(Division division){
        // Sends only the id; the list in the reply replaces the shown one.
        Executors.newSingleThreadExecutor().execute(() -> DeleteDivision.post(division.getDivisionId(), new DeleteDivision.DeleteDivisionCallback() {
            @Override
            public void divisionDeleted(ArrayList<Division> divisions) {
                ManageDivisionsActivity.this.runOnUiThread(() -> updateFarmDivisions(divisions));
            }

            @Override
            public void onError() {
                ManageDivisionsActivity.this.runOnUiThread(() -> {
                    showErrorDialog(R.string.unable_to_delete_division);
                    updateFarmDivisions(divisionsList);
                });
            }
        }));
    }

    /**
     * Shows a resource string as an error dialog with a single OK button that dismisses it.
     */
    private void showErrorDialog(int string) {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(string)
                .setPositiveButton(R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss())
                .create()
                .show();
    }
    // endregion ServerCommunication
}
