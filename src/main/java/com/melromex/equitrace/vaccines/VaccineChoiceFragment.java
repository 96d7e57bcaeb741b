/*
 * Lets the user search for vaccines, set the dose, route, repeat interval, reminder and
 * batch/expiry for each one, and append them as pending entries to a list shared with the hosting
 * activity. Picking a name in the autocomplete box, or calling selectDrug, builds a
 * HorsePendingAdminDrug from the catalogue Drug and shows the details panel with rule guidance, a
 * withdrawal-time message, the dose label and the batch/expiry button. The settings popup and the
 * repeat, reminder and batch dialogs all write into that one pending entry, held in selectedDrug,
 * until "add to list" applies the repeat and reminder and appends it to drugList. setDrugList must
 * run before onCreateView, because the list adapter is built over drugList there. setParent must
 * run before the done button is pressed.
 */
package com.melromex.equitrace.vaccines;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.transition.Fade;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.melromex.equitrace.ActivityUtils;
import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.Drug;
import com.melromex.equitrace.DrugsDB;
import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.HorsePendingAdminDrug;
import com.melromex.equitrace.R;
import com.melromex.equitrace.Rule;
import com.melromex.equitrace.UsState;
import com.melromex.equitrace.UserDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Fragment for choosing or recording vaccines.
 */
@SuppressWarnings("checkstyle:ClassDataAbstractionCoupling")
public class VaccineChoiceFragment extends Fragment {

    private static final int DRUG_FIELD = 7;

    /**
     * Maps each vaccine name to its catalogue Drug; it is filled from DrugsDB in onCreateView, and
     * its sorted keys feed the autocomplete box.
     */
    private Map<String, Drug> drugsByName = new HashMap<>();
    private Map<Integer, Drug> drugsByPk = new HashMap<>();

    private Rule rule;
    private UsState state;
    private UserDetails userDetails;
    private HorseDrugDB horseDrugDB;
    /**
     * The pending entry being edited. Every dialog and button writes into whatever object this
     * field holds at the moment it is clicked, so choosing another vaccine redirects later edits
     * to the new entry.
     */
    private HorsePendingAdminDrug selectedDrug;
    /**
     * The catalogue drug behind selectedDrug; openVaccineDrugSettings reads the dose and route
     * choices from it, so it must be set together with selectedDrug.
     */
    private Drug selectedDrugObj;
    /**
     * The four selectedX buttons hold the button highlighted in each group, so setSelectedButton
     * can clear the previous one and keep exactly one selected per group; null means nothing has
     * been picked yet.
     */
    private Button selectedDose;
    private Button selectedRoute;
    private Button selectedRepeat;
    private Button selectedReminder;
    /** The repeat in days last picked with the date picker, applied while its button is selected. */
    private int pickedRepeatDays;
    private String hoursString;
    private String daysString;
    private String suggestedTimeMessage;
    private ArrayList<HorsePendingAdminDrug> drugList;

    private LinearLayout drugLayout;
    private TextView labelView;
    private View mainLayout;
    /**
     * The window's root view, which the settings popup dims while it is open.
     */
    private ViewGroup parentView;
    private TextView drugName;
    private TextView ruleView;
    private TextView basedOnText;
    private LinearLayout vaccineListLayout;
    private TextView bestGuessText;
    private TextView suggestedTimeText;
    private ListView vaccineListView;
    private Button batchExpiry;
    private DateTimeUtils dateTimeUtils;

    private VaccinesActivity parent;
    private DrugListAdapter drugListAdapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated from the activity's inflater with attachToRoot false, because the
        // fragment machinery adds the returned view to the container itself.
        LayoutInflater li = getActivity().getLayoutInflater();
        final View mainView = li.inflate(R.layout.vaccine_drug_fragment, container, false);

        final InputMethodManager systemService =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        final DrugsDB drugsDB = DrugsDB.getInstance(getActivity());
        // Only vaccines are loaded, so the search box offers nothing else.
        drugsByName = drugsDB.getAllVaccinesByName();

        drugLayout = (LinearLayout) mainView.findViewById(R.id.add_vaccine_details_layout);
        // Set hidden until we select drug

        drugLayout.setVisibility(View.INVISIBLE);
        drugName = (TextView) mainView.findViewById(R.id.vaccine_drug_drug_name);

