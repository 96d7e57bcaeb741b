/*
 * Drives the pregnancy-count page of a ViewPager2 scan flow: the user picks single, twins or
 * triplets, then steps through the embryos with prev and next to record size, small and heartbeat
 * for each. Three FoetalSize objects are always kept, and the one-based embryoIndex selects which
 * one currentFoetalSize points at; updateUI re-reads it and refreshes the widgets. The widget
 * listeners write straight into currentFoetalSize, and onPause copies in the single-embryo
 * description. generateNote later turns the sizes and any caslicks sheet notes into text on the
 * mare's PregnancyScan entry, while count changes go out through PregnancyCountCallback.
 */
package com.melromex.equitrace.repro.pregnancy_scan;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.melromex.equitrace.HfmEntry;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.SegmentedGroup;
import com.melromex.equitrace.repro.ToggleButtonGroup;
import com.melromex.equitrace.repro.ToggleButtonGroupCallback;
import com.melromex.equitrace.repro.caslicks.CaslicksFragment;
import com.melromex.equitrace.repro.caslicks.CaslicksFragmentInterface;
import com.melromex.equitrace.repro.caslicks.OpenCaslicksBottomSheetFragment;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.pregnancy_scan.pregnancy_photos.PregnancyPhotoBottomSheet;
import com.melromex.equitrace.repro.terms.TermsDB;

import java.util.ArrayList;
import java.util.Locale;

public class PregnancyCountFragment extends Fragment implements ToggleButtonGroupCallback, PregnancyPhotosInterface, CaslicksFragmentInterface {

    private SegmentedGroup segmentedGroupPregnantCount;
    private EditText editTextSize;
    private ToggleButton toggleButtonSmall;
    private ToggleButtonGroup toggleButtonGroup;

    private ImageView imageViewEmbryoPicture;
    private EditText editTextEmbryoDescription;
    private Button prevButton;
    private Button nextButton;
    private TextView textViewEmbryoNumber;
    private Button buttonNext;
    private Button buttonCaslicks;

    /**
     * One-based position of the embryo on screen, kept between 1 and embryoCount; entry 0 of
     * foetalSizes is embryo 1.
     */
    private int embryoIndex;
    private int embryoCount;
    private TermsDB termsDB;
    /**
     * Always three entries, one per possible embryo; entries beyond embryoCount keep their values
     * but are left out of generateNote.
     */
    private ArrayList<FoetalSize> foetalSizes = new ArrayList<FoetalSize>();
    private FoetalSize currentFoetalSize;
    private MareData mareData;
    /**
     * The single photo shared by the page; it stays null until mareData supplies one or the photo
     * sheet returns one through photoUpdated.
     */
    private FoetalPhoto foetalPhoto = null;
    private ViewPager2 viewPager2;
    private LinearLayoutCompat layoutSingleEmbryoDescription;
    private CaslicksFragment caslicksFragment;
    /**
     * Created on first use and then reused, so its note and state survive repeated openings,
     * whereas caslicksFragment is rebuilt on every showCaslicks.
     */
    private OpenCaslicksBottomSheetFragment openCaslicksFragment;

    public static final String MARE_DATA = "MARE_DATA";
    public static final int REQUEST_PREGNANCY_PHOTOS = 1;
    private PregnancyCountCallback callback;

    public PregnancyCountFragment() {
    }

    /**
     * onCreateView reads mareData, and the handlers use viewPager2 and callback, so the fragment
     * needs this constructor; the no-argument one leaves all three null.
     */
    PregnancyCountFragment(ViewPager2 viewPager2, MareData mareData, PregnancyCountCallback callback) {
        this.viewPager2 = viewPager2;
        this.mareData = mareData;
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_pregnancy_count, container, false);
        termsDB = TermsDB.getInstance();

        // A fresh view starts on embryo 1 of a single pregnancy, which matches the initial check
        // of button_single below.
        embryoIndex = 1;
        embryoCount = 1;
        initialiseFoetalSizes();
        currentFoetalSize = foetalSizes.get(0);
        // Only the first stored photo is used; an empty list or a null first element leaves
        // foetalPhoto null and the camera icon shown.
        if (this.mareData.getFoetalPhotos() != null && this.mareData.getFoetalPhotos().size() > 0
                && this.mareData.getFoetalPhotos().get(0) != null) {
                this.foetalPhoto = mareData.getFoetalPhotos().get(0);
        }

