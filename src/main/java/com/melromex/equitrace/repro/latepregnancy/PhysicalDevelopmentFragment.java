/*
 * Builds the physical development page: three segmented choices (udder development, wax, vulva
 * relaxing) and a comments box, with button labels taken from TermsDB. A Caslicks button opens
 * either a stitching sheet or an open-Caslicks sheet, depending on whether the mare is currently
 * stitched, and next() from the sheet interface advances the pager. generateNote turns the
 * selections into one comma-separated line, appends each sheet's note on its own line and records
 * the result as an HFM entry under the PHYSICAL key. The hosting activity reads getStitched and
 * getCaslicksOpened when it saves.
 */
package com.melromex.equitrace.repro.latepregnancy;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.HfmEntry;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.SegmentedGroup;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.caslicks.CaslicksFragment;
import com.melromex.equitrace.repro.caslicks.CaslicksFragmentInterface;
import com.melromex.equitrace.repro.caslicks.OpenCaslicksBottomSheetFragment;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.terms.TermsDB;

import java.util.Calendar;

public class PhysicalDevelopmentFragment extends Fragment implements CaslicksFragmentInterface{


	private static final String PHYSICAL = "Physical";
	private static final String TERM_SCREEN = "Physical Development";
	private final ViewPager2 viewPager2;
	private SegmentedGroup segmentedUdderDevelopment;
	private SegmentedGroup segmentedWaxPresent;
	private SegmentedGroup segmentedVulvaRelaxing;
	private EditText editTextComments;

	private final DateTimeUtils dateTimeUtils;
	private Button caslicksButton;
	private CaslicksFragment caslicksFragment;
	private OpenCaslicksBottomSheetFragment openCaslicksFragment;
	private MareData mareData;

	@SuppressWarnings("unused") //required by Android for automatically created fragments
	public PhysicalDevelopmentFragment() {
		viewPager2 = null;
		dateTimeUtils = null;
	}

	PhysicalDevelopmentFragment(FragmentActivity activity, ViewPager2 viewPager2, MareData mareData) {
		this.viewPager2 = viewPager2;
		this.dateTimeUtils = new DateTimeUtils(activity);
		this.mareData = mareData;
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState
	) {
		View view = inflater.inflate(R.layout.fragment_physical_development, container, false);

		SegmentedGroup udderSegmentedGroup = view.findViewById(R.id.segmented_udder_development);
		segmentedUdderDevelopment = udderSegmentedGroup;
		segmentedWaxPresent = view.findViewById(R.id.segmented_wax_present);
		segmentedVulvaRelaxing = view.findViewById(R.id.segmented_vulva_relaxing);

		editTextComments = view.findViewById(R.id.physical_development_notes);

		Button buttonRecheck = view.findViewById(R.id.recheck);
		// Jumps to page index 1 regardless of the current page.
		buttonRecheck.setOnClickListener(v -> viewPager2.setCurrentItem(1));

		caslicksButton = view.findViewById(R.id.btn_udder_vulva_caslicks);
		// The label is chosen once when the view is built, while showPopup checks isStitched()
		// again on each click.
		caslicksButton.setText(mareData.isStitched() ? R.string.openCaslicks : R.string.caslicks);
		caslicksButton.setOnClickListener(v -> showPopup());

		setupTerms(view);
		return view;
	}

	/**
	 * Labels are looked up in TermsDB under the "Physical Development" screen by English keys;
	 * generateNote looks up the same keys, with an extra true argument, for the note text.
	 */
	public void setupTerms(View view) {
		TermsDB termsDB = TermsDB.getInstance();
		RadioButton udderDevTerm1 = view.findViewById(R.id.udder_development_good);
		RadioButton udderDevTerm2 = view.findViewById(R.id.udder_development_some);
		RadioButton udderDevTerm3 = view.findViewById(R.id.udder_development_none);
		RadioButton waxTerm1 = view.findViewById(R.id.button_morning_only);
		RadioButton waxTerm2 = view.findViewById(R.id.button_all_the_time);
		RadioButton waxTerm3 = view.findViewById(R.id.button_no_wax);
		udderDevTerm1.setText(termsDB.getTerm(TERM_SCREEN, "Good"));
		udderDevTerm2.setText(termsDB.getTerm(TERM_SCREEN, "Some"));
		udderDevTerm3.setText(termsDB.getTerm(TERM_SCREEN, "None"));
		waxTerm1.setText(termsDB.getTerm(TERM_SCREEN, "Morning Only"));
		waxTerm2.setText(termsDB.getTerm(TERM_SCREEN, "All the time"));
		waxTerm3.setText(termsDB.getTerm(TERM_SCREEN, "No"));
	}

