/*
 * A toggle records whether the Caslicks was opened, and an embedded AddDrugFragment collects
 * treatments. generateNote merges both into one note and updates the mare's HFM entries as it does
 * so. The host activity decides which button shows: under OpenCaslicksActivity one moves the
 * parent pager to page 1, and elsewhere a done button hands the note and the opened flag to the
 * callback. Without a callback, a non-cancelable vet popup may open once the view exists, and it
 * writes the chosen name to mareData.
 */
package com.melromex.equitrace.repro.latepregnancy;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.melromex.equitrace.AddDrugFragment;
import com.melromex.equitrace.HfmEntry;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.caslicks.OpenCaslicksFragmentInterface;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.vet_popup.VetPopup;

import java.util.Calendar;

public class OpenCaslicksFragment extends Fragment {

	/**
	 * The same key is used to add and to clear the opened entry, so both calls must share this
	 * constant.
	 */
	private static final String CALISKSOPENED = "CalisksOpened";
	private final ViewPager2 parentViewPager2;
	private OpenCaslicksFragmentInterface callback;
	private ToggleButton toggleButtonOpened;
	private Button navButton;
	private Button doneButton;
	private boolean opened;
	private AddDrugFragment addDrugFragment;
	private VetPopup vetPopup;
	private MareData mareData;

	/**
	 * Leaves the pager and callback null and mareData unset; the three-argument constructor
	 * supplies them.
	 */
	public OpenCaslicksFragment(){
		super();
		parentViewPager2 = null;
		callback = null;
	}

	public OpenCaslicksFragment(ViewPager2 parentViewPager2, OpenCaslicksFragmentInterface callback, MareData mareData) {
		this.parentViewPager2 = parentViewPager2;
		this.callback = callback;
		this.mareData = mareData;
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState
	) {
		View view = inflater.inflate(R.layout.fragment_open_caslicks, container, false);

		navButton = view.findViewById(R.id.recheck);
		doneButton = view.findViewById(R.id.done);
		// This is an exact class comparison, so a subclass of OpenCaslicksActivity would get the
		// done button instead of the navigation button.
		if(requireActivity().getClass() == OpenCaslicksActivity.class){
			navButton.setVisibility(View.VISIBLE);
			doneButton.setVisibility(View.GONE);
		}else {
			navButton.setVisibility(View.GONE);
			doneButton.setVisibility(View.VISIBLE);
		}
		navButton.setOnClickListener(v->{
			navButtonPressed();
		});
		doneButton.setOnClickListener(v->{
			doneButtonPressed();
		});

		// A restored drug fragment is reused; otherwise a new one is attached. generateNote reads
		// its treatment note, so it must run after this.
		addDrugFragment = (AddDrugFragment) getChildFragmentManager().findFragmentById(R.id.add_drug_fragment);
		if (addDrugFragment == null) {
			addDrugFragment = new AddDrugFragment(true, mareData);
			getChildFragmentManager().beginTransaction().setReorderingAllowed(true)
					.add(R.id.add_drug_fragment, addDrugFragment, null).commit();
		}

		toggleButtonOpened = view.findViewById(R.id.toggle_open_caslicks_opened);
		toggleButtonOpened.setOnClickListener(v->{
			setOpenedTS();
		});

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		openPreviousVetsDialog();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded to the embedded drug fragment once it exists.
		if(addDrugFragment != null){
			addDrugFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void navButtonPressed(){
		parentViewPager2.setCurrentItem(1);
	}

	private void doneButtonPressed(){
		// generateNote runs here, so pressing done updates mareData's HFM entries before the
		// callback receives the note.
		callback.save(generateNote(), opened);
	}

	private void setOpenedTS(){
		this.opened = toggleButtonOpened.isChecked();
	}

    public boolean getOpened() {
        return opened;
    }

	public String generateNote() {
		StringBuilder note= new StringBuilder();
		// When checked, this adds the opened text, a comma and an HFM entry stamped in seconds.
		// When unchecked, it clears that key's entry, so repeated calls keep mareData in line with
		// the toggle.
		if(toggleButtonOpened.isChecked()){
			note.append(getActivity().getString(R.string.caslicks_opened));
			note.append(",");

			HfmEntry hfmEntry = mareData.createHFMEntryForProcedure(getActivity(), MareData.HFMProcedure.HFM_OPEN_CASLICKS,
					UserDetails.getInstance().getName(), Calendar.getInstance().getTimeInMillis() / 1000,
					null, UserDetails.getInstance());
			mareData.addHfmEntry(hfmEntry, CALISKSOPENED);
		}else{
			mareData.clearHfmEntryForKey(CALISKSOPENED);
		}
		// Treatment text is preceded by a space only when something comes before it. Opened "X"
		// with treatment "Y" gives "X, Y", while "X," alone loses its trailing comma below.
		if(addDrugFragment.getTreatmentNote().length() > 0){
			note.append(note.length()>0?" ":"");
			note.append(addDrugFragment.getTreatmentNote());
		}
		note.trimToSize();
		if(note.toString().endsWith(",")){
			note.setLength(note.length()-1);
		}
		return note.toString();
	}

	public void openPreviousVetsDialog(){
		// Runs only when no callback is set; with a callback, the vet is never asked for here.
		if(callback == null){
			// ask for the vet unless one is already set and not required per exam
			if(UserDetails.getInstance().isAddVetToExam() || !mareData.hasVetName()){
				vetPopup = new VetPopup(getActivity(), vetName -> {
					mareData.setVetName(vetName);
					vetPopup.dismiss();
				});
				vetPopup.setCancelable(false);
				// The popup's attributes are copied and widened to full width, then applied after
				// show() so they act on the displayed window.
				WindowManager.LayoutParams lWindowParams = new WindowManager.LayoutParams();
				lWindowParams.copyFrom(vetPopup.getWindow().getAttributes());
				lWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
				lWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
				vetPopup.show();
				vetPopup.getWindow().setAttributes(lWindowParams);
			}
		}
	}
}
