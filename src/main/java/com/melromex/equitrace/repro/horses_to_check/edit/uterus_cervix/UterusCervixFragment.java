/*
 * Shows two tabs, edema/cervix and uterine fluid, in an inner ViewPager2, plus a caslicks button
 * that opens one of two dialogs depending on whether the mare is stitched. The two tab fragments
 * are built once in the two-argument constructor and handed out by the adapter, so the same
 * instances later answer generateNote and getUterineEdema. The caslicks dialogs are created only
 * when the button is pressed, and until then their getters return an empty string or false. The
 * activity result for request code 1 is passed to the open-caslicks dialog, and the permission
 * result for code 13 to the edema child.
 */
package com.melromex.equitrace.repro.horses_to_check.edit.uterus_cervix;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.caslicks.CaslicksFragment;
import com.melromex.equitrace.repro.caslicks.CaslicksFragmentInterface;
import com.melromex.equitrace.repro.caslicks.OpenCaslicksBottomSheetFragment;
import com.melromex.equitrace.repro.db.MareData;

import java.util.ArrayList;
import java.util.List;

public class UterusCervixFragment extends Fragment implements CaslicksFragmentInterface {
    /**
     * Must match createFragment, which returns the edema child for position 0 and the fluid child
     * for any other position.
     */
    private static final int NUMBER_OF_TABS = 2;

    private EdemaCervixFragment edemaCervixFragment;
    private UterineFluidFragment uterineFluidFragment;

    private MareData mareData;
    private CaslicksFragment caslicksFragment;
    private OpenCaslicksBottomSheetFragment openCaslicksFragment;

    private Button caslicksButton;
    private ViewPager2 parentViewPager2;

    /**
     * Leaves every field null; onCreateView then keeps the caslicks button's label from the
     * layout.
     */
    public UterusCervixFragment() {}

    public UterusCervixFragment(MareData mareData, ViewPager2 viewPager) {
        this.parentViewPager2 = viewPager;
        this.mareData = mareData;
        // Only the edema child also receives the parent pager; both children share this same
        // MareData reference.
        this.edemaCervixFragment = new EdemaCervixFragment(this.mareData, this.parentViewPager2);
        this.uterineFluidFragment = new UterineFluidFragment(this.mareData);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_uterus_cervix, container, false);

        // Jumps the parent pager to page index 3, the same move next() makes.
        rootView.findViewById(R.id.treatments).setOnClickListener(v -> parentViewPager2.setCurrentItem(3));

        caslicksButton = rootView.findViewById(R.id.caslicks);
        if (mareData != null) {
            // A stitched mare gets the open-caslicks label, matching the dialog that shopPopup
            // will choose.
            caslicksButton.setText(mareData.isStitched() ? R.string.openCaslicks : R.string.caslicks);
        }
        caslicksButton.setOnClickListener(v -> shopPopup());

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        List<String> tabTitles = new ArrayList<>();
        tabTitles.add(getString(R.string.edemaCervix));
        tabTitles.add(getString(R.string.uterineFluid));

        ViewPager2 pager = rootView.findViewById(R.id.pager);
        pager.setAdapter(new TabsCollectionAdapter(this));
        TabLayout tabs = rootView.findViewById(R.id.tab_layout);
        // Titles are looked up by position, so the list order must follow createFragment's order.
        new TabLayoutMediator(tabs, pager, (tab, position) -> tab.setText(tabTitles.get(position))).attach();
    }

    @Override
    public void next() {
        parentViewPager2.setCurrentItem(3);
    }

    public String getCaslicksNote() {
        // Stays null until showCaslicks has run, so generateNote then gets an empty caslicks part.
        if (caslicksFragment == null) {
            return "";
        }
        return caslicksFragment.generateNote();
    }

    public String getOpenCaslicksNote() {
        if (openCaslicksFragment == null) {
            return "";
        }

        return openCaslicksFragment.getNote();
    }

    private void shopPopup() {
        if (mareData.isStitched()) {
            showOpenCaslicks();
        }
        else {
            showCaslicks();
        }
    }

    public void showCaslicks() {
        // A new dialog on every press replaces the earlier one, so the note and getStitched
        // reflect only the latest dialog.
        caslicksFragment = new CaslicksFragment(mareData, this, getActivity());
        caslicksFragment.show(getChildFragmentManager(), CaslicksFragment.TAG);
    }

    public void showOpenCaslicks() {
        // Unlike the caslicks dialog, this one is created once and reused, so its state persists
        // between openings.
        if (openCaslicksFragment == null) {
            openCaslicksFragment = new OpenCaslicksBottomSheetFragment(mareData, this);
        }
        openCaslicksFragment.show(getChildFragmentManager(), OpenCaslicksBottomSheetFragment.TAG);
    }

    /**
     * A newline is added only when text exists and does not already end in one. Example: edema
     * "A", fluid "" gives "A\n", and the check before caslicks adds nothing. Caslicks "C" gives
     * "A\nC", then a newline is added before an empty open note, so the result is "A\nC\n".
     */
    public String generateNote() {
        StringBuilder builder = new StringBuilder();
        builder.append(edemaCervixFragment.generateNote(false));
        builder.append(builder.length() > 0 ? "\n" : "");
        builder.append(uterineFluidFragment.generateNote(false));
        builder.append(builder.length() > 0 && builder.lastIndexOf("\n") != builder.length() - 1 ? "\n" : "");
        builder.append(getCaslicksNote().length() > 0 ? getCaslicksNote() : "");
        builder.append(builder.length() > 0 && builder.lastIndexOf("\n") != builder.length() - 1 ? "\n" : "");
        builder.append(getOpenCaslicksNote().length() > 0 ? getOpenCaslicksNote() : "");
        return builder.toString();
    }

    public boolean getStitched() {
        if (caslicksFragment == null) {
            return false;
        }

        return caslicksFragment.getStitched();
    }

    public boolean getCaslicksOpened() {
        if (openCaslicksFragment == null) {
            return false;
        }

        return openCaslicksFragment.getOpened();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Assumes showOpenCaslicks has already created the dialog before a code-1 result arrives.
        if (requestCode == 1) {
            openCaslicksFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public int getUterineEdema() {
        return edemaCervixFragment.getUterineEdema();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only code 13 is forwarded, to the edema child; other codes are dropped, and super is not
        // called.
        if (requestCode == 13) {
            edemaCervixFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Inner rather than static, so it can return the outer fragment's prebuilt children.
     */
    public class TabsCollectionAdapter extends FragmentStateAdapter {
        public TabsCollectionAdapter(Fragment fragment) {
            super(fragment);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Returns the same instances on every call instead of creating new fragments.
            if (position == 0) {
                return edemaCervixFragment;
            }
            else {
                return uterineFluidFragment;
            }
        }

        @Override
        public int getItemCount() {
            return NUMBER_OF_TABS;
        }
    }
}
