/*
 * Lets the user join another farm by name, or leave one they already belong to. The typed or
 * deep-linked name is sent with the user's credentials, device id and any push and invite tokens
 * as a signed form POST in PostTask. The JSON reply is handed to parseResponse, which turns the
 * "auth" status into a stored farm entry and a dialog. Some statuses start a follow-up request
 * through validateFarmUser, so one join can take two round trips. addFarmName is shared state: it
 * is set before each request and read again by the dialogs shown after the reply.
 */
package com.melromex.equitrace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageFarmsActivity extends AppCompatActivity {
    private final static String TAG = "EquiTrace";
    /**
     * Set in onCreate to the most recently created instance; getInstance returns it, or null
     * before any onCreate has run.
     */
    private static ManageFarmsActivity instance;
    /**
     * Trimmed farm name from the input box. adjustFarmCode may replace it with the server's
     * spelling, and the result dialogs read it when they run.
     */
    private String addFarmName;
    private FarmListAdapter farmListAdapter;
    /**
     * Progress dialog created by showPleaseWait; parseResponse and showErrorDialog cancel it only
     * when it is non-null.
     */
    ProgressDialog mDialog;
    private UserDetails userDetails;
    /**
     * Invite token from the launching intent. When it is non-null it is appended to every request
     * this screen sends, follow-ups included.
     */
    private String deepLinkToken;

    public static synchronized ManageFarmsActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        instance = this;
        userDetails = UserDetails.getInstance();

        setContentView(R.layout.activity_manage_farms);

        // Farms listed in the leave-farm rows, passed in by the caller as a serializable extra.
        ArrayList<Farm> farmList = (ArrayList<Farm>) intent.getSerializableExtra("farmList");
        String deepLinkFarm = intent.getStringExtra("deepLinkFarm");
        deepLinkToken = intent.getStringExtra("deepLinkToken");

        farmListAdapter = new FarmListAdapter(this, R.layout.leave_farm_item, farmList);
        final ListView lv = findViewById(R.id.userList);

        lv.setAdapter(farmListAdapter);

        // With a deep link, the farm name is filled in and validation starts at once, as if the
        // button were pressed. The null view is harmless because validateClicked never reads it.
        if(deepLinkToken != null) {
            ((EditText)findViewById(R.id.NewFarmName)).setText(deepLinkFarm);
            validateClicked(null);
        }

    }

    /**
     * Checks run in a fixed order: the farm currently logged into can't be left, then an owned
     * farm must be handed over first, and only otherwise is a confirmation shown.
     */
    public void leaveFarm(String farmName) {
        Farm farm = userDetails.getFarm(farmName);
        // The comparison ignores case, so "Home" and "home" both count as the current farm.
        if(userDetails.getFarmCode().equalsIgnoreCase(farmName)) {
            // Can't leave current farm.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.cannot_leave_farm_currently_logged_into)
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else if(farm.isOwner()) { // User is the owner of the farm so has to transfer control to someone else before they can leave.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(String.format(Locale.getDefault(), getString(R.string.transfer_control_of_farm_before_leave), farm.getFarm()))
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(String.format(Locale.getDefault(), getString(R.string.confirm_leave_farm), farm.getFarm()))
                    .setCancelable(true)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int id) {
                            dialog.cancel();
                            // Only the Yes button removes the farm from the user's details and
                            // closes the screen; No and back just dismiss the dialog.
                            userDetails.leaveFarm(farmName);
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

        }
    }
    /**
     * Also called from onCreate with a null view. The first request always uses task auth with
     * create set to 0.
     */
    public void validateClicked(View view) {
        addFarmName = ((EditText) findViewById(R.id.NewFarmName)).getText().toString().trim();
        // Call the webservice
        validateFarmUser(false, "auth", null);
    }

    /**
     * Builds the form body and posts it on a background AsyncTask; the reply reaches parseResponse
     * on that same background thread. add sets create to 1, which the follow-up tasks use.
     */
    public void validateFarmUser(boolean add, String task, String inviteToken) {
        SecureRandom rand = new SecureRandom();
        // nextInt(100000000) gives 0 to 99999999, so the nonce falls between 10000000 and
        // 109999999, eight or nine digits.
        int nonce = rand.nextInt(100000000) + 10000000;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String device = SyncDB.getDeviceId(settings);
        StringBuilder params = new StringBuilder("nonce=" + nonce +
                "&name=" + userDetails.getName() +
                "&farm=" + addFarmName +
                "&password=" + userDetails.getPasswordHash() +
                "&device=" + device +
                "&create=" + (add ? "1" : "0") +
                "&task=" + task);

        // Get Firebase push token
        FirebaseApp.initializeApp(this);
        // Firebase is initialised before the token is read; when getToken returns null the push
        // fields are left out of the body.
        String firebaseToken = EquiTraceFirebaseMessagingService.getToken();
        if(firebaseToken != null) {
            params.append(String.format("&pushToken=%s&android=1", firebaseToken));
        }
        if(deepLinkToken != null) {
            params.append(String.format("&inviteToken=%s", deepLinkToken));
        }

        // This same string is both the POST body and the input to SyncDB.getSignature in
        // doInBackground, so body and signature always match.
        new PostTask().execute(params.toString());
    }

    /**
     * Shows an OK-only message. Pressing OK also cancels the progress dialog if one exists, so an
     * error ends the waiting state.
     */
    public void showErrorDialog(String msg) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.cancel();
                        if(mDialog != null) {
                            mDialog.cancel();
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Non-cancelable, so back can't dismiss it; it stays until parseResponse or an error dialog
     * cancels mDialog.
     */
    private void showPleaseWait() {
        mDialog = new ProgressDialog(this);
        mDialog.setMessage(getString(R.string.please_wait));
        mDialog.setCancelable(false);
        mDialog.show();
    }

    /**
     * Returns the server's farm code when it differs from userFarm only in letter case, otherwise
     * userFarm unchanged. For example, userFarm "green acres" with a reply farm of "Green Acres"
     * yields "Green Acres"; a reply of "Other", or no farm key, keeps "green acres".
     */
    private String adjustFarmCode(String userFarm, JSONObject jsonObject) throws JSONException {
            // Check if farm code has changed (different case).
        if(jsonObject.has("farm")) {
            String returnedFarmCode = jsonObject.getString("farm");
            if(returnedFarmCode != null && returnedFarmCode.compareToIgnoreCase(userFarm) == 0) {
                if(returnedFarmCode.compareTo(userFarm) != 0) {
                    userFarm = returnedFarmCode;
                }
            }
        }
        return userFarm;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Called from PostTask.doInBackground, so it runs off the main thread. The dialogs are posted
     * through runOnUiThread for that reason. The "auth" value must match an AuthStatus constant
     * name exactly. A JSONException ends handling with an error message.
     */
    private void parseResponse(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            EditUserDetailsActivity.AuthStatus status = EditUserDetailsActivity.AuthStatus.valueOf(jsonObject.getString("auth"));
            // The wait dialog and keyboard are dismissed before the switch, so every status ends
            // the waiting state.
            if(mDialog != null) {
                mDialog.cancel();
            }
            ManageFarmsActivity.hideKeyboard(this);
            switch (status) {
                case OkUser:
                    // Case is corrected before addFarm so the stored entry and the dialog both use
                    // the server's spelling. A premium of "1" passes 5 as the last addFarm
                    // argument and "0" passes 0. saveData persists the entry before the dialog
                    // appears.
                    addFarmName = adjustFarmCode(addFarmName, jsonObject);
                    boolean premium = Integer.parseInt(jsonObject.getString("premium")) != 0;
                    int farmType = Integer.parseInt(jsonObject.getString("farmType"));
                    userDetails.addFarm(addFarmName, UserDetails.FarmType.fromInteger(farmType), true, false, false, premium ? 5 : 0);
                    userDetails.saveData();
                    // Dismissing the dialog finishes the screen with RESULT_OK.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            new AlertDialog.Builder(ManageFarmsActivity.this)
                                    .setTitle(R.string.equitrace)
                                    .setMessage(String.format(ManageFarmsActivity.this.getString(R.string.farm_added_to_list_of_farms), addFarmName))
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ManageFarmsActivity.this.setResult(Activity.RESULT_OK);
                                            ManageFarmsActivity.this.finish();
                                        }
                                    })
                                    .show();
                        }
                    });
                    break;
                // Same steps as OkUser, except that the third addFarm argument is false here.
                case AwaitingOwner:
                    // The farm is recognised but we haven't been approved
                    addFarmName = adjustFarmCode(addFarmName, jsonObject);
                    premium = Integer.parseInt(jsonObject.getString("premium")) != 0;
                    farmType = Integer.parseInt(jsonObject.getString("farmType"));
                    userDetails.addFarm(addFarmName, UserDetails.FarmType.fromInteger(farmType), false, false, false, premium ? 5 : 0);
                    userDetails.saveData();

                    runOnUiThread(new Runnable() {
                        public void run() {
                            new AlertDialog.Builder(ManageFarmsActivity.this)
                                    .setTitle(R.string.equitrace)
                                    .setMessage(String.format(ManageFarmsActivity.this.getString(R.string.request_received_owner_will_receive_notification), addFarmName))
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ManageFarmsActivity.this.setResult(Activity.RESULT_OK);
                                            ManageFarmsActivity.this.finish();
                                        }
                                    })
                                    .show();
                        }
                    });
                    break;
                // No local entry is added. The dialog has no listener, so the screen stays open
                // for a corrected name.
                case New:
                    runOnUiThread(new Runnable() {
                        public void run() {
                            new AlertDialog.Builder(ManageFarmsActivity.this)
                                    .setTitle(R.string.equitrace)
                                    .setMessage(String.format(ManageFarmsActivity.this.getString(R.string.farm_not_recognised_check_owner_exact_spelling), addFarmName))
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                        }
                    });
                    break;

                case InUse:
                    // The farm exists, so a second request goes out with create=1 and task
                    // requestAddUser; its reply comes back through parseResponse again.
                    validateFarmUser(true, "requestAddUser", null);
                    break;
                // Both statuses share the credentials message and leave the screen open.
                case Fail:
                case InvalidUser:
                    runOnUiThread(new Runnable() {
                        public void run() {
                            new AlertDialog.Builder(ManageFarmsActivity.this)
                                    .setTitle(R.string.equitrace)
                                    .setMessage(String.format(ManageFarmsActivity.this.getString(R.string.already_member_same_name_credentials_incorrect), addFarmName))
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.yes, null)
                                    .show();
                        }
                    });
                    break;
                case SubscriptionExpiredOwner:
                    // Stores the farm with the same flags as OkOwner, then also clears the name
                    // field after showing the dialog.
                    addFarmName = adjustFarmCode(addFarmName, jsonObject);
                    premium = Integer.parseInt(jsonObject.getString("premium")) != 0;
                    farmType = Integer.parseInt(jsonObject.getString("farmType"));
                    userDetails.addFarm(addFarmName, UserDetails.FarmType.fromInteger(farmType), true, true, false, premium ? 5 : 0);
                    userDetails.saveData();

                    runOnUiThread(new Runnable() {
                        public void run() {
                            new AlertDialog.Builder(ManageFarmsActivity.this)
                                    .setTitle(R.string.equitrace)
                                    .setMessage(String.format(ManageFarmsActivity.this.getString(R.string.subscription_farm_expired_you_are_owner_renew), addFarmName))
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ManageFarmsActivity.this.setResult(Activity.RESULT_OK);
                                            ManageFarmsActivity.this.finish();
                                        }
                                    })
                                    .show();
                            // Runs right after show returns, while the dialog is still open.
                            EditText nameET = findViewById(R.id.NewFarmName);
                            nameET.setText("");
                        }
                    });
                    break;
                // No farm is stored, yet dismissing still finishes with RESULT_OK.
                case SubscriptionExpiredUser:
                    runOnUiThread(new Runnable() {
                        public void run() {
                            new AlertDialog.Builder(ManageFarmsActivity.this)
                                    .setTitle(R.string.equitrace)
                                    .setMessage(String.format(ManageFarmsActivity.this.getString(R.string.subscription_farm_expired_contact_owner_renew), addFarmName))
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ManageFarmsActivity.this.setResult(Activity.RESULT_OK);
                                            ManageFarmsActivity.this.finish();
                                        }
                                    })
                                    .show();
                        }
                    });
                    break;

                case OkOwner:
                    // Same as OkUser, except that the fourth addFarm argument is true.
                    addFarmName = adjustFarmCode(addFarmName, jsonObject);
                    premium = Integer.parseInt(jsonObject.getString("premium")) != 0;
                    farmType = Integer.parseInt(jsonObject.getString("farmType"));
                    userDetails.addFarm(addFarmName, UserDetails.FarmType.fromInteger(farmType), true, true, false, premium ? 5 : 0);
                    userDetails.saveData();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            new AlertDialog.Builder(ManageFarmsActivity.this)
                                    .setTitle(R.string.equitrace)
                                    .setMessage(String.format(ManageFarmsActivity.this.getString(R.string.farm_added_list_farms_you_are_owner), addFarmName))
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ManageFarmsActivity.this.setResult(Activity.RESULT_OK);
                                            ManageFarmsActivity.this.finish();
                                        }
                                    })
                                    .show();
                        }
                    });
                    break;
                // Yes asks to rejoin with create=1 and task requestRejoinUser and keeps the screen
                // open for that reply. No finishes with RESULT_OK without storing anything.
                case Removed:
                    runOnUiThread(new Runnable() {
                        public void run() {
                            new AlertDialog.Builder(ManageFarmsActivity.this)
                                    .setTitle(R.string.equitrace)
                                    .setMessage(String.format(ManageFarmsActivity.this.getString(R.string.previously_removed_from_farm_request_add_again), addFarmName))
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ManageFarmsActivity.this.validateFarmUser(true, "requestRejoinUser", null);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ManageFarmsActivity.this.setResult(Activity.RESULT_OK);
                                            ManageFarmsActivity.this.finish();
                                        }
                                    })
                                    .show();
                        }
                    });


                    break;

                // Any other status is ignored; the wait dialog was already cancelled above.
                default:
                    break;
            }
        } catch (JSONException e) {
            // Covers malformed JSON and a missing auth, premium or farmType key, since getString
            // throws for an absent key.
            Log.i(TAG, "JSONException in parseResponse");
            runOnUiThread(new Runnable() {
                public void run() {
                    ManageFarmsActivity.this.showErrorDialog("Unexpected response from the server, please try again.");
                }
            });
        }
    }

    /**
     * Runs the HTTP exchange on a background thread. It posts params[0] as a form body, reads the
     * whole reply and hands it to parseResponse before returning.
     */
    private class PostTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection conn = null;
            String returnText = null;
            try {
                //Create connection
                String urlString = Globals.SERVER_URL + "farm.php?signature=" + SyncDB.getSignature(params[0]);
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                //Send request
                OutputStreamWriter wr = new OutputStreamWriter(
                        conn.getOutputStream());

                wr.write(params[0]);
                wr.flush();
                wr.close();
                //Get Response
                InputStreamReader ISR = new InputStreamReader(conn.getInputStream());
                BufferedReader in = new BufferedReader(ISR);
                StringBuilder response = new StringBuilder();
                String line;
                // readLine strips line endings, so each line gets a '\n' back and the text ends
                // with a trailing newline.
                while ((line = in.readLine()) != null) {
                    response.append(line);
                    response.append('\n');
                }
                returnText = response.toString();
                Log.i(TAG, "Response " + returnText);
                ISR.close();
                in.close();
                // Parsing happens here, still on the background thread, before doInBackground
                // returns.
                parseResponse(returnText);
            } catch (IOException e) {
                // Any connection, write or read failure lands here, and a message is shown on the
                // UI thread.
                Log.i(TAG, "IOException in PostTask");
                ManageFarmsActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        ManageFarmsActivity.this.showErrorDialog("Unable to connect to the internet at the moment, please try again.");
                    }
                });
            } finally {
                // Releases the connection on both success and failure.
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // Null when the request failed before the reply was read.
            return returnText;
        }
    }
}
