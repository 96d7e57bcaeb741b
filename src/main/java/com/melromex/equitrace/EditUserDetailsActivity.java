/*
 * Handles sign-in and account setup against a farm server. The user checks a farm code, picks a
 * farm type or joins an existing farm, enters a name and password and, when needed, profile
 * details; the activity then posts a signed form request and reacts to the status that comes back.
 * Fragments are swapped into one content container to collect the input, while the button handlers
 * here find their views by id, so each handler works only while its fragment is showing. Network
 * calls run on background tasks: PostTask hands each reply to parseResponse, which updates the
 * shared UserDetails singleton and either finishes the activity or shows a follow-up dialog. SMS
 * and email one-time codes, invite deep links, the settings screen and the subscription dialog all
 * work from the same fields.
 */
package com.melromex.equitrace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.firebase.FirebaseApp;
import com.melromex.equitrace.intercom.IntercomUtils;
import com.melromex.equitrace.utils.EmailUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnEditorActionListener so the keyboard action on the farm-code field starts the farm
 * check. The fields below hold values gathered across several fragments until validate sends them.
 */
public class EditUserDetailsActivity extends AuthenticatedActivity implements TextView.OnEditorActionListener {
    /**
     * The farm code last accepted for checking or taken from an invite. recordFarm and
     * saveContinueClicked read it, so it must be set before their buttons can be reached.
     */
    private String farmCode;
    private String yourName;
    private String password;
    /**
     * Becomes true once the user accepts the new-farm prompt. It selects the create-farm request
     * in validate and makes first and last name mandatory.
     */
    private boolean isNewFarm = false;
    /**
     * Progress dialog from showPleaseWait. It is cancelled when a reply is parsed, when an error
     * dialog's OK is pressed, or by a result handler.
     */
    ProgressDialog mDialog;
    private NewUserDetailsFragment newUserDetailsFragment;
    private UserSettingsFragment userSettingsFragment;
    private FarmChoiceFragment farmChoiceFragment;
    private String farmName;
    private String email;

    public static EditUserDetailsActivity instance;

    /**
     * Task codes passed as the "task" extra when ManageUserActivity is opened.
     */
    public static final int MANAGE_USER = 0x3E8;
    public static final int CHANGE_CONTROL = 0x3E9;
    public static final int MANAGE_FARM = 0x3EA;
    public static final int INVITE_USERS = 0x3EB;
    public static final int SUBSCRIBE = 7;
    UserDetails userDetails;
    /**
     * When this is non-null, a NotSubscribed reply only shows a message; otherwise the user is
     * reset and the activity finishes.
     */
    String originalUserName;
    /**
     * Read from the launching intent. It opens the details form directly and, once the user is
     * authorised, stops validate from overwriting name, farm, type and password.
     */
    boolean editHISA = false;

    private String hisa;
    private String firstName;
    private String lastName;
    private String cell;
    private String country;
    private String state;
    /**
     * The code entered in the password-reset prompt. When set, it is sent as resetPassword and
     * changes how a New reply is handled.
     */
    private String resetToken;
    private UserDetails.FarmType farmType;
    /**
     * When true, Back asks for confirmation before closing every activity in the task.
     */
    private boolean disableBackButton;

    private BillingManager _billingManager;

    private SubscribeFragment _subscribeFragment;
    private static final String DIALOG_TAG = "dialog";

    /**
     * Constant names must match the server's "auth" strings exactly, because parseResponse uses
     * valueOf and an unknown string throws.
     */
    public enum AuthStatus {OkUser, CreatedAsOwner, AwaitingOwner, NotSubscribed, InvalidUser, InvalidReceipt, OkOwner, New, Fail, InUse, Removed, OwnerFreeTrial, UserFreeTrial, OwnerFreeTrialExpired, UserFreeTrialExpired, SubscriptionExpiredUser, SubscriptionExpiredOwner, Ok}

    /**
     * The same exact-name rule applies to the "farmCheck" value in the reply to a checkFarm
     * request.
     */
    public enum FarmCheck {New, Exists}

    static final String TAG = "EquiTrace";
    /**
     * The expected code returned when an SMS validation was sent. checkCodeReceived compares the
     * typed number against it.
     */
    private long smsCode;
    private String dob;
    private EditText smsCodeEditText;
    private String emailToValidate;
    private EditText emailCodeEditText;
    private long emailCode;
    /**
     * These are static so that an invite received before this activity exists survives until
     * onCreate. parseResponse and the invite dialog's Cancel clear all three.
     */
    private static String deepLinkName;
    private static String deepLinkFarm;
    private static String deepLinkToken;
    /**
     * Once a typed code matches, phoneNumberValidated is set and this number is sent as recovery
     * in every later validateFarmUser request.
     */
    private String validatedPhoneNumber;
    private boolean phoneNumberValidated;

