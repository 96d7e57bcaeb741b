/*
 * Lists the HISA treatments and procedures that the two local databases report as still to send,
 * from two days ago through the end of today. The user can pick some or all of them, and each
 * chosen record is posted to the HISA API. The adapter reports selections back through a callback,
 * and updateUI keeps the send button, the select-all toggle and the count label in step with those
 * selections. Each send batch shares a CountDownLatch sized to the number of records; the last
 * response of any kind reloads the lists and closes the progress dialog. Pull-to-refresh syncs
 * both databases, and the users popup saves a user choice and then asks this activity to reload
 * its lists and button title.
 */
package com.melromex.equitrace.hisa.procedures.hisa_records_to_send;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.transition.Fade;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melromex.equitrace.ActivityUtils;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.HorseDrugsDBdelegate;
import com.melromex.equitrace.HorsePendingAdminDrug;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.api.hisa_api.api_calls.HisaAPI;
import com.melromex.equitrace.api.hisa_api.api_calls.PostHorseMedicalCallback;
import com.melromex.equitrace.api.hisa_api.models.HisaHorseMedical;
import com.melromex.equitrace.hisa.procedures.db.ProcedureDB;
import com.melromex.equitrace.hisa.procedures.db.ProcedureDBDelegate;
import com.melromex.equitrace.hisa.procedures.model.Procedure;
import com.melromex.equitrace.utils.TimeUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * Implements both database delegates so that sync results can end the refresh spinner, and
 * HisaUsersPopupCallback because HisaUsersPopup casts its activity to that interface.
 */
