/*
 * Backs the ovary "other" tab, which has two independent Possible/Regressing toggles, a group of
 * six finding buttons and a free-text field. Two of the six, ovulation and corpus luteum, are
 * CyclicOutlineButtons capped at two presses, and their press counts are read separately.
 * onCreateView builds the views, and setupTerms relabels them from TermsDB. updateScreen pushes a
 * saved Ovary into the widgets, and the public getters read the widgets back. Every getter and
 * setter first checks that its view exists, so calls made before onCreateView return defaults or
 * do nothing.
 */
package com.melromex.equitrace.repro.horses_to_check.edit.ovary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.CyclicOutlineButton;
import com.melromex.equitrace.repro.ToggleButtonGroup;
import com.melromex.equitrace.repro.terms.TermsDB;

import java.util.ArrayList;

public class OtherTabFragment extends Fragment {

	private ToggleButtonGroup toggleButtonGroup;
	/**
	 * These two toggles stay outside the group, so each can be checked regardless of the selected
	 * finding.
	 */
	private ToggleButton btnPossible;
	private ToggleButton btnRegressing;

	/**
	 * Kept as fields, unlike the other group buttons, because their press counts are read after
	 * creation.
	 */
	private CyclicOutlineButton ovulationButton;
	private CyclicOutlineButton corpusLuteumButton;

	private TermsDB termsDB;

	private EditText otherText;

