/*
 * Lists the horses chosen in a CreateProcedureActivity next to the drugs picked there, and lets
 * the user reorder them by dam, year or stall. On confirm, record mode hands straight back to the
 * activity, while schedule mode turns each selected drug into pending drugs for every horse. init
 * must run before the view is created, because every method reads the parent's horse set, drugs
 * and withdrawal maps. Removing a horse through the adapter callback changes the activity's own
 * selection. In schedule mode the parent is cast to ScheduleMedicationBaseActivity for its repeat,
 * interval, prolonged and reminder settings.
 */
package com.melromex.equitrace.vaccines;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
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
import com.melromex.equitrace.Drug;
import com.melromex.equitrace.DrugsDB;
import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.HorseLocation;
import com.melromex.equitrace.HorsePendingAdminDrug;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.hisa.procedures.model.Procedure;
import com.melromex.equitrace.hisa.procedures.schedule_record_procedure.CreateProcedureActivity;
import com.melromex.equitrace.repro.db.MareData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class HorseListMedicationFragment extends Fragment {

	private TextView medicationResultDescription;
	private TextView medicationScheduleSummaryDescriptionTextView;
	private EditText medicationScheduleDateEditText;
	private TextView drugsTextView;

	private List<Horse> horseList;
	private RecyclerView horseListView;
	private Button confirmButton;

	MedicationHorseRecordsAdapter medicationHorseChosenAdapter;

	private Button selectedSort;

	/**
	 * Schedule date in epoch seconds. It is seeded from parent.ts in init and updated together
	 * with it by the date picker; confirmButtonPressed builds the start and end dates from this
	 * value.
	 */
	private long date;
	DateTimeUtils dateTimeUtils;
	private CreateProcedureActivity parent;

	private static final int HORSE_FIELD = 8;

	/**
	 * Must be called before the fragment is shown, since onCreateView dereferences parent at once;
	 * horseList is a new list holding the selection as it is at this moment.
	 */
	public void init(CreateProcedureActivity parent)
	{
		this.parent = parent;
		date = parent.ts;
		horseList = new ArrayList<>(parent.getSelectedHorseSet());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		LayoutInflater li = getActivity().getLayoutInflater();

		View v = li.inflate(R.layout.fragment_horse_list_medication, container, false);

		TextView disclaimerTextView = v.findViewById(R.id.medication_to_be_recorded_text_view);
		// Schedule mode shows its text upper-cased, while record mode shows its text unchanged.
		disclaimerTextView.setText(parent.isSchedule() ? getString(R.string.medication_to_be_scheduled).toUpperCase(Locale.ROOT) : getString(R.string.medication_to_be_recorded));

		dateTimeUtils = new DateTimeUtils(parent);
		medicationResultDescription = v.findViewById(R.id.record_medication_result_description_text_view);
		medicationScheduleSummaryDescriptionTextView = v.findViewById(R.id.schedule_medication_result_description_text_view);

		medicationScheduleDateEditText = v.findViewById(R.id.medication_date_edit_text);
		medicationScheduleDateEditText.setOnClickListener((test) -> {
			setMedicationDate();
		});

		// Record mode shows only the result description. Schedule mode shows the repeat summary
		// and a tappable date field preset from parent.ts, which is in seconds and so is
		// multiplied by 1000 for milliseconds.
		if (parent.isRecord())
		{
			medicationScheduleSummaryDescriptionTextView.setVisibility(View.GONE);
			medicationScheduleDateEditText.setVisibility(View.GONE);
			medicationResultDescription.setVisibility(View.VISIBLE);
		}
		else
		{
			medicationResultDescription.setVisibility(View.GONE);
			medicationScheduleSummaryDescriptionTextView.setVisibility(View.VISIBLE);
			medicationScheduleDateEditText.setVisibility(View.VISIBLE);
			medicationScheduleDateEditText.setText(dateTimeUtils.formatFullDate(parent.ts * 1000));
		}

		v.findViewById(R.id.name).setOnClickListener((test) -> changeGroupByWithDeselect((Button)test));
		v.findViewById(R.id.dam).setOnClickListener((test) -> changeGroupByWithDeselect((Button)test));
		v.findViewById(R.id.year).setOnClickListener((test) -> changeGroupByWithDeselect((Button)test));
		v.findViewById(R.id.stall).setOnClickListener((test) -> changeGroupByWithDeselect((Button)test));

		drugsTextView = v.findViewById(R.id.medication_result_drugs_text_view);
		// Each name is followed by a space and names are separated by ", ", so drugs A and B
		// render as "A , B ".
		StringBuilder drugsString = new StringBuilder();
		for (int i = 0; i < parent.getSelectedDrugs().size(); i++)
		{
			drugsString.append(parent.getSelectedDrugs().get(i).getName());
			drugsString.append(" ");
			if (i != parent.getSelectedDrugs().size() - 1)
			{
				drugsString.append(", ");
			}
		}
		drugsTextView.setText(drugsString);

		horseListView = v.findViewById(R.id.horse_list);

		// Loads horse locations for the user's farm before the list is built.
		HorseDrugDB.getInstance().loadHorseLocationsForFarm(UserDetails.getInstance().getFarmCode());

		// The adapter starts with an empty list, and onResume fills it through changeGroupBy;
		// removeHorse is the adapter's callback for taking a horse off the selection.
		medicationHorseChosenAdapter = new MedicationHorseRecordsAdapter(parent, new ArrayList<>(), parent.getSelectedDrugs(), parent.getWithdrawalsForHorse(), parent.getOriginalWithdrawalsForHorse(), this::removeHorse);
		horseListView.setLayoutManager(new LinearLayoutManager(getActivity()));
		horseListView.setHasFixedSize(true);
		horseListView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
		horseListView.setAdapter(medicationHorseChosenAdapter);
		confirmButton = v.findViewById(R.id.confirm_drugs_button);
		confirmButton.setOnClickListener((test) -> confirmButtonPressed());

		// The name button is highlighted as the default ordering, which keeps the selected set's
		// own order.
		selectedSort = v.findViewById(R.id.name);
		selectedSort.setBackgroundResource(R.drawable.repro_rounded_grey_list_selected_button_bg);

		return v;
	}

	/**
	 * Hides confirm once every horse has been removed from the shared selection.
	 */
	private void updateConfirmButtonVisibility()
	{
		confirmButton.setVisibility((parent.getSelectedHorseSet().size() == 0 ? View.GONE : View.VISIBLE));
	}

	@Override
	public void onResume()
	{
		// Rebuilds the list from the parent's current selection on every resume; if the sort
		// button was deselected, the name button is used again.
		super.onResume();
		if (selectedSort == null)
		{
			View v = getView();
			selectedSort = v.findViewById(R.id.name);
		}
		changeGroupBy(selectedSort);
		updateDescriptionString();
		updateConfirmButtonVisibility();
	}

	private void updateDescriptionString()
	{
		if (parent.isRecord())
		{
			updateRecordDescriptionString();
		} else {
			updateScheduleDescriptionString();
		}
	}

	private void updateRecordDescriptionString()
	{
		// One horse uses the singular text with only the date; otherwise the count and then the
		// date are formatted in.
		if (parent.getSelectedHorseSet().size() == 1)
		{
			medicationResultDescription.setText(String.format(Locale.getDefault(), getString(R.string.the_following_horse_will_be_recorded_as_medicated_with), dateTimeUtils.formatFullDate(parent.ts * 1000)));
		} else
		{
			medicationResultDescription.setText(String.format(Locale.getDefault(), getString(R.string.the_following_x_horses_will_be_recorded_as_medicated_with), parent.getSelectedHorseSet().size(), dateTimeUtils.formatFullDate(parent.ts * 1000)));
		}
	}

	private void updateScheduleDescriptionString()
	{
		String scheduleDescription;
		// Picks a summary text for each repeat mode. Any mode other than none, start-of-month,
		// every and every-days falls to the last branch, which uses the repeat-once text for
		// REPEAT_ONCE and the repeat-every text otherwise.
		if (((ScheduleMedicationBaseActivity) parent).repeat == Procedure.REPEAT_NONE)
		{
			scheduleDescription = getString(R.string.no_repeat);
		} else if (((ScheduleMedicationBaseActivity) parent).repeat == Procedure.REPEAT_START_OF_EACH_MONTH)
		{
			scheduleDescription = String.format(Locale.getDefault(), getString(R.string.x_days_at_beginning_of_each_month_x), ((ScheduleMedicationBaseActivity) parent).numberRepeats, getUntil());
		} else if (((ScheduleMedicationBaseActivity) parent).repeat == Procedure.REPEAT_EVERY)
		{
			scheduleDescription = String.format(Locale.getDefault(), getString(R.string.every_num_units_until), ((ScheduleMedicationBaseActivity) parent).numberRepeats, getUnits(), getUntil());
		} else if (((ScheduleMedicationBaseActivity) parent).repeat == Procedure.REPEAT_EVERY_DAYS) {
			scheduleDescription = String.format(Locale.getDefault(), getString(R.string.every_days_until), getRepeatDays(((ScheduleMedicationBaseActivity) parent).numberRepeats), getUntil());
		} else
		{
			scheduleDescription = String.format(Locale.getDefault(), getString((((ScheduleMedicationBaseActivity) parent).repeat == Procedure.REPEAT_ONCE ? R.string.repeat_once_in_num_units:R.string.repeat_every_num_units)), ((ScheduleMedicationBaseActivity) parent).numberRepeats, getUnits());
		}
		medicationScheduleSummaryDescriptionTextView.setText(scheduleDescription);
	}

	/**
	 * Returns the end clause for the summary; prolongedDate is in seconds and is scaled to
	 * milliseconds for formatting. Any other prolonged value gives an empty string.
	 */
	private String getUntil()
	{
		if (((ScheduleMedicationBaseActivity) parent).prolonged == Procedure.DRUG_UNTIL_FOALING)
		{
			return getString(R.string.until_foaling).toLowerCase();
		} else if (((ScheduleMedicationBaseActivity) parent).prolonged == Procedure.DRUG_UNTIL_CANCELLED)
		{
			return getString(R.string.until_cancelled).toLowerCase();
		} else if (((ScheduleMedicationBaseActivity) parent).prolonged == Procedure.DRUG_UNTIL_DATE)
		{
			return getString(R.string.until_x, dateTimeUtils.formatShortDate(((ScheduleMedicationBaseActivity) parent).prolongedDate * 1000L));
		} else
		{
			return "";
		}
	}

	/**
	 * Maps interval 1, 7 and 365 to day, week and year names, plural when numberRepeats is above
	 * 1; other intervals give an empty string.
	 */
	private String getUnits()
	{
		if (((ScheduleMedicationBaseActivity) parent).interval == 1)
		{
			return getString(((ScheduleMedicationBaseActivity) parent).numberRepeats > 1 ? R.string.cap_days : R.string.cap_day);
		} else if (((ScheduleMedicationBaseActivity) parent).interval == 7)
		{
			return getString(((ScheduleMedicationBaseActivity) parent).numberRepeats > 1 ? R.string.weeks : R.string.week);
		} else if (((ScheduleMedicationBaseActivity) parent).interval == 365)
		{
			return getString(((ScheduleMedicationBaseActivity) parent).numberRepeats > 1 ? R.string.years: R.string.year);
		} else
		{
			return "";
		}
	}

	/**
	 * Reads repeatDays as a weekday bitmask, with bit 0 for Monday up to bit 6 for Sunday. For
	 * example, 5 (bits 0 and 2) gives the Monday and Wednesday abbreviations joined by a comma;
	 * bits above 6 are ignored.
	 */
	private String getRepeatDays(int repeatDays)
	{
		String[] scheduleDays = {getString(R.string.monday_abbrev), getString(R.string.tuesday_abbrev), getString(R.string.wednesday_abbrev), getString(R.string.thursday_abbrev), getString(R.string.friday_abbrev), getString(R.string.saturday_abbrev),getString(R.string.sunday_abbrev)};
		ArrayList<String> daysList = new ArrayList<>();

		for (int i = 0; i < 7; i++)
		{
			if ((repeatDays & (1 << i)) != 0)
			{
				daysList.add(scheduleDays[i]);
			}
		}

		return String.join(",", daysList);

	}

	/**
	 * Called by the adapter when a horse is taken off. It edits the activity's own selection, then
	 * refreshes the count text and the confirm button.
	 */
	public void removeHorse(Horse horse)
	{
		parent.getSelectedHorseSet().remove(horse);
		updateDescriptionString();
		updateConfirmButtonVisibility();
	}

	public void confirmButtonPressed()
	{
		// Record mode writes nothing here and leaves the next step to the activity.
		if (parent.isRecord())
		{
			parent.moveToNextScreen();
		}
		else if (parent.isSchedule())
		{
			// Hour of the chosen schedule date, compared below with each drug's first treatment
			// hour.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(date * 1000);
			int hour = cal.get(Calendar.HOUR_OF_DAY);

			// Creation time in seconds. It is incremented after each drug, so drug i gets now plus
			// i and no two drugs share a timestamp.
			long ts = System.currentTimeMillis() / 1000;

			for (int i = 0; i < parent.getSelectedDrugs().size(); i++)
			{
				HorsePendingAdminDrug drug = parent.getSelectedDrugs().get(i);
				drug.setEdit("");
				drug.setEditedBy("");
				drug.setTs(ts);
				long startDate = 0;
				int[] originalTimes = drug.getListOfTreatmentTimes();
				int time = 0;
				if (originalTimes.length > 0)
				{
					time = originalTimes[0];
				}

				// Vaccines, and wormers unless the time was overridden, skip the treatment-time
				// logic; they start at hour 1 of the date with no treatment times.
				if (!drug.getDrugObject().isVaccine() && (!drug.getDrugObject().isWormer() || ((ScheduleMedicationBaseActivity) parent).timeOverridden))
				{
					if (drug.getFrequency().equalsIgnoreCase("once"))
					{
						// With an overridden time, a single-dose drug takes the hour of the chosen
						// date as its first treatment time.
						if (((ScheduleMedicationBaseActivity) parent).timeOverridden)
						{
							Calendar cal2 = Calendar.getInstance();
							cal2.setTimeInMillis(date * 1000);
							int hour2 = cal2.get(Calendar.HOUR_OF_DAY);

							originalTimes[0] = hour2;
							time = originalTimes[0];
							drug.setTreatmentTimes(originalTimes);

						}
						startDate = MareData.startOfHourOfDay(date,time);
					} else
					{
						// For repeated drugs whose first treatment hour is earlier than the chosen
						// hour, the start moves back. For example, a date at 14:30 with a first
						// time of 8 gives the date minus 7 hours, which is 07:30.
						if (time < hour)
						{
							startDate = date - (hour - time + 1) * 3600L;
						} else
						{
							int use = originalTimes[0];
							// An overridden time here uses the current clock hour, not the hour of
							// the chosen date.
							if (((ScheduleMedicationBaseActivity) parent).timeOverridden)
							{
								Calendar cal2 = Calendar.getInstance();
								use = cal2.get(Calendar.HOUR_OF_DAY);
							}

							startDate = MareData.startOfHourOfDay(date,use);
						}
					}
				} else
				{
					startDate = MareData.startOfHourOfDay(date,1);

					drug.setTreatmentTimes(new int[]{});
				}

				drug.setStartDate(startDate);

				ts++;

				if (drug.isCustomDrug())
				{
					storeCustomDrug(drug);
				}

				// The end date is the chosen date plus the duration in days, or one day when the
				// duration is zero or less. It is computed before the start-of-month branch
				// replaces the duration.
				int days = 1;
				if (drug.getDuration() > 0)
					days = drug.getDuration();

				Calendar end = Calendar.getInstance();
				end.setTimeInMillis(date * 1000);
				end.add(Calendar.DAY_OF_MONTH, days);

				drug.setEndDate(end.getTimeInMillis() / 1000);

				if (((ScheduleMedicationBaseActivity) parent).repeat == Procedure.REPEAT_START_OF_EACH_MONTH)
				{
					drug.setDuration(((ScheduleMedicationBaseActivity) parent).numberRepeats);
				}

				// Every-days mode stores numberRepeats as the weekday mask read by getRepeatDays,
				// and a single-dose frequency becomes "q24h" so that the drug repeats on those
				// days.
				if (((ScheduleMedicationBaseActivity) parent).repeat == Procedure.REPEAT_EVERY_DAYS)
				{
					drug.setWeekDayMask(((ScheduleMedicationBaseActivity) parent).numberRepeats);
					if (drug.getFrequency().equalsIgnoreCase("once"))
					{
						drug.setFrequency("q24h");
					}
				}

				drug.setProlonged(((ScheduleMedicationBaseActivity) parent).prolonged);
				if (((ScheduleMedicationBaseActivity) parent).prolonged == Procedure.DRUG_UNTIL_DATE)
				{
					drug.setUntilTS(((ScheduleMedicationBaseActivity) parent).prolongedDate);
				}

				// Repeat-once stores interval times numberRepeats as days; for example, interval 7
				// with 2 repeats gives 14.
				if (((ScheduleMedicationBaseActivity) parent).repeat == Procedure.REPEAT_ONCE)
				{
					drug.setRepeatDays(((ScheduleMedicationBaseActivity) parent).interval * ((ScheduleMedicationBaseActivity) parent).numberRepeats);
				}

				// Interval 7 or 365 is multiplied by numberRepeats to give days; any other
				// interval stores numberRepeats itself as the day count.
				if (((ScheduleMedicationBaseActivity) parent).repeat == Procedure.REPEAT_EVERY)
				{
					if (((ScheduleMedicationBaseActivity) parent).interval == 7)
					{
						drug.setRepeatDays(7 * ((ScheduleMedicationBaseActivity) parent).numberRepeats);
					} else if (((ScheduleMedicationBaseActivity) parent).interval == 365)
					{
						drug.setRepeatDays(365 * ((ScheduleMedicationBaseActivity) parent).numberRepeats);
					} else
					{
						drug.setRepeatDays(((ScheduleMedicationBaseActivity) parent).numberRepeats);
					}
				}

				drug.setRepeat(((ScheduleMedicationBaseActivity) parent).repeat);

				// The same drug object is reused for every horse, with the microchip and
				// withdrawal override set just before each insert. Both withdrawal maps need an
				// entry for each selected horse, and index i in those lists matches drug index i.
				for (Horse horse : parent.getSelectedHorseSet())
				{

					drug.setMicrochip(horse.getMicrochip());
					ArrayList<Integer> newWithdrawals = parent.getWithdrawalsForHorse().get(horse.getMicrochip());
					ArrayList<Integer> originalWithdrawals = parent.getOriginalWithdrawalsForHorse().get(horse.getMicrochip());
					// An override is stored only when the withdrawal differs from its original
					// value; otherwise 0 is passed.
					if (!Objects.equals(newWithdrawals.get(i),originalWithdrawals.get(i)))
					{
						drug.setOverrideWithdrawal(newWithdrawals.get(i));
					} else {
						drug.setOverrideWithdrawal(0);
					}

					HorseDrugDB.getInstance().applyRulesToHorse(horse);
					HorseDrugDB.getInstance().insertPendingHorseDrug(drug, false);
				}

				// The microchip list is built once per drug and used by both reminder kinds.
				if (((ScheduleMedicationBaseActivity) parent).notifyRepeatsDue || ((ScheduleMedicationBaseActivity) parent).notifyStart)
				{
					ArrayList<String> microchipList = new ArrayList<>();
					for (Horse horse : parent.getSelectedHorseSet())
					{
						microchipList.add(horse.getMicrochip());
					}

					if (((ScheduleMedicationBaseActivity) parent).notifyRepeatsDue)
					{
						HorseDrugDB.getInstance().addRepeatRemindersForDrug(microchipList, drug);
					}


					if (((ScheduleMedicationBaseActivity) parent).notifyStart)
					{
						HorseDrugDB.getInstance().addStartRemindersForDrug(microchipList, drug);
					}
				}
			}

			// Syncs once, after every drug has been inserted for every horse.
			HorseDrugDB.getInstance().syncRecords(null);

			parent.moveToNextScreen();
		}
	}

	/**
	 * Only the day can change. The picker keeps the hour and minute from parent.ts and blocks days
	 * before today.
	 */
	private void setMedicationDate()
	{
		Calendar c = Calendar.getInstance(Locale.ENGLISH);
		c.setTimeInMillis(parent.ts * 1000);
		int mday = c.get(Calendar.DAY_OF_MONTH);
		int mmonth = c.get(Calendar.MONTH);
		int myear = c.get(Calendar.YEAR);
		int mHour = c.get(Calendar.HOUR_OF_DAY);
		int mMin = c.get(Calendar.MINUTE);

		DatePickerDialog dpd = new DatePickerDialog(getActivity(),
				(view, year, monthOfYear, dayOfMonth) -> {
					Calendar newc = Calendar.getInstance();
					newc.clear();
					newc.set(year, monthOfYear, dayOfMonth, mHour, mMin);

					// Both values are kept in step, because the record description reads parent.ts
					// while confirm reads date.
					parent.ts = newc.getTime().getTime() / 1000;
					date = newc.getTime().getTime() / 1000;

					medicationScheduleDateEditText.setText(dateTimeUtils.formatFullDate(newc.getTime().getTime()));
				}, myear, mmonth, mday);

		dpd.getDatePicker().setMinDate(new Date().getTime());

		dpd.show();
	}

	private void storeCustomDrug(HorsePendingAdminDrug horsePendingAdminDrug)
	{

		// Copies the edited values onto the drug object so that its encoding carries them.
		horsePendingAdminDrug.getDrugObject().setDrugName(horsePendingAdminDrug.getName());
		horsePendingAdminDrug.getDrugObject().setDose1(horsePendingAdminDrug.getAmount());
		horsePendingAdminDrug.getDrugObject().setCustomRoute(horsePendingAdminDrug.getRoute());
		horsePendingAdminDrug.getDrugObject().setFrequency1(horsePendingAdminDrug.getFrequency());
		horsePendingAdminDrug.getDrugObject().setDoseUnits(horsePendingAdminDrug.getUnit());

		Map<String, Drug> drugsMap = getPreviousCustomDrugsMap();

		// Keyed by name: a custom drug with an existing name replaces the earlier one and moves
		// to the end as the newest.
		drugsMap.remove(horsePendingAdminDrug.getDrugObject().getDrugName());
		drugsMap.put(horsePendingAdminDrug.getDrugObject().getDrugName(), horsePendingAdminDrug.getDrugObject());

		ArrayList<String> customDrugList = new ArrayList<>();

		for (Drug drug : drugsMap.values())
		{
			customDrugList.add(drug.encodeAsCustomDrug());
		}

		storeCustomDrugs(customDrugList);

	}

	/**
	 * Returns the stored custom drugs keyed by name in stored order, or an empty map when nothing
	 * has been saved. Each encoded entry is decoded onto a clone of drug id 1, which serves as a
	 * template.
	 */
	private Map<String, Drug> getPreviousCustomDrugsMap()
	{
		String original = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("customDrugList", null);

		if (original == null)
		{
			return new HashMap<>();
		}

		// Entries are separated by "|", matching the join in storeCustomDrugs; a repeated name
		// keeps its first position but takes the later entry's values.
		String[] parts = original.split("\\|");
		Map<String, Drug> drugsMap = new LinkedHashMap<>();

		for (String s : parts)
		{
			Drug newDrug = DrugsDB.getInstance(null).getDrugById(1).clone();
			newDrug.decodeAsCustomDrug(s);
			drugsMap.put(newDrug.getDrugName(), newDrug);
		}

		return drugsMap;
	}

	private void storeCustomDrugs(ArrayList<String> customDrugList)
	{
		// Drops the oldest, first entry once the list is above 20.
		if (customDrugList.size() > 20)
		{
			customDrugList.remove(0);
		}

		// Saved under the same "customDrugList" key that getPreviousCustomDrugsMap reads; apply
		// writes in the background.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		String drugString = TextUtils.join("|", customDrugList);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("customDrugList", drugString);
		editor.apply();

	}

	/**
	 * Tapping the highlighted button again clears selectedSort, but the list is still ordered by
	 * that button's key until the next resume.
	 */
	private void changeGroupByWithDeselect(View v)
	{
		if (setSelectedButton(selectedSort, (Button)v))
		{
			selectedSort = (Button)v;
		} else {
			selectedSort = null;
		}
		changeGroupBy(v);
	}

	/**
	 * Copies the shared selection and sorts the copy. The name button matches no branch, so it
	 * keeps the set's own iteration order.
	 */
	private void changeGroupBy(View v)
	{
		ArrayList<Horse> horseListTemp = new ArrayList<>(parent.getSelectedHorseSet());

		if (v.getId() == R.id.stall)
		{
			sortByStall(horseListTemp);
		} else if (v.getId() == R.id.dam) {
			sortByDam(horseListTemp);
		} else if (v.getId() == R.id.year) {
			sortByYear(horseListTemp);
		}

		medicationHorseChosenAdapter.updateList(horseListTemp);
	}

	/**
	 * Horses with no location, or an empty location string, go last; the rest compare by barn,
	 * then stall, then field.
	 */
	private void sortByStall(List<Horse> list)
	{
		list.sort((lhs, rhs) -> {
			HorseLocation loc1 = lhs.getHorseLocation();
			HorseLocation loc2 = rhs.getHorseLocation();

			if (loc1 == null && loc2 == null)
			{
				return 0;
			} else if ((loc1 == null || loc1.asString(false).length() == 0) &&
					(loc2 == null || loc2.asString(false).length() == 0)) {
				return 0;
			} else if (loc1 == null || loc1.asString(false).length() == 0) {
				return 1;
			} else if (loc2 == null || loc2.asString(false).length() == 0) {
				return -1;
			}

			int result = HorseLocation.compareLocation(loc1.getBarn(), loc2.getBarn());
			if (result == 0)
			{
				result = HorseLocation.compareLocation(loc1.getStall(), loc2.getStall());
			}
			if (result == 0)
			{
				result = HorseLocation.compareLocation(loc1.getField(), loc2.getField());
			}

			return result;
		});
	}

	/**
	 * Horses with a dam come first, ordered by plain string comparison; those with empty dams
	 * compare as equal.
	 */
	private void sortByDam(List<Horse> list)
	{
		list.sort((lhs, rhs) -> {
			String dam1 = lhs.getDam();
			String dam2 = rhs.getDam();

			if (dam1.length() > 0 && dam2.length() > 0) {
				return dam1.compareTo(dam2);
			} else if (dam1.length() > 0) {
				return -1;
			} else if (dam2.length() > 0) {
				return 1;
			} else {
				return dam1.compareTo(dam2);
			}
		});
	}

	/**
	 * Newest year first, so 2020 sorts before 2018.
	 */
	private void sortByYear(List<Horse> list)
	{
		list.sort((lhs, rhs) -> {
			int year1 = lhs.getYear();
			int year2 = rhs.getYear();

			if (year1 == year2)
			{
				return 0;
			} else if (year1 < year2) {
				return 1;
			} else {
				return -1;
			}
		});
	}

	/**
	 * Always resets the old button's background. It then highlights the new button and returns
	 * true, unless the new button is the same one, which stays deselected and returns false.
	 */
	private boolean setSelectedButton(View oldButton, View newButton)
	{
		if (oldButton != null)
			oldButton.setBackgroundResource(R.drawable.repro_rounded_list_buttons_bg);
		if (oldButton == newButton)
			return false;
		newButton.setBackgroundResource(R.drawable.repro_rounded_grey_list_selected_button_bg);
		return true;
	}
}
