/*
 * Lists one horse's pending drug treatments, found by microchip, as editable rows showing dose,
 * route, frequency, duration and time range. Dialogs and a spinner let the user change these
 * values. Every edit changes the row's HorsePendingAdminDrug in place and saves it through
 * HorseDrugDB.updatePendingDrug(drug, false), and most edits also rebind every row. Each bind
 * builds fresh PendingDrugChangeListener, TreatmentTimesHandler and FrequencyHandler objects that
 * share the same drug and holder, so a frequency change flows into the time-range text and the
 * treatment-time widgets. Stopping a drug writes a note, stops the drug in the database and
 * reloads the whole list.
 */
package com.melromex.equitrace.treatments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.HorsePendingAdminDrug;
import com.melromex.equitrace.Note;
import com.melromex.equitrace.NoteCategory;
import com.melromex.equitrace.NotesDB;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.hisa.procedures.model.Procedure;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ScheduledTreatmentListAdapter extends RecyclerView.Adapter<ScheduledTreatmentListAdapter.ViewHolder> {
    private final Activity activity;
    /**
     * The horse whose drugs are listed; when null, no list is loaded and the adapter reports zero
     * rows.
     */
    private String microchip;
    /**
     * Entries from HorseDrugDB.getPendingDrugs, indexed by adapter position; stays null until a
     * non-null microchip has been loaded.
     */
    private List<HorsePendingAdminDrug> drugList;
    private final HorseDrugDB horseDrugDB;
    /**
     * Maps each frequency option to its spinner position and is filled in the constructor from
     * frequencyOptions, e.g. "q6h" maps to 5.
     */
    private final Map<String, Integer> frequencyIds = new HashMap<>();
    private final String startingLabel;
    private final String timesLabel;
    private final String timeLabel;
    /**
     * The order here fixes both the spinner positions and the values in frequencyIds.
     */
    private final List<String> frequencyOptions =  Arrays.asList("once", "q1h", "q2h", "q3h", "q4h", "q6h", "q8h", "q12h", "q18h", "q24h", "q36h", "q48h");
    /**
     * Keeps up to two decimals and drops trailing zeros, so 2.50 shows as "2.5" and 3.0 shows as
     * "3".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("0.##");

    public ScheduledTreatmentListAdapter(Activity activity, String microchip) {
        horseDrugDB = HorseDrugDB.getInstance();

        this.activity = activity;
        this.microchip = microchip;
        // Labels are read once here and handed to every FrequencyHandler built in
        // onBindViewHolder.
        startingLabel = activity.getString(R.string.starting);
        timesLabel = activity.getString(R.string.times);
        timeLabel = activity.getString(R.string.time);
        for (int i = 0; i < frequencyOptions.size(); i++) {
            frequencyIds.put(frequencyOptions.get(i), i);
        }
        // The list is loaded at construction, so getItemCount is already correct before any
        // reload.
        loadDrugList();
    }

    /**
     * Leaves drugList as it was when microchip is null.
     */
    private void loadDrugList() {
        if (microchip != null) {
            Horse horse = HorseDB.getInstance().getSearchableHorse(microchip);
            drugList = horseDrugDB.getPendingDrugs(horse);
        }
    }

    /**
     * Re-queries the database and redraws every row; the stop-drug dialog calls it after a drug is
     * stopped.
     */
    public void reloadDrugList() {
        loadDrugList();
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.scheduled_treatment_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HorsePendingAdminDrug drug = drugList.get(position);

        if (drug != null) {

            // Rows alternate by position parity: even positions get scheduledDrug1 and odd ones
            // get scheduledDrug2.
            if (position % 2 == 0) {
                holder.view.setBackgroundColor(activity.getColor(R.color.scheduledDrug1));
            } else {
                holder.view.setBackgroundColor(activity.getColor(R.color.scheduledDrug2));
            }

            holder.drugName.setText(drug.getName());
            // Shows the amount through decimalFormat followed by the short unit, e.g. amount 2.5
            // becomes "2.5 " plus the short unit.
            holder.doseButton.setText(String.format(Locale.ENGLISH, "%s %s", decimalFormat.format(drug.getAmount()), drug.getShortUnit()));
            holder.doseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditText input = new EditText(activity);
                    input.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    // Decimal number keyboard, since a dose may be fractional.
                    input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                    String description = activity.getString(R.string.enterAmountDescription);
                    // The drug's unit is put into the ${amount_placeholder} token of the localized
                    // description.
                    description = description.replace("${amount_placeholder}", drug.getUnit());

                    // The only button is a negative one labelled OK, and the dialog can't be
                    // cancelled, so closing it always runs this handler.
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.enterAmount)
                            .setMessage(description)
                            .setView(input)
                            .setCancelable(false)
                            .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    String inputText = input.getText().toString();
                                    // Empty input closes the dialog without changing the drug.
                                    if (!inputText.isEmpty()) {
                                        double amount;
                                        try {
                                            amount = Double.parseDouble(inputText);
                                        } catch (NumberFormatException e) {
                                            // Text that Double.parseDouble rejects is dropped
                                            // silently, and nothing is saved.
                                            return;
                                        }
                                        String newAmount = drug.getUnit().replace("tablets", "tabs");
                                        ((Button)view).setText(String.format(Locale.ENGLISH, "%s %s", decimalFormat.format(drug.getAmount()), newAmount));
                                        drug.setAmount(amount);
                                        // The change is saved first, then every row is rebound, so
                                        // the dose button is redrawn from the drug's new amount.
                                        horseDrugDB.updatePendingDrug(drug, false);
                                        notifyDataSetChanged();
                                    }
                                }
                            })
                            .create().show();


                }
            });
            holder.routeButton.setText(drug.getRoute());
            holder.routeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    EditText input = new EditText(activity);
                    input.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                    // The input filter caps route text at eight characters.
                    input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8)});

                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.enterRoute)
                            .setMessage(R.string.enterRouteDescription)
                            .setView(input)
                            .setCancelable(false)
                            .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    String inputText = input.getText().toString();
                                    // Empty route input leaves the drug unchanged; any other text
                                    // is saved exactly as typed.
                                    if (!inputText.isEmpty()) {
                                        ((Button)button).setText(inputText);
                                        drug.setRoute(inputText);
                                        horseDrugDB.updatePendingDrug(drug, false);
                                        notifyDataSetChanged();
                                    }
                                }
                            })
                            .create().show();
                }
            });

            // These helpers are rebuilt on every bind and hold this drug and holder, so the
            // listeners set below act on the drug now bound to this holder.
            PendingDrugChangeListener processDrugChange = new PendingDrugChangeListener(activity, horseDrugDB, drug, holder);
            TreatmentTimesHandler treatmentTimesHandler = new TreatmentTimesHandler(activity, holder.view, drug, processDrugChange);

            FrequencyHandler frequencyHandler = new FrequencyHandler(drug, treatmentTimesHandler, timeLabel, startingLabel, timesLabel);

            String frequency = drug.getFrequency();
            // Stored frequencies may be bare hour counts. Anything other than "once" or a value
            // starting with q is wrapped, so "8" becomes "q8h" and matches a spinner option.
            if (!frequency.equalsIgnoreCase("once") && !frequency.startsWith("q"))
            {
                frequency = String.format("q%sh", frequency);
            }
            holder.frequencyButton.setText(frequency);
            ArrayAdapter<String> frequencyAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item  , frequencyOptions);
            holder.frequencySpinner.setAdapter(frequencyAdapter);
            // A null id means the text matches no option, e.g. "q5h"; the spinner then shows
            // position 0 while the button keeps the stored text.
            Integer frequencyId = frequencyIds.get(frequency);

            // The listener from a previous bind of this recycled holder is removed, so the
            // selection set below is not handled by a listener holding another drug.
            holder.frequencySpinner.setOnItemSelectedListener(null);
            if (frequencyId != null ) {
                holder.frequencySpinner.setSelection(frequencyId,false);
            }
            else {
                holder.frequencySpinner.setSelection(0,false);
            }

            // Order matters here: the new frequency is stored on the drug before the time range,
            // treatment times and day layout are recomputed, since each of them reads it from the
            // drug. The save comes last.
            holder.frequencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    String newFrequency = holder.frequencySpinner.getSelectedItem().toString();
                    holder.frequencyButton.setText(newFrequency);
                    drug.setFrequency(newFrequency);

                    // A single dose lasts one day, e.g. switching a five-day course to once sets
                    // its duration to 1.
                    if ("once".equalsIgnoreCase(drug.getFrequency())) {
                        drug.setDuration(1);
                    }

                    processDrugChange.updateTimeRangeText();
                    frequencyHandler.handleFrequencyChange();
                    updateNumberOfDaysLayout(holder, drug);

                    horseDrugDB.updatePendingDrug(drug, false);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            // The button is the visible face of the spinner; tapping it opens the spinner's
            // dropdown.
            holder.frequencyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder.frequencySpinner.performClick();
                }
            });
            // Applies the stored frequency to the treatment-time widgets at bind time, not only
            // when the user picks a new frequency.
            frequencyHandler.handleFrequencyChange();

            if (drug.getListOfTreatmentTimes().length == 0) {
                processDrugChange.updateTimeRangeText();
            }


            updateNumberOfDaysLayout(holder, drug);

            // The days dialog offers a digits-only keyboard, with no decimal point.
            holder.numberOfDaysButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditText input = new EditText(activity);
                    input.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);

                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.enterNumberOfDays)
                            .setView(input)
                            .setCancelable(false)
                            .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    String inputText = input.getText().toString();
                                    if (!inputText.isEmpty()) {
                                        ((Button)view).setText(inputText);
                                        int duration = Integer.parseInt(inputText);
                                        drug.setDuration(duration);

                                        updateNumberOfDaysLayout(holder, drug);

                                        // A typed day count replaces any open-ended duration
                                        // (life, pregnancy or until a date), so the button then
                                        // shows a plain day count.
                                        drug.setProlonged(Procedure.DRUG_NOT_PROLONGED);
                                        horseDrugDB.updatePendingDrug(drug, false);
                                        notifyDataSetChanged();
                                    }
                                }
                            })
                            .create().show();
                }
            });

            processDrugChange.updateTimeRangeText();

            // In the confirmation dialog, Yes sits on the negative button and Cancel on the
            // positive one, and Cancel only closes the dialog.
            holder.stopDrug.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String stopDrug = activity.getString(R.string.stopDrug);
                    stopDrug = stopDrug.replace("${drug_placeholder}", drug.getName());

                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.stopThisDrug)
                            .setMessage(stopDrug)
                            .setCancelable(false)
                            .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The note is written before the drug is stopped and carries
                                    // treatment id 0.
                                    addStoppedTreatmentNote(drug, 0);
                                    horseDrugDB.stopPendingDrug(drug);

                                    String text = activity.getString(R.string.treatmentRemoved);
                                    Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                                    reloadDrugList();
                                }
                            })
                            .setPositiveButton(R.string.cancel, null)
                            .create().show();
                }
            });

            // attach the treatment times listener after a delay, once the row has been built
            Handler handler = new Handler();
            // The Handler is bound to the thread running the bind, and the runnable runs there
            // after 3000 ms. Each bind posts its own runnable for its own treatmentTimesHandler.
            handler.postDelayed(() -> {

                treatmentTimesHandler.setOnSpinnerItemSelected();
                treatmentTimesHandler.setInitComplete();

            }, 3000);
        }
    }

    /**
     * Builds a standard note saying the named drug was stopped, stamped with the current time in
     * whole seconds and the name from UserDetails. It stores the note locally, then syncs notes
     * for this horse's microchip only.
     */
    private void addStoppedTreatmentNote(HorsePendingAdminDrug drug, int treatmentId) {
        String message = String.format(Locale.getDefault(), activity.getString(R.string.drug_treatment_stopped), drug.getName());
        UserDetails ud = UserDetails.getInstance();
        Note note = new Note(microchip, message, ud.getName(), System.currentTimeMillis()/1000, false, treatmentId, 0L, null, 0, 0, NoteCategory.STANDARD_NOTE);
        NotesDB.getInstance().addToLocalDB(activity , note, 0);
        NotesDB.getInstance().syncNotes(Collections.singletonList(microchip));
    }

    /**
     * Decides whether the "for N days" part appears and what it reads. A one-time dose that is not
     * prolonged hides the part with INVISIBLE, which keeps its space in the layout. Otherwise the
     * part is shown: a prolonged drug gets the life, pregnancy or until label, and any other drug
     * gets its duration, e.g. 1 gives "1 " plus the day string and 3 gives "3 " plus the days
     * string.
     */
    public void updateNumberOfDaysLayout(ViewHolder holder, HorsePendingAdminDrug drug) {
        if (drug.getProlonged() == Procedure.DRUG_NOT_PROLONGED && drug.getFrequency().equalsIgnoreCase("once")) {
            holder.forText.setVisibility(View.INVISIBLE);
            holder.numberOfDaysButton.setVisibility(View.INVISIBLE);
        }
        else {
            holder.forText.setVisibility(View.VISIBLE);
            holder.numberOfDaysButton.setVisibility(View.VISIBLE);

            int duration = drug.getDuration();
            String days = activity.getString(R.string.days);
            if (duration == 1) {
                days = activity.getString(R.string.day);
            }

            // A positive prolonged value that matches none of the three constants leaves the
            // button's earlier text in place.
            if (drug.getProlonged() > 0) {
                if (drug.getProlonged() == Procedure.DRUG_UNTIL_CANCELLED) {
                    holder.numberOfDaysButton.setText(R.string.life);
                } else if (drug.getProlonged() == Procedure.DRUG_UNTIL_FOALING) {
                    holder.numberOfDaysButton.setText(R.string.pregnancy_lower);
                } else if (drug.getProlonged() == Procedure.DRUG_UNTIL_DATE) {
                    holder.numberOfDaysButton.setText(R.string.until);
                }
            }
            else {
                holder.numberOfDaysButton.setText(String.format(Locale.ENGLISH, "%d %s", duration, days));
            }
        }
    }

    @Override
    public int getItemCount() {
        // Zero rows while no list has been loaded.
        return drugList == null ? 0 : drugList.size();
    }

    /**
     * Looks up the row's child views once per inflated row, so each bind reuses them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public TextView drugName;
        public Button doseButton;
        public Button routeButton;
        public Button frequencyButton;
        public Spinner frequencySpinner;
        public TextView forText;
        public Button numberOfDaysButton;
        public TextView timeRangeText;
        public Button stopDrug;

        public ViewHolder(View itemView) {
            super(itemView);

            view = itemView;
            drugName = itemView.findViewById(R.id.drug_name);
            doseButton = itemView.findViewById(R.id.dose);
            routeButton = itemView.findViewById(R.id.route);
            frequencyButton = itemView.findViewById(R.id.frequency);
            frequencySpinner = itemView.findViewById(R.id.frequency_spinner);
            forText = itemView.findViewById(R.id.for_text);
            numberOfDaysButton = itemView.findViewById(R.id.number_of_days);
            timeRangeText = itemView.findViewById(R.id.time_range_text);
            stopDrug = itemView.findViewById(R.id.stop_drug);
        }
    }
}
