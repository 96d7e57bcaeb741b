/*
 * Hosts a two-page horse picker. Page 0 is the confirmation list of selected horses and page 1 is
 * the chooser. Both fragments get the same selectedHorses list, which is seeded from the
 * colon-separated microchips in the "horses" extra. confirmSelection joins the chosen microchips
 * back into a colon-separated string. Without a userId it returns them as the HORSE_LIST result;
 * with a userId it posts an authorisation change to the server on a background task and shows a
 * dialog when the server confirms it. The static instance is how that background task reaches the
 * live activity.
 */
package com.melromex.equitrace;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HorseListSelectionActivity extends AppCompatActivity {
    private ViewPager2 viewPager2;
    private ScreenSlidePagerAdapter pagerAdapter;
    private HorseChoiceFragment horseChoiceFragment;
    private HorseSelectionConfirmFragment horseSelectionConfirmFragment;
    private ArrayList<Horse> selectedHorses;
    private String userId;
    private Boolean approve;
    private int userType;
    private final static String TAG = "EquiTrace";

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity, so
     * destroying an older instance does not clear a newer one.
     */
    private static HorseListSelectionActivity instance;

    public static synchronized HorseListSelectionActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.horse_select_layout);
        TabLayout tabLayout = findViewById(R.id.page_indicator_tab);
        viewPager2 = findViewById(R.id.pager);
        // Created before setHorses and before either fragment, so the seeded horses and both
        // fragments use this one list object.
        selectedHorses = new ArrayList<Horse>();
        instance = this;

        String horsesList = getIntent().getStringExtra("horses");

        setHorses(horsesList);

        horseChoiceFragment = new HorseChoiceFragment();
        horseChoiceFragment.setParent(this);

        String userName = getIntent().getStringExtra("user_name");
        // The confirmation fragment is built with the list and the user_name extra. The chooser
        // gets the same list further down through setHorseArrayList.
        horseSelectionConfirmFragment = new HorseSelectionConfirmFragment(selectedHorses, userName);
        horseSelectionConfirmFragment.setParent(this);

        this.userId = getIntent().getStringExtra("userId");
        this.approve = getIntent().getBooleanExtra("approve", false);
        // If the extra is absent, user_type defaults to LIMITED_HORSE and approve defaults to false.
        this.userType = getIntent().getIntExtra("user_type", User.LIMITED_HORSE);

        // The adapter serves the confirmation fragment at position 0 and the chooser at position
        // 1, returning the same fragment objects each time.
        pagerAdapter = new ScreenSlidePagerAdapter(this);
        viewPager2.setAdapter(pagerAdapter);
        // No text is set on the tabs, so the TabLayout only follows which page is showing.
        new TabLayoutMediator(tabLayout, viewPager2,
                (tab, position) -> {
                    // Blank
                }
        ).attach();

        horseChoiceFragment.setHorseArrayList(selectedHorses);
    }

    /**
     * Clears the search focus and hides the keyboard before sliding back to page 0. It then
     * refreshes the confirmation list so horses added on the chooser page appear there.
     */
    public void showConfirmation() {
        horseChoiceFragment.clearSearchFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(viewPager2.getWindowToken(), 0);
        viewPager2.setCurrentItem(0, true);
        horseSelectionConfirmFragment.refresh();
    }

    public void addHorses() {
        viewPager2.setCurrentItem(1, true);
    }

    @Override
    protected void onDestroy() {
        synchronized (HorseListSelectionActivity.class) {
            if (instance == this) {
                instance = null;
            }
        }
        super.onDestroy();
    }

    /**
     * Microchips keep the order of the list. For example, horses with chips 123 and 456 give
     * "123:456", and an empty selection gives "".
     */
    public void confirmSelection() {
        ArrayList<String> microchips = new ArrayList<String>();
        for (Horse horse : selectedHorses) {
            microchips.add(horse.getMicrochip());
        }
        String horseList = join(":", microchips);
        // A null userId means the caller only wants the selection back. Otherwise the selection is
        // sent as a server change for that user, and the activity stays open until the success
        // dialog is dismissed.
        if (userId == null) {
            Intent intent = new Intent();
            intent.putExtra("HORSE_LIST", horseList);
            setResult(RESULT_OK, intent);
            finish();
        }
        else {
            changeUserAuth(userId, userType,  horseList, approve);
        }
    }

    private class ScreenSlidePagerAdapter extends FragmentStateAdapter {
        public ScreenSlidePagerAdapter(FragmentActivity fa) {
            super(fa);
        }

        @Override
        public Fragment createFragment(int position) {
            if (position == 0) {
                return horseSelectionConfirmFragment;
            }
            else {
                return horseChoiceFragment;
            }
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }

    /**
     * Each colon-separated item is looked up in HorseDB and whatever comes back is appended, so
     * "a:b" adds two entries. An empty string adds nothing.
     */
    private void setHorses(String horseList) {
        if  (horseList.length() > 0) {
            List<String> items = Arrays.asList(horseList.split(":"));
            for (int i = 0; i < items.size(); i++) {
                Horse horse = HorseDB.getInstance().getHorse(items.get(i));
                selectedHorses.add(horse);
            }
        }
    }

    /**
     * Puts the delimiter only between items, so ["x","y","z"] gives "x:y:z". A null or empty list
     * gives "".
     */
    private static String join(String delimiter, List<String> items)
    {
        if (items != null && items.size() > 0) {
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < items.size(); i++) {
                result.append(items.get(i));
                if (i != items.size() - 1)
                    result.append(delimiter);
            }
            return result.toString();
        }
        return "";
    }

    /**
     * Builds the form body from the stored user's name, farm code, password hash and this device's
     * id, plus the target user, the new auth type, the horse list and approve as 1 or 0.
     * nextInt(100000000) gives 0 to 99,999,999, so the nonce lies between 10,000,000 and
     * 109,999,999.
     */
    public void changeUserAuth(String userId, int userType, String horseList, boolean approve) {
        PostTask postTask = new PostTask();
        SecureRandom random = new SecureRandom();
        int nonce = 10000000 + random.nextInt(100000000);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String deviceId = SyncDB.getDeviceId(sharedPref);
        UserDetails userDetails = UserDetails.getInstance();
        Log.i(TAG, "About to launch PostTask");
        postTask.execute("nonce=" + nonce +
                "&name=" + userDetails.getName() +
                "&farm=" + userDetails.getFarmCode() +
                "&password=" + userDetails.getPasswordHash() +
                "&device=" + deviceId +
                "&create=0&task=changeAuth" +
                "&userId=" + userId +
                "&auth=" + userType  +
                "&horseList=" + horseList +
                "&approve=" + (approve ? 1 : 0)
        );
    }

    /**
     * Declared static so the task holds no reference to the activity. It reaches the activity only
     * through getInstance, which returns null once the activity is destroyed.
     */
    private static class PostTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            InputStreamReader in = null;
            String result = null;

            BufferedReader reader = null;
            HttpURLConnection urlConnection = null;
            try {
                Log.i(TAG, "Starting PostTask for AuthRequest");
                // The signature is computed from the exact body written below and sent in the
                // query string, so the body must not change between signing and writing.
                String signature = SyncDB.getSignature(params[0]);
                URL url = new URL(Globals.SERVER_URL + "farm.php?signature=" + signature);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
                Log.i(TAG, "Connection open");
                wr.write(params[0]);
                wr.flush();
                wr.close();

                in = new InputStreamReader(urlConnection.getInputStream());

                reader = new BufferedReader(in);
                StringBuilder sb = new StringBuilder();
                String line;

                // Each response line is appended with a trailing newline, so a one-line reply "{}"
                // becomes "{}\n".
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                    sb.append("\n");
                }

                result = sb.toString();
                // handleResponse is called from this background thread and posts its own work to
                // the UI thread. The response is dropped if the activity is gone.
                HorseListSelectionActivity activity = HorseListSelectionActivity.getInstance();
                if (activity != null) {
                    activity.handleResponse(result);
                }
                in.close();
                reader.close();
            } catch (IOException e) {
                Log.e(TAG, "Authorisation change request failed", e);
                final HorseListSelectionActivity activity = HorseListSelectionActivity.getInstance();
                if (activity != null) {
                    activity.runOnUiThread(() -> Toast.makeText(activity,
                            "Could not reach the server", Toast.LENGTH_LONG).show());
                }
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }

            return result;
        }
    }

    /**
     * Parsing runs on the UI thread because it may show a dialog. Only an "auth" value equal to
     * authChanged, ignoring case, gives feedback. Any other value, a missing key or unparsable
     * JSON ends silently.
     */
    public void handleResponse(final String response) {
        Log.i("EquiTrace", "Response " + response);

        final HorseListSelectionActivity activity = this;
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    JSONObject json = new JSONObject(response);

                    if (json.has("auth")) {
                        String message = json.getString("auth");
                        message = message.toLowerCase();
                        if (message.compareToIgnoreCase("authChanged") == 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(R.string.user_updated);
                            builder.setCancelable(true);

                            builder.setPositiveButton(
                                    R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        // Dismissing the dialog also finishes the activity, which
                                        // returns to the screen that opened it.
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            HorseListSelectionActivity.this.finish();
                                        }
                                    });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    }
                } catch (JSONException e) {
                }
            }
        });


        return;

    }
}
