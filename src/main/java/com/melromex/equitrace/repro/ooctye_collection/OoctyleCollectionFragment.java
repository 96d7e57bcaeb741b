/*
 * Records follicles found at oocyte collection. Typing a count grows a list of Follicle entries
 * that a recycler adapter displays, and generateNote writes the count plus the sizes grouped by
 * left and then right ovary. The mare must be set through setMareData before the view is created,
 * because onViewCreated checks it for a vet name and may show a popup that stores the chosen name.
 * The treatments button moves the host pager to page 1.
 */
package com.melromex.equitrace.repro.ooctye_collection;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.vet_popup.VetPopup;

import java.util.ArrayList;
import java.util.Locale;

public class OoctyleCollectionFragment extends Fragment {
    /**
     * Holds the count last typed. Only the first numberFollicles entries of follicles are shown
     * and reported, while the list may hold more.
     */
    private int numberFollicles = 0;
    /**
     * Created on the first positive count and never shrunk, so entries survive when the count is
     * lowered and then raised again.
     */
    private ArrayList<Follicle> follicles;
    private VetPopup vetPopup;
    private MareData mareData;

    private final ViewPager2 parentViewPager2;

    public static class Follicle {
        /**
         * True puts the follicle under the left-ovary heading in the note; false puts it under the
         * right.
         */
        public boolean lovary;
        /**
         * -1 means no size was recorded and prints as "NR"; any value from 0 up prints as the
         * number.
         */
        public int size = -1;
        public String comment;

        public String sizeAsString() {
            if (size >= 0) {
                return String.format(Locale.getDefault(), "%d", size);
            }

            return "NR";
        }
    }

    /**
     * Only the pager constructor gives the treatments button a pager to move.
     */
    public OoctyleCollectionFragment() {
        this.parentViewPager2 = null;
    }

    public OoctyleCollectionFragment(ViewPager2 parentVp) {
        this.parentViewPager2 = parentVp;
    }

    public void setMareData(MareData mareData) {
        this.mareData = mareData;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_oocyte_collection, container, false);
        OocyteFollicleAdapter adapter = new OocyteFollicleAdapter(getActivity());
        RecyclerView recyclerView = view.findViewById(R.id.elements_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        final EditText editText = view.findViewById(R.id.folliclesEditText);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int numPrevFollicles = numberFollicles;

                // Empty text counts as zero. A count of zero or below returns before the list or
                // the adapter is touched.
                numberFollicles = editText.getText().toString().isEmpty() ? 0 : Integer.parseInt(editText.getText().toString());
                if (numberFollicles <= 0) {
                    return;
                }

                if (follicles == null) {
                    follicles = new ArrayList<>(16);
                }

                // new follicles default to the left ovary; existing entries are kept
                for (int i = numPrevFollicles; i < numberFollicles; i++) {
                    // For example, going from 3 to 5 adds entries 3 and 4. Going from 5 to 2 and
                    // back to 4 adds none, because entries 2 and 3 are still in the list.
                    if (i >= follicles.size()) {
                        Follicle follicle = new Follicle();
                        follicle.lovary = true;
                        follicles.add(follicle);
                    }
                }

                // The adapter receives the whole list and the count, which may be smaller than the
                // list size.
                adapter.changeFollicleCount(follicles, numberFollicles);
            }
        });

        Button btn = view.findViewById(R.id.btn_treatments);
        btn.setOnClickListener((v) -> {
            parentViewPager2.setCurrentItem(1);
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This runs for every new view, so the vet check repeats each time the page's view is
        // recreated.
        openPreviousVetsDialog();
    }

    public void rOvarySwitch() {

    }

    public String generateNote() {
        StringBuilder follicleNotes = new StringBuilder();

        // The localised template gets the total count as its single integer argument.
        follicleNotes.append(String.format(Locale.getDefault(), LanguageUtils.getFarmLocalisedString(getActivity(), R.string.oocyte_collection_num_total_follicles), numberFollicles));

        // Left and right ovaries are written in two passes so each group gets one heading. For
        // example, left 20, left unsized with comment "cyst" and right 15 give the total, the left
        // heading with "20,NR cyst", then the right heading with "15".
        boolean first = true;
        for (int i = 0; i < numberFollicles; i++) {
            Follicle cur = follicles.get(i);
            if (cur.lovary) {
                if (first) {
                    follicleNotes.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.l_ovary_follicles));
                    first = false;
                } else {
                    follicleNotes.append(",");
                }

                // The comment follows the size after a space, but only when it is non-empty.
                if (cur.comment != null && cur.comment.length() > 0) {
                    follicleNotes.append(String.format("%s %s", cur.sizeAsString(), cur.comment));
                } else {
                    follicleNotes.append(String.format("%s", cur.sizeAsString()));
                }
            }
        }

        // Reset so the right-ovary heading is written once, before its first entry.
        first = true;
        for (int i = 0; i < numberFollicles; i++) {
            Follicle cur = follicles.get(i);
            if (!cur.lovary) {
                if (first) {
                    follicleNotes.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.r_ovary_follicles));
                    first = false;
                } else {
                    follicleNotes.append(",");
                }

                if (cur.comment != null && cur.comment.length() > 0) {
                    follicleNotes.append(String.format("%s %s", cur.sizeAsString(), cur.comment));
                } else {
                    follicleNotes.append(String.format("%s", cur.sizeAsString()));
                }
            }
        }

        return follicleNotes.toString();
    }

    public void openPreviousVetsDialog() {
        // Shows the popup only when adding the vet is turned on and the mare has no vet name yet.
        if (!(UserDetails.getInstance().isAddVetToExam()) || mareData.hasVetName()) {
            return;
        }

        vetPopup = new VetPopup(getActivity(), (vetName) -> {
            mareData.setVetName(vetName);
            vetPopup.dismiss();
        });

        // Back and outside taps are disabled; the callback above stores the name and dismisses the
        // popup.
        vetPopup.setCancelable(false);

        // A full-width, content-height layout is applied to the popup window after show().
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(vetPopup.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        vetPopup.show();
        vetPopup.getWindow().setAttributes(lp);
    }
}
