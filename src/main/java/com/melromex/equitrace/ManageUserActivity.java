/*
 * Lets a farm user approve pending access requests, manage existing users' access levels, horse
 * lists and divisions, or hand farm ownership to another user, with the integer "task" extra
 * choosing which of these the screen does. User rows come either from a map passed in the
 * launching intent or from GetAllUserDivisions on a background executor. Each access-level button
 * sends a form-encoded POST to farm.php through PostTask, which hands the reply back through the
 * static instance to handleResponse on the UI thread. The list position, the checked-item position
 * and each button's tag all index into the shared userList, so these must stay aligned.
 */
package com.melromex.equitrace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.melromex.equitrace.divisions.api.GetFarmDivisions;
import com.melromex.equitrace.divisions.models.Division;
import com.melromex.equitrace.manage_user_divisions.ManageUserDivisionsDialog;
import com.melromex.equitrace.manage_user_divisions.api.AddUserToDivision;
import com.melromex.equitrace.manage_user_divisions.api.GetAllUserDivisions;
import com.melromex.equitrace.manage_user_divisions.api.RemoveUserFromDivision;
import com.melromex.equitrace.manage_user_divisions.model.UserDivision;
import com.melromex.equitrace.user.model.UserWithDivision;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate either builds the layout at once or calls authenticate(); the no-argument
 * setContentView override below is the single place where the layout for every mode is built.
 */
public class ManageUserActivity extends AuthenticatedActivity {
    private static final String TAG = "EquiTrace";
    private static final String ID = "id";
    private static final String APPROVAL = "approval";
    /**
     * STATUS and USER_LIST are keys looked up in the server's JSON reply inside handleResponse.
     */
    public static final String STATUS = "status";
    public static final String USER_LIST = "userList";

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity;
     * PostTask is a static nested class and reaches the activity only through getInstance().
     */
    private static ManageUserActivity instance;

    private Intent intent;
    /**
     * Mode read from the "task" extra (0 when the extra is missing), compared against
     * MainActivity.AUTH_REQUEST, EditUserDetailsActivity.MANAGE_USER and the literal 1001; any
     * other value builds no layout but still fetches divisions.
     */
    private int task;

    private static final int SELECT_HORSES = 2001;

    /**
     * Backing list for the adapter; a row's position in the ListView and the Integer tag on its
     * buttons are both indexes into this list. updateUsersList replaces the object, so the adapter
     * must be handed the new reference through setUserList.
     */
    private ArrayList<User> userList;

    /**
     * Pending requests passed in by the caller; only the map's values are used, the keys are
     * ignored.
     */
    private HashMap<String, User> authenticationRequests;
    private ManageUserAdapter authRequestAdapter;
    private ManageUserAdapter manageUserAdapter;
    private ArrayList<Division> farmDivisions;
    private ManageUserDivisionsDialog manageUserDivisionsDialog;
    /**
     * Set by the Remove choice in showLimitedUserDialog while in MANAGE_USER mode; the next
     * "authChanged" reply clears it and reloads the list so the row shows the emptied horse list.
     */
    private boolean reloadAfterAuthChange;

    /**
     * Static synchronized, so it shares the class lock that onDestroy takes when clearing the
     * field.
     */
    public static synchronized ManageUserActivity getInstance() {
        return instance;
    }

    /**
     * The result code and data are ignored: in MANAGE_USER mode any return from
     * HorseListSelectionActivity reloads every user from the server, while in the other modes
     * nothing is refreshed.
     */
    private final ActivityResultLauncher<Intent> selectHorsesResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (task == EditUserDetailsActivity.MANAGE_USER) {
                        // We have returned from editing a user's horse list.
                        clearAndLoadUserList();
                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        intent = getIntent();

        instance = this;

        // When the extra is absent this is 0, which matches none of the known modes.
        task = intent.getIntExtra("task", 0);
        // Approving authentication requests needs no authentication first
        if (task == MainActivity.AUTH_REQUEST) {
            // Request approval skips authenticate() and builds the layout straight away.
            setContentView();
        } else {
            authenticate();
        }
    }

