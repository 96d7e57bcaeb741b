/*
 * Shows a full-window popup listing users, fetched from the server by a signed, form-encoded POST
 * run on an AsyncTask. The constructor creates the empty list, starts the request and then wires
 * up the adapter and buttons. PostTask reads the reply and hands it to handleResponse, which
 * parses it on the UI thread and appends users to the shared list. All and None change the
 * adapter's selection; OK saves it and asks the host activity to reload its lists and title, while
 * Cancel only clears the dim and closes.
 */
package com.melromex.equitrace.hisa.procedures.hisa_records_to_send;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.ActivityUtils;
import com.melromex.equitrace.HisaUsersAdapter;
import com.melromex.equitrace.R;
import com.melromex.equitrace.SyncDB;
import com.melromex.equitrace.User;
import com.melromex.equitrace.UserDetails;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HisaUsersPopup extends PopupWindow {

    /**
     * Filled only by handleResponse and shared with the adapter, so appended users appear once the
     * adapter is told of the change.
     */
    private final ArrayList<User> userList;
    private final HisaUsersAdapter hisaUsersAdapter;
    /**
     * Static, so it holds the most recently constructed popup and its activity. PostTask delivers
     * its response to the popup that started it.
     */
    private static Activity activity;
    /**
     * The most recently constructed popup, returned by getInstance; it is null until the first
     * construction.
     */
    private static HisaUsersPopup instance;
    private ViewGroup parentView;

    public HisaUsersPopup(final Activity activity, ViewGroup parentView) {
        // inflate with a non-null root attaches the layout to that new LinearLayout and returns
        // it. The content view is therefore this wrapper, and the lookups below search inside it.
        super(((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.hisa_users_popup, new LinearLayout(activity)), WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        instance = this;
        this.activity = activity;
        this.userList = new ArrayList<>();
        this.parentView = parentView;

        // The list must exist before the request starts. The adapter is only created afterwards,
        // which is why handleResponse checks the adapter for null.
        loadUsers(activity);

        hisaUsersAdapter = new HisaUsersAdapter(this.activity, userList);
        RecyclerView hisaUsersList = getContentView().findViewById(R.id.hisa_users_list);
        hisaUsersList.setLayoutManager(new LinearLayoutManager(this.activity));
        hisaUsersList.setHasFixedSize(true);
        hisaUsersList.setAdapter(hisaUsersAdapter);

        Button backButton = getContentView().findViewById(R.id.cancel_button);
        backButton.setOnClickListener(view -> {
            ActivityUtils.clearDim(parentView); // remove the dim effect
            dismiss();
        });

        Button allButton = getContentView().findViewById(R.id.all_button);
        allButton.setOnClickListener(view -> {
            hisaUsersAdapter.setAll();
            hisaUsersAdapter.notifyDataSetChanged();
        });

        Button noneButton = getContentView().findViewById(R.id.none_button);
        noneButton.setOnClickListener(view -> {
            hisaUsersAdapter.setNone();
            hisaUsersAdapter.notifyDataSetChanged();
        });

        Button okButton = getContentView().findViewById(R.id.ok_button);
        okButton.setOnClickListener(view -> {
            // The selection is saved first. Then the host activity, which must implement
            // HisaUsersPopupCallback or this cast throws ClassCastException, reloads its lists and
            // title.
            hisaUsersAdapter.saveReviewUsers();
            ((HisaUsersPopupCallback) this.activity).refreshLists();
            ((HisaUsersPopupCallback) this.activity).refreshTitle();
            ActivityUtils.clearDim(parentView); // remove the dim effect
            dismiss();
        });
    }

    /**
     * Return singleton instance
     *
     * @return singleton instance
     */
    public static synchronized HisaUsersPopup getInstance() {
        return instance;
    }

    /**
     * Get list of users using POST call
     *
     */
    public void loadUsers(Activity activity) {
        // nextInt(100000000) + 10000000 gives a random value from 10000000 to 109999999, which is
        // sent as the nonce.
        String nonce = Integer.toString((new SecureRandom()).nextInt(100000000) + 10000000);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The device id comes from SyncDB, read from the default shared preferences.
        String androidId = SyncDB.getDeviceId(prefs);
        UserDetails userDetails = UserDetails.getInstance();
        Log.i("HorseDB", "About to launch PostTask");
        PostTask task = new PostTask();
        task.popup = this;
        // The body is built by plain concatenation, and PostTask both signs and posts this exact
        // string.
        String callParams = "nonce=" + nonce + "&name=" + userDetails.getName() + "&farm=" + userDetails.getFarmCode() + "&password=" +
                userDetails.getPasswordHash() + "&device=" + androidId + "&create=0&task=userList&userId=";
        task.execute(callParams);
    }

    /**
     * Receives and interprets response
     * @param response JSON response holding the user list
     */
    public void handleResponse(final String response) {
        Log.i("HorseDB", "Response " + response);
        // The caller is PostTask's background thread, so parsing and the list and adapter changes
        // are moved onto the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean modified = false;
                try {
                    JSONObject json = new JSONObject(response);
                    // A reply without a userList key changes nothing. Users are appended, so a
                    // second reply would add them again.
                    if (json.has("userList")) {
                        JSONArray jsonArray = json.getJSONArray("userList");
                        if (userList != null && jsonArray != null) {
                            for (int a = 0; a < jsonArray.length(); a++) {
                                JSONObject jsonUserObject = jsonArray.getJSONObject(a);
                                if (jsonUserObject != null) {
                                    // screenName falls back to name. The name, type, horses and id
                                    // fields are required, and a missing one throws JSONException.
                                    String screenName = jsonUserObject.has("screenName") ? jsonUserObject.getString("screenName") : jsonUserObject.getString("name");
                                    int userType = jsonUserObject.getInt("type");
                                    String horses = jsonUserObject.getString("horses");
                                    userList.add(new User(jsonUserObject.getString("name"), screenName, jsonUserObject.getString("id"), userType, horses));
                                    modified = true;
                                }
                            }
                        }
                        // Any JSONException skips this notification and is ignored, so users added
                        // before the bad entry stay in the list without the adapter being told.
                        if (modified && hisaUsersAdapter != null) {
                            hisaUsersAdapter.dataSetChanged();
                        }
                    }
                } catch (JSONException je) {
                }
            }
        });
    }

    /**
     * PostTask for the background network request
     */
    private static class PostTask extends AsyncTask<String, String, String> {
        /**
         * Set by loadUsers before execute; handleResponse is called on it.
         */
        private HisaUsersPopup popup;

        @Override
        protected String doInBackground(String... uri) {
            String responseString = null;
            URL url = null;
            HttpURLConnection httpURLConnection = null;

            try {
                Log.i("HorseDB", "Starting PostTask for AuthRequest");
                // The signature is computed from the exact body string and sent in the query,
                // while the body itself is posted as form data.
                url = new URL(com.melromex.equitrace.Globals.SERVER_URL + "farm.php" + "?signature=" + SyncDB.getSignature(uri[0]));
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                OutputStreamWriter wr = new OutputStreamWriter(httpURLConnection.getOutputStream());
                Log.i("HorseDB", "Connection open");
                wr.write(uri[0]);
                wr.flush();
                wr.close();

                InputStreamReader in = new InputStreamReader(httpURLConnection.getInputStream());
                BufferedReader reader = new BufferedReader(in);
                StringBuilder builder = new StringBuilder();
                // Each line is kept with a trailing newline, so the whole reply is passed on as
                // one string.
                for (String line = null; (line = reader.readLine()) != null; ) {
                    builder.append(line).append("\n");
                }
                responseString = builder.toString();

                // The response is handled here, on the background thread. On IOException this call
                // is skipped, the user list stays empty and a message is shown.
                popup.handleResponse(responseString);

                in.close();
                reader.close();
            } catch (IOException ioe) {
                Log.e("HorseDB", "User list request failed", ioe);
                activity.runOnUiThread(() -> Toast.makeText(activity, R.string.unable_to_connect_to_internet_try_again, Toast.LENGTH_LONG).show());
            } finally {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }

            // Null when the request failed.
            return responseString;
        }
    }
}
