/*
 * Records a mare's teasing result: five buttons act as a single-choice group, a text box takes
 * comments, and further buttons open a cover bottom sheet to schedule teasing or cover, or jump to
 * the treatments page. generateNote turns the choice and comment into a note prefixed with a
 * localised "mare teased" label, adds a tease HFM entry to the mare when there is text, and
 * appends any note returned by the cover sheet. getTeaseCategory maps the same choice to a note
 * category. The sheet reports back through coverFragmentDone, which stores its note and may move
 * the pager forward.
 */
package com.melromex.equitrace.repro.tease;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.melromex.equitrace.HfmEntry;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.NoteCategory;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.cover.CoverFragment;
import com.melromex.equitrace.repro.cover.CoverFragmentInterface;
import com.melromex.equitrace.repro.cover.CoverFragmentType;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.terms.TermsDB;

import java.util.ArrayList;
import java.util.Calendar;

public class TeaseFragment extends Fragment implements CoverFragmentInterface {

    /**
     * Screen key under which TermsDB looks up this page's button labels and note terms.
     */
    private static final String TERM_SCREEN = "Tease";

    /**
     * Stays null until the cover sheet calls coverFragmentDone; getCoverNote reads it as "" until
     * then.
     */
    private String coverNote;
    private static final String TEASE = "Tease";
    private CoverFragment coverFragment;
    private final ViewPager2 viewPager2;
    private final MareData mareData;


    /**
     * Leaves the pager and mare null; only the two-argument constructor supplies what the click
     * handlers and generateNote use.
     */
    public TeaseFragment() {
        viewPager2 = null;
        mareData = null;
        // Required empty public constructor
    }

    TeaseFragment(ViewPager2 viewPager2, MareData mareData){
        this.mareData = mareData;
        this.viewPager2 = viewPager2;
    }



