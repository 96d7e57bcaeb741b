/*
 * Runs the app's home screen: it loads the signed-in farm user, prepares the local record stores
 * for that farm, connects a Bluetooth microchip scanner and turns each scan into a horse lookup, a
 * stored scan and a details or edit screen. On resume it posts the user's credentials, a random
 * nonce and a task name to the server through PostTask, and handleResponse reads the returned auth
 * status to set ownership, subscription and trial state, start the per-store syncs, or show
 * subscription and ownership dialogs. Store, scanner and lookup results come back through the
 * delegate callbacks, which close the progress UI or move to the details or edit screens. State is
 * shared through the static instance, the UserDetails singleton, the activity's private
 * preferences (first run, demo, scanner and expiry flags) and the default shared preferences
 * (terms, email reminder).
 */
package com.melromex.equitrace;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.firebase.FirebaseApp;
import com.melromex.equitrace.api.australian_stud_api.AustralianStudAPI;
import com.melromex.equitrace.api.hisa_api.api_calls.GetHorseByNameCallback;
import com.melromex.equitrace.api.hisa_api.api_calls.HisaAPI;
import com.melromex.equitrace.api.hisa_api.models.HisaHorse;
import com.melromex.equitrace.api.jockey_club_api.JockeyClubAPI;
import com.melromex.equitrace.api.travsport_api.TravsportAPI;
import com.melromex.equitrace.api.usta_api.ustaAPI;
import com.melromex.equitrace.divisions.api.GetFarmDivisions;
import com.melromex.equitrace.divisions.models.Division;
import com.melromex.equitrace.edit_horse.EditHorseDetailsActivity;
import com.melromex.equitrace.edit_horse.EditHorseDetailsFragment;
import com.melromex.equitrace.hisa.procedures.db.ProcedureDB;
import com.melromex.equitrace.hisa.procedures.db.ProcedureDBDelegate;
import com.melromex.equitrace.hisa.procedures.hisa_records_to_send.HisaRecordsToSendActivity;
import com.melromex.equitrace.hisa.procedures.model.Procedure;
import com.melromex.equitrace.hisa.procedures.schedule_record_procedure.ChooseProcedureActivity;
import com.melromex.equitrace.horse_list.HorseListActivity;
import com.melromex.equitrace.intercom.IntercomUtils;
import com.melromex.equitrace.logger.EquitraceLogger;
import com.melromex.equitrace.recency.RecencyDB;
import com.melromex.equitrace.repro.MareManagementActivity;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.repro.terms.TermsDB;
import com.melromex.equitrace.trainer_owners.TrainerOwnersDB;
import com.melromex.equitrace.treatment_notifications.NotificationsListActivity;
import com.melromex.equitrace.treatment_notifications.NotificationsSyncedCallback;
import com.melromex.equitrace.treatment_notifications.model.Notification;
import com.melromex.equitrace.treatments.TreatmentsListActivity;
import com.melromex.equitrace.user_info.database.UserInfoDB;
import com.melromex.equitrace.user_info.database.UserInfoDbCallback;
import com.melromex.equitrace.utils.TimeUtils;
import com.melromex.equitrace.vaccines.ChooseMedicationActivity;
import com.melromex.scannersdk.BluetoothScanner;
import com.melromex.scannersdk.MicrochipScan;
import com.melromex.scannersdk.ScanService;
import com.melromex.scannersdk.ScanServiceListener;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.push.IntercomPushClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the scanner listener and the delegate callbacks of the scan, horse, external lookup,
 * drug record, weight and procedure stores, so all of them report back to this one activity.
 * Callbacks that build dialogs or touch views post that work with runOnUiThread, so they can be
 * called from any thread.
 */