        ruleView = (TextView) mainView.findViewById(R.id.add_drug_rule_guidance);
        basedOnText = (TextView) mainView.findViewById(R.id.based_on_text);
        bestGuessText = (TextView) mainView.findViewById(R.id.best_guess_text);

        daysString = getString(R.string.days);
        hoursString = getString(R.string.hours);

        suggestedTimeText = (TextView) mainView.findViewById(R.id.add_drug_suggested_time_days);
        suggestedTimeMessage = getString(R.string.suggestedWithdrawalDays);

        labelView  = (TextView) mainView.findViewById(R.id.add_drug_label);
        mainLayout = mainView.findViewById(R.id.add_vaccine_main_layout);
        parentView = (ViewGroup) getActivity().getWindow().getDecorView().getRootView();

        batchExpiry = (Button) mainView.findViewById(R.id.add_drug_batch_expiry);
        // Starting with no repeat selected means the first repeat click has no old button to
        // un-highlight, and "add to list" leaves the repeat unset unless a button is chosen.
        selectedRepeat = null;

        dateTimeUtils = new DateTimeUtils(getActivity());

        // The names are copied out of the map's key set and sorted alphabetically, because a
        // HashMap gives no order.
        ArrayList<String> drugNames = new ArrayList<>(drugsByName.keySet());
        Collections.sort(drugNames);

        final AutoCompleteTextView drugSearchTextView =
                (AutoCompleteTextView) mainView.findViewById(R.id.vaccineSearchAutoBox);
        final ArrayAdapter<String> adapter =
                new ArrayAdapter<>(getActivity(),
                        android.R.layout.simple_spinner_item, drugNames);
        drugSearchTextView.setAdapter(adapter);
        // This listener runs only on a user tap after onCreateView has returned, so userDetails,
        // which is assigned further down, is already set when it reads the farm code and name.
        drugSearchTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // hide keyboard
                View focusedView = getActivity().getCurrentFocus();
                if (focusedView != null) {
                    systemService.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                }

