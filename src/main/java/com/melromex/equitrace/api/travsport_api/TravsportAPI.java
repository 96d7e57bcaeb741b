/*
 * Looks up a trotting horse by microchip number through a JSON web API and reports the result to a
 * TravsportAPIDelegate while a modal progress dialog is shown. Constructing an instance shows the
 * dialog, and getHorse then starts a SearchTask. The task's background method makes three GETs: a
 * search that yields the first matching record, then a basic-information call and a pedigree call
 * built from that record's organisation, sourceOfData and horseId. Failure paths call
 * horseNotFound and close the dialog, while success builds a Horse and calls horseFound.
 */
package com.melromex.equitrace.api.travsport_api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.melromex.equitrace.Horse;
import com.melromex.equitrace.TravsportAPIDelegate;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TravsportAPI {
    /**
     * Null until the first constructor call.
     */
    private static TravsportAPI instance;
    private TravsportAPIDelegate delegate;
    /**
     * The dialog currently shown, set back to null once cancelled so that a second cancel does
     * nothing.
     */
    private ProgressDialog mDialog = null;

    public TravsportAPI(Context context, TravsportAPIDelegate delegate) {
        this.delegate = delegate;
        // The last constructed instance is the one getInstance returns. SearchTask reaches the
        // delegate and the dialog through the instance that started it.
        instance = this;
        showProgressDialog(context);
    }

    public synchronized static TravsportAPI getInstance() {
        return instance;
    }

    private void cancelProgressDialog() {
        if (mDialog != null) {
            mDialog.cancel();
            mDialog = null;
        }
    }

    /**
     * Any dialog still open is cancelled before a new one replaces it. setCancelable(false) stops
     * the user from dismissing it, so only cancelProgressDialog closes it.
     */
    private void showProgressDialog(Context context) {
        if (mDialog != null) {
            cancelProgressDialog();
        }
        mDialog = new ProgressDialog(context);
        mDialog.setMessage("Please Wait");
        mDialog.setCancelable(false);
        mDialog.show();
    }

    /**
     * Returns at once. The lookup and all delegate callbacks happen inside the task's
     * doInBackground, off the calling thread.
     */
    public void getHorse(String chipNumber) {
        new SearchTask().execute(chipNumber);
    }

    private class SearchTask extends AsyncTask<String, String, String> {

        // Callbacks go to the instance that started this search.
        private TravsportAPI getInstance() {
            return TravsportAPI.this;
        }

        /**
         * Returns null when any of the three fetches fails, and an empty string otherwise,
         * including when parsing the fetched JSON fails.
         */
        @Override
        protected String doInBackground(String... chipNumbers) {
            String chipNumber = chipNumbers[0];
            JSONObject info = getBasicInfo(chipNumber);
            if (info == null) {
                getInstance().delegate.horseNotFound(chipNumber);
                getInstance().cancelProgressDialog();
                return null;
            }

            // If info lacks a key, detailsURLFromJSON returns null, new URL(null) throws inside
            // getDataFromURL, and getObjectFromURL yields null, so this case also ends in
            // horseNotFound.
            String detailsUrl = detailsURLFromJSON(info);
            JSONObject details = getObjectFromURL(detailsUrl);
            if (details == null) {
                getInstance().cancelProgressDialog();
                getInstance().delegate.horseNotFound(chipNumber);
                return null;
            }
            JSONObject pedigree = getObjectFromURL(pedigreeURLFromJSON(info));
            if (pedigree == null) {
                getInstance().cancelProgressDialog();
                getInstance().delegate.horseNotFound(chipNumber);
                return null;
            }
            // Current Unix time in seconds, passed to the Horse constructor.
            long seconds = System.currentTimeMillis() / 1000L;

            try {
                JSONObject ped_father = pedigree.getJSONObject("father");
                JSONObject ped_mother = pedigree.getJSONObject("mother");
                String sire_name = ped_father.getString("name");
                String dam_name = ped_mother.getString("name");

                String horseName = details.getString("name");
                JSONObject sexObj = details.getJSONObject("horseGender");
                String breedName = details.getJSONObject("horseBreed").getString("text");
                String sexCode = sexObj.getString("code");
                // Compared case-insensitively, code "S" becomes "F", "V" becomes "G", and every
                // other code becomes "S".
                String sexStr = "S";
                if (sexCode.compareToIgnoreCase("S") == 0)
                    sexStr = "F";
                else if (sexCode.compareToIgnoreCase("V") == 0)
                    sexStr = "G";

                String color = details.getString("color");
                String dateOfBirth = details.getString("dateOfBirth");
                // Example: "2015-04-23" splits into 2015, 4 and 23, while "2015" alone gives year
                // 2015 and leaves month and day at -1, because parsing stops at the first bad
                // part.
                String[] parts = dateOfBirth.split("-");
                int birthYear = -1;
                int birthMonth = -1;
                int birthDay = -1;
                try {
                    birthYear = Integer.parseInt(parts[0]);
                    birthMonth = Integer.parseInt(parts[1]);
                    birthDay = Integer.parseInt(parts[2]);
                } catch (Exception e) {
                    // Unparsed date parts stay -1
                }

                Horse horse = new Horse(chipNumber, "", "", horseName, "", birthYear, birthMonth, birthDay, color, sexStr, sire_name, dam_name, breedName, 0, seconds, false, "", "", "", 1, 0);
                getInstance().delegate.horseFound(horse);
                getInstance().cancelProgressDialog();
            } catch (JSONException jsonException) {
                getInstance().delegate.horseNotFound(chipNumber);
                getInstance().cancelProgressDialog();
            }
            return "";
        }
    }

    /**
     * Builds the basic-information URL from three string fields of a search result, or returns
     * null if any field is missing.
     */
    private static String detailsURLFromJSON(JSONObject jsonObject) {
        try {
            String organisation = jsonObject.getString("organisation");
            String sourceOfData = jsonObject.getString("sourceOfData");
            String horseId = jsonObject.getString("horseId");

            String urlString = String.format(Locale.ENGLISH, System.getProperty("equitrace.travsport.url", "https://api.travsport.se/") + "webapi/horses/basicinformation/organisation/%s/sourceofdata/%s/horseid/%s", organisation, sourceOfData, horseId);

            return urlString;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same as detailsURLFromJSON but for the pedigree endpoint, with the pedigreeTree=SMALL query
     * added.
     */
    private static String pedigreeURLFromJSON(JSONObject jsonObject) {
        try {
            String organisation = jsonObject.getString("organisation");
            String sourceOfData = jsonObject.getString("sourceOfData");
            String horseId = jsonObject.getString("horseId");

            String urlString = String.format(Locale.ENGLISH, System.getProperty("equitrace.travsport.url", "https://api.travsport.se/") + "webapi/horses/pedigree/organisation/%s/sourceofdata/%s/horseid/%s?pedigreeTree=SMALL", organisation, sourceOfData, horseId);

            return urlString;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Returns the body of a GET as text, with each line ending in '\n', or null for any status
     * other than 200 and for any exception. A browser User-Agent header is sent with the request.
     */
    private static String getDataFromURL(String urlStr) {
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.addRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_5) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/12.1.1 Safari/605.1.15");
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) { // 200
                InputStream inputStream = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                try {
                    StringBuilder result = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line).append('\n');
                    }

                    return result.toString();
                } finally {
                    reader.close();
                    conn.disconnect();
                }
            }
        } catch (Exception any) {
        }
        return null;
    }

    /**
     * A null body from getDataFromURL makes the JSONObject constructor throw, which is caught, so
     * every failure becomes null.
     */
    private static JSONObject getObjectFromURL(String urlStr) {
        try {
            String urlStrStr = getDataFromURL(urlStr);
            return new JSONObject(urlStrStr);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Searches by chip number across both genders and all trot breeds, and returns the first
     * element of the result array. An empty array, a non-array body or a failed request gives
     * null.
     */
    private static JSONObject getBasicInfo(String chip_number) {
        try {
            String urlStr = String.format(Locale.ENGLISH, System.getProperty("equitrace.travsport.url", "https://api.travsport.se/") + "webapi/horses/search/organisation/TROT?age=0&chipNumber=%s&gender=BOTH&trotBreed=ALL", chip_number);
            String dataStr = getDataFromURL(urlStr);
            return new JSONArray(dataStr).getJSONObject(0);
        } catch (Exception e) {
            return null;
        }
    }
}
