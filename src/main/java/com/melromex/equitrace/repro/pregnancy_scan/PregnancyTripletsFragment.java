/*
 * Android fragment for recording a triplet pregnancy scan: for each of three embryos it keeps a
 * photo slot, a description field and squeeze/inject toggles. onCreateView fills a three-slot
 * photo list from the mare data, wires every view, and sets the photo icons. Tapping a picture
 * opens a bottom sheet that is given the same photo list and this fragment as its callback, and
 * photoUpdated stores the result and refreshes the icons. generateBreedingLabel and generateNote
 * read the toggles and text fields, so they need the view to exist; the label method also adds or
 * clears procedure entries on the mare data. The two-argument constructor supplies the pager and
 * mare data that the rest of the code reads; the public no-argument one leaves both null.
 */
package com.melromex.equitrace.repro.pregnancy_scan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.melromex.equitrace.HfmEntry;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.pregnancy_scan.pregnancy_photos.PregnancyPhotoBottomSheet;

import java.util.ArrayList;
import java.util.Calendar;

public class PregnancyTripletsFragment extends Fragment implements PregnancyPhotosInterface {

    /**
     * Used only by the treatments button to advance the pager by one page.
     */
    private ViewPager2 viewPager2;

    private ImageView imageViewFirstPicture;
    private ImageView imageViewSecondPicture;
    private ImageView imageViewThirdPicture;

    private EditText editTextFirstDescription;
    private EditText editTextSecondDescription;
    private EditText editTextThirdDescription;

    private ToggleButton toggleButtonSqueezeOne;
    private ToggleButton toggleButtonSqueezeTwo;
    private ToggleButton toggleButtonSqueezeThree;

    private ToggleButton toggleButtonInjectOne;
    private ToggleButton toggleButtonInjectTwo;
    private ToggleButton toggleButtonInjectThree;

    private MareData mareData;

    /**
     * After initFoetalPhotos this holds exactly three slots, where index = embryo number minus one
     * and null means no photo yet. The bottom sheet receives this same list object.
     */
    private ArrayList<FoetalPhoto> foetalPhotos = new ArrayList<>();


    /**
     * Keys passed to MareData when adding or clearing the squeeze and inject procedure entries, so
     * each procedure is handled under its own key.
     */
    public final static String SQUEEZE = "Squeeze";
    public final static String INJECT = "Inject";


    public PregnancyTripletsFragment() {
        // Required empty public constructor
    }

    PregnancyTripletsFragment(ViewPager2 viewPager2, MareData mareData) {
        this.viewPager2 = viewPager2;
        this.mareData = mareData;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_triplets, container, false);
        // Must run before updateUI, which reads slots 0 to 2 and would fail on an empty list.
        initFoetalPhotos();
        imageViewFirstPicture = view.findViewById(R.id.triplets_picture_first);
        // The indices 0, 1 and 2 passed here match the foetalPhotos slots and the embryo numbers 1
        // to 3.
        imageViewFirstPicture.setOnClickListener(v -> openPregnancyPhotos(0));
        editTextFirstDescription = view.findViewById(R.id.edittext_triplets_description_first);

        imageViewSecondPicture = view.findViewById(R.id.triplets_picture_second);
        imageViewSecondPicture.setOnClickListener(v -> openPregnancyPhotos(1));
        editTextSecondDescription = view.findViewById(R.id.edittext_triplets_description_second);

        imageViewThirdPicture = view.findViewById(R.id.triplets_picture_third);
        imageViewThirdPicture.setOnClickListener(v -> openPregnancyPhotos(2));
        editTextThirdDescription = view.findViewById(R.id.edittext_triplets_description_third);

        toggleButtonSqueezeOne = view.findViewById(R.id.button_squeeze_one);
        // A ToggleButton has already flipped its own state when the click listener runs, so
        // buttonPressed sees the new state and may undo it.
        toggleButtonSqueezeOne.setOnClickListener(v -> buttonPressed(v.getId()));

        toggleButtonInjectOne = view.findViewById(R.id.button_inject_one);
        toggleButtonInjectOne.setOnClickListener(v -> buttonPressed(v.getId()));

