/*
 * Shows one side's ovary exam as a three-tab pager (size, consistency, other) inside a parent
 * ViewPager2, and copies the tab selections into an Ovary that it hands to MareData.
 * TabsCollectionAdapter creates the three tab fragments once, and storeOvary reads their state
 * through the adapter's fields on demand. generateNote and getOvary call storeOvary first, so the
 * Ovary reflects the current selections. The next button moves the parent pager to page 1 from the
 * left ovary and to page 2 from the right. On the left side a vet-name popup may open once the
 * view exists.
 */
package com.melromex.equitrace.repro.horses_to_check.edit.ovary;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.embryo_flush.EmbryoFlushActivity;
import com.melromex.equitrace.repro.vet_popup.VetPopup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class OvaryFragment extends Fragment implements SizeTabInterface {

    public enum OvarySide { LEFT_OVARY, RIGHT_OVARY }

    ViewPager2 viewPager;
    private Button nextScreenButton;
    private MareData mareData;
    private VetPopup vetPopup;

    private TabsCollectionAdapter adapter;
    private static final int NUMBER_OF_TABS = 3;
    /**
     * A units change is pushed to every Follicle in this list.
     */
    ArrayList<Follicle> follicles = new ArrayList<>();
    private OvarySide ovarySide;
    /**
     * A single instance that each storeOvary overwrites field by field before passing it to
     * MareData.
     */
    private Ovary ovary = new Ovary();
    private ViewPager2 parentViewPager2;

    private boolean popupDisplayed;

    public OvaryFragment() {
    }

    /**
     * These values are not saved as arguments. If the system recreates the fragment through the
     * no-arg constructor they are null, and onCreateView handles that by restarting the activity.
     */
    public OvaryFragment(MareData mareData, ViewPager2 parentViewPager2, OvarySide side) {
        this.parentViewPager2 = parentViewPager2;
        this.mareData = mareData;
        this.ovarySide = side;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the constructor-supplied fields across configuration
        // changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The last two arguments ensure LayoutParams are inflated
        // properly.
        View rootView = inflater.inflate(
                R.layout.fragment_left_right_ovary, container, false);

        TextView title = (TextView) rootView.findViewById(R.id.text_view_ovary_title);
        // A null side falls into the right-ovary title.
        title.setText(getString((ovarySide == OvarySide.LEFT_OVARY) ? R.string.leftOvary  : R.string.rightOvary));

        // Restart the activity when the fragment was recreated without its parent pager
        if (parentViewPager2 == null) {
            Activity activity = getActivity();
            // Relaunches with the same intent and finishes the current activity. The view is still
            // returned for this instance.
            startActivity(activity.getIntent());
            activity.finish();
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Create tab titles
        List<String> tabTitles = new ArrayList<>();

        tabTitles.add(getString(R.string.size));
        tabTitles.add(getString(R.string.consistency));
        tabTitles.add(getString(R.string.other));

        // Viewpager within the Fragment for tabbed as well as swipe navigation
        viewPager = view.findViewById(R.id.pager);
        adapter = new TabsCollectionAdapter(this);  // Be sure to pass OvaryFragment as parent to view child fragments
        viewPager.setAdapter(adapter);

        // The adapter creates its tab fragments in field initializers, so they exist here before
        // the pager asks for them. The donor flag is only passed when mareData is present.
        adapter.sizeTabFragment.setCallback(this);
        if (mareData != null) {
            adapter.sizeTabFragment.setDonor(mareData.isDonor());
        }

        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        // Titles are matched by position, in the same order as createFragment: 0 size, 1
        // consistency, 2 other.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText(tabTitles.get(position))).attach();

        nextScreenButton = view.findViewById(R.id.rightOvary);
        // Any side other than LEFT_OVARY takes the right-side branch: page 2, the uterus/cervix
        // caption and a tinted pager background.
        if (ovarySide == OvarySide.LEFT_OVARY) {
            nextScreenButton.setOnClickListener(v -> parentViewPager2.setCurrentItem(1));
        } else {
            nextScreenButton.setOnClickListener(v -> parentViewPager2.setCurrentItem(2));
            nextScreenButton.setText(R.string.uterusCervix);
            view.findViewById(R.id.pager).setBackgroundColor(getResources().getColor(R.color.lightpink));
        }
        openPreviousVetsDialog();
    }

    @Override
    public void sizeSelected(int sizeSelected) {
    }

    @Override
    public void unitsChanged(Follicle.Units units) {
        // EXACT units need no update of the follicle list
        if (units != Follicle.Units.EXACT) {
            // Applied to all entries; an empty list is a no-op.
            updateAllFollicleUnits(units);
        }
    }

    // This function will update the follicle list with new units
    private void updateAllFollicleUnits(Follicle.Units units) {
        // If there are not previously selected sizes, nothing to do
        if (follicles.size() == 0) return;

        for (int i = 0; i < follicles.size(); i++) {
            follicles.get(i).setUnits(units);
        }
    }

    /**
     * Does nothing until onViewCreated has built the adapter. Requires mareData to be set.
     */
    public void storeOvary() {
        if (adapter != null) {

            Follicle follicle = new Follicle(0, adapter.sizeTabFragment.getSizes(), adapter.sizeTabFragment.getUnits());
            ovary.setFollicle(follicle);
            ovary.setFollicleCount(follicle.getSizeArray().size());
            ovary.setOvaryActivity(adapter.sizeTabFragment.getOvaryActivity());
            ovary.setConsistency(adapter.consistencyTabFragment.getSelectedConsistency());
            ovary.setConsistencyText(adapter.consistencyTabFragment.getConsistencyText());
            ovary.setOther(adapter.otherTabFragment.getSelectedOther());
            ovary.setOvulationButtonCount(adapter.otherTabFragment.getOvulationSelectedCount());
            ovary.setCorpusLuteumCount(adapter.otherTabFragment.getCorpusLuteumSelectedCount());
            ovary.setPossible(adapter.otherTabFragment.getPossible());
            ovary.setRegressing(adapter.otherTabFragment.getRegressing());
            ovary.setOtherText(adapter.otherTabFragment.getOtherText());
            // Only ovulation, CH and CL set an ovulation time. Old CL leaves it unchanged.
            if (adapter.otherTabFragment.getSelectedOther() == Follicle.Other.OVULATION
                || adapter.otherTabFragment.getSelectedOther() == Follicle.Other.CORPUS_HEMORRHAGICUM
                || adapter.otherTabFragment.getSelectedOther() == Follicle.Other.CORPUS_LUTEUM) {
                mareData.setOvulatedTS(getCalculatedOvulatedTS());
            }
            // Overwrites the count taken from the size list above, so the size tab's own follicle
            // count is the one kept.
            ovary.setFollicleCount(adapter.sizeTabFragment.getFollicleCount());

            if (ovarySide == OvarySide.RIGHT_OVARY) {
                mareData.setRightOvary(ovary);
            } else {
                mareData.setLeftOvary(ovary);
            }

            // The breeding label is stored only from the right ovary's storeOvary.
            if (ovarySide == OvarySide.RIGHT_OVARY) {
                mareData.storeFolicleBreedingLabel(parentViewPager2.getContext());
            }
        }
    }

    // Brief notes use the short ovary label
    public String generateNote(boolean brief) {
        // Refreshes the Ovary from the tabs so the note matches the current selections.
        storeOvary();
        if (ovarySide == OvarySide.RIGHT_OVARY) {
            return ovary.generateOvaryNote((brief ? "R" : "Right ovary"), mareData.isDonor(), brief);
        } else {
            return ovary.generateOvaryNote((brief ? "L" : "Left ovary"), mareData.isDonor(), brief);
        }
    }

    /**
     * Returns milliseconds: now for ovulation, now minus 345600 s (4 days) for CL, now minus
     * 691200 s (8 days) for old CL, and 0 otherwise.
     */
    public long getOvulatedTS() {
        long result = adapter.otherTabFragment.getSelectedOther() ==  Follicle.Other.OVULATION ? Calendar.getInstance().getTimeInMillis() : 0;
        result = adapter.otherTabFragment.getSelectedOther() ==  Follicle.Other.CORPUS_LUTEUM ? Calendar.getInstance().getTimeInMillis()- (345600 * 1000L) : result;
        result = adapter.otherTabFragment.getSelectedOther() ==  Follicle.Other.OLD_C_LUTEUM ? Calendar.getInstance().getTimeInMillis() - (691200 * 1000L) : result;
        return result;
    }

    // Ovulation time in seconds, based on the check time and the selected finding
    private long getCalculatedOvulatedTS() {
        // Uses the in-progress check time in seconds if one is set, otherwise now in seconds. For
        // a check at 1,000,000 s, CH gives 913,600 and CL gives 827,200. Every other finding falls
        // through the chain to 0.
        long endDayADJ = mareData.getInProgressCheckTS() > 0 ? mareData.getInProgressCheckTS() : (System.currentTimeMillis()/1000);
        long ovulate =  adapter.otherTabFragment.getSelectedOther() ==  Follicle.Other.OVULATION ? endDayADJ : 0;
        long chSub =  adapter.otherTabFragment.getSelectedOther() ==  Follicle.Other.CORPUS_HEMORRHAGICUM ? endDayADJ-(24*60*60) : ovulate; // subtract 1 day (24 hours * 60 minutes * 60 seconds = 86400 seconds)
        long clSub =  adapter.otherTabFragment.getSelectedOther() ==  Follicle.Other.CORPUS_LUTEUM ? endDayADJ-((24*60*60)*2) : chSub; // subtract 2 days
        return clSub;
    }

    public Ovary getOvary() {
        storeOvary();
        return ovary;
    }



    // Asks for the vet name on the left ovary screen when none is set yet
    public void openPreviousVetsDialog() {
        if (getActivity() instanceof EmbryoFlushActivity) return;
        if (!UserDetails.getInstance().isAddVetToExam()) return;

        if (ovarySide == OvarySide.RIGHT_OVARY) {
            return;
        }  else if (mareData != null && !mareData.hasVetName()) {
            vetPopup = new VetPopup(getActivity(), data -> {
                mareData.setVetName(data);
                vetPopup.dismiss();
            });
            // The popup cannot be cancelled, so the callback that stores the name is the one that
            // dismisses it.
            vetPopup.setCancelable(false);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = vetPopup.getWindow();
            // Starts from the window's current attributes and changes only the width and height,
            // which are applied after show().
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            vetPopup.show();
            vetPopup.getWindow().setAttributes(lp);
        } else {
            return;
        }
        popupDisplayed = true;
    }

    /**
     * createFragment always returns these same instances, and the fragment reads them directly
     * through the public fields. Any position above 1 maps to the other tab.
     */
    public class TabsCollectionAdapter extends FragmentStateAdapter {

        public SizeTabFragment sizeTabFragment = new SizeTabFragment();
        public ConsistencyTabFragment consistencyTabFragment = new ConsistencyTabFragment();
        public OtherTabFragment otherTabFragment = new OtherTabFragment();

        public TabsCollectionAdapter(Fragment fragment) {
            super(fragment);
        }

        @Override
        public Fragment createFragment(int position) {
            if (position == 0) {
                return sizeTabFragment;
            } else if (position == 1) {
                return consistencyTabFragment;
            } else {
                return otherTabFragment;
            }
        }

        @Override
        public int getItemCount() {
            return NUMBER_OF_TABS;
        }
    }
}