    @Override
    public void setContentView() {
        if (task == MainActivity.AUTH_REQUEST) {
            setContentView(R.layout.activity_manage_user);
            WebView wv = findViewById(R.id.userLevels);
            wv.setBackgroundColor(0xffffffff);

            // Chooses the help page by country code: "MX" or "ES" loads the Spanish asset and
            // every other country loads the English one. The MANAGE_USER branch tests the language
            // code "es" instead, so a device set to Spanish for Argentina sees English here but
            // Spanish there.
            String locale = getResources().getConfiguration().locale.getCountry();
            if ((locale.compareToIgnoreCase("MX") == 0) || (locale.compareToIgnoreCase("ES")) == 0) {
                wv.loadUrl("file:///android_asset/userLevels_ESmx.html");
            } else {
                wv.loadUrl("file:///android_asset/userLevels.html");
            }

            // Unchecked cast of the serializable extra; the extra must be present, because
            // values() on a null map throws a NullPointerException.
            authenticationRequests = (HashMap<String, User>) intent.getSerializableExtra("authRequests");
            TextView tv = findViewById(R.id.ManageInstruction);
            tv.setText(R.string.approveUsers);

            Collection<User> requestIterator = authenticationRequests.values();
            // Row order follows HashMap iteration order, not the order in which the requests were
            // made.
            userList = new ArrayList<>(requestIterator);
            authRequestAdapter = new ManageUserAdapter(this, R.layout.manage_user_item, userList);
            ListView listView = findViewById(R.id.userList);
            // Multiple choice lets several rows be checked; with item focus off, row taps toggle
            // the check rather than going to child views.
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            listView.setItemsCanFocus(false);
            listView.setAdapter(authRequestAdapter);
        } else if (task == EditUserDetailsActivity.MANAGE_USER) {

            setContentView(R.layout.activity_manage_user);
            WebView wv = findViewById(R.id.userLevels);
            wv.setBackgroundColor(0xffffffff);

            String languageToLoad;
            // The first locale in the configuration list decides the page; an empty list gives "",
            // which matches no language and loads the English page.
            if (!getResources().getConfiguration().getLocales().isEmpty())
                languageToLoad = getResources().getConfiguration().getLocales().get(0).getLanguage();
            else
                languageToLoad = "";
            if (languageToLoad.compareToIgnoreCase("es") == 0) {
                wv.loadUrl("file:///android_asset/userLevels_ESmx.html");
            } else {
                wv.loadUrl("file:///android_asset/userLevels.html");
            }

            // Loads all users to allow management.  Multiple selection to allow multiple remove
            userList = new ArrayList<>();
            // loadUsers returns before any data arrives, so the adapter is built over an empty
            // list; rows appear later when updateUsersList hands the adapter a filled list.
            loadUsers();
            manageUserAdapter = new ManageUserAdapter(this, R.layout.manage_user_item, userList);
            ListView listView = findViewById(R.id.userList);
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            listView.setItemsCanFocus(false);
            listView.setAdapter(manageUserAdapter);
        } else if (task == 1001) {

            setContentView(R.layout.activity_change_user);

            // Instruction is for single selection
            TextView tv = findViewById(R.id.ManageInstruction);
            tv.setText(R.string.changeControlTitle);

            // Loads all users to allow choosing the new owner
            userList = new ArrayList<>();
            loadUsers();

            manageUserAdapter = new ManageUserAdapter(this, android.R.layout.simple_list_item_checked, userList);
            ListView listView = findViewById(R.id.userList);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setItemsCanFocus(true);
            listView.setAdapter(manageUserAdapter);
        }

        // Runs in every mode, including an unrecognised task, so farmDivisions is filled before
        // farmDivisionClicked needs it.
        fetchFarmDivisions();
    }

    /**
     * Builds one form body carrying the signed-in user's credentials and the action in "task",
     * then appends every selected id as a separate "users[]" field so the server receives an
     * array. Example: ids 12 and 40 add "&users[]=12&users[]=40".
     */
    public void manageUserList(List<String> selectedUsers, String param) {
        // nextInt(100000000) gives 0 to 99,999,999; adding 10,000,000 shifts the range to
        // 10,000,000 through 109,999,999, so the nonce is always 8 or 9 digits.
        int nonce = (new Random().nextInt(100000000))+10000000;
        String deviceId = SyncDB.getDeviceId(PreferenceManager.getDefaultSharedPreferences(this));
        UserDetails userDetails = UserDetails.getInstance();

        Log.i(TAG, "About to launch PostTask");
        StringBuilder userBuilder = new StringBuilder(
                "nonce="+nonce+
                        "&name="+userDetails.getName()+
                        "&farm="+userDetails.getFarmCode()+
                        "&password="+userDetails.getPasswordHash()+
                        "&device="+deviceId+
                        "&create="+ 0 +
                        "&task="+param
        );

        for (String user : selectedUsers) {
            userBuilder.append(String.format(Locale.ENGLISH, "&users[]=%s", user));
        }
        // The body string must be complete before execute, because PostTask signs exactly this
        // string.
        ManageUserActivity.PostTask pt = new ManageUserActivity.PostTask();
        pt.execute(new String[]{userBuilder.toString()});
    }

