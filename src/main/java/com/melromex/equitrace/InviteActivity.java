package com.melromex.equitrace;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Invites a person to the current farm from the settings menu. The owner enters the person's
 * name and mobile number and chooses their access level; the invitation is sent by SMS through
 * the backend (TwilioSMS.sendInviteToken, sendInvite.php). The SMS carries the invitation link
 * that MainActivity handles (name, farm and token).
 */
public class InviteActivity extends AppCompatActivity {

    private static final String TAG = "EquiTrace_Invite";

    /**
     * User types as the server and ManageUserActivity number them.
     */
    static final int FULL_ACCESS = 1;
    static final int LEVEL_1 = 2;
    static final int LEVEL_2 = 3;
    static final int VIEW_ONLY = 5;

    private UserDetails userDetails;
    private EditText nameEditText;
    private EditText phoneEditText;
    private SegmentedGroup accessLevelGroup;
    private ProgressDialog mDialog;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);

        userDetails = UserDetails.getInstance();

        nameEditText = findViewById(R.id.invite_name);
        phoneEditText = findViewById(R.id.invite_phone_number);
        accessLevelGroup = findViewById(R.id.invite_access_level_segmented);
        accessLevelGroup.check(R.id.invite_level_full_access);

        findViewById(R.id.invite_send_button).setOnClickListener(this::sendInviteClicked);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelProgressDialog();
        executor.shutdown();
    }

    /**
     * The access level chosen in the segmented group, as a user type.
     */
    int selectedUserType() {
        int checked = accessLevelGroup.getCheckedRadioButtonId();
        if (checked == R.id.invite_level_1) {
            return LEVEL_1;
        } else if (checked == R.id.invite_level_2) {
            return LEVEL_2;
        } else if (checked == R.id.invite_level_view_only) {
            return VIEW_ONLY;
        }
        return FULL_ACCESS;
    }

    public void sendInviteClicked(View view) {
        final String name = nameEditText.getText().toString().trim();
        // Same rules as names entered when signing up (EditUserDetailsActivity).
        if (name.length() < 3) {
            showDialog(getString(R.string.name_three_chars_long), false);
            return;
        }
        if (!name.matches("[ 0-9a-zA-Z-’]+")) {
            showDialog(getString(R.string.name_letters_numbers), false);
            return;
        }

        final String number = internationalNumber(phoneEditText.getText().toString());
        if (number == null) {
            showDialog(getString(R.string.valid_phone_number_not_found), false);
            return;
        }

        final int userType = selectedUserType();
        showPleaseWait();
        executor.execute(() -> {
            // No horse list: the invited user is not limited to particular horses.
            final int status = TwilioSMS.sendInviteToken(userDetails, name, number, userType, "");
            Log.i(TAG, "Invite status " + status);
            runOnUiThread(() -> inviteSent(name, status));
        });
    }

    /**
     * TwilioSMS.sendInviteToken gives the server's status, 0 when the server could not be reached
     * and -1 when the reply could not be read.
     */
    private void inviteSent(String name, int status) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        cancelProgressDialog();
        if (status > 0) {
            showDialog(String.format(getString(R.string.invite_sent_to), name, userDetails.getFarmCode()), true);
        } else if (status == 0) {
            showDialog(getString(R.string.problem_connecting_to_servers), false);
        } else {
            showDialog(getString(R.string.invite_failed), false);
        }
    }

    /**
     * Returns the number in international (E.164) form, or null when it is not a phone number.
     * Numbers given without a country code are taken to be in the phone's country.
     */
    String internationalNumber(String entered) {
        String number = entered == null ? "" : entered.trim();
        if (number.isEmpty() || !PhoneNumberUtils.isGlobalPhoneNumber(number.replaceAll("[ ()-]", ""))) {
            return null;
        }
        number = number.replaceAll("[ ()-]", "");
        if (number.startsWith("+")) {
            return number;
        }
        String country = getResources().getConfiguration().getLocales().isEmpty() ? "" :
                getResources().getConfiguration().getLocales().get(0).getCountry();
        String e164 = PhoneNumberUtils.formatNumberToE164(number, country.toUpperCase(Locale.ROOT));
        return e164 != null ? e164 : number;
    }

    private void showDialog(String message, final boolean finishOnOk) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.equitrace)
                .setMessage(message)
                .setCancelable(!finishOnOk)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    if (finishOnOk) {
                        finish();
                    }
                })
                .show();
    }

    private void showPleaseWait() {
        cancelProgressDialog();
        mDialog = new ProgressDialog(this);
        mDialog.setMessage(getString(R.string.please_wait));
        mDialog.setCancelable(false);
        mDialog.show();
    }

    private void cancelProgressDialog() {
        if (mDialog != null) {
            mDialog.cancel();
            mDialog = null;
        }
    }
}
