/*
 * Builds the post-foaling exam page, with two segmented choices for placenta and uterus plus a
 * free-text comment. generateNote turns these into localised note text and also records them as a
 * post-foaling HFM entry on the shared mareData. A diagnostics note arrives through the
 * DiagnosticsFragmentInterface callback and is read back by the hosting activity. When the view is
 * created, the page may ask for the examining vet's name, which is stored on mareData.
 */
package com.melromex.equitrace.repro.post_foaling;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.HfmEntry;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.SegmentedGroup;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.cover.CoverFragment;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.diagnostics.DiagnosticsFragment;
import com.melromex.equitrace.repro.diagnostics.DiagnosticsFragmentInterface;
import com.melromex.equitrace.repro.vet_popup.VetPopup;

import java.util.Calendar;

public class PostFoalingFragment extends Fragment implements DiagnosticsFragmentInterface {
    /**
     * Key under which generateNote adds its HFM entry to mareData.
     */
    private static final String POST_FOALING = "PostFoaling";
    private final ViewPager2 viewPager2;
    private final DateTimeUtils dateTimeUtils;
    private SegmentedGroup segmentedGroupPlacenta;
    private SegmentedGroup segmentedGroupUterus;
    private EditText editTextComments;
    private DiagnosticsFragment diagnosticsFragment;
    private MareData mareData;
    private String diagnosticsNote;
    private VetPopup vetPopup;

    /**
     * The framework needs this no-argument constructor to recreate fragments. It leaves viewPager2
     * and mareData null, so openPreviousVetsDialog then shows nothing.
     */
    public PostFoalingFragment() {
        this.viewPager2 = null;
        this.dateTimeUtils = null;
    }

    PostFoalingFragment(FragmentActivity activity, ViewPager2 viewPager2, MareData mareData) {
        this.viewPager2 = viewPager2;
        this.dateTimeUtils = new DateTimeUtils(activity);
        this.mareData = mareData;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_post_foaling, container, false);
        segmentedGroupPlacenta = view.findViewById(R.id.segmented_foaling_placenta);
        segmentedGroupUterus = view.findViewById(R.id.segmented_foaling_uterus);
        editTextComments = view.findViewById(R.id.edittext_post_foaling_notes);

