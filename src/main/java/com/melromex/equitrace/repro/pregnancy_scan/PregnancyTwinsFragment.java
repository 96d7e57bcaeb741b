/*
 * A single ViewPager2 page for recording twin embryos on a pregnancy scan, with two photo slots,
 * two free-text descriptions, and a squeeze and an inject toggle for each embryo. onCreateView
 * reads mareData and viewPager2, which only the two-argument constructor sets. Photo slots are
 * seeded from mareData and changed through a bottom sheet that reports back via photoUpdated,
 * which refreshes the slot icons. generateNote reads the current widgets to build a localized
 * summary and, as a side effect, adds or clears the squeeze and inject HFM entries on mareData.
 * generateBreedingLabel builds a shorter label from the toggles alone.
 */
package com.melromex.equitrace.repro.pregnancy_scan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.melromex.equitrace.HfmEntry;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.pregnancy_scan.pregnancy_photos.PregnancyPhotoBottomSheet;

import java.util.ArrayList;
import java.util.Calendar;

public class PregnancyTwinsFragment extends Fragment implements
		PregnancyPhotosInterface {

	/**
	 * Keys under which generateNote stores or clears the squeeze and inject HFM entries on
	 * mareData.
	 */
	public final static String SQUEEZE = "Squeeze";
	public final static String INJECT = "Inject";

	private MareData mareData;

	private ViewPager2 viewPager2;

	private ImageView imageViewFirstPicture;
	private EditText editTextFirstDescription;

	private ImageView imageViewSecondPicture;
	private EditText editTextSecondDescription;

	private ToggleButton toggleButtonSqueezeOne;
	private ToggleButton toggleButtonInjectOne;
	private ToggleButton toggleButtonSqueezeTwo;
	private ToggleButton toggleButtonInjectTwo;

	/**
	 * Index 0 is the first embryo's photo and index 1 the second's, with null meaning no photo;
	 * the same list object is handed to the bottom sheet and returned by getFoetalPhotos.
	 */
	private ArrayList<FoetalPhoto> foetalPhotos = new ArrayList<>();

	public PregnancyTwinsFragment() { }

	/**
	 * Sets the pager and mare record that initFoetalPhotos, the treatments button and generateNote
	 * dereference; the public no-argument constructor leaves both null.
	 */
	PregnancyTwinsFragment(ViewPager2 vp, MareData mareData) {
		viewPager2 = vp;
		this.mareData = mareData;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_twins , container,
				false);

		// Must run before updateUI, which reads indices 0 and 1 of foetalPhotos.
		initFoetalPhotos();

		imageViewFirstPicture = (ImageView) rootView.findViewById(R.id.twins_picture_first);
		imageViewFirstPicture.setOnClickListener(v -> openPregnancyPhotos(0));
		editTextFirstDescription = (EditText) rootView.findViewById(R.id.edittext_twins_description_first);

		imageViewSecondPicture = (ImageView) rootView.findViewById(R.id.twins_picture_second);
		imageViewSecondPicture.setOnClickListener(v -> openPregnancyPhotos(1));
		editTextSecondDescription = (EditText) rootView.findViewById(R.id.edittext_twins_description_second);

		toggleButtonSqueezeOne = rootView.findViewById(R.id.button_squeeze_one);
		toggleButtonSqueezeOne.setOnClickListener(v -> buttonPressed(v.getId()));

		toggleButtonInjectOne = rootView.findViewById(R.id.button_inject_one);
		toggleButtonInjectOne.setOnClickListener(v -> buttonPressed(v.getId()));

		toggleButtonSqueezeTwo = rootView.findViewById(R.id.button_squeeze_two);
		toggleButtonSqueezeTwo.setOnClickListener(v -> buttonPressed(v.getId()));

		toggleButtonInjectTwo = rootView.findViewById(R.id.button_inject_two);
		toggleButtonInjectTwo.setOnClickListener(v -> buttonPressed(v.getId()));

		rootView.findViewById(R.id.button_twins_treatments).setOnClickListener(
				v -> viewPager2.setCurrentItem(viewPager2.getCurrentItem() + 1));

		updateUI();

		return rootView;
	}

	/**
	 * Two nulls are appended first so that set(0) and set(1) are valid even when mareData has
	 * fewer photos. Only non-null photos at mareData indices 0 and 1 are copied, and anything
	 * beyond index 1 is ignored; for example, a mareData list of [null, p] gives [null, p].
	 */
	private void initFoetalPhotos() {
		foetalPhotos.add(null);
		foetalPhotos.add(null);

		if (mareData.getFoetalPhotos() != null) {
			if (mareData.getFoetalPhotos().size() > 0) {
				if (mareData.getFoetalPhotos().get(0) != null) {
					foetalPhotos.set(0, mareData.getFoetalPhotos().get(0));
				}

				if (mareData.getFoetalPhotos().size() > 1) {
					if (mareData.getFoetalPhotos().get(1) != null) {
						foetalPhotos.set(1, mareData.getFoetalPhotos().get(1));
					}
				}
			}
		}
	}

	public ArrayList<FoetalPhoto> getFoetalPhotos() {
		return foetalPhotos;
	}

	/**
	 * The click listener runs after the ToggleButton has already flipped, so setChecked(false)
	 * undoes the press. This keeps toggles on for at most one embryo at a time: pressing either
	 * toggle of embryo one while either toggle of embryo two is checked turns the pressed one back
	 * off, and the reverse. Both toggles of the same embryo may be on together.
	 */
	public void buttonPressed(int id) {
		if (id == R.id.button_squeeze_one)
			if (toggleButtonSqueezeTwo.isChecked() || toggleButtonInjectTwo.isChecked())
				toggleButtonSqueezeOne.setChecked(false);

		if (id == R.id.button_inject_one)
			if (toggleButtonSqueezeTwo.isChecked() || toggleButtonInjectTwo.isChecked())
				toggleButtonInjectOne.setChecked(false);

		if (id == R.id.button_squeeze_two)
			if (toggleButtonSqueezeOne.isChecked() || toggleButtonInjectOne.isChecked())
				toggleButtonSqueezeTwo.setChecked(false);

		if (id == R.id.button_inject_two)
			if (toggleButtonSqueezeOne.isChecked() || toggleButtonInjectOne.isChecked())
				toggleButtonInjectTwo.setChecked(false);
	}

	/**
	 * Passes the shared photo list, the tapped slot index and this fragment as the callback, so
	 * edits return through photoUpdated.
	 */
	private void openPregnancyPhotos(int index) {
		PregnancyPhotoBottomSheet bottomSheetDialog =
				new PregnancyPhotoBottomSheet(getActivity(), mareData, foetalPhotos, index, this, 2);
		bottomSheetDialog.show(getChildFragmentManager(), PregnancyPhotoBottomSheet.TAG);
	}

	/**
	 * Writes an embryo block only when that embryo has a description or a checked toggle, and adds
	 * a separating space only after an earlier block. For example, a first description "left horn"
	 * with squeeze one checked gives the embryo_x text formatted with 1, then " left horn", the
	 * squeezed text and ";".
	 */
	public String generateNote() {
		StringBuilder summary = new StringBuilder();

		StringBuilder embryoNote = new StringBuilder();

		if (editTextFirstDescription.length() > 0 ||
				toggleButtonSqueezeOne.isChecked() ||
				toggleButtonInjectOne.isChecked()) {

			summary.append(String.format(
					LanguageUtils.getFarmLocalisedString(getActivity(), R.string.embryo_x), 1));

			if (editTextFirstDescription.length() > 0) {
				summary.append(" ")
						.append(editTextFirstDescription.getText().toString());
			}

			if (toggleButtonSqueezeOne.isChecked()) {
				summary.append(" ")
						.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.squeezed));
			}

			if (toggleButtonInjectOne.isChecked()) {
				summary.append(" ")
						.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.injected));
			}

			summary.append(";");
		}

		if (editTextSecondDescription.length() > 0 ||
				toggleButtonSqueezeTwo.isChecked() ||
				toggleButtonInjectTwo.isChecked()) {

			summary.append(summary.length() > 0 ? " " : "")
					.append(String.format(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.embryo_x), 2));

			if (editTextSecondDescription.length() > 0) {
				summary.append(" ")
						.append(editTextSecondDescription.getText().toString());
			}

			if (toggleButtonSqueezeTwo.isChecked()) {
				summary.append(" ")
						.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.squeezed));
			}

			if (toggleButtonInjectTwo.isChecked()) {
				summary.append(" ")
						.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.injected));
			}

			summary.append(";");
		}

		// The squeeze comment uses fixed English text rather than localized strings, and it
		// includes an embryo's description even when only the other embryo is squeezed. For
		// example, a first description "small" with squeeze two checked gives "Embryo 1 small;
		// Embryo 2 Squeezed".
		if (toggleButtonSqueezeOne.isChecked() || toggleButtonSqueezeTwo.isChecked()) {
			HfmEntry hfmEntry = mareData.createHFMEntryForProcedure(getActivity(),
					MareData.HFMProcedure.HFM_SQUEEZE_TWIN,
					UserDetails.getInstance().getName(), Calendar.getInstance().getTimeInMillis() / 1000,
					null, UserDetails.getInstance());

			if (editTextFirstDescription.length() > 0 ||
					toggleButtonSqueezeOne.isChecked()) {

				embryoNote = new StringBuilder("Embryo 1");
				if (editTextFirstDescription.length() > 0) {
					embryoNote.append(" ");
					embryoNote.append(editTextFirstDescription.getText().toString());
				}

				embryoNote.append(toggleButtonSqueezeOne.isChecked() ? " Squeezed" : "");
			}

			if (embryoNote.length() > 0) {
				embryoNote.append(";");
			}

			if (editTextSecondDescription.length() > 0 ||
					toggleButtonSqueezeTwo.isChecked()) {
				embryoNote.append(embryoNote.length() > 0 ? " " : "")
						.append("Embryo 2");

				if (editTextSecondDescription.length() > 0) {
					embryoNote.append(" ")
							.append(editTextSecondDescription.getText().toString());
				}

				embryoNote.append(toggleButtonSqueezeTwo.isChecked() ? " Squeezed" : "");
			}

			// remove trailing semicolon
			if (embryoNote.length() > 0 && embryoNote.lastIndexOf(";") == (embryoNote.length() -1)) {
				embryoNote.setLength(embryoNote.length() - 1);
			}

			hfmEntry.setComment(embryoNote.toString().trim());

			mareData.addHfmEntry(hfmEntry, SQUEEZE);
		} else {
			// With neither squeeze toggle checked, the entry kept under SQUEEZE is cleared, so
			// repeated calls track the current toggle state.
			mareData.clearHfmEntryForKey(SQUEEZE);
		}

		if (toggleButtonInjectOne.isChecked() || toggleButtonInjectTwo.isChecked()) {
			HfmEntry hfmEntry = mareData.createHFMEntryForProcedure(getActivity(),
					MareData.HFMProcedure.HFM_INJECT_TWIN,
					UserDetails.getInstance().getName(), Calendar.getInstance().getTimeInMillis() / 1000,
					null, UserDetails.getInstance());

			// Resetting is required because embryoNote still holds the squeeze text; if the Embryo
			// 1 branch below were skipped, that text would otherwise leak into the inject comment.
			embryoNote = new StringBuilder();

			if (editTextFirstDescription.length() > 0 ||
					toggleButtonInjectOne.isChecked()) {

				embryoNote = new StringBuilder("Embryo 1");
				if (editTextFirstDescription.length() > 0) {
					embryoNote.append(" ");
					embryoNote.append(editTextFirstDescription.getText().toString());
				}

				embryoNote.append(toggleButtonInjectOne.isChecked() ? " Injected" : "");
			}

			if (embryoNote.length() > 0) {
				embryoNote.append(";");
			}

			if (editTextSecondDescription.length() > 0 ||
					toggleButtonInjectTwo.isChecked()) {

				embryoNote.append(embryoNote.length() > 0 ? " " : "")
						.append("Embryo 2");

				if (editTextSecondDescription.length() > 0) {
					embryoNote.append(" ")
							.append(editTextSecondDescription.getText().toString());
				}

				embryoNote.append(toggleButtonInjectTwo.isChecked() ? " Injected" : "");
			}

			// remove trailing semicolon
			if (embryoNote.length() > 0 && embryoNote.lastIndexOf(";") == (embryoNote.length() -1)) {
				embryoNote.setLength(embryoNote.length() - 1);
			}

			hfmEntry.setComment(embryoNote.toString().trim());

			mareData.addHfmEntry(hfmEntry, INJECT);
		} else {
			// With neither inject toggle checked, the entry kept under INJECT is cleared.
			mareData.clearHfmEntryForKey(INJECT);
		}

		return summary.toString();
	}

	/**
	 * Reads only the toggles, ignoring descriptions, and uses getString rather than the
	 * farm-localized lookup. Embryo numbers within a group are joined by "," with no space, and
	 * groups are joined by ", ". For example, squeeze one with inject one checked gives "#1 " plus
	 * the squeezed text, then ", #1 " plus the injected text.
	 */
	public String generateBreedingLabel() {
		StringBuilder mainBuilder = new StringBuilder();

		ArrayList<String> embryoArray = new ArrayList<String>();

		if (toggleButtonSqueezeOne.isChecked()) {
			embryoArray.add("#1");
		}

		if (toggleButtonSqueezeTwo.isChecked()) {
			embryoArray.add("#2");
		}

		if (embryoArray.size() > 0) {
			mainBuilder.append(String.join(",", embryoArray));
			mainBuilder.append(" ").append(getString(R.string.squeezed));
		}

		// The list is reused for the inject group, so it is cleared first to stop squeezed embryo
		// numbers being counted as injected.
		embryoArray.clear();

		if (toggleButtonInjectOne.isChecked()) {
			embryoArray.add("#1");
		}

		if (toggleButtonInjectTwo.isChecked()) {
			embryoArray.add("#2");
		}

		if (embryoArray.size() > 0) {
			if (mainBuilder.length() > 0) {
				mainBuilder.append(", ");
			}

			mainBuilder.append(String.join(",", embryoArray));
			mainBuilder.append(" ").append(getString(R.string.injected));
		}

		return mainBuilder.toString();
	}

	/**
	 * Shows the camera icon for a slot that is null or has an empty image path, and the photo icon
	 * otherwise.
	 */
	private void updateUI() {
		imageViewFirstPicture.setImageResource(foetalPhotos.get(0) == null || foetalPhotos.get(0).getImagePath().equals("")
				? R.drawable.ic_baseline_photo_camera_24 : R.drawable.ic_baseline_photo_24);

		imageViewSecondPicture.setImageResource(foetalPhotos.get(1) == null || foetalPhotos.get(1).getImagePath().equals("")
				? R.drawable.ic_baseline_photo_camera_24 : R.drawable.ic_baseline_photo_24);
	}

	/**
	 * Called by the bottom sheet; index must be 0 or 1, because ArrayList.set throws for an index
	 * outside the list. The new photo replaces the slot in the shared list before the icons are
	 * redrawn.
	 */
	@Override
	public void photoUpdated(FoetalPhoto photo, int index) {
		foetalPhotos.set(index, photo);
		updateUI();
	}
}