public class HisaRecordsToSendActivity extends AppCompatActivity
        implements SwipeRefreshLayout.OnRefreshListener,
                   HorseDrugsDBdelegate,
                   ProcedureDBDelegate,
                   HisaUsersPopupCallback {

    LinearLayout linearLayout;
    TextView recordsToSendTextView;
    Button sendSelectedToHisaButton;
    Button filterUsersButton;
    private ToggleButton selectAllToggle;

    private ViewGroup parentView;
    private SwipeRefreshLayout swipeRefreshLayout;
    HorseDrugDB horseDrugDB;
    ProcedureDB procedureDB;

    /**
     * Rows currently shown. fetchLists replaces both references, and refreshLists hands the new
     * ones to the adapter.
     */
    ArrayList<Procedure> treatments;
    ArrayList<Procedure> procedures;
    /**
     * Replaced wholesale by the sets the adapter passes to getCallback. Their sizes decide the
     * select-all state and the size of each send batch.
     */
    HashSet<Procedure> selectedTreatments = new HashSet<Procedure>();
    HashSet<Procedure> selectedProcedures = new HashSet<Procedure>();
    HisaRecordsAdapter adapter;

    ProgressDialog mDialog = null;
    /**
     * Created for each send batch, with one count per selected record.
     */
    private CountDownLatch proceduresSentLatch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hisa_records_to_send);

        linearLayout = findViewById(R.id.hisa_records_to_send_layout);
        recordsToSendTextView = findViewById(R.id.records_to_send_text_view);
        procedureDB = ProcedureDB.getInstance();
        horseDrugDB = HorseDrugDB.getInstance();
        parentView = (ViewGroup) getWindow().getDecorView().getRootView();

        swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        // The lists must be loaded before the adapter below is built from them, and the count
        // label reads their sizes.
        fetchLists();
        updateRecordsCount();

        RecyclerView recordsToSendRecyclerView = findViewById(R.id.records_recycler_view);
        recordsToSendRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new HisaRecordsAdapter(this, treatments, procedures, getCallback());
        recordsToSendRecyclerView.setAdapter(adapter);

        sendSelectedToHisaButton = findViewById(R.id.send_selected_to_hisa_button);
        sendSelectedToHisaButton.setOnClickListener(view -> sendRecordsToHISA());

        filterUsersButton = findViewById(R.id.hisa_filter_users_button);
        filterUsersButton.setOnClickListener(view -> filterUsersHISA());

        selectAllToggle = findViewById(R.id.hisa_select_all_toggle);
        selectAllToggle.setOnCheckedChangeListener(onSelectAllToggleChecked());

        // Sets the filter button's label from the saved HISA users.
        refreshTitle();
    }

    @Override
    public void onRefresh() {
        // Each database replies through a delegate method below, and every reply stops the
        // spinner, so whichever reports first ends it. Only a successful reply also reloads the
        // lists.
        horseDrugDB.syncRecords(this);
        procedureDB.syncRecords(this);
    }

    private void updateRecordsCount() {
        int count = treatments.size() + procedures.size();
        // Exactly one record picks the singular string; any other count, including 0, picks the
        // plural one.
        int resId = count == 1 ? R.string.s_record_to_send : R.string.s_records_to_send;
        String title = String.format(Locale.getDefault(),
                getString(resId),
                count);
        recordsToSendTextView.setText(title);
    }

    private void fetchLists() {
        // Both values are in seconds: 60*60*24*2 = 172800, which is two days, and this is
        // subtracted from the current epoch second to give the window start.
        long millis2days = 60 * 60 * 24 * 2;
        long nowMs = System.currentTimeMillis() / 1000;

        long lastSendTS = nowMs - millis2days;
        long fromTS = lastSendTS;
        long endTS = nowMs * 1000;   // current time in milliseconds, used for the end of today
        // Both queries use the same window, from two days ago in seconds up to
        // TimeUtils.endOfDayTS of the current time in milliseconds. Only the horse drug query is
        // also given this activity.
        treatments = horseDrugDB.getHisaProceduresToSend(this, lastSendTS, TimeUtils.endOfDayTS(endTS), false);
        procedures = procedureDB.getHisaProceduresToSend(fromTS, TimeUtils.endOfDayTS(endTS), false);
    }

    /**
     * After each checkbox change the adapter's selection set is swapped in, and then the button,
     * toggle and count are recomputed.
     */
    private HisaRecordItemCheckedCallback getCallback() {
        return new HisaRecordItemCheckedCallback() {
            @Override
            public void treatmentsChanged(HashSet<Procedure> selectedTreatments) {
                HisaRecordsToSendActivity.this.selectedTreatments = selectedTreatments;
                updateUI();
            }

            @Override
            public void proceduresChanged(HashSet<Procedure> selectedProcedures) {
                HisaRecordsToSendActivity.this.selectedProcedures = selectedProcedures;
                updateUI();
            }
        };
    }

    private void updateUI() {
        // With nothing listed the send button is hidden; otherwise it shows only while at least
        // one record is selected.
        if (treatments.size() == 0 && procedures.size() == 0) {
            sendSelectedToHisaButton.setVisibility(View.GONE);
        } else {
            int visible = selectedProcedures.size() > 0 || selectedTreatments.size() > 0 ? View.VISIBLE: View.GONE;
            sendSelectedToHisaButton.setVisibility(visible);
        }
        // The toggle reads checked only when every row in both lists is selected, which includes
        // two empty lists (0 == 0). Its listener is detached around setChecked so that this
        // programmatic change does not call adapter.selectAll and rewrite the user's selection.
        if (selectedTreatments.size() == treatments.size() && selectedProcedures.size() == procedures.size()) {
            selectAllToggle.setOnCheckedChangeListener(null);
            selectAllToggle.setChecked(true);
            selectAllToggle.setOnCheckedChangeListener(onSelectAllToggleChecked());
        } else {
            selectAllToggle.setOnCheckedChangeListener(null);
            selectAllToggle.setChecked(false);
            selectAllToggle.setOnCheckedChangeListener(onSelectAllToggleChecked());
        }
        updateRecordsCount();
    }

    @Override
    public void refreshTitle() {
        HashSet<String> hisaUsers = UserDetails.getInstance().getHisaUsers();
        filterUsersButton = findViewById(R.id.hisa_filter_users_button);
        // With no saved HISA users the label is "All Users"; otherwise the users are counted, e.g.
        // a set of 3 gives "3 Users + me" and a set of 1 gives "1 User + me".
        String usersTitle = hisaUsers == null ? "All Users" :
                String.format(Locale.getDefault(), "%d %s + me",
                        hisaUsers.size(),
                        hisaUsers.size() > 1 ? "Users" : "User");
        filterUsersButton.setText(usersTitle);
    }

    @Override
    public void refreshLists() {
        fetchLists();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                adapter.setLists(treatments, procedures);
                updateRecordsCount();
                updateUI();
            }
        });
    }

    private void filterUsersHISA() {
        // The popup starts its user list request in its constructor. The background is dimmed
        // here, and the popup's Cancel and OK buttons clear the dim.
        HisaUsersPopup popup = new HisaUsersPopup(this, parentView);
        popup.setEnterTransition(new Fade());
        popup.setExitTransition(new Fade());
        popup.setOutsideTouchable(false);
        popup.setFocusable(true); // focusable in touch mode
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ActivityUtils.applyDim(parentView); // dim the background
        popup.showAtLocation(linearLayout, Gravity.CENTER, 0, 0); // open at center of the window
    }

    /**
     * A fresh listener is built each time because updateUI detaches and reattaches it. A user tap
     * selects or clears every row through the adapter and then recomputes the UI.
     */
    private CompoundButton.OnCheckedChangeListener onSelectAllToggleChecked() {
        return new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                adapter.selectAll(isChecked);
                updateUI();
            }
        };
    }

    private void sendRecordsToHISA() {
        // Without a HISA id nothing is sent and no dialog is shown.
        if (UserDetails.getInstance().getHisaId() == null || UserDetails.getInstance().getHisaId().isEmpty()) return;
        showPleaseWait();

        int count = selectedProcedures.size() + selectedTreatments.size();
        // There is one count per record, e.g. 2 procedures and 3 treatments give 5, and the fifth
        // callback, success or error, triggers the reload.
        proceduresSentLatch = new CountDownLatch(count);

        HisaAPI hisaAPI = new HisaAPI();
        // Each record gets its own callback bound to it, so the reply can be written back to that
        // record's database.
        for (Procedure procedure : selectedProcedures) {
            hisaAPI.postHisaHorseMedical(procedure, getPostHisaHorseMedicalCallback(procedure));
        }
        for (Procedure treatment: selectedTreatments) {
            hisaAPI.postHisaHorseMedical((HorsePendingAdminDrug) treatment, getPostHisaHorseMedicalCallback(treatment));
        }
    }

    /**
     * Callback for one posted record. A non-empty HISA medical id in the reply marks the record as
     * sent and stores it in the database that owns it. Every reply or error counts down the batch
     * latch, and the call that brings it to zero reloads the lists on the UI thread, which also
     * closes the progress dialog.
     */
    private PostHorseMedicalCallback getPostHisaHorseMedicalCallback(Procedure procedure) {
        return new PostHorseMedicalCallback() {
            // Captured when the callback is created, so a later batch that replaces
            // proceduresSentLatch does not change this batch's count.
            private final CountDownLatch batchLatch = proceduresSentLatch;

            @Override
            public void horseMedicalResult(HisaHorseMedical hisaHorseMedical) {
                if (!hisaHorseMedical.getHisaHorseMedicalId().isEmpty()) {
                    // The sent time is stored in epoch seconds.
                    long nowTS = System.currentTimeMillis() / 1000;
                    procedure.setHisaSentTS(nowTS);
                    // Drug records are saved through HorseDrugDB and all other procedures through
                    // ProcedureDB.
                    if (procedure instanceof HorsePendingAdminDrug) {
                        horseDrugDB.updateAdministeredHisaDetails((HorsePendingAdminDrug) procedure);
                    } else {
                        procedureDB.updateAdministeredHisaDetails(procedure);
                    }
                }
                batchLatch.countDown();
                if (batchLatch.getCount() == 0) {
                    HisaRecordsToSendActivity.this.runOnUiThread(() -> refreshLists());
                }
            }

            @Override
            public void horseMedicalResultWithOriginalProcedure(HisaHorseMedical hisaHorseMedical, Procedure originalProcedure) {
                if (!hisaHorseMedical.getHisaHorseMedicalId().isEmpty()) {
                    long nowTS = System.currentTimeMillis() / 1000;
                    // Here the sent time comes from the reply and the updated time is set to now
                    // in seconds. The database is chosen by the type of the bound record, and the
                    // record that gets saved is the original one passed back.
                    originalProcedure.setHisaSentTS(hisaHorseMedical.getHisaSentTS());
                    originalProcedure.setUpdated(nowTS);
                    if (procedure instanceof HorsePendingAdminDrug) {
                        horseDrugDB.updateAdministeredHisaDetails((HorsePendingAdminDrug) originalProcedure);
                    } else {
                        procedureDB.updateAdministeredHisaDetails(originalProcedure);
                    }
                }
                batchLatch.countDown();
                if (batchLatch.getCount() == 0) {
                    HisaRecordsToSendActivity.this.runOnUiThread(() -> refreshLists());
                }
            }

            @Override
            public void onError() {
                // A failed post leaves its record unsent but still counts toward the batch, so the
                // dialog closes even when every post fails.
                batchLatch.countDown();
                if (batchLatch.getCount() == 0) {
                    HisaRecordsToSendActivity.this.runOnUiThread(() -> {
                        cancelProgressDialog();
                        refreshLists();
                    });
                }
            }
        };
    }

    private void showPleaseWait() {
        // Only one dialog is kept: any existing one is cancelled before a new one replaces it.
        if (mDialog != null) {
            cancelProgressDialog();
        }
        mDialog = new ProgressDialog(this);
        mDialog.setMessage(getString(R.string.please_wait));
        // The user can dismiss the wait with back; the send batch carries on, and its last
        // callback still reloads the lists.
        mDialog.setCancelable(true);
        mDialog.show();
    }

    private void cancelProgressDialog() {
        if (mDialog != null) {
            mDialog.cancel();            // cancel any previous pending dialog
            mDialog = null;
        }
    }

    // HorseDrugsDBdelegate methods

    @Override
    public void horseDrugsDBupdateSuccessful() {
        // A successful sync reloads the lists, while a failed or skipped one only stops the
        // spinner.
        swipeRefreshLayout.setRefreshing(false);
        refreshLists();
    }

    @Override
    public void horseDrugsDBupdateFailed() {
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void horseDrugsDBupdateSkipped() {
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void userHisaNumberUpdated() {}

    // ProcedureDBDelegate methods

    @Override
    public void procedureDBUpdateSuccesful() {
        swipeRefreshLayout.setRefreshing(false);
        refreshLists();
    }

    @Override
    public void procedureDBUpdateFailed() {
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void procedureDBUpdateSkipped() {
        swipeRefreshLayout.setRefreshing(false);
    }
}
