/*
 * Builds the form page for uterine fluid: a 0–4 grade with an optional "+", a measurement in mm, a
 * location group, an echogenicity group and a free-text comment. Location and echogenicity button
 * labels are looked up in TermsDB under the "Repro U/S" screen key when the view is created.
 * generateNote reads only the views, writes nothing to MareData, and joins the parts into one
 * ";"-terminated line. Its null checks make it return "" if called before onCreateView.
 */
package com.melromex.equitrace.repro.horses_to_check.edit.uterus_cervix;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.ToggleButtonGroup;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.terms.TermsDB;

import java.util.ArrayList;

public class UterineFluidFragment extends Fragment {
	/**
	 * Screen key used for every TermsDB lookup, both for the button labels and for the note text.
	 */
	private static String TERM_SCREEN = "Repro U/S";

	private MareData mareData;

	// Uterine Fluid
	private ToggleButton ufPlusButton;
	/**
	 * Holds the user's last plus choice so it is restored when a grade is picked again after
	 * deselection.
	 */
	private boolean ufPlusChecked;
	private ToggleButtonGroup uterineFluidToggleButtonGroup;
	private TextView uterineFluidTextView;

	// Location
	private ToggleButtonGroup locationToggleButtonGroup;

	// Echogenicity
	private ToggleButtonGroup echogenicityToggleButtonGroup;

	// Uterine Fluid Comment TextView
	private TextView textView;

	public UterineFluidFragment(MareData mareData) {
		this.mareData = mareData;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public UterineFluidFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_uterine_fluid, container, false);

		// Uterine Fluid Toggle Buttons
		ufPlusButton = (ToggleButton) view.findViewById(R.id.ufPlus);
		// The plus toggle stays disabled until a fluid grade is selected.
		ufPlusButton.setEnabled(false);
		ArrayList<Button> uftButtons = new ArrayList<>();
		uftButtons.add((Button) view.findViewById(R.id.ufZero));
		uftButtons.add((Button) view.findViewById(R.id.ufOne));
		uftButtons.add((Button) view.findViewById(R.id.ufTwo));
		uftButtons.add((Button) view.findViewById(R.id.ufThree));
		uftButtons.add((Button) view.findViewById(R.id.ufFour));
		uterineFluidToggleButtonGroup = new ToggleButtonGroup(uftButtons);
		uterineFluidToggleButtonGroup.setCallback(selected -> {
			// Despite its name, this updates the fluid plus button.
			updateUterineEdemaPlusButton();
		});
		// Uterine Fluid Text View
		uterineFluidTextView = (TextView) view.findViewById(R.id.uterineFluidTextView);

		// Location Toggle Buttons
		ArrayList<Button> locationButtons = new ArrayList<>();
		locationButtons.add((Button) view.findViewById(R.id.ufLocationHorn));
		locationButtons.add((Button) view.findViewById(R.id.ufLocationBody));
		locationButtons.add((Button) view.findViewById(R.id.ufLocationBifurcation));
		locationButtons.add((Button) view.findViewById(R.id.ufLocationCervix));
		// The location and echogenicity groups have no callbacks. generateNote reads their
		// selections when the note is built.
		locationToggleButtonGroup = new ToggleButtonGroup(locationButtons);

		// Echogenicity Toggle Buttons
		ArrayList<Button> echogenicityButtons = new ArrayList<>();
		echogenicityButtons.add((Button) view.findViewById(R.id.ufEchoHypoechoic));
		echogenicityButtons.add((Button) view.findViewById(R.id.ufEchoModerate));
		echogenicityButtons.add((Button) view.findViewById(R.id.ufEchoHyperechoic));
		echogenicityToggleButtonGroup = new ToggleButtonGroup(echogenicityButtons);

		// Uterine Fluid Comment
		textView = (TextView) view.findViewById(R.id.uterineFluidCommentTextView);

		// Replaces the layout's labels with terms from TermsDB, so the buttons show the same
		// wording the note uses.
		setupTerms(view);

