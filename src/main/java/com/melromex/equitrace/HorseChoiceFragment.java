/*
 * Shows the horses held in HorseDB as a pickable list and narrows it with an age group, a sex
 * group, a sort group and a free-text search. Every filter change or selection calls
 * checkForMatches, which clears matchingHorses and refills it from HorseDB, leaving out horses
 * already chosen. matchingHorses is the adapter's backing list, so the refill shows once the
 * adapter is notified. Chosen horses go into the list given through setHorseArrayList and are
 * mirrored in selectedHorseSet. setParent and setHorseArrayList must be called before any
 * selection is made or the done and add-all buttons are used, because those paths use both fields.
 */
package com.melromex.equitrace;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class HorseChoiceFragment extends Fragment {

	/**
	 * Receives showConfirmation when the user finishes choosing.
	 */
	private HorseListSelectionActivity parent;
	/**
	 * The highlighted button in the age, sex and sort groups; null means no filter or sort for
	 * that group. checkForMatches compares these by identity with the views it finds by id.
	 */
	private Button selectedFilter, selectedFilter2, selectedSort;
	/**
	 * Mirrors selectedHorses so that membership checks are quick; it keeps chosen horses out of
	 * the matches and stops add-all from adding a horse twice.
	 */
	private Set<Horse> selectedHorseSet;
	private ArrayList<Horse> selectedHorses, matchingHorses;
	private static final int HORSE_FIELD = 8;
	private HorseListAdapter horseListAdapter;
	private ListView horseListView;
	private UserDetails userDetails;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = getActivity().getLayoutInflater().inflate(R.layout.select_horse_fragment, container, false);

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// Reset whenever the view is created, so no group refers to a button from an earlier
		// layout.
		selectedFilter = selectedFilter2 = selectedSort = null;
		selectedHorseSet = new HashSet<Horse>();

		userDetails = UserDetails.getInstance();

		// Shared by the four age buttons. Tapping the highlighted button clears the filter, and
		// tapping another button moves the highlight; the list is then filtered again.
		View.OnClickListener ageFilterOCL = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(setSelectedButton(selectedFilter, (Button)v)) {
					selectedFilter = (Button)v;
				} else {
					selectedFilter = null;
				}
				checkForMatches();
			}

		};

		v.findViewById(R.id.foals).setOnClickListener(ageFilterOCL);
		v.findViewById(R.id.yearlings).setOnClickListener(ageFilterOCL);
		v.findViewById(R.id.twoyolds).setOnClickListener(ageFilterOCL);
		v.findViewById(R.id.threeyolds).setOnClickListener(ageFilterOCL);
		


		// Works like the age listener, but for the sex buttons.
		View.OnClickListener sexFilterOCL = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(setSelectedButton(selectedFilter2, (Button)v)) {
					selectedFilter2 = (Button)v;
				} else {
					selectedFilter2 = null;
				}
				checkForMatches();
			}

		};

		v.findViewById(R.id.males).setOnClickListener(sexFilterOCL);
		v.findViewById(R.id.geldings).setOnClickListener(sexFilterOCL);
		v.findViewById(R.id.females).setOnClickListener(sexFilterOCL);


		// Works like the age listener, but picks the sort order.
		View.OnClickListener sortFilterOCL = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(setSelectedButton(selectedSort, (Button)v)) {
					selectedSort = (Button)v;
				} else {
					selectedSort = null;
				}
				checkForMatches();
			}

		};

		v.findViewById(R.id.name).setOnClickListener(sortFilterOCL);
		v.findViewById(R.id.dam).setOnClickListener(sortFilterOCL);
		v.findViewById(R.id.year).setOnClickListener(sortFilterOCL);


		HorseDB horseDB = HorseDB.getInstance();
		ArrayList<Horse> matchingHorseArrayList = new ArrayList<Horse>(horseDB.getHorsesSet());
		HorseDrugDB horseDrugDB = HorseDrugDB.getInstance();
		// Locations for the user's farm are loaded before the per-horse lookup by microchip.
		horseDrugDB.loadHorseLocationsForFarm(userDetails.getFarmCode());
		// Each horse gets its current location as text, or an empty string when none is found; the
		// search in checkForMatches reads this value.
		for (Horse horse : matchingHorseArrayList) {
			HorseLocation location = horseDrugDB.getCurrentHorseLocation(horse.getMicrochip());
			if (location != null) {
				horse.setLocation(location != null ? location.asString(false) : "");
			} else {
				horse.setLocation(location != null ? location.asString(false) : "");
			}
		}
		// This instance is the adapter's data; checkForMatches clears and refills it and never
		// replaces it.
		matchingHorses = new ArrayList<Horse>(matchingHorseArrayList);

		horseListAdapter = new HorseListAdapter(getActivity(), HORSE_FIELD, matchingHorses, this);

		horseListView = (ListView)v.findViewById(R.id.horseList);
		horseListView.setAdapter(horseListAdapter);

		v.findViewById(R.id.add_horse_done).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				parent.showConfirmation();
			}
			
		});
		
		v.findViewById(R.id.add_all_horses).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				HorseDB.getInstance();
				// Appends every listed horse not yet chosen, in the current filtered and sorted
				// order.
				for (Horse horse : matchingHorses) {
					if(selectedHorseSet.contains(horse)){
						// Skip this one
						continue;
					}
					selectedHorses.add(horse);
					selectedHorseSet.add(horse);
				}
				parent.showConfirmation();
			}
			
		});

		EditText horseSearchBox = (EditText)v.findViewById(R.id.horseSearchBox);
		horseSearchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filters again on every keystroke.
				checkForMatches();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});

		horseSearchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				( (LinearLayout) getView().findViewById(R.id.buttons) ).setVisibility(!hasFocus ? View.VISIBLE : View.GONE);
			}
			
		});
		
		horseSearchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				  // Done hides the keyboard and clears focus, which brings the buttons back
				  // through the focus listener; returning false lets the default handling run as
				  // well.
				  if (actionId == EditorInfo.IME_ACTION_DONE) {
					  clearSearchFocus();
					  return false;
				  }
				return false;
			}
		});
		
		return v;
	}
	
	public void clearSearchFocus() {
		final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		View currentlyFocusedView = getActivity().getCurrentFocus();
		// Returns without doing anything when nothing has focus.
		if(currentlyFocusedView == null)
			return;
		imm.hideSoftInputFromWindow(currentlyFocusedView.getWindowToken(), 0);
		
		( (EditText) getView().findViewById(R.id.horseSearchBox) ).clearFocus();
	}

	/**
	 * Records the choice, filters again so the horse leaves the list, and shows the done button.
	 */
	public void addHorse(Horse horse) {
		selectedHorses.add(horse);
		selectedHorseSet.add(horse);
		checkForMatches();
		getView().findViewById(R.id.add_horse_done).setVisibility(View.VISIBLE);
	}

	/**
	 * For each horse in HorseDB: skips it if chosen, applies the age band, then the sex filter,
	 * then the search text; the survivors are sorted if a sort button is highlighted.
	 */
	private void checkForMatches() {
		HorseDB horseDB = HorseDB.getInstance();
       	Horse[] horses = horseDB.getHorseArray();
		
		View v = getView();
		
		matchingHorses.clear();
		String filterText = ( (EditText) v.findViewById(R.id.horseSearchBox) ).getText().toString();
		for(Horse horse : horses) {

			// check if this horse has already been selected
			if(selectedHorseSet.contains(horse)) {
				continue;
			}

			double horseAge = horse.getAge();
			int sexAsInt = horse.getSexAsInt();

			// Filter by age
			if(v.findViewById(R.id.foals) == selectedFilter) {
				if(horseAge >= 1)
					continue;
			} else if(v.findViewById(R.id.yearlings) == selectedFilter) {
				if(horseAge < 1 || horseAge >= 2)
					continue;
			} else if(v.findViewById(R.id.twoyolds) == selectedFilter) {
				if(horseAge < 2 || horseAge >= 3)
					continue;
			} else if(v.findViewById(R.id.threeyolds) == selectedFilter) {
				if(horseAge < 3)
					continue;
			}

			// Filter by sex
			if(v.findViewById(R.id.males) == selectedFilter2) {
				if(sexAsInt != 1)
					continue;
			} else if(v.findViewById(R.id.geldings) == selectedFilter2) {
				if(sexAsInt != 3)
					continue;
			} else if(v.findViewById(R.id.females) == selectedFilter2) {
				if(sexAsInt != 2)
					continue;
			}
			
			// An empty search keeps every horse that passed the button filters.
			if (filterText.length() == 0) {
				matchingHorses.add(horse);
				continue;
			} 
			
			// Name, sire, dam, location and brand are checked in that order for a case-insensitive
			// substring, so "star" matches the name "Lone Star". The continue after a hit adds
			// each horse at most once.
			if (horse.getName().length() > 0 && horse.getName().length() >= filterText.length() &&
				horse.getName().length() > 0 &&	horse.getName().toLowerCase().contains(filterText.toLowerCase())) {
				matchingHorses.add(horse);
				continue;
			} 
			if (horse.getSire().length() > 0 && horse.getSire().length() >= filterText.length() &&
					horse.getSire().length() > 0 &&	horse.getSire().toLowerCase().contains(filterText.toLowerCase())) {
				matchingHorses.add(horse);
				continue;
			}

			if (horse.getDam().length() > 0 && horse.getDam().length() >= filterText.length() &&
					horse.getDam().length() > 0 &&	horse.getDam().toLowerCase().contains(filterText.toLowerCase())) {
				matchingHorses.add(horse);
				continue;
			}
			if (horse.getLocation().length() > 0 && horse.getLocation().length() >= filterText.length() &&
					horse.getLocation().length() > 0 &&	horse.getLocation().toLowerCase().contains(filterText.toLowerCase())) {
				matchingHorses.add(horse);
				continue;
			}
			if (horse.getBrand().length() > 0 && horse.getBrand().length() >= filterText.length() &&
					horse.getBrand().length() > 0 &&	horse.getBrand().toLowerCase().contains(filterText.toLowerCase())) {
				matchingHorses.add(horse);
			}
			
		}
		
		
		// Only one sort button can be highlighted, so at most one of these sorts runs.
		if (v.findViewById(R.id.name) == selectedSort) { 
			matchingHorses.sort(new Comparator<Horse>() {

				@Override
				public int compare(Horse h1, Horse h2) {
					return h1.getName().compareToIgnoreCase(h2.getName());
				}
				
			});
			 
		}

		if (v.findViewById(R.id.dam) == selectedSort) {
			matchingHorses.sort(new Comparator<Horse>() {

				@Override
				public int compare(Horse h1, Horse h2) {
					// Horses with an empty dam sort after all others; for dams "" and "Bella",
					// "Bella" comes first.
					if (h1.getDam().length() == 0 && h2.getDam().length() == 0)
						return 0;
					if (h2.getDam().length() == 0)
						return -1;
					if (h1.getDam().length() == 0)
						return 1;
					return h1.getDam().compareToIgnoreCase(h2.getDam());
				}
				
			});
		}

		if (v.findViewById(R.id.year) == selectedSort) {
			matchingHorses.sort(new Comparator<Horse>() {

				@Override 
				public int compare(Horse h1, Horse h2) {
					// Sorts by year, earliest first.
					return h1.getYear() - h2.getYear();
				}
				
			});
		}
		
		horseListAdapter.notifyDataSetChanged();
	}

	public void setParent(HorseListSelectionActivity parent) {
		this.parent = parent;
	}

	/**
	 * Keeps the caller's list, not a copy, so horses added here can be seen by the caller.
	 */
	public void setHorseArrayList(ArrayList<Horse> selectedHorses) {
		this.selectedHorses = selectedHorses;
	}

	/* returns true if there is a changed selectedView or false if selectedView has been unselected */
	private boolean setSelectedButton(View currentlySelectedView, View newSelectedView) {

		if(currentlySelectedView != null) {
			currentlySelectedView.setBackgroundResource(R.drawable.border);
		}

		if(currentlySelectedView == newSelectedView) { // if tapped for the second time on the same button then unspecify it
			return false;
		} else {
			newSelectedView.setBackgroundResource(R.drawable.border_selected);
			return true;
		}
	}
}
