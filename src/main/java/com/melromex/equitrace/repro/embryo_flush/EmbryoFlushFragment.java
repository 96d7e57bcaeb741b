/*
 * Flush details page, with text fields for fluid used, volume, cellularity and quality, a
 * fluid-cultured toggle, and a three-button group for nothing recovered, embryo recovered or
 * unfertilised ova recovered. Each selection in the group is passed to FlushHasEmbryosCallback,
 * which the flush activity's adapter uses to add or remove the embryos page. generateNote turns
 * the entered values into one comma-separated line headed by the localised flush title. Button
 * labels come from TermsDB under the TERM_SCREEN key.
 */
package com.melromex.equitrace.repro.embryo_flush;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.ToggleButtonGroup;
import com.melromex.equitrace.repro.ToggleButtonGroupCallback;
import com.melromex.equitrace.repro.terms.TermsDB;

import java.util.ArrayList;
import java.util.List;

public class EmbryoFlushFragment extends Fragment {

    private ToggleButtonGroup toggleButtonGroup;
    private final ViewPager2 parentViewPager2;
    /**
     * Screen key for TermsDB lookups; Embryo.getReceipientNote uses the same literal key.
     */
    private static String TERM_SCREEN = "Embryo Flush";
    private EditText editTextFluidUsed;
    private EditText editTextVolume;
    private EditText editTextCellularity;
    private EditText editTextQuality;
    private ToggleButton toggleButtonFluidCultured;
    private FlushHasEmbryosCallback flushHasEmbryosCallback;

    /**
     * Leaves no pager and no callback; the group callback skips notifying when the callback is
     * null.
     */
    public EmbryoFlushFragment() {
        parentViewPager2 = null;
    }

    public EmbryoFlushFragment(ViewPager2 parentViewPager2, FlushHasEmbryosCallback flushHasEmbryosCallback) {
        this.parentViewPager2 = parentViewPager2;
        this.flushHasEmbryosCallback = flushHasEmbryosCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_embryo_flush, container, false);
        this.editTextFluidUsed = (EditText) view.findViewById(R.id.edit_text_embryo_flush_fluid_used);
        this.editTextVolume = (EditText) view.findViewById(R.id.edit_text_embryo_flush_volume);
        this.editTextCellularity = (EditText) view.findViewById(R.id.edit_text_embryo_flush_cellularity);
        this.editTextQuality = (EditText) view.findViewById(R.id.edit_text_embryo_flush_quality);
        this.toggleButtonFluidCultured = (ToggleButton) view.findViewById(R.id.toggle_embryo_flush_fluid_cultured);
        ArrayList<Button> buttons = new ArrayList<>();
        buttons.add(view.findViewById(R.id.button_nothing_recovered));
        buttons.add(view.findViewById(R.id.button_embryo_recovered));
        buttons.add(view.findViewById(R.id.button_unfertilised_ova_recovered));
        this.toggleButtonGroup = new ToggleButtonGroup(buttons);
        this.toggleButtonGroup.setCallback(getToggleButtonGroupCallback());

        Button doneBtn = view.findViewById(R.id.btn_embryo_flush_next);
        // Advances the parent pager by one page.
        doneBtn.setOnClickListener(view1 -> parentViewPager2.setCurrentItem(parentViewPager2.getCurrentItem() + 1));

        setupTerms(view);
        return view;
    }

    /**
     * The fluid-cultured toggle shows the same term whether on or off; the nothing-recovered
     * button keeps its layout text.
     */
    public void setupTerms(View View){
        TermsDB db = TermsDB.getInstance();
        ToggleButton fluidCultured = (ToggleButton) View.findViewById(R.id.toggle_embryo_flush_fluid_cultured);
        Button EmbryoRecovered = (Button) View.findViewById(R.id.button_embryo_recovered);
        Button unfertilised = (Button) View.findViewById(R.id.button_unfertilised_ova_recovered);
        String fluidCulturedTerm = db.getTerm(TERM_SCREEN, "Fluid Cultured");
        fluidCultured.setTextOn(fluidCulturedTerm);
        fluidCultured.setTextOff(fluidCulturedTerm);
        fluidCultured.setText(fluidCulturedTerm);
        EmbryoRecovered.setText(db.getTerm(TERM_SCREEN, "Embryo Recovered"));
        unfertilised.setText(db.getTerm(TERM_SCREEN, "Unfertilised Ova Recovered"));
    }

    private ToggleButtonGroupCallback getToggleButtonGroupCallback() {
        // Ignores the passed selection and rereads the group; any selection other than nothing
        // recovered counts as having embryos.
        return selection -> {
            if (flushHasEmbryosCallback != null) {
                if (toggleButtonGroup.getSelected() == R.id.button_nothing_recovered) {
                    flushHasEmbryosCallback.noEmbryos();
                } else {
                    flushHasEmbryosCallback.hasEmbryos();
                }
            }
        };
    }

    /**
     * Example: fluid "X", volume "1", toggle off and embryo recovered with term E build " X: 1L,
     * E,". The title prefix and comma stripping then give "<flush title>, X: 1L, E". When nothing
     * is entered the result is empty, which lets the activity skip this page's note.
     */
    public String generateNote(){
        StringBuilder note = new StringBuilder();
        TermsDB db = TermsDB.getInstance();

        // EditText.length() counts the raw text, so whitespace-only input still adds a segment.
        // Fluid and volume are trimmed; cellularity and quality are appended as typed.
        if(editTextFluidUsed.length() > 0){
            note.append(" ");
            note.append(editTextFluidUsed.getText().toString().trim());
            note.append(":");
        }

        if(editTextVolume.length() > 0){
            note.append(" ");
            note.append(editTextVolume.getText().toString().trim());
            // 'L' is appended to the volume as its unit.
            note.append("L,");
        }

        if(editTextCellularity.length() > 0){
            note.append(" ");
            note.append(editTextCellularity.getText().toString());
            note.append(",");
        }

        if(editTextQuality.length() > 0){
            note.append(" ");
            note.append(editTextQuality.getText().toString());
            note.append(",");
        }

        if(this.toggleButtonFluidCultured.isChecked()){
            note.append(" ");
            note.append(db.getTerm(TERM_SCREEN, "Fluid Cultured", true));
            note.append(",");
        }

        // This label is a fixed English string, not a TermsDB term.
        if (this.toggleButtonGroup.getSelected() == R.id.button_nothing_recovered) {
            note.append(" Nothing Recovered,");
        }
        if (this.toggleButtonGroup.getSelected() == R.id.button_embryo_recovered) {
            note.append(" ");
            note.append(db.getTerm(TERM_SCREEN, "Embryo Recovered", true));
            note.append(",");
        }
        if (this.toggleButtonGroup.getSelected() == R.id.button_unfertilised_ova_recovered) {
            note.append(" ");
            note.append(db.getTerm(TERM_SCREEN, "Unfertilised Ova Recovered", true));
            note.append(",");
        }
        if (note.length() > 0) {
            note.insert(0, LanguageUtils.getFarmLocalisedString(getActivity(), R.string.embryoFlush) + ",");
            // Only a trailing comma is stripped; with only a fluid entry the note ends in ':' and
            // keeps it.
            if(note.toString().endsWith(",")){
                note.setLength(note.length() - 1);
            }
        }

        return note.toString();
    }
}