                // The name is read back from the adapter by position, because the adapter filters
                // its list while the user types and positions then no longer match drugNames.
                String drugName = adapter.getItem(position);
                selectedDrugObj = drugsByName.get(drugName);
                selectedDrug = new HorsePendingAdminDrug(drugsByName.get(drugName),
                        userDetails.getFarmCode(), userDetails.getName(), drugName);
                showSelectedVaccineInformation();
            }
        });

        userDetails = UserDetails.getInstance();
        horseDrugDB = HorseDrugDB.getInstance();

        rule = userDetails.getDefaultRule();
        state = userDetails.getDefaultState();

        mainView.findViewById(R.id.openVaccineDrugSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openVaccineDrugSettings(v);

            }
        });

        mainView.findViewById(R.id.add_vaccine_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // parent must have been supplied through setParent before this button is pressed.
                parent.showHorseChoice();
            }
        });


        // This listener is shared by all preset repeat buttons: it only moves the highlight, and
        // the add handler turns the highlighted button into a day count.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedButton(selectedRepeat, (Button)v);
                selectedRepeat = (Button)v;
            }
        };

        mainView.findViewById(R.id.repeatChoose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Button selected = (Button)v;

                // The date picker opens on today's date.
                Calendar now = Calendar.getInstance(Locale.ENGLISH);
                int day = now.get(Calendar.DAY_OF_MONTH);
                int month = now.get(Calendar.MONTH);
                int year = now.get(Calendar.YEAR);

                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        Calendar date = Calendar.getInstance();
                        // clear() removes the current time of day, so date holds local midnight of
                        // the picked day.
                        date.clear();
                        date.set(year, month, dayOfMonth);

                        // Calculate repeat days from the manually specified date
                        long nowDate = System.currentTimeMillis() / 1000;
                        long end = date.getTime().getTime() / 1000;
                        // Whole days from now to the picked midnight, truncated and then increased
                        // by one. Picking today gives a slightly negative span that truncates to
                        // 0, so the repeat is 1 day. Picking a day whose midnight is 2.5 days away
                        // gives 2 + 1 = 3.
                        int duration = (int)((end - nowDate) / 86400) + 1;

                        selectedDrug.setRepeat(duration);
                        // The value is stored as well, because the add handler sets the repeat
                        // again from this field when the date button is still the one selected.
                        pickedRepeatDays = duration;

                        setSelectedButton(selectedRepeat, selected);
                        selectedRepeat = selected;
                        // The button's own label is replaced with the chosen date, so it shows the
                        // pick until another date is chosen.
                        selected.setText(dateTimeUtils.formatFullDate(date.getTime().getTime()));
                    }
                }, year, month, day).show();
            }
        });


        mainView.findViewById(R.id.repeat8).setOnClickListener(clickListener);
        mainView.findViewById(R.id.repeat12).setOnClickListener(clickListener);
        mainView.findViewById(R.id.repeat16).setOnClickListener(clickListener);
        mainView.findViewById(R.id.repeat30days).setOnClickListener(clickListener);
        mainView.findViewById(R.id.repeat160days).setOnClickListener(clickListener);
        mainView.findViewById(R.id.repeat6months).setOnClickListener(clickListener);
        mainView.findViewById(R.id.repeat1year).setOnClickListener(clickListener);

        // The reminder buttons form a second single-selection group, independent of the repeat
        // group.
        View.OnClickListener reminderClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedButton(selectedReminder, (Button)v);
                selectedReminder = (Button)v;
            }
        };

        mainView.findViewById(R.id.twoWeeks).setOnClickListener(reminderClickListener);
        mainView.findViewById(R.id.oneWeek).setOnClickListener(reminderClickListener);

        mainView.findViewById(R.id.add_vaccine_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only hides the panel; selectedDrug is kept and nothing is added to
                // drugList.
                drugLayout.setVisibility(View.INVISIBLE);

            }
        });

        mainView.findViewById(R.id.add_vaccine_add_to_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the panel and clearing the search box readies the screen for the next
                // vaccine.
                drugLayout.setVisibility(View.INVISIBLE);

                AutoCompleteTextView textBox = (AutoCompleteTextView)mainView.findViewById(R.id.vaccineSearchAutoBox);
                textBox.setText("");

                // Add drug, repeat, reminder

                View repeatButton = mainView.findViewById(R.id.repeatChoose);

                // Preset buttons map to fixed day counts, compared by identity with the
                // highlighted button: 56, 84, 112, 30, 160, 181 or 364. The day count stays 0 when
                // no preset is highlighted.
                int repeatDays = 0;

                if (mainView.findViewById(R.id.repeat8) == selectedRepeat) {
                    repeatDays = 56;
                }

                if (mainView.findViewById(R.id.repeat12) == selectedRepeat) {
                    repeatDays = 84;
                }

                if (mainView.findViewById(R.id.repeat16) == selectedRepeat) {
                    repeatDays = 112;
                }

                if (mainView.findViewById(R.id.repeat30days) == selectedRepeat) {
                    repeatDays = 30;
                }


                if (mainView.findViewById(R.id.repeat160days) == selectedRepeat) {
                    repeatDays = 160;
                }

                if (mainView.findViewById(R.id.repeat6months) == selectedRepeat) {
                    repeatDays = 181;
                }

                if (mainView.findViewById(R.id.repeat1year) == selectedRepeat) {
                    repeatDays = 364;
                }

                // The date-picker button matches none of the presets, so repeatDays stays 0 here
                // and the repeat picked in onDateSet is set again, for this vaccine as for the next.
                if (repeatDays > 0) {
                    selectedDrug.setRepeat(repeatDays);
                } else if (repeatButton == selectedRepeat) {
                    selectedDrug.setRepeat(pickedRepeatDays);
                }

                // Reminder days come from the highlighted reminder button, 7 or 14, or stay 0 when
                // none is highlighted.
                int reminderDays = 0;

                if (mainView.findViewById(R.id.oneWeek) == selectedReminder) {
                    reminderDays = 7;
                }

                if (mainView.findViewById(R.id.twoWeeks) == selectedReminder) {
                    reminderDays = 14;
                }

                // A reminder is stored only together with a preset repeat; with the date-picker
                // repeat, repeatDays is 0 here, so no reminder is set.
                if (reminderDays != 0  && repeatDays > 0) {
                    selectedDrug.setReminderDays(reminderDays);
                }

                // The entry object itself is appended. Pressing add twice without choosing another
                // vaccine appends the same object twice.
                drugList.add(selectedDrug);
                // The list section is shown as soon as it holds an entry.
                vaccineListLayout.setVisibility(View.VISIBLE);
                drugListAdapter.notifyDataSetChanged();
            }
        });

        // The adapter gets the list passed to setDrugList, the same object the add handler appends
        // to and then notifies the adapter about.
        drugListAdapter = new DrugListAdapter(getActivity(), DRUG_FIELD, drugList);

        vaccineListView = (ListView) mainView.findViewById(R.id.vaccineList);

        vaccineListView.setAdapter(drugListAdapter);

        vaccineListLayout = (LinearLayout) mainView.findViewById(R.id.vaccineListLayout);
        return mainView;
    }

    /**
     * Selects a vaccine from outside the search box, doing the same as an autocomplete pick. It
     * needs onCreateView to have run, since it reads userDetails and shows the details panel.
     */
    public void selectDrug(final Drug drug) {
        selectedDrugObj = drug;
        selectedDrug = new HorsePendingAdminDrug(drug,
                userDetails.getFarmCode(), userDetails.getName(), drug.getDrugName());
        showSelectedVaccineInformation();
    }

    public void setParent(final VaccinesActivity parentActivity) {
        parent = parentActivity;
    }

    public void setDrugList(ArrayList<HorsePendingAdminDrug> drugList) {
        this.drugList = drugList;
    }


    public void showSelectedVaccineInformation() {

        drugLayout.setVisibility(View.VISIBLE);
        // bringToFront keeps the panel above sibling views that overlap it in the layout.
        drugLayout.bringToFront();

        drugName.setText(selectedDrug.getName());

        setRuleViewText();

        // The horse is looked up by the entry's microchip and passed to the best-guess
        // calculation, which is used only when the rule gives no withdrawal time.
        Horse horse = HorseDB.getInstance().getHorse(selectedDrug.getMicrochip());
        updateWithdrawalTimeMessage(selectedDrug.getDrugObject().getWithdrawalDays(state, rule),
                selectedDrug.getDrugObject().getBestGuessWithdrawalDays(horse, rule, state, 1, new String[]{},
                        false, selectedDrug.frequencyInHours()));

        updateDoseLabel(labelView);

        updateBatchExpiryLabel();

        // The listener is replaced on every selection. Its handlers read selectedDrug when
        // clicked, so batch and expiry go to whichever entry is current then.
        batchExpiry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The popup layout is inflated into a throwaway LinearLayout so its layout
                // parameters resolve; the dialog's setView then shows it.
                View view = li.inflate(R.layout.batch_expiry_popup, new LinearLayout(getActivity()));

                final EditText batch = (EditText) view.findViewById(R.id.batch_number);
                final EditText expiryDate = (EditText) view.findViewById(R.id.expiry_date);

                // The fields start from the entry's current batch and expiry, so reopening the
                // dialog edits the saved values.
                batch.setText(selectedDrug.getBatch());
                expiryDate.setText(selectedDrug.getExpiry());

                expiryDate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Calendar now = Calendar.getInstance(Locale.ENGLISH);

                        int day = now.get(Calendar.DAY_OF_MONTH);
                        int month = now.get(Calendar.MONTH);
                        int year = now.get(Calendar.YEAR);

                        // The expiry field is filled through a date picker, and the result is
                        // formatted by dateTimeUtils.formatFullDate.
                        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                Calendar date = Calendar.getInstance();
                                date.clear();
                                date.set(year, month, dayOfMonth);

                                expiryDate.setText(dateTimeUtils.formatFullDate(date.getTime().getTime()));
                            }
                        }, year, month, day).show();

                    }
                });

                new AlertDialog.Builder(getActivity(), R.style.AlertLightGreyBackground)
                        .setTitle(R.string.batchNumberExpiryDate)
                        .setView(view)
                        .setCancelable(false)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectedDrug.setBatch(batch.getText().toString());
                                selectedDrug.setExpiry(expiryDate.getText().toString());
                                updateBatchExpiryLabel();
                                InputMethodManager imm = (InputMethodManager) getActivity()
                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(batch.getWindowToken(), 0);
                            }
                        })
                        .create()
                        .show();
            }
        });
    }

    /**
     * Builds the rule guidance label. When rule is null it falls back to the user's default rule
     * and state first. Rules that need a state are shown as "<state code> (<description>)", and
     * others by description only.
     */
    public void setRuleViewText() {

        if (rule == null) {
            rule = userDetails.getDefaultRule();
            state = userDetails.getDefaultState();
        }

        String ruleLabel;

        if (rule.isStateRequired()) {
            ruleLabel = String.format("%s (%s)", state.getCode(), rule.getDescription());
        } else {
            ruleLabel = rule.getDescription();
        }

        ruleView.setText(ruleLabel);

    }

    /**
     * Chooses between the rule's withdrawal figure and the best guess. A withdrawal figure of 0
     * means the rule gives none, so the best guess is shown with its matching caption. The value
     * is treated as hours: above 48 it is shown in whole days by integer division, so 72 gives 3
     * days and 50 gives 2 days, while 48 or less is shown in hours, for example 48 hours.
     */
    private void updateWithdrawalTimeMessage(int withdrawalDays, int bestGuessDays) {

        int days = withdrawalDays;

        if (withdrawalDays == 0) {
            days = bestGuessDays;
            basedOnText.setVisibility(View.GONE);
            bestGuessText.setVisibility(View.VISIBLE);

        } else {
            basedOnText.setVisibility(View.VISIBLE);
            bestGuessText.setVisibility(View.GONE);
        }
        String timeMessage;

        if (days > 48) {
            timeMessage = String.format(Locale.ENGLISH, "%s %d %s", suggestedTimeMessage,
                    days / 24, daysString);
        } else {
            timeMessage = String.format(Locale.ENGLISH, "%s %d %s", suggestedTimeMessage, days, hoursString);
        }

        suggestedTimeText.setText(timeMessage);
    }

    /**
     * Fills the batch/expiry template's two placeholders from the entry; while the batch is null,
     * the button text is left as it is.
     */
    private void updateBatchExpiryLabel() {

        if (selectedDrug.getBatch() != null) {
            String batchExpiryString = getString(R.string.batchExpiry)
                    .replace("${batch_placeholder}", selectedDrug.getBatch())
                    .replace("${expiry_placeholder}", selectedDrug.getExpiry());
            batchExpiry.setText(batchExpiryString);
        }

    }

    /**
     * Builds the one-line dose summary "dose units route frequency", for example a dose of 2.0
     * with unit ml, route IM and frequency "24" gives "2 ml IM q24h". Wormers get a fixed text
     * instead, because their dose depends on the horse's weight.
     */
    public static String getDoseLabel(Context context, Drug drug) {


        String doseString = formatDose(drug.getDose1());
        // Wormer doses depend on the horse's weight
        if (drug.isWormer()) {
            return context.getString(R.string.dose_according_to_weight);
        }

        String label = String.format("%s %s %s %s",
                doseString,
                drug.getDoseUnits(), drug.getRoute1(), formatFrequencyHour(drug.getFrequency1()));

        return label;
    }

    /**
     * Normalises a frequency to the "q<hours>h" form: "12" becomes "q12h". Null, "once" in any
     * case, and values that already start with "q" are returned unchanged.
     */
    public static String formatFrequencyHour(final String frequencyHour) {
        if (frequencyHour == null || "once".equalsIgnoreCase(frequencyHour) || frequencyHour.startsWith("q")) {
            return frequencyHour;
        } else {
            return String.format(Locale.ENGLISH, "q%sh", frequencyHour);
        }
    }

    /**
     * Formats a dose with precision that depends on its size. From 1 upward, values within 0.0001
     * above a whole number show no decimals (2.00005 gives "2") and others show one (2.34 gives
     * "2.3", 1.99995 gives "2.0"). Above 0.1 and below 1, one decimal is shown (0.5 gives "0.5").
     * Above 0.001 up to 0.1, two decimals are shown (0.1 gives "0.10", 0.05 gives "0.05").
     * Anything smaller, including zero and negatives, gives "0". Null gives null, which
     * setButtonLabel treats as "hide this choice".
     */
    public static String formatDose(final Double dose) {
        if (dose == null) {
            return null;
        }

        final String message;
        if (dose >= 1) {
            if (dose - Math.floor(dose) < 0.0001) {
                message = String.format(Locale.ENGLISH, "%.0f", dose);
            } else {
                message = String.format(Locale.ENGLISH, "%.1f", dose);
            }
        } else if (dose > 0.1) {
            message = String.format(Locale.ENGLISH, "%.1f", dose);
        } else if (dose > 0.001) {
            message = String.format(Locale.ENGLISH, "%.2f", dose);
        } else {
            message = "0";
        }
        return message;
    }

    private void updateDoseLabel(TextView labelView) {
        // The label is built from the entry's catalogue drug object.
        labelView.setText(getDoseLabel(getContext(), selectedDrug.getDrugObject()));
    }

    /**
     * Applies a dose button. It moves the highlight, parses the button text as the entry's amount,
     * and then either shows the amount on the custom button, when the custom button was the one
     * used, or resets the custom button to its default caption. The text must parse as a double;
     * the custom dialog filters only empty input and a lone ".".
     */
    private void updateDrugDose(Button selectedButton, TextView labelView, boolean addCustomButton, Button button) {
        setSelectedButton(selectedDose, selectedButton);
        selectedDose = selectedButton;
        selectedDrug.setAmount(Double.parseDouble(selectedButton.getText().toString()));

        updateDoseLabel(labelView);

        setCustomLabel(addCustomButton, button, formatDose(selectedDrug.getAmount()));
    }

    /**
     * Does for the route what updateDrugDose does for the dose, storing the button's text as the
     * route.
     */
    private void updateDrugRoute(Button selectedButton, TextView labelView, boolean addCustomButton, Button button) {
        setSelectedButton(selectedRoute, selectedButton);
        selectedRoute = selectedButton;
        selectedDrug.setRoute(selectedButton.getText().toString());

        updateDoseLabel(labelView);
        setCustomLabel(addCustomButton, button, selectedDrug.getRoute());
    }

    private void setCustomLabel(boolean addCustomButton, Button button, String label) {
        if (addCustomButton) {
            button.setText(label);
        } else {
            button.setText(getString(R.string.custom));
        }
    }

    /**
     * Highlighting swaps background drawables: the old button gets the plain border and the new
     * one the selected border.
     */
    private void setSelectedButton(View oldSelection, View newSelection) {
        if (oldSelection != null) {
            oldSelection.setBackgroundResource(R.drawable.border);
        }
        newSelection.setBackgroundResource(R.drawable.border_selected);
    }

    /**
     * Displays a pop-up window for the user to choose the dose and route of the selected vaccine.
     */
    public void openVaccineDrugSettings(View view) {

        LayoutInflater layoutInflater =
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The popup layout is inflated into a throwaway LinearLayout and then shown in a
        // PopupWindow. It needs selectedDrug and selectedDrugObj, so a vaccine must be selected
        // before this is called.
        View popupView = layoutInflater.inflate(R.layout.add_vaccine_frequency_layout, new LinearLayout(getActivity()));

        TextView drugName = (TextView) popupView.findViewById(R.id.frequency_drug);
        drugName.setText(selectedDrug.getDrug());

        // This local labelView is the popup's own label; the fragment's field of the same name is
        // updated only when Done is pressed.
        final TextView labelView = (TextView) popupView.findViewById(R.id.frequency_label);
        labelView.setText(getDoseLabel(getContext(), selectedDrug.getDrugObject()));

        TextView timesLabel = (TextView) popupView.findViewById(R.id.frequency_treatment_times);
        TextView amountLabel = (TextView) popupView.findViewById(R.id.frequency_amount);
        final TextView treatmentTimesLabel = (TextView) popupView.findViewById(R.id.treatment_times_header);

        amountLabel.setText(getString(R.string.amount).replace("${doseunits_placeholder}", selectedDrug.getUnit()));

        final CustomButtonClickListener dose1ClickListener;

        final Button doseCustomButton = (Button) popupView.findViewById(R.id.dose_custom);

        // onClick asks the user for a value in a dialog, then calls executeClick. setButtonMarked
        // calls executeClick directly to select the custom button with no dialog.
        dose1ClickListener = new CustomButtonClickListener() {

            @Override
            public void executeClick(Button button) {
                updateDrugDose(button, labelView, true, doseCustomButton);
            }

            @Override
            public void onClick(View v) {
                final EditText input = new EditText(getActivity());
                input.setTextAlignment(EditText.TEXT_ALIGNMENT_CENTER);
                // The input allows only digits and a decimal point, so the only text left that
                // would break parsing is an empty string or a lone ".", and both are rejected
                // before the value is applied.
                input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                final String description = getActivity().getString(R.string.enterAmountDescription)
                        .replace("${amount_placeholder}", selectedDrug.getUnit());
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.enterAmount)
                        .setMessage(description)
                        .setView(input)
                        .setCancelable(false)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final String doseValue = input.getText().toString();
                                if (!doseValue.isEmpty() && !doseValue.equals(".")) {
                                    ((Button) v).setText(doseValue);
                                    executeClick((Button) v);
                                }
                                hideKeyboardFrom(getActivity(), input);
                            }
                        })
                        .create()
                        .show();
            }
        };
        doseCustomButton.setOnClickListener(dose1ClickListener);

        final Button dose1 = (Button) popupView.findViewById(R.id.dose1);
        dose1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateDrugDose((Button) v, labelView, false, doseCustomButton);
            }
        });

        final Button dose2 = (Button) popupView.findViewById(R.id.dose2);
        dose2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateDrugDose((Button) v, labelView, false, doseCustomButton);
            }
        });

        final Button dose3 = (Button) popupView.findViewById(R.id.dose3);
        dose3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateDrugDose((Button) v, labelView, false, doseCustomButton);
            }
        });

        final CustomButtonClickListener route1ClickListener;

        final Button routeCustomButton = (Button) popupView.findViewById(R.id.route_custom);

        route1ClickListener = new CustomButtonClickListener() {

            @Override
            public void executeClick(Button button) {
                updateDrugRoute(button, labelView, true, routeCustomButton);
            }

            @Override
            public void onClick(final View v) {
                final EditText input = new EditText(getActivity());
                input.setTextAlignment(EditText.TEXT_ALIGNMENT_TEXT_START);
                // Custom routes are limited to 8 characters, which keeps them short enough for the
                // button and the dose label.
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});

                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.enterRoute)
                        .setMessage(R.string.enterRouteDescription)
                        .setView(input)
                        .setCancelable(false)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final String doseValue = input.getText().toString();
                                if (!doseValue.isEmpty()) {
                                    ((Button) v).setText(doseValue);
                                    executeClick((Button) v);
                                }
                                hideKeyboardFrom(getActivity(), input);
                            }
                        })
                        .create()
                        .show();
            }
        };

        routeCustomButton.setOnClickListener(route1ClickListener);

        final Button route1 = (Button) popupView.findViewById(R.id.route1);
        route1.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        updateDrugRoute((Button) v, labelView, false, routeCustomButton);
                    }
                });

        final Button route2 = (Button) popupView.findViewById(R.id.route2);
        route2.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        updateDrugRoute((Button) v, labelView, false, routeCustomButton);
                    }
                });

        final Button route3 = (Button) popupView.findViewById(R.id.route3);
        route3.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        updateDrugRoute((Button) v, labelView, false, routeCustomButton);
                    }
                });

        // Sort doses from lowest to highest and order the buttons
        List<Double> digits = Arrays.asList(selectedDrugObj.getDose1(), selectedDrugObj.getDose2(),
                selectedDrugObj.getDose3());
        // Nulls sort last, so the present doses fill the buttons from lowest to highest and the
        // empty slots end up at the end. For example, [5.0, null, 2.0] becomes [2.0, 5.0, null].
        Collections.sort(digits, new Comparator<Double>() {

            @Override
            public int compare(Double a, Double b) {
                if (a == null) {
                    return 1;
                } else if (b == null) {
                    return -1;
                } else {
                    return a.compareTo(b);
                }
            }
        });

        // Set the labels
        setButtonLabel((FrameLayout) popupView.findViewById(R.id.dose1_layout), dose1, formatDose(digits.get(0)));
        // A null dose gives null from formatDose, so setButtonLabel hides that button's frame.
        // Routes keep their catalogue order and are hidden the same way when null or empty.
        setButtonLabel((FrameLayout) popupView.findViewById(R.id.dose2_layout), dose2, formatDose(digits.get(1)));
        setButtonLabel((FrameLayout) popupView.findViewById(R.id.dose3_layout), dose3, formatDose(digits.get(2)));
        setButtonLabel((FrameLayout) popupView.findViewById(R.id.route1_layout), route1, selectedDrugObj.getRoute1());
        setButtonLabel((FrameLayout) popupView.findViewById(R.id.route2_layout), route2, selectedDrugObj.getRoute2());
        setButtonLabel((FrameLayout) popupView.findViewById(R.id.route3_layout), route3, selectedDrugObj.getRoute3());

        // Sort frequencies from lowest to highest
        List<String> diggits = Arrays.asList(
                selectedDrugObj.getFrequency1(),
                selectedDrugObj.getFrequency2(),
                selectedDrugObj.getFrequency3()
        );
        Collections.sort(diggits, new Comparator<String>() {

            @Override
            public int compare(String a, String b) {
                if (a == null || a.isEmpty() || "once".equalsIgnoreCase(b)) {
                    return 1;
                } else if (b == null || b.isEmpty() || "once".equalsIgnoreCase(a)) {
                    return -1;
                } else {
                    return Integer.valueOf(Integer.parseInt(a.replace("q", "").replace("h", "")))
                            .compareTo(Integer.parseInt(b.replace("q", "").replace("h", "")));
                }
            }
        });

        final PopupWindow mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        popupView.findViewById(R.id.add_vaccine_frequency_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUtils.clearDim(parentView);
                mPopupWindow.dismiss();
                // Done clears the dim set below before dismissing the popup, then refreshes the
                // fragment's own dose label, which the popup's local label shadowed.
                updateDoseLabel(VaccineChoiceFragment.this.labelView);
            }
        });

        mPopupWindow.setEnterTransition(new Fade());
        mPopupWindow.setExitTransition(new Fade());

        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dim is applied before showing the popup and cleared only by Done, which is the only
        // way to close the popup because outside touches are ignored.
        ActivityUtils.applyDim(parentView);
        mPopupWindow.showAtLocation(mainLayout, Gravity.CENTER, 0, 0);
        // Preselection runs after the buttons have their labels, so the entry's current amount and
        // route can be matched against the button texts.
        setButtonMarked(doseCustomButton, dose1ClickListener, dose1, dose2, dose3, formatDose(selectedDrug.getAmount()));
        setButtonMarked(routeCustomButton, route1ClickListener, route1, route2, route3, selectedDrug.getRoute());
    }

    public static void hideKeyboardFrom(final Context context, final View view) {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shows the button with the given text, or hides its whole frame when the value is null or
     * empty, so missing choices leave no gap.
     */
    private void setButtonLabel(final FrameLayout frameLayout, final Button button, final String value) {
        if (value != null && !value.isEmpty()) {
            frameLayout.setVisibility(View.VISIBLE);
            button.setVisibility(View.VISIBLE);
            button.setText(value);
        } else {
            frameLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Re-highlights the choice matching the entry's current value. A button whose text equals the
     * value is clicked through its listener, which also re-stores the value. When no preset
     * matches, the value goes onto the custom button and executeClick selects it without opening
     * the input dialog. The order of the checks means the first of several equal labels wins.
     */
    private void setButtonMarked(final Button customButton, final CustomButtonClickListener customClickListener,
                                 final Button dose1, final Button dose2, final Button dose3,
                                 final String currentValue) {
        if (dose1.getText().toString().equals(currentValue)) {
            dose1.callOnClick();
        } else if (dose2.getText().toString().equals(currentValue)) {
            dose2.callOnClick();
        } else if (dose3.getText().toString().equals(currentValue)) {
            dose3.callOnClick();
        } else {
            customButton.setText(currentValue);
            customClickListener.executeClick(customButton);
        }
    }

    /**
     * Custom buttons need two entry points: onClick for user input through a dialog, and
     * executeClick to apply a value that is already on the button.
     */
    public interface CustomButtonClickListener extends View.OnClickListener {
        void executeClick(Button button);

    }
}
