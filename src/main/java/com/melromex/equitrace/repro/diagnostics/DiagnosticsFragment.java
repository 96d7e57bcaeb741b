/*
 * Presents a bottom sheet of toggle buttons and two autocomplete text fields for recording
 * diagnostic procedures on a mare. When the done button is pressed, and again when the fragment is
 * destroyed, generateNote reads each control in a fixed order and builds a comma-separated note.
 * For each control's key it either adds an HfmEntry to the shared MareData or clears that key's
 * entry. The note is sent to the DiagnosticsFragmentInterface callback. Both text fields suggest
 * from one list of recent texts, kept in default SharedPreferences under a single key.
 */
package com.melromex.equitrace.repro.diagnostics;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.melromex.equitrace.HfmEntry;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.terms.TermsDB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Holds a reference to each control so generateNote can read its state after onCreateView has run;
 * every view field below is assigned there.
 */
public class DiagnosticsFragment extends BottomSheetDialogFragment {

    public static String TAG = "DiagnosticsFragmentDialog";
    private DiagnosticsFragmentInterface callback;
    private ToggleButton btnCemSwab;
    private ToggleButton btnCervicalSwab;
    private ToggleButton btnEndometrialSwab;
    private ToggleButton btnCytology;
    private ToggleButton btnUterineBiopsy;
    private ToggleButton btnEiaBlood;
    private ToggleButton btnEvaBlood;
    private ToggleButton btnHematology;
    private ToggleButton btnBiochemistry;
    private ToggleButton btnSerumAmyloidA;
    private ToggleButton btnProgesteroneAssay;
    private AutoCompleteTextView autoCompleteComment;
    private AutoCompleteTextView autoCompleteDiagnostic;
    /**
     * Recent texts from either autocomplete field, newest first. onCreateView replaces it with the
     * loaded list, and both fields' adapter shares it, so a diagnostic text is also suggested as a
     * comment and the other way round.
     */
    private ArrayList<String> commentsList = new ArrayList<>();
    /**
     * Record that generateNote adds entries to and clears entries from; set only by the
     * two-argument constructor.
     */
    private MareData mareData;

    /**
     * Leaves callback and mareData null, while generateNote and the done handler dereference both,
     * so those paths depend on the two-argument constructor's values.
     */
    public DiagnosticsFragment() {}

    /**
     * Stores the receiver of generated notes and the mare record that generateNote updates.
     */
    public DiagnosticsFragment(DiagnosticsFragmentInterface callback, MareData mareData) {
        this.callback = callback;
        this.mareData = mareData;
    }

    /**
     * Screen name passed to every TermsDB lookup in this class, paired with an English label as
     * the term.
     */
    private static final String TERM_SCREEN = "Diagnostics";

    /**
     * Keys under which generateNote adds or clears one HfmEntry in MareData; each of the thirteen
     * controls owns exactly one key.
     */
    private static final String DIAGNOSTICS_CEM_SWAB = "DiagnosticsCEMSwab";
    private static final String DIAGNOSTICS_CERVICAL_SWAB = "DiagnosticsCervicalSwab";
    private static final String DIAGNOSTICS_ENDOMETRIAL_SWAB = "DiagnosticsEndometrialSwab";
    private static final String DIAGNOSTICS_CYTOLOGY = "DiagnosticsCytology";
    private static final String DIAGNOSTICS_UTERINE_BIOPSY = "DiagnosticsUterineBiopsy";
    private static final String DIAGNOSTICS_FREE_TEXT_DIAGNOSTIC = "DiagnosticsFreeTextDiagnostic";
    private static final String DIAGNOSTICS_EIA_BLOOD = "DiagnosticsEiaBlood";
    private static final String DIAGNOSTICS_EVA_BLOOD = "DiagnosticsEvaBlood";
    private static final String DIAGNOSTICS_HEMATOLOGY = "DiagnosticsHematology";
    private static final String DIAGNOSTICS_BIOCHEMISTRY = "DiagnosticsBiochemistry";
    private static final String DIAGNOSTICS_SERUM_AMYLOID = "DiagnosticsSerumAmyloid";
    private static final String DIAGNOSTICS_PROGESTERONE = "DiagnosticsProgesterone";
    private static final String DIAGNOSTICS_COMMENT = "DiagnosticsFreeText";


