/*
 * Lists scheduled treatment reminders and lets the user edit each in place: turn app and email
 * alerts on or off, set an email address, pick a new date and time, or delete the reminder. Every
 * edit changes the Reminder object and passes it to
 * ScheduledNotificationCallback.notificationEdited; deletions go through the same call with the
 * deleted flag set. Reminder timestamps are in seconds and are multiplied by 1000 for display and
 * for the pickers. The checkbox and button listeners look up their reminder by the row's current
 * adapter position when they fire, while the email listener holds the reminder found at bind time.
 */
package com.melromex.equitrace.treatment_notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.hisa.utils.HisaUtils;
import com.melromex.equitrace.treatment_notifications.model.Reminder;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ScheduledNotificationAdapter extends RecyclerView.Adapter<ScheduledNotificationAdapter.ViewHolder> {


    private Activity activity;
    private DateTimeUtils dateTimeUtils;
    /**
     * Stays null until updateReminders is called, and getItemCount reads it directly, so the list
     * must be set before the adapter is attached; deletions remove from this same list object.
     */
    private List<Reminder> reminders;
    private ScheduledNotificationCallback callback;

    public ScheduledNotificationAdapter(Activity activity, ScheduledNotificationCallback callback) {
        this.activity = activity;
        this.dateTimeUtils = new DateTimeUtils();
        this.callback = callback;
    }

    /**
     * Holds the views of one scheduled_notification_item row, covering the date, drug name, due
     * summary, both alert checkboxes, the email field and both buttons.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView treatmentNotificationDateTextView;
        public TextView drugNameTextView;
        public TextView notificationDetailsTextView;
        public CheckBox appNotificationCheckBox;
        public CheckBox emailNotificationCheckBox;
        public Button editDateTimeButton;
        public Button deleteButton;
        public EditText emailEditText;

        public ViewHolder(View view) {
            super(view);
            treatmentNotificationDateTextView = view.findViewById(R.id.treatment_notifications_text_view);
            drugNameTextView = view.findViewById(R.id.drug_name_text_view);
            notificationDetailsTextView = view.findViewById(R.id.notification_details_text_view);
            appNotificationCheckBox = view.findViewById(R.id.app_notification_checkbox);
            emailNotificationCheckBox = view.findViewById(R.id.email_notification_checkbox);
            editDateTimeButton = view.findViewById(R.id.edit_date_time_button);
            deleteButton = view.findViewById(R.id.delete_button);
            emailEditText = view.findViewById(R.id.email_notifications_edit_text);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.scheduled_notification_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        Reminder reminder = reminders.get(i);
        if (reminder != null) {
            // Seconds become milliseconds; the 1000L keeps the product in long arithmetic, so 90
            // seconds becomes 90000 ms without int overflow.
            viewHolder.treatmentNotificationDateTextView.setText(dateTimeUtils.formatDateTime(reminder.getReminderTS() * 1000L));
            viewHolder.drugNameTextView.setText(reminder.getDrugname());
            viewHolder.notificationDetailsTextView.setText(reminder.dueSummary());
            viewHolder.appNotificationCheckBox.setChecked(reminder.isNotification());
            // c is the new checked state; the reminder is looked up by the row's position at
            // toggle time.
            viewHolder.appNotificationCheckBox.setOnCheckedChangeListener((b,c)->{
                appNotificationChanged(reminders.get(viewHolder.getAdapterPosition()),c);
            });
            viewHolder.emailNotificationCheckBox.setChecked(reminder.isEmail());
            viewHolder.emailNotificationCheckBox.setOnCheckedChangeListener((b,c)->{
                emailNotificationChanged(reminders.get(viewHolder.getAdapterPosition()),c);
            });
            viewHolder.editDateTimeButton.setOnClickListener(view -> dateTimeDialog(reminders.get(viewHolder.getAdapterPosition())));
            viewHolder.deleteButton.setOnClickListener(view -> showDeleteDialog(viewHolder.getAdapterPosition()));
            viewHolder.emailEditText.setText(reminder.getEmailAddress());
            // Unlike the listeners above, this one is built with the reminder at the row's
            // position when it is bound.
            viewHolder.emailEditText.setOnEditorActionListener(emailAddressActionListener(reminders.get(viewHolder.getAdapterPosition())));
        }
    }

    @Override
    public int getItemCount() {
        return reminders.size();
    }

    /**
     * Replaces the whole list and redraws every row.
     */
    public void updateReminders(List<Reminder> reminders) {
        this.reminders = reminders;
        notifyDataSetChanged();
    }

    /**
     * Updates the app alert flag and saves it at once through the callback.
     */
    private void appNotificationChanged(Reminder reminder, boolean c) {
        reminder.setNotification(c);
        callback.notificationEdited(reminder);
    }

    /**
     * Updates the email alert flag and saves it at once through the callback.
     */
    private void emailNotificationChanged(Reminder reminder, boolean c) {
        reminder.setEmail(c);
        callback.notificationEdited(reminder);
    }

    /**
     * The row leaves the list, but the reminder still goes to the callback with deleted set, so
     * the deletion is stored through the same edit path.
     */
    private void notificationDeleted(int i, Reminder reminder) {
        notifyItemRemoved(i);
        reminders.remove(i);
        reminder.setDeleted(true);
        callback.notificationEdited(reminder);
    }

    /**
     * The reminder's current time fills both pickers. Calendar.MONTH is zero-based, as
     * DatePickerDialog expects, so the month passes through unchanged.
     */
    private void dateTimeDialog(Reminder reminder) {

        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(reminder.getReminderTS() * 1000L);

        int day = calendar.get(Calendar.DATE);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // Picking a date opens a time picker for that day, which uses a 24-hour clock unless
        // HisaUtils.isUSA returns true. The reminder changes only after both choices are made.
        DatePickerDialog datePicker = new DatePickerDialog(activity,
                (dPicker, year1, month1, day1) -> {

                    //open time picker dialog, years ,month and date of month are wanted fields by date picker to be passed to time picker dialog
                    TimePickerDialog tPicker = new TimePickerDialog(activity,
                            (tPicker1, hour1, minute1) -> {

                                // clear() zeroes the seconds and milliseconds, so picking 14:30
                                // gives a time exactly on the minute, in the device's default time
                                // zone.
                                Calendar d = Calendar.getInstance();
                                d.clear();
                                d.set(year1, month1, day1, hour1, minute1);

                                Date date = new Date(d.getTime().getTime());
                                // Milliseconds are divided back to seconds, the unit the reminder
                                // stores.
                                reminder.setReminderTS(date.getTime() / 1000L);
                                callback.notificationEdited(reminder);
                                // The whole list is redrawn because this dialog does not keep the
                                // row position.
                                notifyDataSetChanged();

                            }, hour, minute, !HisaUtils.isUSA(activity));

                    tPicker.show();
                }, year, month, day);

        datePicker.show();
    }

    /**
     * Acts on the keyboard's Done action or on an Enter key press without Shift. A valid address
     * is saved, the keyboard is hidden and the event is consumed. An invalid one shows an error
     * and returns false, so the event is not consumed.
     */
    private TextView.OnEditorActionListener emailAddressActionListener(Reminder reminder) {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE ||
                        (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                                keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (keyEvent == null || !keyEvent.isShiftPressed()) {
                        if (keyEvent == null || !keyEvent.isShiftPressed()) {
                            // the user is done typing.
                            String emailAddress = textView.getText().toString();
                            if(validateEmailWithString(emailAddress)) {
                                reminder.setEmailAddress(emailAddress);
                                callback.notificationEdited(reminder);
                                hideKeyboard(activity);
                                return true; // consume.
                            } else {
                                showErrorDialog(activity.getString(R.string.invalid_email_address));
                            }
                        }
                    }
                }
                return false;
            }
        };
    }

    private boolean validateEmailWithString(String email) {
        // The whole string must match: a local part of letters, digits and ._%+-, an @, a domain,
        // then a dot and an ending of 2 or more letters.
        String regex = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}";
        return email.matches(regex);
    }
    /**
     * The context is used only to get the input service; the window token comes from the view that
     * currently has focus in the adapter's activity.
     */
    public void hideKeyboard(Context context) {
        InputMethodManager inputManager = (InputMethodManager)
        context.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocusedView = activity.getCurrentFocus();
        inputManager.hideSoftInputFromWindow(currentFocusedView.getRootView().getWindowToken(), 0);
    }

    /**
     * The reminder and its position are taken when the dialog opens, and the message shows that
     * reminder's due time; only Yes deletes.
     */
    private void showDeleteDialog(int position) {
        Reminder reminder = reminders.get(position);
        new AlertDialog.Builder(this.activity)
                .setTitle(R.string.are_you_sure)
                .setMessage(
                        activity.getString(
                                R.string.do_you_want_to_delete_the_notification_due_on_x,
                                dateTimeUtils.formatDateTime(reminder.getReminderTS() * 1000L)))
                .setPositiveButton(R.string.yes, (arg0, arg1) -> {
                    notificationDeleted(position, reminder);
                })
                .setNegativeButton(R.string.no, (dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * A cancelable alert whose single OK button closes it.
     */
    private void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(
                R.string.ok,
                (dialog, id) -> dialog.cancel());
        AlertDialog alert = builder.create();
        alert.show();
    }
}