		return view;
	}

	private void updateUterineEdemaPlusButton() {
		// The listener is detached while the state is set in code, so forcing plus off on
		// deselection does not clear ufPlusChecked.
		ufPlusButton.setOnCheckedChangeListener(null);
		ufPlusButton.setChecked(uterineFluidToggleButtonGroup.getSelected() != -1 && ufPlusChecked);
		ufPlusButton.setEnabled(uterineFluidToggleButtonGroup.getSelected() != -1);
		ufPlusButton.setOnCheckedChangeListener(getUfPlusCheckChangeListener());
	}

	private CompoundButton.OnCheckedChangeListener getUfPlusCheckChangeListener() {
		return (buttonView, isChecked) -> ufPlusChecked = isChecked;
	}

	/**
	 * Finds the location and echogenicity buttons again by id and sets their labels with the
	 * two-argument getTerm.
	 */
	@SuppressLint("SetTextI18n")
	public void setupTerms(View view) {
		// Get the Terms DB.
		TermsDB termsDB = TermsDB.getInstance();

		Button horn = (Button) view.findViewById(R.id.ufLocationHorn);
		Button body = (Button) view.findViewById(R.id.ufLocationBody);
		Button bifurcation = (Button) view.findViewById(R.id.ufLocationBifurcation);
		Button cervix = (Button) view.findViewById(R.id.ufLocationCervix);
		
		Button hypoechoic = (Button) view.findViewById(R.id.ufEchoHypoechoic);
		Button moderate = (Button) view.findViewById(R.id.ufEchoModerate);
		Button hyperechoic = (Button) view.findViewById(R.id.ufEchoHyperechoic);
		
		horn.setText(termsDB.getTerm(TERM_SCREEN,"Horn"));
		body.setText(termsDB.getTerm(TERM_SCREEN,"Body"));
		bifurcation.setText(termsDB.getTerm(TERM_SCREEN,"Bifurcation"));
		cervix.setText(termsDB.getTerm(TERM_SCREEN,"Cervix"));

		hypoechoic.setText(termsDB.getTerm(TERM_SCREEN,"Hypoechoic"));
		moderate.setText(termsDB.getTerm(TERM_SCREEN,"Moderate"));
		hyperechoic.setText(termsDB.getTerm(TERM_SCREEN,"Hyperechoic"));
	}

	/**
	 * The note is made of an optional header, grade or mm text, location, echogenicity and
	 * comment, joined by " - ". For example, grade 1 with the horn location, in abbreviated form,
	 * gives "fluid 1 - " followed by the lowercase abbreviated horn term and ";".
	 */
	public String generateNote(boolean abbreviated) {
		StringBuilder stringBuilder = new StringBuilder();
		// Get the Terms DB.
		TermsDB termsDB = TermsDB.getInstance();

		int ufResource = (uterineFluidToggleButtonGroup == null) ? -1 : uterineFluidToggleButtonGroup.getSelected();
		boolean ufTextViewText = (uterineFluidTextView == null) ? false : uterineFluidTextView.getText().toString().length() > 0;
		int loResource = (uterineFluidToggleButtonGroup == null) ? -1 : locationToggleButtonGroup.getSelected();
		int ecResource = (echogenicityToggleButtonGroup == null) ? -1 : echogenicityToggleButtonGroup.getSelected();
		boolean textViewText = (textView != null) ? textView.getText().toString().length() > 0 : false;

		// The header is written only if at least one part has content. This means later separators
		// always follow existing text.
		if (ufResource != -1 || ufTextViewText || loResource != -1 || ecResource != -1 || textViewText) {
			stringBuilder.append((abbreviated) ? "fluid" : "Uterine Fluid");

		}
		// Uterine Fluid
		if (ufResource != -1 || ufTextViewText) {
			// When no grade is selected, the default branch uses the measurement: text "12" gives
			// " - 12mm". When a grade is selected, the measurement text is left out.
			switch (ufResource) {
				default:
					stringBuilder.append((uterineFluidTextView.getText().toString().length() > 0 ? " - " + uterineFluidTextView.getText().toString() + "mm" : ""));
					break;
				case R.id.ufZero:
					stringBuilder.append(" 0");
					break;
				case R.id.ufOne:
					stringBuilder.append(" 1");
					break;
				case R.id.ufTwo:
					stringBuilder.append(" 2");
					break;
				case R.id.ufThree:
					stringBuilder.append(" 3");
					break;
				case R.id.ufFour:
					stringBuilder.append(" 4");
					break;
			}
			if (ufPlusButton.isChecked()) {
				stringBuilder.append("+");
			}
		}
		// Uterine Fluid Location
		if (loResource != -1) {
			stringBuilder.append((stringBuilder.length() > 0) ? " - " : "");
			String location;
			switch (loResource) {
				case R.id.ufLocationHorn:
					location = termsDB.getTerm(TERM_SCREEN,"Horn", abbreviated).toLowerCase();
					break;
				case R.id.ufLocationBody:
					location = termsDB.getTerm(TERM_SCREEN,"Body", abbreviated).toLowerCase();
					break;
				case R.id.ufLocationBifurcation:
					location = termsDB.getTerm(TERM_SCREEN,"Bifurcation", abbreviated).toLowerCase();
					break;
				case R.id.ufLocationCervix:
					location = termsDB.getTerm(TERM_SCREEN,"Cervix", abbreviated).toLowerCase();
					break;
				default:
					location = "";
					break;
			}
			// The full form wraps the location in the in_location string format. The abbreviated
			// form uses the bare term.
			stringBuilder.append((!abbreviated) ? String.format(getString(R.string.in_location), location) : location);
		}

		// Uterine Fluid Echogenicity
		if(ecResource != -1){
			stringBuilder.append((stringBuilder.length() > 0) ? " - " : "");
            switch (ecResource){
				case R.id.ufEchoHypoechoic:
					// Echogenicity always uses the abbreviated term, whatever the abbreviated flag
					// says.
					stringBuilder.append (termsDB.getTerm(TERM_SCREEN,"Hypoechoic", true).toLowerCase());
					break;
				case R.id.ufEchoModerate:
					stringBuilder.append (termsDB.getTerm(TERM_SCREEN,"Moderate", true).toLowerCase());
					break;
				case R.id.ufEchoHyperechoic:
					stringBuilder.append (termsDB.getTerm(TERM_SCREEN,"Hyperechoic", true).toLowerCase());
					break;
			}

		}

		if(textViewText) {
			stringBuilder.append((stringBuilder.length() > 0) ? " - " : "");
			stringBuilder.append(textView.getText().toString());
		}

		// The ";" is added only when something was written, so an untouched form yields "".
		stringBuilder.append((stringBuilder.length() > 0) ? ";" : "");
		return stringBuilder.toString();
	}
}
