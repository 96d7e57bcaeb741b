/*
 * Lets the user choose which sections of a horse's ID screen are hidden, and keeps those choices
 * as hide flags on the shared UserDetails singleton. onCreate inflates the layout, looks up the
 * views, removes the trainer and owners rows, sets each yes/no group from its stored flag, and
 * only then attaches listeners that write changes back. In each group the "no" button means hide =
 * true and "yes" means hide = false. The trainer and owners groups are hidden and are never given
 * a selection or a listener.
 */
package com.melromex.equitrace;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class HorseIdSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before setSegmentedGroups, because findViewById finds
        // nothing until the views exist.
        setContentView(R.layout.activity_horse_id_settings);
        setSegmentedGroups();
        showHideSegmentedGroups();
        // Groups are set from the stored flags before any listener is attached, so these check()
        // calls do not write the same values straight back into UserDetails.
        updateSegmentedGroups();
        setOnClickListeners();
    }

    private SegmentedGroupYesNo birthDateSegmentedGroup;
    private SegmentedGroupYesNo pedigreeSegmentedGroup;
    private TextView trainerTextView;
    private SegmentedGroupYesNo trainerSegmentedGroup;
    private TextView ownersTextView;
    private SegmentedGroupYesNo ownersSegmentedGroup;
    private SegmentedGroupYesNo temperatureSegmentedGroup;
    private SegmentedGroupYesNo notesSegmentedGroup;
    private SegmentedGroupYesNo treatmentsForThisSegmentedGroup;
    private SegmentedGroupYesNo weightsForThisSegmentedGroup;
    private SegmentedGroupYesNo documentsForThisSegmentedGroup;
    private SegmentedGroupYesNo allScansForThisSegmentedGroup;
    private SegmentedGroupYesNo competitionRulesForThisSegmentedGroup;
    private SegmentedGroupYesNo editDetailsForThisSegmentedGroup;
    private SegmentedGroupYesNo reproductiveDataSegmentedGroup;

    /**
     * Every flag this screen reads or writes goes through this one shared instance, so other code
     * that calls getInstance sees a change as soon as a listener sets it.
     */
    private UserDetails userDetails = UserDetails.getInstance();

    /**
     * Must run after setContentView. The trainer and owners text views and groups are looked up
     * only so that showHideSegmentedGroups can remove them.
     */
    private void setSegmentedGroups() {
        birthDateSegmentedGroup = findViewById(R.id.birth_date_colour_sex_segmented_group);
        pedigreeSegmentedGroup = findViewById(R.id.pedigree_segmented_group);
        trainerTextView = findViewById(R.id.trainer_text_view);
        trainerSegmentedGroup = findViewById(R.id.trainer_segmented_group);
        ownersTextView = findViewById(R.id.owners_text_view);
        ownersSegmentedGroup = findViewById(R.id.owners_segmented_group);
        temperatureSegmentedGroup = findViewById(R.id.temperature_segmented_group);
        notesSegmentedGroup = findViewById(R.id.notes_segmented_group);
        treatmentsForThisSegmentedGroup = findViewById(R.id.treatments_for_this_horse_segmented_group);
        weightsForThisSegmentedGroup = findViewById(R.id.weights_segmented_group);
        documentsForThisSegmentedGroup = findViewById(R.id.documents_segmented_group);
        allScansForThisSegmentedGroup = findViewById(R.id.all_scans_segmented_group);
        competitionRulesForThisSegmentedGroup = findViewById(R.id.competition_rules_segmented_group);
        editDetailsForThisSegmentedGroup = findViewById(R.id.edit_details_segmented_group);
        reproductiveDataSegmentedGroup = findViewById(R.id.reproductive_data_segmented_group);
    }

    /**
     * GONE takes these rows out of the layout so they leave no blank space, unlike INVISIBLE.
     * Nothing else in this class touches these four views.
     */
    private void showHideSegmentedGroups() {
        trainerTextView.setVisibility(View.GONE);
        trainerSegmentedGroup.setVisibility(View.GONE);
        ownersTextView.setVisibility(View.GONE);
        ownersSegmentedGroup.setVisibility(View.GONE);
    }

    /**
     * Each stored hide flag picks that group's "no" button when true and its "yes" button
     * otherwise. For example, isHorseIdHideNotes() returning true checks notes_no, and false
     * checks notes_yes.
     */
    private void updateSegmentedGroups() {
        birthDateSegmentedGroup.check((userDetails.isHorseIdHideBirth() ? R.id.birth_date_no : R.id.birth_date_yes));
        pedigreeSegmentedGroup.check((userDetails.isHorseIdHidePedigree() ? R.id.pedigree_no : R.id.pedigree_yes));
        temperatureSegmentedGroup.check((userDetails.isHorseIdHideTemperature() ? R.id.temperature_no : R.id.temperature_yes));
        notesSegmentedGroup.check((userDetails.isHorseIdHideNotes() ? R.id.notes_no : R.id.notes_yes));
        treatmentsForThisSegmentedGroup.check((userDetails.isHorseIdHideTreatments() ? R.id.treatments_for_this_horse_no : R.id.treatments_for_this_horse_yes));
        weightsForThisSegmentedGroup.check((userDetails.isHorseIdHideWeights() ? R.id.weights_no : R.id.weights_yes));
        documentsForThisSegmentedGroup.check((userDetails.isHorseIdHideDocuments() ? R.id.documents_no : R.id.documents_yes));
        allScansForThisSegmentedGroup.check((userDetails.isHorseIdHideAllScans() ? R.id.all_scans_no : R.id.all_scans_yes));
        competitionRulesForThisSegmentedGroup.check((userDetails.isHorseIdHideCompetition() ? R.id.competition_rules_no : R.id.competition_rules_yes));
        editDetailsForThisSegmentedGroup.check((userDetails.isHorseIdHideEditDetails() ? R.id.edit_details_no : R.id.edit_details_yes));
        reproductiveDataSegmentedGroup.check((userDetails.isHorseIdHideRepro() ? R.id.reproductive_data_no : R.id.reproductive_data_yes));
    }

    /**
     * Each listener stores hide = (new checked id == that group's no id). Any other id therefore
     * stores false, including -1, which RadioGroup reports when the selection is cleared.
     */
    private void setOnClickListeners() {
        birthDateSegmentedGroup.setOnCheckedChangeListener((radioGroup, id) -> {
            userDetails.setHorseIdHideBirth(id == R.id.birth_date_no);
        });
        pedigreeSegmentedGroup.setOnCheckedChangeListener((radioGroup, id) -> {
            userDetails.setHorseIdHidePedigree(id == R.id.pedigree_no);
        });
        temperatureSegmentedGroup.setOnCheckedChangeListener((radioGroup, id) -> {
            userDetails.setHorseIdHideTemperature(id == R.id.temperature_no);
        });
        notesSegmentedGroup.setOnCheckedChangeListener((radioGroup, id) -> {
            userDetails.setHorseIdHideNotes(id == R.id.notes_no);
        });
        treatmentsForThisSegmentedGroup.setOnCheckedChangeListener((radioGroup, id) -> {
            userDetails.setHorseIdHideTreatments(id == R.id.treatments_for_this_horse_no);
        });
        weightsForThisSegmentedGroup.setOnCheckedChangeListener((radioGroup, id) -> {
            userDetails.setHorseIdHideWeights(id == R.id.weights_no);
        });
        documentsForThisSegmentedGroup.setOnCheckedChangeListener((radioGroup, id) -> {
            userDetails.setHorseIdHideDocuments(id == R.id.documents_no);
        });
        allScansForThisSegmentedGroup.setOnCheckedChangeListener((radioGroup, id) -> {
            userDetails.setHorseIdHideAllScans(id == R.id.all_scans_no);
        });
        competitionRulesForThisSegmentedGroup.setOnCheckedChangeListener((radioGroup, id) -> {
            userDetails.setHorseIdHideCompetition(id == R.id.competition_rules_no);
        });
        editDetailsForThisSegmentedGroup.setOnCheckedChangeListener((radioGroup, id) -> {
            userDetails.setHorseIdHideEditDetails(id == R.id.edit_details_no);
        });
        reproductiveDataSegmentedGroup.setOnCheckedChangeListener((radioGroup, id) -> {
            userDetails.setHorseIdHideRepro(id == R.id.reproductive_data_no);
        });
    }

}
