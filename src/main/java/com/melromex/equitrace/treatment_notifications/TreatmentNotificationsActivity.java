/*
 * Edits the notification settings held by the UserDetails singleton: on/off toggles, a
 * missed-treatment delay in minutes, an email address, three reminder days and an hour of day.
 * onCreate binds the views, fills them from UserDetails, and only then attaches the toggle
 * listeners and the text watcher. Each toggle writes its flag and saves at once, then enables or
 * dims its dependent field and refills it from the stored value. The email and reminder days are
 * only written when Done is pressed, which validates the email, saves and finishes with RESULT_OK.
 * Picking a contact goes through a permission launcher, then a picker launcher, and then a chooser
 * dialog when the contact has several addresses.
 */
package com.melromex.equitrace.treatment_notifications;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.R;
import com.melromex.equitrace.SegmentedGroupYesNo;
import com.melromex.equitrace.UserDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps only view references, the date helper and one change flag; every setting is read from and
 * written to UserDetails.getInstance().
 */
public class TreatmentNotificationsActivity extends AppCompatActivity {
    private DateTimeUtils dateTimeUtils;

    private SegmentedGroupYesNo appNotificationTenMinsSegmentedGroup, minsAfterTreatmentMissedSegmentedGroup,
            emailNotificationsSegmentedGroup, appNotificationSegmentedGroup,
            firstReminderSegmentedGroup, secondReminderSegmentedGroup, thirdReminderSegmentedGroup;
    private EditText appNotificationMinutesMissedEditText, emailNotificationsEditText;
    private EditText firstReminderEditText, secondReminderEditText, thirdReminderEditText;
    private Button lookupContactsButton, doneButton;
    private Spinner timeSpinner;

