/*
 * Keeps a drug's daily treatment hours in step with four hour spinners inside a given view. Each
 * spinner lists the 24 hours in order, so a spinner's position is read directly as the hour it
 * shows. setTreatmentTimes pushes stored hours into the spinners. Once setOnSpinnerItemSelected
 * and setInitComplete have been called, a user pick gathers the hours of the flagged spinners,
 * rejects duplicates, reorders them ascending, and stores them on the drug with a new start
 * timestamp before notifying the listener. The static helpers turn a drug's hour list into the
 * timestamp, in seconds, of its next treatment.
 */
package com.melromex.equitrace.treatments;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.HorsePendingAdminDrug;
import com.melromex.equitrace.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TreatmentTimesHandler {
    private final Activity activity;
    private final View view;
    private final HorsePendingAdminDrug drug;
    private List<String> possibleHours = new ArrayList<>();
    /**
     * Maps each formatted hour label back to its hour 0–23, which is also that label's spinner
     * position.
     */
    private Map<String, Integer> idByHours = new HashMap<>();
    private Spinner treatment1Spinner, treatment2Spinner, treatment3Spinner, treatment4Spinner;
    private TextView treatmentTimesLabel;
    private final DateTimeUtils dateTimeUtils;
    private List<Spinner> spinners = new ArrayList<>();
    private List<View> spinnerLayouts = new ArrayList<>();
    /**
     * Gates the spinner listeners, so selections made in code while loading or correcting are not
     * meant to trigger updateTreatmentTimes.
     */
    private boolean initComplete = false;
    private final DrugChangeListener drugChangeListener;

    public TreatmentTimesHandler(Activity activity, View view, HorsePendingAdminDrug drug, DrugChangeListener listener) {
        this.activity = activity;
        this.view = view;
        this.drug = drug;
        this.drugChangeListener = listener;
        this.dateTimeUtils = new DateTimeUtils(activity);
        // Index i of possibleHours is hour i, which updateTreatmentTimes relies on when it treats
        // a spinner position as an hour.
        for (int i=0; i<24; i++) {
            idByHours.put(dateTimeUtils.formatHour(i), i);
            possibleHours.add(dateTimeUtils.formatHour(i));
        }
        initializeLayout();
    }

    public void setTreatmentTimes(int[] timeList) {
        int i =0;
        // Each spinner's listener is detached while its selection changes and reattached
        // afterwards, so loading stored hours does not fire an update.
        for (Spinner spinner : spinners) {
            AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
            spinner.setOnItemSelectedListener(null);
            if (timeList.length > i) {
                // Hours are reduced mod 24 for display, so 25 shows as 1. Spinners past the end of
                // timeList are hidden, so two times leave spinners 3 and 4 hidden.
                int time = timeList[i] % 24;
                setSpinnerSelected(spinnerLayouts.get(i), spinner, dateTimeUtils.formatHour(time));
            } else {
                setSpinnerSelected(spinnerLayouts.get(i), spinner, null);
            }
            i++;
            spinner.setOnItemSelectedListener(listener);
        }
        // The drug receives the array as given, neither sorted nor reduced mod 24.
        drug.setTreatmentTimes(timeList);
    }

    public void updateTreatmentTimesLabel(String label) {
        // A null label hides the label view instead of showing empty text.
        if (label == null) {
            treatmentTimesLabel.setVisibility(View.GONE);
        } else {
            treatmentTimesLabel.setText(label);
            treatmentTimesLabel.setVisibility(View.VISIBLE);
        }
    }

    private void initializeLayout() {
        // All four spinners share one adapter over the same 24 labels.
        ArrayAdapter<String> hoursAdapter = new ArrayAdapter<>(activity, R.layout.hour_spinner_item,
                getPossibleHours());
        treatment1Spinner = view.findViewById(R.id.treatment1);
        treatment1Spinner.setAdapter(hoursAdapter);
        treatment2Spinner = view.findViewById(R.id.treatment2);
        treatment2Spinner.setAdapter(hoursAdapter);
        treatment3Spinner = view.findViewById(R.id.treatment3);
        treatment3Spinner.setAdapter(hoursAdapter);
        treatment4Spinner = view.findViewById(R.id.treatment4);
        treatment4Spinner.setAdapter(hoursAdapter);
        spinners.add(treatment1Spinner);
        spinners.add(treatment2Spinner);
        spinners.add(treatment3Spinner);
        spinners.add(treatment4Spinner);
        spinnerLayouts.add(view.findViewById(R.id.treatment1_layout));
        spinnerLayouts.add(view.findViewById(R.id.treatment2_layout));
        spinnerLayouts.add(view.findViewById(R.id.treatment3_layout));
        spinnerLayouts.add(view.findViewById(R.id.treatment4_layout));
        treatmentTimesLabel = view.findViewById(R.id.treatment_times_label);
    }

    /**
     * Each listener does nothing until setInitComplete has been called. Each one recomputes from
     * all four spinners, not only the one that changed.
     */
    public void setOnSpinnerItemSelected() {
        treatment1Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (initComplete) {
                    updateTreatmentTimes(treatment1Spinner, treatment2Spinner, treatment3Spinner, treatment4Spinner);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        treatment2Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (initComplete) {
                    updateTreatmentTimes(treatment1Spinner, treatment2Spinner, treatment3Spinner, treatment4Spinner);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        treatment3Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (initComplete) {
                    updateTreatmentTimes(treatment1Spinner, treatment2Spinner, treatment3Spinner, treatment4Spinner);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        treatment4Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (initComplete) {
                    updateTreatmentTimes(treatment1Spinner, treatment2Spinner, treatment3Spinner, treatment4Spinner);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * The view's selected flag, not the spinner's chosen item, decides which spinners take part in
     * updateTreatmentTimes. A null or empty hour hides the row and clears that flag.
     */
    private void setSpinnerSelected(View spinnerLayout, Spinner treatment, String hour) {
        if (hour == null || hour.isEmpty()) {
            spinnerLayout.setVisibility(View.GONE);
            treatment.setSelected(false);
            return;
        }
        spinnerLayout.setVisibility(View.VISIBLE);
        treatment.setVisibility(View.VISIBLE);
        treatment.setSelected(true);
        // A label missing from idByHours leaves the row visible and flagged, still at its previous
        // position.
        Integer id = idByHours.get(hour);
        if (id != null) {
            AdapterView.OnItemSelectedListener onItemSelectedListener = treatment.getOnItemSelectedListener();
            // The listener is removed and setSelection is called with animate false, so this
            // change made in code does not reach onItemSelected.
            treatment.setOnItemSelectedListener(null);
            treatment.setSelection(id, false);
            treatment.setOnItemSelectedListener(onItemSelectedListener);
        }
    }

    /**
     * Hides all four rows and clears their selected flags, so later updates gather no hours from
     * them.
     */
    public void hideSpinners() {
        for (int i=0; i < spinners.size(); i++) {
            spinnerLayouts.get(i).setVisibility(View.GONE);
            spinners.get(i).setSelected(false);
        }
    }

    /**
     * Rewrites the drug's start date from its current hour list, and is called after the hours
     * change.
     */
    private void updateStartTS() {
        Long startTS = getStartTSForNextHour(drug);
        drug.setStartDate(startTS);
    }

    /**
     * Determines if a drug's treatment begins in the next hour or tomorrow
     *
     * @param drug drug to be added
     *
     * @return the TS of the start of the next treatment hour
     */
    public static Long getStartTSForNextHour(HorsePendingAdminDrug drug) {
        // This calendar starts at the current moment, and only its time of day is replaced below.
        final Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        final Calendar currCal = Calendar.getInstance();
        final int currHour = currCal.get(Calendar.HOUR_OF_DAY);

        final int[] listOfTreatmentTimes = drug.getListOfTreatmentTimes();
        // The list is read as ascending, and the first hour strictly after the current hour wins.
        // Hours {8, 20} at 14:30 give 20 today. An empty array throws here when index 0 is read.
        int nextHour = listOfTreatmentTimes[0];//default is the first hour for the next day
        for (int treatmentTime : listOfTreatmentTimes) {
            if (treatmentTime > currHour) {
                //we want the earliest time past the hour because it is the earliest for the day
                nextHour = treatmentTime;
                break;
            }
        }
        calendar.set(Calendar.HOUR_OF_DAY, nextHour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // if none of the hours are after this one, we need to set the date for the next day
        // and then determine the earliest hour
        if(nextHour <= currHour)
            calendar.add(Calendar.DATE, 1);

        // By here the date has rolled forward when needed. Hours {8, 20} give tomorrow 08:00 both
        // at 21:10 and at 20:05, since 20 is not strictly after 20.
        final Date timestamp = calendar.getTime();
        // The division truncates milliseconds, so the result is a Unix time in seconds.
        return timestamp.getTime() / 1000;//converts ms to s
    }

    /**
     * Creates a timestamp for the next treatment time indicated by the drug's start
     * date (beginning indicator) and its treatment times list.
     *
     * @param drug drug to be added
     *
     * @return the TS of the next treatment time
     */
    public static Long getStartTSFromDrug(HorsePendingAdminDrug drug) {
        final Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        // The calendar is then reused, so it keeps today's date while its hour is replaced in the
        // loop.
        final long currentTimeTS = calendar.getTime().getTime() / 1000;//converts ms to s
        // With now at 10:00, a stored start of 10:30 is kept because 10:30 minus 3540 seconds is
        // 09:31. A stored start of 11:30 is recomputed because 10:31 is after 10:00.
        Long timestamp = drug.getStartDate();
        //Set timestamp if there is no start date or it lies more than 59 minutes in the future
        if (timestamp == null || timestamp - 3540 > currentTimeTS) {
            Long nextTimestamp = null;
            final int[] listOfTreatmentTimes = drug.getListOfTreatmentTimes();
            for (int treatmentTime : listOfTreatmentTimes) {
                calendar.set(Calendar.HOUR_OF_DAY, treatmentTime);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                // An hour qualifies if it is later than 59 minutes before now, so an hour that has
                // just begun still counts. At 10:40 with hours {10, 18}, 10:00 is chosen because
                // 10:00 is after 09:41.
                final long itSeconds = calendar.getTimeInMillis()/1000;
                //since the list is sorted, the first match is the next treatment hour
                if(nextTimestamp == null && currentTimeTS - 3540 < itSeconds) {
                    nextTimestamp = itSeconds;
                }
            }
            //If we didn't find a timestamp from the additional hours loop, just take the first hour
            // for the next day as the next available treatment time
            if (nextTimestamp == null) {
                // With an empty hour list, timestamp stays as it was, which is null or the stored
                // start date.
                if (listOfTreatmentTimes.length != 0) {
                    calendar.set(Calendar.HOUR_OF_DAY, listOfTreatmentTimes[0]);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    // Hours {8, 20} at 21:30 give tomorrow 08:00, because 20:00 is not after
                    // 20:31.
                    calendar.add(Calendar.DATE, 1);
                    timestamp = calendar.getTime().getTime() / 1000; //converts ms to s
                }
            } else {
                timestamp = nextTimestamp;
            }
        }
        return timestamp;
    }

    /**
     * Spinner positions are used directly as hours. Only spinners whose selected flag is set
     * contribute, in spinner order.
     */
    private void updateTreatmentTimes(Spinner ... spinners) {
        final List<Integer> hours = new ArrayList<>();
        int i = 0;
        for (Spinner spinner : spinners) {
            if (spinner.isSelected()) {
                hours.add(spinner.getSelectedItemPosition());
            }
        }
        // hours keeps spinner order, and copy is its ascending version that gets stored on the
        // drug.
        final List<Integer> copy = new ArrayList<>(hours);
        copy.sort(null);
        int[] sortedTimes = new int[copy.size()];
        for (int j = 0; j < copy.size(); j++) {
            sortedTimes[j] = copy.get(j);
        }
        // On a duplicate, the spinners are set back to the drug's stored hours with initComplete
        // cleared around the resets, a dialog is shown, and the drug is left unchanged.
        if (duplicateTimesExist(copy)) {
            initComplete = false;
            for (i = 0; i < hours.size(); i++) {
                spinners[i].setSelection(drug.getListOfTreatmentTimes()[i]);
            }
            initComplete = true;
            showTimesInvalidPopup();
            return;
        }
        // Out-of-order picks are rewritten in place, so spinners showing 18 then 8 are reset to 8
        // then 18.
        if (!hours.equals(copy)) {
            initComplete = false;
            for (i = 0; i < hours.size(); i++) {
                spinners[i].setSelection(copy.get(i));
            }
            initComplete = true;
        }
        // The hours are stored sorted before the start is recomputed, because
        // getStartTSForNextHour reads them as ascending.
        drug.setTreatmentTimes(sortedTimes);
        updateStartTS();
        if (drugChangeListener != null) {
            drugChangeListener.notifyChange();
        }
    }

    private List<String> getPossibleHours() {
        return possibleHours;
    }

    public void setInitComplete() {
        initComplete = true;
    }

    /**
     * Starting at index 1 still finds any repeated value, because the later element of each pair
     * is checked. For [8, 8], the frequency of 8 is 2.
     */
    private boolean duplicateTimesExist(List<Integer> times) {
        for (int i = 1; i < times.size(); i++) {
            if (Collections.frequency(times, times.get(i)) > 1) return true;
        }
        return false;
    }

    /**
     * Accepts only lists in strictly ascending order. [8, 12] passes, while [12, 8] and [8, 8]
     * fail.
     */
    private boolean timesAreValid(List<Integer> times) {
        if (times.size() <= 1) return true;
        for (int i = 1; i < times.size(); i++) {
            if (Collections.frequency(times, times.get(i)) > 1 || times.get(i-1) >= times.get(i)) {
                return false;
            }
        }
        return true;
    }

    private void showTimesInvalidPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // The dialog is not cancelable, so it closes only through its OK button.
        builder.setCancelable(false)
                .setMessage(R.string.ensure_treatment_times_not_duplicated)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                })
                .setTitle(R.string.treatmentTimes).create().show();
    }
}