	public String generateNote() {
		StringBuilder note = new StringBuilder();

		TermsDB termsDB = TermsDB.getInstance();

		// At most one branch per group adds text, and a group with nothing checked adds nothing.
		// The udder "none" button is written with the "No" term, while its label uses "None".
		if (segmentedUdderDevelopment.getCheckedRadioButtonId() == R.id.udder_development_good) {
			note.append(termsDB.getTerm(TERM_SCREEN, "Good", true)).append(" ")
					.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.udder_development));
			note.append(",");
		} else if (segmentedUdderDevelopment.getCheckedRadioButtonId() == R.id.udder_development_some) {
			note.append(termsDB.getTerm(TERM_SCREEN, "Some", true)).append(" ")
					.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.udder_development));
			note.append(",");
		} else if (segmentedUdderDevelopment.getCheckedRadioButtonId() == R.id.udder_development_none) {
			note.append(termsDB.getTerm(TERM_SCREEN, "No", true)).append(" ")
					.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.udder_development));
			note.append(",");
		}

		// Each wax choice fills a different localised template with its lower-cased term, and a
		// leading space is added only when earlier text exists.
		if (segmentedWaxPresent.getCheckedRadioButtonId() == R.id.button_morning_only) {
			note.append(note.length()>0?" ":"");
			note.append(String.format(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.wax_in_the_s),
					termsDB.getTerm(TERM_SCREEN, "Morning Only", true).toLowerCase()));
			note.append(",");
		} else if (segmentedWaxPresent.getCheckedRadioButtonId() == R.id.button_all_the_time) {
			note.append(note.length()>0?" ":"");
			note.append(String.format(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.wax_present_s),
					termsDB.getTerm(TERM_SCREEN, "All the time", true).toLowerCase()));
			note.append(",");
		} else if (segmentedWaxPresent.getCheckedRadioButtonId() == R.id.button_no_wax) {
			note.append(note.length()>0?" ":"");
			note.append(String.format(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.s_wax),
					termsDB.getTerm(TERM_SCREEN, "No", true).toLowerCase()));
			note.append(",");
		}

		if (segmentedVulvaRelaxing.getCheckedRadioButtonId() == R.id.nutton_vulva_relaxing_yes) {
			note.append(note.length()>0?" ":"");
			note.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.vulva_relaxed));
			note.append(",");
		} else if (segmentedVulvaRelaxing.getCheckedRadioButtonId() == R.id.nutton_vulva_relaxing_no) {
			note.append(note.length()>0?" ":"");
			note.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.vulva_not_relaxed));
			note.append(",");
		}

		if (editTextComments.getText().length() > 0) {
			note.append(note.length()>0?" ":"");
			note.append(editTextComments.getText().toString());
		}

		// Every section ends in a comma, so only the final one needs removing. For example, good
		// udder, morning wax, relaxed vulva and no comments give "<good udder>, <wax>, <relaxed>,"
		// which becomes "<good udder>, <wax>, <relaxed>".
		if(note.toString().endsWith(",")){
			note.setLength(note.length()-1);
		}

		// The newline is added before checking the Caslicks note, so a non-empty note ends in "\n"
		// even when both sheet notes are empty. The second check then sees that newline and adds
		// no other. An empty note stays empty.
		note.append(note.length()>0 && note.lastIndexOf("\n") != note.length()-1?"\n":"");
		note.append(getCaslicksNote().length()>0 ? getCaslicksNote() : "");

		note.append(note.length()>0 && note.lastIndexOf("\n")!=note.length()-1?"\n":"");
		note.append(getOpenCaslicksNote().length()>0 ? getOpenCaslicksNote() : "");

		// Each call adds an HFM entry stamped in seconds under PHYSICAL. The stored comment is
		// trimmed, while the returned note keeps its trailing newline.
		HfmEntry hfmEntry = mareData.createHFMEntryForProcedure(getActivity(), MareData.HFMProcedure.HFM_PHYSICAL,
				UserDetails.getInstance().getName(), Calendar.getInstance().getTimeInMillis() / 1000,
				null, UserDetails.getInstance());
		hfmEntry.setOverrideName("Physical Development Check");
		hfmEntry.setComment(note.toString().trim());
		mareData.addHfmEntry(hfmEntry, PHYSICAL);

		return note.toString();
	}

	private void showPopup() {
		// Stitched mares get the open-Caslicks sheet and others get the stitching sheet, based on
		// the state at click time.
		if(mareData.isStitched()) {
			showOpenCaslicks();
		} else {
			showCaslicks();
		}
	}

    public void showCaslicks() {
        // A new sheet replaces the previous one on each click, so getStitched and the Caslicks
        // note reflect only the latest sheet.
        caslicksFragment = new CaslicksFragment(mareData, this, getActivity());
        caslicksFragment.show(getChildFragmentManager(), CaslicksFragment.TAG);
    }

    public void showOpenCaslicks() {
        // The open-Caslicks sheet is created once and reused, so its fields persist across being
        // closed and reopened.
        if(openCaslicksFragment == null) {
            openCaslicksFragment = new OpenCaslicksBottomSheetFragment(mareData, this);
        }
        openCaslicksFragment.show(getChildFragmentManager(), OpenCaslicksBottomSheetFragment.TAG);
    }

	@Override
	public void next() {
		// Moves the pager one page forward from the current page.
		viewPager2.setCurrentItem(viewPager2.getCurrentItem() + 1);
	}


	private String getCaslicksNote(){
		if(caslicksFragment == null){
			return "";
		}
		return caslicksFragment.generateNote();
	}

	public boolean getStitched(){
		// Returns false until the stitching sheet has been shown; the activity uses this to decide
		// whether to store a new stitched time.
		if(caslicksFragment == null){
			return false;
		}
		return caslicksFragment.getStitched();
	}

	private String getOpenCaslicksNote(){
		if(openCaslicksFragment == null){
			return "";
		}
		return openCaslicksFragment.getNote();
	}

	public boolean getCaslicksOpened(){
		// Returns false until the open-Caslicks sheet exists. When it is true and nothing was
		// stitched, the activity resets the stitched value to 0.
		if(openCaslicksFragment == null){
			return false;
		}
		return openCaslicksFragment.getOpened();
	}

    /**
     * Passes activity results on to the open Caslicks sheet, if it has been created.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(openCaslicksFragment != null){
            openCaslicksFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