    /**
     * Lists twelve of the thirteen keys above, all but DIAGNOSTICS_FREE_TEXT_DIAGNOSTIC, in button
     * order with the comment key last.
     */
    public static final ArrayList<String> diagnosticsKeys =
            new ArrayList<String>(Arrays.asList(DIAGNOSTICS_CEM_SWAB, DIAGNOSTICS_CERVICAL_SWAB, DIAGNOSTICS_ENDOMETRIAL_SWAB, DIAGNOSTICS_CYTOLOGY,
                    DIAGNOSTICS_UTERINE_BIOPSY, DIAGNOSTICS_EIA_BLOOD, DIAGNOSTICS_EVA_BLOOD, DIAGNOSTICS_HEMATOLOGY,
                    DIAGNOSTICS_BIOCHEMISTRY, DIAGNOSTICS_SERUM_AMYLOID, DIAGNOSTICS_PROGESTERONE, DIAGNOSTICS_COMMENT));


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is built in onCreateDialog, so it is called here;
        // the style resource themes the sheet.
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The sheet container can only be looked up once the dialog is shown, so expansion waits
        // for the show event. STATE_EXPANDED opens the full form instead of the collapsed peek
        // height.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
                // design_bottom_sheet is the Material library's id for the sheet container inside
                // BottomSheetDialog.
                FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container, because the dialog fragment attaches the
        // returned view itself.
        View root = inflater.inflate(R.layout.fragment_diagnostics, container, false);

        // Captured so the anonymous done listener can dismiss this fragment, since inside that
        // listener this refers to the listener.
        final DiagnosticsFragment self = this;

        btnCemSwab = root.findViewById(R.id.button_diag_cem_swab);
        // A click only recolours the toggle's text to match its checked state; the checked state
        // itself is read later by generateNote.
        btnCemSwab.setOnClickListener(v -> {
            setButtonBackground((ToggleButton) v);
        });

        btnCervicalSwab = root.findViewById(R.id.button_diag_cervical_swab);
        btnCervicalSwab.setOnClickListener(v -> {
            setButtonBackground((ToggleButton) v);
        });

        btnEndometrialSwab = root.findViewById(R.id.button_diag_endometrial_swab);
        btnEndometrialSwab.setOnClickListener(v -> {
            setButtonBackground((ToggleButton) v);
        });

        btnCytology = root.findViewById(R.id.button_diag_cytology);
        btnCytology.setOnClickListener(v -> {
            setButtonBackground((ToggleButton) v);
        });

        btnUterineBiopsy = root.findViewById(R.id.button_diag_uterine_biopsy);
        btnUterineBiopsy.setOnClickListener(v -> {
            setButtonBackground((ToggleButton) v);
        });

