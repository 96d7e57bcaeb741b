/*
 * Hosts an AddDrugFragment child inside one pager tab and exposes its treatment note. onCreateView
 * labels and wires the next button, then reuses or adds the child in R.id.add_drug_fragment.
 * Activity results and generateNote are passed on to that child.
 */
package com.melromex.equitrace.repro.insemination;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.melromex.equitrace.AddDrugFragment;
import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.db.MareData;

public class TreatmentsFragment extends Fragment {

    private final ViewPager2 parentViewPager2;
    private Button nextButton;
    private boolean fromRepro;
    private String buttonTitle;
    private MareData mareData;
    private AddDrugFragment addDrugFragment;

    public TreatmentsFragment() {
        super();
        parentViewPager2 = null;
    }
    /**
     * Used outside the repro flow: the button reads "Recheck" and the child gets no mare data.
     */
    public TreatmentsFragment(ViewPager2 viewPager2) {
        super();
        parentViewPager2 = viewPager2;
        fromRepro = false;
        buttonTitle = "Recheck";
        mareData = null;
    }

    public TreatmentsFragment(ViewPager2 viewPager2, boolean fromRepro, String buttonTitle, MareData mareData) {
        super();
        parentViewPager2 = viewPager2;
        this.fromRepro = fromRepro;
        this.buttonTitle = buttonTitle;
        this.mareData = mareData;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_treatments, container, false);

        nextButton = root.findViewById(R.id.recheck);
        nextButton.setText(buttonTitle);
        nextButton.setOnClickListener((View v) -> {
            // Advances exactly one page from wherever the pager currently is.
            parentViewPager2.setCurrentItem(parentViewPager2.getCurrentItem() + 1);
        });

        // A new child is created and added only when none is already attached to the container.
        Fragment existing = getChildFragmentManager().findFragmentById(R.id.add_drug_fragment);
        // Reusing the restored child keeps the field pointing at the instance actually in the
        // container.
        if (existing instanceof AddDrugFragment) {
            addDrugFragment = (AddDrugFragment) existing;
        } else {
            addDrugFragment = new AddDrugFragment(fromRepro, mareData);

            getChildFragmentManager()
                    .beginTransaction()
                    .setReorderingAllowed(true)
                    // Add the fragment
                    .add(R.id.add_drug_fragment, addDrugFragment, null)
                    .commit();
        }

        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results with request code 10000 stop here; every other result goes to the child, and
        // only once it exists.
        if (addDrugFragment != null && requestCode != 10000) {
            addDrugFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public String generateNote() {
        // addDrugFragment is assigned only in onCreateView, so this must be called after the view
        // has been created.
        return addDrugFragment.getTreatmentNote();
    }
}
