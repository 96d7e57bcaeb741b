/*
 * Lists the horses in the parent CreateProcedureActivity's selectedHorseSet and lets them be
 * removed before the user moves on. init must be called before the view is created. In schedule
 * mode the parent is cast to ScheduleProceduresBaseActivity to read and write the timestamp and
 * repeat settings, and the date, horse count and repeat description are shown. In record mode
 * those views are hidden and the title carries the horse count. The parent's set is the shared
 * state: removeHorse changes it, and every refresh gives the adapter a new list copied from it.
 */
package com.melromex.equitrace.hisa.procedures.schedule_record_procedure;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.db.ReproDB;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class HorseListProcedureFragment extends Fragment {

    private final static int HORSE_FIELD = 8;

    private TextView numHorsesTextView;
    private RecyclerView horseListView;
    ProcedureHorseChosenAdapter procedureHorseChosenAdapter;
    private CreateProcedureActivity parent;
    private EditText scheduledDateEditText;
    private TextView descriptionTextView;
    private Button confirmButton;
    DateTimeUtils dateTimeUtils;

    /**
     * Must be called before the view is created, because onCreateView reads the parent at once.
     */
    public void init(CreateProcedureActivity parent) {

        this.parent = parent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Get instance of the inflater for use in inflating required components
        LayoutInflater localInflater = getActivity().getLayoutInflater();
        View layoutView = localInflater.inflate(R.layout.fragment_horse_list_procedure, container, false);

        TextView procedureTextView = layoutView.findViewById(R.id.procedure_to_be_scheduled_text_view);
        dateTimeUtils = new DateTimeUtils(parent);
        scheduledDateEditText = layoutView.findViewById(R.id.scheduled_procedure_date_edit_text);
        numHorsesTextView = layoutView.findViewById(R.id.num_horses_text_view);
        descriptionTextView = layoutView.findViewById(R.id.description_text_view);

        if (parent.isSchedule()) {
            procedureTextView.setText(String.format(Locale.getDefault(), getString(R.string.x_to_be_scheduled),
                    parent.procedureName));
            // The parent's timestamp is in seconds and is turned into milliseconds for formatting.
            scheduledDateEditText.setText(dateTimeUtils.formatDate(((ScheduleProceduresBaseActivity) parent).getTS() * 1000L));
            scheduledDateEditText.setOnClickListener((View v) -> setScheduleDate());
            // The singular string is used only when exactly one horse is selected.
            numHorsesTextView.setText(String.format(Locale.getDefault(),
                    getString((parent.selectedHorseSet.size() == 1) ? R.string.x_horse
                            : R.string.x_horses), parent.selectedHorseSet.size()));
            descriptionTextView.setText(getDescriptionString());
        } else {

            procedureTextView.setText(String.format(Locale.getDefault(),
                    getString((parent.selectedHorseSet.size() == 1) ? R.string.record_x_results_for_x_horse
                            : R.string.record_x_results_for_x_horses), parent.procedureName, parent.selectedHorseSet.size()));
            scheduledDateEditText.setVisibility(View.GONE);
            numHorsesTextView.setVisibility(View.GONE);
            descriptionTextView.setVisibility(View.GONE);
        }

        horseListView = layoutView.findViewById(R.id.horse_list);

        HorseDB horseDB = HorseDB.getInstance();
        HorseDrugDB horseDrugDB = HorseDrugDB.getInstance();
        ReproDB reproDB = ReproDB.getInstance();
        // Horse locations for the current farm are loaded into the shared HorseDrugDB before the
        // adapter is built.
        horseDrugDB.loadHorseLocationsForFarm(UserDetails.getInstance().getFarmCode());

        // The adapter gets a copy of the set as a list, so later changes to the set reach the list
        // only through updateList.
        procedureHorseChosenAdapter = new ProcedureHorseChosenAdapter(getActivity(), HORSE_FIELD,
                new ArrayList<>(parent.selectedHorseSet), this, horseDB, horseDrugDB, reproDB);

        horseListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        horseListView.setHasFixedSize(true);
        horseListView.addItemDecoration(new DividerItemDecoration(getActivity(),
                DividerItemDecoration.VERTICAL));
        horseListView.setAdapter(procedureHorseChosenAdapter);

        confirmButton = layoutView.findViewById(R.id.confirm_procedure_button);
        confirmButton.setOnClickListener((View v) -> parent.horseListNextPressed());

        updateConfirmButtonVisibility();

        return layoutView;
    }

    private void updateHorseCountText() {

        if (parent.isSchedule()) {

            numHorsesTextView.setText(String.format(Locale.getDefault(),
                    getString((parent.selectedHorseSet.size() == 1) ? R.string.x_horse
                            : R.string.x_horses), parent.selectedHorseSet.size()));
        }
    }

    /**
     * Hides the confirm button while no horse is selected, so the user cannot move on with an
     * empty selection.
     */
    private void updateConfirmButtonVisibility() {

        confirmButton.setVisibility((parent.selectedHorseSet.size() == 0) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes everything on return, since the parent's date, repeat settings and selection
        // can change while this is paused.
        descriptionTextView.setText(getDescriptionString());
        if (parent.isSchedule()) {
            scheduledDateEditText.setText(dateTimeUtils.formatDate(((ScheduleProceduresBaseActivity) parent).getTS() * 1000L));
        }
        updateHorseCountText();
        procedureHorseChosenAdapter.updateList(new ArrayList<>(parent.selectedHorseSet));
        updateConfirmButtonVisibility();
    }

    /**
     * Builds the repeat text in schedule mode and returns an empty string in record mode. Zero
     * repeats gives the no-repeat text. Otherwise "once in" is used when getRepeats is 1 and
     * "every" for any other value, followed by getNumberRepeats and the unit for the interval. For
     * example, repeats 2, a count of 3 and an interval of 7 fill in the "every" text, 3 and the
     * weeks text. An interval other than 1, 7 or 365 leaves the unit empty.
     */
    private String getDescriptionString() {

        String descriptionString = "";

        if (parent.isSchedule()) {

            if (((ScheduleProceduresBaseActivity) parent).getRepeats() == 0) {

                descriptionString = getString(R.string.no_repeat);
            } else {

                String intervalString = "";
                switch (((ScheduleProceduresBaseActivity) parent).getInterval()) {

                    case 1:
                        intervalString = getString(R.string.cap_days);
                        break;
                    case 7:
                        intervalString = getString(R.string.weeks);
                        break;
                    case 365:
                        intervalString = getString(R.string.years);
                        break;
                    default:
                        break;
                }

                descriptionString = String.format(Locale.getDefault(), getString(R.string.repeat_x_x),
                        (((ScheduleProceduresBaseActivity) parent).getRepeats() == 1) ? getString(R.string.repeat_once_in)
                                : getString(R.string.repeat_every),
                        ((ScheduleProceduresBaseActivity) parent).getNumberRepeats(), intervalString);
            }
        }

        return descriptionString;
    }

    // Shows Date Picker dialog to get date the procedure is scheduled for
    private void setScheduleDate() {

        // Set up dates for initial dialog
        Calendar mcurrentDate = Calendar.getInstance(Locale.ENGLISH);
        // The timestamp is in seconds, so it is multiplied by 1000 before it is loaded into the
        // Calendar.
        mcurrentDate.setTimeInMillis(((ScheduleProceduresBaseActivity) parent).getTS() * 1000L);
        final int mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);
        final int mMonth = mcurrentDate.get(Calendar.MONTH);
        final int mYear = mcurrentDate.get(Calendar.YEAR);
        final int mHour = mcurrentDate.get(Calendar.HOUR_OF_DAY);
        final int mMinute = mcurrentDate.get(Calendar.MINUTE);
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), (view, year, monthOfYear, dayOfMonth) -> {

            Calendar calendar = Calendar.getInstance();

            // Clear all existing information and then add in updated time information
            calendar.clear();
            // The current hour and minute are kept, and clear() zeroes the seconds, so only the
            // day changes.
            calendar.set(year, monthOfYear, dayOfMonth, mHour, mMinute);
            ((ScheduleProceduresBaseActivity) parent).setTS(calendar.getTime().getTime() / 1000);
            scheduledDateEditText.setText(dateTimeUtils.formatDate(calendar.getTime().getTime()));
        }, mYear, mMonth, mDay);
        // Days before today cannot be picked.
        dialog.getDatePicker().setMinDate(new Date().getTime());
        dialog.show();
    }

    /**
     * Removes the horse from the parent's shared set, then refreshes the count, the adapter's list
     * and the confirm button, so that all three match the set.
     */
    public void removeHorse(Horse horse) {

        parent.selectedHorseSet.remove(horse);
        updateHorseCountText();
        procedureHorseChosenAdapter.updateList(new ArrayList<>(parent.selectedHorseSet));
        updateConfirmButtonVisibility();
    }
}