        segmentedGroupPregnantCount = root.findViewById(R.id.segmentedPregnant);
        // check runs before the listener is attached, so this initial selection does not call
        // onSingle.
        segmentedGroupPregnantCount.check(R.id.button_single);
        segmentedGroupPregnantCount.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.button_single) {
                onSingle();
            } else if (checkedId == R.id.button_twins) {
                onTwins();
            } else if (checkedId == R.id.button_triplets) {
                onTriplets();
            }
        });
        editTextSize = root.findViewById(R.id.enterSize);
        editTextSize.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                return;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only edits made while the field has focus are stored. An empty field stores 0,
                // which setUI shows as blank and generateNote prints as 0mm.
                if (!editTextSize.hasFocus()) {
                } else if (editTextSize.getText().length() == 0){
                    currentFoetalSize.setSize(0);
                } else {
                    try {
                        // Decimal input is floored, e.g. "12.7" stores 12, and text that does not
                        // parse stores 0.
                        int size = (int) Math.floor(Double.parseDouble(editTextSize.getText().toString()));
                        currentFoetalSize.setSize(size);
                    } catch(Exception e) {
                        currentFoetalSize.setSize(0);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        toggleButtonSmall = root.findViewById(R.id.toggle_small);
        // The click arrives after the toggle has flipped, so isChecked() is the new state.
        toggleButtonSmall.setOnClickListener(v -> currentFoetalSize.setSmall(toggleButtonSmall.isChecked()));

        ArrayList<Button> buttons = new ArrayList<>();
        buttons.add((Button) root.findViewById(R.id.button_heartbeat));
        buttons.add((Button) root.findViewById(R.id.button_possible_heartbeat));
        buttons.add((Button) root.findViewById(R.id.button_no_heartbeat));
        // The list order gives each button its position in the group, which setUI matches against
        // the Heartbeat values 0, 1 and 2.
        toggleButtonGroup = new ToggleButtonGroup(buttons);
        toggleButtonGroup.setCallback(this);

        textViewEmbryoNumber = root.findViewById(R.id.text_view_embryo_number);
        prevButton = root.findViewById(R.id.btn_prev_embryo);
        prevButton.setOnClickListener(v -> onPrev());
        nextButton = root.findViewById(R.id.btn_next_embryo);
        nextButton.setOnClickListener(v -> onNext());

        layoutSingleEmbryoDescription = root.findViewById(R.id.embryo_description_layout);
        imageViewEmbryoPicture = root.findViewById(R.id.embryo_picture);
        imageViewEmbryoPicture.setOnClickListener(v -> openPregnancyPhotos());
        editTextEmbryoDescription = root.findViewById(R.id.edittext_embryo_description);

        buttonNext = root.findViewById(R.id.button_pregnancy_next);
        // Jumps straight to page 2 of the pager, unlike next(), which advances by one page.
        buttonNext.setOnClickListener(v -> viewPager2.setCurrentItem(2));

        root.findViewById(R.id.btn_pregnancy_count_caslicks).setOnClickListener(v -> showPopup());
        buttonCaslicks = root.findViewById(R.id.btn_pregnancy_count_caslicks);
        // The label follows isStitched, the same test showPopup uses to choose which sheet opens.
        buttonCaslicks.setText((mareData.isStitched() ? R.string.openCaslicks : R.string.caslicks));
        buttonCaslicks.setOnClickListener(v -> showPopup());

        updateUI();
        setupTerms(root);

        return root;
    }

    public void setupTerms(View root) {
        Button buttonHeartbeat = root.findViewById(R.id.button_heartbeat);
        Button buttonPossibleHeartbeat = root.findViewById(R.id.button_possible_heartbeat);
        Button buttonNoHeartbeat = root.findViewById(R.id.button_no_heartbeat);

        // A ToggleButton replaces its text with textOn or textOff when toggled, so all three are
        // set to keep the Small label constant.
        toggleButtonSmall.setText(termsDB.getTerm("Pregnancy", "Small"));
        toggleButtonSmall.setTextOn(termsDB.getTerm("Pregnancy", "Small"));
        toggleButtonSmall.setTextOff(termsDB.getTerm("Pregnancy", "Small"));
        buttonHeartbeat.setText(termsDB.getTerm("Pregnancy", "Heartbeat"));
        buttonPossibleHeartbeat.setText(termsDB.getTerm("Pregnancy", "?Heartbeat"));
        buttonNoHeartbeat.setText(termsDB.getTerm("Pregnancy", "No Heartbeat"));
    }

    /**
     * Positions 1 to 3 line up with the one-based embryoIndex.
     */
    private void initialiseFoetalSizes() {
        foetalSizes.add(new FoetalSize(1));
        foetalSizes.add(new FoetalSize(2));
        foetalSizes.add(new FoetalSize(3));
    }

    private void openPregnancyPhotos() {
        ArrayList<FoetalPhoto> foetalPhotoList = new ArrayList<>();
        foetalPhotoList.add(this.foetalPhoto);
        // Passes a one-item list that may hold null, together with the zero-based embryo position;
        // the sheet reports back through photoUpdated.
        PregnancyPhotoBottomSheet pregnancyPhotoFragment = new PregnancyPhotoBottomSheet(getActivity(), mareData, foetalPhotoList, embryoIndex -1, this, embryoCount);
        pregnancyPhotoFragment.show(getChildFragmentManager(), PregnancyPhotoBottomSheet.TAG);
    }

    /**
     * Next is invisible on the last embryo, so embryoIndex cannot pass embryoCount; the state is
     * written back before moving.
     */
    private void onNext() {
        // Save current state
        foetalSizes.set(embryoIndex -1, currentFoetalSize);

        embryoIndex++;
        updateUI();
    }

    /**
     * Prev is invisible on embryo 1, so embryoIndex stays at least 1.
     */
    private void onPrev() {
        // Save current state
        foetalSizes.set(embryoIndex -1, currentFoetalSize);

        embryoIndex--;
        updateUI();
    }

    private void onSingle() {
        embryoCount = 1;
        // The index is clamped to the new count before updateUI reads foetalSizes with it.
        if (embryoIndex > 1) {
            embryoIndex = 1;
        }
        updateUI();
        // This runs after updateUI, so embryo 1's description starts empty each time single is
        // chosen.
        foetalSizes.get(0).setEmbryoDescription("");
        this.callback.pregnancyCountSelected(R.id.button_single);
        // With one embryo the Next button is labelled with treatments; twins and triplets label it
        // next.
        buttonNext.setText(getString(R.string.treatments));
    }

    private void onTwins() {
        embryoCount = 2;
        // Example: moving from triplets on embryo 3 to twins lands on embryo 2.
        if (embryoIndex > 2) {
            embryoIndex = 2;
        }
        updateUI();
        this.callback.pregnancyCountSelected(R.id.button_twins);

        buttonNext.setText(getString(R.string.next));
    }

    private void onTriplets() {
        // No clamp is needed because embryoIndex is at most 3 already.
        embryoCount = 3;
        updateUI();
        this.callback.pregnancyCountSelected(R.id.button_triplets);

        buttonNext.setText(getString(R.string.next));
    }

    private void updateUI() {
        updateNextPrevVisibility();

        // The description area is shown only for a single pregnancy.
        layoutSingleEmbryoDescription.setVisibility((this.embryoCount > 1)? View.GONE : View.VISIBLE);

        updateEmbryoTitle();

        // Order matters: currentFoetalSize must be re-pointed before setUI fills the widgets from
        // it.
        currentFoetalSize = foetalSizes.get(embryoIndex -1);
        setUI();
        // Dropping focus makes the size watcher ignore text changes until the user focuses the
        // field again.
        editTextSize.clearFocus();
    }

    private void setUI() {
        // Both 0 and the unset -1 show an empty field.
        if (currentFoetalSize.getSize() > 0) {
            editTextSize.setText(String.format(Locale.getDefault(), "%d", currentFoetalSize.getSize()));
        } else {
            editTextSize.setText("");
        }
        toggleButtonSmall.setChecked(currentFoetalSize.isSmall());
        // getValue() is the button's position in toggleButtonGroup; an unset heartbeat clears any
        // selection.
        if (currentFoetalSize.getHeartbeat() != FoetalSize.Heartbeat.HEARTBEAT_NOT_SET) {
            toggleButtonGroup.setSelected(currentFoetalSize.getHeartbeat().getValue());
        } else {
            toggleButtonGroup.clearSelected();
        }
        // Shows the camera icon when there is no photo path and the picture icon when one exists.
        imageViewEmbryoPicture.setImageResource((this.foetalPhoto == null || this.foetalPhoto.getImagePath() == null || this.foetalPhoto.getImagePath().equals("")) ? R.drawable.ic_baseline_photo_camera_24:R.drawable.ic_baseline_photo_24);
    }

    private void updateNextPrevVisibility() {
        // Example: with twins on embryo 2, Prev is visible and Next is hidden.
        prevButton.setVisibility((embryoIndex==1)? View.INVISIBLE:View.VISIBLE);
        nextButton.setVisibility((embryoCount==embryoIndex)? View.INVISIBLE:View.VISIBLE);
    }

    private void updateEmbryoTitle() {
        if (this.embryoCount > 1) {
            textViewEmbryoNumber.setText(String.format(getString(R.string.embryo_x), embryoIndex));
        } else {
            textViewEmbryoNumber.setText(getString(R.string.embryo));
        }
    }

    public int getEmbryoCount() {
        return this.embryoCount;
    }

    public ArrayList<FoetalSize> getFoetalSizes() {
        return this.foetalSizes;
    }

    /**
     * Always a one-element list whose element is null when no photo was loaded or returned.
     */
    public ArrayList<FoetalPhoto> getFoetalPhotos() {
        ArrayList<FoetalPhoto> foetalPhotos = new ArrayList<>();
        foetalPhotos.add(this.foetalPhoto);
        return foetalPhotos;
    }

    @Override
    public void toggleGroupButtonPressed(int buttonId) {
        // A selection of -1 means the press deselected the button, so the heartbeat returns to not
        // set whatever buttonId is.
        if (toggleButtonGroup.getSelected() == -1){
            currentFoetalSize.setHeartbeat(FoetalSize.Heartbeat.HEARTBEAT_NOT_SET);
        } else if (buttonId == R.id.button_heartbeat) {
            currentFoetalSize.setHeartbeat(FoetalSize.Heartbeat.HEARTBEAT);
        } else if (buttonId == R.id.button_possible_heartbeat) {
            currentFoetalSize.setHeartbeat(FoetalSize.Heartbeat.POSSIBLE_HEARTBEAT);
        } else if (buttonId == R.id.button_no_heartbeat) {
            currentFoetalSize.setHeartbeat(FoetalSize.Heartbeat.NO_HEARTBEAT);
        };
    }

    @Override
    public void photoUpdated(FoetalPhoto foetalPhoto, int position) {
        // updateUI refreshes the picture icon from the new photo; position is not used.
        this.foetalPhoto = foetalPhoto;
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The description is kept only for a single pregnancy, where embryoIndex is 1, so
        // currentFoetalSize is entry 0. Otherwise embryo 1's description is cleared, keeping it
        // out of the twin and triplet notes.
        if (this.embryoCount == 1 && editTextEmbryoDescription.length() > 0) {
            currentFoetalSize.setEmbryoDescription(editTextEmbryoDescription.getText().toString());
        } else {
            foetalSizes.get(0).setEmbryoDescription("");
        }
        foetalSizes.set(embryoIndex -1, currentFoetalSize);
    }


    /**
     * Builds the count heading plus each counted embryo's FoetalSize note, then the caslicks and
     * open-caslicks notes, and sets the PregnancyScan result to Single, Twins or Triplets. The
     * text is appended after a space to that entry's existing comment, so each call appends it
     * again.
     */
    public String generateNote() {
        StringBuilder stringBuilder = new StringBuilder();
        HfmEntry hfmEntry = this.mareData.hfmEntryForKey("PregnancyScan");
        if (this.embryoCount == 1) {
            stringBuilder.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.single_pregnancy));
            stringBuilder.append(" ");
            stringBuilder.append(foetalSizes.get(0).generateNote(false));
            hfmEntry.setResults("Single");
        }
        if (this.embryoCount == 2) {
            stringBuilder.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.twin_pregnancy));
            stringBuilder.append(" ");
            stringBuilder.append(foetalSizes.get(0).generateNote(true));
            // The heading is already in the builder, so this always puts "; " between embryos.
            stringBuilder.append((stringBuilder.length()>0? "; ":""));
            stringBuilder.append(foetalSizes.get(1).generateNote(true));
            hfmEntry.setResults("Twins");
        }
        if (this.embryoCount == 3) {
            stringBuilder.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.triplet_pregnancy));
            stringBuilder.append(" ");
            stringBuilder.append(foetalSizes.get(0).generateNote(true));
            stringBuilder.append((stringBuilder.length()>0? "; ":""));
            stringBuilder.append(foetalSizes.get(1).generateNote(true));
            stringBuilder.append((stringBuilder.length()>0? "; ":""));
            stringBuilder.append(foetalSizes.get(2).generateNote(true));
            // Triplets leave a trailing "; " before the newline step, which twins do not.
            stringBuilder.append((stringBuilder.length()>0? "; ":""));
            hfmEntry.setResults("Triplets");
        }
        // A newline is added only when there is text that does not already end in one; e.g. when
        // the caslicks note is empty, the second check sees the trailing newline and adds nothing.
        stringBuilder.append((stringBuilder.length()>0 && stringBuilder.lastIndexOf("\n") != stringBuilder.length() -1? "\n":""));
        stringBuilder.append((this.getCaslicksNote().length()>0? this.getCaslicksNote():""));
        stringBuilder.append((stringBuilder.length()>0 && stringBuilder.lastIndexOf("\n") != stringBuilder.length() -1? "\n":""));
        stringBuilder.append((this.getOpenCaslicksNote().length()>0? this.getOpenCaslicksNote():""));


        hfmEntry.setComment(hfmEntry.getComment() + " " + stringBuilder.toString());
        return stringBuilder.toString();
    }

    private void showPopup() {
        // A stitched mare gets the open-caslicks sheet, and any other mare gets the caslicks
        // sheet.
        if (this.mareData.isStitched()) {
            showOpenCaslicks();
        } else {
            showCaslicks();
        }
    }

    public void showCaslicks() {
        // A new instance each time, so getCaslicksNote and getStitched read the sheet that was
        // opened most recently.
        caslicksFragment = new CaslicksFragment(mareData, this, getActivity());
        caslicksFragment.show(getChildFragmentManager(), CaslicksFragment.TAG);

    }

    public void showOpenCaslicks() {
        if (openCaslicksFragment == null) {
            openCaslicksFragment = new OpenCaslicksBottomSheetFragment(mareData, this);
        }
        openCaslicksFragment.show(getChildFragmentManager(), OpenCaslicksBottomSheetFragment.TAG);
    }

    @Override
    public void next() {
        // The CaslicksFragmentInterface callback advances the pager one page.
        viewPager2.setCurrentItem(viewPager2.getCurrentItem() + 1);
    }

    public String getCaslicksNote(){
        if (this.caslicksFragment == null) return "";
        return caslicksFragment.generateNote();
    }

    public boolean getStitched(){
        // Returns false until the caslicks sheet has been opened at least once.
        if (this.caslicksFragment == null) return false;
        return caslicksFragment.getStitched();
    }

    private String getOpenCaslicksNote(){
        if (this.openCaslicksFragment == null) return "";
        return openCaslicksFragment.getNote();
    }

    public boolean getCaslicksOpened(){
        // Returns false until the open-caslicks sheet has been created.
        if (this.openCaslicksFragment == null) return false;
        return openCaslicksFragment.getOpened();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to the open-caslicks sheet only once it exists.
        if (this.openCaslicksFragment != null) {
            this.openCaslicksFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