        autoCompleteDiagnostic = root.findViewById(R.id.autocomplete_diagnostic_free_text);
        // Loaded before the adapter is built because the adapter is given this same list instance,
        // which the store methods later edit in place.
        commentsList = loadPreviousComments();
        ArrayAdapter commentsAdapter =
                new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, commentsList);
        autoCompleteDiagnostic.setAdapter(commentsAdapter);

        btnEiaBlood = root.findViewById(R.id.button_diag_eia_blood);
        btnEiaBlood.setOnClickListener(v -> {
            setButtonBackground((ToggleButton) v);
        });

        btnEvaBlood = root.findViewById(R.id.button_diag_eva_blood);
        btnEvaBlood.setOnClickListener(v -> {
            setButtonBackground((ToggleButton) v);
        });

        btnHematology = root.findViewById(R.id.button_diag_hematology);
        btnHematology.setOnClickListener(v -> {
            setButtonBackground((ToggleButton) v);
        });

        btnBiochemistry = root.findViewById(R.id.button_diag_biochemistry);
        btnBiochemistry.setOnClickListener(v -> {
            setButtonBackground((ToggleButton) v);
        });

        btnSerumAmyloidA = root.findViewById(R.id.button_diag_serum_amyloid_a);
        btnSerumAmyloidA.setOnClickListener(v -> {
            setButtonBackground((ToggleButton) v);
        });

        btnProgesteroneAssay = root.findViewById(R.id.button_diag_progesterone_assay);
        btnProgesteroneAssay.setOnClickListener(v -> {
            setButtonBackground((ToggleButton) v);
        });

        autoCompleteComment = root.findViewById(R.id.diag_comment);
        // Reuses the diagnostic field's adapter, so both fields suggest from the same recent-text
        // list.
        autoCompleteComment.setAdapter(commentsAdapter);

        root.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // generateNote also writes mareData entries and saves recent texts, so this one
                // call both delivers the note and records the procedures.
                callback.noteGenerated(generateNote());
                saveMareData();
                self.dismiss();
            }
        });

        // Runs last because it labels the buttons looked up above.
        setupTerms();

        return root;
    }

    /**
     * Gives each toggle the same localised label for its plain, on and off text, so the label
     * stays the same when the button is checked instead of switching to ToggleButton's on and off
     * captions.
     */
    public void setupTerms() {
        TermsDB termsDB = TermsDB.getInstance();

        btnCemSwab.setText(termsDB.getTerm(TERM_SCREEN, "CEM Swab"));
        btnCemSwab.setTextOn(termsDB.getTerm(TERM_SCREEN, "CEM Swab"));
        btnCemSwab.setTextOff(termsDB.getTerm(TERM_SCREEN, "CEM Swab"));

        btnCervicalSwab.setText(termsDB.getTerm(TERM_SCREEN, "Cervical Swab"));
        btnCervicalSwab.setTextOn(termsDB.getTerm(TERM_SCREEN, "Cervical Swab"));
        btnCervicalSwab.setTextOff(termsDB.getTerm(TERM_SCREEN, "Cervical Swab"));

        btnEndometrialSwab.setText(termsDB.getTerm(TERM_SCREEN, "Endometrial Swab"));
        btnEndometrialSwab.setTextOn(termsDB.getTerm(TERM_SCREEN, "Endometrial Swab"));
        btnEndometrialSwab.setTextOff(termsDB.getTerm(TERM_SCREEN, "Endometrial Swab"));

        btnCytology.setText(termsDB.getTerm(TERM_SCREEN, "Cytology"));
        btnCytology.setTextOn(termsDB.getTerm(TERM_SCREEN, "Cytology"));
        btnCytology.setTextOff(termsDB.getTerm(TERM_SCREEN, "Cytology"));

        btnUterineBiopsy.setText(termsDB.getTerm(TERM_SCREEN, "Uterine Biopsy"));
        btnUterineBiopsy.setTextOn(termsDB.getTerm(TERM_SCREEN, "Uterine Biopsy"));
        btnUterineBiopsy.setTextOff(termsDB.getTerm(TERM_SCREEN, "Uterine Biopsy"));

        btnEiaBlood.setText(termsDB.getTerm(TERM_SCREEN, "EIA Blood"));
        btnEiaBlood.setTextOn(termsDB.getTerm(TERM_SCREEN, "EIA Blood"));
        btnEiaBlood.setTextOff(termsDB.getTerm(TERM_SCREEN, "EIA Blood"));

        btnEvaBlood.setText(termsDB.getTerm(TERM_SCREEN, "EVA Blood"));
        btnEvaBlood.setTextOn(termsDB.getTerm(TERM_SCREEN, "EVA Blood"));
        btnEvaBlood.setTextOff(termsDB.getTerm(TERM_SCREEN, "EVA Blood"));

        btnHematology.setText(termsDB.getTerm(TERM_SCREEN, "Hematology"));
        btnHematology.setTextOn(termsDB.getTerm(TERM_SCREEN, "Hematology"));
        btnHematology.setTextOff(termsDB.getTerm(TERM_SCREEN, "Hematology"));

        btnBiochemistry.setText(termsDB.getTerm(TERM_SCREEN, "Biochemistry"));
        btnBiochemistry.setTextOn(termsDB.getTerm(TERM_SCREEN, "Biochemistry"));
        btnBiochemistry.setTextOff(termsDB.getTerm(TERM_SCREEN, "Biochemistry"));

        btnSerumAmyloidA.setText(termsDB.getTerm(TERM_SCREEN, "Serum Amyloid A"));
        btnSerumAmyloidA.setTextOn(termsDB.getTerm(TERM_SCREEN, "Serum Amyloid A"));
        btnSerumAmyloidA.setTextOff(termsDB.getTerm(TERM_SCREEN, "Serum Amyloid A"));

        btnProgesteroneAssay.setText(termsDB.getTerm(TERM_SCREEN, "Progesterone Assay"));
        btnProgesteroneAssay.setTextOn(termsDB.getTerm(TERM_SCREEN, "Progesterone Assay"));
        btnProgesteroneAssay.setTextOff(termsDB.getTerm(TERM_SCREEN, "Progesterone Assay"));
    }

    /**
     * Shows white text when checked and black when unchecked. The colour is read through
     * getContext, so this must run while the fragment is attached.
     */
    private void setButtonBackground(ToggleButton button) {
        if (button.isChecked()) {
            button.setTextColor(getContext().getColor(R.color.white));
        } else {
            button.setTextColor(getContext().getColor(R.color.black));
        }
    }

    /**
     * Reads the controls in a fixed order: five swab and sample buttons, the free-text diagnostic,
     * six blood and assay buttons, then the comment. Each checked button appends its localised
     * term, a space and the space_taken string, and stores an HfmEntry under its key. Each
     * unchecked or empty control clears its key, so a control switched off since the last run
     * leaves no entry behind. For example, CEM Swab and Hematology checked with blank text gives
     * "CEM Swab <space_taken>, Hematology <space_taken>".
     */
    private String generateNote() {
        StringBuilder diagnostics = new StringBuilder();
        TermsDB termsDB = TermsDB.getInstance();

        // Current time in whole seconds. Each entry created below takes the value and then
        // increments it, giving entries distinct, ordered timestamps; skipped controls use none.
        // With CEM Swab and Cytology checked at time T, CEM Swab gets T and Cytology gets T+1.
        long seconds = Calendar.getInstance().getTimeInMillis() / 1000;

        if (btnCemSwab.isChecked()) {
            diagnostics.append(termsDB.getTerm(TERM_SCREEN, "CEM Swab", true));
            diagnostics.append(" " + LanguageUtils.getFarmLocalisedString(getActivity(), R.string.space_taken));

            // The MareData call receives the current user's name and the UserDetails singleton
            // along with the timestamp; the key ties the entry to this button so that a later run
            // can clear it.
            HfmEntry hfmEntry = mareData.createHFMEntryForProcedure(getActivity(), MareData.HFMProcedure.HFM_DIAG_CEM_SWAB, UserDetails.getInstance().getName(), seconds++, null, UserDetails.getInstance());
            mareData.addHfmEntry(hfmEntry, DIAGNOSTICS_CEM_SWAB);
        } else {
            mareData.clearHfmEntryForKey(DIAGNOSTICS_CEM_SWAB);
        }

        if (btnCervicalSwab.isChecked()) {
            // The separator goes only between items, never before the first, because length stays
            // zero until something is appended.
            if (diagnostics.length() > 0) {
                diagnostics.append(", ");
            }
            diagnostics.append(termsDB.getTerm(TERM_SCREEN, "Cervical Swab", true));
            diagnostics.append(" " + LanguageUtils.getFarmLocalisedString(getActivity(), R.string.space_taken));

            HfmEntry hfmEntry = mareData.createHFMEntryForProcedure(getActivity(), MareData.HFMProcedure.HFM_DIAG_CERVICAL_SWAB, UserDetails.getInstance().getName(), seconds++, null, UserDetails.getInstance());
            mareData.addHfmEntry(hfmEntry, DIAGNOSTICS_CERVICAL_SWAB);
        } else {
            mareData.clearHfmEntryForKey(DIAGNOSTICS_CERVICAL_SWAB);
        }

        if (btnEndometrialSwab.isChecked()) {
            if (diagnostics.length() > 0) {
                diagnostics.append(", ");
            }
            diagnostics.append(termsDB.getTerm(TERM_SCREEN, "Endometrial Swab", true));
            diagnostics.append(" " + LanguageUtils.getFarmLocalisedString(getActivity(), R.string.space_taken));

            HfmEntry hfmEntry = mareData.createHFMEntryForProcedure(getActivity(), MareData.HFMProcedure.HFM_DIAG_ENDOMETRIAL_SWAB, UserDetails.getInstance().getName(), seconds++, null, UserDetails.getInstance());
            mareData.addHfmEntry(hfmEntry, DIAGNOSTICS_ENDOMETRIAL_SWAB);
        } else {
            mareData.clearHfmEntryForKey(DIAGNOSTICS_ENDOMETRIAL_SWAB);
        }

        if (btnCytology.isChecked()) {
            if (diagnostics.length() > 0) {
                diagnostics.append(", ");
            }
            diagnostics.append(termsDB.getTerm(TERM_SCREEN, "Cytology", true));
            diagnostics.append(" " + LanguageUtils.getFarmLocalisedString(getActivity(), R.string.space_taken));

            HfmEntry hfmEntry = mareData.createHFMEntryForProcedure(getActivity(), MareData.HFMProcedure.HFM_DIAG_CYTOLGY, UserDetails.getInstance().getName(), seconds++, null, UserDetails.getInstance());
            mareData.addHfmEntry(hfmEntry, DIAGNOSTICS_CYTOLOGY);
        } else {
            mareData.clearHfmEntryForKey(DIAGNOSTICS_CYTOLOGY);
        }

        if (btnUterineBiopsy.isChecked()) {
            if (diagnostics.length() > 0) {
                diagnostics.append(", ");
            }
            diagnostics.append(termsDB.getTerm(TERM_SCREEN, "Uterine Biopsy", true));
            diagnostics.append(" " + LanguageUtils.getFarmLocalisedString(getActivity(), R.string.space_taken));

            HfmEntry hfmEntry = mareData.createHFMEntryForProcedure(getActivity(), MareData.HFMProcedure.HFM_DIAG_UTERINE_BIOPSY, UserDetails.getInstance().getName(), seconds++, null, UserDetails.getInstance());
            mareData.addHfmEntry(hfmEntry, DIAGNOSTICS_UTERINE_BIOPSY);
        } else {
            mareData.clearHfmEntryForKey(DIAGNOSTICS_UTERINE_BIOPSY);
        }

        // Tested on trimmed text, so whitespace-only input counts as empty and clears the key. The
        // note gets the trimmed text, while the HfmEntry below stores the text as typed.
        if (autoCompleteDiagnostic.getText().toString().trim().length() > 0) {
            diagnostics.append(diagnostics.length() > 0 ? ", " : "");
            // Also moves this text to the front of the shared recent-text list and saves the list.
            diagnostics.append(getAndStorePreviousDiagnosticUsed());

            // Free text is stored through the plain HfmEntry constructor with the mare's
            // microchip, not as a procedure entry.
            HfmEntry hfmEntry = new HfmEntry(mareData.getMicrochip(), UserDetails.getInstance().getName(),
                    autoCompleteDiagnostic.getText().toString(), seconds++);
            mareData.addHfmEntry(hfmEntry, DIAGNOSTICS_FREE_TEXT_DIAGNOSTIC);
        } else {
            mareData.clearHfmEntryForKey(DIAGNOSTICS_FREE_TEXT_DIAGNOSTIC);
        }

        if (btnEiaBlood.isChecked()) {
            if (diagnostics.length() > 0) {
                diagnostics.append(", ");
            }
            diagnostics.append(termsDB.getTerm(TERM_SCREEN, "EIA Blood", true));
            diagnostics.append(" " + LanguageUtils.getFarmLocalisedString(getActivity(), R.string.space_taken));

            HfmEntry hfmEntry = mareData.createHFMEntryForProcedure(getActivity(), MareData.HFMProcedure.HFM_DIAG_EIA_BLOOD, UserDetails.getInstance().getName(), seconds++, null, UserDetails.getInstance());
            mareData.addHfmEntry(hfmEntry, DIAGNOSTICS_EIA_BLOOD);
        } else {
            mareData.clearHfmEntryForKey(DIAGNOSTICS_EIA_BLOOD);
        }

        if (btnEvaBlood.isChecked()) {
            if (diagnostics.length() > 0) {
                diagnostics.append(", ");
            }
            diagnostics.append(termsDB.getTerm(TERM_SCREEN, "EVA Blood", true));
            diagnostics.append(" " + LanguageUtils.getFarmLocalisedString(getActivity(), R.string.space_taken));

            HfmEntry hfmEntry = mareData.createHFMEntryForProcedure(getActivity(), MareData.HFMProcedure.HFM_DIAG_EVA_BLOOD, UserDetails.getInstance().getName(), seconds++, null, UserDetails.getInstance());
            mareData.addHfmEntry(hfmEntry, DIAGNOSTICS_EVA_BLOOD);
        } else {
            mareData.clearHfmEntryForKey(DIAGNOSTICS_EVA_BLOOD);
        }

        if (btnHematology.isChecked()) {
            if (diagnostics.length() > 0) {
                diagnostics.append(", ");
            }
            diagnostics.append(termsDB.getTerm(TERM_SCREEN, "Hematology", true));
            diagnostics.append(" " + LanguageUtils.getFarmLocalisedString(getActivity(), R.string.space_taken));

            HfmEntry hfmEntry = mareData.createHFMEntryForProcedure(getActivity(), MareData.HFMProcedure.HFM_DIAG_HEMATOLOGY, UserDetails.getInstance().getName(), seconds++, null, UserDetails.getInstance());
            mareData.addHfmEntry(hfmEntry, DIAGNOSTICS_HEMATOLOGY);
        } else {
            mareData.clearHfmEntryForKey(DIAGNOSTICS_HEMATOLOGY);
        }

        if (btnBiochemistry.isChecked()) {
            if (diagnostics.length() > 0) {
                diagnostics.append(", ");
            }
            diagnostics.append(termsDB.getTerm(TERM_SCREEN, "Biochemistry", true));
            diagnostics.append(" " + LanguageUtils.getFarmLocalisedString(getActivity(), R.string.space_taken));

            HfmEntry hfmEntry = mareData.createHFMEntryForProcedure(getActivity(), MareData.HFMProcedure.HFM_DIAG_BIOCHEMISTRY, UserDetails.getInstance().getName(), seconds++, null, UserDetails.getInstance());
            mareData.addHfmEntry(hfmEntry, DIAGNOSTICS_BIOCHEMISTRY);
        } else {
            mareData.clearHfmEntryForKey(DIAGNOSTICS_BIOCHEMISTRY);
        }

        if (btnSerumAmyloidA.isChecked()) {
            if (diagnostics.length() > 0) {
                diagnostics.append(", ");
            }
            diagnostics.append(termsDB.getTerm(TERM_SCREEN, "Serum Amyloid A", true));
            diagnostics.append(" " + LanguageUtils.getFarmLocalisedString(getActivity(), R.string.space_taken));

            HfmEntry hfmEntry = mareData.createHFMEntryForProcedure(getActivity(), MareData.HFMProcedure.HFM_DIAG_SERUM_AMYLOID, UserDetails.getInstance().getName(), seconds++, null, UserDetails.getInstance());
            mareData.addHfmEntry(hfmEntry, DIAGNOSTICS_SERUM_AMYLOID);
        } else {
            mareData.clearHfmEntryForKey(DIAGNOSTICS_SERUM_AMYLOID);
        }

        if (btnProgesteroneAssay.isChecked()) {
            if (diagnostics.length() > 0) {
                diagnostics.append(", ");
            }
            diagnostics.append(termsDB.getTerm(TERM_SCREEN, "Progesterone Assay", true));
            diagnostics.append(" " + LanguageUtils.getFarmLocalisedString(getActivity(), R.string.space_taken));

            HfmEntry hfmEntry = mareData.createHFMEntryForProcedure(getActivity(), MareData.HFMProcedure.HFM_DIAG_PROGESTERONE, UserDetails.getInstance().getName(), seconds++, null, UserDetails.getInstance());
            mareData.addHfmEntry(hfmEntry, DIAGNOSTICS_PROGESTERONE);
        } else {
            mareData.clearHfmEntryForKey(DIAGNOSTICS_PROGESTERONE);
        }

        // Handled like the diagnostic text: the trimmed text goes into the note and the recent
        // list, and the untrimmed text goes into the entry under DIAGNOSTICS_COMMENT.
        if(autoCompleteComment.getText().toString().trim().length() > 0){
            if (diagnostics.length() > 0) {
                diagnostics.append(", ");
            }

            diagnostics.append(getAndStorePreviousCommentUsed());

            HfmEntry hfmEntry = new HfmEntry(mareData.getMicrochip(), UserDetails.getInstance().getName(),
                    autoCompleteComment.getText().toString(), seconds++);
            mareData.addHfmEntry(hfmEntry, DIAGNOSTICS_COMMENT);
        } else {
            mareData.clearHfmEntryForKey(DIAGNOSTICS_COMMENT);
        }

        // Empty when no button is checked and both texts are blank; onDestroy skips the callback
        // in that case.
        return diagnostics.toString();
    }

    private void saveMareData() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Rebuilds the note from the controls' current state and sends it again if it is
        // non-empty. The rebuild repeats the mareData updates and the recent-text save.
        String note = generateNote();
        //populate the generated note.
        if(!note.isEmpty()){
            callback.noteGenerated(note);
        }
    }

    /**
     * Reads the recent texts saved by storePreviousAlarmsUsed. With no saved value it returns an
     * empty list and adds no placeholder.
     */
    private ArrayList<String> loadPreviousComments() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        String commentsString = settings.getString("diagnosticsCommentsList", null);
        if (commentsString == null) {
            return new ArrayList<>();
        }

        // split takes a regex, so the pipe is escaped, because an unescaped | matches the empty
        // string. For example, "Cough|Fever" gives [Cough, Fever].
        String[] commentsArray = commentsString.split("\\|");
        // Copied into an ArrayList because Arrays.asList has a fixed size, and the add below and
        // the later edits need a resizable list.
        ArrayList<String> out = new ArrayList(Arrays.asList(commentsArray));
        // With fewer than 8 entries a "-" is appended unless one is already present. It stays in
        // commentsList and is written back by the next store.
        if (out.size() < 8 && !out.contains("-")) {
            out.add("-");
        }
        return out;
    }

    /**
     * Moves the trimmed comment text to the front of commentsList, first dropping the first
     * earlier entry that equals it ignoring case, then saves the list. For example, with [Cough,
     * Fever] and input "fever", Fever is removed and the list becomes [fever, Cough].
     */
    private String getAndStorePreviousCommentUsed() {

        String text = autoCompleteComment.getText().toString().trim();
        // Empty input returns an empty string and leaves the list and the saved value unchanged.
        // generateNote calls this only with non-empty text.
        if (text == null || text.length() == 0) {
            return "";
        }

        for (int index = 0; index < commentsList.size(); index++) {
            String candidate = commentsList.get(index);
            if (candidate.compareToIgnoreCase(text) == 0) {
                commentsList.remove(index);
                break;
            }
        }

        commentsList.add(0, text);
        storePreviousAlarmsUsed(commentsList);

        return text;
    }

    /**
     * Does the same move-to-front and save as getAndStorePreviousCommentUsed, but reads the
     * diagnostic field; both methods write into the one commentsList.
     */
    private String getAndStorePreviousDiagnosticUsed() {

        String text = autoCompleteDiagnostic.getText().toString().trim();
        if (text == null || text.length() == 0) {
            return "";
        }

        for (int index = 0; index < commentsList.size(); index++) {
            String candidate = commentsList.get(index);
            if (candidate.compareToIgnoreCase(text) == 0) {
                commentsList.remove(index);
                break;
            }
        }

        commentsList.add(0, text);
        storePreviousAlarmsUsed(commentsList);

        return text;
    }

    /**
     * Edits the passed list in place, removing at most one entry, the oldest at the end, when the
     * list has more than 10. Each caller adds one entry first, so 10 saved texts plus a new one
     * come back to 10. The list is then joined with | and saved with apply, which writes in the
     * background, under the key that loadPreviousComments reads.
     */
    private void storePreviousAlarmsUsed(ArrayList<String> comments) {

        if (comments.size() > 10) {
            comments.remove(comments.size() - 1);
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        String commentsString = TextUtils.join("|", comments);
        editor.putString("diagnosticsCommentsList", commentsString);
        editor.apply();
    }

}