    /**
     * Same credential fields as manageUserList but for one user in "userId"; changeUserPressed
     * uses it with "changeOwner".
     */
    public void manageUser(String user, String param) {
        int nonce = (new Random().nextInt(100000000))+10000000;
        String deviceId = SyncDB.getDeviceId(PreferenceManager.getDefaultSharedPreferences(this));
        UserDetails userDetails = UserDetails.getInstance();

        Log.i(TAG, "About to launch PostTask");
        String userBuilder = ("nonce="+nonce+
                "&name="+userDetails.getName()+
                "&farm="+userDetails.getFarmCode()+
                "&password="+userDetails.getPasswordHash()+
                "&device="+deviceId+
                "&create="+ 0 +
                "&task="+param +
                "&userId="+user
                );

        ManageUserActivity.PostTask pt = new ManageUserActivity.PostTask();
        pt.execute(new String[]{userBuilder});
    }

    /**
     * Sends task=changeAuth with the new level and horse list for one user; approve is 1 only when
     * called in request-approval mode. showLimitedUserDialog passes an empty horseList here.
     */
    public void changeUserAuth(String user, int auth, String horseList, boolean manageRequest) {
        int nonce = (new Random().nextInt(100000000))+10000000;
        String deviceId = SyncDB.getDeviceId(PreferenceManager.getDefaultSharedPreferences(this));
        UserDetails userDetails = UserDetails.getInstance();

        Log.i(TAG, "About to launch PostTask");
        String userBuilder = ("nonce="+nonce+
                        "&name="+userDetails.getName()+
                        "&farm="+userDetails.getFarmCode()+
                        "&password="+userDetails.getPasswordHash()+
                        "&device="+deviceId+
                        "&create="+ 0 +
                        "&task=changeAuth"+
                        "&userId="+user+
                        "&auth="+auth+
                        "&horseList="+horseList+
                        "&approve="+(manageRequest ? 1 : 0)
        );

        ManageUserActivity.PostTask pt = new ManageUserActivity.PostTask();
        pt.execute(new String[]{userBuilder});
    }

    /**
     * The single route to the server user list, used by both list-building modes and by
     * clearAndLoadUserList.
     */
    private void loadUsers() {
        getUserDivisions();
    }

    /**
     * Called from PostTask's background thread, so all parsing and UI work is posted to the UI
     * thread. One reply may hold "auth", STATUS and USER_LIST together; each key is checked
     * independently, in that order.
     */
    public void handleResponse(String response) {
        Log.i(TAG, "Response " + response);
        final Activity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject responseObj = new JSONObject(response);

                    // First look at authorized response
                    if (responseObj.has("auth")) {
                        String user_auth = responseObj.getString("auth");
                        // The confirmation dialog is shown only while the activity is not
                        // finishing, since building a dialog on a closing activity would fail.
                        if (user_auth.compareToIgnoreCase("authChanged") == 0 && !activity.isFinishing()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(R.string.user_updated);
                            builder.setCancelable(true);
                            builder.setPositiveButton(
                                    R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    }
                            );

                            AlertDialog alert11 = builder.create();
                            alert11.show();
                        }
                        // The reload happens only for an "authChanged" reply that follows the
                        // horse-list Remove choice; the flag is cleared first so later replies do
                        // not reload again.
                        if (user_auth.compareToIgnoreCase("authChanged") == 0 && reloadAfterAuthChange) {
                            reloadAfterAuthChange = false;
                            clearAndLoadUserList();
                        }
                    }

                    if (responseObj.has(STATUS)) {
                        String status = responseObj.getString(STATUS);
                        // "userRemoved" closes the screen immediately, with no dialog.
                        if (status.compareToIgnoreCase("userRemoved") == 0) {
                            // close activity
                            finish();
                        }
                        // Ownership loss is saved to UserDetails before the dialog appears; the
                        // activity closes only when OK is pressed, and the message depends on
                        // isCloud().
                        if (status.compareToIgnoreCase("noLongerOwner") == 0) {
                            UserDetails userDetails = UserDetails.getInstance();
                            userDetails.setOwner(false);
                            userDetails.saveData();

                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            if (!userDetails.isCloud()) {
                                builder.setMessage(R.string.transferred_ownership_of_farm_title);
                            } else {
                                builder.setMessage(R.string.transferred_ownership_of_farm_title_body);
                            }
                            builder.setCancelable(true);
                            builder.setPositiveButton(
                                    R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            // close activity
                                            finish();
                                        }
                                    }
                            );