    /**
     * Holds the view id of the chosen button, or -1 before any choice, and is compared against the
     * five button ids.
     */
    private ArrayList<Button> buttons = new ArrayList<>();
    private int selected = -1;
    private EditText editTextComments;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tease, container, false);

        buttons.add((Button)view.findViewById(R.id.button_tease_urinating_immediately));
        buttons.add((Button)view.findViewById(R.id.button_tease_urinating_after_short_while));
        buttons.add((Button)view.findViewById(R.id.button_tease_winking));
        buttons.add((Button)view.findViewById(R.id.button_tease_quieter));
        buttons.add((Button)view.findViewById(R.id.button_tease_out_of_heat));

        // Each click turns the clicked button's selected drawable on and every other one off, and
        // records its id. Clicking it again keeps it chosen, since there is no way to clear a
        // choice.
        for(Button b : buttons){
            b.setOnClickListener(view1 -> {
                for (Button button : buttons) {
                    switchButtons(button, button == view1);
                    if (button == view1) {
                        selected = button.getId();
                    }
                }
            });
        }

        editTextComments = (EditText) view.findViewById(R.id.edittext_tease_notes);

        // Teasing and cover scheduling open the same bottom sheet and differ only in the type
        // passed to it.
        view.findViewById(R.id.button_schedule_teasing).setOnClickListener(view1 -> {
            showCoverBottomSheet(CoverFragmentType.Tease);
        });

        view.findViewById(R.id.button_schedule_cover).setOnClickListener(view1 -> {
            showCoverBottomSheet(CoverFragmentType.CoverNormal);
        });

        view.findViewById(R.id.treatments).setOnClickListener(view1 -> {
            // Page 1 of the host pager is the treatments page.
            viewPager2.setCurrentItem(1);
        });

        setupTerms(view);

        return view;
    }

    /**
     * Labels the buttons with the same TermsDB keys that generateNote uses to turn the choice back
     * into text.
     */
    public void setupTerms(View rootView){
        TermsDB termsDB = TermsDB.getInstance();


        Button urinatingImmediately = (Button) rootView.findViewById(R.id.button_tease_urinating_immediately);
        Button urinatingShortTime = (Button) rootView.findViewById(R.id.button_tease_urinating_after_short_while);
        Button winking = (Button) rootView.findViewById(R.id.button_tease_winking);
        Button quieterLessEarPinning = (Button) rootView.findViewById(R.id.button_tease_quieter);
        Button outOfHeat = (Button) rootView.findViewById(R.id.button_tease_out_of_heat);

        urinatingImmediately.setText(termsDB.getTerm(TERM_SCREEN, "Urinating immediately"));
        urinatingShortTime.setText(termsDB.getTerm(TERM_SCREEN, "Urinating after a short time"));
        winking.setText(termsDB.getTerm(TERM_SCREEN, "Winking"));
        quieterLessEarPinning.setText(termsDB.getTerm(TERM_SCREEN, "Quieter, Less Ear Pinning"));
        outOfHeat.setText(termsDB.getTerm(TERM_SCREEN, "Out of Heat"));
    }


    private String getCoverNote(){
        return coverNote == null ? "" : coverNote;
    }
    /**
     * Example: choosing Winking with the comment "swollen" gives "Winking; swollen" and then
     * "<teased label> Winking; swollen", with any cover note on the next line. With no choice and
     * no comment, the note stays empty, no HFM entry is added and no label is prefixed.
     */
    public String generateNote(){
        StringBuilder note = new StringBuilder();
        TermsDB termsDB = TermsDB.getInstance();

        String selectedAsText = "";
        if(selected == R.id.button_tease_urinating_immediately){
            selectedAsText = termsDB.getTerm(TERM_SCREEN, "Urinating immediately", true);
        }else if(selected == R.id.button_tease_urinating_after_short_while) {
            selectedAsText = termsDB.getTerm(TERM_SCREEN, "Urinating after a short time", true);
        }else if(selected == R.id.button_tease_winking) {
            selectedAsText = termsDB.getTerm(TERM_SCREEN, "Winking", true);
        }else if(selected == R.id.button_tease_quieter) {
            selectedAsText = termsDB.getTerm(TERM_SCREEN, "Quieter, Less Ear Pinning", true);
        }else if(selected == R.id.button_tease_out_of_heat) {
            selectedAsText = termsDB.getTerm(TERM_SCREEN, "Out of Heat", true);
        }

        note.append(selectedAsText);
        // The semicolon is added only after a chosen term, so a comment alone has no leading
        // separator.
        note.append(note.length() == 0 ? "" : ";");

        if(editTextComments.getText().length() > 0) {
            note.append(note.length() > 0 ? " " : "");
            note.append(editTextComments.getText().toString());
        }

        // The entry is stamped with the current time in epoch seconds and built on every call, but
        // it is added to the mare only when the note has text.
        HfmEntry hfmEntry = mareData.createHFMEntryForProcedure(getActivity(), MareData.HFMProcedure.HFM_TEASE, UserDetails.getInstance().getName(), Calendar.getInstance().getTimeInMillis() / 1000L, null, UserDetails.getInstance());
        hfmEntry.setResults(selectedAsText);
        hfmEntry.setComment(editTextComments.getText().toString());

        if(note.length() > 0) {
            mareData.addHfmEntry(hfmEntry, "Tease");
        }

        if(note.length() > 0) {
            note.insert(0, LanguageUtils.getFarmLocalisedString(getActivity(), R.string.mare_teased_colon) + " ");
        }

        // Because a chosen term always ends in ";", this only trims a comma that ends the comment
        // itself.
        if(note.toString().endsWith(",")){
            note.setLength(note.length() - 1);
        }

        if(getCoverNote().length() > 0){
            if(note.length() > 0) {
                note.append("\n");
            }
            note.append(getCoverNote());
        }

        return note.toString();
    }

    /**
     * Falls back to REPRO_NOTE when no button is chosen.
     */
    public NoteCategory getTeaseCategory(){
        if(selected == R.id.button_tease_urinating_immediately){
            return NoteCategory.TEASING_NOTE_URINATING_IMMEDIATELY;
        }else if(selected == R.id.button_tease_urinating_after_short_while) {
            return NoteCategory.TEASING_NOTE_URINATING_SHORT_TIME;
        }else if(selected == R.id.button_tease_winking) {
            return NoteCategory.TEASING_NOTE_URINATING_WINKING;
        }else if(selected == R.id.button_tease_quieter) {
            return NoteCategory.TEASING_NOTE_URINATING_QUIETER;
        }else if(selected == R.id.button_tease_out_of_heat) {
            return NoteCategory.TEASING_NOTE_URINATING_OUT_OF_HEAT;
        }
        return NoteCategory.REPRO_NOTE;
    }


    /**
     * The sheet is created once and reused, but its callback and its coverType argument are reset
     * on each open, so the last button pressed decides the type.
     */
    private void showCoverBottomSheet(CoverFragmentType type){
        if(coverFragment == null){
            coverFragment = new CoverFragment(mareData, false);
        }
        coverFragment.callback = this;
        Bundle bundle = new Bundle();
        bundle.putInt("coverType", type.getValue());
        coverFragment.setArguments(bundle);
        coverFragment.show(getChildFragmentManager(), CoverFragment.TAG);
    }

    /**
     * Finds the button's drawable by its id; an id outside the five cases changes nothing.
     */
    private void switchButtons(Button button, boolean on){
        if(button.getId() == R.id.button_tease_urinating_immediately){
            switchUrinatingImmediately(button, on);
        }else if(button.getId() == R.id.button_tease_urinating_after_short_while){
            switchUrinatingAfter(button, on);
        }else if(button.getId() == R.id.button_tease_winking){
            switchWinking(button, on);
        }else if(button.getId() ==R.id.button_tease_quieter){
            switchQuieter(button, on);
        }else if(button.getId() == R.id.button_tease_out_of_heat){
            switchOutOfHeat(button, on);
        }
    }

    private void switchUrinatingImmediately(Button button, boolean on){
        button.setBackgroundResource(on ? R.drawable.repro_teasing_urinating_immediately_rounded_button_selected : R.drawable.repro_teasing_urinating_immediately_rounded_button);
    }

    private void switchUrinatingAfter(Button button, boolean on){
        button.setBackgroundResource(on ? R.drawable.repro_teasing_urinating_short_while_rounded_button_selected : R.drawable.repro_teasing_urinating_short_while_rounded_button);
    }

    private void switchWinking(Button button, boolean on) {
        button.setBackgroundResource(on ? R.drawable.repro_teasing_winking_rounded_button_selected : R.drawable.repro_teasing_winking_rounded_button);
    }

    private void switchQuieter(Button button, boolean on) {
        button.setBackgroundResource(on ? R.drawable.repro_teasing_quieter_rounded_button_selected : R.drawable.repro_teasing_quieter_rounded_button);
    }

    private void switchOutOfHeat(Button button, boolean on) {
        button.setBackgroundResource(on ? R.drawable.repro_teasing_out_of_heat_rounded_button_selected : R.drawable.repro_teasing_out_of_heat_rounded_button);
    }


    @Override
    public void coverFragmentDone(String note, boolean scheduleMade) {
        coverNote = note;
        mareData.setCoverNote(note);
        if(scheduleMade){
            viewPager2.setCurrentItem(viewPager2.getCurrentItem()+1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Relies on the cover sheet having been opened, since coverFragment is only created in
        // showCoverBottomSheet.
        if (requestCode == 13){
            coverFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
