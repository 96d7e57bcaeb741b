/*
 * Final confirmation step: shows how many horses will get the procedure and on what date, and
 * saves everything on confirm. All state lives on the parent RecordProcedureActivity, set through
 * `init`: the selected horses, the per-microchip procedures, the vet and `ts` in seconds. Changing
 * the date writes `ts` and has the parent rebuild its procedures. Confirming writes a procedure, a
 * note and an HFM entry for each horse, then closes the activity. Review pops back to the previous
 * step, and cancel closes the activity without saving.
 */
package com.melromex.equitrace.hisa.procedures.schedule_record_procedure;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.HfmDB;
import com.melromex.equitrace.HfmEntry;
import com.melromex.equitrace.Horse;
import com.melromex.equitrace.NotesDB;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.hisa.procedures.db.ProcedureDB;
import com.melromex.equitrace.hisa.procedures.model.Procedure;
import com.melromex.equitrace.recency.RecencyDB;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RecordResultsFragment extends Fragment {

    private RecordProcedureActivity parent;
    DateTimeUtils dateTimeUtils;

    Button procedureDateButton;
    TextView procedureResultDescriptionTextView;
    Button seeNamesOfHorsesButton;
    Button editThisDateButton;
    Button reviewResultsToBeRecordedButton;
    Button cancelAndStartOverButton;
    Button confirmButton;

    public void init(RecordProcedureActivity activity) {
        // Must be called before the view is created, since every view setup step reads `parent`.
        parent = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.fragment_record_results, container, false);
        dateTimeUtils = new DateTimeUtils(parent);

        procedureResultDescriptionTextView = contentView.findViewById(R.id.procedure_result_description_text_view);
        procedureResultDescriptionTextView.setText(String.format(Locale.getDefault(), getString(R.string.result_from_x_horses_to_be_recorded_from_x), parent.selectedHorseSet.size(), parent.procedureName));

        procedureDateButton = contentView.findViewById(R.id.procedure_date_button);
        procedureDateButton.setOnClickListener(v -> { setScheduleDate(); });
        // `ts` is in seconds, so it is multiplied by 1000 for the millisecond formatter.
        procedureDateButton.setText(String.format(Locale.getDefault(), getString(R.string.on_x), dateTimeUtils.formatFullDate(parent.ts * 1000)));

        seeNamesOfHorsesButton = contentView.findViewById(R.id.see_the_names_of_the_horses_button);
        seeNamesOfHorsesButton.setText(String.format(Locale.getDefault(), getString(R.string.see_the_names_of_the_x_horses), parent.selectedHorseSet.size()));
        seeNamesOfHorsesButton.setOnClickListener(v -> { showHorseListProcedureDialog(); });
        editThisDateButton = contentView.findViewById(R.id.edit_this_date_button);
        editThisDateButton.setOnClickListener(v -> { setScheduleDate(); });
        reviewResultsToBeRecordedButton = contentView.findViewById(R.id.review_results_to_be_recorded_button);
        reviewResultsToBeRecordedButton.setOnClickListener(v -> { reviewResultsRecorded(); });
        cancelAndStartOverButton = contentView.findViewById(R.id.cancel_and_start_over_button);
        // Finishes the activity without writing anything, dropping every value collected so far.
        cancelAndStartOverButton.setOnClickListener(v -> { parent.finish(); });
        confirmButton = contentView.findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(v -> {donePressed();});


        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the count and procedure name so the text matches the parent's current horse
        // set whenever this screen returns to the foreground.
        procedureResultDescriptionTextView.setText(String.format(Locale.getDefault(), getString(R.string.result_from_x_horses_to_be_recorded_from_x), parent.selectedHorseSet.size(), parent.procedureName));
        seeNamesOfHorsesButton.setText(String.format(Locale.getDefault(), getString(R.string.see_the_names_of_the_x_horses), parent.selectedHorseSet.size()));
    }

    private void setScheduleDate() {
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(parent.ts * 1000);
        long year = calendar.get(Calendar.YEAR);
        long month = calendar.get(Calendar.MONTH);
        long date = calendar.get(Calendar.DAY_OF_MONTH);
        long hour = calendar.get(Calendar.HOUR_OF_DAY);
        long min = calendar.get(Calendar.MINUTE);

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), (view, y, m, d) -> {
            final Calendar c = Calendar.getInstance();
            c.clear();
            // Keeps the hour and minute of the current `ts`; `clear` zeroes seconds and
            // milliseconds.
            c.set(y, m, d, (int)hour, (int)min);
            parent.ts = (c.getTime().getTime() / 1000);
            // The procedures were built with the earlier date; they take the new one.
            parent.resultsRecorded(parent.horseProcedure);
            procedureDateButton.setText(String.format(Locale.getDefault(), getString(R.string.on_x), dateTimeUtils.formatFullDate(c.getTime().getTime())));
        },  (int)year, (int)month, (int)date);
        // Future dates cannot be picked, matching the date step earlier in the flow.
        dialog.getDatePicker().setMaxDate(new Date().getTime());
        dialog.show();
    }

    private void donePressed() {
        ProcedureDB procedureDB = ProcedureDB.getInstance();
        // Saves once per selected horse. Each horse needs a procedure in `horseProcedure` under
        // its microchip, or the lookup below yields null.
        for (Horse horse : parent.selectedHorseSet) {
            RecencyDB.getInstance().updateLastTouch(horse.getMicrochip());

            Procedure procedure = parent.horseProcedure.get(horse.getMicrochip());
            procedure.setUser(UserDetails.getInstance().getName());
            procedure.setVet(parent.vet);
            // The returned row id links the HFM entry built below to this stored procedure.
            long procedureId = procedureDB.insertAdministeredProcedure(procedure, UserDetails.getInstance().getFarmCode(), false);
            NotesDB.getInstance().addToLocalDB(parent, procedure.createNote(procedure.getMicrochip(), procedure.getUser()), -1);

            // Add to HFM database too
            HfmEntry entry = new HfmEntry(procedure, UserDetails.getInstance().getName(), procedureId);
            // Only when the procedure index is 6 and plates were counted does the occurrence count
            // change, stored times 100: 3 plates give 300.
            if (procedure.getProcedureIndex() == 6 && procedure.getNumberXrayPlates() > 0) {
                try {
                    entry.setOccurrencesX100(procedure.getNumberXrayPlates() * 100);
                } catch (Exception ignore) {
                    // Nothing to do here
                }
            }
            HfmDB hfmDb = HfmDB.getInstance();
            hfmDb.addToLocalDB(entry, -1, UserDetails.getInstance().getFarmCode());
            // Sync is started after each horse's entry, not once after the loop.
            hfmDb.syncData();
        }

        Toast.makeText(parent, parent.getString(R.string.procedures_saved), Toast.LENGTH_LONG).show();
        // Closing the activity ends the flow; the toast uses `parent` as context, so it still
        // shows after the finish.
        parent.finish();

    }

    private void showHorseListProcedureDialog() {
        HorseListProcedureBottomSheetFragment fragment = new HorseListProcedureBottomSheetFragment(parent);
        fragment.show(getChildFragmentManager(), HorseListProcedureBottomSheetFragment.TAG);
    }

    private void reviewResultsRecorded() {
        // Popping the back stack returns to the previous step with the parent's data kept, so
        // confirming later still uses it.
        parent.getSupportFragmentManager().popBackStack();
    }
}
