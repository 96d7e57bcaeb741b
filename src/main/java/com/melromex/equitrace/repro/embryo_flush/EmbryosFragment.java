/*
 * Records three embryo slots from a donor mare's flush, one at a time, with grade, stage, size,
 * note, vet, days since ovulation and an optional recipient mare. Form values are copied into the
 * shown Embryo by setCurrentEmbryo before the index changes or the fragment pauses, and setUI
 * copies the newly selected Embryo back into the widgets. Candidate recipients are loaded once in
 * onCreateView from ReproDB by an ovulation time window. generateNote adds a flush entry to the
 * donor, and transferRecipientData writes each assigned embryo onto its recipient and saves it.
 * Recent vet names persist in shared preferences as one pipe-joined string.
 */
package com.melromex.equitrace.repro.embryo_flush;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.melromex.equitrace.HfmEntry;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.R;
import com.melromex.equitrace.SegmentedGroup;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.ToggleButtonGroup;
import com.melromex.equitrace.repro.cover.CoverTime;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.repro.terms.TermsDB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class EmbryosFragment extends Fragment {

    /**
     * Holds the three slots created by initialiseEmbryos; slot n sits at position n - 1, matching
     * embryoIndex - 1.
     */
    private ArrayList<Embryo> embroys = new ArrayList<Embryo>();
    private Embryo currentEmbryo;

    /**
     * One-based position of the shown embryo; onNext and onPrev don't check bounds and rely on
     * updateNextPrevVisibility hiding the button at each end.
     */
    private int embryoIndex;

    private Button prevButton, nextButton, buttonAssignRecipient;
    private TextView textViewEmbryoCount;

    private ToggleButtonGroup toggleButtonGroup;
    private SegmentedGroup segmentedGroupState;
    private EditText editTextSize, editTextEmbryoNote, editTextDaysSinceOvulation;

    private AutoCompleteTextView autoCompleteVet;
    private ArrayList<String> previousVetsList;

    private static final String EMBRYOS = "EMBRYOS";

    private ReproDB reproDB;
    private TermsDB termsDB;

    private MareData mareData;

    private List<MareData> recipients = new ArrayList<>();

    private final ViewPager2 parentViewPager2;

    public EmbryosFragment() {
        parentViewPager2 = null;
    }

    /**
     * The donor mareData given here is read by onCreateView, generateNote and
     * transferRecipientData; the no-argument constructor leaves both fields null.
     */
    public EmbryosFragment(ViewPager2 viewPager, MareData mareData) {
        this.parentViewPager2 = viewPager;
        this.mareData = mareData;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_embryos, container, false);

        termsDB = TermsDB.getInstance();

        // Must be set before the lookup below, which reads position embryoIndex - 1.
        embryoIndex = 1;

        initialiseEmbryos();
        // currentEmbryo refers to the list element itself, so its setters change the entry inside
        // embroys.
        currentEmbryo = embroys.get(embryoIndex - 1);

        UserDetails userDetails = UserDetails.getInstance();
        this.reproDB = ReproDB.getInstance();
        HorseDB horseDB = HorseDB.getInstance();

        // ts is in seconds; the window bounds below are offsets from it: 13 × 86400 = 1123200 and
        // 2 × 86400 = 172800.
        long ts = MareData.startOfHourOfDay(System.currentTimeMillis() / 1000, 0);

        // recipients that ovulated between 13 and 2 days ago
        recipients = reproDB.recipientListWithOvulation(userDetails.getFarmCode(),
                horseDB, null, ts - 1123200L, ts - 172800L);

        prevButton = view.findViewById(R.id.btn_prev_embryo);
        prevButton.setOnClickListener(l -> onPrev());

        nextButton = view.findViewById(R.id.btn_next_embryo);
        nextButton.setOnClickListener(l -> onNext());

        textViewEmbryoCount = view.findViewById(R.id.text_view_embryo_number);

        editTextDaysSinceOvulation = view.findViewById(R.id.editText_days_since_ovulation);
        // Starts from the donor's own value; a later embryo replaces it only when that embryo's
        // stored value is zero or more.
        editTextDaysSinceOvulation.setText(String.valueOf(mareData.daysSinceOvulation()));

        autoCompleteVet = view.findViewById(R.id.editText_vet);
        // The same list object backs the adapter and is later reordered and trimmed in place by
        // getAndStorePreviousVet and storePreviousVet.
        previousVetsList = loadPreviousVet();
        ArrayAdapter<String> vetAdapter = new ArrayAdapter<>
                (getActivity(), R.layout.spinner_item, previousVetsList);
        autoCompleteVet.setAdapter(vetAdapter);


        // Buttons are added in grade order so that position 0 to 3 matches grades 1 to 4, the
        // mapping setUI uses with setSelected.
        ArrayList<Button> toggleButtonList = new ArrayList<>();
        Button buttonOne, buttonTwo, buttonThree, buttonFour;
        buttonOne = view.findViewById(R.id.egOne);
        toggleButtonList.add(buttonOne);

        buttonTwo = view.findViewById(R.id.egTwo);
        toggleButtonList.add(buttonTwo);

        buttonThree = view.findViewById(R.id.egThree);
        toggleButtonList.add(buttonThree);

        buttonFour = view.findViewById(R.id.egFour);
        toggleButtonList.add(buttonFour);

        toggleButtonGroup = new ToggleButtonGroup(toggleButtonList);

        segmentedGroupState = view.findViewById(R.id.segmented_embryo_state);
        editTextSize = view.findViewById(R.id.editText_embryoSize);

        buttonAssignRecipient = view.findViewById(R.id.btn_assign_recipient);
        buttonAssignRecipient.setOnClickListener(l -> {
            showDialog();
        });

        editTextEmbryoNote = view.findViewById(R.id.edittext_embryo_note);

        List<String> recipientList = new ArrayList<>();
        for (MareData mareData : recipients) {
            recipientList.add(String.format(Locale.getDefault(), "%s [%d days]",
                    mareData.getName(), mareData.daysSinceOvulation()));
        }

        View treatmentsBtn = view.findViewById(R.id.btn_embryos_treatments);
        treatmentsBtn.setOnClickListener(l -> {
            // goto next screen
            parentViewPager2.setCurrentItem(parentViewPager2.getCurrentItem() + 1);
        });

        // Only the title is set here; button visibility is first updated by updateUI after a
        // navigation.
        updateEmbryoTitle();

        setupTerms(view);

        return view;
    }

    /**
     * Replaces the three stage labels with terms from TermsDB under "Embryo Flush"; only the text
     * changes, so the radio ids read by setCurrentEmbryo still hold.
     */
    public void setupTerms(View view) {

        RadioButton morula = view.findViewById(R.id.button_embryo_morula);
        RadioButton early_blastocyst = view.findViewById(R.id.button_embryo_early_blastocyst);
        RadioButton blastocyst = view.findViewById(R.id.button_embryo_blastocyst);

        morula.setText(termsDB.getTerm("Embryo Flush", "Morula"));
        early_blastocyst.setText(termsDB.getTerm("Embryo Flush", "Early Blastocyst"));
        blastocyst.setText(termsDB.getTerm("Embryo Flush", "Blastocyst"));

    }

    /**
     * A negative stored value is treated as unset and leaves the field as it was, so it keeps
     * showing the value from the embryo just left.
     */
    private void updateDaysSinceOvulation() {
        if (currentEmbryo != null) {
            if (currentEmbryo.getDaysSinceOvulation() >= 0) {
                editTextDaysSinceOvulation.setText(String.valueOf(currentEmbryo.getDaysSinceOvulation()));
            }
        }
    }

    /**
     * An empty stored vet leaves the field untouched, so the last vet carries over to the next
     * embryo and is then saved into it by setCurrentEmbryo.
     */
    private void updateVet() {
        if (currentEmbryo != null && currentEmbryo.getVet().length() > 0) {
            autoCompleteVet.setText(currentEmbryo.getVet());
        }
    }

    /**
     * Saves the form into the shown embryo when the pager moves away, so generateNote and
     * transferRecipientData see the latest input.
     */
    @Override
    public void onPause() {
        super.onPause();
        setCurrentEmbryo();
    }

    /**
     * Options are built in the same order as recipients, so the tapped position which indexes
     * recipients directly in setRecipient.
     */
    private void showDialog() {
        // setup the alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.assign_recipient));

        List<String> recipientList = new ArrayList<>();
        for(MareData mareData: recipients) {
            recipientList.add(String.format(Locale.getDefault(), getString(R.string.mare_day_days),
                            mareData.getName(), mareData.daysSinceOvulation()));
        }

        String[] recipientOptions = recipientList.toArray(new String[recipientList.size()]);

        // set the items
        builder.setItems(recipientOptions, (dialog, which) -> {
            dialog.dismiss();
            setRecipient(which);
        });
        // create and show the alert dialog
        builder.show();
    }

    private void initialiseEmbryos() {
        Embryo egOne = new Embryo(1);
        embroys.add(egOne);

        Embryo egTwo = new Embryo(2);
        embroys.add(egTwo);

        Embryo egThree = new Embryo(3);
        embroys.add(egThree);
    }

    /**
     * The form must be saved before the index changes; otherwise its values would be written into
     * the next embryo instead of the one being left.
     */
    private void onNext() {
        setCurrentEmbryo();
        embroys.set(embryoIndex - 1, currentEmbryo);
        embryoIndex++;
        updateUI();
    }

    private void onPrev() {
        setCurrentEmbryo();
        embroys.set(embryoIndex - 1, currentEmbryo);
        embryoIndex--;
        updateUI();
    }

    /**
     * Unset widgets map to -1 grade, STAGE_NOT_SET, -1 size and an empty note, while vet and days
     * since ovulation are only written when their fields hold text, so earlier values stay in
     * place.
     */
    protected void setCurrentEmbryo() {
        if (toggleButtonGroup.getSelected() == R.id.egOne) {
            currentEmbryo.setGrade(1);
        } else if (toggleButtonGroup.getSelected() == R.id.egTwo) {
            currentEmbryo.setGrade(2);
        } else if (toggleButtonGroup.getSelected() == R.id.egThree) {
            currentEmbryo.setGrade(3);
        } else if (toggleButtonGroup.getSelected() == R.id.egFour) {
            currentEmbryo.setGrade(4);
        } else {
            currentEmbryo.setGrade(-1);
        }

        if (segmentedGroupState.getCheckedRadioButtonId() == R.id.button_embryo_morula) {
            currentEmbryo.setStage(EmbryoStage.MORULA);
        } else if (segmentedGroupState.getCheckedRadioButtonId() == R.id.button_embryo_early_blastocyst) {
            currentEmbryo.setStage(EmbryoStage.EARLY_BLASTOCYST);
        } else if (segmentedGroupState.getCheckedRadioButtonId() == R.id.button_embryo_blastocyst) {
            currentEmbryo.setStage(EmbryoStage.BLASTOCYST);
        } else {
            currentEmbryo.setStage(EmbryoStage.STAGE_NOT_SET);
        }

        // For example "12" stores 12 and an empty field stores -1; setUI shows sizes only when
        // above zero, so -1 and 0 both come back as an empty field.
        if (editTextSize.length() > 0) {
            currentEmbryo.setSize(Integer.parseInt(editTextSize.getText().toString()));
        } else {
            currentEmbryo.setSize(-1);
        }

        if (editTextEmbryoNote.length() > 0) {
            currentEmbryo.setEmbryoNote(editTextEmbryoNote.getText().toString());
        } else {
            currentEmbryo.setEmbryoNote("");
        }

        if (autoCompleteVet.length() > 0) {
            currentEmbryo.setVet(autoCompleteVet.getText().toString());
        }

        if (editTextDaysSinceOvulation.length() > 0) {
            currentEmbryo.setDaysSinceOvulation(Integer.parseInt(editTextDaysSinceOvulation.getText().toString()));
        }
    }

    /**
     * Stores the chosen MareData on the shown embryo only and shows its name on the button.
     */
    private void setRecipient(int which) {
        MareData recipient = recipients.get(which);
        currentEmbryo.setRecipient(recipient);
        buttonAssignRecipient.setText(recipient.getName());
    }

    /**
     * Visibility and title use the new index before currentEmbryo is switched; setUI then fills
     * the widgets from the new embryo.
     */
    private void updateUI() {
        updateNextPrevVisibility();
        updateEmbryoTitle();

        currentEmbryo = embroys.get(embryoIndex - 1);

        setUI();

        editTextSize.clearFocus();
        editTextDaysSinceOvulation.clearFocus();
        autoCompleteVet.clearFocus();
        editTextEmbryoNote.clearFocus();

        // Runs before updateVet, so the vet text still in the field, the one from the embryo just
        // left, is the name that gets stored.
        getAndStorePreviousVet();
        updateDaysSinceOvulation();
        updateVet();
    }

    private void updateNextPrevVisibility() {
        // With three slots, index 1 hides previous, index 3 hides next and index 2 shows both.
        prevButton.setVisibility(embryoIndex == 1 ? View.INVISIBLE : View.VISIBLE);
        nextButton.setVisibility(embroys.size() != embryoIndex ? View.VISIBLE : View.INVISIBLE);
    }

    private void updateEmbryoTitle() {
        textViewEmbryoCount.setText(String.format(getString(R.string.embryo_x),
                embryoIndex));
    }

    /**
     * Grades 1 to 4 select button positions 0 to 3; any other grade, including -1, clears the
     * selection.
     */
    private void setUI() {

        if (currentEmbryo.getGrade() == 1) {
            toggleButtonGroup.setSelected(0);
        } else if (currentEmbryo.getGrade() == 2) {
            toggleButtonGroup.setSelected(1);
        } else if (currentEmbryo.getGrade() == 3) {
            toggleButtonGroup.setSelected(2);
        } else if (currentEmbryo.getGrade() == 4) {
            toggleButtonGroup.setSelected(3);
        } else {
            toggleButtonGroup.clearSelected();
        }

        if (currentEmbryo.getSize() > 0) {
            editTextSize.setText(String.format(Locale.getDefault(), "%d", currentEmbryo.getSize()));
        } else {
            editTextSize.setText("");
        }

        if (currentEmbryo.getStage() == EmbryoStage.MORULA) {
            segmentedGroupState.check(R.id.button_embryo_morula);
        } else if (currentEmbryo.getStage() == EmbryoStage.EARLY_BLASTOCYST) {
            segmentedGroupState.check(R.id.button_embryo_early_blastocyst);
        } else if (currentEmbryo.getStage() == EmbryoStage.BLASTOCYST) {
            segmentedGroupState.check(R.id.button_embryo_blastocyst);
        } else {
            segmentedGroupState.clearCheck();
        }

        if (currentEmbryo.getEmbryoNote().length() > 0) {
            editTextEmbryoNote.setText(currentEmbryo.getEmbryoNote());
        } else {
            editTextEmbryoNote.setText("");
        }

        if (currentEmbryo.getRecipient() != null) {
            MareData recipient = currentEmbryo.getRecipient();
            buttonAssignRecipient.setText(recipient.getName());
        } else {
            buttonAssignRecipient.setText(getString(R.string.assign_recipient));
        }

    }

    /**
     * Joins each embryo's short note, creates an HFM flush entry stamped with the current time in
     * seconds, names it from the vet field, stores it on the donor under EMBRYOS and returns the
     * same trimmed text.
     */
    public String generateNote() {
        StringBuilder builder = new StringBuilder();


        for (Embryo embryo : embroys) {
            builder.append(embryo.generateNoteAsShort(false));
        }

        // Only one trailing comma is removed, so "A,B," becomes "A,B".
        if (builder.length() > 0 && builder.toString().endsWith(",")) {
            builder.setLength(builder.length() - 1);
        }

        HfmEntry e = mareData.createHFMEntryForProcedure(
                getActivity(), MareData.HFMProcedure.HFM_FLUSH,
                UserDetails.getInstance().getName(),
                Calendar.getInstance().getTimeInMillis() / 1000,
                null, UserDetails.getInstance());

        // Only the shown embryo's recipient is used in the title; recipients of the other slots
        // are not named.
        if (currentEmbryo == null || currentEmbryo.getRecipient() == null) {
            e.setOverrideName("Embryo Flush");
        } else {
            e.setOverrideName(String.format("Embryo Flush to %s", currentEmbryo.getRecipient().getName()));
        }

        e.setName(autoCompleteVet.getText().toString());
        e.setComment(builder.toString().trim());

        mareData.addHfmEntry(e, EMBRYOS);

        return builder.toString().trim();
    }

    /**
     * Embryos without a recipient are skipped; when two embryos share a recipient, the later one
     * in list order writes its embryo data last.
     */
    public void transferRecipientData() {

        Log.i("EquiTrace", "");
        ReproDB reproDB = ReproDB.getInstance();

        for (Embryo embryo : embroys) {
            MareData recipient = embryo.getRecipient();
            if (recipient != null) {
                Log.i("EquiTrace", "Transfer to Recipient : " + mareData.getMicrochip());
                // The embryo data is encoded together with the donor's stallion and microchip
                // before it is stored on the recipient.
                recipient.setEmbryoData(embryo.encryptEmbryoWithStallion(
                                            mareData.getStallion(), mareData.getMicrochip()));

                long nowTS = System.currentTimeMillis() / 1000;
                long transferTS = nowTS;
                // The transfer is due at the donor's in-progress check time when that is positive,
                // otherwise now.
                if (mareData.getInProgressCheckTS() > 0) {
                    transferTS = mareData.getInProgressCheckTS();
                }
                recipient.setUpdatedTS(nowTS);
                recipient.setTransferTimeLabel(CoverTime.Today.getValue());
                recipient.setCoverTypeFixed(true);
                recipient.setTransferDueTS(transferTS);

                reproDB.updateMareData(recipient, false);
            }
        }

    }

    /**
     * A missing preference returns an empty list with no placeholder; otherwise the string is
     * split on "|" (escaped because split takes a regex), and "-" is appended when fewer than
     * eight names remain, so "A|B" gives [A, B, -].
     */
    private ArrayList<String> loadPreviousVet() {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences
                (getContext());
        String previousVets = (shared.getString("previousVets", null));
        if (previousVets == null) return new ArrayList<>();

        String[] vetArray = previousVets.split("\\|");
        ArrayList<String> vetList = new ArrayList<>(Arrays.asList(vetArray));
        if (vetList.size() < 8) vetList.add("-");

        return vetList;
    }


    /**
     * An empty vet returns "" without storing; otherwise any case-insensitive match is removed and
     * the name is put first, so [Ann, Bob] with "bob" typed becomes [bob, Ann].
     */
    private String getAndStorePreviousVet() {

        String vetName = autoCompleteVet.getText().toString();
        if (vetName == null || vetName.length() == 0) return "";
        for (int i = 0; i < previousVetsList.size(); i++) {
            if (previousVetsList.get(i).compareToIgnoreCase(vetName) == 0) {
                previousVetsList.remove(i);
                break;
            }
        }
        previousVetsList.add(0, vetName);

        storePreviousVet(previousVetsList);

        return vetName;
    }

    /**
     * Drops every "-" and then removes at most one entry from the end; for example four stored
     * names plus "-" plus a new name is six, five after removing "-", then four after the trim.
     */
    private void storePreviousVet(ArrayList<String> previousVetsList) {
        previousVetsList.removeAll(Collections.singletonList("-"));
        if (previousVetsList.size() > 4) previousVetsList.remove(previousVetsList.size() - 1);
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences
                (getContext());
        String setValue = TextUtils.join("|", previousVetsList);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("previousVets", setValue);
        editor.apply();
    }

}