                            AlertDialog alert11 = builder.create();
                            alert11.show();
                        }
                    }

                    // Rows from a USER_LIST reply are appended to the existing userList rather
                    // than replacing it; only manageUserAdapter is notified, so the
                    // request-approval adapter is not refreshed here.
                    if (responseObj.has(USER_LIST)) {
                        JSONArray jsonArray = responseObj.getJSONArray(USER_LIST);
                        boolean userAdded = false;
                        if (userList != null) {
                            if (jsonArray != null) {
                                int len = jsonArray.length();
                                for (int i = 0; i < len; i++) {
                                    //Extracting the JSONObject
                                    // of the particular index inside the
                                    // array
                                    JSONObject entry = jsonArray.getJSONObject(i);
                                    if (entry != null) {
                                        String screenName;
                                        // A missing "screenName" falls back to "name", so a reply
                                        // with no screen names shows the account names.
                                        if (entry.has("screenName"))
                                            screenName = entry.getString("screenName");
                                        else
                                            screenName = entry.getString("name");
                                        int userType = entry.getInt("type");
                                        String horses = entry.getString("horses");

                                        User user = new User(entry.getString("name"), screenName, entry.getString(ID), userType, horses);
                                        userList.add(user);
                                        userAdded = true;
                                    }
                                }
                            }
                        }
                        if (userAdded) {
                            if (manageUserAdapter != null) {
                                manageUserAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                } catch (JSONException e) {
                }

            }
        });

    }

    /**
     * Runs one POST per execute call; params[0] is the form body. Because the class is static it
     * holds no activity reference, and the reply is delivered from doInBackground itself rather
     * than from a post-execute step.
     */
    private static class PostTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader;
            InputStreamReader inputReader = null;
            String result = null;

            try {
                Log.i(TAG, "Starting PostTask for AuthRequest");

                // Send data
                URL url = new URL(Globals.SERVER_URL + "farm.php?signature="+SyncDB.getSignature(params[0]));

                // Create the urlConnection
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");

                // Send the post body
                urlConnection.setDoOutput(true);

                // Set Content-Type header to application/x-www-form-urlencoded
                urlConnection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );

                // The writer uses the platform default charset to encode the body.
                OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
                Log.i(TAG, "Connection open");
                wr.write(params[0]);
                wr.flush();
                wr.close();

                inputReader = new InputStreamReader(urlConnection.getInputStream());
                reader = new BufferedReader(inputReader);

                StringBuilder sb = new StringBuilder();
                String line;
                // readLine drops line terminators; each line is re-appended with "\n", so a
                // non-empty result ends with a newline, which the JSON parser accepts.
                while ((line = reader.readLine()) != null) {
                    // Append server response in string
                    sb.append(line).append("\n");
                }

                result = sb.toString();

                // The activity is looked up only once the reply arrives; if it was destroyed in
                // the meantime, getInstance() is null and the reply is dropped.
                ManageUserActivity activity = getInstance();
                if (activity != null) {
                    activity.handleResponse(result);
                }

                // The readers are closed only on this success path; the connection itself is
                // released in finally for both outcomes.
                if (inputReader != null)
                    inputReader.close();
                reader.close();

            } catch(IOException e) {
                // Error
                Log.e(TAG, "PostTask failed", e);
                // On an I/O failure the user sees a toast, posted to the UI thread because this
                // runs in the background, and the result stays null.
                ManageUserActivity activity = getInstance();
                if (activity != null) {
                    activity.runOnUiThread(() -> Toast.makeText(activity, R.string.error, Toast.LENGTH_LONG).show());
                }
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }


            return result;
        }
    }

    /**
     * Walks every list position; a position with no entry in the SparseBooleanArray reads as
     * false. Example: rows 0 and 2 checked gives those two user ids and a two-line name list in
     * the confirmation message.
     */
    public void removeUsersPressed(View v) {

        // Collect the users in the list that are checked
        ListView listView = findViewById(R.id.userList);
        int listLen = listView.getCount();
        // Store which are checked
        SparseBooleanArray checked = listView.getCheckedItemPositions();

        List<String> usersToRemoveList = new ArrayList<>();
        StringBuilder usersToRemoveNames = new StringBuilder();
        for (int i = 0; i < listLen; i++) {
            if (checked.get(i)) {
                User user = userList.get(i);
                usersToRemoveList.add(user.getUserId());
                usersToRemoveNames.append(String.format("%s\n", user.getName()));
            }
        }

        // With nothing checked, no dialog is shown and nothing is sent.
        if (usersToRemoveList.size() == 0)
            return;

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.equitrace)
                .setMessage(String.format(getString(R.string.remove_users_query), usersToRemoveNames.toString()))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        manageUserList(usersToRemoveList,"removeUser");
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Takes the first checked position; in the single-choice layout of task 1001 at most one row
     * can be checked.
     */
    public void changeUserPressed(View v) {

        // Find a user in the list that is checked - should be only 1
        ListView listView = findViewById(R.id.userList);
        int listLen = listView.getCount();
        // Store which are checked
        SparseBooleanArray checked = listView.getCheckedItemPositions();

        StringBuilder usersToRemove = new StringBuilder();
        int useridx = -1;
        for (int i = 0; i < listLen; i++) {
            if (checked.get(i)) {
                useridx = i;
                break; // only 1 user can become owner
            }
        }

        if (useridx < 0)
            return;

        User user = userList.get(useridx);
        usersToRemove.append(String.format("%s\n", user.getName()));


        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.equitrace)
                .setMessage(String.format(getString(R.string.change_owner_query), usersToRemove.toString()))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The server's "noLongerOwner" reply to this request is handled in
                        // handleResponse, which clears the owner flag and closes the screen.
                        manageUser(user.getUserId(), "changeOwner");
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();

    }

    /**
     * Each row's level buttons are children of one LinearLayout at indexes 0, 2, 4, 6 and 8 (full
     * access, level 1, level 2, view only, reject). Each handler resets the other four to their
     * plain drawable and black text, then marks the clicked one. The button's Integer tag is the
     * row index into userList.
     */
    public void fullAccessClicked(View view) {
        LinearLayout parent = (LinearLayout) view.getParent();
        View child = parent.getChildAt(2);
        child.setBackground(this.getDrawable(R.drawable.large_rounded_button_level1));
        setButtonTextColor(parent.getChildAt(2), false);
        child = parent.getChildAt(4);
        child.setBackground(this.getDrawable(R.drawable.large_rounded_button_level2));
        setButtonTextColor(parent.getChildAt(4), false);
        child = parent.getChildAt(6);
        child.setBackground(this.getDrawable(R.drawable.large_rounded_button_view_only));
        setButtonTextColor(parent.getChildAt(6), false);
        child = parent.getChildAt(8);
        child.setBackground(this.getDrawable(R.drawable.large_rounded_button_reject_user));
        setButtonTextColor(parent.getChildAt(8), false);

        int idx = (int)view.getTag();
        view.setBackground(this.getDrawable(R.drawable.large_rounded_button_fullaccess_sel));
        setButtonTextColor(view, true);

        // The local type changes before the request is sent, so the row shows the new level even
        // if the POST fails.
        userList.get(idx).setUserType(User.FULL_ACCESS);
        changeUserAuth(userList.get(idx).getUserId(), User.FULL_ACCESS, userList.get(idx).getHorses(), task == MainActivity.AUTH_REQUEST);
    }

    public void level1Clicked(View view) {
        LinearLayout parent = (LinearLayout) view.getParent();

        View child = parent.getChildAt(0);
        child.setBackground(this.getDrawable(R.drawable.large_rounded_button_fullaccess));
        setButtonTextColor(parent.getChildAt(0), false);
        child = parent.getChildAt(4);
        child.setBackground(this.getDrawable(R.drawable.large_rounded_button_level2));
        setButtonTextColor(parent.getChildAt(4), false);
        child = parent.getChildAt(6);
        child.setBackground(this.getDrawable(R.drawable.large_rounded_button_view_only));
        setButtonTextColor(parent.getChildAt(6), false);
        child = parent.getChildAt(8);
        child.setBackground(this.getDrawable(R.drawable.large_rounded_button_reject_user));
        setButtonTextColor(parent.getChildAt(8), false);

        int idx = (int)view.getTag();
        view.setBackground(this.getDrawable(R.drawable.large_rounded_button_level1_sel));
        setButtonTextColor(view, true);
        userList.get(idx).setUserType(User.LEVEL_1);
        changeUserAuth(userList.get(idx).getUserId(), User.LEVEL_1, userList.get(idx).getHorses(), task == MainActivity.AUTH_REQUEST);
    }

    public void level2Clicked(View view) {
        LinearLayout parent = (LinearLayout) view.getParent();

        View child = parent.getChildAt(0);
        child.setBackground(this.getDrawable(R.drawable.large_rounded_button_fullaccess));
        setButtonTextColor(parent.getChildAt(0), false);
        child = parent.getChildAt(2);
        child.setBackground(this.getDrawable(R.drawable.large_rounded_button_level1));
        setButtonTextColor(parent.getChildAt(2), false);
        child = parent.getChildAt(6);
        child.setBackground(this.getDrawable(R.drawable.large_rounded_button_view_only));
        setButtonTextColor(parent.getChildAt(6), false);
        child = parent.getChildAt(8);
        child.setBackground(this.getDrawable(R.drawable.large_rounded_button_reject_user));
        setButtonTextColor(parent.getChildAt(8), false);

        view.setBackground(this.getDrawable(R.drawable.large_rounded_button_level2_sel));
        setButtonTextColor(view, true);
        int idx = (int)view.getTag();
        userList.get(idx).setUserType(User.LEVEL_2);
        changeUserAuth(userList.get(idx).getUserId(), User.LEVEL_2, userList.get(idx).getHorses(), task == MainActivity.AUTH_REQUEST);
    }

    /**
     * A user who already has a non-empty horse list gets the remove/edit dialog instead; otherwise
     * the button is highlighted and the horse picker opens. Unlike the level buttons, this handler
     * leaves the sibling buttons untouched.
     */
    public void limitedHorseClicked(View view) {
        int idx = (int) view.getTag();

        if (userList.get(idx).getHorses().length() > 0) {
            showLimitedUserDialog(idx);
            return;
        }
        view.setBackground(this.getDrawable(R.drawable.large_rounded_button_limited_horse_sel));
        showEditHorseList(idx);
    }

    public void editHorseListClicked(View view) {
        int idx = (int) view.getTag();
        showEditHorseList(idx);
    }

    /**
     * Passes the user's current horses, name and type so the picker can start from the present
     * state, plus an approve flag that is true only in request-approval mode; the result comes
     * back through selectHorsesResultLauncher.
     */
    public void showEditHorseList(int idx) {
        Intent intent = new Intent(this, HorseListSelectionActivity.class);
        intent.putExtra("userId", userList.get(idx).getUserId());
        intent.putExtra("approve", task == MainActivity.AUTH_REQUEST);
        intent.putExtra("horses", userList.get(idx).getHorses());
        intent.putExtra("user_name", userList.get(idx).getName());
        intent.putExtra("user_type", userList.get(idx).getUserType());
        selectHorsesResultLauncher.launch(intent);
    }

    public void viewOnlyClicked(View view) {
        LinearLayout parent = (LinearLayout) view.getParent();

        View child = parent.getChildAt(0);
        child.setBackground(this.getDrawable(R.drawable.large_rounded_button_fullaccess));
        setButtonTextColor(parent.getChildAt(0), false);
        child = parent.getChildAt(2);
        child.setBackground(this.getDrawable(R.drawable.large_rounded_button_level1));
        setButtonTextColor(parent.getChildAt(2), false);
        child = parent.getChildAt(4);
        child.setBackground(this.getDrawable(R.drawable.large_rounded_button_level2));
        setButtonTextColor(parent.getChildAt(4), false);
        child = parent.getChildAt(8);
        child.setBackground(this.getDrawable(R.drawable.large_rounded_button_reject_user));
        setButtonTextColor(parent.getChildAt(8), false);

        view.setBackground(this.getDrawable(R.drawable.large_rounded_button_view_only_sel));
        setButtonTextColor(view, true);
        int idx = (int)view.getTag();
        // 5 = view only
        userList.get(idx).setUserType(User.VIEW_ONLY);
        changeUserAuth(userList.get(idx).getUserId(), User.VIEW_ONLY, userList.get(idx).getHorses(), task == MainActivity.AUTH_REQUEST);
    }

    public void rejectUserClicked(View view) {
        LinearLayout parent = (LinearLayout) view.getParent();

        View child = parent.getChildAt(0);
        child.setBackground(this.getDrawable(R.drawable.large_rounded_button_fullaccess));
        setButtonTextColor(parent.getChildAt(0), false);
        child = parent.getChildAt(2);
        child.setBackground(this.getDrawable(R.drawable.large_rounded_button_level1));
        setButtonTextColor(parent.getChildAt(2), false);
        child = parent.getChildAt(4);
        child.setBackground(this.getDrawable(R.drawable.large_rounded_button_level2));
        setButtonTextColor(parent.getChildAt(4), false);
        child = parent.getChildAt(6);
        child.setBackground(this.getDrawable(R.drawable.large_rounded_button_view_only));
        setButtonTextColor(parent.getChildAt(6), false);

        view.setBackground(this.getDrawable(R.drawable.large_rounded_button_reject_user_sel));
        setButtonTextColor(view, true);
        int idx = (int)view.getTag();
        // Unlike the other level handlers, rejection does not change the local userType before
        // sending.
        changeUserAuth(userList.get(idx).getUserId(), User.REJECTED, userList.get(idx).getHorses(), task == MainActivity.AUTH_REQUEST);
    }

    /**
     * The dialog receives the farm division list (still null if neither the cache nor the server
     * has supplied one), the user's current divisions and the row index. It is kept in a field so
     * the add/remove callbacks can find which user to update.
     */
    public void farmDivisionClicked(View view) {
        int index = (int) view.getTag();
        User user = userList.get(index);

        manageUserDivisionsDialog = new ManageUserDivisionsDialog(this, farmDivisions, user.getUserDivisions(), index, user.getName(), getUserDivisionsDialogCallback());
        manageUserDivisionsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Window window = manageUserDivisionsDialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.END);
        }

        manageUserDivisionsDialog.show();
    }

    @Override
    protected void onDestroy() {
        // Takes the same class lock as getInstance, and clears the field only if it still points
        // here, so a newer instance that registered itself first is not cleared.
        synchronized (ManageUserActivity.class) {
            if (instance == this) {
                instance = null;
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Empties the list in place before reloading, so the screen shows no rows until the server
     * reply arrives.
     */
    private void clearAndLoadUserList() {
        userList.clear();
        loadUsers();
    }

    /**
     * Remove resends changeAuth with the user's current level and an empty horse list, and in
     * MANAGE_USER mode sets the flag that reloads the list after the reply. Edit opens the horse
     * picker; Cancel does nothing.
     */
    private void showLimitedUserDialog(int idx) {
        // dialog to ask if want to edit list or cancel limited horse list
        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setMessage(R.string.remove_or_edit_horse_list)
                .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        reloadAfterAuthChange = task == EditUserDetailsActivity.MANAGE_USER;
                        changeUserAuth(userList.get(idx).getUserId(), userList.get(idx).getUserType(), "", task == MainActivity.AUTH_REQUEST);
                    }
                })
                .setNegativeButton(R.string.edit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i2) {
                        // find horses user is allowed and populate selection list
                        showEditHorseList(idx);
                    }
                })
                .setNeutralButton(R.string.cancel, null)
                .create();
        dialog.show();

    }

    /**
     * The view must be a Button; selected buttons get white text and all others black.
     */
    private void setButtonTextColor(View rejectUserButton, boolean selected) {
        ((Button)rejectUserButton).setTextColor(getResources().getColor(selected ? R.color.white : R.color.black, null));
    }

    /**
     * A non-empty cached division list from UserDetails is used at once, and a server refresh is
     * started in every case; an empty cache leaves farmDivisions unchanged until the server
     * replies.
     */
    private void fetchFarmDivisions() {
        ArrayList<Division> divisions = UserDetails.getInstance().getFarmDivisions();
        if (divisions != null && !divisions.isEmpty()) {
            this.farmDivisions = divisions;
        }

        getFarmDivisionsFromServer();
    }

    /**
     * Each call creates a new single-thread executor to run the blocking post off the UI thread.
     */
    private void getFarmDivisionsFromServer() {
        Executors.newSingleThreadExecutor().execute(() ->
                GetFarmDivisions.post(getFarmDivisionsCallback()));
    }

    /**
     * Fresh divisions are saved to UserDetails first, then copied into farmDivisions on the UI
     * thread. On error nothing changes, so any cached list stays in use.
     */
    private GetFarmDivisions.GetFarmDivisionsCallback getFarmDivisionsCallback() {
        return new GetFarmDivisions.GetFarmDivisionsCallback() {
            @Override
            public void farmDivisionsRetrieved(ArrayList<Division> divisions) {
                // Save the divisions and update the list on the main thread
                UserDetails.getInstance().setFarmDivisions(divisions);
                UserDetails.getInstance().saveData();
                runOnUiThread(() -> updateFarmDivisions(divisions));
            }

            @Override
            public void onError() {

            }
        };
    }

    private void updateFarmDivisions(ArrayList<Division> divisions) {
        this.farmDivisions = new ArrayList<>(divisions);
    }

    /**
     * Fetches every user together with their divisions on a background executor; updateUsersList
     * itself moves the list swap onto the UI thread.
     */
    private void getUserDivisions() {
        Executors.newSingleThreadExecutor().execute(() ->
                GetAllUserDivisions.post(new GetAllUserDivisions.GetUserDivisionsCallback() {
                    @Override
                    public void userDivisionsReturned(ArrayList<UserWithDivision> divisions) {
                        updateUsersList(divisions);
                    }

                    @Override
                    public void onError() {

                    }
                }));
    }

    /**
     * Drops the signed-in user by a case-insensitive name match and builds User objects whose
     * screen name is the account name, whose type is the authorized value and whose id is the
     * number as a string. Example: a reply of [alice (signed in), bob, carol] gives [bob, carol].
     * If every entry is the signed-in user, nothing is replaced and the old rows remain.
     */
    private void updateUsersList(ArrayList<UserWithDivision> userDivisions) {
        boolean userAdded = false;
        if (!userDivisions.isEmpty()) {
            String currentUserName = UserDetails.getInstance().getName();
            ArrayList<User> users = new ArrayList<>();

            for (UserWithDivision userDivision : userDivisions) {
                if (!userDivision.getName().equalsIgnoreCase(currentUserName)) {
                    User user = new User(userDivision.getName(), userDivision.getName(), String.valueOf(userDivision.getUserId()), userDivision.getAuthorized(), userDivision.getHorseList(),
                            userDivision.getUserDivisions());
                    users.add(user);
                    userAdded = true;
                }
            }

            if (userAdded) {
                runOnUiThread(() -> {
                    // The old list object is emptied before being replaced; the adapter keeps
                    // reading that old object until setUserList passes it the new one.
                    userList.clear();
                    userList = new ArrayList<>(users);
                    if (manageUserAdapter != null) {
                        manageUserAdapter.setUserList(userList);
                    }
                });
            }
        } else {
            // An empty reply empties the list in place without notifying the adapter.
            userList.clear();
        }
    }

    /**
     * Add and remove each run their post on a new background executor; their callbacks update the
     * user whose row opened the division dialog.
     */
    private void addUserToDivision(String userId, String divisionId) {
        Executors.newSingleThreadExecutor().execute(() ->
                AddUserToDivision.post(divisionId, userId, getAddUserToDivisionCallback()));
    }

    private void removeUserFromDivision(String userId, String divisionId) {
        Executors.newSingleThreadExecutor().execute(() ->
                RemoveUserFromDivision.post(divisionId, userId, getRemoveUserFromDivisionCallback()));
    }

    /**
     * On success, the server's division list replaces the divisions of the user at the dialog's
     * index and the dialog is redrawn from it. On error, the dialog is redrawn from the user's
     * unchanged divisions, so the toggle reverts, and an error dialog is shown.
     */
    private AddUserToDivision.AddUserToDivisionCallback getAddUserToDivisionCallback() {
        return new AddUserToDivision.AddUserToDivisionCallback() {
            @Override
            public void divisionsReturned(ArrayList<UserDivision> divisions) {
                runOnUiThread(() -> {
                    userList.get(manageUserDivisionsDialog.getUserIndex()).setUserDivisions(divisions);
                    manageUserDivisionsDialog.updateUserDivisions(userList.get(manageUserDivisionsDialog.getUserIndex()).getUserDivisions());
                });
            }

            @Override
            public void onError() {
                runOnUiThread(() -> {
                    showUpdateErrorDialog();
                    manageUserDivisionsDialog.updateUserDivisions(userList.get(manageUserDivisionsDialog.getUserIndex()).getUserDivisions());
                });
            }
        };
    }

    /**
     * Mirrors the add callback: success stores the returned divisions on the dialog's user; an
     * error reverts the dialog and reports the failure.
     */
    private RemoveUserFromDivision.RemoveUserFromDivisionCallback getRemoveUserFromDivisionCallback() {
        return new RemoveUserFromDivision.RemoveUserFromDivisionCallback() {
            @Override
            public void divisionsReturned(ArrayList<UserDivision> divisions) {
                runOnUiThread(() -> {
                    userList.get(manageUserDivisionsDialog.getUserIndex()).setUserDivisions(divisions);
                    manageUserDivisionsDialog.updateUserDivisions(userList.get(manageUserDivisionsDialog.getUserIndex()).getUserDivisions());
                });
            }

            @Override
            public void onError() {
                runOnUiThread(() -> {
                    showUpdateErrorDialog();
                    manageUserDivisionsDialog.updateUserDivisions(userList.get(manageUserDivisionsDialog.getUserIndex()).getUserDivisions());
                });
            }
        };
    }

    /**
     * The dialog reports each toggle as a remove flag plus user and division ids; true routes to
     * the remove call and false to the add call.
     */
    private ManageUserDivisionsDialog.UserDivisionDialogCallback getUserDivisionsDialogCallback() {
        return (remove, userId, divisionId) -> {
            if (remove) {
                removeUserFromDivision(userId, divisionId);
            } else {
                addUserToDivision(userId, divisionId);
            }
        };
    }

    /**
     * Shown only by the division add and remove error paths; OK just dismisses it.
     */
    private void showUpdateErrorDialog() {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(R.string.unable_to_update_this_users_division_setting)
                .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

}
