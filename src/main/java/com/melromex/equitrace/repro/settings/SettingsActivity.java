/*
 * Lets the user view and change breeding settings held in the shared UserDetails instance: whether
 * covers are arranged, whether a vet is added to each exam, and which of four breeding types are
 * enabled. onCreate finds the views, attaches listeners, then copies the stored values into the
 * controls. The two segmented choices write to UserDetails as soon as they change. The
 * breeding-type toggles are only gathered into a bit mask when the back button is pressed, just
 * before saveData. Two buttons open the term editor and the stallion booking contacts.
 */
package com.melromex.equitrace.repro.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.melromex.equitrace.R;
import com.melromex.equitrace.SegmentedGroup;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.edit_terms.EditTermsActivity;
import com.melromex.equitrace.repro.stallion_booking.StallionBookingActivity;

public class SettingsActivity extends AppCompatActivity {
    Button btnEditTerms;

    SegmentedGroup sgArrangeCover;
    SegmentedGroup vetEachExamSegmentedGroup;
    TextView errorMessage;
    Button btnStallionBooking;

    ToggleButton tglNaturalCover;
    ToggleButton tglArtificialInsemination;
    ToggleButton tglEmbryoTransfer;
    ToggleButton tglISCI;

    /**
     * Obtained once through getInstance, so every change made here goes into the same object whose
     * saveData is called on back.
     */
    UserDetails userDetails = UserDetails.getInstance();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mare_settings);

        btnEditTerms = findViewById(R.id.button_edit_terms);
        btnEditTerms.setOnClickListener(v -> openEditTerms());

        sgArrangeCover = findViewById(R.id.segmented_arrange_covers);
        sgArrangeCover.setOnCheckedChangeListener((group, checked) -> stateSelected(checked));

        vetEachExamSegmentedGroup = findViewById(R.id.segmented_vet_each_exam);
        vetEachExamSegmentedGroup.setOnCheckedChangeListener((group, checked) -> vetEachExamStateSelected(checked));

        errorMessage = findViewById(R.id.text_view_breeding_error);

        btnStallionBooking = findViewById(R.id.btn_stallion_booking_contacts);
        btnStallionBooking.setOnClickListener(v -> openStallionBookings());

        // Must run after btnStallionBooking is found, since it sets that button's visibility; it
        // also writes the stored flag back unchanged.
        showStallionBooking(userDetails.isArrangeCovers());

        tglNaturalCover = findViewById(R.id.toggle_setting_natural_cover);
        tglNaturalCover.setOnClickListener(view -> toggleSelected((ToggleButton) view));
        tglArtificialInsemination = findViewById(R.id.toggle_setting_artifical_insemination);
        tglArtificialInsemination.setOnClickListener(view -> toggleSelected((ToggleButton) view));
        tglEmbryoTransfer = findViewById(R.id.toggle_setting_embryo_transfer);
        tglEmbryoTransfer.setOnClickListener(view -> toggleSelected((ToggleButton) view));
        tglISCI = findViewById(R.id.toggle_setting_icsi);
        tglISCI.setOnClickListener(view -> toggleSelected((ToggleButton) view));

        // setChecked on the toggles does not go through their click listeners, so loading the
        // stored types never runs the at-least-one check.
        initArrangeCovers();
        initAddVetEachExam();
        initBreedingToggleButtons();
    }

    /**
     * Runs after the click has already flipped the toggle, so the checks see its new state.
     * Example: only natural cover is on and the user taps it; it turns off, all four read false,
     * the error text appears and the tapped toggle is re-checked. The error stays visible until a
     * later click leaves at least one toggle checked.
     */
    private void toggleSelected(ToggleButton view) {
        boolean allOff = true;
        if(tglNaturalCover.isChecked() || tglArtificialInsemination.isChecked() || tglEmbryoTransfer.isChecked() || tglISCI.isChecked()) {
            allOff = false;
        }
        showErrorMessage(allOff);

        // at least one breeding type must stay selected
        if(allOff) {
            view.setChecked(true);
        }
    }

    private void showErrorMessage(boolean allOff) {
        errorMessage.setVisibility(allOff ? View.VISIBLE : View.INVISIBLE);
    }

    private void stateSelected(int checkedId) {
        // Any id other than the yes button, including the no button, hides the booking button and
        // clears the flag.
        showStallionBooking(checkedId == R.id.arrange_covers_yes);
        userDetails.setArrangeCovers(checkedId == R.id.arrange_covers_yes);
    }

    private void vetEachExamStateSelected(int checkedId) {
        userDetails.setAddVetToExam(checkedId == R.id.vet_each_exam_yes);
    }

    private void initArrangeCovers() {
        sgArrangeCover.check(userDetails.isArrangeCovers() ? R.id.arrange_covers_yes : R.id.arrange_covers_no);
    }

    private void initAddVetEachExam() {
        vetEachExamSegmentedGroup.check(userDetails.isAddVetToExam() ? R.id.vet_each_exam_yes : R.id.vet_each_exam_no);
    }

    private void initBreedingToggleButtons() {
        // Each TYPE_ constant is tested as a bit flag: a nonzero AND with the stored mask checks
        // the matching toggle.
        tglNaturalCover.setChecked((userDetails.getBreedingTypes() & UserDetails.TYPE_NATURAL_COVER) != 0);
        tglArtificialInsemination.setChecked((userDetails.getBreedingTypes() & UserDetails.TYPE_ARTIFICIAL_INSEMINATION) != 0);
        tglEmbryoTransfer.setChecked((userDetails.getBreedingTypes() & UserDetails.TYPE_EMBRYO_TRANSFER) != 0);
        tglISCI.setChecked((userDetails.getBreedingTypes() & UserDetails.TYPE_ICSI) != 0);
    }

    private void showStallionBooking(boolean isArrangeCovers) {
        btnStallionBooking.setVisibility(isArrangeCovers ? View.VISIBLE : View.INVISIBLE);
        userDetails.setArrangeCovers(isArrangeCovers);
    }

    private void storeBreedingTypes() {
        // Reverse of initBreedingToggleButtons: ORs the flag of every checked toggle, e.g. natural
        // cover and ICSI checked gives TYPE_NATURAL_COVER | TYPE_ICSI. Only onBackPressed calls
        // this.
        userDetails.setBreedingTypes((tglNaturalCover.isChecked() ? UserDetails.TYPE_NATURAL_COVER : 0) |
                (tglArtificialInsemination.isChecked() ? UserDetails.TYPE_ARTIFICIAL_INSEMINATION : 0) |
                (tglEmbryoTransfer.isChecked() ? UserDetails.TYPE_EMBRYO_TRANSFER : 0) |
                (tglISCI.isChecked() ? UserDetails.TYPE_ICSI : 0));
    }

    private void openStallionBookings() {
        Intent intent = new Intent(this, StallionBookingActivity.class );
        startActivity(intent);
    }

    private void openEditTerms() {
        Intent intent = new Intent(this, EditTermsActivity.class );
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // in settings, breeding types can be stored as soon as user exits Settings activity
        storeBreedingTypes();
        // Breeding types and both segmented settings are in userDetails before saveData runs;
        // leaving this screen without the back button skips storing the toggles.
        userDetails.saveData();
    }
}
