package com.melromex.equitrace;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Switch;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import java.util.Locale;

/**
 * Settings screen. Every control writes straight into the UserDetails singleton and saves as soon
 * as it changes; there is no separate save step.
 */
public class UserSettingsFragment extends Fragment {

    public static final int DEFAULT_DELAY = 60;
    public static final int HFM_WEB_REQUEST = 121;
    public static final int HFM_EMAIL_REQUEST = 321;

    private boolean contentVisible = false;

    private ScannerManager scannerManager;
    private UserDetails userDetails;

    // the variable that stays around between the options change
    TempEntry.TempUnits tempUnits;

    private LinearLayout timeDelayForMissedTreatmentLayout;
    private Button hfmButton;
    private TextWatcher timeDelayWatcher;

    /**
     * Registered as a field initializer because AndroidX requires registration before the fragment
     * is created. Only the result code HFM_WEB_REQUEST (121) marks the request as sent. Any other
     * code, including a cancelled form, leaves the button as it was.
     */
    private final ActivityResultLauncher<Intent> hfmWebRequestResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                switch (result.getResultCode()) {
                    case HFM_WEB_REQUEST:
                        HfmDB.getInstance().setHFMRequested(true);
                        // Set button to show pending
                        hfmButton.setText(R.string.pending);
                        hfmButton.setEnabled(false);
                        break;
                }
            });



    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_edit_user_details, container, false);

        // show() may run before the view exists. In that case it sets contentVisible, and the view
        // is then created visible instead of blank.
        if (!contentVisible) {
            view.setVisibility(View.INVISIBLE);  // page will show up but nothing in it
        }

        // the password retrieval section is always hidden
        View v = view.findViewById(R.id.password_retrieval_linear_layout);
        v.setVisibility(View.GONE);

        scannerManager = ScannerManager.getInstance();

        // Layout holding the delay between when a treatment becomes due and when it counts as missed
        timeDelayForMissedTreatmentLayout = view.findViewById(R.id.timeDelayForMissedTreatmentLayout);

        // user details
        userDetails = UserDetails.getInstance();
        return view;
    }

    @Override
    public void onResume() {
        // Controls are rebound on every resume, so values changed elsewhere are shown again when
        // the user comes back.
        super.onResume();
        // set values from user details
        setContentView(getView());
    }

    public void show() {
        // Before onCreateView there is no view to reveal, so the request is remembered instead.
        View v = this.getView();
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }
        else {
            contentVisible = true;  // onCreateView wasn't called yet
        }
    }

    /**
     * Each helper sets its control to the current value before attaching its own listener. That
     * way, filling the controls on first bind does not save anything.
     */
    public void setContentView(View view) {

        // set the temperature units and app protection settings
        setTemperatureConfig(view);

        // set the location stuff - hemisphere
        setLocationConfig(view);

        setUseScannerConfig(view);

        // this will control the app use of checking for treatments due
        setTreatmentsDueConfig(view);
        setTreatmentsMissedConfig(view);
        setEmailField(view);

        setHFMConfig(view);
    }

    private void setTemperatureConfig(View view){  // temperature

        SegmentedGroup sgTempUnits = (SegmentedGroup) view.findViewById(R.id.segmented3);

        // False on the first visit, before any settings exist. Units then default from the phone's
        // country instead of stored values.
        if (userDetails.isValidSettings()) {
            // go with what is set already
            if (userDetails.getTempUnits() == TempEntry.TempUnits.CELSIUS) {
                sgTempUnits.check(R.id.buttonCelsius);
                this.tempUnits = TempEntry.TempUnits.CELSIUS;
            } else {
                sgTempUnits.check(R.id.buttonFahrenheit);
                this.tempUnits = TempEntry.TempUnits.FAHRENHEIT;
            }

            // The layout has either a protect-app segmented group or separate switches
            SegmentedGroup sgProtectApp = (SegmentedGroup) view.findViewById(R.id.protect_app_segment);
            // The layout provides either a protect-app segmented group or two separate switches.
            // For the group, "on" means data protection or touch ID is enabled.
            if(sgProtectApp != null){
                if (!userDetails.isProtectData() && !userDetails.isUseTouchId()) {
                    sgProtectApp.check(R.id.protect_app_off);
                }
                else{
                    sgProtectApp.check(R.id.protect_app_on);
                }
            }
            else{

                Switch protectSwitch = (Switch)view.findViewById(R.id.protectSwitch);
                protectSwitch.setChecked(userDetails.isProtectData());

                Switch fingerprintSwitch = (Switch)view.findViewById(R.id.fingerprintSwitch);
                fingerprintSwitch.setChecked(userDetails.isUseTouchId());

            }
        } else {
            // Any country code other than "US", including an empty one, falls through to Celsius.
            String country = getResources().getConfiguration().locale.getCountry();

            // US = F and default for all the rest of the world is C
            if (country.compareToIgnoreCase("US") == 0) {
                sgTempUnits.check(R.id.buttonFahrenheit);
                this.tempUnits = TempEntry.TempUnits.FAHRENHEIT;
            } else {
                sgTempUnits.check(R.id.buttonCelsius);
                this.tempUnits = TempEntry.TempUnits.CELSIUS;
            }
        }

        sgTempUnits.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @SuppressLint("NonConstantResourceId")
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // show what is where
                String btnText = "Option is " + checkedId;
                Log.i("EquiTrace", btnText);

                if (checkedId == R.id.buttonCelsius) {
                    tempUnits = TempEntry.TempUnits.CELSIUS;
                } else {
                    tempUnits = TempEntry.TempUnits.FAHRENHEIT;
                }

                // save to persist between app restarts or device reboot
                userDetails.setTempUnits(tempUnits);
                userDetails.saveData();
            }
        });
    }

    private void setUseScannerConfig(View view) {
        SegmentedGroup sgLocation = (SegmentedGroup) view.findViewById(R.id.use_microchip_scanner_segmented);
        // microchip dialog
        boolean showDialog = DeviceDialogUtils.showDeviceDialog(getActivity());

        // The starting state comes from the stored device-dialog preference, not from UserDetails.
        sgLocation.check(showDialog ? R.id.use_microchip_scanner_on_button : R.id.use_microchip_scanner_off_button);

        sgLocation.setOnCheckedChangeListener((group, checkedId) -> {
            boolean showDeviceDialog = checkedId == R.id.use_microchip_scanner_on_button;
            DeviceDialogUtils.setShowDeviceDialog(getActivity(), showDeviceDialog);
        });
    }

    private void setLocationConfig(View view) {// location
        SegmentedGroup sgLocation = (SegmentedGroup) view.findViewById(R.id.locationSegment);


        // we are on the settings fragment with no values yet the 1st time here - nothing set.
        if (userDetails.isValidSettings()) {
            // go with what is set already
            if (userDetails.getHemisphere() == UserDetails.Hemisphere.NORTHERN) {
                sgLocation.check(R.id.northernHemisphere);
            } else {
                sgLocation.check(R.id.southernHemisphere);
            }
        }
        // new user state, so set it based on the current location if one is set already
        else {
            // if scanner manager has a valid location, set it based on that
            if (scannerManager.validLocationSet()) {
                // The boundary is 5 degrees, not the equator. For example, 3.0 selects southern
                // and 5.1 selects northern.
                if (scannerManager.privacyLatitude() > 5.0) {
                    sgLocation.check(R.id.northernHemisphere);
                } else {
                    sgLocation.check(R.id.southernHemisphere);
                }
            }
            // no location in scanner manager, so use country value from phone
            else {
                String country = getResources().getConfiguration().locale.getCountry();

                // US = N and default for all the rest is S
                if (country.compareToIgnoreCase("US") == 0) {
                    // Only a US country code gives northern; every other country defaults to
                    // southern.
                    sgLocation.check(R.id.northernHemisphere);
                } else {
                    sgLocation.check(R.id.southernHemisphere);
                }
            }
        }

        sgLocation.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @SuppressLint("NonConstantResourceId")
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                UserDetails.Hemisphere hemi;

                // Every id other than the northern button maps to southern.
                if (checkedId == R.id.northernHemisphere)
                    hemi = UserDetails.Hemisphere.NORTHERN;
                else
                    hemi = UserDetails.Hemisphere.SOUTHERN;

                // save to persist between app restarts or device reboot
                userDetails.setHemisphere(hemi);
                userDetails.saveData();
            }
        });
    }

    private void setTreatmentsDueConfig(View view) {
        SegmentedGroup sgTreatmentsDue = view.findViewById(R.id.sgTreatmentsDue);

        if (userDetails.isNotifyTreatmentsDue()) {
            sgTreatmentsDue.check(R.id.buttonTreatmentsDueOn);
        } else {
            sgTreatmentsDue.check(R.id.buttonTreatmentsDueOff);
        }

        sgTreatmentsDue.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @SuppressLint("NonConstantResourceId")
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.buttonTreatmentsDueOn) {
                    userDetails.setNotifyTreatmentsDue(true);
                } else {
                    userDetails.setNotifyTreatmentsDue(false);
                }
                userDetails.saveData();
            }
        });
    }

    private void setTreatmentsMissedConfig(View view) {

        SegmentedGroup sgTreatmentsMissed = view.findViewById(R.id.sgTreatmentsMissed);
        EditText timeDelayField = view.findViewById(R.id.timeDelayForMissedTreatment);
        if (timeDelayWatcher != null) {
            timeDelayField.removeTextChangedListener(timeDelayWatcher);
        }

        Integer timeDelay = userDetails.getNotificationTimeDelayTreatmentMissed();
        // When no delay is stored, DEFAULT_DELAY (60) is only displayed. It is saved once the user
        // edits the field.
        if (timeDelay == null) {
            timeDelayField.setText(String.valueOf(DEFAULT_DELAY));
        } else {
            timeDelayField.setText(String.valueOf(timeDelay));
        }

        // The delay row is shown and enabled only while missed-treatment alerts are on. The stored
        // delay is kept while the row is hidden.
        if (userDetails.isNotifyTreatmentsMissed()) {
            sgTreatmentsMissed.check(R.id.buttonTreatmentsMissedOn);
            showTimeDelayField(timeDelayField);
        } else {
            sgTreatmentsMissed.check(R.id.buttonTreatmentsMissedOff);
            hideTimeDelayField(timeDelayField);
        }

        sgTreatmentsMissed.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @SuppressLint("NonConstantResourceId")
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.buttonTreatmentsMissedOn) {
                    userDetails.setNotifyTreatmentsMissed(true);
                    showTimeDelayField(timeDelayField);
                } else {
                    userDetails.setNotifyTreatmentsMissed(false);
                    hideTimeDelayField(timeDelayField);
                }
                userDetails.saveData();
            }
        });

        // Add a listener to the timeDelay field to save the changes at any time
        timeDelayWatcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field saves DEFAULT_DELAY (60) but leaves the field blank. Any other
                // text goes through Integer.parseInt, which accepts only digits that fit an int.
                // Text that does not parse is not saved.
                String newDelay = timeDelayField.getText().toString();
                if (!newDelay.isEmpty()) {
                    int delayTime;
                    try {
                        delayTime = Integer.parseInt(newDelay);
                    } catch (NumberFormatException e) {
                        return;
                    }
                    userDetails.setNotificationTimeDelayTreatmentMissed(delayTime);
                } else {
                    userDetails.setNotificationTimeDelayTreatmentMissed(DEFAULT_DELAY);
                }
                // Runs on every keystroke, so partial values such as "6" on the way to "60" are
                // saved too.
                userDetails.saveData();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
        timeDelayField.addTextChangedListener(timeDelayWatcher);
    }

    /**
     * A non-empty temporary email takes precedence over the saved email.
     */
    private void setEmailField(View view) {
        // get reference to the email EditText
        EditText emailEditText = view.findViewById(R.id.email);

        // set email value
        if(UserDetails.getInstance().getTempEmail().isEmpty())
            emailEditText.setText(UserDetails.getInstance().getEmail());
        else
            emailEditText.setText(UserDetails.getInstance().getTempEmail());
    }

    /**
     * The HFM section is shown only to the farm owner. Requested-but-not-enabled shows a disabled
     * "pending" button. Enabled shows a disabled "connected" button plus a disconnect button.
     * Otherwise the request button stays active.
     */
    private void setHFMConfig(View view) {
        // HFM Portal Connection Request Button
        LinearLayout hfm_layout = view.findViewById(R.id.hfm_layout);
        // Kept in a field so the activity-result callback can switch the button to pending later.
        hfmButton = view.findViewById(R.id.request_hfm_connection_button);
        hfmButton.setOnClickListener(view1 -> requestHFM());

        // HFM Portal Disconnect button
        Button hfm_disconnect = view.findViewById(R.id.disconnect_hfm_button);


        // Only show HFM button to farm owner
        if (UserDetails.getInstance().isOwner()) {
            hfm_layout.setVisibility(View.VISIBLE);

            // If we have requested connection but it hasn't been enabled yet then the request is pending
            if (HfmDB.getInstance().getHFMRequested() && !HfmDB.getInstance().isEnabled()) {
                // Set button to show pending
                hfmButton.setText(R.string.pending);
                hfmButton.setEnabled(false);
            }
            // If HFM is already enabled then we want the button to be green and say connected and also add disconnect button
            else if( HfmDB.getInstance().isEnabled()) {
                // Set button to show connected
                hfmButton.setText(R.string.connected);
                hfmButton.setBackgroundColor(getResources().getColor(R.color.lightGreen));
                hfmButton.setEnabled(false);

                hfm_disconnect.setVisibility(View.VISIBLE);
                hfm_disconnect.setOnClickListener(view1-> requestHFMDisconnect());
            }
        }
        // Don't show HFM connection request button to non owner
        else {
            hfm_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the connection web form. Its outcome arrives in hfmWebRequestResultLauncher, not here.
     */
    private void requestHFM() {
        //make new intent
        Intent intent = new Intent(getActivity(), HFMConnectionRequestWebFormActivity.class);

        //add the farm name for the web form
        intent.putExtra("FARM_NAME", "Equitrace");

        //open the web form
        hfmWebRequestResultLauncher.launch(intent);
    }

    private void requestHFMDisconnect() {
        // Any failure to build or start the email, such as having no email app, ends in an error
        // dialog instead of propagating.
        try {
            //launch email app
            composeEmail("contact@mailhost.example",
                    getString(R.string.equitrace_hfm_integration),
                    String.format( Locale.getDefault(),
                            getString(R.string.please_disconnect_HFM),
                            UserDetails.getInstance().getFarmCode(),
                            UserDetails.getInstance().getName()
                    ));
        }
        catch (Exception e) {
            showEmailError(R.string.unable_to_create_email_disconnect);
        }
    }

    public void composeEmail(String address, String subject, String body) {
        // ACTION_SENDTO with a bare "mailto:" URI limits the chooser to email apps. The recipient
        // is passed through EXTRA_EMAIL.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // startActivity throws ActivityNotFoundException when no app handles the intent.
        // requestHFMDisconnect catches it.
        startActivity(intent);
    }

    /**
     * email_error is a string resource id used as the dialog message.
     */
    public void showEmailError(int email_error) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.equitrace_hfm_integration)
                .setMessage(email_error)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, (dialog, id) -> dialog.cancel())
                .show();
    }

    private void hideTimeDelayField(EditText timeDelayField) {
        timeDelayField.setEnabled(false);
        // INVISIBLE keeps the row's space in the layout, so the controls below do not shift when
        // alerts are toggled.
        timeDelayForMissedTreatmentLayout.setVisibility(View.INVISIBLE);
    }

    private void showTimeDelayField(EditText timeDelayField) {
        timeDelayField.setEnabled(true);
        timeDelayForMissedTreatmentLayout.setVisibility(View.VISIBLE);
    }
}
