/*
 * Recipient page with a stallion autocomplete, donor name, a transfer or ICSI toggle, an embryo
 * grade toggle and comments, prefilled from the mare's stored embryo data. generateNote turns
 * these controls into one line of text and also adds a transfer HFM entry to the mare data on
 * every call. A vet picker opens once the view exists, unless the mare already has a vet and
 * adding one to exams is not required. The activity uses the constructor that takes arguments, and
 * onCreateView depends on the mare data it sets.
 */
package com.melromex.equitrace.repro.et_recipient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.melromex.equitrace.HfmEntry;
import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.ToggleButtonGroup;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.embryo_flush.Embryo;
import com.melromex.equitrace.repro.terms.TermsDB;
import com.melromex.equitrace.repro.vet_popup.VetPopup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * A fragment containing the repro data
 *
 */
public class ETRecipientFragment extends Fragment {

    /**
     * FLUSH is the category passed to addHfmEntry; TERM_SCREEN is the screen key for TermsDB
     * lookups.
     */
    private static String FLUSH = "Flush";
    private static String TERM_SCREEN = "Mare for Transfer";
    /**
     * Protected so the activity in the same package can read the chosen procedure when saving.
     */
    protected ToggleButtonGroup toggleButtonGroup;
    private MareData mareData;
    private ToggleButtonGroup toggleButtonGroupGrade;
    private EditText editTextComments;
    private VetPopup vetPopup;
    private Embryo embryo;
    private EditText editTextFromMare;
    private AutoCompleteTextView autocompleteStallion;
    private ViewPager2 viewPager2;
    private long currentDate;
    /**
     * This constructor leaves mareData null, and onCreateView dereferences mareData.
     */
    public ETRecipientFragment() {
        // Required empty public constructor
    }

    ETRecipientFragment(ViewPager2 viewPager2, MareData mareData, long currentDate) {
        this.mareData = mareData;
        this.viewPager2 = viewPager2;
        this.currentDate = currentDate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_et_recipient, container, false);

