/*
 * Fragment for the first wizard page: two segmented choices for placenta and uterus findings plus
 * free-text comments. It also has a button that moves the pager to the drug page and one that
 * opens a diagnostics bottom sheet. The sheet reports back through noteGenerated, and the activity
 * reads that text via getDiagnosticsNote. generateNote turns the current choices into a
 * comma-separated sentence and adds a post-abortion entry carrying it to the shared MareData on
 * every call. It needs onCreateView to have run first, since it reads the views found there.
 */
package com.melromex.equitrace.repro.post_abortion;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.Calendar;

public class PostAbortionFragment extends Fragment implements DiagnosticsFragmentInterface {

    /**
     * Tag passed with each entry added to MareData.
     */
    private static final String POST_ABORTION = "PostAbortion";
    private final ViewPager2 viewPager2;
    private final DateTimeUtils dateTimeUtils;
    private SegmentedGroup segmentedGroupPlacenta;
    private SegmentedGroup segmentedGroupUterus;
    private EditText editTextComments;

    private MareData mareData;
    private DiagnosticsFragment diagnosticsFragment;
    private String diagnosticsNote;

    /**
     * Leaves pager and date utilities null and mareData unset; only the three-argument constructor
     * supplies them.
     */
    @SuppressWarnings("unused")
    public PostAbortionFragment() {
        viewPager2 = null;
        dateTimeUtils = null;
    }

    PostAbortionFragment(FragmentActivity fragmentActivity, ViewPager2 viewPager2, MareData mareData) {
        this.viewPager2 = viewPager2;
        this.dateTimeUtils = new DateTimeUtils(fragmentActivity);
        this.mareData = mareData;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View rootView = inflater.inflate(
                R.layout.fragment_post_abortion, container, false);

        segmentedGroupPlacenta = rootView.findViewById(R.id.segmented_abortion_placenta);
        segmentedGroupUterus = rootView.findViewById(R.id.segmented_abortion_uterus);
        editTextComments = rootView.findViewById(R.id.edittext_post_abortion_notes);

        // Index 1 is the drug page in the activity's adapter.
        rootView.findViewById(R.id.treatments).setOnClickListener(view -> viewPager2.setCurrentItem(1));

        rootView.findViewById(R.id.btn_post_abortion_diagnostics).setOnClickListener(view -> showDiagnosticsBottomSheet());
        return rootView;
    }

    private void showDiagnosticsBottomSheet() {
        // The sheet is created on first tap and reused afterwards; CoverFragment.TAG serves as its
        // fragment-manager tag.
        if (diagnosticsFragment == null) {
            diagnosticsFragment = new DiagnosticsFragment(this, mareData);
        }

        diagnosticsFragment.show(getChildFragmentManager(), CoverFragment.TAG);
    }

    public String generateNote() {
        final StringBuilder builder = new StringBuilder();

        // At most one branch per group matches; a checked id matching none of the buttons, such as
        // no selection, adds nothing for that group.
        if (segmentedGroupPlacenta.getCheckedRadioButtonId() == R.id.button_placenta_passed) {
            builder.append((builder.length() > 0) ? " " : "");
            builder.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.placenta));
            builder.append(" ");
            builder.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.passed));
            // Each finding ends with a comma so the next part reads as a list; e.g. placenta
            // passed and uterus involuted give "<placenta> <passed>, <uterus> <involuted>," before
            // trimming.
            builder.append(",");
        } else if (segmentedGroupPlacenta.getCheckedRadioButtonId() == R.id.button_placenta_tags_present) {
            builder.append((builder.length() > 0) ? " " : "");
            builder.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.placenta));
            builder.append(" ");
            builder.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.tags_present));
            builder.append(",");
        } else if (segmentedGroupPlacenta.getCheckedRadioButtonId() == R.id.button_placenta_retained) {
            builder.append((builder.length() > 0) ? " " : "");
            builder.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.placenta));
            builder.append(" ");
            builder.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.retained));
            builder.append(",");
        }

        if (segmentedGroupUterus.getCheckedRadioButtonId() == R.id.button_uterus_involuted) {
            builder.append((builder.length() > 0) ? " " : "");
            builder.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.uterus));
            builder.append(" ");
            builder.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.involuted));
            builder.append(",");
        } else if (segmentedGroupUterus.getCheckedRadioButtonId() == R.id.button_uterus_some_involution) {
            builder.append((builder.length() > 0) ? " " : "");
            builder.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.uterus));
            builder.append(" ");
            builder.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.some_involution));
            builder.append(",");
        } else if (segmentedGroupUterus.getCheckedRadioButtonId() == R.id.button_uterus_not_involuted) {
            builder.append((builder.length() > 0) ? " " : "");
            builder.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.uterus));
            builder.append(" ");
            builder.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.not_involuted));
            builder.append(",");
        }

        if (editTextComments.getText().length() > 0) {
            builder.append((builder.length() > 0) ? " " : "");
            // Comments follow after a space with no comma added after them.
            builder.append(editTextComments.getText().toString());
        }

        // Strips the last comma when findings end the text; if the comments themselves end in a
        // comma, that one is stripped too.
        if (builder.toString().endsWith(",")) {
            builder.setLength(builder.length() - 1);
        }

        // Stamped with the current time in seconds and the current user; built and added even when
        // the note is empty.
        HfmEntry entry = this.mareData.createHFMEntryForProcedure(
                getActivity(),
                MareData.HFMProcedure.HFM_POSTABORTION_CHECK,
                UserDetails.getInstance().getName(),
                (Calendar.getInstance().getTimeInMillis() / 1000),
                null,
                UserDetails.getInstance());
        entry.setOverrideName("Post Abortion Mare Check");
        // The stored comment is trimmed, while the returned text is not.
        entry.setComment(builder.toString().trim());
        this.mareData.addHfmEntry(entry, POST_ABORTION);
        return builder.toString();
    }

    @Override
    public void noteGenerated(String noteGenerated) {
        // Replaces any earlier diagnostics note with the sheet's latest one.
        this.diagnosticsNote = noteGenerated;
    }

    public String getDiagnosticsNote() {
        // Returns "" before the sheet has reported, so callers can test length without a null
        // check.
        if (diagnosticsNote == null) {
            return "";
        } else
            return diagnosticsNote;
    }
}