    /**
     * Set true by the missed-minutes text watcher. Any setText on that field after setup also sets
     * it, including the refill when the missed toggle changes. On Done it decides whether
     * HorseDrugDB is asked to sync.
     */
    private boolean modifyNotifications = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_treatment_notifications);
        dateTimeUtils = new DateTimeUtils(this);

        // Order matters. Views must be bound before fillFields reads them. Listeners are attached
        // after filling, so the programmatic check() calls don't trigger saves. The watcher comes
        // last, so the initial missed-minutes text doesn't set modifyNotifications.
        setupFields();
        fillFields();
        setSegmentedGroupListeners();
        setTextWatchers();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void setupFields() {
        appNotificationTenMinsSegmentedGroup = findViewById(R.id.app_notification_ten_mins_segmented_group);
        appNotificationMinutesMissedEditText = findViewById(R.id.app_notification_edit_text);
        minsAfterTreatmentMissedSegmentedGroup = findViewById(R.id.mins_after_treatment_missed_segmented_group);
        emailNotificationsSegmentedGroup = findViewById(R.id.email_notifications_segmented_group);
        emailNotificationsEditText = findViewById(R.id.email_notifications_edit_text);
        lookupContactsButton = findViewById(R.id.look_up_contacts_button);
        lookupContactsButton.setOnClickListener(v -> contactsPressed());
        appNotificationSegmentedGroup = findViewById(R.id.app_notifications_segmented_group);
        firstReminderEditText = findViewById(R.id.first_reminder_edit_text);
        firstReminderSegmentedGroup = findViewById(R.id.first_reminder_segmented_group);
        secondReminderEditText = findViewById(R.id.second_reminder_edit_text);
        secondReminderSegmentedGroup = findViewById(R.id.second_reminder_segmented_group);
        thirdReminderEditText = findViewById(R.id.third_reminder_edit_text);
        thirdReminderSegmentedGroup = findViewById(R.id.third_reminder_segmented_group);
        timeSpinner = findViewById(R.id.time_spinner);
        // Needs dateTimeUtils, which onCreate creates before calling setupFields.
        setupSpinner();
        doneButton = findViewById(R.id.done_button);
        doneButton.setOnClickListener(v -> updateAndFinish());
    }

    private void setupSpinner() {
        List<String> hours = new ArrayList<>();
        // Builds exactly 24 entries, so a spinner position equals the hour 0–23 and is stored as
        // the hour directly.
        for (int i = 0; i < 24; i++) {
            hours.add(dateTimeUtils.formatHour(i));
        }
        ArrayAdapter dataAdapter = new ArrayAdapter(this, R.layout.hour_spinner_item_notifications, hours);
        timeSpinner.setAdapter(dataAdapter);
        timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Sets the hour without calling saveData; it is persisted by the saveData in
                // updateAndFinish.
                UserDetails.getInstance().setNotificationHourOfDay(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    private void fillFields() {
        // The update*Availability calls read UserDetails, not the views, so it doesn't matter that
        // some run before the matching check() call.
        appNotificationTenMinsSegmentedGroup.check(UserDetails.getInstance().isTreatmentsDueNotifications() ? R.id.ten_mins_before_on : R.id.ten_mins_before_off);
        updateAppNotificationMissedEditTextAvailability();
        minsAfterTreatmentMissedSegmentedGroup.check(UserDetails.getInstance().isTreatmentsMissedNotifications() ? R.id.mins_after_treatment_missed_on : R.id.mins_after_treatment_missed_off);
        emailNotificationsSegmentedGroup.check(UserDetails.getInstance().isEmailNotifications() ? R.id.email_notifications_on : R.id.email_notifications_off);
        updateEmailNotificationsAvailability();
        appNotificationSegmentedGroup.check(UserDetails.getInstance().isAppNotifications() ? R.id.app_notifications_on : R.id.app_notifications_off);
        updateFirstReminderAvailability();
        firstReminderSegmentedGroup.check(UserDetails.getInstance().isFirstReminderEnabled() ? R.id.first_reminder_on : R.id.first_reminder_off);
        updateSecondReminderAvailability();
        secondReminderSegmentedGroup.check(UserDetails.getInstance().isSecondReminderEnabled() ? R.id.second_reminder_on : R.id.second_reminder_off);
        updateThirdReminderAvailability();
        thirdReminderSegmentedGroup.check(UserDetails.getInstance().isThirdReminderEnabled() ? R.id.third_reminder_on : R.id.third_reminder_off);
        // Position is the stored hour, matching the 0–23 list built in setupSpinner.
        timeSpinner.setSelection(UserDetails.getInstance().getNotificationHourOfDay());
    }

    private void setSegmentedGroupListeners() {
        appNotificationTenMinsSegmentedGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // Any checked id other than the "on" button is treated as disabled.
            setAppNotificationTenMins(checkedId == R.id.ten_mins_before_on);
        });
        minsAfterTreatmentMissedSegmentedGroup.setOnCheckedChangeListener((group, checkedId) -> {
            setAppNotificationMissed(checkedId == R.id.mins_after_treatment_missed_on);
        });
        emailNotificationsSegmentedGroup.setOnCheckedChangeListener((group, checkedId) -> {
            setEmailNotifications(checkedId == R.id.email_notifications_on);
        });
        appNotificationSegmentedGroup.setOnCheckedChangeListener((group, checkedId) -> {
            setAppNotifications(checkedId == R.id.app_notifications_on);
        });
        firstReminderSegmentedGroup.setOnCheckedChangeListener((group, checkedId) -> {
            setFirstReminder(checkedId == R.id.first_reminder_on);
        });
        secondReminderSegmentedGroup.setOnCheckedChangeListener((group, checkedId) -> {
            setSecondReminder(checkedId == R.id.second_reminder_on);
        });
        thirdReminderSegmentedGroup.setOnCheckedChangeListener((group, checkedId) -> {
            setThirdReminder(checkedId == R.id.third_reminder_on);
        });
    }

    private void setTextWatchers() {
        // Only the missed-minutes field is watched; the email and reminder fields are read once,
        // on Done.
        appNotificationMinutesMissedEditText.addTextChangedListener(getTextWatcher());
    }

    private void setAppNotificationTenMins(boolean enabled) {
        UserDetails.getInstance().setTreatmentsDueNotifications(enabled);
        // Toggle changes are saved immediately, unlike the text fields.
        UserDetails.getInstance().saveData();
    }

    private void setAppNotificationMissed(boolean enabled) {
        UserDetails.getInstance().setTreatmentsMissedNotifications(enabled);
        updateAppNotificationMissedEditTextAvailability();
        UserDetails.getInstance().saveData();
    }

    private void updateAppNotificationMissedEditTextAvailability() {
        // A disabled field is dimmed to 20% alpha. Its text is refilled from the stored delay. If
        // the field was cleared, the watcher stored -1, so toggling missed notifications off and
        // on shows "-1".
        appNotificationMinutesMissedEditText.setEnabled(UserDetails.getInstance().isTreatmentsMissedNotifications());
        appNotificationMinutesMissedEditText.setAlpha(UserDetails.getInstance().isTreatmentsMissedNotifications() ? 1f : .2f);
        appNotificationMinutesMissedEditText.setText(String.valueOf(UserDetails.getInstance().getNotificationTimeDelayTreatmentMissed()));
    }

    private void setEmailNotifications(boolean enabled) {
        UserDetails.getInstance().setEmailNotifications(enabled);
        updateEmailNotificationsAvailability();
        UserDetails.getInstance().saveData();
    }

    private void updateEmailNotificationsAvailability() {
        emailNotificationsEditText.setEnabled(UserDetails.getInstance().isEmailNotifications());
        emailNotificationsEditText.setAlpha(UserDetails.getInstance().isEmailNotifications() ? 1f : .2f);
        // Refilling from the stored address replaces any typed but unsaved text. Typed text is
        // only stored by Done or by picking a contact.
        emailNotificationsEditText.setText(UserDetails.getInstance().getEmailNotificationsAddress());
        lookupContactsButton.setEnabled(UserDetails.getInstance().isEmailNotifications());
        lookupContactsButton.setAlpha(UserDetails.getInstance().isEmailNotifications() ? 1f : .2f);
    }

    private void setAppNotifications(boolean enabled) {
        UserDetails.getInstance().setAppNotifications(enabled);
        UserDetails.getInstance().saveData();
    }

    private void setFirstReminder(boolean enabled) {
        UserDetails.getInstance().setFirstReminderEnabled(enabled);
        updateFirstReminderAvailability();
        UserDetails.getInstance().saveData();
    }

    private void updateFirstReminderAvailability() {
        firstReminderEditText.setEnabled(UserDetails.getInstance().isFirstReminderEnabled());
        firstReminderEditText.setAlpha(UserDetails.getInstance().isFirstReminderEnabled() ? 1f : .2f);
        // A stored day of 0 shows as an empty field. Toggling replaces an unsaved typed day with
        // the stored one.
        firstReminderEditText.setText(UserDetails.getInstance().getFirstReminderDay() == 0 ? "" : String.valueOf(UserDetails.getInstance().getFirstReminderDay()));
    }

    private void setSecondReminder(boolean enabled) {
        UserDetails.getInstance().setSecondReminderEnabled(enabled);
        updateSecondReminderAvailability();
        UserDetails.getInstance().saveData();
    }

    private void updateSecondReminderAvailability() {
        secondReminderEditText.setEnabled(UserDetails.getInstance().isSecondReminderEnabled());
        secondReminderEditText.setAlpha(UserDetails.getInstance().isSecondReminderEnabled() ? 1f : .2f);
        secondReminderEditText.setText(UserDetails.getInstance().getSecondReminderDay() == 0 ? "" : String.valueOf(UserDetails.getInstance().getSecondReminderDay()));
    }

    private void setThirdReminder(boolean enabled) {
        UserDetails.getInstance().setThirdReminderEnabled(enabled);
        updateThirdReminderAvailability();
        UserDetails.getInstance().saveData();
    }

    private void updateThirdReminderAvailability() {
        thirdReminderEditText.setEnabled(UserDetails.getInstance().isThirdReminderEnabled());
        thirdReminderEditText.setAlpha(UserDetails.getInstance().isThirdReminderEnabled() ? 1f : .2f);
        thirdReminderEditText.setText(UserDetails.getInstance().getThirdReminderDay() == 0 ? "" : String.valueOf(UserDetails.getInstance().getThirdReminderDay()));
    }

    private TextWatcher getTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires on every edit, so each keystroke updates the stored delay.
                modifyNotifications = true;
                setTreatmentReminders();
            }
        };
    }

    private void setTreatmentReminders() {
        // Non-empty text is parsed as an int. Empty text stores -1 instead of keeping the previous
        // delay.
        if (appNotificationMinutesMissedEditText.getText().toString().length() > 0) {
            UserDetails.getInstance().setNotificationTimeDelayTreatmentMissed(Integer.parseInt(appNotificationMinutesMissedEditText.getText().toString()));
        }
        else {
            UserDetails.getInstance().setNotificationTimeDelayTreatmentMissed(-1);
        }
    }

    public static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 13;
    /**
     * Registered as a field initializer, so registration happens before the activity starts. If
     * permission is denied, nothing further happens.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
        registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (isGranted) {
                // Permission is granted. Continue the action or workflow in your
                // app.
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                // The picker launcher is declared below. The lambda reads it only when the
                // callback runs, after all fields are initialised.
                this.pickContactResultLauncher.launch(intent);
            }
        });

    public void contactsPressed() {

        // With permission already granted the picker opens directly; otherwise it opens from the
        // grant callback above.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED){
            requestPermissionLauncher.launch(Manifest.permission.READ_CONTACTS);
        }
        else{
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            pickContactResultLauncher.launch(intent);
        }
    }
    private final ActivityResultLauncher<Intent> pickContactResultLauncher =
            registerForActivityResult( new ActivityResultContracts.StartActivityForResult(), result -> {
                // A cancelled pick is ignored and leaves the current address untouched.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    String email = "";

                    List<String> emailList = new ArrayList<>();
                    Cursor c = null;
                    try{
                        // Get the URI and query the content provider for the contact's email addresses
                        Uri contactUri = result.getData().getData();
                        // The last segment of the picked contact URI is used as the CONTACT_ID
                        // filter on the Email data table.
                        String id = contactUri.getLastPathSegment();
                        c = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[]{id}, null);
                        // Email.DATA is the column holding the address string.
                        int emailIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);

                        // After the loop, email holds the last address read and emailList holds
                        // all of them in cursor order.
                        if (c.moveToFirst()){
                            for(;!c.isAfterLast();c.moveToNext()) {
                                email = c.getString(emailIdx);
                                emailList.add(email);
                            }
                        }
                    }catch(Exception e){
                        // use whatever addresses were read before the failure
                    }finally{
                        if(c!=null){
                            c.close();
                        }
                        // This runs in finally, so after an exception the dialog uses whatever
                        // addresses were collected. With more than one address, the user chooses.
                        // With one, email is that address. With none, email is still "" and
                        // setEmail clears the stored address.
                        final CharSequence[] items = emailList.toArray(new String[emailList.size()]);
                        if(emailList.size() > 1){
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle(R.string.choose_an_email);
                            builder.setItems(items, (dialog, item) -> setEmail(items[item].toString()));
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                        else{
                            setEmail(email.toString());
                        }
                    }
                }
            });

    private void setEmail(String email) {
        // Stores and saves the address immediately, without the format check that updateAndFinish
        // applies.
        emailNotificationsEditText.setText(email);
        UserDetails.getInstance().setEmailNotificationsAddress(email);
        UserDetails.getInstance().saveData();
    }

    private void updateAndFinish() {
        // If email is on and the trimmed text is non-empty but fails validation, an error is shown
        // and the method returns. Nothing else is saved and the screen stays open.
        if ((emailNotificationsSegmentedGroup.getCheckedRadioButtonId() == R.id.email_notifications_on) &&
                emailNotificationsEditText.getText().toString().trim().length() > 0 && !validateEmailWithString(emailNotificationsEditText.getText().toString().trim())) {
            showErrorDialog(getString(R.string.invalid_email_address));
            return;
        }
        // With email on and non-empty text, the trimmed text is stored. With email off or an empty
        // field, the address is cleared, so turning email off discards the address on Done.
        if ((emailNotificationsSegmentedGroup.getCheckedRadioButtonId() == R.id.email_notifications_on) &&
                emailNotificationsEditText.getText().toString().trim().length() > 0) {
            UserDetails.getInstance().setEmailNotificationsAddress(emailNotificationsEditText.getText().toString().trim());
        }
        else if (emailNotificationsSegmentedGroup.getCheckedRadioButtonId() == R.id.email_notifications_off ||
                emailNotificationsEditText.getText().toString().trim().length() == 0) {
            UserDetails.getInstance().setEmailNotificationsAddress("");
        }
        // Syncs only if the missed-minutes text changed after setup; the null argument is passed
        // unchanged to HorseDrugDB.
        if (modifyNotifications) {
            HorseDrugDB.getInstance().syncRecords(null);
        }
        // A day is stored only when its field is non-empty and its toggle is on; otherwise the
        // previously stored day is kept.
        if ((firstReminderEditText.getText().toString().trim().length() > 0) && (firstReminderSegmentedGroup.getCheckedRadioButtonId() == R.id.first_reminder_on)) {
            UserDetails.getInstance().setFirstReminderDay(Integer.parseInt(firstReminderEditText.getText().toString()));
        }
        if ((secondReminderEditText.getText().toString().trim().length() > 0) && (secondReminderSegmentedGroup.getCheckedRadioButtonId() == R.id.second_reminder_on)) {
            UserDetails.getInstance().setSecondReminderDay(Integer.parseInt(secondReminderEditText.getText().toString()));
        }
        if ((thirdReminderEditText.getText().toString().trim().length() > 0) && (thirdReminderSegmentedGroup.getCheckedRadioButtonId() == R.id.third_reminder_on)) {
            UserDetails.getInstance().setThirdReminderDay(Integer.parseInt(thirdReminderEditText.getText().toString()));
        }
        // This single save also persists the spinner hour and the missed-minutes delay, which were
        // set without saving.
        UserDetails.getInstance().saveData();
        setResult(RESULT_OK);
        finish();
    }

    private boolean validateEmailWithString(String validEmail) {
        return validEmail.matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    }

    private void showErrorDialog(String error) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(error);
        builder.setCancelable(true);
        // OK just dismisses the dialog; the user stays on the screen to correct the address.
        builder.setPositiveButton(R.string.ok, (dialog, id) -> dialog.cancel());
        android.app.AlertDialog alert11 = builder.create();
        alert11.show();
    }
}