        autocompleteStallion = view.findViewById(R.id.autocomplete_stallion);
        // Sire names for the current farm, sorted alphabetically for the dropdown.
        List<String> stallions = HorseDB.getInstance().getSires(UserDetails.getInstance().getFarmCode());
        Collections.sort(stallions);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                R.layout.spinner_item, stallions);
        autocompleteStallion.setAdapter(adapter);

        // The embryo is parsed only from non-empty stored data; otherwise it stays null and every
        // embryo prefill below is skipped.
        if (!mareData.getEmbryoData().isEmpty()) {
            embryo = new Embryo(mareData.getEmbryoData());
        }
        if (embryo != null) {
            autocompleteStallion.setText(embryo.getStallion());
        }

        editTextFromMare = view.findViewById(R.id.edittext_from_mare);
        Horse donor;
        // The donor name is shown only when the embryo's donor resolves to a horse in HorseDB.
        if (embryo != null && embryo.getDonor() != null) {
            donor = HorseDB.getInstance().getHorse(embryo.getDonor());
            if (donor != null) {
                editTextFromMare.setText(donor.nonBlankName());
            }
        }

        // SETUP TOGGLE BUTTONS -----------------------------------
        ArrayList<Button> buttons = new ArrayList<>();
        buttons.add(view.findViewById(R.id.button_et_recipient_embryo_transfer));
        buttons.add(view.findViewById(R.id.button_et_recipient_icsi));
        // generateNote and the activity later compare getSelected against these button ids.
        toggleButtonGroup = new ToggleButtonGroup(buttons);

        ArrayList<Button> buttonsGrade = new ArrayList<>();
        buttonsGrade.add((Button) view.findViewById(R.id.egOne));
        buttonsGrade.add((Button) view.findViewById(R.id.egTwo));
        buttonsGrade.add((Button) view.findViewById(R.id.egThree));
        buttonsGrade.add((Button) view.findViewById(R.id.egFour));
        toggleButtonGroupGrade = new ToggleButtonGroup(buttonsGrade);
        if (embryo != null) {
            // A stored grade of 1 to 4 maps to index grade − 1; grade 3 selects egThree at index
            // 2. Grade 0 leaves nothing selected.
            if (embryo.getGrade() > 0) {
                toggleButtonGroupGrade.setSelected(embryo.getGrade() - 1);
            }
        }

        editTextComments = view.findViewById(R.id.edittext_et_recipient_notes);
        if (embryo != null) {
            StringBuilder comment = new StringBuilder(embryo.getReceipientNote());
            // Days since ovulation are appended only when non-negative; the trim removes edge
            // whitespace from the combined comment.
            if (mareData.daysSinceOvulation() >= 0) {
                comment.append(String.format(Locale.getDefault(), LanguageUtils.getFarmLocalisedString(getActivity(), R.string.recipient_days_days_post_ovulation), mareData.daysSinceOvulation()));
            }
            editTextComments.setText(comment.toString().trim());
        }
        view.findViewById(R.id.btn_et_recipient_ovary_scan).setOnClickListener(v -> ((ETRecipientActivity) Objects.requireNonNull(getActivity())).navigateToOvaryFragment());
        // BUTTON CLICK HANDLERS ---------------------------------
        view.findViewById(R.id.treatments).setOnClickListener(view1 -> viewPager2.setCurrentItem(1));

        setupTerms(view);
        return view;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The vet picker opens once the view has been created.
        openPreviousVetsDialog();
    }


    @Override
    public void onDestroyView() {
        // Closes the popup with the view so its window is not left open.
        if (vetPopup != null) {
            vetPopup.dismiss();
            vetPopup = null;
        }
        super.onDestroyView();
    }


    public void setupTerms(View view) {
        TermsDB terms = TermsDB.getInstance();
        Button buttonEmbryo = view.findViewById(R.id.button_et_recipient_embryo_transfer);
        Button buttonICSI = view.findViewById(R.id.button_et_recipient_icsi);

        // Button labels come from TermsDB for this screen, with the given default texts.
        buttonEmbryo.setText(terms.getTerm(TERM_SCREEN, "Embryo Transfer"));
        buttonICSI.setText(terms.getTerm(TERM_SCREEN, "ICSI"));
    }


    /**
     * Parts are appended in order: the procedure term with " -", the formatted donor text, the
     * sire in parentheses, a comma, then a space, the grade label and number, a comma, then a
     * space and the comments. With no comments, the final comma is dropped.
     */
    public String generateNote() {
        StringBuilder sb = new StringBuilder();

        TermsDB terms = TermsDB.getInstance();

        if (toggleButtonGroup.getSelected() == R.id.button_et_recipient_embryo_transfer) {
            sb.append(terms.getTerm(TERM_SCREEN, "Embryo Transfer", true));
            sb.append(" -");
        } else if (toggleButtonGroup.getSelected() == R.id.button_et_recipient_icsi) {
            sb.append(terms.getTerm(TERM_SCREEN, "ICSI", true));
            sb.append(" -");
        }


        // The entry is stamped with the current time in seconds. Its name is then replaced with
        // the embryo's vet, or an empty string when there is no embryo vet.
        HfmEntry hfmnote = mareData.createHFMEntryForProcedure(getActivity(), MareData.HFMProcedure.HFM_TRANSFER, UserDetails.getInstance().getName(), Calendar.getInstance().getTimeInMillis() / 1000, null, UserDetails.getInstance());

        boolean hasDonor = false;
        if (embryo != null) {
            Horse donor = HorseDB.getInstance().getHorse(embryo.getDonor());
            if (embryo.getVet() != null) {
                hfmnote.setName(embryo.getVet());
            } else {
                hfmnote.setName("");
            }
            if (donor != null) {
                sb.append(String.format(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.embryo_transferred_from), donor.nonBlankName()));
                hfmnote.setOverrideName(String.format(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.embryo_transferred_from), donor.nonBlankName()));
                hasDonor = true;
                if (autocompleteStallion.length() > 0) {
                    sb.append(" (");
                    sb.append(String.format(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.sire_colon), autocompleteStallion.getText().toString()));
                    sb.append(")");
                }
                sb.append(",");
            }
        }

        if (toggleButtonGroupGrade.getSelected() != -1) {
            sb.append(" ");
            // A shorter grade label is used when the donor text already names the embryo.
            sb.append(hasDonor ? LanguageUtils.getFarmLocalisedString(getActivity(), R.string.grade) : LanguageUtils.getFarmLocalisedString(getActivity(), R.string.embryo_grade));

            if (toggleButtonGroupGrade.getSelected() == R.id.egOne) {
                sb.append(" 1");
            } else if (toggleButtonGroupGrade.getSelected() == R.id.egTwo) {
                sb.append(" 2");
            } else if (toggleButtonGroupGrade.getSelected() == R.id.egThree) {
                sb.append(" 3");
            } else if (toggleButtonGroupGrade.getSelected() == R.id.egFour) {
                sb.append(" 4");
            }
            sb.append(",");
        }

        if (editTextComments.getText().length() > 0) {
            sb.append(sb.length() > 0 ? " " : "");
            sb.append(editTextComments.getText().toString());
        }

        // A leading space appears when the grade or comment comes first, with no procedure or
        // donor text before it.
        if (sb.length() > 0 && sb.charAt(0) == ' ') {
            sb.replace(0, 1, "");
        }
        if (sb.toString().endsWith(",")) {
            sb.setLength(sb.length() - 1);
        }
        hfmnote.setComment(sb.toString().trim());
        // Each call adds another entry under the FLUSH category.
        mareData.addHfmEntry(hfmnote, FLUSH);
        return sb.toString().trim();
    }


    /**
     * Work out which toggle button was selected and return it's ID
     *
     * @return Selected toggle button ID
     */
    protected int getCoverTypeSelected() {
        return toggleButtonGroup.getSelected();
    }


    public void openPreviousVetsDialog() {
        // The popup is skipped only when adding a vet is not required and the mare already has a
        // vet name.
        if (!UserDetails.getInstance().isAddVetToExam() && (mareData.hasVetName())) {
            return;
        }
        vetPopup = new VetPopup(getActivity(), vet -> {
            mareData.setVetName(vet);
            vetPopup.dismiss();
        });
        // Not cancelable, so picking a vet is the only way the callback closes it.
        vetPopup.setCancelable(false);
        // Current window attributes are copied, then width and height are applied after show().
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(vetPopup.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        vetPopup.show();
        vetPopup.getWindow().setAttributes(params);
    }

}
