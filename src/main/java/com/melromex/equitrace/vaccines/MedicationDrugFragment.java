/*
 * Shows one drug picked for treatment and lets the user set its dose, units, route, frequency,
 * treatment times, batch and expiry before handing it to a host screen. setSelectedDrug builds a
 * fresh HorsePendingAdminDrug from the Drug's defaults plus the current time and timezone. Every
 * later edit, from the batch dialog or the settings popup, changes that one object and then
 * redraws the dose label. The settings popup offers up to three preset buttons per setting plus a
 * custom button, fills them from the drug's sorted values, and preselects whichever match the
 * object by simulating clicks. The host registers MedicationDrugActions to receive the finished
 * object or a cancel; onCreateView must run first, then setSelectedDrug, before the edit or batch
 * buttons are used.
 */
package com.melromex.equitrace.vaccines;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.transition.Fade;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.util.ArrayUtils;
import com.melromex.equitrace.ActivityUtils;
import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.Drug;
import com.melromex.equitrace.EquiTrace;
import com.melromex.equitrace.HorsePendingAdminDrug;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.treatments.DrugChangeListener;
import com.melromex.equitrace.treatments.FrequencyHandler;
import com.melromex.equitrace.treatments.TreatmentTimesHandler;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Holds the single pending-administration object being edited and the view references that display
 * it; nothing here survives a new call to setSelectedDrug, which replaces the object outright.
 */
public class MedicationDrugFragment extends Fragment {

