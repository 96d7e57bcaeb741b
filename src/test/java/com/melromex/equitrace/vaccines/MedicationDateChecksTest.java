/*
 * Drives the date step of medication scheduling straight from its fragment and checks what the
 * step refuses and when it offers the repeat-notification choice. Each test starts from
 * openDateStep, which leaves the step with a start date three days ahead already picked, then
 * presses buttons and fills fields as a user would. Refusals are read from the latest alert dialog
 * by assertRefused, which clears it so a later check in the same test can only match a new dialog.
 */
package com.melromex.equitrace.vaccines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.melromex.equitrace.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

/**
 * The date step of scheduling a medication (ChooseDateForMedicationFragment): what it refuses, and
 * when it asks about notifications.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class MedicationDateChecksTest {
    private ScheduleMedicationBaseActivity schedule;
    private Calendar start;

    @Before
    public void openDateStep() {
        // opened() runs one activity lifecycle so the app's databases exist before the schedule
        // screen is built; the empty HISA id leaves HISA reporting off.
        TreatmentFarm.create("VAD", "").opened();
        schedule = Robolectric.buildActivity(ScheduleMedicationBaseActivity.class).setup().get();
        schedule.openChooseDateForMedicationFragment();
        // Lets the fragment transaction commit so the views looked up next belong to the date
        // step.
        ShadowLooper.idleMainLooper();
        start = Calendar.getInstance();
        // Three days ahead leaves room for an end date one day earlier that is still in the
        // future.
        start.add(Calendar.DATE, 3);
        schedule.findViewById(R.id.medication_date_edit_text).performClick();
        ScheduleMedicationForHorsesTest.pickDate(start);
    }

    @Test
    public void repeatOnceNeedsACountAboveZero() {
        schedule.findViewById(R.id.choose_repeat_once_button).performClick();
        ((EditText) schedule.findViewById(R.id.repeat_once_in_edit_text)).setText("0");
        schedule.findViewById(R.id.next_button).performClick();
        assertRefused("Please enter the number of days > 0");
        assertEquals(0L, schedule.ts);
    }

    @Test
    public void anEndDateBeforeTheStartIsRefused() {
        schedule.findViewById(R.id.choose_repeat_every_button).performClick();
        ((EditText) schedule.findViewById(R.id.repeat_every_edit_text)).setText("3");
        schedule.findViewById(R.id.repeat_until_date_button).performClick();
        assertEquals(View.VISIBLE, schedule.findViewById(R.id.until_date_edit_text).getVisibility());
        schedule.findViewById(R.id.next_button).performClick();
        // With the until option chosen but no date set, the step refuses before it compares any
        // dates.
        assertRefused("Please enter a date the treatment should continue until");

        Calendar before = (Calendar) start.clone();
        // Start minus one day, e.g. today + 2 against a start of today + 3, so the refusal comes
        // from the order of the dates and not from a past date.
        before.add(Calendar.DATE, -1);
        schedule.findViewById(R.id.until_date_edit_text).performClick();
        ScheduleMedicationForHorsesTest.pickDate(before);
        schedule.findViewById(R.id.next_button).performClick();
        assertRefused("You have set the start date to be after the date when the treatment should stop.");
        // A refused step must not move on, so the horse list fragment is never added.
        assertNull(schedule.getSupportFragmentManager().findFragmentByTag("horse_list_medication_fragment"));
    }

    @Test
    public void repeatsMoreThan30DaysApartAskAboutNotifying() {
        schedule.findViewById(R.id.choose_repeat_every_button).performClick();
        schedule.findViewById(R.id.repeat_every_weeks_button).performClick();
        EditText every = schedule.findViewById(R.id.repeat_every_edit_text);
        every.setText("4");
        // 4 weeks is 28 days, not over 30, so the notification choice stays hidden; the group must
        // follow the text as it changes, with no further click.
        assertEquals(View.GONE, schedule.findViewById(R.id.notify_repeats_due_segmented_group).getVisibility());
        every.setText("5");
        // 5 weeks is 35 days, over 30, so the choice appears.
        assertEquals(View.VISIBLE, schedule.findViewById(R.id.notify_repeats_due_segmented_group).getVisibility());
    }

    private static void assertRefused(String message) {
        // Idles first so a dialog posted by the click is showing before it is looked up.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        // After the reset, a later step that shows no dialog makes the lookup return null and the
        // test fail, instead of matching this dialog again.
        ShadowAlertDialog.reset();
    }
}