public class MainActivity extends AppCompatActivity implements ScanServiceListener, ScanDBdelegate, HorseDBdelegate,
        TravsportAPIDelegate, HorseDrugsDBdelegate, WeightsDBDelegate, ProcedureDBDelegate {

    static final String TAG = "EquiTrace";
    /**
     * LOGIN doubles as the task name that validateFarmUser sends after setup and on resume; MAX,
     * PREMIUM, HORSE_LIST, REQUESTS, USER, PRODUCT, FARM and AUTH are keys read from the server's
     * JSON reply in handleResponse, so renaming them breaks parsing of every reply.
     */
    public static final String LOGIN = "login";
    public static final String MAX = "max";
    public static final String PREMIUM = "premium";
    public static final String HORSE_LIST = "horselist";
    public static final String REQUESTS = "requests";
    public static final String USER = "user";
    public static final String PRODUCT = "product";
    /**
     * SETUP and DISABLE_BACK_BUTTON are Intent extras passed to the setup and config screens;
     * DEMO_MODE, FIRST_RUN_DONE, INITIAL_SCANNER_DIALOG_DISPLAYED and SUBSCRIPTION_EXPIRED are
     * keys in the activity's private preferences, not in the default shared preferences used for
     * the terms flag.
     */
    public static final String SETUP = "setup";
    public static final String DEMO_MODE = "demoMode";
    public static final String FIRST_RUN_DONE = "firstRunDone";
    public static final String INITIAL_SCANNER_DIALOG_DISPLAYED = "InitialScannerDialogDisplayed";
    public static final String FARM = "farm";
    public static final String AUTH = "auth";
    public static final String SUBSCRIPTION_EXPIRED = "subscriptionExpired";

    /**
     * Window in milliseconds used three ways: a repeat read of the same microchip inside it is
     * ignored, an auth-failure alert is shown only if the last scan is this recent, and the
     * authorization-request screen is not reopened within it of the last time it closed.
     */
    public static final int THIRTY_SECONDS = 30000;
    /**
     * Private-preference key holding the name of the last scanner chosen in connectToDevice;
     * getPreviousBluetoothScanner matches paired devices against it ignoring case.
     */
    public static final String SCANNER_NAME = "ScannerName";
    public static final String EDIT_HISA = "editHISA";
    /**
     * Sent as the task extra when handleResponse opens ManageUserActivity with the pending
     * authorization requests from the server.
     */
    public static final int AUTH_REQUEST = 2000;
    public static final String DISABLE_BACK_BUTTON = "disableBackButton";
    /**
     * Extra keys under which the name, farm and token from an invite link are forwarded to
     * ManageFarmsActivity; only the farm is passed on to IntroActivity.
     */
    public static final String DEEP_LINK_NAME = "deepLinkName";
    public static final String DEEP_LINK_FARM = "deepLinkFarm";
    public static final String DEEP_LINK_TOKEN = "deepLinkToken";
    private static final String BACK_STACK_ROOT_TAG = "root_fragment";
    private static final String NOTIFICATION_PERMISSION_DENIED = "notification_permission_denied";
    private static final String NOTIFICATION_PERMISSION_EXPLAINED = "notification_permission_explained";
    /**
     * Runtime request for the notification permission; a refusal is recorded through
     * PermissionsUtils so askNotificationPermission stops asking. Like every launcher in this
     * class it is registered in a field initializer, which runs while the activity is constructed
     * and so before it is started, as registerForActivityResult requires.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (!isGranted) {
                    PermissionsUtils.setNotificationPermissionDenied(this);
                }
            });
    private static final int LEGAL_VIEW = 27;
    /**
     * Keys in the default shared preferences: the epoch-seconds time the email reminder was last
     * dismissed, and whether the legal terms have been accepted.
     */
    private static final String EMAIL_REMINDER_DISMISSED_TS = "EmailReminderDismissedTS";
    private static final String TERMS_ACCEPTED = "TermsAccepted";

    /**
     * Full-screen splash dialog; null whenever it is not showing, so removeSplashScreen can run
     * from both its timer and elsewhere without dismissing twice.
     */
    protected Dialog mSplashDialog;
    private ScanService scanService;
    /**
     * Blocking sync progress dialog opened by showPleaseWait; cancelProgressDialog dismisses it
     * and sets it back to null.
     */
    ProgressDialog mDialog = null;
    /**
     * Latch for notifyDeviceNotFound: once set, later not-found reports show no alert. It is only
     * reset to false in onCreate, so the alert appears at most once per created activity.
     */
    private boolean leScanStopped;
    private MainActivityFragment mainFragment;
    private HorseDetailsFragment horseDetailsFragment;
    private UserDetails userDetails;
    private boolean demoMode;
    /**
     * Store singletons assigned in onCreate on a fresh start. On the restored path, where a
     * MyStateSaver is returned, none of these assignments run and the fields stay null in this
     * activity.
     */
    private ScanDB scanDB = null;
    private WeightDB weightDB = null;
    private HfmDB hfmDB = null;
    private NotesDB notesDB = null;
    private DocumentDB documentDB = null;
    private ReproDB reproDB = null;
    private TrainerOwnersDB trainerOwnersDB = null;
    private TermsDB termsDB = null;
    private RecencyDB recencyDB = null;
    private EquitraceLogger equitraceLogger = null;
    private HorseDB horseDB = null;
    private ProcedureDB procedureDB = null;
    private DrugsDB drugsDB = null;
    private HorseDrugDB horseDrugDB = null;
    private UserInfoDB userInfoDB = null;
    /**
     * Last accepted microchip and the epoch-millisecond time it was accepted; with THIRTY_SECONDS
     * they suppress repeat reads of the same chip. lastMicrochip is also stored with each scan as
     * the raw scanned number.
     */
    String lastMicrochip;
    Long lastScanReceived;
    /**
     * True between onPause and onResume. Scans received meanwhile are stored or queued instead of
     * opening screens, and scanner reconnects, auto-starts and not-found alerts are held back.
     */
    private boolean activityPaused;
    /**
     * Handler holding the 12-second auto-dismiss of the progress dialog; cancelProgressDialog
     * removes its callbacks and sets it to null.
     */
    private Handler pleaseWaithandler;
    /**
     * Set when the subscription screen returns RESULT_OK; the next onResume clears it and skips
     * the server validation, the setup check and the terms check for that one pass.
     */
    private boolean dontValidate = false;
    private UpdateListener mUpdateListener;
    /**
     * Guard that keeps startHaloScanner from opening a second scanner chooser.
     * displayAvailableScanners sets it; it is cleared when the chooser is dismissed, when a device
     * is chosen, or when the connect button falls back to the tap-to-select label.
     */
    private boolean scannerChoiceVisible;
    private BillingManager mBillingManager;
    /**
     * Set each time an expiry, trial or pro dialog sends the user to a purchase screen.
     */
    private boolean doSubscriptionExpired;
    /**
     * Pending join requests from the last server reply, keyed by userId. validateFarmUser clears
     * it before each request, and handleResponse creates it on the first reply that carries a
     * requests array.
     */
    private HashMap<String, User> authorizationRequests = null;
    /**
     * Microchip of the horse being handled: the stored number when the scan matched a known horse,
     * otherwise the scanned value. The remote lookups, the edit screen and showHorseDetails all
     * read it.
     */
    private String microchip = null;
    /**
     * Celsius reading of the last accepted scan, -1 before any scan; 0.0 means the scanner text
     * held no usable temperature.
     */
    private double temperature = -1;
    /**
     * Epoch milliseconds when the manage-user screen last returned; handleResponse waits more than
     * THIRTY_SECONDS after it before opening that screen again. Zero means it has never returned,
     * so the first opening is never delayed.
     */
    private long authorizationsRequestsDoneTS = 0;
    /**
     * Invite-link values kept when the user was not yet authorised, so the farm can be handed to
     * IntroActivity on the first run.
     */
    private String deepLinkName = null;
    private String deepLinkFarm = null;
    private String deepLinkToken = null;
    /**
     * Numeric screen codes. Among them INTRO_COMPLETE is compared with the intro screen's result
     * code, and DELETE_USER with the setup screen's result code, where it restarts setup from the
     * beginning.
     */
    static final int NOOP = 0;
    static final int INTRO_COMPLETE = 1;
    static final int SCAN_RECEIVED = 2;
    static final int USER_SETUP = 3;
    static final int IMPORT_DATA = 4;
    static final int FIND_HORSE = 5;
    static final int MANAGE_USER = 6;
    static final int EXPORT_DATA = 7;
    static final int CHANGE_FARM = 8;
    static final int CLOUD_SUBSCRIPTION = 9;
    static final int GO_TO_SUBSCRIBE = 10;
    static final int VIEW_DATA = 11;
    static final int IMPORT_DOCUMENT = 12;
    static final int LOGIN_COMPLETE = 13;
    static final int USER_SETTINGS = 14;
    static final int WORK_LISTS = 15;
    static final int TREATMENT_LIST = 16;
    static final int COMPETITION_WITHDRAWAL = 17;
    static final int VACCINES = 18;
    static final int MARE_MANAGEMENT = 19;
    static final int DELETE_USER = 30;

    /**
     * Object expected back from getLastNonConfigurationInstance; when one is returned, onCreate
     * takes the short restore path and only shows the splash if its flag is set and the intent
     * allows a splash.
     */
    private class MyStateSaver {
        public boolean showSplashScreen = false;
    }

    /**
     * Static handle through which PostTask, the lookup tasks and several dialogs reach the
     * activity; it is assigned only on the full onCreate path, not on the restored one.
     */
    private static MainActivity instance;
    private SwipeRefreshLayout swipeRefreshLayout;

    public static synchronized MainActivity getInstance() {
        return instance;
    }

    /**
     * Application context saved on every onCreate and returned by getAppContext; it also supplies
     * the package name for the app settings link in showBluetoothPermissionDialog.
     */
    private static Context context;

    public static Context getAppContext() {
        return context;
    }

    /**
     * Reads the terms flag from the default shared preferences, a different file from the private
     * preferences that hold first-run state; it is false until something writes the key.
     */
    private boolean TermsAccepted() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        return settings.getBoolean(TERMS_ACCEPTED, false);
    }

    /**
     * Two paths. When a retained MyStateSaver exists, only the user, the layout and a fresh home
     * fragment are restored. Otherwise it reads the first-run and demo flags, fetches every store
     * singleton and, once past the first run, either sends an invalid non-demo user to setup and
     * stops, or initialises all stores for the user's farm. Paths that do not return early end by
     * checking the launch intent for an invite link.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        context = getApplicationContext();

        // The cast sits inside the try, so an unexpected retained object is logged and treated as
        // absent instead of stopping the activity.
        MyStateSaver stateSaver = null;
        try {
            stateSaver = (MyStateSaver)getLastNonConfigurationInstance();
        } catch( Exception except ) {
            Log.i( TAG, "Failed to get last configuration");
        }

        Intent intent = getIntent();

        this.mUpdateListener = new UpdateListener();

        scannerChoiceVisible = false;
        doSubscriptionExpired = false;

        // The splash is skipped only when the launching Intent carries NoSplash set to true; with
        // no Intent it is shown.
        boolean ShowSplash = true;

        if (intent != null) {
            ShowSplash = intent.getBooleanExtra("NoSplash", false) == false;
        }

        // Restored path: no store is fetched and instance is not reassigned here, only the user
        // data, layout and home fragment are set up again.
        if (stateSaver != null){
            this.userDetails = UserDetails.getInstance();
            this.userDetails.loadData(this);

            if (ShowSplash && stateSaver.showSplashScreen) {
                showSplashScreen(true);
            }

            setContentView(R.layout.main_layout);

            mainFragment = new MainActivityFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.mainContentFragment, mainFragment);
            fragmentTransaction.commit();
        } else {
            setContentView(R.layout.main_layout);

            // firstRunDone lives in the activity's private preferences; it stays false until the
            // intro screen returns, so a first launch shows the splash with the intro queued
            // behind it.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            boolean firstRunDone = settings.getBoolean(FIRST_RUN_DONE, false);

            demoMode = settings.getBoolean(DEMO_MODE, false);

            this.userDetails = UserDetails.getInstance();
            this.userDetails.loadData(this);

            // showSplashScreen receives firstRunDone as forceRemove: on a first run the intro is
            // launched two seconds in, otherwise the splash simply closes after three seconds.
            if (ShowSplash) {
                showSplashScreen(firstRunDone);
            }

            mainFragment = new MainActivityFragment();

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.mainContentFragment, mainFragment);
            fragmentTransaction.commit();

            // Set after the home fragment transaction is committed; the static tasks and callbacks
            // reach this activity only through getInstance.
            instance = this;

            // Users who have not accepted the terms get the legal screen on top. BillingManager is
            // obtained with mUpdateListener first, so purchase updates reach UpdateListener while
            // the legal screen is open.
            if (!TermsAccepted()) {
                this.mBillingManager = BillingManager.getInstance(this, mUpdateListener);
                startActivity(new Intent(this, LegalView.class));
            }

            // When the last pushed fragment is popped and the home fragment shows again, the
            // status button is refreshed from the scanner's current connection state.
            getSupportFragmentManager()
                    .addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                        @Override
                        public void onBackStackChanged() {
                            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {

                                if (scanService.isConnected()) {
                                    updateStatus(ConnectionStatus.CONNECTED);
                                } else {
                                    updateStatus(ConnectionStatus.TRYING_TO_CONNECT);
                                }
                            }
                        }
                    });

            // Each store is created with this context and, for most, the default shared
            // preferences; the farm-specific initialisation below and in handleResponse goes
            // through these same singletons via their getInstance methods.
            horseDB = HorseDB.getInstance(this, PreferenceManager.getDefaultSharedPreferences(this));

            scanDB = ScanDB.getInstance(this, PreferenceManager.getDefaultSharedPreferences(this));

            notesDB = NotesDB.getInstance(this, PreferenceManager.getDefaultSharedPreferences(this));

            documentDB = DocumentDB.getInstance(this, PreferenceManager.getDefaultSharedPreferences(this));

            reproDB = ReproDB.getInstance(this, PreferenceManager.getDefaultSharedPreferences(this));

            termsDB = TermsDB.getInstance(this, PreferenceManager.getDefaultSharedPreferences(this));

            recencyDB = RecencyDB.getInstance(this, PreferenceManager.getDefaultSharedPreferences(this));

            drugsDB = DrugsDB.getInstance(this);

            horseDrugDB = HorseDrugDB.getInstance(this, PreferenceManager.getDefaultSharedPreferences(this));

            weightDB = WeightDB.getInstance(this, PreferenceManager.getDefaultSharedPreferences(this));

            hfmDB = HfmDB.getInstance(this, PreferenceManager.getDefaultSharedPreferences(this));

            trainerOwnersDB = TrainerOwnersDB.getInstance(this);

            equitraceLogger = EquitraceLogger.getInstance(this);

            procedureDB = ProcedureDB.getInstance(this, PreferenceManager.getDefaultSharedPreferences(this));

            userInfoDB = UserInfoDB.getInstance();

            // Scan state starts clean: no last chip and a zero timestamp, so the first scan can
            // never be treated as a repeat of an earlier one.
            leScanStopped = false;
            activityPaused = false;
            lastMicrochip = null;
            lastScanReceived = 0L;

            // On a first run nothing else happens here, not even the invite check; the intro
            // launched from the splash continues setup through introCompleteResultLauncher.
            if (!firstRunDone) return;

            // An invalid user outside demo mode is sent to setup with back disabled and onCreate
            // stops there; in demo mode the demo user is installed instead, which makes the user
            // valid for the farm setup below.
            if (!userDetails.isValid()) {
                if (!demoMode) {
                    this.mBillingManager = BillingManager.getInstance(this, mUpdateListener);
                    Intent setupIntent = new Intent(this, EditUserDetailsActivity.class);
                    setupIntent.putExtra(DISABLE_BACK_BUTTON, true);
                    userSetupChangeFarmResultLauncher.launch(setupIntent);
                    return;
                } else {
                    userDetails.setAsDemoUser(this);
                }
            }
            if (userDetails.isValid()) {
                // Initialise the EquiTraceLogger
                AsyncTask.execute(() -> EquitraceLogger.getInstance().initialiseLogger());

                // For a valid user every store is initialised for the current farm code in this
                // order; the user-info fetch runs on its own single-thread executor and its
                // callback initialises Intercom whether the fetch succeeds or fails.
                HorseDB.getInstance().initializeForFarm(userDetails.getFarmCode(), userDetails, this, true);
                DocumentDB.getInstance().initializeForFarm(userDetails.getFarmCode(), userDetails, true);
                HorseDrugDB.getInstance().initializeForFarm(userDetails.getFarmCode());
                ReproDB.getInstance().initialiseForFarm(userDetails, true);
                WeightDB.getInstance().initializeForFarm(userDetails, this, false);
                TermsDB.getInstance().initialiseForFarm(userDetails.getFarmCode(), userDetails,false);
                HfmDB.getInstance().initializeForFarm(userDetails, true);
                RecencyDB.getInstance().initializeForFarm(userDetails);
                TrainerOwnersDB.getInstance().initializeForFarm(userDetails);
                ProcedureDB.getInstance().initializeForFarm(userDetails.getFarmCode(), userDetails, this,true);
                Executors.newSingleThreadExecutor().execute(() -> {
                    UserInfoDB.getInstance().fetchUserInfo(getUserInfoDbCallback());
                });
            }
            // Real users also get the billing manager and the scanner location manager; demo users
            // get neither.
            if (!userDetails.isDemoUser()) {
                this.mBillingManager = BillingManager.getInstance(this, mUpdateListener);
                ScannerManager.getInstance().startLocationManager(this);
            }
        }
        // Reached only on the restored path and on a full start past the first run with a usable
        // user.
        handleIntent(getIntent());
    }

    /**
     * Handles an invite link: an ACTION_VIEW intent whose data carries name, farm and token query
     * parameters. A link for a farm the user already has is ignored. A user who is not yet
     * authorised accepts the invite directly and the values are kept for the intro; an authorised
     * user is sent to ManageFarmsActivity with the values and the current farm set.
     */
    private void handleIntent(Intent intent) {
        String intentAction = intent.getAction();
        Uri data = intent.getData();

        if (Intent.ACTION_VIEW.equals(intentAction) && data != null) {
            Uri urlIntent = Uri.parse(data.toString());

            String name = urlIntent.getQueryParameter("name");
            String farm = urlIntent.getQueryParameter("farm");
            String token = urlIntent.getQueryParameter("token");

            // The link is removed from the Intent before acting on it, so the call made from every
            // onResume does not process the same invite again.
            intent.setData(null);

            // Loads the user if this runs before any path has set userDetails.
            if (this.userDetails == null) {
                this.userDetails = UserDetails.getInstance();
                this.userDetails.loadData(this);
            }

            if (this.userDetails.getFarm(farm) != null) {
                // We already have this farm so ignore
                return;
            }

            if (this.userDetails.isAuthorized() == false) {
                EditUserDetailsActivity.acceptInvite(name, farm, token);
                deepLinkFarm = farm;
                deepLinkName = name;
                deepLinkToken = token;
            } else {
                Intent manageFarmsIntent = new Intent(this, ManageFarmsActivity.class);

                manageFarmsIntent.putExtra("farmList", this.userDetails.farmSet());
                manageFarmsIntent.putExtra(DEEP_LINK_FARM, farm);
                manageFarmsIntent.putExtra(DEEP_LINK_NAME, name);
                manageFarmsIntent.putExtra(DEEP_LINK_TOKEN, token);

                startActivity(manageFarmsIntent);
            }
        }
    }

    /**
     * Runs on every return to the screen: rechecks the intent, reconnects the scanner, validates
     * the farm user against the server unless skipped, and offers a scan queued while paused.
     * swipeRefreshLayout is looked up only after the validation branch, so on the first resume it
     * is still null and the blocking progress dialog is used instead of the pull-to-refresh
     * spinner.
     */
    @Override
    public void onResume() {
        super.onResume();

        activityPaused = false;

        handleIntent(getIntent());

        scanService = ScanService.getInstance(this);

        Button SetupButton = findViewById(R.id.Setup);
        if (SetupButton != null) {
            SetupButton.setEnabled(true);
        }

        mainFragment.onActivityResume(this, userDetails);

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        boolean firstRunDone = settings.getBoolean(FIRST_RUN_DONE, false);

        // Only real users who finished the first run get the status reset and an automatic
        // reconnect to the previously used scanner.
        if (firstRunDone && userDetails.isValid() && !userDetails.isDemoUser()) {
            if (this.scanService == null || !this.scanService.isConnected())
                updateStatus(ConnectionStatus.TRYING_TO_CONNECT);

            ScannerManager.getInstance().startLocationManager(this);
            startHaloScanner(true, false);
        }

        // dontValidate consumes exactly one skipped validation after the subscription screen
        // returned OK; the following resume validates again.
        if (dontValidate) {
            dontValidate = false;
        } else if (firstRunDone && userDetails.isValid() && !userDetails.isDemoUser()) {
            launchSetupIfRequired();

            if (!TermsAccepted()) {
                this.mBillingManager = BillingManager.getInstance(this, mUpdateListener);
                startActivity(new Intent(this, LegalView.class));
            }

            // Cloud, free-trial and non-owner users always validate; a paying single owner
            // validates only once the subscription is verified, matching the early return in
            // validateFarmUser. With horses already loaded the pull-to-refresh spinner is shown,
            // otherwise the blocking progress dialog.
            if ((userDetails.isCloud() || userDetails.isFreeTrial()) || userDetails.isOwner() == false) {
                if (swipeRefreshLayout != null && HorseDB.getInstance().getHorses().size() > 0 && !isFinishing()) {
                    runOnUiThread(() -> {
                        swipeRefreshLayout.setRefreshing(true);
                    });
                } else {
                    showPleaseWait();
                }

                validateFarmUser(false, LOGIN);

                // Authorised users also push notes when NotesDB reports a sync is due, passing the
                // full microchip list from the horse store.
                if (userDetails.isAuthorized()) {
                    NotesDB notesDB = NotesDB.getInstance(this, PreferenceManager.getDefaultSharedPreferences(this));
                    if (notesDB.requiresSync(this)) {
                        notesDB.syncNotes(horseDB.getMicrochipList());
                    }
                }
            } else if (userDetails.isSubscriptionVerified()) {
                if (swipeRefreshLayout != null && HorseDB.getInstance().getHorses().size() > 0 && !isFinishing()) {
                    runOnUiThread(() -> {
                        swipeRefreshLayout.setRefreshing(true);
                    });
                } else {
                    showPleaseWait();
                }

                validateFarmUser(false, LOGIN);
            }

            showCompetitionWithdrawalSelectionIfNeeded();
            askNotificationPermission();
        }

        if (mainFragment != null) {
            swipeRefreshLayout = findViewById(R.id.swipe_refresh);
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setOnRefreshListener(this::refresh);
                swipeRefreshLayout.setProgressBackgroundColorSchemeColor(getColor(R.color.white_black_text));
            }
        }

        // A scan of an unknown horse that arrived while paused is offered for lookup; Yes replays
        // it through didReceiveScan, which now takes the active branch.
        if (queuedScan != null) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.you_scanned_unknown_horse_away_lookup_add)
                    .setCancelable(true)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            didReceiveScan(queuedScan);
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).show();
        }

        // If Bluetooth is ready and the scanner connected, the status shows connected. Otherwise
        // the button falls back to the tap-to-select label when the user turned the device dialog
        // off or Bluetooth still cannot be initialised; with the dialog on and Bluetooth ready,
        // the connection is left to startHaloScanner.
        if (scanService.initializeBluetooth(this) && scanService.isConnected()) {
            updateStatus(ConnectionStatus.CONNECTED);
        } else if (!DeviceDialogUtils.showDeviceDialog(this) || !scanService.initializeBluetooth(this)) {
            setButtonToTapToSelectScanner();
        }

        // Farm divisions are fetched on every resume for a valid user, including during demo use.
        getFarmDivisions();
    }

    /**
     * After the first run, a user whose settings fail isValidSettings is sent to setup with back
     * disabled and SETUP set; whatever that screen returns, userSettingsChangeFarmResultLauncher
     * validates the user again.
     */
    private void launchSetupIfRequired() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        boolean firstRunDone = settings.getBoolean(FIRST_RUN_DONE, false);

        if (!firstRunDone) return;

        if (!userDetails.isValidSettings()) {
            Intent intent = new Intent(this, EditUserDetailsActivity.class);
            intent.putExtra(DISABLE_BACK_BUTTON, true);
            intent.putExtra(SETUP, true);
            userSettingsChangeFarmResultLauncher.launch(intent);
        }
    }

    /**
     * Plays the default notification sound on the alarm stream, so it follows the alarm volume
     * rather than the media volume. With that volume at zero the player is released without
     * playing; otherwise it releases itself when playback completes. Setup failures are thrown to
     * the caller.
     */
    public void playSound(Context context) throws IllegalArgumentException, SecurityException, IllegalStateException,
            IOException
    {
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(context, soundUri);
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0)
        {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } else {
            mediaPlayer.release();
        }
    }

    /**
     * Marks the activity paused, so scans are stored or queued without UI, and stops location
     * updates; onResume restarts them only for a real, set-up user.
     */
    @Override
    public void onPause() {
        super.onPause();
        activityPaused = true;
        ScannerManager.getInstance().stopLocationManager(this);
    }

    /**
     * Shows the splash screen over the full Activity
     */
    protected void showSplashScreen(boolean forceRemove) {
        mSplashDialog = new Dialog(this, R.style.SplashScreen);
        mSplashDialog.setContentView(R.layout.splashscreen);
        mSplashDialog.setCancelable(false);
        mSplashDialog.show();

        Handler handler = new Handler();

        // Hide the splash screen after 3 seconds
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                removeSplashScreen();
            }
        }, 3000);

        // With forceRemove false the intro is queued at two seconds, so it opens while the splash
        // is still up and the splash closes one second later; a pending invite farm is passed
        // along only when an invite token was kept.
        if (!forceRemove) {
            final MainActivity self = this;
            // Start the Intro after 2 seconds
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent newIntent = new Intent(self, IntroActivity.class);
                    if (deepLinkToken != null) {
                        newIntent.putExtra(DEEP_LINK_FARM, deepLinkFarm);
                    }
                    introCompleteResultLauncher.launch(newIntent);
                }
            }, 2000);
        }
    }

    /**
     * Removes the Dialog that displays the splash screen
     */
    protected void removeSplashScreen() {
        // Clearing the field after dismissing makes any later call do nothing.
        if (mSplashDialog != null) {
            mSplashDialog.dismiss();
            mSplashDialog = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles request codes 11 (location) and 12 (Bluetooth), defined near the end of the
        // class. Granted location starts the location manager; a refusal, or an empty result as
        // the platform returns when the request was interrupted, records location as denied.
        switch (requestCode) {
            case MY_PERMISSION_ACCESS_COURSE_LOCATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // User has granted permission to use current location, initialise the ScannerManager LocationManager
                    ScannerManager.getInstance().startLocationManager(this);
                } else if (grantResults.length == 0 || grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    UserDetails.getInstance().setDeniedLocation();
                }
                return;
            }
            case MY_PERMISSION_ACCESS_BLUETOOTH: {
                // For Bluetooth nothing is shown once the user is recorded as denying it;
                // otherwise an empty result, or a denied Bluetooth entry in either of the first
                // two slots, opens the settings explanation.
                if (UserDetails.getInstance().isDeniedBluetooth(this)) {
                    return;
                }

                if (grantResults.length == 0 || (permissions[0].contains("BLUETOOTH") &&
                    grantResults[0] == PackageManager.PERMISSION_DENIED) || (permissions[1].contains("BLUETOOTH") &&
                        grantResults[1] == PackageManager.PERMISSION_DENIED)) {
                    showBluetoothPermissionDialog();
                }
            }
        }
    }

    /**
     * Reopens setup with back disabled through the static instance's launcher, so its DELETE_USER
     * handling applies again.
     */
    private void userDeletedStartScreen() {
        Intent setupIntent = new Intent(this, EditUserDetailsActivity.class);
        setupIntent.putExtra(DISABLE_BACK_BUTTON, true);
        getInstance().userSetupChangeFarmResultLauncher.launch(setupIntent);
    }

    /**
     * Results sent to the classic callback: request 100 with result 1000 reloads the horse for the
     * current microchip from the horse store into the open details fragment, and request 101 tells
     * that fragment its notes changed. In both cases, and for any other code, a scan queued while
     * away is then offered, as in onResume.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        HorseDetailsFragment frag = horseDetailsFragment;
        switch (requestCode)
        {
            case 100:
                if (resultCode == 1000) {
                    Horse hisaCheckedHorse = horseDB.getHorse(microchip);
                    if (hisaCheckedHorse != null) {
                        this.horseDetailsFragment.setHorse(hisaCheckedHorse);
                        this.horseDetailsFragment.setTextFields(null);
                    }
                }
                break;
            case 101:
                frag.notesUpdated();
                break;
        }

        if (queuedScan != null) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.you_scanned_unknown_horse_away_lookup_add)
                    .setCancelable(true)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            didReceiveScan(queuedScan);
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).show();
        }
    }

    /**
     * Subscription and cloud intro screens return here; only RESULT_OK is used, and it suppresses
     * the next onResume validation.
     */
    private ActivityResultLauncher<Intent> cloudSubscriptionResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            dontValidate = true;
                        }
                    });


    /**
     * Setup and config screens return here. RESULT_OK and other codes are ignored, except
     * DELETE_USER, which means the account was removed: the launcher relaunches setup with back
     * disabled so the user starts again.
     */
    public ActivityResultLauncher<Intent> userSetupChangeFarmResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() != Activity.RESULT_OK) {
                            if (result.getResultCode() != DELETE_USER) {
                                return;
                            } else {
                                // User deleted - so start screens again
                                Intent intent = new Intent(this, EditUserDetailsActivity.class);
                                intent.putExtra(DISABLE_BACK_BUTTON, true);
                                this.userSetupChangeFarmResultLauncher.launch(intent);
                            }
                        }
                    });

        /**
         * Intro result: first run is marked done whatever the outcome. Result INTRO_COMPLETE (1)
         * switches to demo mode, loading the demo farm into the horse and scan stores and the demo
         * user into the fragment. RESULT_OK (-1) opens real account setup. Any other code, such as
         * RESULT_CANCELED (0), only records that the first run is over.
         */
        private ActivityResultLauncher<Intent> introCompleteResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        SharedPreferences settings = getPreferences(MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean(FIRST_RUN_DONE, true);
                        if (result.getResultCode() == INTRO_COMPLETE) {
                            editor.putBoolean(DEMO_MODE, true);
                            horseDB.setDemoDB(this, "DemoFarm");
                            scanDB.setDemoDB(this);
                            userDetails.setAsDemoUser(this);
                            trainerOwnersDB.initializeForFarm(userDetails);
                            mainFragment.setAsDemoUser(mainFragment.getView());
                            ScannerManager.getInstance().startLocationManager(this);
                        }
                        // apply writes asynchronously, but the in-memory preferences return the
                        // new values to the next getBoolean at once.
                        editor.apply();

                        if (result.getResultCode() == Activity.RESULT_OK) {
                            this.mBillingManager = BillingManager.getInstance(this, mUpdateListener);
                            Intent setupIntent = new Intent(this, EditUserDetailsActivity.class);
                            setupIntent.putExtra(DISABLE_BACK_BUTTON, true);
                            userSetupChangeFarmResultLauncher.launch(setupIntent);
                        }
                    });

    /**
     * After a successful login, a device that has not finished its first run is sent through the
     * intro, with the invite farm when a token was kept.
     */
    private ActivityResultLauncher<Intent> loginCompleteResultLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                        result -> {
                            if (result.getResultCode() == Activity.RESULT_OK) {
                                SharedPreferences settings = getPreferences(MODE_PRIVATE);
                                boolean firstRunDone = settings.getBoolean(FIRST_RUN_DONE, false);

                                if (!firstRunDone) {
                                    Intent intent = new Intent(this, IntroActivity.class);
                                    if (deepLinkToken != null) {
                                        intent.putExtra(DEEP_LINK_FARM, deepLinkFarm);
                                    }
                                    introCompleteResultLauncher.launch(intent);
                                }
                            }
                        });

    /**
     * Setup, settings, email and farm-change screens return here; whatever the result, the horse
     * sync timestamp is set to 1 and the user is validated again with the LOGIN task.
     */
    private ActivityResultLauncher<Intent> userSettingsChangeFarmResultLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                        result -> {
                            horseDB.updateLastSyncTs(1);
                            validateFarmUser(false, LOGIN);
                        });

    /**
     * Records when the manage-user screen closed, so handleResponse waits THIRTY_SECONDS before
     * reopening it for the next batch of authorization requests.
     */
    private ActivityResultLauncher<Intent> manageUserResultLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                        result -> {
                            authorizationsRequestsDoneTS = System.currentTimeMillis();
                        });

    /**
     * Withdrawal-rule picker result: the chosen default rule, and the state when present, are
     * saved. Rule.CUSTOM also stores the custom rule and state, saves, and opens the custom
     * withdrawal times editor for the current farm. A RESULT_OK without a rule changes nothing.
     */
    private ActivityResultLauncher<Intent> competitionWithdrawalResultLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                        result -> {
                            if (result.getResultCode() == Activity.RESULT_OK) {
                                Rule ruleSelected = (Rule) result.getData().getSerializableExtra("RULE_SELECTED");
                                UsState stateSelected = (UsState) result.getData().getSerializableExtra("STATE_SELECTED");

                                if (ruleSelected != null) {

                                    if (stateSelected != null) {
                                        userDetails.setDefaultState(stateSelected);
                                    }
                                    userDetails.setDefaultRule(ruleSelected);

                                    if (Rule.CUSTOM == ruleSelected) {

                                        Rule customRuleSelected = (Rule) result.getData().getSerializableExtra("CUSTOM_RULE_SELECTED");
                                        UsState customStateSelected = (UsState) result.getData().getSerializableExtra("CUSTOM_STATE_SELECTED");
                                        if (customStateSelected != null) {
                                            userDetails.setCustomState(customStateSelected);
                                        }
                                        if (customRuleSelected != null) {
                                            userDetails.setCustomRule(customRuleSelected);
                                        }
                                        userDetails.saveData();
                                        Intent intent = new Intent(this, EditCustomWithdrawalTimesActivity.class);
                                        intent.putExtra("farmName", userDetails.getFarmCode());
                                        startActivity(intent);

                                    } else {
                                        userDetails.saveData();
                                    }
                                }
                            }
                        });

    /**
     * Bluetooth was switched on from the system prompt: the scanner starts as a user request,
     * reconnecting to the saved device if it is paired.
     */
    private ActivityResultLauncher<Intent> activateBluetoothResult =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                        result -> {
                            if (result.getResultCode() == Activity.RESULT_OK) {
                                startHaloScanner(true, true);
                            }
                        });

    /**
     * Result of a Bluetooth permission request made without user action. Work goes on only when
     * CONNECT is granted and either SCAN is granted or the user was already recorded as denying;
     * the scanner then starts only if both are granted, asking to switch Bluetooth on when needed.
     * Example: previously denied, CONNECT granted, SCAN refused passes the first test but not the
     * second, so nothing happens. Any other refusal records the denial and shows the explanation
     * only the first time.
     */
    private ActivityResultLauncher<String[]> bluetoothPermissionLauncher =
                registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                        result -> {
                            boolean bluetoothScanGranted = Boolean.TRUE.equals(result.get(Manifest.permission.BLUETOOTH_SCAN));
                            boolean bluetoothConnectGranted = Boolean.TRUE.equals(result.get(Manifest.permission.BLUETOOTH_CONNECT));

                            if ((UserDetails.getInstance().isDeniedBluetooth(this) || bluetoothScanGranted) && bluetoothConnectGranted) {
                                if (bluetoothScanGranted && bluetoothConnectGranted) {
                                    if (scanService.initializeBluetooth(this)) {
                                        startHaloScanner(true, true);
                                    } else {
                                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                        activateBluetoothResult.launch(enableBtIntent);
                                    }
                                }
                            } else {
                                UserDetails.getInstance().setDeniedBluetooth();

                                if (!UserDetails.getInstance().isDisplayedBluetoothReason(this)) {
                                    showBluetoothPermissionDialog();
                                }
                                UserDetails.getInstance().setDisplayedBluetoothReason();

                            }
                        });

    /**
     * Same handling for requests the user started, except that a refusal always shows the settings
     * explanation, whether or not it was shown before.
     */
    private ActivityResultLauncher<String[]> bluetoothPermissionIgnoreDisplayedReasonLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    result -> {
                        boolean bluetoothScanGranted = Boolean.TRUE.equals(result.get(Manifest.permission.BLUETOOTH_SCAN));
                        boolean bluetoothConnectGranted = Boolean.TRUE.equals(result.get(Manifest.permission.BLUETOOTH_CONNECT));

                        if ((UserDetails.getInstance().isDeniedBluetooth(this) || bluetoothScanGranted) && bluetoothConnectGranted) {
                            if (bluetoothScanGranted && bluetoothConnectGranted) {
                                if (scanService.initializeBluetooth(this)) {
                                    startHaloScanner(true, true);
                                } else {
                                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                    activateBluetoothResult.launch(enableBtIntent);
                                }
                            }
                        } else {
                            UserDetails.getInstance().setDeniedBluetooth();

                            showBluetoothPermissionDialog();

                            UserDetails.getInstance().setDisplayedBluetoothReason();

                        }
                    });

    /**
     * Bluetooth broadcast handler that only logs: UUIDs reported for a device, found devices whose
     * names start with GPR+, and adapter state changes. For UUID broadcasts it first needs
     * BLUETOOTH_CONNECT, which reading a device name requires on recent platform versions, and
     * asks for the permissions again when it is missing.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Broadcast Receiver onReceive");
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_UUID.equals(action)) {
                Log.i(TAG, "Got the UUID");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    checkUpdatedBluetoothSettings();
                    return;
                }

                if (device.getName() != null) {
                    Parcelable[] uuids = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
                    for (int i = 0; i < uuids.length; i++) {
                        Log.d(TAG, "UUID for " + device.getName() + ": " + uuids[i].toString());
                    }
                }
            }

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                Log.i(TAG, "Found a BlueTooth device");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device.getName().startsWith("GPR+")) {
                    Log.i(TAG, String.format("Name of device : %s", device.getName()));
                }
            } else if (!BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) &&
                    action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                Log.i(TAG, "State changed");
            }
        }
    };

    /**
     * Owners with valid details and settings but no default withdrawal rule are sent to the rule
     * picker; competitionWithdrawalResultLauncher saves the choice.
     */
    private void showCompetitionWithdrawalSelectionIfNeeded() {
        if (userDetails.isOwner() && userDetails.isValid() && userDetails.isValidSettings()) {
            if (userDetails.getDefaultRule() == null) {
                Intent intent = new Intent(this, CompetitionWithdrawalActivity.class);
                competitionWithdrawalResultLauncher.launch(intent);
            }
        }
    }

    /**
     * Remembers the chosen scanner by name in private preferences, where
     * getPreviousBluetoothScanner finds it on the next start, and clears the chooser guard before
     * connecting.
     */
    public void connectToDevice(BluetoothScanner device) {
        scannerChoiceVisible = false;
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(SCANNER_NAME, device.getName());
        editor.apply();
        scanService.connect(device, false);
    }

    /**
     * Starts the scanner connection. connectToPrevious reconnects to the saved device when it is
     * among the compatible paired ones; otherwise, or when none was saved, the chooser is shown.
     * fromUserRequest decides how missing permissions and a switched-off adapter are handled: user
     * requests always ask and offer to enable Bluetooth, automatic starts stay silent once the
     * user has denied Bluetooth.
     */
    private void startHaloScanner(boolean connectToPrevious, boolean fromUserRequest) {
        if (scannerChoiceVisible) {
            return;
        }

        scanService = ScanService.getInstance(this);

        // On API 31 and later both runtime permissions are needed before any Bluetooth call; the
        // method returns here and the launcher's result starts the scanner again if they are
        // granted.
        if (Build.VERSION.SDK_INT >= 31) {
            if (  ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this,Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
            {
                if (fromUserRequest) {
                    bluetoothPermissionIgnoreDisplayedReasonLauncher.launch(new String[] {
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT
                    });
                } else if (!UserDetails.getInstance().isDeniedBluetooth(this)) {
                    bluetoothPermissionLauncher.launch(new String[] {
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT
                    });
                }
                return;
            }
        }

        if (scanService.initializeBluetooth(this)) {
            try {
                List<BluetoothScanner> compatibleDevices = scanService.getCompatiblePairedDevices();

                BluetoothScanner lastUsed = getPreviousBluetoothScanner(compatibleDevices);
                if (connectToPrevious && lastUsed != null) {
                    connectToDevice(lastUsed);
                } else {
                    displayAvailableScanners(compatibleDevices, fromUserRequest);
                }
            } catch (Exception err) {
                // Failures from the scanner library are only logged; the status button keeps its
                // previous state.
                Log.e(TAG, "ERROR: Scanner service failure: " + err.getLocalizedMessage());
            }
        } else if (fromUserRequest) {
            // A switched-off adapter is only raised when the user asked for the scanner; its OK
            // checks permissions again before showing the system enable prompt, whose result goes
            // to activateBluetoothResult.
            AlertDialog alertDialog = new AlertDialog.Builder(this).
                    setTitle(R.string.equitrace).
                    setMessage(R.string.bluetooth_currently_off_switch_on_for_scanner).
                    setIcon(android.R.drawable.ic_dialog_alert).
                    setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        if (Build.VERSION.SDK_INT >= 31) {
                            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                                    ContextCompat.checkSelfPermission(this,Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                bluetoothPermissionIgnoreDisplayedReasonLauncher.launch(new String[] {
                                        Manifest.permission.BLUETOOTH_SCAN,
                                        Manifest.permission.BLUETOOTH_CONNECT
                                });
                                return;
                            }
                        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED ||
                                ContextCompat.checkSelfPermission(this,Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                            // Below API 31 the legacy BLUETOOTH and BLUETOOTH_ADMIN permissions
                            // are checked, and if either is missing the same request launcher
                            // runs.
                            bluetoothPermissionIgnoreDisplayedReasonLauncher.launch(new String[] {
                                    Manifest.permission.BLUETOOTH_SCAN,
                                    Manifest.permission.BLUETOOTH_CONNECT
                            });
                            return;
                        }
                        activateBluetoothResult.launch(enableBtIntent);
                    }).
                    setNegativeButton(R.string.cancel, (dialog, which) -> {
                        dialog.cancel();
                    }).
                    show();
        }
    }

    /**
     * Shows the chooser of compatible paired scanners, or, when the user turned the device dialog
     * off and this is not a user request, only sets the connect button to the tap-to-select label.
     * It records that the initial chooser was shown, which stops
     * cancelProgressDialogAndStartScanner from starting the scanner by itself afterwards.
     */
    private void displayAvailableScanners(List<BluetoothScanner> compatibleDevices, boolean fromUserRequest)
    {
        scannerChoiceVisible = true;

        setInitialScannerConnectDialogDisplayed();

        // Without the home fragment's connect button in the layout, no chooser is shown.
        if (findViewById(R.id.ConnectButton) == null) return;

        List<String> deviceNames = new ArrayList<String>();
        for (BluetoothScanner device : compatibleDevices) {
            deviceNames.add(device.getName());
        }

        if (!DeviceDialogUtils.showDeviceDialog(this) && !fromUserRequest) {
            setButtonToTapToSelectScanner();
        } else {
            LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View choiceView = li.inflate(R.layout.choose_device_dialog, new LinearLayout(this));

            final AlertDialog alertDialog = new AlertDialog.Builder(this).
                    setView(choiceView).
                    setCancelable(true).
                    create();

            ListView deviceList = (ListView) choiceView.findViewById(R.id.deviceList);

            Button skipButton = (Button) choiceView.findViewById(R.id.skipScannerButton);
            // Skip disconnects any scanner and sets the connect button to the tap-to-select label
            // at 80% text size; if the button is gone it only closes the chooser.
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeScanner();
                    Button connectButton = (Button) MainActivity.this.findViewById(R.id.ConnectButton);

                    if (connectButton == null) {
                        alertDialog.cancel();
                        scannerChoiceVisible = false;
                        return;
                    }

                    String msg = getResources().getString(R.string.TapToSelectScanner);

                    Spannable span = new SpannableString(msg);
                    span.setSpan(new RelativeSizeSpan(0.8f), 0, msg.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                    connectButton.setText(span);
                    alertDialog.cancel();
                    scannerChoiceVisible = false;
                }
            });

            // The don't-use-scanner button toggles the stored device-dialog setting and mirrors it
            // in its own text and background; when the setting ends up off, the connect button
            // falls back to tap-to-select and the chooser closes.
            Button dontUseScannerButton = (Button) choiceView.findViewById(R.id.dont_use_scanner_button);
            if (!DeviceDialogUtils.showDeviceDialog(this)) {
                dontUseScannerButton.setBackground(ContextCompat.getDrawable(this, R.drawable.scanner_rounded_item_button));
                dontUseScannerButton.setText(R.string.use_scanner);
            }
            dontUseScannerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggle the setting and set the background
                    DeviceDialogUtils.setShowDeviceDialog(MainActivity.this, !DeviceDialogUtils.showDeviceDialog(MainActivity.this));

                    dontUseScannerButton.setBackground(ContextCompat.getDrawable(MainActivity.this,
                            DeviceDialogUtils.showDeviceDialog(MainActivity.this) ? R.drawable.scanner_rounded_button_dont :
                                    R.drawable.scanner_rounded_item_button));

                    dontUseScannerButton.setText(DeviceDialogUtils.showDeviceDialog(MainActivity.this) ? R.string.dont_use_scanner : R.string.use_scanner);

                    if (!DeviceDialogUtils.showDeviceDialog(MainActivity.this)) {
                        setButtonToTapToSelectScanner();
                        alertDialog.cancel();
                    }
                }
            });

            // However the chooser closes, the guard is cleared so startHaloScanner can show it
            // again.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    MainActivity.this.scannerChoiceVisible = false;
                }
            });

            DeviceListAdapter adapter = new DeviceListAdapter(this, alertDialog, R.layout.device_item, compatibleDevices);
            deviceList.setAdapter(adapter);
            alertDialog.show();
        }
    }

    private void setButtonToTapToSelectScanner() {
        Button connectButton = (Button) MainActivity.this.findViewById(R.id.ConnectButton);

        if (connectButton == null) {
            scannerChoiceVisible = false;
            return;
        }

        String msg = getResources().getString(R.string.TapToSelectScanner);

        Spannable span = new SpannableString(msg);
        // RelativeSizeSpan 0.8 shrinks the whole label to 80% of the button's text size, from
        // index 0 to the end of the string.
        span.setSpan(new RelativeSizeSpan(0.8f), 0, msg.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        connectButton.setText(span);
        scannerChoiceVisible = false;
    }

    /**
     * Only while the device dialog is enabled: explains that the Nearby Devices permission is
     * missing and opens this app's details page in system settings, where a refused permission can
     * be granted again.
     */
    private void showBluetoothPermissionDialog() {
        if (DeviceDialogUtils.showDeviceDialog(MainActivity.this)) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle("Permission Needed")
                    .setMessage("Bluetooth permission is required to connect to the scanner. Tap OK to open the settings and enable \"Nearby Devices\"")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                            intent.setData(uri);
                            MainActivity.this.startActivity(intent);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();

            alertDialog.show();
        }
    }

    private void closeScanner() {
        if (scanService != null) {
            scanService.disconnect();
        }
    }

    /**
     * Posts to the UI thread, so scanner callbacks and the back-stack listener can call it from
     * any thread.
     */
    @Override
    public void updateStatus(final ConnectionStatus status) {
        runOnUiThread(new Runnable()
        {
            public void run() {
                mainFragment.updateStatusButton(status);
            }
        });
    }

    /**
     * Last unknown-horse scan received while paused; onResume and onActivityResult offer it for
     * lookup.
     */
    private MicrochipScan queuedScan = null;

    /**
     * Entry point for each scanner read. Non-numeric microchips are rejected with an alert. While
     * paused, known horses are recorded and synced without UI and unknown ones are queued.
     * Otherwise a visible edit screen gets the scan; else the read is de-duplicated, resolved
     * through the searchable horse list, and then looked up on the server, refused for a limited
     * account, blocked because the horse is on another of the user's farms, or recorded and shown
     * in a fresh details screen.
     */
    @Override
    public void didReceiveScan(MicrochipScan scan) {
        String microchip = scan.getMicrochip();

        // Only one or more digits pass: 123456789012345 is accepted, while a value containing a
        // letter, a space or nothing at all is rejected.
        if (!microchip.matches("\\d+")) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.equitrace)
                    .setMessage(String.format(getString(R.string.microchip_not_valid), microchip))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, null).show();
            return;
        }

        // Paused branch: a plain getHorse lookup is used, unlike the searchable lookup of the
        // active branch.
        if (activityPaused) {
            Horse horse = horseDB.getHorse(microchip);

            if (horse == null) {
                // This is an unknown horse, keep it until the user returns
                queuedScan = scan;
            } else {
                // This is a known horse
                Long now = System.currentTimeMillis();
                // Paused duplicate rule: the scan is stored when it is a different chip or the
                // same chip at least THIRTY_SECONDS after the last accepted one. Example: chip A
                // at 0 ms and again at 29,999 ms is stored once; a read at 30,000 ms is stored
                // again.
                if (lastMicrochip == null || microchip.compareToIgnoreCase(lastMicrochip) != 0 ||
                        now - lastScanReceived >= THIRTY_SECONDS) {

                    lastScanReceived = now;
                    lastMicrochip = microchip;

                    ScannerManager scannerManager = ScannerManager.getInstance();
                    Scan newScan = scannerManager.createScan(microchip, temperatureValueFromString(scan.getTemperature()), scan.getMicrochip());

                    // Add this scan to the scan database
                    scanDB.initializeForFarm(userDetails, null, false);
                    scanDB.addNewScanToLocalDB(this, newScan);

                    // A temperature entry is added only for a positive reading, since 0.0 means
                    // none was parsed.
                    if (newScan.getTemperature() > 0.0) {
                        TempEntry tempEntry = scannerManager.createTempEntry(microchip, newScan.getTemperature(), scan.getMicrochip());
                        scanDB.addTemperatureToLocalDB(tempEntry);
                    }

                    // This horse is known from this scan so lets sync its scan data etc
                    scanDB.syncScans(null);
                }
            }
        } else {
            Log.i(TAG, "Received Scan " + microchip);

            // The sound plays before the duplicate check, so a repeat read that is then dropped
            // still beeps; playback failures are only logged.
            if (userDetails.isSoundOn()) {
                try {
                    playSound(this);
                } catch (Exception err) {
                    Log.e(TAG, "Sound failure");
                }
            }

            // A visible edit screen takes the scan itself and skips the duplicate check and the
            // lookup below.
            EditHorseDetailsFragment editHorseDetailsFragment = (EditHorseDetailsFragment) getSupportFragmentManager().findFragmentByTag("EDIT_HORSE_DETAILS");

            if (editHorseDetailsFragment != null && editHorseDetailsFragment.isVisible()) {
                editHorseDetailsFragment.didReceiveScan(scan);
            } else {
                Long now = System.currentTimeMillis();
                // The same chip, compared ignoring case, within THIRTY_SECONDS of the last
                // accepted read is ignored; any other read becomes the new reference time and
                // chip.
                if (lastMicrochip != null && microchip.compareToIgnoreCase(lastMicrochip) == 0 &&
                        now - lastScanReceived < THIRTY_SECONDS) {
                    return;
                }
                lastScanReceived = now;
                lastMicrochip = microchip;

                // The status button shows that a microchip was read before any lookup starts.
                updateStatus(ConnectionStatus.READ_MICROCHIP);

                // When a horse is found its stored microchip is used from here on, which can
                // differ from the scanned text; createScan receives both the resolved number and
                // the raw scanned one.
                Horse horse = horseDB.getSearchableHorse(microchip);
                this.microchip = (horse != null) ? horse.getMicrochip() : microchip;

                // A horse on a different farm that the user also belongs to is not opened; the
                // alert asks the user to switch farms and scan again.
                if ((horse != null) && (horse.getFarm().compareToIgnoreCase(userDetails.getFarmCode()) != 0) &&
                        userDetails.isMemberOfFarm(horse.getFarm())) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.equitrace)
                            .setMessage(String.format(getString(R.string.horse_belongs_to_farm_change_farms_rescan), horse.getFarm()))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.ok, null).show();
                    return;
                }

                ScannerManager scannerManager = ScannerManager.getInstance();
                Scan newScan = scannerManager.createScan(this.microchip, temperatureValueFromString(scan.getTemperature()), scan.getMicrochip());

                temperature = newScan.getTemperature();

                // If no horse found then look the microchip up on the server
                if (horse == null) {
                    // Limited accounts may not look up unknown horses; other users ask the horse
                    // store to check the server, with this activity as the delegate that later
                    // receives horseCheckFound, horseCheckNotFound or horseCheckAuthFail.
                    if (userDetails.isLimitedHorse()) {
                        final MainActivity activity = this;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(activity)
                                        .setTitle(R.string.unknown_horse)
                                        .setMessage(getString(R.string.scanned_unknown_horse_your_account_limited_defined_set_of_horses))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.ok, null).show();
                            }
                        });
                    } else {
                        horseDB.setHorseDBdelegate(this);
                        horseDB.checkForMicrochip(this.microchip);
                    }
                } else {
                    // Known horse: the temperature entry is stored before the scan, then both are
                    // synced without a delegate.
                    scanDB.initializeForFarm(userDetails, null, false);

                    if (temperature > 0.0) {
                        TempEntry tempEntry = scannerManager.createTempEntry(this.microchip, temperature, scan.getMicrochip());
                        scanDB.addTemperatureToLocalDB(tempEntry);
                    }

                    scanDB.addNewScanToLocalDB(this, newScan);

                    scanDB.syncScans(null);

                    // popBackStack is asynchronous, so this queues one pop per entry; the details
                    // fragment pushed next lands on an emptied stack once they run.
                    int fragmentCount = getSupportFragmentManager().getBackStackEntryCount();
                    while (fragmentCount > 0) {
                        getSupportFragmentManager().popBackStack();
                        fragmentCount--;
                    }

                    horseDetailsFragment = new HorseDetailsFragment();
                    horseDetailsFragment.setScanService(scanService);
                    horseDetailsFragment.setMicrochip(this.microchip);
                    horseDetailsFragment.setMicrochipScanned(lastMicrochip);
                    horseDetailsFragment.setTemperature(newScan.getTemperature());

                    replaceFragmentWithAnimation(horseDetailsFragment, "HORSE_DETAILS", "enter_from_right");
                }
            }
        }
    }

    /**
     * Replaces the content area with the fragment under tag and adds the transaction to the back
     * stack under backStackTag. The slide animations are fixed: enter from right and exit to left
     * forward, enter from left and exit to right on pop, whatever string backStackTag holds.
     */
    public void replaceFragmentWithAnimation(Fragment fragment, String tag, String backStackTag) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                R.anim.enter_from_left, R.anim.exit_to_right);

        fragmentTransaction.replace(R.id.mainContentFragment, fragment, tag);
        fragmentTransaction.addToBackStack(backStackTag);
        fragmentTransaction.commit();
    }

    /**
     * An edit screen with unsaved changes asks before leaving; in every other case back behaves
     * normally.
     */
    @Override
    public void onBackPressed() {
        EditHorseDetailsFragment editHorseDetailsFragment = (EditHorseDetailsFragment) getSupportFragmentManager().findFragmentByTag("EDIT_HORSE_DETAILS");
        if (editHorseDetailsFragment != null && editHorseDetailsFragment.isVisible() && editHorseDetailsFragment.isEdited()) {
            editHorseDetailsFragment.showLoseChangesAlert();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Parses a two-part Celsius/Fahrenheit reading. The Celsius part gives the result; the
     * Fahrenheit part replaces it, converted to Celsius, unless the user's units are Celsius. A
     * unit sign at index 0, with no number before it, is skipped, and any split other than two
     * parts gives 0.0. Example: 38.0°C and 100.4°F give 38.0 for a Celsius user and (100.4 − 32) ×
     * 5 ÷ 9 = 38.0 for others.
     */
    private double temperatureForLocale(String[] split) {
        if (split.length != 2) return 0.0;

        double result = 0.0;
        if (split[0].indexOf("°C") > 0) {
            result = Double.parseDouble(split[0].substring(0, split[0].indexOf("°C")).trim());
        }
        if (split[1].indexOf("°F") > 0) {
            double faherenheit = Double.parseDouble(split[1].substring(0, split[1].indexOf("°F")).trim());

            if (userDetails.getTempUnits() != TempEntry.TempUnits.CELSIUS) {
                // The value we received was Fahrenheit so lets convert it to Celsius
                result = convertFromFahrenheit(faherenheit);
            }
        }

        return result;
    }

    /**
     * Turns the scanner's temperature text into Celsius, or 0.0 when nothing usable is found. A
     * slash means two readings, handled by temperatureForLocale. Otherwise a °C suffix is read as
     * Celsius, a °F suffix is converted, and a bare number made of digits and dots is taken as
     * Fahrenheit above 80. Examples: 38.5°C gives 38.5; 101.3°F gives 38.5; 37.2 stays 37.2; 101.3
     * gives 38.5; an empty string gives 0.0.
     */
    private double temperatureValueFromString(String temperature) {
        String[] split = temperature.split("/");

        if (split.length == 2) {
            double result = temperatureForLocale(split);

            Log.i(TAG, String.format(Locale.ENGLISH, "Locale Temp to convert[%s]->%f",temperature,result));

            return result;
        }

        double result = 0.0;

        // indexOf greater than 0 requires at least one character before the unit sign, so text
        // starting with the sign counts as unitless.
        boolean isCelsius = temperature.indexOf("°C") > 0;
        boolean isFahrenheit = temperature.indexOf("°F") > 0;

        if (isCelsius) {
            result = Double.parseDouble(temperature.substring(0, temperature.indexOf("°C")));
        } else if (isFahrenheit) {
            double faherenheit = Double.parseDouble(temperature.substring(0, temperature.indexOf("°F")));

            // The value we received was Fahrenheit so lets convert it to Celsius
            result = convertFromFahrenheit(faherenheit);
        } else {
            // There are no units with the reading so we should establish Celsius or Fahrenheit by the value
            if (temperature.length() > 0 && temperature.matches("[0-9.]*")) {
                result = Double.parseDouble(temperature);

                if (result > 80) {
                    // Values above 80 are taken as Fahrenheit
                    result = convertFromFahrenheit(result);
                }
            }
        }
        Log.i(TAG, String.format(Locale.ENGLISH, "Temp to convert[%s]->%f",temperature,result));
        return result;
    }

    /**
     * Called by the HALO Scanner Service library to notify that the connection failed
     */
    public void notifyConnectFailure() {
        Log.i(TAG, "Failed to connect ");
    }

    /**
     * Called by the HALO Scanner Service library to notify that the HALO device was not found
     */
    public void notifyDeviceNotFound() {
        // Shown at most once per created activity, and never while paused; the status button
        // changes to CONNECT even when the alert is later skipped.
        if (!leScanStopped && !activityPaused) {
            leScanStopped = true;

            updateStatus(ConnectionStatus.CONNECT);

            try {
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
                dlgAlert.setMessage(R.string.failed_connect_ble_scanner);
                dlgAlert.setCancelable(true);
                dlgAlert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alertDialog = dlgAlert.create();
                // The dialog window type is set explicitly; BadTokenException, thrown when the
                // activity's window is no longer valid, is caught and logged instead of
                // propagating to the scanner service.
                alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
                alertDialog.show();
            } catch (WindowManager.BadTokenException exception) {
                Log.i(TAG, "BadTokenException");
            }
        }
    }

    /**
     * Called from ScanService to inform that a previously connected device has disconnected
     */
    public void notifyDeviceDisconnected() {
        // The status changes to trying-to-connect at once; the reconnect to the saved scanner only
        // runs while the activity is visible, and onResume starts it otherwise.
        updateStatus(ConnectionStatus.TRYING_TO_CONNECT);

        if (!activityPaused)
            startHaloScanner(true, false);
    }

    public void importDocumentPressed(View button)
    {
        Intent intent = new Intent(this, ImportDocumentActivity.class);
        startActivity(intent);
    }

    /**
     * Event handler function for pressing the Create Demo Scan button
     */
    public void demoScanPressed(View button)
    {
        // For real users this button disconnects and reopens the scanner chooser without an
        // automatic reconnect. Demo users get a simulated read from ScannerManager, stored with
        // addToLocalDB and a 0 argument and synced, then the details screen for a known horse or
        // the edit screen for an unknown chip, both given the reading's temperature.
        if (!userDetails.isDemoUser()) {
            closeScanner();

            startHaloScanner(false, true);
        } else {
            ScannerManager scannerManager = ScannerManager.getInstance();
            Scan newScan = scannerManager.readScanner();

            // Look up the scanned horse
            Horse horse = horseDB.getHorse(newScan.getMicrochip());

            ScanDB scanDB = ScanDB.getInstance();

            // Add this scan to the scan database
            scanDB.initializeForFarm(userDetails, null, false);
            scanDB.addToLocalDB(this, newScan, 0);
            scanDB.syncScans(null);

            if (horse != null) {
                notesDB.initializeForFarm(userDetails, Arrays.asList(new Horse[]{horse}), null);
                notesDB.initializeForHorse(horse.getMicrochip());

                Intent intent = new Intent(this, HorseDetailsActivity.class);
                intent.putExtra("microchip", horse.getMicrochip());
                intent.putExtra("temperature", newScan.getTemperature());
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, EditHorseDetailsActivity.class);
                intent.putExtra("microchip", newScan.getMicrochip());
                intent.putExtra("temperature", newScan.getTemperature());
                startActivity(intent);
            }
        }
    }

    /**
     * Event handler function for pressing the Sound button. Note the value is inverted since
     * a push can mean the sound will be turned ON or OFF
     */
    public void soundToggled(View button)
    {
        Button soundBtn = (Button) button;
        if (userDetails.isSoundOn())
        {
            soundBtn.setText(R.string.soundOff);
            soundBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.soundoff), null);
            userDetails.setSoundOn(false);
        } else {
            soundBtn.setText(R.string.soundOn);
            soundBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.soundon), null);
            userDetails.setSoundOn(true);
        }
        // Saved at once; didReceiveScan reads the setting on the next scan.
        userDetails.saveData();
    }

    public void notificationsPressed(View button)
    {
        Intent intent = new Intent(this, NotificationsListActivity.class);
        startActivity(intent);
    }

    public void findHorsePressed(View button) {
        Intent intent = new Intent(this, HorseListActivity.class);
        startActivity(intent);
    }

    public void reviewHisaTreatmentsPressed(View button) {
        Intent intent = new Intent(this, HisaRecordsToSendActivity.class);
        startActivity(intent);

    }

    /**
     * Returns the compatible paired device whose name equals the saved SCANNER_NAME ignoring case,
     * the first in list order if several match; null when nothing was saved or that scanner is not
     * paired now.
     */
    public BluetoothScanner getPreviousBluetoothScanner(List<BluetoothScanner> compatibleDevices)
    {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        String scannerName = settings.getString(SCANNER_NAME, null);
        if (scannerName == null) return null;

        for (BluetoothScanner device : compatibleDevices) {
            if (scannerName.compareToIgnoreCase(device.getName()) == 0) {
                return device;
            }
        }

        return null;
    }

    /**
     * The farm memberships are copied into an ArrayList for the Intent extra; the result handler
     * validates the user against whichever farm is selected on return.
     */
    public void changeFarmPressed(View button) {
        Intent changeFarmIntent = new Intent(this, ChangeFarmActivity.class);

        ArrayList<String> list = new ArrayList<>();
        list.addAll(userDetails.farmMembership());
        changeFarmIntent.putExtra("farmList", list);
        userSettingsChangeFarmResultLauncher.launch(changeFarmIntent);
    }

    /**
     * Demo users: the button is disabled, the user and the horse, scan and notes stores are reset,
     * the first-run and demo flags cleared, and the intro runs again. Real users go to the config
     * menu with back enabled, and a DELETE_USER result from it restarts setup.
     */
    public void setupPressed(View button) {
        if (userDetails.isDemoUser()) {
            button.setEnabled(false);
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            userDetails.reset(this, settings);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(FIRST_RUN_DONE, false);
            editor.putBoolean(DEMO_MODE, false);
            ((Button) findViewById(R.id.Setup)).setText(R.string.setup);
            editor.apply();

            horseDB.resetDatabase();
            scanDB.resetDatabase();
            notesDB.resetDatabase();

            Intent intent = new Intent(this, IntroActivity.class);
            introCompleteResultLauncher.launch(intent);
        } else {
            Intent intent = new Intent(this, ConfigMenuActivity.class);
            intent.putExtra(DISABLE_BACK_BUTTON, false);
            userSetupChangeFarmResultLauncher.launch(intent);
        }
    }

    public void viewDataPressed(View button)
    {
        Intent intent = new Intent(this, ViewDataActivity.class);
        startActivity(intent);
    }

    public void treatmentsToGivePressed(View button)
    {
        Intent intent = new Intent(this, TreatmentsListActivity.class);
        startActivity(intent);
    }

    public void mareManagementPressed(View button) {
        Intent intent = new Intent(this, MareManagementActivity.class);
        startActivity(intent);
    }

    public void proceduresPressed(View button) {
        Intent intent = new Intent(this, ChooseProcedureActivity.class);
        startActivity(intent);
    }

    public void vaccinesPressed(View button) {
        Intent intent = new Intent(this, ChooseMedicationActivity.class);
        startActivity(intent);
    }

    public void contactSupportPressed(View button) {
        // Open Intercom support chat
        Intercom.client().present();
    }

    /**
     * Export is refused in demo mode with a plain alert; real users open the export screen.
     */
    public void exportDataPressed(View button)
    {
        if (userDetails.isDemoUser()) {
            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
            dlgAlert.setMessage(R.string.cannot_export_demo_mode);
            dlgAlert.setCancelable(true);
            dlgAlert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alertDialog = dlgAlert.create();
            alertDialog.show();
        } else {
            Intent intent = new Intent(this, ExportDataActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Posts the user's name, farm, password hash, device id, create flag and task to the server,
     * plus the push token when one is known. It does nothing for a single owner who is neither on
     * cloud nor free trial and has no verified subscription, or while a request is still running.
     * handleResponse clears connectionInProgress in its finally, and showNoConnectionAlert clears
     * it after an I/O failure.
     */
    public void validateFarmUser(boolean create, String task)
    {
        if ((userDetails.isOwner() && !userDetails.isCloud() && !userDetails.isFreeTrial()) &&
            !userDetails.isSubscriptionVerified()) return;

        if (connectionInProgress) return;

        connectionInProgress = true;

        // nextInt(100000000) returns 0 to 99,999,999; adding 10,000,000 puts the nonce between
        // 10,000,000 and 109,999,999, so it always has eight or nine digits.
        Random rand = new SecureRandom();
        int nonce = rand.nextInt(100000000) + 10000000;

        String uniqueID = SyncDB.getDeviceId(PreferenceManager.getDefaultSharedPreferences(this));

        // The chipIdCheck task is sent with farm 0 instead of the user's farm code.
        String farmCode = (task.equalsIgnoreCase("chipIdCheck")) ? "0" : userDetails.getFarmCode();

        StringBuilder postData = new StringBuilder("nonce=" + nonce + "&name=" + userDetails.getName() +
                "&farm=" + farmCode + "&password=" + userDetails.getPasswordHash() + "&device=" +
                uniqueID + "&create=" + create + "&task=" + task);

        // Firebase is initialised before the token is read; a non-empty token is added to the form
        // with android=1 and also registered with Intercom for push messages.
        FirebaseApp.initializeApp(this);
        String push_id = UserDetails.getInstance().getFirebaseToken();
        if (push_id != null && push_id.length() > 0) {
            postData.append(String.format("&pushToken=%s&android=1", push_id));
            IntercomPushClient intercomPushClient = new IntercomPushClient();
            intercomPushClient.sendTokenToIntercom(getApplication(), push_id);
        }

        // Previous requests are dropped, so the coming reply alone defines the pending
        // authorization list.
        if (authorizationRequests != null) authorizationRequests.clear();

        Log.i(TAG, "About to launch PostTask");
        postTask = new PostTask();
        postTask.execute(new String[]{ postData.toString() });
    }

    private PostTask postTask;
    private boolean connectionInProgress;

    /**
     * Adopts the server's spelling of the farm code when it matches the local code except for
     * case; a different farm is left alone. Example: local greenacre and returned GreenAcre update
     * the stored code to GreenAcre.
     */
    private void adjustFarmCode(JSONObject jsonResponse) throws JSONException {
        if (jsonResponse.has(FARM)) {
            String returnedFarm = jsonResponse.getString(FARM);

            if (returnedFarm != null && returnedFarm.compareToIgnoreCase(this.userDetails.getFarmCode()) == 0) {
                if (returnedFarm.compareTo(this.userDetails.getFarmCode()) != 0) {
                    this.userDetails.setFarmCode(returnedFarm);
                }
            }
        }
    }

    /**
     * True when more than 600 seconds have passed since the AuthAlert time, read in epoch seconds
     * from the EquiTrace preferences; with no stored time the difference is the whole epoch, so it
     * is true.
     */
    private boolean shouldAlertOnAuthFail(Context context) {
        long now = System.currentTimeMillis() / 1000;
        long lastAlertTS = context.getSharedPreferences("EquiTrace", Context.MODE_PRIVATE).getLong("AuthAlert", 0);
        if (now - lastAlertTS > 600) return true;
        return false;
    }

    /**
     * Static task that POSTs one form body to farm.php with a signature of that body in the query
     * string. The reply is not returned through onPostExecute: doInBackground passes it straight
     * to the activity's handleResponse on this background thread, and an I/O failure closes the
     * progress dialog and shows the connection alert.
     */
    private static class PostTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... data) {
            String response = null;
            HttpURLConnection urlConnection = null;
            try {
                Log.i(TAG, "Starting PostTask for MainActivity");

                // The signature is derived from the same string that is written below as the
                // request body.
                String sig = SyncDB.getSignature(data[0]);
                String https_url = Globals.SERVER_URL + "farm.php?signature=" + sig;
                URL url = new URL(https_url);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());

                Log.i(TAG, "Connection open");

                wr.write(data[0]);
                wr.flush();
                wr.close();

                InputStreamReader is = new InputStreamReader(urlConnection.getInputStream());
                BufferedReader bufferReader = new BufferedReader(is);
                StringBuilder stringBuilder = new StringBuilder();

                String line = "";
                // Each line is joined back with a newline, so the text handed on ends with one;
                // the JSON parser ignores that trailing whitespace.
                while ((line = bufferReader.readLine()) != null) {
                    stringBuilder.append(line + "\n");
                }
                response = stringBuilder.toString();
                Log.i(TAG, "Response " + response);

                MainActivity.getInstance().handleResponse(response);

                is.close();
                bufferReader.close();
            } catch (IOException e) {
                MainActivity.getInstance().cancelProgressDialog();
                MainActivity.getInstance().showNoConnectionAlert();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return response;
        }
    }

    /**
     * Applies one server reply. A missing auth or farm key makes getString throw, and the catch
     * logs it and closes the dialog. The auth value picks the branch, and several branches return
     * early; because those returns run inside the try, the authorization-request check after it is
     * skipped for them. The finally clears connectionInProgress in every case.
     */
    private void handleResponse(String response) {
        String product = "";

        try {
            JSONObject jsonResponse = new JSONObject(response);

            Log.i("Equitrace", "Received response " + response);

            String authResponseString = jsonResponse.getString(AUTH);

            if (authResponseString == null) {
                Log.i(TAG, "No Auth tag in response - abort");
                cancelProgressDialog();
                return;
            } else if (authResponseString.compareToIgnoreCase("NotSubscribed") == 0) {
                // NotSubscribed opens the cloud intro screen and stops handling this reply.
                Intent intent = new Intent(this, CloudIntroActivity.class);
                cloudSubscriptionResultLauncher.launch(intent);
                return;
            } else if (authResponseString.compareToIgnoreCase("InvalidUser") == 0) {
                // InvalidUser: the dialog closes and, at most once per the ten-minute window in
                // shouldAlertOnAuthFail, an alert leads back to setup to enter the password again.
                // The try inside the Runnable covers the activity finishing before it runs.
                cancelProgressDialog();
                if (shouldAlertOnAuthFail(this)) {
                    final MainActivity activity = this;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!isFinishing()) {
                                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
                                    dlgAlert.setMessage(R.string.unable_to_auth_user_reenter_password);
                                    dlgAlert.setCancelable(true);
                                    dlgAlert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            Intent setupIntent = new Intent(activity, EditUserDetailsActivity.class);
                                            setupIntent.putExtra(DISABLE_BACK_BUTTON, true);
                                            userSetupChangeFarmResultLauncher.launch(setupIntent);
                                        }
                                    });

                                    AlertDialog alertDialog = dlgAlert.create();
                                    alertDialog.show();
                                }
                            } catch (Exception error) {
                                // Always need to catch as we may have finished the activity
                                // between the time of the call and the thread starting to run
                            }
                        }
                    });
                }

                return;
            } else {
                // Any other status is first checked against the current farm; a reply naming a
                // different farm is dropped after closing the dialog.
                String farm = jsonResponse.getString(FARM);

                if (farm != null && farm.compareToIgnoreCase(userDetails.getFarmCode()) != 0) {
                    cancelProgressDialog();
                    return;
                }
            }

            String horselist = "";

            try {
                horselist = jsonResponse.getString(HORSE_LIST);
            } catch (Exception e) {
                Log.e("MainActivity", "ERROR: Unable to parse horselist value from server response");
            }

            // setHorseList returns true when the list changed, and the horse sync timestamp is
            // then reset to 0.
            if (this.userDetails.setHorseList(horselist)) {
                HorseDB.getInstance().updateLastSyncTs(0);
            }

            // Divisions are stored only when they differ ignoring case; a reply without the key
            // clears them to an empty string.
            if (jsonResponse.has("divisions")) {
                String divisions = jsonResponse.getString("divisions");

                if (!this.userDetails.getUserDivisionsStr().equalsIgnoreCase(divisions)) {
                    this.userDetails.setUserDivisions(divisions);
                }
            } else {
                // User has no divisions
                this.userDetails.setUserDivisions("");
            }

            // USER holds the numeric user type as a string; it is parsed and saved with the other
            // fields so far.
            String userType = jsonResponse.getString(USER);
            int userTypeInt = Integer.parseInt(userType);
            this.userDetails.setUserType(userTypeInt);
            this.userDetails.saveData();

            // An empty or absent email clears the stored one and, when no temporary email is
            // pending, calls showEmailPopup, which only shows when the reminder is due.
            if (jsonResponse.has("email") && !jsonResponse.getString("email").isEmpty()) {
                this.userDetails.setEmail(jsonResponse.getString("email"));
            } else {
                this.userDetails.setEmail("");

                if (this.userDetails.getTempEmail().isEmpty()) {
                    // Show the email reminder popup
                    showEmailPopup();
                }
            }

            // Both version fields must be present; checkVersion forces an update below minV and
            // suggests one below curV.
            if (jsonResponse.has("minV") && jsonResponse.has("curV")) {
                checkVersion(jsonResponse.getString("minV"), jsonResponse.getString("curV"));
            }

            // NotSubscribed handling: an owner stops here; a non-owner becomes owner with an
            // unverified subscription, horses are synced and the transfer is announced, with
            // wording chosen by trial state.
            if (authResponseString.compareToIgnoreCase("NotSubscribed") == 0) {
                adjustFarmCode(jsonResponse);
                if (this.userDetails.isOwner()) {
                    cancelProgressDialog();
                    return;
                } else {
                    // Ownership of the data has only transferred to this user
                    Log.i(TAG, "Change of owner to me");
                    this.userDetails.setOwner(true);
                    this.userDetails.setSubscriptionVerified(false);
                    this.userDetails.saveData();
                    this.horseDB.syncHorses(this);

                    final MainActivity activity = this;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            if (userDetails.isFreeTrial() || userDetails.isFreeTrialGrace()) {
                                builder.setMessage(String.format(Locale.getDefault(), getString(R.string.ownership_of_data_transferred_to_you_no_action), userDetails.getFarmCode()));
                            } else {
                                builder.setMessage(Html.fromHtml(String.format(Locale.getDefault(), getString(R.string.ownership_of_data_transferred_to_you_need_subscribe), userDetails.getFarmCode())));
                            }
                            builder.setCancelable(true);
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    });
                }
            } else if (authResponseString.compareToIgnoreCase("Removed") == 0) {
                // Removed from the farm: the user is deauthorised, the horse, scan, notes and
                // weight stores are wiped, paid options are hidden and Intercom is logged out
                // before the alert.
                this.userDetails.setAuthorized(false);
                this.userDetails.saveData();
                this.horseDB.resetDatabase();
                scanDB.resetDatabase();
                notesDB.resetDatabase();
                weightDB.resetDatabase();
                mainFragment.showPaidOptions(false);

                IntercomUtils.logout();
                cancelProgressDialog();

                final MainActivity activity = this;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
                        dlgAlert.setMessage(R.string.farm_owner_removed_user);
                        dlgAlert.setCancelable(true);
                        dlgAlert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog alertDialog = dlgAlert.create();
                        alertDialog.show();
                    }
                });
                return;
            } else if (authResponseString.compareToIgnoreCase("OkUser") == 0) {
                //  Valid User
                adjustFarmCode(jsonResponse);

                // OkUser: premium is true for any value except 0, and the farm mode, title and
                // buttons follow it. MAX sets the horse limit for this farm.
                if (jsonResponse.has(PREMIUM)) {
                    boolean this_is_premium = (Integer.parseInt(jsonResponse.getString(PREMIUM)) == 0) ? false : true;

                    this.userDetails.setPremium(this_is_premium);
                    this.userDetails.updateFarmMode(this.userDetails.getFarmCode(), this.userDetails.getMode());

                    mainFragment.updateTitleAndButtonsFromMode(this.userDetails);
                }

                if (jsonResponse.has(MAX)) {
                    Long max_this_horses = jsonResponse.getLong(MAX);
                    horseDB.setMaxHorses(this.userDetails.getFarmCode(), max_this_horses);
                }

                // A user still flagged as owner loses the flag; otherwise an unauthorised user
                // becomes authorised. After saving, every store is initialised and synced for the
                // farm, with the horse sync reporting to this activity.
                if (this.userDetails.isOwner()) {
                    this.userDetails.setOwner(false);
                } else if (!this.userDetails.isAuthorized()) {
                    this.userDetails.setAuthorized(true);
                }

                this.userDetails.saveData();

                mainFragment.showPaidOptions(true);

                this.horseDB.syncHorses(this);
                documentDB.initializeForFarm(userDetails.getFarmCode(), userDetails, true);
                documentDB.silentlyUploadLocalDocuments();
                horseDrugDB.initializeForFarm(userDetails.getFarmCode());
                horseDrugDB.syncRecords(this);
                weightDB.initializeForFarm(userDetails, this, true);
                hfmDB.initializeForFarm(userDetails, true);
                RecencyDB.getInstance().initializeForFarm(userDetails);
                trainerOwnersDB.initializeForFarm(userDetails);
                reproDB.syncRecords();
                TermsDB.getInstance().initialiseForFarm(userDetails.getFarmCode(), userDetails,true);
                drugsDB.checkForDatabaseUpdate(this);
                procedureDB.initializeForFarm(userDetails.getFarmCode(), userDetails, this, true);

            } else if (authResponseString.compareToIgnoreCase("CreatedAsOwner") == 0) {
                // CreatedAsOwner: a new farm; the user becomes an authorised owner on a free trial
                // and paid options are shown.
                this.userDetails.setAuthorized(true);
                this.userDetails.setOwner(true);
                this.userDetails.setFreeTrial();
                this.userDetails.saveData();

                mainFragment.showPaidOptions(true);
            } else if (authResponseString.compareToIgnoreCase("OkOwner") == 0) {

                // A user verified successully and whether premium or not
                adjustFarmCode(jsonResponse);

                // OkOwner: a successful owner check clears a pending expiry strike, so a later
                // SubscriptionExpiredOwner reply starts the count again.
                SharedPreferences settings = getPreferences(MODE_PRIVATE);
                boolean expired = settings.getBoolean(SUBSCRIPTION_EXPIRED, false);
                if (expired) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean(SUBSCRIPTION_EXPIRED, false);
                    editor.apply();
                }

                // updated collects changes so userDetails is saved once at the end, and only when
                // a field actually changed.
                boolean updated = false;
                if (jsonResponse.has(PREMIUM)) {
                    boolean this_is_premium = (Integer.parseInt(jsonResponse.getString(PREMIUM)) == 0) ? false : true;

                    this.userDetails.setPremium(this_is_premium);
                    this.userDetails.updateFarmMode(this.userDetails.getFarmCode(), this.userDetails.getMode());
                    mainFragment.updateTitleAndButtonsFromMode(this.userDetails);

                    updated = true;
                }

                if (jsonResponse.has(PRODUCT)) {
                    this.userDetails.setPurchaseSku(jsonResponse.getString(PRODUCT));
                    updated = true;
                }

                if (!this.userDetails.isSubscriptionVerified()) {
                    this.userDetails.setSubscriptionVerified(true);
                    updated = true;
                }

                if (jsonResponse.has(MAX)) {
                    Long max_this_horses = jsonResponse.getLong(MAX);
                    horseDB.setMaxHorses(this.userDetails.getFarmCode(), max_this_horses);
                }

                mainFragment.showPaidOptions(true);

                // When the reply's farm is the current one and the user was not owner, ownership
                // has moved to this user and a message is shown, its wording chosen by trial
                // state.
                if (jsonResponse.has(FARM)) {
                    String ownerFarm = jsonResponse.getString(FARM);

                    if (this.userDetails.getFarmCode().equalsIgnoreCase(ownerFarm) && !this.userDetails.isOwner()) {
                        Log.i(TAG, "Change of owner to me");
                        // Ownership of the data has only transferred to this user
                        this.userDetails.setOwner(true);
                        this.userDetails.saveData();
                        final MainActivity activity = this;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                if (userDetails.isFreeTrial() || userDetails.isFreeTrialGrace()) {
                                    builder.setMessage(String.format(Locale.getDefault(), getString(R.string.ownership_of_data_transferred_to_you_no_action), userDetails.getFarmCode()));
                                } else {
                                    builder.setMessage(Html.fromHtml(String.format(Locale.ENGLISH, getString(R.string.ownership_of_data_transferred_to_you_need_subscribe), userDetails.getFarmCode())));
                                }

                                builder.setCancelable(true);
                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                            }
                        });
                        updated = true;
                    }
                }

                if (!this.userDetails.isAuthorized()) {
                    this.userDetails.setAuthorized(true);
                    updated = true;
                }

                if (updated) {
                    this.userDetails.saveData();
                }

                this.horseDB.syncHorses(this);
                documentDB.initializeForFarm(userDetails.getFarmCode(), userDetails, true);
                documentDB.silentlyUploadLocalDocuments();
                horseDrugDB.initializeForFarm(userDetails.getFarmCode());
                horseDrugDB.syncRecords(this);
                weightDB.initializeForFarm(userDetails, this, true);
                hfmDB.initializeForFarm(userDetails, true);
                RecencyDB.getInstance().initializeForFarm(userDetails);
                trainerOwnersDB.initializeForFarm(userDetails);
                reproDB.syncRecords();
                TermsDB.getInstance().initialiseForFarm(userDetails.getFarmCode(), userDetails,true);
                drugsDB.checkForDatabaseUpdate(this);
                procedureDB.initializeForFarm(userDetails.getFarmCode(), userDetails, this, true);

            } else if (authResponseString.compareToIgnoreCase("AwaitingOwner") == 0) {
                // AwaitingOwner: the user is neither authorised nor owner; nothing is synced and
                // the dialog closes.
                this.userDetails.setAuthorized(false);
                this.userDetails.setOwner(false);
                this.userDetails.saveData();

                cancelProgressDialog();
                return;
            } else if (authResponseString.compareToIgnoreCase("SubscriptionExpiredUser") == 0) {
                // SubscriptionExpiredUser: paid options are hidden, and OK sends the
                // NotifyOwnerSubscriptionExpired task through validateFarmUser; by the time it is
                // tapped the finally has cleared connectionInProgress, so the request is not
                // blocked.
                cancelProgressDialog();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mainFragment.showPaidOptions(false);
                        new AlertDialog.Builder(MainActivity.getInstance())
                                .setTitle(R.string.farm_subscription_expired)
                                .setMessage(R.string.press_ok_send_alert_data_owner)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                                validateFarmUser(false, "NotifyOwnerSubscriptionExpired");
                                            }
                                        })
                                .setNegativeButton(android.R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        }).show();
                    }
                });

                return;
            } else if (authResponseString.compareToIgnoreCase("SubscriptionExpiredOwner") == 0) {
                // SubscriptionExpiredOwner takes two replies to show anything: the first only
                // stores SUBSCRIPTION_EXPIRED, a second while it is set hides paid options and
                // offers the resubscribe screen. The subscription is invalidated both times, and
                // an OkOwner in between clears the flag. Example: expired then expired shows the
                // dialog; expired, OkOwner, expired shows nothing yet.
                SharedPreferences settings = getPreferences(MODE_PRIVATE);
                Boolean expired = settings.getBoolean(SUBSCRIPTION_EXPIRED, false);

                this.userDetails.invalidateSubscription();

                cancelProgressDialog();

                final MainActivity activity = this;
                if (expired) {
                    mainFragment.showPaidOptions(false);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            new AlertDialog.Builder(MainActivity.getInstance())
                                    .setTitle(R.string.farm_subscription_expired)
                                    .setMessage(R.string.press_ok_resubscribe)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                    Intent intent = new Intent(activity, CloudSubscriptionActivity.class);
                                                    intent.putExtra("Fragment", "cloud");
                                                    cloudSubscriptionResultLauncher.launch(intent);
                                                    doSubscriptionExpired = true;
                                                }
                                            })
                                    .setNegativeButton(android.R.string.no,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                }
                                            }).show();

                        }
                    });
                } else {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean(SUBSCRIPTION_EXPIRED, true);
                    editor.apply();
                }
            } else if (authResponseString.compareToIgnoreCase("OwnerFreeTrialExpired") == 0) {
                // OwnerFreeTrialExpired: usercount is 0 when absent. With a verified subscription
                // only the restore-purchases dialog is shown. Otherwise farms with more than one
                // user are sent to the subscription screen and single-user farms to the cloud
                // intro; declining either offers a grace period to download data or the purchase
                // options again.
                int usercount = 0;
                try {
                    usercount = jsonResponse.getInt("usercount");
                } catch (JSONException e) {
                    usercount = 0;
                }

                if (this.userDetails.isSubscriptionVerified()) {
                    final MainActivity self = this;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mainFragment.showPaidOptions(false);
                            new AlertDialog.Builder(MainActivity.getInstance())
                                    .setTitle(R.string.end_of_free_trial)
                                    .setMessage(R.string.previous_sub_upgraded_restore_purchases)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                    dialog.cancel();
                                                    Intent intent = new Intent(self, CloudSubscriptionActivity.class);
                                                    cloudSubscriptionResultLauncher.launch(intent);
                                                    doSubscriptionExpired = true;
                                                }
                                            })
                                    .show();
                        }
                    });
                } else if (usercount > 1) {
                    final MainActivity self = this;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mainFragment.showPaidOptions(false);
                            new AlertDialog.Builder(MainActivity.getInstance())
                                    .setTitle(R.string.free_trial_now_ended)
                                    .setMessage(Html.fromHtml(getString(R.string.tap_ok_learn_about_subscriptions)))
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                    dialog.cancel();
                                                    Intent intent = new Intent(self, CloudSubscriptionActivity.class);
                                                    cloudSubscriptionResultLauncher.launch(intent);
                                                    doSubscriptionExpired = true;
                                                }
                                            })
                                    .setNegativeButton(android.R.string.cancel,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                    new AlertDialog.Builder(MainActivity.getInstance())
                                                            .setTitle(R.string.free_trial_now_ended)
                                                            .setMessage(R.string.download_any_data_keep_within_hours)
                                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                                            .setPositiveButton(android.R.string.ok,
                                                                    new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog,
                                                                                            int which) {
                                                                            dialog.cancel();
                                                                            userDetails.startFreeTrialGracePeriod();
                                                                            self.setTitle(userDetails.titleFromMode());
                                                                        }
                                                                    })
                                                            .setNegativeButton(R.string.purchaseOptions,
                                                                    new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog,
                                                                                            int which) {
                                                                            Intent intent = new Intent(self, CloudSubscriptionActivity.class);
                                                                            cloudSubscriptionResultLauncher.launch(intent);
                                                                            doSubscriptionExpired = true;
                                                                            dialog.cancel();
                                                                        }
                                                                    }).show();
                                                    dialog.cancel();
                                                }
                                            })
                                    .show();
                        }
                    });
                } else {
                    final MainActivity self = this;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mainFragment.showPaidOptions(false);
                            new AlertDialog.Builder(MainActivity.getInstance())
                                    .setTitle(R.string.free_trial_now_ended)
                                    .setMessage(Html.fromHtml(getString(R.string.tap_ok_to_purchases_page)))
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                    dialog.cancel();
                                                    Intent intent = new Intent(self, CloudIntroActivity.class);
                                                    cloudSubscriptionResultLauncher.launch(intent);
                                                    doSubscriptionExpired = true;
                                                }
                                            })
                                    .setNegativeButton(android.R.string.no,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                    new AlertDialog.Builder(MainActivity.getInstance())
                                                            .setTitle(R.string.free_trial_now_ended)
                                                            .setMessage(R.string.download_any_data_keep_within_hours)
                                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                                            .setPositiveButton(android.R.string.ok,
                                                                    new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog,
                                                                                            int which) {
                                                                            dialog.cancel();
                                                                            userDetails.startFreeTrialGracePeriod();
                                                                            self.setTitle(userDetails.titleFromMode());
                                                                        }
                                                                    })
                                                            .setNegativeButton(R.string.purchaseOptions,
                                                                    new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog,
                                                                                            int which) {
                                                                            Intent intent = new Intent(self, CloudIntroActivity.class);
                                                                            cloudSubscriptionResultLauncher.launch(intent);
                                                                            doSubscriptionExpired = true;
                                                                            dialog.cancel();
                                                                        }
                                                                    }).show();
                                                    dialog.cancel();
                                                }
                                            })
                                    .show();
                        }
                    });
                }
            } else if (authResponseString.compareToIgnoreCase("UserFreeTrialExpired") == 0) {
                // UserFreeTrialExpired: paid options are hidden, and OK asks the server to notify
                // the owner with the NotifyOwnerFreeTrialExpired task.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mainFragment.showPaidOptions(false);
                        new AlertDialog.Builder(MainActivity.getInstance())
                                .setTitle(R.string.free_trial_now_ended)
                                .setMessage(Html.fromHtml(getString(R.string.press_ok_send_alert_owner_subscribe)))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                                validateFarmUser(false, "NotifyOwnerFreeTrialExpired");
                                            }
                                        })
                                .setNegativeButton(android.R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        })
                                .show();
                    }
                });
            } else if (authResponseString.compareToIgnoreCase("OkPro") == 0) {

                // OkPro: paid options are shown. Only the single-user pro product changes mode: a
                // cloud user is asked whether to switch to pro or subscribe, any other user is
                // switched at once. Both return before the requests check; a user already on pro
                // falls through to it.
                mainFragment.showPaidOptions(true);

                try {
                    product = jsonResponse.getString(PRODUCT);
                } catch (JSONException error) {
                    product = "";
                }

                if (product.compareToIgnoreCase("com.melromex.horseid.tempnotesscan") == 0) {
                    if (!this.userDetails.isPro()) {
                        if (userDetails.isCloud()) {
                            final MainActivity self = this;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new AlertDialog.Builder(MainActivity.getInstance())
                                            .setTitle(R.string.no_current_sub_found)
                                            .setMessage(R.string.no_current_subscription_switch_pro_single_user)
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setPositiveButton(android.R.string.yes,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog,
                                                                            int which) {
                                                            dialog.cancel();
                                                            userDetails.setPro();
                                                            self.setTitle(userDetails.titleFromMode());
                                                            userDetails.saveData();
                                                            showProModeActiveAlert();
                                                        }
                                                    })
                                            .setNegativeButton(android.R.string.cancel,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.cancel();
                                                            Intent intent = new Intent(self, CloudSubscriptionActivity.class);
                                                            cloudSubscriptionResultLauncher.launch(intent);
                                                            doSubscriptionExpired = true;
                                                        }
                                                    })
                                            .show();
                                }
                            });
                        } else {
                            this.userDetails.setPro();
                            this.userDetails.saveData();
                            runOnUiThread(() -> {
                                setTitle(this.userDetails.titleFromMode());
                                showProModeActiveAlert();
                            });
                        }
                        return;
                    }
                }
            }

            // Pending join requests become User entries keyed by userId, so a repeated id keeps
            // only its last entry.
            if (jsonResponse.has(REQUESTS)) {
                JSONArray jsonArray = jsonResponse.getJSONArray(REQUESTS);

                if (jsonArray != null) {
                    if (authorizationRequests == null) {
                        authorizationRequests = new HashMap<>();
                    }

                    for (int index = 0; index < jsonArray.length(); index++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(index);
                        String jsonName = jsonObject.getString("name");
                        String jsonUserId = jsonObject.getString("userId");
                        User user = new User(jsonName, jsonName, jsonUserId, 0, "");
                        authorizationRequests.put(jsonUserId, user);
                    }
                }
            }
        } catch (final JSONException e) {
            Log.e("MainActivity", "ERROR: Exception in handleResponse: " + e.getMessage());
            cancelProgressDialog();
        } finally {
            connectionInProgress = false;
        }

        // The manage-user screen opens only when requests are pending and more than THIRTY_SECONDS
        // have passed since it last closed. Example: closed at 100,000 ms, a reply at 125,000 ms
        // waits, one at 131,000 ms opens it.
        long currentTime = System.currentTimeMillis();

        if (authorizationRequests != null && (currentTime - authorizationsRequestsDoneTS) > THIRTY_SECONDS) {
            if (authorizationRequests.size() > 0) {
                Intent manageUserIntent = new Intent(this, ManageUserActivity.class);
                manageUserIntent.putExtra("task", AUTH_REQUEST);
                manageUserIntent.putExtra("authRequests", authorizationRequests);
                manageUserResultLauncher.launch(manageUserIntent);
            }
        }
    }

    /**
     * Runs on the UI thread. An owner with no horses on a new install and nothing searchable gets
     * demo horses, notes, repro checks and drug records. Then, if a limit exists and more than an
     * hour has passed since the last limit check, at most one message follows: over the limit; at
     * the limit; or one below it, the last two at most once per seven days. Example with a limit
     * of 20: 21 horses warns exceeded, 20 reached, 19 close.
     */
    private void checkHorseCount(final long myHorseCount, final long maxHorses) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Seconds, matching the stored alert times and the install timestamp.
                long now = System.currentTimeMillis() / 1000l;
                int searchableHorseCount = HorseDB.getInstance().getSearchableHorseArray().length;

                if (userDetails.isOwner()) {

                    if (myHorseCount == 0 && userDetails.isNewInstall(MainActivity.this) && searchableHorseCount == 0) {
                        // We don't have any horses so lets load the demo ones
                        horseDB.createOwnerDemoHorse(userDetails.getFarmCode());
                        notesDB.createOwnerDemoHorses(context);
                        reproDB.createDemoCheckData(userDetails.getFarmCode());
                        horseDrugDB.createDemoDrugsData(userDetails.getFarmCode());

                        // Set the install timestamp 20 minutes back
                        userDetails.setInstallTS(now - 1200);

                        new AlertDialog.Builder(MainActivity.getInstance())
                                .setTitle(R.string.welcome)
                                .setMessage(R.string.two_demo_horses_preloaded)
                                .setPositiveButton(android.R.string.ok,
                                        (dialog, which) -> dialog.cancel())
                                .show();

                    }
                }

                // The hourly stamp is set before deciding, so the hour restarts even when no
                // message ends up shown.
                if (maxHorses > 0 && now - horseDB.lastHorseLimitAlert() > 3600) {
                    horseDB.setLastHorseLimitAlert();

                    if (myHorseCount > maxHorses) {
                        new AlertDialog.Builder(MainActivity.getInstance())
                                .setTitle(R.string.subscription_limit_exceeded)
                                .setMessage(String.format(Locale.getDefault(), getString(R.string.more_horses_than_max_allowed), myHorseCount, maxHorses))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        })
                                .show();
                    } else if (myHorseCount > 0 && myHorseCount == maxHorses) {
                        if (horseDB.lastSubscriptionHorseWarningOver7Days()) {
                            horseDB.setLastHorseLimitWarning();

                            new AlertDialog.Builder(MainActivity.getInstance())
                                    .setTitle(R.string.subscription_limit_reached)
                                    .setMessage(String.format(Locale.getDefault(), getString(R.string.now_reached_maximum_number_horses), myHorseCount, maxHorses))
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                }
                                            })
                                    .show();
                        }
                    } else if (myHorseCount > 0 && myHorseCount == maxHorses - 1 && horseDB.lastSubscriptionHorseWarningOver7Days()) {
                        horseDB.setLastHorseLimitWarning();

                        new AlertDialog.Builder(MainActivity.getInstance())
                                .setTitle(R.string.subscription_limit_reached)
                                .setMessage(String.format(Locale.getDefault(), getString(R.string.close_to_the_number_of_horses), myHorseCount, maxHorses))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        })
                                .show();
                    }
                }
            }
        });
    }

    private void showProModeActiveAlert() {
        new AlertDialog.Builder(MainActivity.getInstance())
                .setTitle(R.string.equitracePro)
                .setMessage(R.string.equitrace_pro_mode_now_active)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                .show();
    }

    /**
     * End of the scan sync started by updateSuccesful: detaches this activity as scan delegate,
     * closes the progress UI, may start the scanner, and refreshes the last-sync label when the
     * home fragment is visible.
     */
    @Override
    public void scansUpdated() {
        scanDB.setDelegate(null);

        cancelProgressDialogAndStartScanner();

        if (mainFragment.isVisible()) {
            final MainActivity self = this;

            runOnUiThread(new Runnable() {
                public void run() {
                    mainFragment.updateLastSync(self);
                }
            });
        }
    }

    /**
     * A failed scan sync ends the same way, without the label update.
     */
    @Override
    public void scanUpdateFailed() {
        scanDB.setDelegate(null);
        cancelProgressDialogAndStartScanner();
    }

    /**
     * Horse sync callback. Cloud farms check the horse count and, within the limit, start the scan
     * sync and any due notes sync, then close the progress UI; scansUpdated follows later.
     * Otherwise free-trial users still sync scans and leave the progress UI to the scan callbacks,
     * while all others close the progress UI and spinner now.
     */
    @Override
    public void updateSuccesful(long maxHorses, long myHorseCount) {
        if (userDetails.isCloud()) {
            checkHorseCount(myHorseCount, maxHorses);
        }

        if (userDetails.isCloud() && horseDB.getNumberHorses() <= horseDB.getMaxHorses()) {
            scanDB.initializeForFarm(userDetails, this, true);

            if (notesDB.requiresSync(this)) {
                notesDB.syncNotes(null);
            }

            cancelProgressDialog();

            if (swipeRefreshLayout != null && !isFinishing()) {
                runOnUiThread(() -> {
                    swipeRefreshLayout.setRefreshing(false);
                });
            }
        } else {
            if (userDetails.isFreeTrial() || userDetails.isFreeTrialGrace()) {
                scanDB.initializeForFarm(userDetails, this, true);
            } else {
                cancelProgressDialog();

                if (swipeRefreshLayout != null && !isFinishing()) {
                    runOnUiThread(() -> {
                        swipeRefreshLayout.setRefreshing(false);
                    });
                }
            }
        }
    }

    /**
     * A skipped horse sync closes the progress UI and spinner and may start the scanner.
     */
    @Override
    public void updateSkipped() {
        cancelProgressDialogAndStartScanner();

        if (swipeRefreshLayout != null && !isFinishing()) {
            runOnUiThread(() -> {
                swipeRefreshLayout.setRefreshing(false);
            });
        }
    }

    /**
     * The server check failed: Yes continues as if the chip were not found, which leads to
     * horseCheckNotFound's external lookups; No leaves the scan there.
     */
    public void horseCheckFailed() {
        runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(MainActivity.getInstance())
                        .setTitle(R.string.equitrace)
                        .setMessage(R.string.problem_connecting_servers_check_microchip_is_present)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        horseCheckNotFound();
                                    }
                                })
                        .setNegativeButton(android.R.string.no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                }).show();

                if (swipeRefreshLayout != null && !isFinishing()) {
                    runOnUiThread(() -> {
                        swipeRefreshLayout.setRefreshing(false);
                    });
                }
            }
        });
    }

    /**
     * The server found the chip. A horse on another of the user's farms gets the switch-farms
     * alert; a limited account that may not see this horse gets an alert; otherwise the scan is
     * recorded and the details screen opened through showHorseDetails. A null horse does nothing.
     */
    @Override
    public void horseCheckFound(Horse horse) {
        ScanDB scanDB = ScanDB.getInstance();

        scanDB.initializeForFarm(userDetails, null, false);

        if (horse != null && horse.getFarm().compareToIgnoreCase(userDetails.getFarmCode()) != 0 && userDetails.isMemberOfFarm(horse.getFarm())) {
            if (!isFinishing()) {
                final MainActivity self = this;
                runOnUiThread(new Runnable() {
                    public void run() {
                        new AlertDialog.Builder(self)
                                .setTitle(R.string.equitrace)
                                .setMessage(String.format(getString(R.string.horse_belongs_to_farm_change_farms_rescan), horse.getFarm()))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.ok, null).show();
                    }
                });
            }
            return;
        }

        if (horse != null) {
            if (!isFinishing() && userDetails.isLimitedHorse() && !userDetails.isLimitedHorseAllowed(horse.getMicrochip())) {
                final MainActivity self = this;
                runOnUiThread(new Runnable() {
                    public void run() {
                        new AlertDialog.Builder(self)
                                .setTitle(R.string.details_not_available)
                                .setMessage(getString(R.string.scanned_horse_not_on_horse_list_contact_owner))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.ok, null).show();
                    }
                });
            } else {
                showHorseDetails(horse);
            }
        }
    }

    /**
     * Clears connectionInProgress itself, since an I/O failure in PostTask never reaches the
     * finally in handleResponse.
     */
    private void showNoConnectionAlert() {
        connectionInProgress = false;

        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    new AlertDialog.Builder(MainActivity.getInstance())
                            .setTitle(R.string.equitrace)
                            .setMessage(R.string.problem_connecting_to_servers)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.ok, null).show();
                }
            });
        }
    }

    /**
     * Skipped while the activity is finishing. Removes the 12-second timeout and dismisses the
     * dialog; both fields return to null, so repeated calls do nothing.
     */
    private void cancelProgressDialog() {
        if (!isFinishing()) {
            if (pleaseWaithandler != null) {
                pleaseWaithandler.removeCallbacksAndMessages(null);
                pleaseWaithandler = null;
            }
            if (mDialog != null) {
                mDialog.cancel();
                mDialog = null;
            }
        }
    }

    /**
     * Closes the progress UI, then auto-starts the scanner on the UI thread, but only if the first
     * scanner chooser has never been shown and the activity is not paused.
     */
    private void cancelProgressDialogAndStartScanner() {
        cancelProgressDialog();

        runOnUiThread(new Runnable() {
            public void run() {
                if (!getInitialScannerConnectDialogDisplayed() && !MainActivity.this.activityPaused) {
                    startHaloScanner(true, false);
                }
            }
        });
    }
    
    public void horseUpdated(Horse horse) {
    }


    /**
     * After drug records sync, notifications newer than the highest stored id for this farm are
     * fetched; the button shows their count, or 0 on error.
     */
    @Override
    public void horseDrugsDBupdateSuccessful() {

        HorseDrugDB horseDrugDB = HorseDrugDB.getInstance();
        int lastNotificationId = horseDrugDB.maxNotificationId(userDetails.getFarmCode());
        horseDrugDB.syncNotifications(userDetails, lastNotificationId, new NotificationsSyncedCallback() {
            @Override
            public void notificationsSynced(List<Notification> notification) {
                mainFragment.updateNotificationsButton(notification.size());
            }

            @Override
            public void notificationsSyncError() {
                mainFragment.updateNotificationsButton(0);
            }
        });


    }

    @Override
    public void horseDrugsDBupdateFailed() {

    }

    @Override
    public void horseDrugsDBupdateSkipped() {

    }

    /**
     * Success, failure and skip of the procedure sync all run the same step: pending procedures
     * are read with getPendingProcedures(null, 500) and brought forward.
     */
    @Override
    public void procedureDBUpdateSuccesful() {
        ArrayList<Procedure> procedures = this.procedureDB.getPendingProcedures(null, 500);
        this.procedureDB.bringForwardProcedures(procedures);
    }

    @Override
    public void procedureDBUpdateFailed() {
        ArrayList<Procedure> procedures = this.procedureDB.getPendingProcedures(null, 500);
        this.procedureDB.bringForwardProcedures(procedures);
    }

    @Override
    public void procedureDBUpdateSkipped() {
        ArrayList<Procedure> procedures = this.procedureDB.getPendingProcedures(null, 500);
        this.procedureDB.bringForwardProcedures(procedures);
    }

    @Override
    public void userHisaNumberUpdated() {
        mainFragment.hideHisaIdAlert();
    }

    @Override
    public void weightsUpdated() {
    }

    @Override
    public void weightsUpdateFailed() {
    }

    /**
     * External lookup login failed: an alert, then the edit screen so the horse can be entered by
     * hand.
     */
    @Override
    public void authFailed() {
        final MainActivity self = this;
        runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(self).setTitle("Chip ID").setMessage(R.string.auth_failed_usta)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.ok, null).show();

                // Lets restart the flow
                MainActivity.this.showEditHorseDetails();
            }
        });
    }

    @Override
    public void updateFailed() {
        cancelProgressDialogAndStartScanner();
    }

    /**
     * Alerts only for a scan within the last THIRTY_SECONDS and with a microchip set, so late
     * replies stay silent.
     */
    @Override
    public void horseCheckAuthFail() {
        // Only alert if the scan was received within the last 30 seconds
        Long now = System.currentTimeMillis();
        if (now - lastScanReceived < THIRTY_SECONDS) {
            if (microchip == null) return;
            final MainActivity self = this;
            runOnUiThread(new Runnable() {
                public void run() {
                    new AlertDialog.Builder(self)
                            .setTitle(R.string.equitrace)
                            .setMessage(R.string.device_not_authenticated_to_check_microchip)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.ok, null).show();
                }
            });
        }
    }

    /**
     * The chip is unknown to the server. The back stack is cleared, then a user logged in to
     * ustaAPI is looked up there; otherwise the device locale's country picks the offered source:
     * US JockeyClubTask, SE TravsportAPI, AU AustralianStudTask, any other country goes straight
     * to the edit screen. Declining always opens the edit screen.
     */
    @Override
    public void horseCheckNotFound() {
        int fragmentCount = getSupportFragmentManager().getBackStackEntryCount();
        while (fragmentCount > 0) {
            getSupportFragmentManager().popBackStack();
            fragmentCount--;
        }

        if (UserDetails.getInstance().isLoggedIntoUSTA()) {
            final MainActivity self = this;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new ustaAPI(self, self).getHorse(microchip);
                }
            });
        } else {
            // The country comes from the resources' configuration locale, not from the farm or the
            // user's settings.
            Locale currentLocale = getResources().getConfiguration().locale;
            String localeString = currentLocale.getCountry();
            if ("US".compareToIgnoreCase(localeString) == 0) {
                final MainActivity self = this;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(self);
                        builder.setTitle(R.string.unknown_horse);
                        builder.setMessage(R.string.scanned_unknown_horse_retrieve_jockey_club_and_hisa);
                        builder.setCancelable(true);
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                JockeyClubTask jockeyClubTask = new JockeyClubTask();
                                jockeyClubTask.execute(new String[]{microchip});
                                dialog.cancel();
                            }
                        });
                        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showEditHorseDetails();
                                dialogInterface.cancel();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
            } else if ("SE".compareToIgnoreCase(localeString) == 0) {
                final MainActivity self = this;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(self);
                        builder.setTitle(R.string.unknown_horse);
                        builder.setMessage(R.string.scanned_unknown_horse_retrieve_svensk_travsport);
                        builder.setCancelable(true);
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                new TravsportAPI(self, self).getHorse(microchip);
                                dialog.cancel();
                            }
                        });
                        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showEditHorseDetails();
                                dialogInterface.cancel();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
            } else if ("AU".compareToIgnoreCase(localeString) == 0) {
                final MainActivity self = this;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The AU branch copies microchip when the dialog is built, while the US
                        // and SE branches read the field when Yes is tapped.
                        final String mc = microchip;
                        AlertDialog.Builder builder = new AlertDialog.Builder(self);
                        builder.setTitle(R.string.unknown_horse);
                        builder.setMessage(R.string.scanned_unknown_horse_retrieve_aus_stud_book);
                        builder.setCancelable(true);
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                AustralianStudTask australianStudTask = new AustralianStudTask();
                                australianStudTask.execute(new String[]{mc});
                                dialog.cancel();
                            }
                        });
                        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showEditHorseDetails();
                                dialogInterface.cancel();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
            } else {
                showEditHorseDetails();
            }
        }
    }

    /**
     * A lookup found nothing: a message chosen by the ustaAPI login state, then the edit screen.
     */
    @Override
    public void horseNotFound(String microchip) {
        final MainActivity self = this;
        runOnUiThread(new Runnable() {
            public void run() {
                if (UserDetails.getInstance().isLoggedIntoUSTA()) {
                    new AlertDialog.Builder(self).setTitle("Chip ID").setMessage(R.string.no_details_usta)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.ok, null).show();
                } else {
                    new AlertDialog.Builder(self).setTitle(R.string.equitrace).setMessage(R.string.no_details_svensk_travsport)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.ok, null).show();
                }

                MainActivity.this.showEditHorseDetails();
            }
        });
    }

    /**
     * A lookup could not connect; errorMessage is not shown, a fixed message is, followed by the
     * edit screen.
     */
    @Override
    public void connectionError(String errorMessage) {
        runOnUiThread(() -> {
            new AlertDialog.Builder(MainActivity.this).setTitle("Chip ID").setMessage(R.string.failed_to_connect_to_usta)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, null).show();
            showEditHorseDetails();
        });
    }

    /**
     * Receives BillingManager events for this activity and turns completed purchases into server
     * subscribe requests.
     */
    private class UpdateListener implements BillingManager.BillingUpdatesListener {

        @Override
        public void onBillingClientSetupFinished() {
        }

        @Override
        public void onConsumeFinished(BillingResult result) {
            Log.d(TAG, "Consumption finished.  "+result.getResponseCode());

            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "Consumption successful. Provisioning.");
            }
            else {
                Log.d(TAG, "Consumption error.");
            }
            Log.d(TAG, "End consumption flow.");
        }

        /**
         * Picks one purchase to verify with the server through PostTask. A monthly subscription
         * SKU is taken whenever it is met; a cloud SKU from CloudSubscribeFragment.skuArray
         * replaces the pick only when bought later than the current one. The pick's token is
         * stored and sent as a subscribe task with the same nonce range as validateFarmUser.
         */
        @Override
        public void onPurchasesUpdated(List<Purchase> purchaseList) {
            Random rand = new SecureRandom();
            int nonce = rand.nextInt(100000000) + 10000000;

            String uniqueID = SyncDB.getDeviceId(PreferenceManager.getDefaultSharedPreferences(MainActivity.this));

            String postData = null;
            long latestPurchaseTime = 0;

            for (Purchase purchase : purchaseList) {
                // Look for the most recently purchased subscription
                for (String sku: purchase.getSkus()) {
                    // The monthly SKU does not compare times, so it replaces any earlier pick and
                    // sets the time that later cloud SKUs must beat.
                    if (sku.compareToIgnoreCase("horseidmonthlysubscription") == 0) {
                        latestPurchaseTime = purchase.getPurchaseTime();
                        userDetails.storePurchaseToken(sku, purchase.getPurchaseToken());

                        // Submit this token for verification
                        postData = "nonce=" + nonce + "&name=" + userDetails.getName() + "&farm=" + userDetails.getFarmCode() +
                            "&password=" + userDetails.getPasswordHash() + "&device=" + uniqueID + "&create=0&task=subscribe&product=horseidmonthlysubscription&token=" + purchase.getPurchaseToken();
                    } else {
                        for (String cloudSKU : CloudSubscribeFragment.skuArray.keySet()) {
                            if (sku.compareToIgnoreCase(cloudSKU) == 0 && purchase.getPurchaseTime() > latestPurchaseTime) {
                                latestPurchaseTime = purchase.getPurchaseTime();
                                userDetails.storePurchaseToken(sku, purchase.getPurchaseToken());

                                // Submit this token for verification
                                postData = "nonce=" + nonce + "&name=" + userDetails.getName() + "&farm=" + userDetails.getFarmCode() +
                                        "&password=" + userDetails.getPasswordHash() + "&device=" + uniqueID + "&create=0&task=subscribe&product=" + cloudSKU +
                                        "&token=" + purchase.getPurchaseToken();
                            }
                        }
                    }
                }
            }

            // With a pick the subscription and cloud intro screens are closed; without one the
            // subscription screen is told the update finished. A zero purchase time also sends
            // nothing.
            if (postData != null && latestPurchaseTime > 0) {
                postTask = new PostTask();
                postTask.execute(new String[]{postData});

                if (CloudSubscriptionActivity.instance != null) {
                    CloudSubscriptionActivity.instance.setResult(Activity.RESULT_OK);
                    CloudSubscriptionActivity.instance.finish();
                }
                if (CloudIntroActivity.instance != null) {
                    CloudIntroActivity.instance.finish();
                }
            } else if (CloudSubscriptionActivity.instance != null) {
                CloudSubscriptionActivity.instance.purchasesUpdateComplete();
            }
        }

        @Override
        public void onPurchasesCancelled() {
            if (CloudSubscriptionActivity.instance != null) {
                CloudSubscriptionActivity.instance.cancel();
            }
        }
    }

    /**
     * Runs the AustralianStudAPI lookup off the UI thread, showing its progress dialog on the UI
     * thread around it. No horse gives a message and the edit screen; a horse goes to horseFound,
     * which saves and shows it. The activity is reached through the static instance throughout.
     */
    private static class AustralianStudTask extends AsyncTask<String, String, String> {

        protected String doInBackground(String... urls) {
            final AustralianStudAPI australianStudAPI = new AustralianStudAPI();
            MainActivity.getInstance().runOnUiThread(new Runnable() {
                public void run() {
                    australianStudAPI.showProgressDialog(MainActivity.getInstance());
                }
            });

            Horse horse = australianStudAPI.getHorse(urls[0]);

            MainActivity.getInstance().runOnUiThread(new Runnable() {
                public void run() {
                    australianStudAPI.cancelProgressDialog();
                }
            });

            if (horse == null) {
                // display the reason for failure
                MainActivity.getInstance().showMessageAndEditHorse(MainActivity.getInstance().getString(R.string.no_details_aus_stud_book));
                return "";
            }

            MainActivity.getInstance().horseFound(horse);

            return horse.getMicrochip();
        }
    }

    /**
     * JockeyClubAPI lookup off the UI thread; a found horse continues with the HISA name lookup in
     * jockeyClubHorseFound, a missing one shows a message and the edit screen.
     */
    private static class JockeyClubTask extends AsyncTask<String, String, String> {

        protected String doInBackground(String... urls) {
            Horse horse = JockeyClubAPI.getHorse(urls[0]);

            if (horse == null) {
                // display the reason for failure
                MainActivity.getInstance().showMessageAndEditHorse(MainActivity.getInstance().getString(R.string.no_details_jockey_club));
                return "";
            }

            MainActivity.getInstance().jockeyClubHorseFound(horse);

            return horse.getMicrochip();
        }
    }

    /**
     * Callable from background tasks: the alert and the edit screen are posted to the UI thread.
     */
    public void showMessageAndEditHorse(final String message) {
        final MainActivity self = this;

        runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(self).setTitle("EquiTrace").setMessage(message)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.ok, null).show();

                MainActivity.this.showEditHorseDetails();
            }
        });
    }

    /**
     * Replaces any open progress dialog with a non-cancellable one and arms a 12,000 ms timeout
     * that closes it if no sync callback does first.
     */
    private void showPleaseWait() {
        if (mDialog != null) {
            cancelProgressDialog();
        }

        mDialog = new ProgressDialog(this);
        mDialog.setMessage(getString(R.string.syncing_horse_data));
        mDialog.setCancelable(false);
        mDialog.show();

        pleaseWaithandler = new Handler();
        pleaseWaithandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If this fires off then pleaseWaithandler will be null as no longer required
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The call to cancelProgressDialog will call removeCallbacksAndMessages
                        cancelProgressDialog();
                    }
                });
            }
        }, 12000);
    }

    /**
     * A horse from an external lookup is saved to the current farm and shown as if scanned.
     */
    @Override
    public void horseFound(Horse result) {
        saveHorse(result);

        showHorseDetails(result);
    }

    /**
     * Looks the horse up by name through HisaAPI, copies its HISA id, saves it and shows it. If a
     * horse with the same name already exists the duplicate dialog is also posted, and the new
     * horse is still saved. A lookup error goes to horseNotFoundHisa.
     */
    public void jockeyClubHorseFound(final Horse jockeyClubHorse) {
        // Look up the horse's HISA record by name
        HisaAPI hisaAPI = new HisaAPI();
        hisaAPI.getHorseByName(jockeyClubHorse.getName(), new GetHorseByNameCallback() {
            @Override
            public void horsesResult(HisaHorse hisaHorse) {
                String hisaHorseID = hisaHorse.getHisaHorseID();

                jockeyClubHorse.setHisaID(hisaHorseID);

                Horse horseCheck = HorseDB.getInstance().getHorseByName(jockeyClubHorse.getName());
                if (horseCheck != null) {
                    MainActivity.this.duplicateHorseFound(horseCheck, jockeyClubHorse);
                }

                saveHorse(jockeyClubHorse);

                showHorseDetails(jockeyClubHorse);
            }

            @Override
            public void onError() {
                MainActivity.this.horseNotFoundHisa(jockeyClubHorse);
            }
        });
    }

    /**
     * Posts a question about the existing horse with the same name and, in the same Runnable,
     * opens the edit screen. Yes merges the new details into the existing record through
     * updateHorse and shows it; No only closes the dialog.
     */
    public void duplicateHorseFound(final Horse orgHorse, final Horse newHorse) {
        final MainActivity self = this;

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                new AlertDialog.Builder(self)
                        .setTitle(R.string.duplicate_horse_scanned)
                        .setMessage(String.format(Locale.getDefault(), getString(R.string.already_horse_named_x), orgHorse.nonBlankName()))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(true)
                        .setNegativeButton(android.R.string.no, (dialog, which) -> {
                            dialog.cancel();
                        })
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                            // Update the existing horse and then show details
                            updateHorse(orgHorse, newHorse);

                            showHorseDetails(orgHorse);
                        })
                        .show();

                showEditHorseDetails();
            }
        });
    }

    /**
     * No HISA match: a ustaAPI user sees the not-found message; others see a message whose OK
     * saves and shows the unmatched horse. The edit screen is opened in both cases.
     */
    public void horseNotFoundHisa(final Horse horse) {
        final MainActivity self = this;

        runOnUiThread(new Runnable() {
            public void run() {
                if (UserDetails.getInstance().isLoggedIntoUSTA()) {
                    new AlertDialog.Builder(self).setTitle("Chip ID").setMessage(R.string.no_details_usta)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.ok, null).show();
                } else {
                    new AlertDialog.Builder(self)
                            .setTitle(R.string.equitrace)
                            .setMessage(R.string.no_details_svensk_travsport)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.ok,
                                    (dialog, which) -> {
                                        saveHorse(horse);

                                        showHorseDetails(horse);
                                    })
                            .show();
                }

                MainActivity.this.showEditHorseDetails();
            }
        });
    }

    /**
     * Pushes the edit screen for the current microchip with the scanner service and this activity;
     * the EDIT_HORSE_DETAILS tag is how didReceiveScan and onBackPressed find it.
     */
    private void showEditHorseDetails() {
        EditHorseDetailsFragment fragment = new EditHorseDetailsFragment();
        fragment.setScanService(scanService);
        fragment.setMicrochip(microchip);
        fragment.setMainActivity(this);

        replaceFragmentWithAnimation(fragment, "EDIT_HORSE_DETAILS", "enter_from_right");
    }

    /**
     * Assigns the horse to the current farm, stores it locally and starts a horse sync with no
     * delegate, so no sync callback reaches this activity.
     */
    private void saveHorse(Horse horse) {
        horse.setFarm(userDetails.getFarmCode());

        // Create a database entry for this horse
        horseDB.addToLocalDB(horse);

        horseDB.syncHorses(null);
    }

    /**
     * The new record keeps the existing horse's microchip as its main number and moves its own to
     * microchip2. Example: existing 111 and looked-up 222 are stored as microchip 111 with
     * microchip2 222.
     */
    private void updateHorse(Horse orgHorse, Horse newHorse) {
        newHorse.setFarm(userDetails.getFarmCode());
        newHorse.setMicrochip2(newHorse.getMicrochip());
        newHorse.setMicrochip(orgHorse.getMicrochip());

        // The newHorse Microchip number is now set to org microchips
        horseDB.addHorseToLocalDB(newHorse);

        horseDB.syncHorses(null);
    }

    /**
     * Function that will hide any keyboard in use
     * @param activity the current activity
     */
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
     * Records the scan, using the current microchip, last temperature and raw scanned chip, for
     * the farm and syncs it; then hides the keyboard, clears the back stack and pushes the details
     * screen for the horse's own microchip.
     */
    public void showHorseDetails(Horse horse) {
        ScannerManager scannerManager = ScannerManager.getInstance();
        Scan newScan = scannerManager.createScan(microchip, temperature, lastMicrochip);

        // Add this scan to the scan database
        scanDB.initializeForFarm(userDetails, null, false);

        scanDB.addNewScanToLocalDB(this, newScan);

        scanDB.syncScans(null);

        hideKeyboard(this);

        int fragmentCount = getSupportFragmentManager().getBackStackEntryCount();
        while (fragmentCount > 0) {
            getSupportFragmentManager().popBackStack();
            fragmentCount--;
        }

        horseDetailsFragment = new HorseDetailsFragment();
        horseDetailsFragment.setScanService(scanService);
        horseDetailsFragment.setMicrochip(horse.getMicrochip());
        horseDetailsFragment.setMicrochipScanned(lastMicrochip);
        horseDetailsFragment.setTemperature(temperature);

        replaceFragmentWithAnimation(horseDetailsFragment, "HORSE_DETAILS", "enter_from_right");
    }

    /**
     * Private-preference flag set once the scanner chooser has been shown; afterwards the scanner
     * no longer starts from cancelProgressDialogAndStartScanner, only from onResume, disconnect
     * and user requests.
     */
    public void setInitialScannerConnectDialogDisplayed() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(INITIAL_SCANNER_DIALOG_DISPLAYED, true);
        editor.apply();
    }

    public boolean getInitialScannerConnectDialogDisplayed() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        return settings.getBoolean(INITIAL_SCANNER_DIALOG_DISPLAYED, false);
    }

    /**
     * Request codes matched in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSION_ACCESS_COURSE_LOCATION = 11;
    private static final int MY_PERMISSION_ACCESS_BLUETOOTH = 12;

    /**
     * Asks for the Bluetooth permissions again when the user has not denied them and the device
     * dialog is on; the result goes to bluetoothPermissionLauncher.
     */
    public void checkUpdatedBluetoothSettings() {
        boolean showDeviceDialog = DeviceDialogUtils.showDeviceDialog(this);

        if (!UserDetails.getInstance().isDeniedBluetooth(this) && showDeviceDialog) {
            if (Build.VERSION.SDK_INT >= 31) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    bluetoothPermissionLauncher.launch(new String[]{
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT
                    });
                }
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                bluetoothPermissionLauncher.launch(new String[]{
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT
                });
            }
        }
    }

    /**
     * Pull-to-refresh: starts every store's sync. The horse sync reports to this activity, and its
     * updateSuccesful or updateSkipped path stops the spinner.
     */
    private void refresh() {
        this.horseDB.syncHorses(this);
        this.documentDB.syncDocuments();
        this.horseDrugDB.initializeForFarm(userDetails.getFarmCode());
        horseDrugDB.syncRecords(this);
        this.weightDB.syncWeights();
        this.hfmDB.syncData();
        this.reproDB.syncRecords();
        TermsDB.getInstance().syncRecords();
        this.drugsDB.checkForDatabaseUpdate(this);
        this.procedureDB.syncRecords(this);
    }

    private static final String EQUITRACE_VERSION = "5.5.44";

    /**
     * Compares the app version with otherVersion part by part as integers, treating a missing part
     * as 0, and returns -1, 0 or 1. Example with an app version 2.9: against 2.10 it gives -1,
     * since 9 < 10 as numbers; against 2.9.0 it gives 0.
     */
    private int compareVersion(String otherVersion) {
        String[] thisParts = EQUITRACE_VERSION.split("\\.");
        String[] thatParts = otherVersion.split("\\.");
        int length = Math.max(thisParts.length, thatParts.length);
        for(int i = 0; i < length; i++) {
            int thisPart = i < thisParts.length ?
                    Integer.parseInt(thisParts[i]) : 0;
            int thatPart = i < thatParts.length ?
                    Integer.parseInt(thatParts[i]) : 0;
            if(thisPart < thatPart)
                return -1;
            if(thisPart > thatPart)
                return 1;
        }
        return 0;
    }

    /**
     * Below minSupportedVersion a non-cancellable update dialog appears; otherwise below
     * currentVersion an optional one. An equal or newer app shows nothing.
     */
    private void checkVersion(String minSupportedVersion, String currentVersion) {
        if (compareVersion(minSupportedVersion) == -1) {
            // We need to force the update
            showAppNeedsUpdateDialog();
        } else if (compareVersion(currentVersion) == -1) {
            // An update is available
            showAppUpdateAvailableDialog();
        }
    }

    /**
     * The dialog cannot be cancelled; its OK opens the store listing.
     */
    public void showAppNeedsUpdateDialog() {
        MainActivity activity = this;

        runOnUiThread(() -> {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_needs_to_be_updated)
                    .setMessage(R.string.to_continue_using_equitrace_update_app)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok,
                            (dialog, which) -> {
                                openPlayStore();
                            })
                    .show();
        });
    }

    public void showAppUpdateAvailableDialog() {
        MainActivity activity = this;

        runOnUiThread(() -> {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_update)
                    .setMessage(R.string.new_version_available_update_question)
                    .setPositiveButton(android.R.string.ok,
                            (dialog, which) -> {
                                openPlayStore();
                            })
                    .show();
        });
    }

    /**
     * Tries the store app's market: URI first; when no app handles it, the web listing for the
     * same package id opens instead.
     */
    private void openPlayStore() {
        final String appPackageName = this.getPackageName();
        try {
            this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Initialises and syncs the stores for the current farm, starting with the horse store and
     * without the procedure store.
     */
    private void setupUserAndHorseDB() {
        this.horseDB.initializeForFarm(this.userDetails.getFarmCode(), this.userDetails, this, true);
        this.documentDB.initializeForFarm(this.userDetails.getFarmCode(), userDetails, true);
        this.horseDrugDB.initializeForFarm(this.userDetails.getFarmCode());
        this.horseDrugDB.syncRecords(this);
        this.weightDB.initializeForFarm(this.userDetails, this, true);
        this.hfmDB.initializeForFarm(this.userDetails, true);
        RecencyDB.getInstance().initializeForFarm(this.userDetails);
        this.trainerOwnersDB.initializeForFarm(this.userDetails);
        this.reproDB.syncRecords();
        TermsDB.getInstance().initialiseForFarm(this.userDetails.getFarmCode(), userDetails,true);
        this.drugsDB.checkForDatabaseUpdate(this);
    }

    /**
     * API 33 and later only. If the platform says a rationale should be shown, the explanation
     * appears once: OK requests the permission, No thanks records a refusal. Otherwise the
     * permission is requested directly unless a refusal was recorded.
     */
    private void askNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    if (!PermissionsUtils.isNotificationPermissionExplained(this)) {
                        PermissionsUtils.setNotificationPermissionExplained(this);

                        // Show an explanation dialog to the user
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.enable_notifications_message)
                                .setPositiveButton("OK", (dialog, which) -> {
                                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                                })
                                .setNegativeButton("No thanks", (dialog, which) -> {
                                    PermissionsUtils.setNotificationPermissionDenied(this);
                                    dialog.dismiss();
                                })
                                .create()
                                .show();
                    }
                    // Otherwise, directly request permission
                } else if (!PermissionsUtils.isNotificationPermissionDenied(this)){
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                }
            }
        }
    }

    private boolean emailPopupShown = false;

    /**
     * Either button records the current time in seconds as the dismissal time, so the reminder
     * waits until showEmailReminder says it is due again; the verify button also opens setup with
     * back enabled.
     */
    private void showEmailPopup() {
        // Only show when the reminder is due
        if (isFinishing() || !showEmailReminder()) return;

        // Show the popup
        runOnUiThread(() ->
            {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.email_required)
                        .setMessage(R.string.email_required_explanation)
                        .setPositiveButton(R.string.verify_email_now, (dialog, which) -> {
                            // Set the reminder dismissed timestamp
                            setEmailReminderDismissed(System.currentTimeMillis() / 1000);

                            // Navigate to the User Setup activity
                            Intent setupIntent = new Intent(this, EditUserDetailsActivity.class);
                            setupIntent.putExtra(DISABLE_BACK_BUTTON, false);
                            setupIntent.putExtra(SETUP, true);
                            userSettingsChangeFarmResultLauncher.launch(setupIntent);
                            
                            // Dismiss the popup
                            dialog.dismiss();
                        })
                        .setNegativeButton(R.string.remind_me_tomorrow, (dialog, which) -> {
                            // Set the reminder dismissed timestamp
                            setEmailReminderDismissed(System.currentTimeMillis() / 1000);
                            
                            // Dismiss the popup
                            dialog.dismiss();
                        })
                        .create()
                        .show();

                emailPopupShown = true;
            }
        );
    }

    private void setEmailReminderDismissed(long reminderDismissedTS) {
        // Update the shared preference
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(EMAIL_REMINDER_DISMISSED_TS, reminderDismissedTS);
        editor.apply();
    }

    private long getEmailReminderDismissed() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getLong(EMAIL_REMINDER_DISMISSED_TS, 0);
    }

    /**
     * Due when TimeUtils reports a negative day difference between now and the stored dismissal
     * time, both in epoch seconds; the stored time is 0 before any dismissal.
     */
    private boolean showEmailReminder() {
        if (TimeUtils.daysBetweenDatesWithLong(System.currentTimeMillis() / 1000,
            getEmailReminderDismissed()) < 0) {

            return true;
        } else {
            return false;
        }
    }

    /**
     * Posts on a new single-thread executor for a valid user; the callback saves the divisions and
     * updates the home labels on the UI thread, and errors are ignored.
     */
    private void getFarmDivisions() {
        // Ensure we're logged in before fetching divisions
        if(userDetails.isValid()) {
            Executors.newSingleThreadExecutor().execute(() -> {
                GetFarmDivisions.post(getFarmDivisionsCallback());
            });
        }
    }

    private GetFarmDivisions.GetFarmDivisionsCallback getFarmDivisionsCallback() {
        return new GetFarmDivisions.GetFarmDivisionsCallback() {
            @Override
            public void farmDivisionsRetrieved(ArrayList<Division> farmDivisions) {
                UserDetails.getInstance().setFarmDivisions(farmDivisions);
                UserDetails.getInstance().saveData();

                if (mainFragment != null) {
                    runOnUiThread(() -> {
                        mainFragment.updateLabelsForDivisions();
                    });
                }
            }

            @Override
            public void onError() {

            }
        };
    }

    /**
     * Intercom is initialised whether the user info fetch succeeds or fails.
     */
    private UserInfoDbCallback getUserInfoDbCallback() {
        return new UserInfoDbCallback() {
            @Override
            public void userInfoDbSuccessful() {
                IntercomUtils.initialiseIntercom();
            }

            @Override
            public void userInfoDbFailed() {
                IntercomUtils.initialiseIntercom();
            }
        };
    }

    /**
     * Celsius equals (F − 32) × 5 ÷ 9; 212 gives 100 and 98.6 gives 37.
     */
    private double convertFromFahrenheit(double degree) {
        return ((degree - 32) * 5) / 9;
    }
}
