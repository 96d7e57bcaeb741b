/*
 * Two Robolectric scenarios for treatment reminders. The first writes reminder preferences and
 * schedules one vaccine for two horses 70 days ahead with notify-when-due set. It checks that
 * exactly one reminder is stored, 7 days early at 08:00. The scheduled-notifications screen must
 * then list that reminder, reject and then store an email address, and delete it after
 * confirmation. The second writes no notification preferences, asks for notices on a six-weekly
 * repeat, and declines the offer dialog this raises. text and lastMessage read row fields and the
 * newest dialog's message.
 */
package com.melromex.equitrace.treatment_notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.R;
import com.melromex.equitrace.treatment_notifications.model.Reminder;
import com.melromex.equitrace.vaccines.ScheduleMedicationBaseActivity;
import com.melromex.equitrace.vaccines.TreatmentFarm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.List;

/**
 * Notifications of due treatments: a medication scheduled more than 60 days ahead with "Notify when
 * due" gets a reminder at the user's reminder day and hour, which the scheduled-notifications screen
 * lists, edits (email address, checked) and deletes; asking to be notified with notifications off
 * offers to turn them on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class ScheduledTreatmentNotificationsTest {

    @Test
    public void aTreatmentDueIn70DaysGetsAReminderThatIsListedEditedAndDeleted() {
        TreatmentFarm farm = TreatmentFarm.create("NTS", "");
        // As the treatment-notifications settings leave them: app notifications, 7 days before, at 08:00.
        PreferenceManager.getDefaultSharedPreferences(farm.app).edit().putBoolean("appNotifications", true)
                .putBoolean("firstReminderEnabled", true).putInt("firstReminderDay", 7)
                .putInt("notificationHourOfDay", 8).commit();
        farm.opened();
        farm.addHorse("985000000000071", "Amber Dawn", "F", 2019, "");
        farm.addHorse("985000000000072", "Bold Ruler", "G", 2018, "");
        ScheduleMedicationBaseActivity schedule = Robolectric.buildActivity(ScheduleMedicationBaseActivity.class).setup().get();
        RecyclerView horses = schedule.findViewById(R.id.horse_recycler_view);
        // Toggling the first two rows selects both horses, which is why the listed details later
        // read "2 horses".
        com.melromex.equitrace.vaccines.ScheduleMedicationForHorsesTest.toggleRow(horses, 0);
        com.melromex.equitrace.vaccines.ScheduleMedicationForHorsesTest.toggleRow(horses, 1);
        schedule.findViewById(R.id.add_horse_done).performClick();
        ShadowLooper.idleMainLooper();
        com.melromex.equitrace.vaccines.ScheduleMedicationForHorsesTest.chooseDrug(schedule, "West Nile virus vaccine");
        schedule.findViewById(R.id.add_medication_to_list).performClick();
        schedule.findViewById(R.id.confirm_medications_button).performClick();
        ShadowLooper.idleMainLooper();
        // 70 days ahead puts the date past the point where the notify-when-due choice is shown,
        // which the visibility assertion checks.
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DATE, 70);
        schedule.findViewById(R.id.medication_date_edit_text).performClick();
        com.melromex.equitrace.vaccines.ScheduleMedicationForHorsesTest.pickDate(due);
        assertEquals(View.VISIBLE, schedule.findViewById(R.id.notify_when_due_segmented_group).getVisibility());
        ((RadioGroup) schedule.findViewById(R.id.notify_when_due_segmented_group)).check(R.id.notify_when_due_yes_button);
        schedule.findViewById(R.id.next_button).performClick();
        ShadowLooper.idleMainLooper();
        schedule.findViewById(R.id.confirm_drugs_button).performClick();
        ShadowLooper.idleMainLooper();

        List<Reminder> reminders = HorseDrugDB.getInstance().getReminders();
        assertEquals(1, reminders.size());
        Calendar remindAt = Calendar.getInstance();
        // The reminder time is held in seconds; multiplying by 1000L keeps the sum in long
        // milliseconds.
        remindAt.setTimeInMillis(reminders.get(0).getReminderTS() * 1000L);
        Calendar expected = (Calendar) due.clone();
        expected.add(Calendar.DATE, -7);
        // Only the day of year and the hour are compared. With the due date 70 days out and
        // firstReminderDay 7, the reminder falls 63 days from today at hour 8.
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), remindAt.get(Calendar.DAY_OF_YEAR));
        assertEquals(8, remindAt.get(Calendar.HOUR_OF_DAY));

        ScheduledNotificationsActivity screen = Robolectric.buildActivity(ScheduledNotificationsActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.scheduled_treatment_recycler_view);
        // A single reminder covers both horses, so the list has one row.
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("West Nile virus vaccine", text(row, R.id.drug_name_text_view));
        assertEquals("2 horses due on " + new DateTimeUtils().formatShortDate(due.getTimeInMillis()),
                text(row, R.id.notification_details_text_view));

        EditText email = row.findViewById(R.id.email_notifications_edit_text);
        // Typing in the field gives it the focus (Robolectric keeps the activity's focus apart).
        org.robolectric.Shadows.shadowOf(screen).setCurrentFocus(email);
        // Text with no @ is rejected, and the reason shows in a dialog that lastMessage reads.
        email.setText("dana at stable");
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Invalid email address", lastMessage());
        email.setText("dana@stable.com");
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A valid address submitted with the DONE action is saved on the stored reminder straight
        // away.
        assertEquals("dana@stable.com", HorseDrugDB.getInstance().getReminders().get(0).getEmailAddress());

        row.findViewById(R.id.delete_button).performClick();
        // Deleting asks for confirmation first; the reminder goes only after the positive button.
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(HorseDrugDB.getInstance().getReminders().isEmpty());
    }

    @Test
    public void askingForRepeatNotificationsWithNotificationsOffOffersToTurnThemOn() {
        // Unlike the first test, no notification preferences are written for this farm before it
        // is opened.
        TreatmentFarm.create("NTO", "").opened();
        ScheduleMedicationBaseActivity schedule = Robolectric.buildActivity(ScheduleMedicationBaseActivity.class).setup().get();
        // The date fragment is opened directly, skipping horse and drug selection, since only the
        // repeat controls are exercised.
        schedule.openChooseDateForMedicationFragment();
        ShadowLooper.idleMainLooper();
        schedule.findViewById(R.id.choose_repeat_every_button).performClick();
        schedule.findViewById(R.id.repeat_every_weeks_button).performClick();
        ((EditText) schedule.findViewById(R.id.repeat_every_edit_text)).setText("6");
        RadioGroup notify = schedule.findViewById(R.id.notify_repeats_due_segmented_group);
        assertEquals(View.VISIBLE, notify.getVisibility());
        notify.check(R.id.notify_repeats_due_yes_button);
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog offer = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(schedule.getString(R.string.notifications_not_enabled_set_up),
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        // Declining the offer must switch the choice back to No while leaving the schedule screen
        // open.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.notify_repeats_due_no_button, notify.getCheckedRadioButtonId());
        assertFalse(schedule.isFinishing());
    }

    private static String text(View row, int id) {
        // Reads the text of the given TextView inside a list row.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String lastMessage() {
        // Idling first lets a dialog that was posted to the main looper be shown. The dialog is
        // then dismissed so it does not stay over the screen for later steps.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return text;
    }
}
