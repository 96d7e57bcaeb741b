/*
 * Checks the two HISA lookups through Robolectric. Before each test, setUp signs an owner in and
 * adds one horse. The first test opens that horse's details screen and follows Setup to the edit
 * form. It looks the horse up by name, picks the second match, confirms and saves, then reads the
 * horse back from HorseDB by the same microchip. The second test fills the user details form's
 * name and date of birth and waits for the HISA number box to be filled.
 */
package com.melromex.equitrace.hisa;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDetailsActivity;
import com.melromex.equitrace.HorseOwnerOnDevice;
import com.melromex.equitrace.R;
import com.melromex.equitrace.edit_horse.EditHorseDetailsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static com.melromex.equitrace.HorseOwnerOnDevice.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * On the horse's edit form a horse is looked up in the HISA stand-in by name; the chosen match
 * fills in its HISA id, name, year and dam, and saving keeps them. On the user's HISA details a
 * person is looked up by name and date of birth.
 */
@RunWith(RobolectricTestRunner.class)
public class HisaLookupTest {

    /**
     * Microchip of the horse added in setUp; the edit test reaches both the horse's screen and the
     * saved horse in HorseDB through it.
     */
    private static final String CHIP = "985141000100003";

    @Before
    public void setUp() throws Exception {
        HorseOwnerOnDevice owner = HorseOwnerOnDevice.signedIn("HISA");
        // Added with an empty third argument and year 2017, while the test later expects year 2018
        // and a dam, so both must come from the chosen match and not from this setup.
        owner.addHorse(CHIP, "Silver", "", 2017);
    }

    @Test
    public void matchChosenFromHisaIsKeptWithTheHorse() throws Exception {
        HorseDetailsActivity details = HorseOwnerOnDevice.horseScreen(CHIP).get();
        details.findViewById(R.id.Setup).performClick();
        // The Setup click only records a started intent; follow yields the
        // EditHorseDetailsActivity that the click led to.
        EditHorseDetailsActivity edit = HorseOwnerOnDevice.follow(details, EditHorseDetailsActivity.class).get();

        // Neither a name nor a dam and year: nothing to look up.
        ((EditText) edit.findViewById(R.id.horse_name_input)).setText("");
        // With the name box emptied, the lookup button opens no match sheet; it shows an alert
        // whose message is the no_results_from_hisa string.
        edit.findViewById(R.id.retrieve_horse_hisa_button).performClick();
        assertEquals(edit.getString(R.string.no_results_from_hisa), message(ShadowAlertDialog.getLatestAlertDialog()));

        ((EditText) edit.findViewById(R.id.horse_name_input)).setText("Silver");
        edit.findViewById(R.id.retrieve_horse_hisa_button).performClick();
        // The sheet is a fragment added under HisaLookupDialogFragment.TAG only once the name
        // lookup has answered, so the test waits for it with until before casting it.
        until(() -> edit.getSupportFragmentManager().findFragmentByTag(HisaLookupDialogFragment.TAG) != null);
        HisaLookupDialogFragment lookup = (HisaLookupDialogFragment) edit.getSupportFragmentManager()
                .findFragmentByTag(HisaLookupDialogFragment.TAG);
        // Idling the main looper lets the sheet create its view and fill its list before getView
        // is read.
        ShadowLooper.idleMainLooper();
        View sheet = lookup.getView();
        RecyclerView matches = sheet.findViewById(R.id.hisa_horses_recycler_view);
        // RecyclerView creates its row views during layout, so the list is measured and laid out
        // by hand before its children are counted.
        laidOut(matches);
        // The name gives exactly two matches in this order; the one at child index 1 is chosen
        // below.
        assertEquals(2, matches.getChildCount());
        assertEquals("Silver Arrow", name(matches, 0));
        assertEquals("Silver Bell", name(matches, 1));

        // Tapping the second row's name shows that match's details on the same sheet: the
        // possible-matches block is gone and its owner and dam are shown.
        matches.getChildAt(1).findViewById(R.id.hisa_name_text_view).performClick();
        assertEquals(View.GONE, sheet.findViewById(R.id.possible_matches_constraint_layout).getVisibility());
        assertEquals("Rosalind Quarry", text(sheet, R.id.owner_text_view));
        assertEquals("Silver Fern", text(sheet, R.id.dam_text_view));
        // Confirm hands the match to the edit form; the looper is idled so the form's inputs are
        // updated before they are read.
        sheet.findViewById(R.id.hisa_horse_confirm_button).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("Silver Bell", text(edit.getWindow().getDecorView(), R.id.horse_name_input));
        assertEquals("Silver Fern", text(edit.getWindow().getDecorView(), R.id.dam_input));
        edit.findViewById(R.id.SaveContinue).performClick();
        ShadowLooper.idleMainLooper();

        Horse kept = HorseDB.getInstance().getHorse(CHIP);
        assertEquals("Silver Bell", kept.getName());
        // Dashes are stripped before comparing, so the check holds with or without dashes in the
        // stored id.
        assertEquals("H100000003", kept.getHisaID().replace("-", ""));
        assertEquals(2018, kept.getYear());
        assertEquals("Silver Fern", kept.getDam());
    }

    @Test
    public void personIsLookedUpByNameAndDateOfBirth() throws Exception {
        // The settings' HISA details button opens this screen with "editHISA".
        android.content.Intent intent = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(),
                com.melromex.equitrace.EditUserDetailsActivity.class).putExtra("editHISA", true);
        // setup takes the activity through create, start and resume with the editHISA extra in its
        // intent, so the HISA details form is on screen.
        Activity details = org.robolectric.Robolectric.buildActivity(com.melromex.equitrace.EditUserDetailsActivity.class, intent)
                .setup().get();
        ShadowLooper.idleMainLooper();
        ((EditText) details.findViewById(R.id.first_name)).setText("Ines");
        ((EditText) details.findViewById(R.id.last_name)).setText("");
        details.findViewById(R.id.retrieve_person_hisa_button).performClick();
        // With only a first name, the lookup button refuses and lists each missing field on its
        // own line, last name before date of birth.
        assertEquals("Please insert a last name.\nPlease insert a date of birth.", message(ShadowAlertDialog.getLatestAlertDialog()));

        ((EditText) details.findViewById(R.id.last_name)).setText("Calloway");
        details.findViewById(R.id.date_of_birth_edit_text).performClick();
        android.app.DatePickerDialog birth = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so 1 is February: the date set is 19 February 1985.
        birth.updateDate(1985, 1, 19);
        birth.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        details.findViewById(R.id.retrieve_person_hisa_button).performClick();
        EditText hisaNumber = details.findViewById(R.id.hisa_number);
        // The number arrives asynchronously; the wait ends when the text has ten characters once
        // dashes are removed, the length of the expected id below.
        until(() -> hisaNumber.getText().toString().replace("-", "").length() == 10);
        assertEquals("P200000003", hisaNumber.getText().toString().replace("-", ""));
    }

    /**
     * Measures at exactly 600 px wide and at most 1200 px high, then lays out at the measured
     * height, so the list's children exist without a window layout pass.
     */
    private static void laidOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 600, view.getMeasuredHeight());
    }

    private static String name(RecyclerView list, int row) {
        // getChildAt counts laid-out child views, so row matches the adapter position only while
        // the list shows its first item at the top.
        return text(list.getChildAt(row), R.id.hisa_name_text_view);
    }

    private static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    private static String message(AlertDialog dialog) {
        // Robolectric's shadow of the framework AlertDialog gives the message text that was set on
        // it.
        return shadowOf(dialog).getMessage().toString();
    }
}