        toggleButtonSqueezeTwo = view.findViewById(R.id.button_squeeze_two);
        toggleButtonSqueezeTwo.setOnClickListener(v -> buttonPressed(v.getId()));

        toggleButtonInjectTwo = view.findViewById(R.id.button_inject_two);
        toggleButtonInjectTwo.setOnClickListener(v -> buttonPressed(v.getId()));

        toggleButtonSqueezeThree = view.findViewById(R.id.button_squeeze_three);
        toggleButtonSqueezeThree.setOnClickListener(v -> buttonPressed(v.getId()));

        toggleButtonInjectThree = view.findViewById(R.id.button_inject_three);
        toggleButtonInjectThree.setOnClickListener(v -> buttonPressed(v.getId()));


        // Moves to the next pager page, which the button id places at treatments.
        view.findViewById(R.id.button_triplets_treatments)
                .setOnClickListener(v -> viewPager2.setCurrentItem(viewPager2.getCurrentItem() + 1));
        updateUI();
        return view;
    }

    /**
     * Three nulls are added first so that set() on indices 0 to 2 is valid whatever the saved list
     * holds. Saved entries are copied only if non-null and present; more than three are ignored.
     * Example: saved [p0, null] gives [p0, null, null].
     */
    private void initFoetalPhotos() {
        foetalPhotos.add(null);
        foetalPhotos.add(null);
        foetalPhotos.add(null);
        if (mareData.getFoetalPhotos() != null && mareData.getFoetalPhotos().size() > 0) {
            if (mareData.getFoetalPhotos().get(0) != null)
                foetalPhotos.set(0, mareData.getFoetalPhotos().get(0));
            if (mareData.getFoetalPhotos().size() > 1 && mareData.getFoetalPhotos().get(1) != null)
                foetalPhotos.set(1, mareData.getFoetalPhotos().get(1));
            if (mareData.getFoetalPhotos().size() > 2 && mareData.getFoetalPhotos().get(2) != null)
                foetalPhotos.set(2, mareData.getFoetalPhotos().get(2));
        }
    }

    /**
     * Returns the live list, so changes made through it reach this fragment and the bottom sheet.
     */
    public ArrayList<FoetalPhoto> getFoetalPhotos() {
        return foetalPhotos;
    }

    // At most two of the three embryos may be treated; undo a press that would treat the third one.
    public void buttonPressed(int id) {
        // Each check undoes the pressed toggle only when both other embryos already have a squeeze
        // or an inject. Example: embryo 2 squeezed and embryo 3 injected, pressing squeeze on
        // embryo 1 checks it and this branch unchecks it at once. Unchecking a button also enters
        // the branch, but setChecked(false) then changes nothing. One embryo may have both squeeze
        // and inject.
        if (id == R.id.button_squeeze_one
                && (toggleButtonSqueezeTwo.isChecked() || toggleButtonInjectTwo.isChecked())
                && (toggleButtonSqueezeThree.isChecked() || toggleButtonInjectThree.isChecked())) {
            toggleButtonSqueezeOne.setChecked(false);
        }
        if (id == R.id.button_inject_one
                && (toggleButtonSqueezeTwo.isChecked() || toggleButtonInjectTwo.isChecked())
                && (toggleButtonSqueezeThree.isChecked() || toggleButtonInjectThree.isChecked())) {
            toggleButtonInjectOne.setChecked(false);
        }
        if (id == R.id.button_squeeze_two
                && (toggleButtonSqueezeOne.isChecked() || toggleButtonInjectOne.isChecked())
                && (toggleButtonSqueezeThree.isChecked() || toggleButtonInjectThree.isChecked())) {
            toggleButtonSqueezeTwo.setChecked(false);
        }
        if (id == R.id.button_inject_two
                && (toggleButtonSqueezeOne.isChecked() || toggleButtonInjectOne.isChecked())
                && (toggleButtonSqueezeThree.isChecked() || toggleButtonInjectThree.isChecked())) {
            toggleButtonInjectTwo.setChecked(false);
        }
        if (id == R.id.button_squeeze_three
                && (toggleButtonSqueezeOne.isChecked() || toggleButtonInjectOne.isChecked())
                && (toggleButtonSqueezeTwo.isChecked() || toggleButtonInjectTwo.isChecked())) {
            toggleButtonSqueezeThree.setChecked(false);
        }
        if (id == R.id.button_inject_three
                && (toggleButtonSqueezeOne.isChecked() || toggleButtonInjectOne.isChecked())
                && (toggleButtonSqueezeTwo.isChecked() || toggleButtonInjectTwo.isChecked())) {
            toggleButtonInjectThree.setChecked(false);
        }
    }

    private void openPregnancyPhotos(int index) {
        // The sheet gets the shared list and the tapped index, and calls back photoUpdated on this
        // fragment.
        new PregnancyPhotoBottomSheet(getActivity(), mareData, foetalPhotos, index, this, 3)
                .show(getChildFragmentManager(), PregnancyPhotoBottomSheet.TAG);
    }

    /**
     * Returns a localised label and, as a side effect, writes or clears the squeeze and inject
     * entries on mareData with fixed English comments. Example: squeeze on 1 and 3, inject on 2
     * gives label "#1,#3 <squeezed>, #2 <injected>", squeeze comment "#1,#3 Squeezed" and inject
     * comment "#2 Inj".
     */
    public String generateBreedingLabel() {
        StringBuilder stringBuilder = new StringBuilder();
        final StringBuilder squeezeComment = new StringBuilder();
        final StringBuilder injectComment = new StringBuilder();
        ArrayList<String> caseList = new ArrayList<>();
        if (toggleButtonSqueezeOne.isChecked()) {
            caseList.add("#1");
        }
        if (toggleButtonSqueezeTwo.isChecked()) {
            caseList.add("#2");
        }
        if (toggleButtonSqueezeThree.isChecked()) {
            caseList.add("#3");
        }
        if (caseList.size() > 0) {
            stringBuilder.append(String.join(",", caseList));
            stringBuilder.append(" ").append(getString(R.string.squeezed));
            squeezeComment.append(String.join(",", caseList));
            squeezeComment.append(" Squeezed");
        }
        // The list is reused for the inject pass, so it is emptied here to keep squeeze numbers
        // out.
        caseList.clear();
        if (toggleButtonInjectOne.isChecked()) {
            caseList.add("#1");
        }
        if (toggleButtonInjectTwo.isChecked()) {
            caseList.add("#2");
        }
        if (toggleButtonInjectThree.isChecked()) {
            caseList.add("#3");
        }
        if (caseList.size() > 0) {
            // The ", " separator is added only when a squeeze part exists, so an inject-only label
            // starts with its numbers.
            if (stringBuilder.length() > 0)
                stringBuilder.append(", ");
            stringBuilder.append(String.join(",", caseList));
            stringBuilder.append(" ").append(getString(R.string.injected));
            injectComment.append(String.join(",", caseList));
            injectComment.append(" Inj");
        }
        // With no squeeze toggled, whatever entry is stored under SQUEEZE is cleared, so a toggle
        // that was turned off no longer leaves its entry on the mare data.
        if (squeezeComment.length() > 0) {
            final HfmEntry hfmEntry = mareData.createHFMEntryForProcedure(getActivity(),
                    MareData.HFMProcedure.HFM_SQUEEZE_TRIPLET,
                    UserDetails.getInstance().getName(),
                    Calendar.getInstance().getTimeInMillis() / 1000, null,
                    UserDetails.getInstance());

            hfmEntry.setComment(squeezeComment.toString().trim());
            mareData.addHfmEntry(hfmEntry, SQUEEZE);
        } else {
            mareData.clearHfmEntryForKey(SQUEEZE);
        }
        // Same add-or-clear rule as the squeeze entry, under the INJECT key.
        if (injectComment.length() > 0) {
            final HfmEntry hfmEntry = mareData.createHFMEntryForProcedure(getActivity(),
                    MareData.HFMProcedure.HFM_INJECT_TRIPLET,
                    UserDetails.getInstance().getName(),
                    Calendar.getInstance().getTimeInMillis() / 1000, null,
                    UserDetails.getInstance());

            hfmEntry.setComment(injectComment.toString().trim());
            mareData.addHfmEntry(hfmEntry, INJECT);
        } else {
            mareData.clearHfmEntryForKey(INJECT);
        }

        return stringBuilder.toString();
    }

    /**
     * Builds one section per embryo that has a description or any toggle, each ending in ";". Text
     * comes from the farm-localised strings rather than getString. Example: description "small" on
     * embryo 1 and inject on embryo 3 gives "<embryo 1> small; <embryo 3> <injected>;", and embryo
     * 2 is skipped.
     */
    public String generateNote() {
        StringBuilder stringBuilder = new StringBuilder();
        if (editTextFirstDescription.length() > 0 || toggleButtonSqueezeOne.isChecked() ||
                toggleButtonInjectOne.isChecked()) {
            stringBuilder.append(String.format(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.embryo_x), 1));
            if (editTextFirstDescription.length() > 0) {
                stringBuilder.append(" ").append(editTextFirstDescription.getText().toString());
            }
            if (toggleButtonSqueezeOne.isChecked()) {
                stringBuilder.append(" ").append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.squeezed));
            }
            if (toggleButtonInjectOne.isChecked()) {
                stringBuilder.append(" ").append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.injected));
            }
            stringBuilder.append(";");
        }
        if (editTextSecondDescription.length() > 0 || toggleButtonSqueezeTwo.isChecked() ||
                toggleButtonInjectTwo.isChecked()) {
            // A space goes before a section only when an earlier section was written, so the note
            // never starts with a space.
            stringBuilder.append(stringBuilder.length() > 0 ? " " : "");
            stringBuilder.append(String.format(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.embryo_x), 2));
            if (editTextSecondDescription.length() > 0) {
                stringBuilder.append(" ").append(editTextSecondDescription.getText().toString());
            }
            if (toggleButtonSqueezeTwo.isChecked()) {
                stringBuilder.append(" ").append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.squeezed));
            }
            if (toggleButtonInjectTwo.isChecked()) {
                stringBuilder.append(" ").append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.injected));
            }
            stringBuilder.append(";");
        }
        if (editTextThirdDescription.length() > 0 || toggleButtonSqueezeThree.isChecked() ||
                toggleButtonInjectThree.isChecked()) {
            stringBuilder.append(stringBuilder.length() > 0 ? " " : "");
            stringBuilder.append(String.format(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.embryo_x), 3));
            if (editTextThirdDescription.length() > 0) {
                stringBuilder.append(" ").append(editTextThirdDescription.getText().toString());
            }
            if (toggleButtonSqueezeThree.isChecked()) {
                stringBuilder.append(" ").append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.squeezed));
            }
            if (toggleButtonInjectThree.isChecked()) {
                stringBuilder.append(" ").append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.injected));
            }
            stringBuilder.append(";");
        }
        return stringBuilder.toString();
    }

    /**
     * Shows the camera icon when a slot is null or its image path is empty, and the photo icon
     * otherwise.
     */
    private void updateUI() {
        imageViewFirstPicture.setImageResource(
                (foetalPhotos.get(0) == null || foetalPhotos.get(0).getImagePath().equals("") ?
                        R.drawable.ic_baseline_photo_camera_24 : R.drawable.ic_baseline_photo_24));
        imageViewSecondPicture.setImageResource(
                (foetalPhotos.get(1) == null || foetalPhotos.get(1).getImagePath().equals("") ?
                        R.drawable.ic_baseline_photo_camera_24 : R.drawable.ic_baseline_photo_24));
        imageViewThirdPicture.setImageResource(
                (foetalPhotos.get(2) == null || foetalPhotos.get(2).getImagePath().equals("") ?
                        R.drawable.ic_baseline_photo_camera_24 : R.drawable.ic_baseline_photo_24));
    }

    @Override
    public void photoUpdated(FoetalPhoto foetalPhoto, int index) {
        foetalPhotos.set(index, foetalPhoto);
        updateUI();
    }
}
