/*
 * Backs a tab with five consistency buttons and a free-text field. onCreateView inflates the
 * layout and hands the buttons to a ToggleButtonGroup, whose selected id getSelectedConsistency
 * later maps to a Follicle.Consistency value. It then relabels the buttons from TermsDB. Before
 * onCreateView has run, both getters fall back to CONSISTENCY_NOT_SET and an empty string instead
 * of touching views.
 */
package com.melromex.equitrace.repro.horses_to_check.edit.ovary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.ToggleButtonGroup;
import com.melromex.equitrace.repro.terms.TermsDB;

import java.util.ArrayList;

public class ConsistencyTabFragment extends Fragment {

	private ToggleButtonGroup toggleButtonGroup;

	private TermsDB termsDB;

	private EditText consistencyText;

	public ConsistencyTabFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_consistency_tab, container, false);

		// Must be assigned before setupTerms is called at the end of this method, because
		// setupTerms reads every label through termsDB.
		this.termsDB = TermsDB.getInstance();

		ArrayList<Button> buttonList = new ArrayList<Button>();
		buttonList.add((Button) rootView.findViewById(R.id.button_firm));
		buttonList.add((Button) rootView.findViewById(R.id.button_soft));
		buttonList.add((Button) rootView.findViewById(R.id.button_very_soft));
		buttonList.add((Button) rootView.findViewById(R.id.button_tender));
		buttonList.add((Button) rootView.findViewById(R.id.button_painful));

		// The group is the only record of which button is selected; getSelectedConsistency reads
		// from it and nothing else.
		this.toggleButtonGroup = new ToggleButtonGroup(buttonList);

		this.consistencyText = (EditText) rootView.findViewById(R.id.consistency_text);

		setupTerms(rootView);
		return rootView;
	}

	/**
	 * Looks each button up again by id and replaces its layout text with the term stored under the
	 * "Repro U/S" category, so TermsDB decides what the user reads on each button.
	 */
	public void setupTerms(View rootView) {

		Button buttonFirm = (Button) rootView.findViewById(R.id.button_firm);
		Button buttonSoft = (Button) rootView.findViewById(R.id.button_soft);
		Button buttonVerySoft = (Button) rootView.findViewById(R.id.button_very_soft);
		Button buttonTender = (Button) rootView.findViewById(R.id.button_tender);
		Button buttonPainful = (Button) rootView.findViewById(R.id.button_painful);

		buttonFirm.setText(termsDB.getTerm("Repro U/S", "Firm"));
		buttonSoft.setText(termsDB.getTerm("Repro U/S", "Soft"));
		buttonVerySoft.setText(termsDB.getTerm("Repro U/S", "Very Soft"));
		buttonTender.setText(termsDB.getTerm("Repro U/S", "Tender"));
		buttonPainful.setText(termsDB.getTerm("Repro U/S", "Painful"));

	}

	/**
	 * Compares the group's selected id against each button id in turn, for example button_soft
	 * yields SOFT. An id that matches none of the five, such as when nothing is selected, and a
	 * group not yet built both give CONSISTENCY_NOT_SET.
	 */
	public Follicle.Consistency getSelectedConsistency() {
		if (this.toggleButtonGroup == null)
			return Follicle.Consistency.CONSISTENCY_NOT_SET;

		if (this.toggleButtonGroup.getSelected() == R.id.button_firm) {
			return Follicle.Consistency.FIRM;
		}
		if (this.toggleButtonGroup.getSelected() == R.id.button_soft) {
			return Follicle.Consistency.SOFT;
		}
		if (this.toggleButtonGroup.getSelected() == R.id.button_very_soft) {
			return Follicle.Consistency.VERY_SOFT;
		}
		if (this.toggleButtonGroup.getSelected() == R.id.button_tender) {
			return Follicle.Consistency.TENDER;
		}
		if (this.toggleButtonGroup.getSelected() == R.id.button_painful) {
			return Follicle.Consistency.PAINFUL;
		}
		return Follicle.Consistency.CONSISTENCY_NOT_SET;
	}

	/**
	 * Never returns null: a missing view and an empty field both give "", otherwise the field's
	 * current text is returned unchanged.
	 */
	public String getConsistencyText() {
		if (this.consistencyText == null)
			return "";
		if (this.consistencyText.length() > 0) {
			return this.consistencyText.getText().toString();
		} else
			return "";
	}

}