        // Moves the pager to position 1, which the activity's adapter fills with the treatments
        // page.
        view.findViewById(R.id.treatments).setOnClickListener(v -> viewPager2.setCurrentItem(1));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs on every view creation, and the checks inside decide whether a prompt appears.
        openPreviousVetsDialog();
    }

    private void showDiagnosticsBottomSheet() {
        if (diagnosticsFragment == null)
            diagnosticsFragment = new DiagnosticsFragment(this, mareData);
        diagnosticsFragment.show(getChildFragmentManager(), CoverFragment.TAG);
    }


    /**
     * Each selected option adds its label and state followed by a comma, with a leading space only
     * when text already precedes it. The comment follows after a space, and only a comma at the
     * very end is removed. With title T, placenta passed, uterus involuted and no comment, the
     * text is T, the placenta and passed strings with a comma, then the uterus and involuted
     * strings with a comma, and the last comma is dropped. If a comment follows, the comma before
     * it stays. A selection matching none of the listed buttons adds nothing.
     */
    public String generateNote(String title) {
        StringBuilder builder = new StringBuilder();

        if (!title.isEmpty()) {
            builder.append(title);
        }

        // Append Placenta information
        if (segmentedGroupPlacenta.getCheckedRadioButtonId() == R.id.button_placenta_passed) {
            builder.append(builder.length() > 0 ? " " : "");
            builder.append(LanguageUtils.getFarmLocalisedString(this.getActivity(), R.string.placenta));
            builder.append(" ");
            builder.append(LanguageUtils.getFarmLocalisedString(this.getActivity(), R.string.passed));
            builder.append(",");
        } else if (segmentedGroupPlacenta.getCheckedRadioButtonId() == R.id.button_placenta_tags_present) {
            builder.append(builder.length() > 0 ? " " : "");
            builder.append(LanguageUtils.getFarmLocalisedString(this.getActivity(), R.string.placenta));
            builder.append(" ");
            builder.append(LanguageUtils.getFarmLocalisedString(this.getActivity(), R.string.tags_present));
            builder.append(",");
        } else if (segmentedGroupPlacenta.getCheckedRadioButtonId() == R.id.button_placenta_retained) {
            builder.append(builder.length() > 0 ? " " : "");
            builder.append(LanguageUtils.getFarmLocalisedString(this.getActivity(), R.string.placenta));
            builder.append(" ");
            builder.append(LanguageUtils.getFarmLocalisedString(this.getActivity(), R.string.retained));
            builder.append(",");
        }

        // Append uterus information
        if (segmentedGroupUterus.getCheckedRadioButtonId() == R.id.button_uterus_involuted) {
            builder.append(builder.length() > 0 ? " " : "");
            builder.append(LanguageUtils.getFarmLocalisedString(this.getActivity(), R.string.uterus));
            builder.append(" ");
            builder.append(LanguageUtils.getFarmLocalisedString(this.getActivity(), R.string.involuted));
            builder.append(",");
        } else if (segmentedGroupUterus.getCheckedRadioButtonId() == R.id.button_uterus_some_involution) {
            builder.append(builder.length() > 0 ? " " : "");
            builder.append(LanguageUtils.getFarmLocalisedString(this.getActivity(), R.string.uterus));
            builder.append(" ");
            builder.append(LanguageUtils.getFarmLocalisedString(this.getActivity(), R.string.some_involution));
            builder.append(",");
        } else if (segmentedGroupUterus.getCheckedRadioButtonId() == R.id.button_uterus_not_involuted) {
            builder.append(builder.length() > 0 ? " " : "");
            builder.append(LanguageUtils.getFarmLocalisedString(this.getActivity(), R.string.uterus));
            builder.append(" ");
            builder.append(LanguageUtils.getFarmLocalisedString(this.getActivity(), R.string.not_involuted));
            builder.append(",");
        }

        if (editTextComments.getText().length() > 0) {
            builder.append((builder.length() > 0 ? " " : ""));
            builder.append(editTextComments.getText().toString());
        }

        if (builder.toString().endsWith(",")) {
            builder.setLength(builder.length() - 1);
        }

        // Every call, even one with empty text, creates an entry stamped with the current user and
        // the current time in Unix seconds and adds it under the POST_FOALING key.
        HfmEntry entry = mareData.createHFMEntryForProcedure(getActivity(),
                MareData.HFMProcedure.HFM_POSTFOALING_CHECK,
                UserDetails.getInstance().getName(),
                Calendar.getInstance().getTimeInMillis() / 1000,
                null, UserDetails.getInstance());

        entry.setOverrideName("Post Foaling Mare Check");
        String comment = builder.toString();
        // The entry stores the trimmed text, while the caller gets it untrimmed, so spaces at
        // either end, such as ones typed in the comment, stay in the returned note.
        entry.setComment(comment.trim());
        mareData.addHfmEntry(entry, POST_FOALING);

        return builder.toString();
    }

    @Override
    public void noteGenerated(String noteString) {
        // The diagnostics sheet sets this through the interface, and it stays null until then.
        this.diagnosticsNote = noteString;
    }

    public String getDiagnosticsNote() {
        // Null becomes "" so the activity can test the length and append without a null check.
        return this.diagnosticsNote == null ? "" : this.diagnosticsNote;
    }

    public void openPreviousVetsDialog() {
        // Prompts only when mareData is set, the user's setting adds a vet to exams, and the mare
        // has no vet name yet. The popup cannot be cancelled by back or an outside tap and closes
        // once a name is picked. The chosen name goes onto mareData, which the activity appends
        // through getVetNameForNote.
        if (mareData != null && UserDetails.getInstance().isAddVetToExam() && !mareData.hasVetName()) {
            vetPopup = new VetPopup(getActivity(), selectedName -> {
                mareData.setVetName(selectedName);
                vetPopup.dismiss();
            });

            vetPopup.setCancelable(false);

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(vetPopup.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // The full-width, content-height layout is based on the popup's current attributes and
            // applied after show(), so it takes effect on the shown window.
            vetPopup.show();

            vetPopup.getWindow().setAttributes(lp);
        }
    }
}
