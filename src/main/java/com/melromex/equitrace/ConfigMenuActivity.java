/*
 * Configuration menu screen: onCreate picks a layout and hides buttons by user level, view-only
 * status, premium status and US region, and most handlers just start another screen. The export
 * handler writes every horse to a CSV in the cache directory and shares it through a FileProvider
 * URI. Deleting a user or farm goes from a confirmation dialog to validateFarmUser, which builds a
 * form body; the static PostTask signs and posts it off the UI thread and passes the reply,
 * through the static instance, to handleResponse. A progress dialog covers the wait and closes
 * itself after 12 seconds. A forced sync reports back through the HorseDBdelegate callbacks, which
 * show a result dialog.
 */
package com.melromex.equitrace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.melromex.equitrace.biometric_auth.BiometricAuth;
import com.melromex.equitrace.divisions.ManageDivisionsActivity;
import com.melromex.equitrace.edit_horse.EditHorseDetailsActivity;
import com.melromex.equitrace.hisa.utils.HisaUtils;
import com.melromex.equitrace.treatment_notifications.ScheduledNotificationsActivity;
import com.melromex.equitrace.treatment_notifications.TreatmentNotificationsActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presents the configuration menu to the user
 */

public class ConfigMenuActivity extends AppCompatActivity implements HorseDBdelegate {

    private static final int COMPETITION_WITHDRAWAL = 1;
    /**
     * Holds the same key as the literal "disableBackButton" used in manageAccountPressed.
     */
    public static final String DISABLE_BACK_BUTTON = "disableBackButton";
    private static final int LEGAL_NOTICE = 2;
    UserDetails userDetails;
    static final String TAG = "EquiTrace_ConfigMenu";
    /**
     * Set at the end of onCreate and cleared in onDestroy only while it still points to that
     * activity; getInstance and onDestroy both lock on the class object.
     */
    private static ConfigMenuActivity instance;
    ProgressDialog mDialog = null;
    private PostTask postTask;
    /**
     * Set when validateFarmUser starts a request, so later calls return at once; it is cleared
     * only in showNoConnectionAlert, while a successful deletion ends with finish instead.
     */
    private boolean connectionInProgress;
    /**
     * Holds the pending 12-second timeout so that cancelProgressDialog can remove it before the
     * timeout fires.
     */
    private Handler pleaseWaithandler;
    private TempEntry.TempUnits tempUnits;

