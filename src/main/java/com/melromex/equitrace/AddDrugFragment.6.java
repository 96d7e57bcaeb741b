package com.melromex.equitrace;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.transition.Fade;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.melromex.equitrace.treatments.DrugChangeListener;
import com.melromex.equitrace.treatments.FrequencyHandler;
import com.melromex.equitrace.treatments.TreatmentTimesHandler;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddDrugFragment extends Fragment {
	private ViewGroup parentView;
	private View mainLayout;
	private FragmentActivity activity;

	private HorsePendingAdminDrug selectedHorsePendingAdminDrug;
	private Drug selectedDrug;
	private TextView labelView;
	private DateTimeUtils dateTimeUtils;
	private boolean backDate = false;
	private List<String> frequencyOptions;
	private Map<String, Integer> frequencyIds = new HashMap<>();
	boolean delayStart;
	int repeat;
	long delayDate;
	int prolonged;

	public interface CustomButtonClickListener extends View.OnClickListener {
		void executeClick(final Button customButton);
	}

	public void openFrequencySettings() {

		// Joint drugs never get the frequency popup; the joint selector opens only after the user
		// confirms with OK, and Cancel leaves the drug unchanged.
		if (selectedDrug.isJointDrug()) {
			new AlertDialog.Builder(activity)
					.setTitle(R.string.editJoints)
					.setMessage(getResources().getString(R.string.editJointsText))
					.setCancelable(false)
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.ok, (dialog, which) -> {
						showJointSelector();
					}).create().show();
			return;
		}

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Drug id 1 is the custom drug
		final View dialog = selectedDrug.getId() == 1 ?
				inflater.inflate(R.layout.add_custom_drug_frequency_layout, new LinearLayout(activity)) :
				inflater.inflate(R.layout.add_drug_frequency_layout, new LinearLayout(activity));

		((TextView) dialog.findViewById(R.id.frequency_drug)).setText(selectedHorsePendingAdminDrug.getName());
		TextView frequencyLabel = dialog.findViewById(R.id.frequency_label);
		frequencyLabel.setText(getDoseLabel(selectedHorsePendingAdminDrug));

		final TextView treatmentTimesView = dialog.findViewById(R.id.frequency_treatment_times);
		final TextView treatmentTimesHeader = dialog.findViewById(R.id.treatment_times_header);
		TextView frequencyAmount = dialog.findViewById(R.id.frequency_amount);
		frequencyAmount.setText(getString(R.string.amount).replace("${doseunits_placeholder}", selectedDrug.getDoseUnits()));

		dialog.findViewById(R.id.calculate_dose_button).setOnClickListener(this::calculateDose);
		// Backdated entries cannot repeat or be delayed, so both the repeat row and its border are
		// hidden.
		dialog.findViewById(R.id.repeat_delay_layout).setVisibility(backDate ? View.GONE : View.VISIBLE);
		dialog.findViewById(R.id.repeat_delay_layout_border_view).setVisibility(backDate ? View.GONE : View.VISIBLE);

		Button doseCustomizeButton = dialog.findViewById(R.id.dose_custom);
		final CustomButtonClickListener doseCustomizeButtonClicked = new CustomButtonClickListener() {
			@Override
			public void executeClick(final Button customButton) {
				updateDrugDose(customButton, frequencyLabel, true, doseCustomizeButton);
			}

			@Override
			public void onClick(View v) {
				// The dialog cannot be cancelled, so OK is the only way out; empty input returns
				// early and keeps the button's previous text.
				EditText inputText = new EditText(activity);
				inputText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
				inputText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				String message = activity.getString(R.string.enterAmountDescription)
						.replace("${amount_placeholder}", selectedHorsePendingAdminDrug.getUnit());
				AlertDialog alertDialog = new AlertDialog.Builder(activity)
						.setTitle(R.string.enterAmount)
						.setMessage(message)
						.setView(inputText)
						.setCancelable(false)
						.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String doseValue = inputText.getText().toString();
								if(doseValue.isEmpty())
									return;

								((Button) v).setText(doseValue);
								// executeClick runs only after the button text is set, because it
								// applies whatever the button now shows.
								executeClick((Button) v);
							}
						}).create();

				alertDialog.show();
			}
		};
		// Custom dose is always clickable, while the unit buttons are wired only for the custom
		// drug below.
		doseCustomizeButton.setOnClickListener(doseCustomizeButtonClicked);

		Button dose1 = null;
		Button dose2 = null;
		Button dose3 = null;
		if (selectedDrug.getId() != 1) {
			dose1 = dialog.findViewById(R.id.dose1);
			dose1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updateDrugDose((Button) v, frequencyLabel, false, doseCustomizeButton);
				}
			});
			dose2 = dialog.findViewById(R.id.dose2);
			dose2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updateDrugDose((Button) v, frequencyLabel, false, doseCustomizeButton);
				}
			});
			dose3 = dialog.findViewById(R.id.dose3);
			dose3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updateDrugDose((Button) v, frequencyLabel, false, doseCustomizeButton);
				}
			});
		}

		Button unitsCustomizeButton = dialog.findViewById(R.id.units_custom);
		final CustomButtonClickListener unitsCustomizeButtonClicked = new CustomButtonClickListener() {
			@Override
			public void executeClick(final Button customButton) {
				updateDrugUnits(customButton, frequencyLabel, true, unitsCustomizeButton, frequencyAmount);
			}

			@Override
			public void onClick(View v) {
				EditText inputText = new EditText(activity);
				inputText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
				inputText.setInputType(InputType.TYPE_CLASS_TEXT);
				new AlertDialog.Builder(activity)
						.setTitle(R.string.enterUnits)
						.setMessage(R.string.enterRouteDescription)
						.setView(inputText)
						.setCancelable(false)
						.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String unitValue = inputText.getText().toString();
								if(unitValue.isEmpty())
									return;

								((Button) v).setText(unitValue);
								executeClick((Button) v);
							}
						}).create().show();
			}
		};
		Button unit1 = null;
		Button unit2 = null;
		Button unit3 = null;
		if (selectedDrug.getId() == 1) {
			unitsCustomizeButton.setOnClickListener(unitsCustomizeButtonClicked);
			unit1 = dialog.findViewById(R.id.unit1);
			unit1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updateDrugUnits((Button) v, frequencyLabel, false, unitsCustomizeButton, frequencyAmount);
				}
			});
			unit2 = dialog.findViewById(R.id.unit2);
			unit2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updateDrugUnits((Button) v, frequencyLabel, false, unitsCustomizeButton, frequencyAmount);
				}
			});
			unit3 = dialog.findViewById(R.id.unit3);
			unit3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updateDrugUnits((Button) v, frequencyLabel, false, unitsCustomizeButton, frequencyAmount);
				}
			});
			// Nothing is preselected when the drug has no dose units yet.
			if(selectedDrug.getDoseUnits().length() > 0)
				setButtonMarked(unitsCustomizeButton, unitsCustomizeButtonClicked, unit1, unit2, unit3, selectedDrug.getDoseUnits());
		}


		Button routeCustomizeButton = dialog.findViewById(R.id.route_custom);
		final CustomButtonClickListener routeCustomizeButtonClicked = new CustomButtonClickListener() {
			@Override
			public void executeClick(final Button customButton) {
				updateDrugRoute(customButton, frequencyLabel, true, routeCustomizeButton);
			}

			@Override
			public void onClick(View v) {
				EditText inputText = new EditText(activity);
				inputText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
				// Custom routes are capped at 8 characters.
				inputText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(8)});
				new AlertDialog.Builder(activity)
						.setTitle(R.string.enterRoute)
						.setMessage(R.string.enterRouteDescription)
						.setView(inputText)
						.setCancelable(false)
						.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String routeValue = inputText.getText().toString();
								if(routeValue.isEmpty())
									return;

								((Button) v).setText(routeValue);
								executeClick((Button) v);
							}
						}).create().show();
			}
		};
		routeCustomizeButton.setOnClickListener(routeCustomizeButtonClicked);
		Button route1 = dialog.findViewById(R.id.route1);
		route1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateDrugRoute((Button) v, frequencyLabel, false, routeCustomizeButton);
			}
		});
		Button route2 = dialog.findViewById(R.id.route2);
		route2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateDrugRoute((Button) v, frequencyLabel, false, routeCustomizeButton);
			}
		});
		Button route3 = dialog.findViewById(R.id.route3);
		route3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateDrugRoute((Button) v, frequencyLabel, false, routeCustomizeButton);
			}
		});

		// The change listener rebuilds the header from the drug's current treatment times, e.g.
		// "Treatment times: 08:00 20:00 " with one trailing space.
		TreatmentTimesHandler treatmentTimesHandler = new TreatmentTimesHandler(activity, dialog, selectedHorsePendingAdminDrug, new DrugChangeListener() {
			@Override
			public void notifyChange() {

				// List of treatment times
				int[] listOfTreatmentTimes = selectedHorsePendingAdminDrug.getListOfTreatmentTimes();
				StringBuilder sb = new StringBuilder();
				for (int j = 0; j < listOfTreatmentTimes.length; j++) {
					sb.append(dateTimeUtils.formatHour(listOfTreatmentTimes[j])).append(" ");
				}
				treatmentTimesHeader.setText(String.format("%s %s", getString(R.string.treatmentTimesColon), sb));
			}
		});

		treatmentTimesHandler.setInitComplete();
		treatmentTimesHandler.setOnSpinnerItemSelected();

		String startAt = getString(R.string.startAtColon);
		// FrequencyHandler takes the treatment-times handler, so it must be built after it.
		FrequencyHandler frequencyHandler = new FrequencyHandler(selectedHorsePendingAdminDrug, treatmentTimesHandler, startAt, startAt, null);

		Spinner spinnerAlias = dialog.findViewById(R.id.frequency_custom_spinner);
		Button frequencyCustomButton = dialog.findViewById(R.id.frequency_custom);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, frequencyOptions);
		spinnerAlias.setAdapter(dataAdapter);
		// Position 0 acts as a placeholder; it is selected before the listener is attached, and
		// onItemSelected ignores it.
		spinnerAlias.setSelection(0);
		AdapterView.OnItemSelectedListener customFrequencyItemClickListener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Ignoring position 0 lets the fixed frequency buttons reset the spinner without
				// triggering a custom update.
				if (pos > 0) {
					frequencyCustomButton.setText(spinnerAlias.getSelectedItem().toString());
					updateDrugFrequency(frequencyCustomButton, frequencyLabel, true, frequencyCustomButton);
					frequencyHandler.handleFrequencyChange();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
		spinnerAlias.setOnItemSelectedListener(customFrequencyItemClickListener);
		final CustomButtonClickListener customFrequencyButtonClicked = new CustomButtonClickListener() {
			@Override
			public void executeClick(final Button customButton) {
				updateDrugFrequency(customButton, frequencyLabel, true, frequencyCustomButton);
				frequencyHandler.handleFrequencyChange();
			}

			@Override
			public void onClick(View v) {
				spinnerAlias.performClick();
			}
		};
		frequencyCustomButton.setOnClickListener(customFrequencyButtonClicked);

		Button frequency1 = dialog.findViewById(R.id.frequency1);
		frequency1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateDrugFrequency((Button) v, frequencyLabel, false, frequencyCustomButton);
				// Resetting to 0 means choosing the same custom item again later still counts as a
				// change and fires onItemSelected.
				spinnerAlias.setSelection(0);
				frequencyHandler.handleFrequencyChange();
			}
		});
		Button frequency2 = dialog.findViewById(R.id.frequency2);
		frequency2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateDrugFrequency((Button) v, frequencyLabel, false, frequencyCustomButton);
				spinnerAlias.setSelection(0);
				frequencyHandler.handleFrequencyChange();
			}
		});
		Button frequency3 = dialog.findViewById(R.id.frequency3);
		frequency3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateDrugFrequency((Button) v, frequencyLabel, false, frequencyCustomButton);
				spinnerAlias.setSelection(0);
				frequencyHandler.handleFrequencyChange();
			}
		});

		final Button repeatButtonOff = dialog.findViewById(R.id.repeat_off);
		final Button repeatButtonEdit = dialog.findViewById(R.id.repeat_on_edit);

		// Turning repeat off clears repeat, prolonged and delayDate together; a delayDate left
		// above zero would show repeat as on when the popup next opens.
		repeatButtonOff.setOnClickListener(v -> {
			setRepeatOff(dialog);
			// Reset Repeat preference
			repeat = 0;
			prolonged = 0;
			delayDate = 0;
			updateRepeatLabel(treatmentTimesView);
		});

		repeatButtonEdit.setOnClickListener(v -> {
			setSelectedButton(repeatButtonOff, repeatButtonEdit);
			updateRepeatLabel(treatmentTimesView);
		});

		// Arrays.asList gives a fixed-size list backed by an array, so the sort reorders it in
		// place. Nulls go last, so missing doses fill the right-hand buttons, e.g. (5.0, null,
		// 2.5) becomes (2.5, 5.0, null).
		List<Double> sortedList = Arrays.asList(selectedDrug.getDose1(), selectedDrug.getDose2(), selectedDrug.getDose3());
		Collections.sort(sortedList, new Comparator<Double>() {
			public int compare(Double a, Double b) {
				if (a == null ) {
					return 1;
				}
				if (b == null ) {
					return -1;
				}
				return a.compareTo(b);
			}
		});
		if (selectedDrug.getId() != 1) {
			setButtonLabel(dialog.findViewById(R.id.dose1_layout), dose1, HorsePendingAdminDrug.formatDose(sortedList.get(0)));
			setButtonLabel(dialog.findViewById(R.id.dose2_layout), dose2, HorsePendingAdminDrug.formatDose(sortedList.get(1)));
			setButtonLabel(dialog.findViewById(R.id.dose3_layout), dose3, HorsePendingAdminDrug.formatDose(sortedList.get(2)));
		}

		setButtonLabel(dialog.findViewById(R.id.route1_layout), route1, selectedDrug.getRoute1());
		setButtonLabel(dialog.findViewById(R.id.route2_layout), route2, selectedDrug.getRoute2());
		setButtonLabel(dialog.findViewById(R.id.route3_layout), route3, selectedDrug.getRoute3());

		List<String> sortedStringList = Arrays.asList(selectedDrug.getFrequency1String(), selectedDrug.getFrequency2String(), selectedDrug.getFrequency3String());
		// Order: "once" first, then by interval in hours, then null or empty last. Every other
		// value must look like q<digits>h or q<digits>d or parseInt throws. For example, "q2d"
		// counts as 48 hours and "q12h" as 12, so (q2d, once, q12h) sorts to (once, q12h, q2d).
		Collections.sort(sortedStringList, new Comparator<String>() {
			public int compare(String a, String b) {
				if (a == null || a.isEmpty() || "once".equalsIgnoreCase(b)) {
					return 1;
				}
				if(b == null || b.isEmpty() || "once".equalsIgnoreCase(a)) {
					return -1;
				}

				Integer aHours = a.charAt(a.length()-1) == 'd'
						? Integer.parseInt(a.replace("q", "").replace("d", "")) * 24
						: Integer.parseInt(a.replace("q", "").replace("h", ""));
				Integer bHours = b.charAt(b.length()-1) == 'd'
						? Integer.parseInt(b.replace("q", "").replace("d", "")) * 24
						: Integer.parseInt(b.replace("q", "").replace("h", ""));
				return aHours.compareTo(bHours);
			}
		});

		setButtonLabel(dialog.findViewById(R.id.frequency1_layout), frequency1, sortedStringList.get(0));
		setButtonLabel(dialog.findViewById(R.id.frequency2_layout), frequency2, sortedStringList.get(1));
		setButtonLabel(dialog.findViewById(R.id.frequency3_layout), frequency3, sortedStringList.get(2));


		// The popup opens with repeat shown as on if a delay is set or the drug already repeats.
		if (delayDate > 0 || selectedHorsePendingAdminDrug.getRepeat() != 0) {
			setSelectedButton(repeatButtonOff, repeatButtonEdit);
			updateRepeatLabel(treatmentTimesView);
		}

		// The popup fills the screen and ignores outside touches, so the Done button is the only
		// way to close it; it clears the dim that is applied just before the popup is shown.
		PopupWindow mPopupWindow = new PopupWindow(
				dialog,
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
		);
		mPopupWindow.setEnterTransition(new Fade());
		mPopupWindow.setExitTransition(new Fade());
		mPopupWindow.setOutsideTouchable(false);

		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.findViewById(R.id.add_drug_frequency_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ActivityUtils.clearDim(parentView);
				mPopupWindow.dismiss();

				updateDoseLabel(labelView);

				// Recalculates the start time on every drug modification
				if (!delayStart)
					selectedHorsePendingAdminDrug.setStartDate(TreatmentTimesHandler
							.getStartTSFromDrug(selectedHorsePendingAdminDrug));

				// Update Treatment times label
				updateTreatmentTimesTexts();

				updateStartAtTimeButton();

				showGiveNowButton(delayStart);

				setSelectedOnceOnlyButton();

				showHideNumberOfDays();

				updateWithdrawalTime();

				// Duration is recomputed only for prolonged drugs, after all the other updates.
				if (selectedHorsePendingAdminDrug.getProlonged() > 0){
					selectedHorsePendingAdminDrug.setDuration(setDurationForProlonged(selectedHorsePendingAdminDrug));
				}

			}
		});

		ActivityUtils.applyDim(parentView);
		mPopupWindow.showAtLocation(mainLayout, Gravity.CENTER, 0, 0);

		// Marking runs after all button labels are set above, so the current values can be matched
		// against them. For the custom drug, dose1..dose3 are passed as null.
		setButtonMarked(doseCustomizeButton, doseCustomizeButtonClicked, dose1, dose2, dose3, selectedHorsePendingAdminDrug.formatDose());

		// A custom drug with a stored custom route shows that route instead of the pending drug's
		// route.
		if(selectedDrug.getId() == 1 && selectedDrug.getCustomRoute().length() > 0)
			setButtonMarked(routeCustomizeButton, routeCustomizeButtonClicked, route1, route2, route3, selectedDrug.getCustomRoute());
		else
			setButtonMarked(routeCustomizeButton, routeCustomizeButtonClicked, route1, route2, route3, selectedHorsePendingAdminDrug.getRoute());
		setButtonMarkedForFrequency(frequencyCustomButton, customFrequencyButtonClicked, frequency1, frequency2, frequency3, formatFrequencyHour(selectedHorsePendingAdminDrug.getFrequency()));

		// A frequency that is not among the spinner options falls back to q24h. frequencyIds must
		// contain "q24h", or unboxing the missing index throws.
		if(!frequencyOptions.contains(frequencyCustomButton.getText().toString())) {
			frequencyCustomButton.setText("q24h");
			spinnerAlias.setSelection(frequencyIds.get(frequencyCustomButton.getText().toString()));
			// The custom handler is invoked directly, because setting the text does not apply the
			// frequency.
			customFrequencyButtonClicked.executeClick(frequencyCustomButton);
		}
	}

}
