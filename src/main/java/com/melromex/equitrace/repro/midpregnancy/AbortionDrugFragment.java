/*
 * Wizard page that collects a uterine flush volume and, through a child drug-picker fragment, the
 * treatment given, and turns them into one note line. Its recheck button moves the parent pager to
 * page 2. The activity, pager and mare come through the three-argument constructor; the
 * no-argument one leaves the activity and pager null and the mare unset.
 */
package com.melromex.equitrace.repro.midpregnancy;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.melromex.equitrace.AddDrugFragment;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.db.MareData;

public class AbortionDrugFragment extends Fragment {
    private final FragmentActivity fragmentActivity;
    private final ViewPager2 parentViewPager2;
    EditText uterineFlushVolume;

    private MareData mareData;

    private AddDrugFragment addDrugFragment;

    public AbortionDrugFragment() {
        fragmentActivity = null;
        parentViewPager2 = null;
    }

    public AbortionDrugFragment(FragmentActivity fm, ViewPager2 viewPager2, MareData mareData) {
        fragmentActivity = fm;
        parentViewPager2 = viewPager2;
        this.mareData = mareData;
    }

    public final static int BARCODE_READER_ACTIVITY_REQUEST = 0x0001;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_abortion_drug, container, false);

        // The recheck page is at index 2 of the parent pager.
        view.findViewById(R.id.recheck).setOnClickListener(v -> parentViewPager2.setCurrentItem(2));

        uterineFlushVolume = view.findViewById(R.id.edittext_abortion_uterine_flush_volume);

        // The picker is looked up first, so one already held by the child fragment manager is
        // reused instead of being added again when the view is recreated.
        addDrugFragment = (AddDrugFragment) getChildFragmentManager().findFragmentById(R.id.add_drug_fragment);
        if (addDrugFragment == null) {
            addDrugFragment = new AddDrugFragment(true, mareData);
            // The picker is added into this page's layout through this page's child fragment manager.
            // commit() is applied asynchronously.
            getChildFragmentManager()
                    .beginTransaction()
                    .setReorderingAllowed(true)
                    .add(R.id.add_drug_fragment, addDrugFragment, null)
                    .commit();
        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results reach the picker only once onCreateView has assigned it.
        if(addDrugFragment != null)
            addDrugFragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The note always starts with the localised uterine flush label. The typed volume follows with
     * an "L" suffix, then the treatment note after a space. Volume 5 and treatment "X" give
     * "<label> 5L X". onCreateView must have run first, since this reads its edit text and picker.
     */
    public String generateNote() {
        StringBuilder note = new StringBuilder();

        // Uterine flush
        note.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.uterineFlush));
        if(uterineFlushVolume.length() > 0)
            note.append(" ").append(uterineFlushVolume.getText().toString()).append("L");

        // Treatment
        if(addDrugFragment.getTreatmentNote().length() > 0)
            note.append((note.length() > 0 ? " ": "") + addDrugFragment.getTreatmentNote());

        note.trimToSize();
        return note.toString();
    }
}
