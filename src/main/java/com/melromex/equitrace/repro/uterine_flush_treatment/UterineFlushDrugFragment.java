/*
 * A ViewPager2 page that collects a uterine flush volume and drug treatments, the treatments
 * through a nested AddDrugFragment. Its title depends on DrugFragmentType, and its next button
 * moves the parent pager on by one page. generateNote turns the inputs into a note, writes the
 * flush note, an HFM entry and the treatment note into MareData, and returns the combined text.
 * generateNote reads the inflated volume field and the child fragment, so it needs onCreateView to
 * have run first. Activity results are passed on to the child fragment.
 */
package com.melromex.equitrace.repro.uterine_flush_treatment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.melromex.equitrace.AddDrugFragment;
import com.melromex.equitrace.HfmEntry;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.db.MareData;

public class UterineFlushDrugFragment extends Fragment {

    /**
     * The same key is used to add the flush HFM entry and to clear it, which ties both paths in
     * generateNote to one entry.
     */
    private static final String UTERINEFLUSH = "UterineFlush";
    public static final int BARCODE_READER_ACTIVITY_REQUEST = 1;
    EditText uterineFlushVolume;
    private FragmentActivity fragmentActivity;
    private ViewPager2 parentViewPager2;
    private MareData mareData;
    private DrugFragmentType drugFragmentType;
    private AddDrugFragment addDrugFragment;



    // default constructor for re-creation by the framework
    public UterineFlushDrugFragment () {}

    /**
     * Only this constructor sets the pager, data and type that the title, nextClicked and
     * generateNote use.
     */
    public UterineFlushDrugFragment(FragmentActivity activity, ViewPager2 parent, MareData mareData, DrugFragmentType drugFragmentType) {
        fragmentActivity = activity;
        parentViewPager2 = parent;
        this.mareData = mareData;
        this.drugFragmentType = drugFragmentType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // set the title according to drugFragmentType
        View v = inflater.inflate(R.layout.fragment_abortion_drug, container, false);

        // button to move to the next page
        v.findViewById(R.id.recheck).setOnClickListener(this::nextClicked);

        TextView textView = v.findViewById(R.id.textView);
        // A type that matches no branch leaves the title as the layout defines it.
        if (drugFragmentType == DrugFragmentType.POST_FOALING) {
            textView.setText(R.string.uterineFlush);
        } else if (drugFragmentType == DrugFragmentType.ABORTION) {
            textView.setText(R.string.abortion);
        } else if (drugFragmentType == DrugFragmentType.ADD_DRUG) {
            textView.setText(R.string.addDrug);
        }


        // generateNote reads this field; an empty field means no flush was done.
        uterineFlushVolume = v.findViewById(R.id.edittext_abortion_uterine_flush_volume);

        // The child fragment manager ties AddDrugFragment to this fragment's lifecycle. A
        // restored instance is reused; otherwise onCreateView adds a new one.
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment existing = fragmentManager.findFragmentById(R.id.add_drug_fragment);
        if (existing instanceof AddDrugFragment) {
            addDrugFragment = (AddDrugFragment) existing;
        } else {
            addDrugFragment = new AddDrugFragment(true, mareData);
            fragmentManager.beginTransaction().setReorderingAllowed(true)
                    .add(R.id.add_drug_fragment,addDrugFragment, null)
                    .commit();
        }

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // onCreateView may not have run yet, in which case there is no child fragment to pass the
        // result to.
        if(addDrugFragment != null ) {
            addDrugFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public String generateNote() {
        StringBuilder result = new StringBuilder();
        // A volume of "2" gives the localised flush label, then " 2L". That text is stored as the
        // flush note and as the HFM entry's override name.
        if (uterineFlushVolume.length() > 0) {
            result.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.uterineFlush));
            result.append(" ").append(uterineFlushVolume.getText().toString()).append("L");
            mareData.setUterineFlushNote(result.toString());
            // The entry is for the uterine flush procedure, with the current user's name and the
            // mare's check timestamp.
            HfmEntry hfmEntry = mareData.createHFMEntryForProcedure(getActivity(), MareData.HFMProcedure.HFM_UTERINE_FLUSH,
                    UserDetails.getInstance().getName(), mareData.getCheckTS(), null, UserDetails.getInstance());
            hfmEntry.setOverrideName(result.toString());
            mareData.addHfmEntry(hfmEntry, UTERINEFLUSH);
        } else {
            // An emptied field removes any earlier flush entry and blanks the note, so clearing
            // the volume undoes a previous call.
            mareData.clearHfmEntryForKey(UTERINEFLUSH);
            mareData.setUterineFlushNote("");
        }

        // The treatment text follows the flush text after one space, for example "<flush label> 2L
        // <treatment note>". With no flush, the result holds only the treatment text.
        if (addDrugFragment.getTreatmentNote().length() > 0) {
            if (result.length() > 0) result.append(" ");
            result.append(addDrugFragment.getTreatmentNote());
            mareData.setTreatmentNote(addDrugFragment.getTreatmentNote());
        } else {
            // With no treatments, a blank treatment note replaces any earlier one.
            mareData.setTreatmentNote("");
        }

        // trimToSize only shrinks the buffer; the returned text is unchanged.
        result.trimToSize();
        return result.toString();
    }

    private void nextClicked(View v) {
        parentViewPager2.setCurrentItem(parentViewPager2.getCurrentItem()+1);
    }

}