    /**
     * Registered as a field initializer, so registration happens during construction, before the
     * activity is started, as registerForActivityResult requires.
     */
    private final ActivityResultLauncher<Intent> competitionWithdrawalResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            (result) -> {
                // Nothing is saved unless the picker returns RESULT_OK with a rule; a missing
                // state leaves the stored default state as it was.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    Rule rule = (Rule) intent.getSerializableExtra("RULE_SELECTED");
                    UsState state = (UsState) intent.getSerializableExtra("STATE_SELECTED");
                    if (rule != null) {
                        if (state != null) {
                            userDetails.setDefaultState(state);
                        }
                        userDetails.setDefaultRule(rule);
                        // For the custom rule, the picker's second pair of extras holds the rule
                        // and state that the custom times are based on, and the editor screen for
                        // those times opens next.
                        if (Rule.CUSTOM == rule) {
                            rule = (Rule) intent.getSerializableExtra("CUSTOM_RULE_SELECTED");
                            state = (UsState) intent.getSerializableExtra("CUSTOM_STATE_SELECTED");
                            if (state != null) {
                                userDetails.setCustomState(state);
                            }
                            if (rule != null) {
                                userDetails.setCustomRule(rule);
                            }
                            // The defaults and custom choice are persisted before the editor
                            // screen is launched.
                            userDetails.saveData();
                            Intent customIntent = new Intent(this, EditCustomWithdrawalTimesActivity.class);
                            customIntent.putExtra("farmName", userDetails.getFarmCode());
                            startActivity(customIntent);
                        } else {
                            userDetails.saveData();
                        }
                    }
                }
            });

    /**
     * Called when the activity is starting.
     *
     * @param savedInstanceState Bundle - If the activity is being re-initialized after previously being shut down then this Bundle contains the data it most recently supplied.  Otherwise it is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Button visibility is decided here. For example, a LEVEL_2 user loses both Import and
        // Export, a LEVEL_1 user loses only Export, and a view-only user loses Import, Export and
        // Add Horse.
        super.onCreate(savedInstanceState);
        userDetails = UserDetails.getInstance();
        if (userDetails.isOwner()) {
            setContentView(R.layout.activity_config_menu_owner);
            // The competition button is looked up only in the owner layout, and there it is hidden
            // for owners who are not premium.
            if (!userDetails.isPremium()) {
                Button competitionButton = findViewById(R.id.competitionAuthority);
                competitionButton.setVisibility(View.GONE);
            }
        } else {
            setContentView(R.layout.activity_config_menu);
        }
        if (userDetails.getUserType() == User.LEVEL_2 || userDetails.viewOnly()) {
            Button importDataButton = findViewById(R.id.ImportData);
            importDataButton.setVisibility(View.GONE);
        }
        if (userDetails.getUserType() == User.LEVEL_1 || userDetails.getUserType() == User.LEVEL_2 || userDetails.viewOnly()) {
            Button exportHorsesButton = findViewById(R.id.ExportData);
            exportHorsesButton.setVisibility(View.GONE);
        }
        if (userDetails.viewOnly()) {
            Button addHorseButton = findViewById(R.id.AddHorseManually);
            addHorseButton.setVisibility(View.GONE);
        }

        if (!HisaUtils.isUSA(this)) {
            Button detailsForHISAButton = findViewById(R.id.details_for_hisa_button);
            // findViewById returns null when the inflated layout has no such view, so this check
            // lets a layout leave the button out.
            if (detailsForHISAButton != null)
                detailsForHISAButton.setVisibility(View.GONE);
        }
        // This is assigned last in onCreate, so getInstance returns the most recently created
        // menu until it is destroyed. The dialogs, validateFarmUser callers and PostTask all go through it.
        instance = this;
    }

    @Override
    protected void onDestroy() {
        // Comparing with this keeps the reference when a newer menu was created before this one is
        // destroyed, so the newer menu stays reachable through getInstance.
        synchronized (ConfigMenuActivity.class) {
            if (instance == this) {
                instance = null;
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void manageAccountPressed(View view) {
        Intent intent = new Intent(this, EditUserDetailsActivity.class);
        intent.putExtra("disableBackButton", false);
        intent.putExtra("setup", true);
        startActivity(intent);
    }

    public void importDataPressed(View view) {
        startActivity(new Intent(this, ImportDataActivity.class));
    }

    public void exportHorsesPressed(View view) {
        // The CSV is written first and then shared as a content URI. The authority string must
        // match a FileProvider declared for the app, or getUriForFile throws.
        File horsesFile = saveHorsesAsCsv(HorseDB.getInstance().getHorses(true).values());
        Uri contentUri = FileProvider.getUriForFile(this, "com.equineadvances.equitrace.provider", horsesFile);
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, LanguageUtils.getFarmLocalisedString(this, R.string.dataExport));
        emailIntent.putExtra(Intent.EXTRA_TEXT, String.format(LanguageUtils.getFarmLocalisedString(this, R.string.attached_is_the_csv_of_all_horses_in_the_farm_farm), userDetails.getFarmCode()));
        emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        // The grant flags let the receiving app open the file in this app's cache directory
        // through the URI.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        emailIntent.setType("text/html");
        startActivity(emailIntent);

    }

    /**
     * Builds the whole CSV in memory: a header of twelve columns, then one row per horse with the
     * same twelve fields. It returns a file named horses.csv in the cache directory, so each
     * export overwrites the last one. An IOException while writing is printed and the File object
     * is still returned, while any other exception returns null.
     */
    public File saveHorsesAsCsv(Collection<Horse> horses) {
        StringBuilder builder = new StringBuilder();
        Horse horse;
        UserDetails.getInstance();
        // The colour column heading depends on the first configured locale: a country of "US", in
        // any case, selects the colour_US string, and any other country selects the plain colour
        // string.
        builder.append(String.format("Microchip number,2nd Microchip number,3rd Microchip number,Name of horse,Brand or Barn/Pet Name,Sire,Dam,Sex,%s,Year of birth,Breed,Status\n",
                LanguageUtils.getFarmLocalisedString(this, (getResources().getConfiguration().getLocales().get(0).getCountry().compareToIgnoreCase("US") == 0) ? R.string.colour_US : R.string.colour)));
        for (Iterator<Horse> it = horses.iterator(); it.hasNext(); ) {
            horse = it.next();
            // Each row is one horse, in whatever order the collection iterates, with fields joined
            // by commas and quoted when they contain a comma, quote or line break.
            builder.append(String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s\n", csvField(horse.getMicrochip()), csvField(horse.getMicrochip2()),
                    csvField(horse.getMicrochip3()), csvField(horse.getName()), csvField(horse.getBrand()), csvField(horse.getSire()), csvField(horse.getDam()), csvField(horse.sexAsString()),
                    csvField(horse.getColour()), csvField(horse.dateOfBirthAsString()),
                    csvField(horse.getBreed()), csvField(horse.statusForExport(this))));
        }
        File file = null;
        try {
            try {
                file = new File(getCacheDir() + File.separator + "horses.csv");
                FileWriter out = new FileWriter(file);
                out.write(builder.toString());
                out.close();
            } catch (IOException exception) {
                exception.printStackTrace();
            }
            return file;
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Quotes a field only when it holds a comma, quote, CR or LF, and doubles any inner quotes.
     * For example, Smith, "Jr" becomes "Smith, ""Jr""". String.valueOf turns a null field into the
     * text null.
     */
    private static String csvField(Object value) {
        String text = String.valueOf(value);
        if (text.contains(",") || text.contains("\"") || text.contains("\n") || text.contains("\r")) {
            return "\"" + text.replace("\"", "\"\"") + "\"";
        }
        return text;
    }

    public void inviteUsersPressed(View view) {
        startActivity(new Intent(this, InviteActivity.class));

    }

    public void horseIdSettingsPressed(View view) {
        startActivity(new Intent(this, HorseIdSettingsActivity.class));

    }

    public void treatmentNotificationsPressed(View view) {

        // With data protection on, the screen opens from the callback given to BiometricAuth
        // instead of directly.
        if (userDetails.isProtectData()) {
            BiometricAuth.showBiometricAuth(this, () -> {
                openTreatmentNotifications();
            });
        } else
            openTreatmentNotifications();

    }

    private void openTreatmentNotifications() {
        startActivity(new Intent(this, TreatmentNotificationsActivity.class));

    }

    public void scheduledNotificationsPressed(View view) {
        startActivity(new Intent(this, ScheduledNotificationsActivity.class));

    }

    public void addHorseManually(View view) {
        startActivity(new Intent(this, EditHorseDetailsActivity.class));

    }

    public void joinFarmClicked(View view) {
        Intent intent = new Intent(this, ManageFarmsActivity.class);
        // The set of farms the user belongs to goes to the farms screen as an extra.
        intent.putExtra("farmList", userDetails.farmSet());
        startActivity(intent);
    }

    public void ustaLoginSettingsPressed(View view) {
        startActivity(new Intent(this, PasswordView.class));
    }

    public void competitionAuthority(View view) {
        Intent intent = new Intent(this, CompetitionWithdrawalActivity.class);
        // The current default rule is passed so the picker can show it, and its result comes back
        // through competitionWithdrawalResultLauncher instead of onActivityResult.
        intent.putExtra("RULE_SELECTED", userDetails.getDefaultRule());
        competitionWithdrawalResultLauncher.launch(intent);
    }

    public void legalNotice(View view) {
        startActivity(new Intent(this, LegalView.class));

    }

    public void giveFeedback(View view) {
        Uri mailto = Uri.parse("mailto:feedback@mail.example").buildUpon()
                .appendQueryParameter("subject", "Equitrace Feedback")
                .build();

        String[] to = {"feedback@mail.example"};

        Intent sendTo = new Intent(Intent.ACTION_SENDTO, mailto);
        // setData replaces the URI given to the constructor, which drops its subject query
        // parameter, so the subject is carried only by EXTRA_SUBJECT.
        sendTo.setData(Uri.parse("mailto:feedback@mail.example")); // only email apps should handle this
        sendTo.putExtra(Intent.EXTRA_SUBJECT, "Equitrace Feedback");
        sendTo.putExtra(Intent.EXTRA_EMAIL, to);
        sendTo.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendTo.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivity(sendTo);
    }

    public void manageSubscriptionPressed(View view) {
        startActivity(new Intent(this, CloudSubscriptionActivity.class));
    }

    public void purchasePressed(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/products/gpr-microchip-scanner-for-horses")));
    }

    public void manageDivisionsPressed(View view) {
        startActivity(new Intent(this, ManageDivisionsActivity.class));
    }

    public void removeUserPressed(View view) {
        Intent intent = new Intent(this, ManageUserActivity.class);
        intent.putExtra("task", EditUserDetailsActivity.MANAGE_USER);
        startActivity(intent);
    }

    public void transferPressed(View view) {
        Intent intent = new Intent(this, ManageUserActivity.class);
        intent.putExtra("task", 1001);
        startActivity(intent);
    }

    public void forceSyncAllHorses(View view) {

        // The activity is captured here because inside the anonymous listener this refers to the
        // listener. Passing the activity as the delegate routes the sync outcome to
        // updateSuccesful or updateFailed.
        final Activity activity = this;
        new AlertDialog.Builder(this).setTitle(getString(R.string.confirm)).
                setMessage(getString(R.string.force_sync_all_horses_question))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        HorseDB.getInstance().syncHorses((HorseDBdelegate) activity, true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();


    }

    public void deleteUser(View view) {
        new AlertDialog.Builder(this).setTitle(getString(R.string.are_you_sure)).
                setMessage(getString(R.string.permanently_delete_user))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // The request goes through getInstance rather than this, and the string
                        // passed becomes the task field of the posted body.
                        getInstance().validateFarmUser("deleteUser");
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    public void deleteFarm(View view) {
        new AlertDialog.Builder(this).setTitle(getString(R.string.are_you_sure)).
                setMessage(getString(R.string.permanently_delete_farm_and_users))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // This is the same path as deleteUser; only the task string sent to the
                        // server differs.
                        getInstance().validateFarmUser("deleteFarm");
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    public void manageAppPermissions(View view) {
        // Opens the system settings page for this package, where the user can change its
        // permissions.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    public void detailsForHISA(View view) {
        Intent intent = new Intent(this, EditUserDetailsActivity.class);
        intent.putExtra("editHISA", true);
        startActivity(intent);
    }

    public void resetDatabases(View view) {
        startActivity(new Intent(this, ResetDBsActivity.class));
    }


    /**
     * Called when an activity you launched exits, giving you the requestCode you started it with, the resultCode it returned, and any additional data from it.
     *
     * @param requestCode int - code originally supplied to startActivityForResult(), allowing you to identify who this result came from.
     * @param resultCode  int - code returned by the launched activity.
     * @param data        Intent - object which carries the result data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No request codes are handled here, because the competition result arrives through the
        // launcher callback.
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Posts to the UI thread, so sync callbacks can call it from any thread. Any exception while
     * building or showing the dialog is ignored, and that dialog is then not shown.
     */
    private void showConfirmationDialog(final String title, final String body) {
        final ConfigMenuActivity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
                    builder1.setTitle(title);
                    builder1.setMessage(body);
                    builder1.setCancelable(true);
                    builder1.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder1.create();
                    alert.show();
                } catch (Exception e) {
                }
            }
        });
    }


    /**
     * The horse-check callbacks are part of HorseDBdelegate but are left empty here; this screen
     * only reacts to the sync outcome.
     */
    @Override
    public void horseCheckFound(Horse horse) {

    }

    @Override
    public void horseCheckNotFound() {

    }

    @Override
    public void horseCheckAuthFail() {

    }

    @Override
    public void horseCheckFailed() {

    }

    /**
     * This is called when the database has finished synching.
     */
    @Override
    public void updateSuccesful(long horsesAdded, long horsesUpdated) {
        // The added and updated counts are not shown, and the message is the same fixed text
        // whatever they are.
        String messageTag = getString(R.string.complete);
        String messageText = getString(R.string.all_horses_synced);
        showConfirmationDialog(messageTag, messageText);
    }

    @Override
    public void updateSkipped() {

    }

    /**
     * This is called when the database fails to sync.
     */
    @Override
    public void updateFailed() {
        String messageTag = getString(R.string.error);
        String messageText = getString(R.string.failed_to_sync_horses);
        showConfirmationDialog(messageTag, messageText);
    }

    /**
     * Static method used to get a reference to this object.
     *
     * @return ConfigMenuActivity - reference to this activity.
     */

    public synchronized static ConfigMenuActivity getInstance() {
        return instance;
    }

    /**
     * Runs on the UI thread from the dialog listener. The connectionInProgress flag drops any
     * second request while one is pending.
     */
    public void validateFarmUser(String task) {
        if (connectionInProgress) {
            return;
        }
        connectionInProgress = true;
        showPleaseWait();
        Random generator = new SecureRandom();
        // nextInt(100000000) gives 0 to 99,999,999, so the nonce lies between 10,000,000 and
        // 109,999,999, which is eight or nine digits.
        int nonce = generator.nextInt(100000000) + 10000000;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String deviceID = SyncDB.getDeviceId(sharedPreferences);

        // Values are appended as they are, giving a body like
        // nonce=12345678&name=...&create=0&task=deleteUser. PostTask signs this exact string, so
        // it must not change after it is handed over.
        StringBuilder accountBuilder = new StringBuilder();
        accountBuilder.append("nonce=").append(nonce);
        accountBuilder.append("&name=").append(userDetails.getName());
        accountBuilder.append("&screenName=").append(userDetails.getScreenName());
        accountBuilder.append("&farm=").append(userDetails.getFarmCode());
        accountBuilder.append("&password=").append(userDetails.getPasswordHash());
        accountBuilder.append("&device=").append(deviceID);
        accountBuilder.append("&create=").append("0");
        accountBuilder.append("&task=").append(task);

        Log.i(TAG, "About to launch PostTask");
        postTask = new PostTask();
        // execute runs doInBackground off the UI thread, and the reply comes back through
        // handleResponse.
        postTask.execute(accountBuilder.toString());
    }

    /**
     * Called from PostTask's background thread, so all of its work is posted to the UI thread,
     * starting with closing the progress dialog.
     */
    private void handleResponse(final String response) {
        final ConfigMenuActivity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                // Only a reply whose status says the user or the farm was deleted shows this
                // removal message; any other reply is shown as a failure and nothing is reset.
                String status = "";
                try {
                    // A reply that is not JSON leaves status empty, and so does a JSON reply
                    // without the status field. Both end up on the failure path.
                    status = new JSONObject(response).optString(ManageUserActivity.STATUS);
                } catch (JSONException e) {
                    // Not a status reply, so nothing was deleted.
                }
                // The failure path goes through showNoConnectionAlert, which also clears
                // connectionInProgress so the user can try again.
                if (!status.equals("userDeleted") && !status.equals("farmDeleted")) {
                    showNoConnectionAlert();
                    return;
                }
                new AlertDialog.Builder(activity).setTitle(getString(R.string.success)).
                        setMessage(getString(R.string.your_account_has_been_removed))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                                // Local user details are reset only after the user acknowledges
                                // the dialog, and then the menu returns result code 30 and closes.
                                userDetails.reset(activity, PreferenceManager.getDefaultSharedPreferences(activity));
                                setResult(30);
                                finish();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Any previous dialog and its timer are cancelled first, so only one progress dialog and one
     * timeout exist at a time.
     */
    private void showPleaseWait() {
        if (mDialog != null) {
            cancelProgressDialog();
        }
        mDialog = new ProgressDialog(this);
        mDialog.setMessage(this.getString(R.string.please_wait));
        mDialog.setCancelable(false);
        mDialog.show();
        // The no-argument Handler binds to the calling thread's looper. Callers run on the UI
        // thread, so the timeout runs there too.
        pleaseWaithandler = new Handler();
        // After 12,000 ms the dialog closes even if no reply has arrived. Only the dialog is
        // affected; the request keeps running.
        pleaseWaithandler.postDelayed(new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                    }
                });
            }
        }, 12000);
    }

    /**
     * Each field is nulled after use, so repeated calls, such as from both the timeout and the
     * reply, do nothing the second time.
     */
    private void cancelProgressDialog() {
        if (pleaseWaithandler != null) {
            pleaseWaithandler.removeCallbacksAndMessages(null);
            pleaseWaithandler = null;
        }
        if (mDialog != null) {
            mDialog.cancel();
            mDialog = null;
        }
    }

    /**
     * The flag is cleared on the calling thread before the dialog is posted. That thread can be
     * the PostTask background thread or the UI thread.
     */
    private void showNoConnectionAlert() {
        connectionInProgress = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(ConfigMenuActivity.this).setTitle(R.string.equitrace).
                        setMessage(R.string.problem_connecting_to_servers)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    /**
     * Being a static nested class, it holds no reference to the activity that started it, and
     * reaches the menu only through getInstance.
     */
    private static class PostTask extends AsyncTask<String, String, String> {


        protected String doInBackground(String... params) {
            String result = null;
            HttpURLConnection urlConnection = null;
            try {
                Log.i(TAG, "Starting PostTask for ConfigMenu");
                // The signature is computed over the same body that is then written to the
                // connection, and sent as a query parameter to farm.php under Globals.SERVER_URL.
                URL url = new URL(Globals.SERVER_URL + "farm.php?signature=" + SyncDB.getSignature(params[0]));
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                Log.i(TAG, "Connection open");
                out.write(params[0]);
                out.flush();
                out.close();
                InputStreamReader streamReader = new InputStreamReader(urlConnection.getInputStream());
                BufferedReader bufferedReader = new BufferedReader(streamReader);
                StringBuilder stringBuilder = new StringBuilder();
                String inputStr;
                // readLine drops line breaks, so each line is appended back with "\n", and the
                // result ends with a newline.
                while ((inputStr = bufferedReader.readLine()) != null) {
                    stringBuilder.append(inputStr);
                    stringBuilder.append("\n");
                }
                result = stringBuilder.toString();
                Log.i(TAG, "Response " + result);
                // This call runs on the background thread. handleResponse moves its work to the UI
                // thread. PostTask is static and holds no activity, so it reaches whichever
                // activity getInstance returns at that moment, if any.
                ConfigMenuActivity activity = ConfigMenuActivity.getInstance();
                if (activity != null) {
                    // The reply is handed over before the readers are closed. If no menu is alive
                    // at that moment, the reply is only logged.
                    activity.handleResponse(result);
                }
                streamReader.close();
                bufferedReader.close();
            } catch (IOException e) {
                // an error occurred
                ConfigMenuActivity activity = ConfigMenuActivity.getInstance();
                if (activity != null) {
                    // cancelProgressDialog touches the dialog and handler, so it is posted to the
                    // UI thread; showNoConnectionAlert posts its own dialog.
                    activity.runOnUiThread(activity::cancelProgressDialog);
                    activity.showNoConnectionAlert();
                }
            } finally {
                if (urlConnection != null) {
                    // The connection is closed on both the success and the IOException paths.
                    urlConnection.disconnect();
                }
            }
            return result;
        }
    }
}