    /**
     * Picks one of three start screens from the intent: the HISA details form, the settings screen
     * when setup is true, or the farm-code chooser otherwise. executePendingTransactions creates
     * the fragment's views right away; acceptInvite's findViewById calls and setContentView's call
     * into userSettingsFragment depend on those views existing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resetToken = null;
        setContentView(R.layout.activity_edit_user_details);

        final Intent intent = getIntent();
        disableBackButton = intent.getBooleanExtra("disableBackButton", false);
        boolean setup = intent.getBooleanExtra("setup", false);
        editHISA = intent.getBooleanExtra("editHISA", false);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        userDetails = UserDetails.getInstance();
        _billingManager = BillingManager.getInstance(null, null);

        if (editHISA) {
            newUserDetailsFragment = new NewUserDetailsFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("editHisaDetails", true);
            newUserDetailsFragment.setArguments(bundle);
            transaction.replace(R.id.contentFragment, newUserDetailsFragment);
        } else if (setup) {
            userSettingsFragment = new UserSettingsFragment();
            transaction.replace(R.id.contentFragment, userSettingsFragment);
        } else {
            farmChoiceFragment = new FarmChoiceFragment();
            farmChoiceFragment.setOnEditorActionListener(this);
            transaction.replace(R.id.contentFragment, farmChoiceFragment);
        }
        transaction.commit();
        getSupportFragmentManager().executePendingTransactions();

        // A pending invite link is offered immediately, on top of whichever screen was chosen.
        if (deepLinkToken != null) {
            acceptInvite();
        }

        // In setup mode, stored valid settings go straight to the inherited authenticate;
        // otherwise the settings fragment is shown.
        if (setup) {
            if (userDetails.isValidSettings()) {
                authenticate();
            } else {
                setContentView();
            }
        }
        // Registered with SmsRetriever.SEND_PERMISSION, so only a broadcaster holding that
        // permission can reach the receiver. It is exported because the broadcast comes from
        // another process.
        IntentFilter sms_filter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        ContextCompat.registerReceiver(this, smsVerificationReceiver, sms_filter, SmsRetriever.SEND_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED);
    }

    /**
     * The receiver is unregistered both here and in finish. The second call throws
     * IllegalArgumentException, which is swallowed.
     */
    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(smsVerificationReceiver);
        } catch (IllegalArgumentException e) {
        }
        super.onDestroy();
    }

    /**
     * Starts a user-consent SMS listen that accepts any sender. A matching message arrives later
     * through smsVerificationReceiver.
     */
    public void listenForSMS() {
        SmsRetriever.getClient(this).startSmsUserConsent(/*senderPhoneNumber=*/ null);
    }

    public void setResetToken(String token) {
        this.resetToken = token;
    }

    public void setFarmType(UserDetails.FarmType farmType) {
        this.farmType = farmType;
    }

    /**
     * Works only when userSettingsFragment was created, which happens only in setup mode; in any
     * other mode the field is null.
     */
    @Override
    public void setContentView() {
        userSettingsFragment.show();
    }


    /**
     * Accepts the search or done IME action, or an Enter key-down. Shift+Enter returns false so
     * the field handles it itself. A code shorter than five characters, or one with characters
     * outside the pattern, shows an error; a plain ' fails the pattern. Any other code goes to
     * validateFarm. The method returns true and consumes the event even when an error is shown.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            if (keyEvent != null && keyEvent.isShiftPressed()) {
                return false;
            }
            // farmCode is stored before the check, so recordFarm can later compare the field
            // against the exact code that was checked.
            farmCode = farmChoiceFragment.getFarm();
            if (farmCode.length() < 5) {
                showErrorDialog(getString(R.string.your_farm_code_five_chars_long));
            } else if (!farmCode.matches("[ 0-9a-zA-Z-’]+")) {
                showErrorDialog(getString(R.string.farm_code_letters_numbers));
            } else {
                validateFarm(farmChoiceFragment.getFarm());
            }
            return true;
        }
        return false;
    }

    /**
     * Static so that any activity can call it. When nothing has focus, a throwaway View supplies
     * the window token.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * finishAffinity closes this activity and every activity below it in the task, so Yes ends the
     * app's task rather than returning to an earlier screen.
     */
    @Override
    public void onBackPressed() {
        if (disableBackButton) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.close_app_question));
            builder.setCancelable(true);

            builder.setPositiveButton(
                    "Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finishAffinity();
                        }
                    });

            builder.setNegativeButton(
                    "No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });


            final AlertDialog alert11 = builder.create();
            alert11.show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Unregistering on finish stops the receiver before onDestroy runs. The catch covers the case
     * where it was already removed.
     */
    @Override
    public void finish() {
        try {
            unregisterReceiver(smsVerificationReceiver);
        } catch (IllegalArgumentException e) {
        }
        super.finish();
    }

    /**
     * Asks whether to join the invited farm. Yes stores the farm with ' turned into ’, fills in
     * the name and farm fields if they are on screen, sets the farm type to Unknown and shows the
     * new-user form for an existing farm. Cancel clears the invite, so it is neither offered again
     * nor sent as inviteToken.
     */
    public void acceptInvite() {
        AlertDialog.Builder builder = new AlertDialog.Builder(EditUserDetailsActivity.this);
        builder.setTitle(R.string.accept_invite)
                .setMessage(String.format(getString(R.string.accept_invitation_to_join), deepLinkFarm))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The ' to ’ swap lets an invited farm name pass the same character
                        // pattern used for typed codes.
                        String farmCode = deepLinkFarm.replace("'", "’");
                        EditText editText = findViewById(R.id.YourName);
                        if (editText != null) {
                            editText.setText(deepLinkName);
                        }
                        EditText editTextFarm = findViewById(R.id.FarmName);
                        if (editTextFarm != null) {
                            editTextFarm.setText(deepLinkFarm);
                        }
                        userDetails.setFarmCode(farmCode);
                        userDetails.saveData();
                        Fragment fragment = new NewUserFragment(false);
                        ((NewUserFragment) fragment).setName(deepLinkName);
                        isNewFarm = false;
                        EditUserDetailsActivity.this.farmCode = farmCode;
                        EditUserDetailsActivity.this.farmType = UserDetails.FarmType.Unknown;
                        FragmentTransaction transaction1 = getSupportFragmentManager().beginTransaction();
                        transaction1.replace(R.id.contentFragment, fragment);
                        transaction1.commit();
                        dialogInterface.cancel();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        deepLinkFarm = null;
                        deepLinkName = null;
                        deepLinkToken = null;
                        dialogInterface.cancel();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deepLinkFarm = null;
                deepLinkName = null;
                deepLinkToken = null;
                dialogInterface.cancel();
            }
        })
                .show();

    }

    /**
     * Stores invite data from a deep link for the next onCreate. The token also makes
     * validateFarmUser append inviteToken to its requests.
     */
    public static void acceptInvite(String name, String farm, String token) {
        deepLinkName = name;
        deepLinkFarm = farm;
        deepLinkToken = token;
    }

    /**
     * Requires a name of at least three characters that match the pattern. It then starts
     * listening for the reset SMS and requests a reset code for that name and the current farmCode
     * on a background task.
     */
    public void forgotPasswordClicked(View view) {
        EditText yourNameText;
        yourNameText = findViewById(R.id.YourName);
        String yourNameStr = yourNameText.getText().toString();
        if (yourNameStr.length() < 3) {
            showErrorDialog(getString(R.string.name_three_chars_long));
            return;
        }
        if (!yourNameStr.matches("[ 0-9a-zA-Z-’]+")) {
            showErrorDialog(getString(R.string.name_letters_numbers));
            return;
        }
        listenForSMS();
        SmsRetriever.getClient(this).startSmsUserConsent(/*senderPhoneNumber=*/ null);
        new ForgotPasswordTask().execute(yourNameStr, farmCode);
    }

    /**
     * Checks that the name has three or more characters and the password six or more. When a
     * confirm field is on the current screen, it also checks that both passwords match, then hands
     * over to saveContinueContinued.
     */
    public void saveContinueClicked(View view) {
        EditText yourNameText;
        yourNameText = findViewById(R.id.YourName);
        String yourNameStr = yourNameText.getText().toString();
        if (yourNameStr.length() < 3) {
            showErrorDialog(getString(R.string.name_three_chars_long));
            return;
        }
        if (!yourNameStr.matches("[ 0-9a-zA-Z-’]+")) {
            showErrorDialog(getString(R.string.name_letters_numbers));
            return;
        }
        String farmNameStr = farmCode.replace("'", "’");
        EditText newPasswordText;
        newPasswordText = findViewById(R.id.NewPassword);
        String passwordStr = newPasswordText.getText().toString();
        if (passwordStr.length() < 6) {
            showErrorDialog(getString(R.string.password_six_chars_long));
            return;
        }
        EditText confirmPasswordText;
        confirmPasswordText = findViewById(R.id.ConfirmPassword);
        if (confirmPasswordText != null) {
            String confirmPasswordStr = confirmPasswordText.getText().toString();
            if (confirmPasswordStr.compareTo(passwordStr) != 0) {
                showErrorDialog(getString(R.string.passwords_do_not_match));
                return;
            }
        }
        saveContinueContinued();
    }

    /**
     * Returns true only when a non-empty email differs, ignoring case, from the stored one and
     * passes EmailUtils.isValidEmail. Verification then runs asynchronously and its dialog
     * finishes the activity. When it returns false the caller must finish itself. The stored email
     * must be non-null for the comparison.
     */
    public boolean saveEmail() {
        EditText emailText = findViewById(R.id.email);
        if (emailText != null && emailText.getText().length() > 0 && !userDetails.getEmail().equalsIgnoreCase(emailText.getText().toString())) {
            if (EmailUtils.isValidEmail(emailText.getText().toString())) {
                ValidateEmail(emailText.getText().toString());
                return true;
            }
        }
        return false;
    }

    /**
     * Helper method to capitalize each word in a string
     *
     * @param str String to be converted
     * @return string with each word capitalized
     */
    private String capitalizeFirstLetters(String str) {
        // Worked example: "green  ACRES" splits into "green", "" and "ACRES" and becomes "Green
        // Acres ". The empty piece keeps the double space, and a space is added after the last
        // piece, which callers trim.
        String[] words = str.split(" ");
        StringBuilder ret = new StringBuilder();

        for (String word : words) {
            if (!word.isEmpty()) {
                ret.append(word.substring(0, 1).toUpperCase() + word.substring(1).toLowerCase());
            }
            ret.append(" ");
        }

        return ret.toString();
    }

    /**
     * Copies the settings screen into UserDetails. The layout holds either a two-way segment or
     * two switches; with the segment, a single choice sets both data protection and fingerprint
     * use.
     */
    public void saveSettingsClicked(View view) {
        final SegmentedGroup group = findViewById(R.id.protect_app_segment);
        Switch switchProtect = findViewById(R.id.protectSwitch);
        Switch fingerprintSwitch = findViewById(R.id.fingerprintSwitch);


        userDetails.setTempUnits(userSettingsFragment.tempUnits);

        if (group == null) {
            userDetails.setProtectData(switchProtect.isChecked());
            userDetails.setUseTouchId(fingerprintSwitch.isChecked());
        } else {
            userDetails.setProtectData(group.getCheckedRadioButtonId() == R.id.protect_app_on);
            userDetails.setUseTouchId(group.getCheckedRadioButtonId() == R.id.protect_app_on);
        }

        // We just saved the User Settings Fragment
        userDetails.setValidSettings(true);
        // Weight defaults to kilograms unless the country of the first configured locale has the
        // ISO3 code USA.
        userDetails.setWeightInKgs(!(getResources().getConfiguration().getLocales().get(0).getISO3Country().equals("USA")));

        userDetails.saveData();

        // Finishes now only if no email verification was started; otherwise the OK button of the
        // verification dialog finishes.
        if (!saveEmail()) {
            finish();
        }
    }

    /**
     * Reads the name and password and builds the farm name by title-casing the code, swapping '
     * for ’ and trimming, so "green acres" becomes "Green Acres". An unauthorised user on the
     * existing-user screen goes to validate right away. Everyone else first gets the details form,
     * whose button calls saveContinueUserDetailsClicked.
     */
    public void saveContinueContinued() {
        EditText yourNameText;
        yourNameText = findViewById(R.id.YourName);
        yourName = yourNameText.getText().toString().trim();
        farmName = capitalizeFirstLetters(farmCode.replace("'", "’")).trim();
        EditText newPasswordText;
        newPasswordText = findViewById(R.id.NewPassword);
        password = newPasswordText.getText().toString();

        if (!userDetails.isAuthorized() && isExistingUserFragmentVisible()) {
            userDetails.setName(yourName);
            userDetails.setFarmCode(farmName);
            userDetails.setFarmType(farmType);
            userDetails.updatePassword(password);
            userDetails.saveData();
            validate(farmName, yourName, password, isNewFarm, isExistingUserFragmentVisible());
        } else {
            Fragment fragment = new NewUserDetailsFragment();
            FragmentTransaction transaction1 = getSupportFragmentManager().beginTransaction();
            transaction1.replace(R.id.contentFragment, fragment);
            transaction1.commit();
        }
    }

    /**
     * Collects profile fields from the details form. An empty date of birth or HISA number leaves
     * the stored value unchanged. Missing first or last names are an error only for a new farm
     * owner. cell is sent empty, and email is only defaulted to empty when it is unset.
     */
    public void saveContinueUserDetailsClicked(View view) {
        SegmentedGroupYesNo segmentedGroupYesNo = findViewById(R.id.show_hisa_segmented);
        if (segmentedGroupYesNo != null && segmentedGroupYesNo.getVisibility() == View.VISIBLE) {
            userDetails.setHisaEnabled(segmentedGroupYesNo.getCheckedRadioButtonId() == R.id.show_hisa_yes_button);
        }

        StringBuilder sb = new StringBuilder();

        EditText firstNameText;
        firstNameText = findViewById(R.id.first_name);
        firstName = firstNameText.getText().toString();
        if (firstName.length() > 0) {
            userDetails.setFirstName(firstName);
        } else {
            sb.append(getString(R.string.your_first_name));
        }
        EditText lastNameText;
        lastNameText = findViewById(R.id.last_name);
        lastName = lastNameText.getText().toString();
        if (lastName.length() > 0) {
            userDetails.setLastName(lastName);
        } else {
            if (sb.length() > 0) sb.append(", ");
            sb.append(getString(R.string.your_last_name));
        }
        EditText dobText;
        dobText = findViewById(R.id.date_of_birth_edit_text);
        dob = dobText.getText().toString();
        if (dob.length() > 0) {
            userDetails.setDob(dob);
        }
        EditText hisaText;
        hisaText = findViewById(R.id.hisa_number);
        hisa = hisaText.getText().toString();
        if (hisa.length() > 0) {
            UserDetails.getInstance().setHisaId(hisa);
        }

        cell = "";

        if (email == null) {
            email = "";
        }

        // Turns the list into a sentence: with both names missing, "X, Y" becomes "X and Y",
        // because the last comma is replaced by a space plus the localised "and".
        if (sb.length() > 0 && isNewFarm) {
            if (sb.lastIndexOf(",") > 0)
                sb.replace(sb.lastIndexOf(","), sb.lastIndexOf(",") + 1, " " + getString(R.string.and));

            showErrorDialog(String.format(Locale.getDefault(), getString(R.string.as_a_farm_owner_please_enter_your), sb));
            return;
        }
        validate(farmName, yourName, password, isNewFarm, isExistingUserFragmentVisible(), firstName, lastName, hisa, email, cell, dob);
    }

    /**
     * Short form for existing users that passes empty profile strings.
     */
    public void validate(final String farmName, final String yourName, final String password, final boolean isNewFarm, final boolean isExistingUser) {
        validate(farmName, yourName, password, isNewFarm, isExistingUser, "", "", "", "", "", "");
    }

    /**
     * When the user is not yet authorised, this stores the credentials, shows the wait dialog and
     * picks the request. An existing user gets plain auth; a new farm gets auth with create=1 and
     * the profile; anyone else gets requestAddUser to join an existing farm. When the user is
     * already authorised, it saves locally and finishes without a request, and editHISA keeps the
     * stored name, farm, type and password.
     */
    public void validate(final String farmName, final String yourName, final String password, final boolean isNewFarm, final boolean isExistingUser, final String firstName, final String lastName, final String hisa, final String email, final String cell, final String dob) {
        if (!userDetails.isAuthorized()) {
            userDetails.setName(yourName);
            userDetails.setFarmCode(farmName);
            userDetails.setFarmType(farmType);
            userDetails.updatePassword(password);
            userDetails.saveData();
            showPleaseWait();
            if (isExistingUser) {
                validateFarmUser(false, "auth");
            } else if (isNewFarm) {
                validateFarmUser(true, "auth", null, country, state, firstName, lastName, hisa, email, cell);
            } else {
                validateFarmUser(true, "requestAddUser", null, country, state, firstName, lastName, hisa, email, cell);
            }
        } else {
            if (!editHISA) {
                userDetails.setName(yourName);
                userDetails.setFarmCode(farmName);
                userDetails.setFarmType(farmType);
                userDetails.updatePassword(password);
            }
            userDetails.saveData();
            this.yourName = this.farmName = this.password = "";    // Don't leave any sensitive data lying around
            finish();
        }
    }

    /**
     * Depends on the tag set in existingUserClicked. It returns false before that fragment is
     * shown and after it has been replaced.
     */
    public boolean isExistingUserFragmentVisible() {
        ExistingUserFragment existingUserFragment = (ExistingUserFragment) this.getSupportFragmentManager().findFragmentByTag("ExistingUserFragment");
        return existingUserFragment != null && existingUserFragment.isVisible();
    }

    /**
     * Each farm-type button goes through recordFarm with its own type.
     */
    public void breedingFarmClicked(View view) {
        recordFarm(UserDetails.FarmType.BreedingFarm);
    }

    public void nonBreedingFarmClicked(View view) {
        recordFarm(UserDetails.FarmType.NonBreedingFarm);
    }

    public void mixedBreedingFarmClicked(View view) {
        recordFarm(UserDetails.FarmType.MixedBreedingFarm);
    }

    public void hospitalClicked(View view) {
        recordFarm(UserDetails.FarmType.Hospital);
    }

    public void officialClicked(View view) {
        recordFarm(UserDetails.FarmType.Official);
    }

    /**
     * Saves the chosen type, country and state, then shows the new-user form with true, which
     * marks a new farm.
     */
    private void recordFarm(UserDetails.FarmType farmType) {
        // Only continue if the farm entered is the one that was checked
        if (farmChoiceFragment.getFarm().compareToIgnoreCase(farmCode) != 0) {
            return;
        }

        // Country is required. State is read only after that check and may be empty.
        country = farmChoiceFragment.getCountry();

        if (country.isEmpty()) {
            showErrorDialog(getString(R.string.please_enter_country));
            return;
        }

        userDetails.setFarmCode(farmCode);
        userDetails.setFarmType(farmType);
        this.farmType = farmType;
        userDetails.saveData();

        state = farmChoiceFragment.getState();

        Fragment fragment = new NewUserFragment(true);
        FragmentTransaction transaction1 = getSupportFragmentManager().beginTransaction();
        transaction1.replace(R.id.contentFragment, fragment);
        transaction1.commit();
    }

    /**
     * This tag is the one isExistingUserFragmentVisible looks up.
     */
    public void existingUserClicked(View view) {
        Fragment fragment = new ExistingUserFragment();
        FragmentTransaction transaction1 = getSupportFragmentManager().beginTransaction();
        transaction1.replace(R.id.contentFragment, fragment, "ExistingUserFragment");
        transaction1.commit();
    }

    public void newUserClicked(View view) {
        Fragment fragment = new NewUserFragment(false);
        FragmentTransaction transaction1 = getSupportFragmentManager().beginTransaction();
        transaction1.replace(R.id.contentFragment, fragment);
        transaction1.commit();
    }

    /**
     * Not cancellable, so it stays on screen until parseResponse, an error dialog's OK or a result
     * handler cancels it.
     */
    private void showPleaseWait() {
        // Show Please Wait message
        mDialog = new ProgressDialog(this);
        mDialog.setMessage(getString(R.string.please_wait));
        mDialog.setCancelable(false);
        mDialog.show();

    }

    /**
     * Skipped while the activity is finishing, to avoid attaching a dialog to a closing window. OK
     * also clears the wait dialog, so a failed request does not leave it spinning.
     */
    public void showErrorDialog(final String str) {
        if (!isFinishing()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(str);
            builder.setCancelable(true);

            builder.setPositiveButton(
                    getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog,
                                int id) {
                            dialog.cancel();
                            if (mDialog != null) {
                                mDialog.cancel();
                            }
                        }
                    });


            final AlertDialog alert11 = builder.create();
            alert11.show();
        }
    }

    /**
     * Points HorseDB at the stored farm code.
     */
    public void setupHorseDB() {
        HorseDB.getInstance().initializeForFarm(userDetails.getFarmCode(), userDetails, null, true);
    }

    public void validateFarmUser(boolean create, String task) {
        validateFarmUser(create, task, null, null, null, null, null, null,
                null, null);
    }

    /**
     * Sends a checkFarm request with create=0 and an empty name and password. The nonce runs from
     * 10,000,000 to 109,999,999, since nextInt gives 0 to 99,999,999 and 10,000,000 is added. The
     * reply carries farmCheck and is handled at the top of parseResponse.
     */
    public void validateFarm(String farm) {
        Random r = new Random();
        int nonce = r.nextInt(100000000) + 10000000;
        StringBuilder data = new StringBuilder("nonce=" + nonce + "&name=" + "&farm=" + farm + "&password=&device=&create=0&task=checkFarm");
        new PostTask().execute(data.toString());
    }

    /**
     * Name, farm and password hash come from UserDetails, which validate saves just before calling
     * here, and farmType must be non-null. Profile fields are appended only when create is true
     * and the task is "auth"; in that case each one must be non-null, because isEmpty is called on
     * it. State, first name, last name and email pass through Uri.encode; the others are appended
     * as they are.
     */
    public void validateFarmUser(boolean create, String task, @Nullable String hisaId, @Nullable String country, @Nullable String state, @Nullable String firstName, @Nullable String lastName, @Nullable String hisa, @Nullable String email, @Nullable String cell) {
        Random r = new Random();
        int nonce = r.nextInt(100000000) + 10000000;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String deviceId = SyncDB.getDeviceId(settings);
        StringBuilder data = new StringBuilder("nonce=" + nonce + "&name=" + userDetails.getName() + "&farm=" + userDetails.getFarmCode() + "&password=" + userDetails.getPasswordHash() + "&device=" + deviceId + "&create=" + (create ? "1" : "0") + "&task=" + task + "&farmType=" + farmType.getValue());
        if (create && task.equals("auth")) {
            if (!country.isEmpty()) {
                data.append("&country=");
                data.append(country);
            }
            if (!state.isEmpty()) {
                data.append("&state=");
                data.append(android.net.Uri.encode(state));
            }
            if (!firstName.isEmpty()) {
                data.append("&firstname=");
                data.append(android.net.Uri.encode(firstName));
            }

            if (!lastName.isEmpty()) {
                data.append("&lastname=");
                data.append(android.net.Uri.encode(lastName));
            }

            if (!hisa.isEmpty()) {
                data.append("&hisa=");
                data.append(hisa);
            }

            if (!email.isEmpty()) {
                data.append("&email=");
                data.append(android.net.Uri.encode(email));
            }

            if (!cell.isEmpty()) {
                data.append("&cell=");
                data.append(cell);
            }

            data.append("&pwr=").append(0);
        }
        // Firebase is initialised before the push token is read. When a token exists, it is sent
        // together with android=1.
        FirebaseApp.initializeApp(this);
        String pushToken = EquiTraceFirebaseMessagingService.getToken();
        if (pushToken != null) {
            data.append(String.format("&pushToken=%s&android=1", pushToken));
        }

        // Optional extras follow: the pending invite, the phone number once a code has matched,
        // and the reset code.
        if (deepLinkToken != null) {
            data.append(String.format("&inviteToken=%s", deepLinkToken));
        }

        if (phoneNumberValidated) {
            data.append(String.format("&recovery=%s", validatedPhoneNumber));
        }

        if (resetToken != null) {
            data.append(String.format(Locale.ENGLISH, "&resetPassword=%s", resetToken));
        }

        new PostTask().execute(data.toString());
    }

    /**
     * Remembers the address, then sends the email code on a new single-thread executor. A result
     * of -2 shows the already-verified message, any other non-positive result shows a server
     * error, and a positive code opens the validation prompt. Every dialog is posted to the UI
     * thread.
     */
    private void ValidateEmail(String email) {
        emailToValidate = email;
        Executors.newSingleThreadExecutor().execute(() -> {
            final long code = EmailUtils.sendEmailValidation(email);
            Log.i(TAG, "Got Code " + code);
            if (code <= 0) {
                if (code == -2) {
                    runOnUiThread(() -> showErrorDialog(getString(R.string.user_verified_with_email)));
                } else {
                    runOnUiThread(() -> showErrorDialog(getString(R.string.failed_contact_server_email_verification)));
                }
            } else {
                runOnUiThread(this::showValidateEmail);
            }
        });
    }

    /**
     * The dialog has no input field. OK stores the address as a temporary email in UserDetails and
     * finishes.
     */
    private void showValidateEmail() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.validate_email_address)
                .setMessage(R.string.enter_code_sent_by_email)
                .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                    UserDetails.getInstance().setTempEmail(emailToValidate);
                    finish();
                })
                .create()
                .show();
    }

    /**
     * Prompt for the password-reset code. The OK listener is attached to the button after show
     * rather than through the builder, so a non-numeric entry keeps the dialog open and shows an
     * error. A numeric entry is stored as resetToken in parsed form, so "00123" becomes "123", and
     * a reminder message follows.
     */
    private void getValidationCode() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.reset_password);
        alert.setMessage(R.string.please_enter_code_sent_to_registered_mobile_device);
        smsCodeEditText = new EditText(this);
        smsCodeEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        smsCodeEditText.setHint(R.string.code_received);
        alert.setView(smsCodeEditText);
        alert.setPositiveButton(R.string.ok, null);
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.cancel();
            }
        });
        final AlertDialog dialog = alert.show();
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    long parsedSMSCode = Long.parseLong(smsCodeEditText.getText().toString());
                    resetToken = String.valueOf(parsedSMSCode);
                } catch (NumberFormatException e) {
                    smsCodeEditText.setError(getString(R.string.invalid_code));
                    return;
                }

                dialog.cancel();
                showErrorDialog(getString(R.string.please_enter_code_sent_to_registered_mobile_device));
            }
        });
    }

    /**
     * SMS code prompt for signup. A matching code sets phoneNumberValidated and reruns validate
     * with all the collected fields, so the request now carries the recovery number.
     */
    private void getSMSCodeNewUser() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.validate_mobile_number);
        alert.setMessage(R.string.enter_code_sent_by_sms);
        smsCodeEditText = new EditText(this);
        smsCodeEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        smsCodeEditText.setHint(R.string.code_received);
        alert.setView(smsCodeEditText);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (checkCodeReceived(smsCodeEditText.getText().toString(), false)) {
                    dialog.cancel();
                    // Try again
                    validate(farmName, yourName, password, isNewFarm, isExistingUserFragmentVisible(), firstName, lastName, hisa, email, cell, dob);
                } else {
                    smsCodeEditText.setError(getString(R.string.incorrect_code));
                }
            }
        });
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    /**
     * The same prompt for an existing account. checkCodeReceived is told to store the number at
     * once with a storeRecovery request.
     */
    private void getSMSCode() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.validate_mobile_number);
        alert.setMessage(R.string.enter_code_sent_by_sms);
        smsCodeEditText = new EditText(this);
        smsCodeEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        smsCodeEditText.setHint(R.string.code_received);
        alert.setView(smsCodeEditText);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (checkCodeReceived(smsCodeEditText.getText().toString(), true)) {
                    dialog.cancel();

                } else {
                    smsCodeEditText.setError(getString(R.string.incorrect_code));
                }
            }
        });
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    /**
     * Works like checkCodeReceived but compares against emailCode; a match sets the same
     * phoneNumberValidated flag.
     */
    public boolean checkEmailCodeReceived(String codeStr, boolean savePhoneNumber) {
        long parsedEmailCode;
        try {
            parsedEmailCode = Long.parseLong(codeStr);
        } catch (NumberFormatException e) {
            return false;
        }

        if (parsedEmailCode == emailCode) {
            phoneNumberValidated = true;
            if (savePhoneNumber) {
                validateFarmUser(false, "storeRecovery");
            }
            return true;
        }

        return false;
    }

    /**
     * Non-numeric input returns false. Codes are compared as longs, so "0042" matches 42.
     */
    public boolean checkCodeReceived(String codeStr, boolean savePhoneNumber) {
        long parsedSMSCode;
        try {
            parsedSMSCode = Long.parseLong(codeStr);
        } catch (NumberFormatException e) {
            return false;
        }

        if (parsedSMSCode == smsCode) {
            phoneNumberValidated = true;
            // The flag is set before this call, so the storeRecovery request already includes the
            // recovery number.
            if (savePhoneNumber) {
                validateFarmUser(false, "storeRecovery");
            }
            return true;
        }

        return false;
    }

    /**
     * Handles every server reply on the PostTask background thread, sending dialogs through
     * runOnUiThread. Once a JSON object is parsed, the invite data is cleared. A farmCheck reply
     * is handled first and returns. Otherwise "auth" names an AuthStatus; a missing key or
     * malformed JSON falls to the catch, which shows a login error.
     */
    private void parseResponse(final String str) {
        String response = null;
        String auth;
        AuthStatus status;

        try {
            JSONObject aJObj = new JSONObject(str);
            if (aJObj.has("farmCheck")) {
                response = aJObj.getString("farmCheck");
            }
            deepLinkName = null;
            deepLinkToken = null;
            deepLinkFarm = null;
            if (response != null) {
                FarmCheck farmCheck = FarmCheck.valueOf(response);
                if (farmCheck == FarmCheck.Exists) {
                    // Exists: remembers the farm's type, using 0 when it is absent, and offers to
                    // join; OK shows the new-user form for an existing farm.
                    farmType = UserDetails.FarmType.fromInteger(aJObj.has("farmType") ? ((int) aJObj.getInt("farmType")) : 0);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(EditUserDetailsActivity.this);
                            builder.setMessage(R.string.farm_name_already_in_use_person_will_get_notification);
                            builder.setCancelable(true);

                            builder.setPositiveButton(
                                    R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int id) {
                                            Fragment fragment = new NewUserFragment(false);
                                            isNewFarm = false;
                                            FragmentTransaction transaction1 = getSupportFragmentManager().beginTransaction();
                                            transaction1.replace(R.id.contentFragment, fragment);
                                            transaction1.commit();
                                        }
                                    });

                            builder.setNegativeButton(
                                    "Cancel",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int id) {
                                            dialog.cancel();
                                        }
                                    });


                            final AlertDialog alert11 = builder.create();
                            alert11.show();
                        }
                    });
                }
                // New: OK sets isNewFarm and reveals the farm-type, country and state inputs so
                // that recordFarm can be reached; Cancel empties the farm field.
                if (farmCheck == FarmCheck.New) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(EditUserDetailsActivity.this);
                            builder.setMessage(R.string.new_farm_name);
                            builder.setCancelable(true);

                            builder.setPositiveButton(
                                    R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int id) {
                                            isNewFarm = true;
                                            findViewById(R.id.farmChoices).setVisibility(View.VISIBLE);
                                            findViewById(R.id.country_linear_layout).setVisibility(View.VISIBLE);
                                            findViewById(R.id.state_linear_layout).setVisibility(View.VISIBLE);
                                            findViewById(R.id.choose_farm_type_carefully).setVisibility(View.VISIBLE);
                                            findViewById(R.id.FarmNameDesc).setVisibility(View.GONE);
                                            findViewById(R.id.QRCodeLineearLayout).setVisibility(View.GONE);
                                            hideKeyboard(EditUserDetailsActivity.this);
                                        }
                                    });
                            builder.setNegativeButton(
                                    R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int id) {
                                            dialog.cancel();
                                            EditText editText = findViewById(R.id.FarmName);
                                            editText.setText("");
                                        }
                                    });

                            final AlertDialog alert11 = builder.create();
                            alert11.show();
                        }
                    });
                }
                return;
            }

            auth = aJObj.getString("auth");

            status = AuthStatus.valueOf(auth);

            // The comparison ignores case, so a division list that differs only in case changes
            // nothing.
            if (aJObj.has("divisions")) {
                String divisionsStr = aJObj.getString("divisions");
                if (!userDetails.getUserDivisionsStr().equalsIgnoreCase(divisionsStr)) {
                    // Force re-sync of all horses
                    userDetails.setUserDivisions(divisionsStr);
                    HorseDB.getInstance().updateLastSyncTs(0);
                }
            }

            if (mDialog != null) {
                mDialog.cancel();
            }
            // The reply's farm type replaces the local one for every auth status, and fromInteger
            // receives 0 when the field is absent.
            farmType = UserDetails.FarmType.fromInteger(aJObj.has("farmType") ? ((int) aJObj.getInt("farmType")) : 0);

            // Get back user type
            if (status != AuthStatus.InvalidUser && status != AuthStatus.Fail && aJObj.has("user")) {
                // "user" arrives as a string and is parsed here. When it is present, horselist is
                // required as well; if it is missing, getString throws and the catch reports a
                // login error.
                int userType = Integer.parseInt(aJObj.getString("user"));
                String horseList = aJObj.getString("horselist");
                userDetails.setUserType(userType);
                userDetails.setHorseList(horseList);
            }

            // A non-empty email from the server overwrites the local one and is saved immediately.
            if (aJObj.has("email") && !aJObj.getString("email").isEmpty()) {
                userDetails.setEmail(aJObj.getString("email"));
                userDetails.saveData();
            }
            switch (status) {
                // OkUser adopts the server's capitalisation of the farm code, marks the user as an
                // authorised non-owner, records the horse limit if one is sent, sets up and syncs
                // the databases and returns RESULT_OK. Most success cases below follow this order
                // with different owner and trial flags.
                case OkUser:
                    adjustFarmCode(aJObj);
                    userDetails.setAuthorized(true);
                    userDetails.setOwner(false);
                    userDetails.setCloud();
                    userDetails.saveData();
                    // The horse limit is stored per farm code, and only when the reply includes
                    // it.
                    if (aJObj.has("max")) {
                        long max = aJObj.getLong("max");
                        HorseDB.getInstance().setMaxHorses(userDetails.getFarmCode(), max);
                    }

                    if (userDetails.isValid()) {
                        IntercomUtils.initialiseIntercom();
                    }

                    Log.i(TAG, "OkUser - dismiss");
                    EquiTrace.setupUserAndHorseDB(this);
                    EquiTrace.syncDBs();

                    // setResult comes before finish so that the result reaches the caller.
                    this.setResult(RESULT_OK);
                    this.finish();
                    break;

                // CreatedAsOwner: a new farm was created, and the user becomes an authorised owner
                // on a free trial.
                case CreatedAsOwner:
                    adjustFarmCode(aJObj);
                    userDetails.setAuthorized(true);
                    userDetails.setOwner(true);
                    userDetails.setFreeTrial();
                    userDetails.saveData();
                    if (userDetails.isValid()) {
                        IntercomUtils.initialiseIntercom();
                    }
                    this.setResult(RESULT_OK);
                    if (mDialog != null) {
                        mDialog.cancel();
                    }

                    EquiTrace.setupUserAndHorseDB(this);
                    EquiTrace.syncDBs();

                    this.finish();
                    break;

                // AwaitingOwner: the user stays unauthorised but the activity still finishes with
                // RESULT_OK, so that result alone does not mean authorised.
                case AwaitingOwner:
                    userDetails.setAuthorized(false);
                    userDetails.setOwner(false);
                    userDetails.saveData();

                    if (userDetails.isValid()) {
                        IntercomUtils.initialiseIntercom();
                    }
                    EquiTrace.setupUserAndHorseDB(this);
                    EquiTrace.syncDBs();

                    this.setResult(RESULT_OK);
                    this.finish();
                    break;

                // NotSubscribed: without originalUserName, this resets the authorisation,
                // subscription and owner flags and finishes; otherwise it shows a message and the
                // activity stays open.
                case NotSubscribed:
                    if (originalUserName == null) {
                        userDetails.setAuthorized(false);
                        userDetails.setSubscriptionVerified(false);
                        userDetails.setOwner(false);
                        userDetails.saveData();
                        if (userDetails.isValid()) {
                            IntercomUtils.initialiseIntercom();
                        }
                        this.setResult(RESULT_OK);
                        if (mDialog != null) {
                            mDialog.cancel();
                        }

                        EquiTrace.setupUserAndHorseDB(this);
                        EquiTrace.syncDBs();
                        this.finish();
                    } else {
                        new AlertDialog.Builder(this)
                                .setTitle("EquiTrace")
                                .setMessage(R.string.subscribe_later_returning)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.ok, null).show();
                    }
                    break;

                // InvalidUser and Fail share the bad-credentials message and change no stored
                // state.
                case InvalidUser:
                case Fail:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(EditUserDetailsActivity.this)
                                    .setTitle("EquiTrace")
                                    .setMessage(R.string.username_does_not_exist_password_incorrect)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.yes, null)
                                    .show();
                        }
                    });
                    break;

                // InvalidReceipt only revokes authorisation, and the activity stays open.
                case InvalidReceipt:
                    userDetails.setAuthorized(false);
                    userDetails.saveData();

                    if (userDetails.isValid()) {
                        IntercomUtils.initialiseIntercom();
                    }
                    break;

                // OkOwner works like OkUser but for an owner whose subscription is verified.
                case OkOwner:
                    adjustFarmCode(aJObj);
                    userDetails.setSubscriptionVerified(true);
                    userDetails.setAuthorized(true);
                    userDetails.setOwner(true);
                    userDetails.setCloud();
                    userDetails.saveData();
                    if (userDetails.isValid()) {
                        IntercomUtils.initialiseIntercom();
                    }
                    this.setResult(RESULT_OK);
                    if (mDialog != null) {
                        mDialog.cancel();
                    }
                    if (aJObj.has("max")) {
                        long max = aJObj.getLong("max");
                        HorseDB.getInstance().setMaxHorses(userDetails.getFarmCode(), max);
                    }
                    EquiTrace.setupUserAndHorseDB(this);
                    EquiTrace.syncDBs();
                    this.finish();
                    break;

                // A New reply to a login that was not creating a farm but carried a reset code
                // means the credentials matched no account, so only an explanation is shown.
                // Otherwise the user can create the farm with create=1 and empty profile strings,
                // which the isEmpty checks in validateFarmUser leave out.
                case New:
                    if (!isNewFarm && resetToken != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(EditUserDetailsActivity.this);
                                builder.setMessage(R.string.credentials_not_match_existing_farm);
                                builder.setCancelable(true);

                                builder.setPositiveButton(
                                        R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int id) {
                                                hideKeyboard(EditUserDetailsActivity.this);
                                            }
                                        });

                                final AlertDialog alert11 = builder.create();
                                alert11.show();
                            }
                        });
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(EditUserDetailsActivity.this)
                                    .setTitle("EquiTrace")
                                    .setMessage(R.string.new_farm_name)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            validateFarmUser(true, "auth", null, "", "", "", "", "", "", "");
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, null).show();
                        }
                    });
                    break;

                // InUse: OK sends requestAddUser with create=1.
                case InUse:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(EditUserDetailsActivity.this)
                                    .setTitle("EquiTrace")
                                    .setMessage(R.string.farm_name_already_in_use_person_will_get_notification)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            validateFarmUser(true, "requestAddUser");
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, null).show();
                        }
                    });
                    break;

                // Removed names the farm from the farm field when that field exists and otherwise
                // uses a generic message; Yes sends requestRejoinUser.
                case Removed:
                    final EditText editText = findViewById(R.id.FarmName);

                    if (userDetails.isValid()) {
                        IntercomUtils.logout();
                    }

                    final String finalFarm;
                    if (editText != null) {
                        finalFarm = editText.getText().toString().replace("'", "’");
                    } else {
                        finalFarm = "";
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String mesg;
                            if (finalFarm.isEmpty()) {
                                mesg = getString(R.string.previously_removed_from_your_current_farm_request_add_again);
                            } else {
                                mesg = String.format(getString(R.string.previously_removed_from_farm_request_add_again), finalFarm);
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(EditUserDetailsActivity.this);
                            builder.setMessage(mesg);
                            builder.setCancelable(true);

                            builder.setPositiveButton(
                                    R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int id) {
                                            validateFarmUser(true, "requestRejoinUser");
                                        }
                                    });
                            builder.setNegativeButton(
                                    R.string.no,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int id) {
                                            dialog.cancel();
                                        }
                                    });

                            final AlertDialog alert11 = builder.create();
                            alert11.show();
                        }
                    });
                    break;

                // OwnerFreeTrial: the user becomes an authorised owner in a trial and the activity
                // finishes with RESULT_OK.
                case OwnerFreeTrial:
                    adjustFarmCode(aJObj);
                    userDetails.setAuthorized(true);
                    userDetails.setOwner(true);
                    userDetails.saveData();
                    userDetails.setFreeTrial();
                    if (userDetails.isValid()) {
                        IntercomUtils.initialiseIntercom();
                    }
                    this.setResult(RESULT_OK);
                    if (mDialog != null) {
                        mDialog.cancel();
                    }
                    EquiTrace.setupUserAndHorseDB(this);
                    EquiTrace.syncDBs();
                    this.finish();
                    break;

                case UserFreeTrial:
                    adjustFarmCode(aJObj);
                    userDetails.setAuthorized(true);
                    userDetails.setOwner(false);
                    userDetails.setFreeTrial();
                    userDetails.saveData();
                    if (userDetails.isValid()) {
                        IntercomUtils.initialiseIntercom();
                    }

                    Log.i(TAG, "OkUser - dismiss");
                    EquiTrace.setupUserAndHorseDB(this);
                    EquiTrace.syncDBs();

                    this.setResult(RESULT_OK);
                    this.finish();
                    break;

                // OwnerFreeTrialExpired: the databases are set up and synced right away, while the
                // dialog is still pending. Yes finishes with result 10; No calls setFree and keeps
                // the activity open.
                case OwnerFreeTrialExpired:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(EditUserDetailsActivity.this);
                            builder.setMessage(R.string.free_trial_expired_subscribe_retain_access);
                            builder.setCancelable(true);

                            builder.setPositiveButton(
                                    "Yes",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            EditUserDetailsActivity.this.setResult(10);
                                            EditUserDetailsActivity.this.finish();
                                        }
                                    });

                            builder.setNegativeButton(
                                    "No",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            userDetails.setFree();
                                            dialog.cancel();
                                        }
                                    });

                            final AlertDialog alert11 = builder.create();
                            alert11.show();
                        }
                    });
                    if (userDetails.isValid()) {
                        IntercomUtils.initialiseIntercom();
                    }

                    EquiTrace.setupUserAndHorseDB(this);
                    EquiTrace.syncDBs();
                    break;

                // UserFreeTrialExpired only informs the user and stores nothing.
                case UserFreeTrialExpired:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(EditUserDetailsActivity.this)
                                    .setTitle("EquiTrace")
                                    .setMessage(R.string.farm_free_trial_expired_ask_owner_subscribe)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.yes, null)
                                    .show();
                        }
                    });
                    if (userDetails.isValid()) {
                        IntercomUtils.initialiseIntercom();
                    }
                    break;

                // SubscriptionExpiredUser: OK sends NotifyOwnerSubscriptionExpired with create=1.
                case SubscriptionExpiredUser:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(EditUserDetailsActivity.this);
                            builder.setMessage(R.string.farm_subscription_expired_alert_owner);
                            builder.setCancelable(true);

                            builder.setPositiveButton(
                                    R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            validateFarmUser(true, "NotifyOwnerSubscriptionExpired");
                                        }
                                    });

                            builder.setNegativeButton(
                                    "Cancel",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                            final AlertDialog alert11 = builder.create();
                            alert11.show();
                        }
                    });
                    if (userDetails.isValid()) {
                        IntercomUtils.initialiseIntercom();
                    }
                    break;

                // SubscriptionExpiredOwner: OK opens CloudSubscriptionActivity, and a RESULT_OK
                // from it finishes this activity through cloudSubscriptionResultLauncher.
                case SubscriptionExpiredOwner:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(EditUserDetailsActivity.this);
                            builder.setMessage(R.string.farm_subscription_expired_resubscribe);
                            builder.setCancelable(true);

                            builder.setPositiveButton(
                                    R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            Intent intent = new Intent(EditUserDetailsActivity.this, CloudSubscriptionActivity.class);
                                            cloudSubscriptionResultLauncher.launch(intent);
                                        }
                                    });

                            final AlertDialog alert11 = builder.create();
                            alert11.show();
                        }
                    });
                    if (userDetails.isValid()) {
                        IntercomUtils.initialiseIntercom();
                    }
                    break;

                // Ok is a plain success with no state changes.
                case Ok:
                    this.setResult(RESULT_OK);
                    this.finish();
                    break;
            }

        } catch (JSONException e) {
            Log.i("Equitrace", "Exception parsing response");
            if (mDialog != null) {
                mDialog.cancel();
            }
            // The dialog must be shown on the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(EditUserDetailsActivity.this)
                            .setTitle("EquiTrace")
                            .setMessage(R.string.unable_to_login_check_credentials)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, null).show();
                }
            });
        }
    }

    /**
     * Adopts the server's spelling only when it matches the stored code ignoring case but differs
     * in case. With a stored "green acres", a server "Green Acres" replaces it, while a server
     * "Other Farm" is ignored.
     */
    private void adjustFarmCode(JSONObject aJObj) throws JSONException {
        if (aJObj.has("farm")) {
            String farmStr = aJObj.getString("farm");
            if (farmStr != null && farmStr.compareToIgnoreCase(userDetails.getFarmCode()) == 0 &&
                    farmStr.compareTo(userDetails.getFarmCode()) != 0) {
                // We need to save the farm with its proper capitalization
                userDetails.setFarmCode(farmStr);
            }
        }
    }

    /**
     * Opens user management with MANAGE_USER as the task extra.
     */
    public void removeUserClicked(View view) {
        Intent intent = new Intent(EditUserDetailsActivity.this, ManageUserActivity.class);
        intent.putExtra("task", MANAGE_USER);
        startActivity(intent);
    }

    public boolean isSubscribeFragmentShown() {
        return _subscribeFragment != null && _subscribeFragment.isVisible();
    }

    /**
     * Creates the subscribe dialog fragment once and reuses it after that. The fragment receives
     * the billing manager only when the manager exists and its response code is above -1.
     */
    public void subscribeClicked(View view) {
        Log.d(TAG, "Purchase button clicked.");

        // set up the subscribe fragment
        if (_subscribeFragment == null) {
            _subscribeFragment = new SubscribeFragment();
        }

        if (!isSubscribeFragmentShown()) {
            _subscribeFragment.show(getSupportFragmentManager(), DIALOG_TAG);
            if (_billingManager != null && _billingManager.getBillingClientResponseCode() > -1) {
                _subscribeFragment.onManagerReady(_billingManager);
            }
        }
    }

    /**
     * Removes the dialog fragment directly; _subscribeFragment must already have been created by
     * subscribeClicked.
     */
    public void noClicked(View view) {
        getSupportFragmentManager().beginTransaction().remove(_subscribeFragment).commit();
    }

    /**
     * Shows the fragment's wait screen while the purchase flow runs for the product it has
     * selected.
     */
    public void purchaseClicked(View view) {
        _subscribeFragment.setWaitScreen(true);
        _billingManager.initiatePurchaseFlow(_subscribeFragment.getProductDetails(), _subscribeFragment.getProductType());
    }

    /**
     * Restore shows the wait screen and queries existing purchases again.
     */
    public void restoreClicked(View view) {
        _subscribeFragment.setWaitScreen(true);
        _billingManager.queryPurchases();
    }

    private static final int SMS_CONSENT_REQUEST = 2;

    /**
     * On a successful retrieval, the extras hold a consent intent; launching it asks the user to
     * share the message, which comes back through smsConsentRequestActivityResult. Other status
     * codes, such as a timeout, are ignored, and a missing consent activity is swallowed.
     */
    private final BroadcastReceiver smsVerificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                Status smsRetrieverStatus = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

                switch (smsRetrieverStatus.getStatusCode()) {
                    case CommonStatusCodes.SUCCESS:
                        Intent consentIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                        try {
                            smsConsentRequestActivityResult.launch(consentIntent);
                        } catch (ActivityNotFoundException e) {
                        }
                        break;
                }
            }
        }
    };

    /**
     * Strips whichever of the two localised prefixes the message starts with and trims the rest; a
     * message with neither prefix yields null.
     */
    private String parseOneTimeCode(String message) {
        String validateText = getString(R.string.your_code_validate_is);
        String resetPasswordText = getString(R.string.your_reset_password_code_is);
        if (message.startsWith(validateText)) {
            return message.substring(validateText.length()).trim();
        } else if (message.startsWith(resetPasswordText)) {
            return message.substring(resetPasswordText.length()).trim();
        } else {
            return null;
        }
    }

    /**
     * Launchers are created as field initialisers because registerForActivityResult must be called
     * before the activity starts. On OK, the code from the SMS goes into smsCodeEditText, which
     * must already exist from one of the code dialogs.
     */
    ActivityResultLauncher<Intent> smsConsentRequestActivityResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    final String message = result.getData().getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                    final String oneTimeCode = parseOneTimeCode(message);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            smsCodeEditText.setText(oneTimeCode);
                        }
                    });
                }
            });

    private final ActivityResultLauncher<Intent> cloudSubscriptionResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    finish();  // Complete EditUserDetailsActivity
                }
            });

    /**
     * Request code 700 goes to the farm chooser and 321 to the settings fragment, and each of
     * those fields must be non-null. SMS_CONSENT_REQUEST repeats the launcher's handling, and 1002
     * with RESULT_OK finishes with result 8.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 700:
                farmChoiceFragment.onActivityResult(requestCode, resultCode, data);
                break;
            case 321:
                userSettingsFragment.onActivityResult(requestCode, resultCode, data);
                break;
            case SMS_CONSENT_REQUEST:
                if (resultCode == RESULT_OK) {
                    final String message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                    final String oneTimeCode = parseOneTimeCode(message);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            smsCodeEditText.setText(oneTimeCode);
                        }
                    });
                }
                break;
            case 1002:
                if (resultCode == RESULT_OK) {
                    setResult(8);
                    if (mDialog != null) {
                        mDialog.cancel();
                    }
                    finish();
                }
                break;
        }
    }

    /**
     * Posts one form body to farm.php with a signature of that body in the query string, reads the
     * reply line by line and parses it before returning. Any IOException, including HTTP error
     * statuses because getInputStream throws for them, shows a connection error and returns null.
     */
    private class PostTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            HttpURLConnection connection = null;
            String response;
            try {
                // The signature is computed over the same string that is written below, so the
                // body must not change after this line.
                String signature = SyncDB.getSignature(strings[0]);
                URL url = new URL(Globals.SERVER_URL + "farm.php?signature=" + signature);

                connection = (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                OutputStreamWriter output = new OutputStreamWriter(connection.getOutputStream());

                output.write(strings[0]);

                output.flush();
                output.close();

                Log.i(TAG, String.format("Response code = %d", connection.getResponseCode()));

                // Each line gets a trailing newline, which the JSON parser ignores as whitespace.
                InputStreamReader ir = new InputStreamReader(connection.getInputStream());
                BufferedReader rd = new BufferedReader(ir);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = rd.readLine()) != null) {
                    sb.append(line).append("\n");
                }

                response = sb.toString();
                Log.i(TAG, "Response " + response);

                ir.close();
                rd.close();

                // parseResponse runs here on the background thread rather than in onPostExecute,
                // which is why it uses runOnUiThread.
                parseResponse(response);
            } catch (IOException e) {
                Log.i(TAG, "IOException in PostTask");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog(getString(R.string.unable_to_connect_to_internet_try_again));
                    }
                });
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return response;
        }
    }

    /**
     * Request a password reset code for the given user name and farm
     */
    private class ForgotPasswordTask extends AsyncTask<String, String, Long> {

        /**
         * The two arguments are the user name and the farm code, despite the parameter name. -2
         * shows the no-valid-phone message, any other non-positive value a server failure, and a
         * positive value opens the reset-code prompt; the code itself is not kept.
         */
        @Override
        protected Long doInBackground(String... phoneNumber) {
            long code;
            code = TwilioSMS.requestForgotPasswordToken(phoneNumber[0], phoneNumber[1]);
            Log.i(TAG, "Got Code " + code);
            if (code <= 0) {
                // Failed to send request for reset token
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (code == -2) {
                            showErrorDialog(getString(R.string.valid_phone_number_not_found));
                        } else {
                            showErrorDialog(getString(R.string.failed_contact_server_sms_reset_token));
                        }
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getValidationCode();
                    }
                });
            }

            return 0L;
        }
    }

    /**
     * Send an SMS validation code to the validated phone number
     */
    private class SMSValidateTask extends AsyncTask<String, String, Long> {

        @Override
        protected Long doInBackground(String... phoneNumber) {
            long code;
            // If sending fails, validate is rerun without phone validation; on success, the
            // expected code is stored in smsCode before the prompt is posted, so the comparison
            // sees it.
            code = TwilioSMS.sendSMSValidation(validatedPhoneNumber);
            Log.i(TAG, "Got Code " + code);
            if (code <= 0) {
                // Failed to send request for validation token
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        validate(farmName, yourName, password, isNewFarm, isExistingUserFragmentVisible(), firstName, lastName, hisa, email, cell, dob);
                    }
                });
            } else {
                smsCode = code;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getSMSCode();
                    }
                });
            }

            return 0L;
        }
    }


    /**
     * Same as SMSValidateTask, just displays the new user dialog
     */
    private class SMSValidateNewUserTask extends AsyncTask<String, String, Long> {

        @Override
        protected Long doInBackground(String... phoneNumber) {
            long code;
            // Same flow as SMSValidateTask, except that success opens the signup prompt, which
            // reruns validate after a match.
            code = TwilioSMS.sendSMSValidation(validatedPhoneNumber);
            Log.i(TAG, "Got Code " + code);
            if (code <= 0) {
                // Failed to send request for validation token
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        validate(farmName, yourName, password, isNewFarm, isExistingUserFragmentVisible(), firstName, lastName, hisa, email, cell, dob);
                    }
                });
            } else {
                smsCode = code;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getSMSCodeNewUser();
                    }
                });
            }

            return 0L;
        }
    }
}