    /**
     * Source drug whose defaults seed the pending object and whose preset doses, routes and
     * frequencies fill the popup buttons; its id 1 is treated throughout as the custom-drug case.
     */
    private Drug selectedDrug;
    private View mainLayout;
    /**
     * Root of the activity window, dimmed while the settings popup is shown and undimmed by its
     * Done button.
     */
    private ViewGroup parentView;
    private DateTimeUtils dateTimeUtils;
    /**
     * Spinner entries for the custom frequency: index 0 is the localized custom label, used as a
     * placeholder that the spinner listener ignores.
     */
    private List<String> frequencyOptions;
    /**
     * Localized "custom" text, shown on a custom button whenever a preset button in its group is
     * chosen instead.
     */
    private String customLabel;
    private TextView drugName;
    private TextView labelView;
    private Button batchExpiry;
    private Button addToListButton;
    private Button cancelButton;
    /**
     * The object every edit writes to and that is passed to the host on add; null until
     * setSelectedDrug runs.
     */
    private HorsePendingAdminDrug selectedHorsePendingAdminDrug;
    /**
     * The four fields below hold the most recently highlighted button in each group, so the next
     * selection can reset its border before highlighting the new one.
     */
    private Button selectedUnits;
    private Button selectedDose;
    private Button selectedRoute;
    private Button selectedFrequency;
    /**
     * Maps each spinner entry's text to its position, used to move the spinner to a chosen
     * frequency string such as "q24h".
     */
    private Map<String, Integer> frequencyIds = new HashMap<String, Integer>();
    /**
     * Host callback; both button handlers check it for null, so presses before registration are
     * silently dropped.
     */
    private MedicationDrugActions medicationDrugActions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_medication_drug, container, false);

        // Everything found here must exist before setSelectedDrug, which writes into drugName,
        // labelView and batchExpiry.
        dateTimeUtils = new DateTimeUtils(this.getActivity());
        drugName = (TextView) view.findViewById(R.id.medication_drug_name);
        labelView = (TextView) view.findViewById(R.id.medication_drug_label);
        view.findViewById(R.id.edit).setOnClickListener(v -> MedicationDrugFragment.this.openFrequencySettings());
        batchExpiry = (Button) view.findViewById(R.id.medication_batch_number_expiry);
        addToListButton = (Button) view.findViewById(R.id.add_medication_to_list);
        addToListButton.setOnClickListener(v -> MedicationDrugFragment.this.addToListPressed());
        cancelButton = (Button) view.findViewById(R.id.cancel_medication);
        cancelButton.setOnClickListener(v -> MedicationDrugFragment.this.cancelPressed());

        customLabel = getActivity().getString(R.string.custom);
        // The list is fixed-size and its order sets spinner positions: for example "q24h" sits at
        // index 9, the value used later when a custom frequency is reset.
        frequencyOptions = Arrays.asList(customLabel, "q1h", "q2h", "q3h", "q4h", "q6h", "q8h", "q12h", "q18h", "q24h", "q36h", "q48h", "q3d", "q4d", "q5d", "q7d", "q28d");
        for(int i = 0; i < frequencyOptions.size(); i++) {
            String frequencyOption = frequencyOptions.get(i);
            frequencyIds.put(frequencyOption, i);
        }

        mainLayout = view.findViewById(R.id.add_drug_details_layout);
        // Uses the window's decor root rather than this fragment's view so the dim covers the
        // whole screen behind the popup.
        parentView = (ViewGroup) getActivity().getWindow().getDecorView().getRootView();

        return view;
    }

    public void setMedicationDrugActions(MedicationDrugActions medicationDrugActions) {
        this.medicationDrugActions = medicationDrugActions;
    }

    public void setMedicationDrugBatchAndExpiry(String batch, String expiry) {
        medicationDrugActions = medicationDrugActions;
    }

    /**
     * Passes the current pending object, which is null if no drug has been set yet.
     */
    private void addToListPressed() {
        if (medicationDrugActions != null) {
            medicationDrugActions.addToListPressed(selectedHorsePendingAdminDrug);
        }
    }

    private void cancelPressed() {
        if (medicationDrugActions != null) {
            medicationDrugActions.cancelPressed();
        }
    }

    /**
     * Must be called after onCreateView. Rebuilds the pending object from the drug's defaults,
     * then overrides batch and expiry always, and amount and joints only when given non-null; the
     * labels are drawn only after all overrides so they show the final values.
     */
    public void setSelectedDrug(Drug selectedDrug, String spur, String batch, String expiry, Float amount, String joints) {
        this.selectedDrug = selectedDrug;
        updateSelectedHorsePendingAdminDrug(spur);
        drugName.setText(selectedHorsePendingAdminDrug.getName());
        selectedHorsePendingAdminDrug.setBatch(batch);
        selectedHorsePendingAdminDrug.setExpiry(expiry);
        if (amount != null) {
            selectedHorsePendingAdminDrug.setAmount(amount.floatValue());
        }
        if (joints != null) {
            selectedHorsePendingAdminDrug.setJoints(joints);
        }
        updateDoseLabel(labelView);
        updateBatchExpiryLabel();

        // Installed on each call, replacing any listener left from an earlier drug; the closures
        // read the field, so they always act on the latest pending object.
        batchExpiry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater inflaterInfo = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout linearLayout = new LinearLayout(getActivity());
                View viewInfo = inflaterInfo.inflate(R.layout.batch_expiry_popup, linearLayout);

                final EditText batchNumberInput = (EditText) viewInfo.findViewById(R.id.batch_number);
                final EditText expiryDateInput = (EditText) viewInfo.findViewById(R.id.expiry_date);

                // Prefills the popup from the pending object so reopening it shows what was last
                // confirmed.
                batchNumberInput.setText(selectedHorsePendingAdminDrug.getBatch());
                expiryDateInput.setText(selectedHorsePendingAdminDrug.getExpiry());

                expiryDateInput.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker opens on today's date; the month field is zero-based as
                        // Calendar and DatePickerDialog both expect.
                        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
                        int day = cal.get(Calendar.DAY_OF_MONTH);
                        int month = cal.get(Calendar.MONTH);
                        int year = cal.get(Calendar.YEAR);
                        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // clear() zeroes every field first, so the stored instant is
                                // midnight of the chosen day in the default timezone rather than
                                // keeping the current time of day.
                                Calendar calendar = Calendar.getInstance();
                                calendar.clear();
                                calendar.set(year, monthOfYear, dayOfMonth);
                                expiryDateInput.setText(dateTimeUtils.formatFullDate(calendar.getTime().getTime()));
                            }
                        }, year, month, day);
                        datePickerDialog.show();
                    }
                });

                // The dialog cannot be dismissed by tapping outside, so its single button (placed
                // in the negative slot) is the only way out, and it always writes both fields back
                // and redraws the batch label.
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity(),   R.style.AlertLightGreyBackground)
                        .setTitle(R.string.batchNumberExpiryDate)
                        .setView(viewInfo)
                        .setCancelable(false)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                selectedHorsePendingAdminDrug.setBatch(batchNumberInput.getText().toString());
                                selectedHorsePendingAdminDrug.setExpiry(expiryDateInput.getText().toString());
                                updateBatchExpiryLabel();
                            }
                        })
                        .create();
                alertDialog.show();
            }
        });
    }

    /**
     * Replaces the pending object entirely, so earlier edits of dose, route or frequency are
     * discarded.
     */
    private void updateSelectedHorsePendingAdminDrug(String spur) {
        // Integer division truncates to whole seconds; the same value is used as both creation and
        // start timestamp.
        long currentTimeS = (long) (new Date().getTime() / 1000);
        // Offset of the default zone from UTC at this moment, including daylight saving, converted
        // from milliseconds to seconds; for a zone one hour ahead this gives 3600.
        int currentTimezoneS = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
        // Taken from current state: the drug's name, first dose, route, first frequency, dose
        // units and id, the current time, the user's farm code and name, the given spur and the
        // timezone offset; route prefers a non-empty custom route over route1, and withdrawal
        // hours are copied only for the custom drug (id 1), otherwise 0.
        selectedHorsePendingAdminDrug = new HorsePendingAdminDrug("", selectedDrug.getDrugName(), selectedDrug.getDose1(), (selectedDrug.getCustomRoute().length() > 0 ? selectedDrug.getCustomRoute() : selectedDrug.getRoute1()), selectedDrug.getFrequency1(),
                0, null, 1,
                "", "", selectedDrug.getDoseUnits(), selectedDrug.getId(),
                Long.valueOf(currentTimeS), null, null, UserDetails.getInstance().getFarmCode(), UserDetails.getInstance().getName(),
                spur, "", "", "", Long.valueOf(currentTimeS), (selectedDrug.getId() == 1 ? selectedDrug.getCustomWithdrawalHours() : 0), null, null, 0, null,
                null, true, 0, 0,
                currentTimezoneS, "", "");
        // Attached before the treatment times are computed because later label and visibility
        // checks read the drug object back from the pending object.
        selectedHorsePendingAdminDrug.setDrugObject(selectedDrug);
        updateTreatmentTimesAndStartTSToDefault(currentTimezoneS);
    }

    /**
     * Derives default treatment times from the frequency and pk, stores them sorted and
     * colon-joined, then computes the start timestamp last so it is given an object that already
     * holds those times and the timezone.
     */
    private void updateTreatmentTimesAndStartTSToDefault(int currentTimezoneS) {
        int[] treatmentTimes = FrequencyHandler.getTimesFromFrequencyDrug(selectedHorsePendingAdminDrug.getFrequency(), selectedHorsePendingAdminDrug.getPk());
        // Sorting lets the stored string read in ascending order: times {14, 8} become "8:14".
        Arrays.sort(treatmentTimes);
        selectedHorsePendingAdminDrug.setTreatmentTimes(TextUtils.join(":", ArrayUtils.toWrapperArray(treatmentTimes)));
        selectedHorsePendingAdminDrug.setTimezoneS(currentTimezoneS);
        selectedHorsePendingAdminDrug.setStartDate(TreatmentTimesHandler.getStartTSFromDrug(selectedHorsePendingAdminDrug));
    }

    /**
     * Fills both placeholders of the localized template from the pending object, so batch and
     * expiry must be set before this runs.
     */
    private void updateBatchExpiryLabel() {
        String label = getString(R.string.batchExpiry)
                .replace("${batch_placeholder}", this.selectedHorsePendingAdminDrug.getBatch())
                .replace("${expiry_placeholder}", this.selectedHorsePendingAdminDrug.getExpiry());
        batchExpiry.setText(label);
    }

    private void updateDoseLabel(TextView labelView) {
        labelView.setText(getDoseLabel(selectedHorsePendingAdminDrug));
    }

    /**
     * Wormers omit the unit. If formatDose gives "5", with unit "ml", route "IV" and frequency
     * "12", the result is "5 ml IV q12h"; for a wormer it is "5 IV q12h".
     */
    public static String getDoseLabel(HorsePendingAdminDrug pendingAdminDrug) {
        String formattedDose = pendingAdminDrug.formatDose();
        if (pendingAdminDrug.getDrugObject().isWormer()) {
            return String.format("%s %s %s", formattedDose,
                    pendingAdminDrug.getRoute(),
                    formatFrequencyHour(pendingAdminDrug.getFrequency()));
        }
        return String.format("%s %s %s %s", formattedDose,
                pendingAdminDrug.getUnit(), pendingAdminDrug.getRoute(),
                formatFrequencyHour(pendingAdminDrug.getFrequency()));
    }

    /**
     * Adds the "q…h" wrapper only to bare values: "12" becomes "q12h", while "q8h", "q3d", "once"
     * in any case, and null come back unchanged.
     */
    public static String formatFrequencyHour(String frequency) {
        return frequency != null && !"once".equalsIgnoreCase(frequency) && !frequency.startsWith("q") ? String.format(Locale.ENGLISH, "q%sh", frequency) : frequency;
    }

    /**
     * Needs setSelectedDrug to have run. Builds the popup, wires every button group, fills the
     * preset labels from the drug, shows the popup, and only then preselects the current values;
     * the preselection clicks go through the same handlers as the user's clicks, so they also
     * update the pending object and the popup's label.
     */
    public void openFrequencySettings() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View frequencyLayout;

        if (selectedDrug.getId() == 1) {
            // custom drugs use their own frequency layout
            frequencyLayout = inflater.inflate(R.layout.add_custom_drug_frequency_layout, new LinearLayout(getActivity()));
        } else {
            frequencyLayout = inflater.inflate(R.layout.add_drug_frequency_layout, new LinearLayout(getActivity()));
        }


        // Labels inside the popup read the pending object, not the drug, so they reflect edits
        // made earlier.
        TextView drugNameText = (TextView) frequencyLayout.findViewById(R.id.frequency_drug);
        drugNameText.setText(selectedHorsePendingAdminDrug.getName());

        // This labelView is local to the popup and hides the field of the same name; the handlers
        // below update this one, and Done refreshes the fragment's own label.
        final TextView labelView = (TextView) frequencyLayout.findViewById(R.id.frequency_label);
        labelView.setText(getDoseLabel(selectedHorsePendingAdminDrug));

        final TextView treatmentTimes = (TextView) frequencyLayout.findViewById(R.id.frequency_treatment_times);
        final TextView drugAmount = (TextView) frequencyLayout.findViewById(R.id.frequency_amount);
        final TextView treatmentTimesTitle = (TextView) frequencyLayout.findViewById(R.id.treatment_times_header);

        String amountText = getString(R.string.amount).replace("${doseunits_placeholder}", this.selectedDrug.getDoseUnits());
        drugAmount.setText(amountText);
        // The amount title is hidden only for a custom drug that is a wormer.
        drugAmount.setVisibility(this.selectedDrug.getId() == 1 && selectedHorsePendingAdminDrug.getDrugObject().isWormer() ? View.GONE : View.VISIBLE);

        final Button doseButtonCustom;

        Button doseButton1;
        Button doseButton2;
        Button doseButton3;

        // Opens the external dose calculator; the result is not read back into this screen.
        frequencyLayout.findViewById(R.id.calculate_dose_button).setOnClickListener(MedicationDrugFragment.this::calculateDose);

        doseButtonCustom = (Button) frequencyLayout.findViewById(R.id.dose_custom);
        CustomButtonClickListener doseButtonCustomListener = new CustomButtonClickListener() {

            @Override
            public void executeClick(Button customButton) {
                // Wormers never take a custom dose, so applying a custom value is a no-op for them
                // even when called from preselection.
                if (!selectedHorsePendingAdminDrug.getDrugObject().isWormer()) {
                    updateDrugDose(customButton, labelView, true, doseButtonCustom);
                }
            }

            @Override
            public void onClick(final View v) {
                // Show an alert dialog to set a custom amount
                final EditText input = new EditText(getActivity());
                // Numeric decimal input keeps the text parseable by updateDrugDose, which calls
                // Double.parseDouble on the button text.
                input.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                String description = getActivity().getString(R.string.enterAmountDescription).replace("${amount_placeholder}", selectedHorsePendingAdminDrug.getUnit());
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.enterAmount)
                        .setMessage(description)
                        .setView(input)
                        .setCancelable(false)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String amount = input.getText().toString();
                                // Empty input and a lone "." are rejected, the two entries the
                                // numeric keyboard allows that would not parse; "1.5" is accepted
                                // and written onto the custom button before applying.
                                if (!amount.isEmpty() && !amount.equals(".")) {
                                    Button customButton = (Button) v;
                                    customButton.setText(amount);
                                    executeClick(customButton);
                                }
                            }
                        })
                        .create()
                        .show();
            }
        };
        doseButtonCustom.setOnClickListener(doseButtonCustomListener);
        if (this.selectedHorsePendingAdminDrug.getDrugObject().isWormer()) {
            // wormer custom dose not allowed, just standard dose
            doseButtonCustom.setVisibility(View.GONE);
        }

        // Only non-custom drugs have preset dose buttons; for the custom drug they stay null, and
        // the later labelling and marking steps skip or tolerate the nulls.
        if (selectedDrug.getId() != 1) {


            doseButton1 = (Button) frequencyLayout.findViewById(R.id.dose1);

            doseButton1.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    updateDrugDose((Button) v, labelView, false, doseButtonCustom);
                }
            });

            doseButton2 = (Button) frequencyLayout.findViewById(R.id.dose2);
            doseButton2.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    updateDrugDose((Button) v, labelView, false, doseButtonCustom);
                }
            });

            doseButton3 = (Button) frequencyLayout.findViewById(R.id.dose3);
            doseButton3.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    updateDrugDose((Button) v, labelView, false, doseButtonCustom);
                }
            });

        } else {
            doseButton1 = null;
            doseButton2 = null;
            doseButton3 = null;
        }

        final Button unitsButtonCustom;
        Button unitsButton1;
        Button unitsButton2;
        Button unitsButton3;


        unitsButtonCustom = (Button) frequencyLayout.findViewById(R.id.units_custom);
        CustomButtonClickListener unitsCustomButtonListener = new CustomButtonClickListener() {
            @Override
            public void executeClick(Button customButton) {
                // Also rewrites the amount title so it names the newly chosen unit.
                updateDrugUnits(customButton, labelView, true, unitsButtonCustom, drugAmount);
            }

            @Override
            public void onClick(final View v) {

                final EditText input = new EditText(getActivity());
                input.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.enterUnits)
                        .setMessage(R.string.enterRouteDescription)
                        .setView(input)
                        .setCancelable(false)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String route = input.getText().toString();
                                if (!route.isEmpty()) {
                                    Button customButton = (Button) v;
                                    customButton.setText(route);
                                    executeClick(customButton);
                                }
                            }
                        })
                        .create()
                        .show();
            }
        };

        // Unit buttons are wired only for the custom drug; other drugs keep the dose units copied
        // into the pending object when it was created.
        boolean isCustomDrug = selectedDrug.getId() == 1;
        if (isCustomDrug) {
            unitsButtonCustom.setOnClickListener(unitsCustomButtonListener);

            unitsButton1 = (Button) frequencyLayout.findViewById(R.id.unit1);

            unitsButton1.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    Button b = (Button) v;
                    updateDrugUnits(b, labelView, false, unitsButtonCustom, drugAmount);
                }
            });

            unitsButton2 = (Button) frequencyLayout.findViewById(R.id.unit2);
            unitsButton2.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    updateDrugUnits((Button) v, labelView, false, unitsButtonCustom, drugAmount);
                }
            });

            unitsButton3 = (Button) frequencyLayout.findViewById(R.id.unit3);
            unitsButton3.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    updateDrugUnits((Button) v, labelView, false, unitsButtonCustom, drugAmount);
                }
            });
            // Preselects the drug's own units before the popup is shown; a drug with empty units
            // leaves no unit button highlighted.
            if (selectedDrug.getDoseUnits().length() > 0) {
                setButtonMarked(unitsButtonCustom, unitsCustomButtonListener, unitsButton1, unitsButton2, unitsButton3, selectedDrug.getDoseUnits());
            }
        }

        final Button routeButtonCustom;
        routeButtonCustom = (Button) frequencyLayout.findViewById(R.id.route_custom);

        CustomButtonClickListener routeCustomButtonListener = new CustomButtonClickListener() {
            @Override
            public void executeClick(Button customButton) {
                updateDrugRoute(customButton, labelView, true, routeButtonCustom);
            }

            @Override
            public void onClick(final View v) {
                final EditText input = new EditText(getActivity());
                input.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                // Custom routes are capped at 8 characters by the input filter.
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.enterRoute)
                        .setMessage(R.string.enterRouteDescription)
                        .setView(input)
                        .setCancelable(false)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String route = input.getText().toString();
                                if (!route.isEmpty()) {
                                    Button customButton = (Button) v;
                                    customButton.setText(route);
                                    executeClick(customButton);
                                }
                            }
                        })
                        .create()
                        .show();
            }
        };

        routeButtonCustom.setOnClickListener(routeCustomButtonListener);

        Button routeButton1 = (Button) frequencyLayout.findViewById(R.id.route1);
        routeButton1.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                updateDrugRoute((Button) v, labelView, false, routeButtonCustom);
            }
        });

        Button routeButton2 = (Button) frequencyLayout.findViewById(R.id.route2);
        routeButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                updateDrugRoute((Button) v, labelView, false, routeButtonCustom);
            }
        });

        Button routeButton3 = (Button) frequencyLayout.findViewById(R.id.route3);
        routeButton3.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                updateDrugRoute((Button) v, labelView, false, routeButtonCustom);
            }
        });

        // Visible for every non-custom drug, and for the custom drug only when it is neither a
        // wormer nor a vaccine, since && binds tighter than ||.
        frequencyLayout.findViewById(R.id.treatment_times_layout).setVisibility(this.selectedDrug.getId() != 1 || !selectedHorsePendingAdminDrug.getDrugObject().isWormer() && !selectedHorsePendingAdminDrug.getDrugObject().isVaccine() ? View.VISIBLE : View.GONE);
        if (this.selectedDrug.getId() == 1) {
            // The custom drug's treatment times are reset to a one-element list before the times
            // handler is built, so the handler starts from that list.
            selectedHorsePendingAdminDrug.setTreatmentTimes(new int[]{12});
        }
        // The listener rebuilds the header each time the times change: times {8, 20} give the
        // localized prefix followed by formatHour(8), a space, formatHour(20) and a trailing
        // space.
        final TreatmentTimesHandler treatmentTimesHandler = new TreatmentTimesHandler(getActivity(), frequencyLayout, selectedHorsePendingAdminDrug, new DrugChangeListener() {
            @Override
            public void notifyChange() {
                int[] timeList = selectedHorsePendingAdminDrug.getListOfTreatmentTimes();
                StringBuilder times = new StringBuilder();
                for (int i = 0; i < timeList.length; i++) {
                    String singleTime = dateTimeUtils.formatHour(timeList[i]);
                    times.append(singleTime).append(" ");
                }
                Object[] objectsArray = new Object[]{getString(R.string.treatmentTimesColon), times};
                treatmentTimesTitle.setText(String.format("%s %s", objectsArray));
            }
        });

        treatmentTimesHandler.setInitComplete();
        treatmentTimesHandler.setOnSpinnerItemSelected();

        String description = getString(R.string.startAtColon);
        // The frequency handler receives the times handler, so a frequency change can update the
        // treatment times through it; the same start-at text is passed for both description
        // arguments.
        final FrequencyHandler freqHandler = new FrequencyHandler(selectedHorsePendingAdminDrug, treatmentTimesHandler, description, description, null);

        final Spinner spinner = (Spinner) frequencyLayout.findViewById(R.id.frequency_custom_spinner);
        final Button frequencyButtonCustom = (Button) frequencyLayout.findViewById(R.id.frequency_custom);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, this.frequencyOptions);
        spinner.setAdapter(adapter);
        // Starts on the placeholder entry, which the listener below ignores.
        spinner.setSelection(0);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the custom-label placeholder, so resetting the spinner to it from
                // a preset button never writes a frequency back.
                if (position > 0) {
                    frequencyButtonCustom.setText(spinner.getSelectedItem().toString());
                    updateDrugFrequency(frequencyButtonCustom, labelView, true, frequencyButtonCustom);
                    freqHandler.handleFrequencyChange();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // These three views follow the same rule as the treatment-times section: shown for
        // non-custom drugs, and for the custom drug only when it is neither a vaccine nor a
        // wormer.
        frequencyLayout.findViewById(R.id.frequency_layout).setVisibility(this.selectedDrug.getId() != 1 || !selectedHorsePendingAdminDrug.getDrugObject().isVaccine() && !selectedHorsePendingAdminDrug.getDrugObject().isWormer() ? View.VISIBLE : View.GONE);
        frequencyLayout.findViewById(R.id.frequency_layout_border_view).setVisibility(this.selectedDrug.getId() != 1 || !selectedHorsePendingAdminDrug.getDrugObject().isVaccine() && !selectedHorsePendingAdminDrug.getDrugObject().isWormer() ? View.VISIBLE : View.GONE);
        frequencyLayout.findViewById(R.id.route_layout_border_view).setVisibility(this.selectedDrug.getId() != 1 || !selectedHorsePendingAdminDrug.getDrugObject().isVaccine() && !selectedHorsePendingAdminDrug.getDrugObject().isWormer() ? View.VISIBLE : View.GONE);

        CustomButtonClickListener frequencyButtonCustomClickListener = new CustomButtonClickListener() {
            @Override
            public void executeClick(Button customButton) {
                updateDrugFrequency(customButton, labelView, true, frequencyButtonCustom);
                freqHandler.handleFrequencyChange();
            }

            @Override
            public void onClick(final View v) {
                // The custom frequency button has no text dialog; it opens the spinner, whose
                // selection then applies the value.
                spinner.performClick();
            }
        };

        frequencyButtonCustom.setOnClickListener(frequencyButtonCustomClickListener);

        final Button frequencyButton1;
        final Button frequencyButton2;
        final Button frequencyButton3;
        frequencyButton1 = (Button) frequencyLayout.findViewById(R.id.frequency1);
        frequencyButton1.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                updateDrugFrequency((Button) v, labelView, false, frequencyButtonCustom);
                // Returns the spinner to its placeholder so it no longer shows a custom value once
                // a preset is chosen.
                spinner.setSelection(0);
                freqHandler.handleFrequencyChange();
            }
        });
        frequencyButton2 = (Button) frequencyLayout.findViewById(R.id.frequency2);
        frequencyButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                updateDrugFrequency((Button) v, labelView, false, frequencyButtonCustom);
                spinner.setSelection(0);
                freqHandler.handleFrequencyChange();
            }
        });
        frequencyButton3 = (Button) frequencyLayout.findViewById(R.id.frequency3);
        frequencyButton3.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                updateDrugFrequency((Button) v, labelView, false, frequencyButtonCustom);
                spinner.setSelection(0);
                freqHandler.handleFrequencyChange();
            }
        });


        // Arrays.asList is fixed-size but sortable in place. Nulls go last and the rest ascend:
        // {10.0, null, 5.0} becomes {5.0, 10.0, null}.
        List<Double> orderedDrugAmount = Arrays.asList(selectedDrug.getDose1(), selectedDrug.getDose2(), selectedDrug.getDose3());
        Collections.sort(orderedDrugAmount, new Comparator<Double>() {
            public int compare(Double x, Double y) {
                if (x == null) {
                    return 1;
                } else if (y == null) {
                    return -1;
                }
                return x.compareTo(y);
            }
        });

        if (selectedDrug.getId() != 1) {
            // A dose that formats to null or empty hides its whole button layout.
            setButtonLabel((FrameLayout) frequencyLayout.findViewById(R.id.dose1_layout), doseButton1, HorsePendingAdminDrug.formatDose(orderedDrugAmount.get(0)));
            setButtonLabel((FrameLayout) frequencyLayout.findViewById(R.id.dose2_layout), doseButton2, HorsePendingAdminDrug.formatDose(orderedDrugAmount.get(1)));
            setButtonLabel((FrameLayout) frequencyLayout.findViewById(R.id.dose3_layout), doseButton3, HorsePendingAdminDrug.formatDose(orderedDrugAmount.get(2)));
        }

        // Routes keep the drug's order and are not sorted.
        setButtonLabel((FrameLayout) frequencyLayout.findViewById(R.id.route1_layout), routeButton1, selectedDrug.getRoute1());
        setButtonLabel((FrameLayout) frequencyLayout.findViewById(R.id.route2_layout), routeButton2, selectedDrug.getRoute2());
        setButtonLabel((FrameLayout) frequencyLayout.findViewById(R.id.route3_layout), routeButton3, selectedDrug.getRoute3());

        // The repeat-delay section is always hidden on this screen.
        frequencyLayout.findViewById(R.id.repeat_delay_layout).setVisibility(View.GONE);
        frequencyLayout.findViewById(R.id.repeat_delay_layout_border_view).setVisibility(View.GONE);

        // Sorts "once" first, then by length in hours, with null or empty last. A value ending in
        // 'd' is multiplied by 24 after its 'q' and 'd' are removed, otherwise the 'q' and 'h' are
        // removed: "q3d" gives 72 and "q12h" gives 12, so {"q24h", "q3d", "q12h"} becomes {"q12h",
        // "q24h", "q3d"}. Any other text fails Integer.parseInt.
        List<String> orderedFrequency = Arrays.asList(selectedDrug.getFrequency1String(), selectedDrug.getFrequency2String(), selectedDrug.getFrequency3String());
        Collections.sort(orderedFrequency, new Comparator<String>() {
            public int compare(String x, String y) {
                Integer xInt;
                Integer yInt;
                if (x == null || x.isEmpty() || "once".equalsIgnoreCase(y)) {
                    return 1;
                } else if (y == null || y.isEmpty() || "once".equalsIgnoreCase(x)) {
                    return -1;
                }

                if (x.charAt(x.length() - 1) == 'd') {
                    xInt = Integer.parseInt(x.replace("q", "").replace("d", "")) * 24;
                } else {
                    xInt = Integer.parseInt(x.replace("q", "").replace("h", ""));
                }


                if (y.charAt(y.length() - 1) == 'd') {
                    yInt = Integer.parseInt(y.replace("q", "").replace("d", "")) * 24;
                } else {
                    yInt = Integer.parseInt(y.replace("q", "").replace("h", ""));
                }

                return xInt.compareTo(yInt);
            }
        });

        setButtonLabel((FrameLayout) frequencyLayout.findViewById(R.id.frequency1_layout), frequencyButton1, orderedFrequency.get(0));
        setButtonLabel((FrameLayout) frequencyLayout.findViewById(R.id.frequency2_layout), frequencyButton2, orderedFrequency.get(1));
        setButtonLabel((FrameLayout) frequencyLayout.findViewById(R.id.frequency3_layout), frequencyButton3, orderedFrequency.get(2));

        // Creating the PopupWindow
        final PopupWindow mPopupWindow = new PopupWindow(frequencyLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Full-screen, transparent background and not closable by an outside touch, so the Done
        // button is the intended exit.
        mPopupWindow.setEnterTransition(new Fade());
        mPopupWindow.setExitTransition(new Fade());
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        View popupButton = frequencyLayout.findViewById(R.id.add_drug_frequency_done);
        popupButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ActivityUtils.clearDim(parentView);
                mPopupWindow.dismiss();
                updateDoseLabel(MedicationDrugFragment.this.labelView);
            }
        });

        // Dims the window before the popup appears; Done clears it again before dismissing.
        ActivityUtils.applyDim(parentView);

        // Displaying the popup at the specified location, + offsets.
        mPopupWindow.showAtLocation(mainLayout, Gravity.CENTER, 0, 0);

        // Each group is marked after the popup is shown. Dose uses the pending object's formatted
        // dose; a custom drug with a custom route marks that route, otherwise the current route;
        // frequency is compared in its "q…h" form.
        setButtonMarked(doseButtonCustom, doseButtonCustomListener, doseButton1, doseButton2, doseButton3, selectedHorsePendingAdminDrug.formatDose());
        if (selectedDrug.getId() == 1 && selectedDrug.getCustomRoute().length() > 0) {
            setButtonMarked(routeButtonCustom, routeCustomButtonListener, routeButton1, routeButton2, routeButton3, selectedDrug.getCustomRoute());
        } else {
            setButtonMarked(routeButtonCustom, routeCustomButtonListener, routeButton1, routeButton2, routeButton3, selectedHorsePendingAdminDrug.getRoute());
        }
        setButtonMarkedForFrequency(frequencyButtonCustom, frequencyButtonCustomClickListener, frequencyButton1, frequencyButton2, frequencyButton3, formatFrequencyHour(selectedHorsePendingAdminDrug.getFrequency()));

        // After marking, the custom button shows the custom label (a preset matched) or a spinner
        // entry. If it shows something else, such as a stored "q10h" that is not in the list, it
        // is reset to "q24h", the spinner moves to index 9 and that frequency is applied to the
        // pending object.
        if (!frequencyOptions.contains(frequencyButtonCustom.getText().toString())) {
            String defaultCustomFrequency = "q24h";
            frequencyButtonCustom.setText(defaultCustomFrequency);
            spinner.setSelection(frequencyIds.get(frequencyButtonCustom.getText().toString()));
            frequencyButtonCustomClickListener.executeClick(frequencyButtonCustom);
        }
    }

    /**
     * Launches the calculator app by its fixed package name if it is installed; otherwise it opens
     * that package's store details page. NEW_TASK is set because the launch uses an intent built
     * from the application context's package manager.
     */
    public void calculateDose(View v) {
        PackageManager pm = EquiTrace.getContext().getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage("com.equineadvances.equinedrugs");
        if (launchIntent == null) {
            launchIntent = new Intent(Intent.ACTION_VIEW);
            launchIntent.setData(Uri.parse("market://details?id=com.equineadvances.equinedrugs"));
        }
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchIntent);
    }

    /**
     * Null or empty labels hide the whole wrapping layout, so missing presets take no space;
     * otherwise both the layout and the button are made visible, as either may have been hidden
     * before.
     */
    private void setButtonLabel(FrameLayout layout, Button button, String label) {
        if (label == null || label.isEmpty()) {
            layout.setVisibility(View.GONE);
        } else {
            layout.setVisibility(View.VISIBLE);
            button.setVisibility(View.VISIBLE);
            button.setText(label);
        }

    }

    /**
     * The first preset whose text equals the value is clicked, which runs its normal handler and
     * resets the custom button to the custom label; if none match, the value goes onto the custom
     * button and is applied without opening its dialog. Null presets are skipped, as for the
     * custom drug's dose buttons. Example: "IV" on route2 clicks route2; "SQ" on no preset puts
     * "SQ" on the custom button.
     */
    private void setButtonMarked(Button customButton, CustomButtonClickListener customButtonClickListener, Button button1, Button button2, Button button3, String valueToMark) {
        if (button1 != null && button1.getText().toString().equals(valueToMark)) {
            button1.callOnClick();
        } else if (button2 != null && button2.getText().toString().equals(valueToMark)) {
            button2.callOnClick();
        } else if (button3 != null && button3.getText().toString().equals(valueToMark)) {
            button3.callOnClick();
        } else {
            customButton.setText(valueToMark);
            customButtonClickListener.executeClick(customButton);
        }
    }

    /**
     * Like setButtonMarked, but both sides are compared in "q…h" form and the three presets must
     * be non-null: a preset showing "12" matches a stored "q12h".
     */
    private void setButtonMarkedForFrequency(Button customButton, CustomButtonClickListener customButtonClickListener, Button button1, Button button2, Button button3, String valueToMark) {
        if (formatFrequencyHour(button1.getText().toString()).equals(valueToMark)) {
            button1.callOnClick();
        } else if (formatFrequencyHour(button2.getText().toString()).equals(valueToMark)) {
            button2.callOnClick();
        } else if (formatFrequencyHour(button3.getText().toString()).equals(valueToMark)) {
            button3.callOnClick();
        } else {
            customButton.setText(valueToMark);
            customButtonClickListener.executeClick(customButton);
        }
    }

    /**
     * The button text must parse as a double; preset labels come from formatDose and custom input
     * is restricted to decimal digits.
     */
    private void updateDrugDose(Button b, TextView labelView, boolean custom, Button customButton) {
        // unselect current
        setSelectedButton(selectedDose, b);
        selectedDose = b;
        // The amount is read back from the button text, so the stored value is whatever the button
        // shows.
        selectedHorsePendingAdminDrug.setAmount(Double.parseDouble(selectedDose.getText().toString()));
        updateDoseLabel(labelView);
        setCustomLabel(custom, customButton, selectedHorsePendingAdminDrug.formatDose());
    }

    private void updateDrugUnits(Button b, TextView labelView, boolean custom, Button customButton, TextView amountTextView) {
        // unselect current
        setSelectedButton(selectedUnits, b);
        selectedUnits = b;
        selectedHorsePendingAdminDrug.setUnit(selectedUnits.getText().toString());
        updateDoseLabel(labelView);
        setCustomLabel(custom, customButton, selectedHorsePendingAdminDrug.getUnit());
        updateAmountTitle(amountTextView, selectedHorsePendingAdminDrug.getUnit());
    }

    private void updateDrugRoute(Button b, TextView labelView, boolean custom, Button customButton) {
        // unselect current
        setSelectedButton(selectedRoute, b);
        selectedRoute = b;
        selectedHorsePendingAdminDrug.setRoute(selectedRoute.getText().toString());
        updateDoseLabel(labelView);
        setCustomLabel(custom, customButton, selectedHorsePendingAdminDrug.getRoute());
    }

    private void updateDrugFrequency(Button b, TextView labelView, boolean custom, Button customButton) {
        // unselect current
        setSelectedButton(selectedFrequency, b);
        selectedFrequency = b;

        String frequency = selectedFrequency.getText().toString();
        // Normalizes the same way as formatFrequencyHour: "8" is stored as "q8h", while "q3d" and
        // "once" are kept.
        if (!frequency.equalsIgnoreCase("once") && !frequency.startsWith("q")) {
            frequency = String.format("q%sh", frequency);
        }
        selectedHorsePendingAdminDrug.setFrequency(frequency);
        updateDoseLabel(labelView);
        setCustomLabel(custom, customButton, frequency);
    }

    /**
     * A null previous button means nothing was highlighted yet; the new button is always
     * highlighted.
     */
    private void setSelectedButton(View previousView, View newView) {
        if (previousView != null) {
            previousView.setBackgroundResource(R.drawable.border);
        }
        newView.setBackgroundResource(R.drawable.border_selected);
    }

    /**
     * A custom choice keeps its value on the custom button; choosing a preset puts the localized
     * custom label back on it.
     */
    private void setCustomLabel(boolean isUserSet, Button customButton, String label) {
        if (isUserSet) {
            customButton.setText(label);
        } else {
            customButton.setText(customLabel);
        }
    }

    private void updateAmountTitle(TextView amountTextView, String units) {
        String amountText = getString(R.string.amount).replace("${doseunits_placeholder}", units);
        amountTextView.setText(amountText);
    }

    /**
     * onClick handles a user tap, usually by prompting for a value; executeClick applies the value
     * already on the button, which lets the preselection code set a custom value without showing a
     * dialog.
     */
    private interface CustomButtonClickListener extends View.OnClickListener {
        void executeClick(Button button);
    }

    /**
     * Implemented by the host screen, which is given the finished pending object on add, or told
     * about a cancel.
     */
    public interface MedicationDrugActions {

        void addToListPressed(HorsePendingAdminDrug selectedDrug);

        void cancelPressed();

    }
}