	public OtherTabFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_other_tab, container, false);

		this.termsDB = TermsDB.getInstance();

		this.btnPossible = (ToggleButton) rootView.findViewById(R.id.button_possible);
		this.btnRegressing = (ToggleButton) rootView.findViewById(R.id.button_regressing);

		// The order of additions matters. setSelectedOther picks buttons by position: hemorrhagic
		// 0, anovulatory 1, ovulation 2, corpus hemorrhagicum 3, corpus luteum 4, old corpus
		// luteum 5. Reordering these lines without updating that method would select the wrong
		// button.
		ArrayList<Button> buttonList = new ArrayList<Button>();
		buttonList.add((Button) rootView.findViewById(R.id.button_hemorrhagic));
		buttonList.add((Button) rootView.findViewById(R.id.button_anovulatory));

		this.ovulationButton = (CyclicOutlineButton) rootView.findViewById(R.id.button_ovulation);
		this.ovulationButton.setKeepOnSameLine(true);
		// Caps the press count at 2, so getOvulationSelectedCount is expected to stay between 0
		// and 2.
		this.ovulationButton.setMaxPressedCount(2);
		buttonList.add(ovulationButton);

		buttonList.add((Button) rootView.findViewById(R.id.button_corpus_hemorrhagicum));

		this.corpusLuteumButton = (CyclicOutlineButton) rootView.findViewById(R.id.button_corpus_luteum);
		this.corpusLuteumButton.setKeepOnSameLine(true);
		this.corpusLuteumButton.setMaxPressedCount(2);
		buttonList.add(corpusLuteumButton);

		buttonList.add((Button) rootView.findViewById(R.id.button_old_c_luteum));

		this.toggleButtonGroup = new ToggleButtonGroup(buttonList);

		this.otherText = (EditText) rootView.findViewById(R.id.other_ovary_text);

		setupTerms(rootView);
		return rootView;
	}

	/**
	 * Uses the fields set in onCreateView, so it must run after them. Each toggle gets the same
	 * term for its text, its checked text and its unchecked text, so its label does not change
	 * when it is toggled.
	 */
	public void setupTerms(View rootView) {
		this.btnPossible.setText(termsDB.getTerm("Repro U/S", "Possible"));
		this.btnPossible.setTextOn(termsDB.getTerm("Repro U/S", "Possible"));
		this.btnPossible.setTextOff(termsDB.getTerm("Repro U/S", "Possible"));

		this.btnRegressing.setText(termsDB.getTerm("Repro U/S", "Regressing"));
		this.btnRegressing.setTextOn(termsDB.getTerm("Repro U/S", "Regressing"));
		this.btnRegressing.setTextOff(termsDB.getTerm("Repro U/S", "Regressing"));

		Button buttonHemorrhagic = (Button) rootView.findViewById(R.id.button_hemorrhagic);
		Button buttonAnovulatory = (Button) rootView.findViewById(R.id.button_anovulatory);
		Button buttonOvulation = (Button) rootView.findViewById(R.id.button_ovulation);
		Button buttonCorpusHemorrhagicum = (Button) rootView.findViewById(R.id.button_corpus_hemorrhagicum);
		Button buttonCorpusLuteum = (Button) rootView.findViewById(R.id.button_corpus_luteum);
		Button buttonOldCLuteum = (Button) rootView.findViewById(R.id.button_old_c_luteum);

		buttonHemorrhagic.setText(termsDB.getTerm("Repro U/S", "Hemorrhagic"));
		buttonAnovulatory.setText(termsDB.getTerm("Repro U/S", "Anovulatory"));
		buttonOvulation.setText(termsDB.getTerm("Repro U/S", "Ovulation"));
		buttonCorpusHemorrhagicum.setText(termsDB.getTerm("Repro U/S", "Corpus Hemorrhagicum"));
		buttonCorpusLuteum.setText(termsDB.getTerm("Repro U/S", "Corpus Luteum"));
		buttonOldCLuteum.setText(termsDB.getTerm("Repro U/S", "Old Corpus Luteum"));

	}

	/**
	 * Same mapping as the consistency tab: the selected id is compared with each of the six button
	 * ids. No match, or no group yet, gives NOT_SET.
	 */
	public Follicle.Other getSelectedOther() {
		if (this.toggleButtonGroup == null)
			return Follicle.Other.NOT_SET;

		if (this.toggleButtonGroup.getSelected() == R.id.button_hemorrhagic) {
			return Follicle.Other.HEMORRHAGIC;
		}
		if (this.toggleButtonGroup.getSelected() == R.id.button_anovulatory) {
			return Follicle.Other.ANOVULATORY;
		}
		if (this.toggleButtonGroup.getSelected() == R.id.button_ovulation) {
			return Follicle.Other.OVULATION;
		}
		if (this.toggleButtonGroup.getSelected() == R.id.button_corpus_hemorrhagicum) {
			return Follicle.Other.CORPUS_HEMORRHAGICUM;
		}
		if (this.toggleButtonGroup.getSelected() == R.id.button_corpus_luteum) {
			return Follicle.Other.CORPUS_LUTEUM;
		}
		if (this.toggleButtonGroup.getSelected() == R.id.button_old_c_luteum) {
			return Follicle.Other.OLD_C_LUTEUM;
		}

		return Follicle.Other.NOT_SET;
	}

	/**
	 * Returns 0 before the view exists; otherwise it returns the button's own press count.
	 */
	public int getOvulationSelectedCount() {
		if (this.ovulationButton == null)
			return 0;
		return ovulationButton.getPressedCount();
	}

	public int getCorpusLuteumSelectedCount() {
		if (this.corpusLuteumButton == null)
			return 0;
		return corpusLuteumButton.getPressedCount();
	}

	/**
	 * Dereferences ovary immediately, so it needs a non-null Ovary. It sets the two toggles, the
	 * selected finding and the text, but not the two press counts.
	 */
	public void updateScreen(Ovary ovary) {
		setPossible(ovary.isPossible());
		setRegressing(ovary.isRegressing());
		setSelectedOther(ovary.getOther());
		setOtherText(ovary.getOtherText());
	}

	/**
	 * Maps each value to the button's position in buttonList. NOT_SET, and a null value, which
	 * matches no branch, both clear the selection rather than leave an earlier one.
	 */
	private void setSelectedOther(Follicle.Other value) {
		if (this.toggleButtonGroup == null)
			return;

		if (value == Follicle.Other.HEMORRHAGIC) {
			this.toggleButtonGroup.setSelected(0);
		} else {
			if (value == Follicle.Other.ANOVULATORY) {
				this.toggleButtonGroup.setSelected(1);
			} else {
				if (value == Follicle.Other.OVULATION) {
					this.toggleButtonGroup.setSelected(2);
				} else {
					if (value == Follicle.Other.CORPUS_HEMORRHAGICUM) {
						this.toggleButtonGroup.setSelected(3);
					} else {
						if (value == Follicle.Other.CORPUS_LUTEUM) {
							this.toggleButtonGroup.setSelected(4);
						} else {
							if (value == Follicle.Other.OLD_C_LUTEUM) {
								this.toggleButtonGroup.setSelected(5);
							} else {
								this.toggleButtonGroup.clearSelected();
							}
						}
					}
				}
			}
		}
	}

	public boolean getPossible() {
		if (this.btnPossible == null)
			return false;
		return this.btnPossible.isChecked();
	}

	private void setPossible(boolean value) {
		if (this.btnPossible == null)
			return;
		this.btnPossible.setChecked(value);
	}

	public boolean getRegressing() {
		if (this.btnRegressing == null)
			return false;
		return this.btnRegressing.isChecked();
	}

	private void setRegressing(boolean value) {
		if (this.btnRegressing == null)
			return;
		this.btnRegressing.setChecked(value);
	}

	/**
	 * Never returns null: a missing view or an empty field gives "".
	 */
	public String getOtherText() {
		if (this.otherText == null)
			return "";
		if (this.otherText.length() > 0) {
			return this.otherText.getText().toString();
		} else
			return "";
	}

	/**
	 * A null text is written as "" so that the field is cleared instead of keeping whatever it
	 * showed before.
	 */
	private void setOtherText(String text) {
		if (this.otherText == null)
			return;
		if (text == null)
			this.otherText.setText("");
		else
			this.otherText.setText(text);
	}

}
