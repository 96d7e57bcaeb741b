/*
 * Looks up a horse by its dam's name and a year on the server at HISA_URL and hands the first
 * match to a GetHorseByDamCallback. getHorseByDamAndYear stores the callback, records itself as
 * the static most recent instance, and starts a PostTask that carries that same callback. The task
 * builds the request path from the encoded name and year and reads the whole body on its worker
 * thread. It then passes the body, with its own callback, to handleResponse, which parses a JSON
 * array into HisaHorse objects. Network and parsing failures both end in that callback's onError.
 */
package com.melromex.equitrace.api.hisa_api.api_calls;

import android.os.AsyncTask;
import android.util.Log;

import com.melromex.equitrace.api.hisa_api.models.HisaHorse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;

class GetHorseByDam extends HisaAPI {
    private GetHorseByDamCallback callback;

    /**
     * Holds the instance that called most recently. Each request delivers its result to the
     * callback it was started with.
     */
    private static GetHorseByDam instance;

    public static synchronized GetHorseByDam getInstance() { return instance; }

    public GetHorseByDam() {

    }

    /**
     * Returns at once, and the result arrives later through callback on the task's worker thread.
     * The year is sent as its decimal string, so 2015 becomes the path segment 2015. If launching
     * the task throws, onError is called synchronously before this method returns.
     */
    public void getHorseByDamAndYear(String name, int year, GetHorseByDamCallback callback) {
        this.callback = callback;
        // Records this as the most recent caller, returned by getInstance().
        instance = this;

        try {
            Log.i("HisaAPI", "About to launch PostTask");

            new PostTask(callback).execute(name, String.valueOf(year));
        } catch (Exception ex) {
            Log.i("HisaAPI", "ERROR: " + ex.getMessage());
            callback.onError();
        }
    }

    private static void handleResponse(String response) {
        handleResponse(response, getInstance().callback);
    }

    /**
     * Only the first horse of the array is delivered, and an empty array such as [] goes to
     * onError rather than producing a result. Any JSON error, including a body that is an object
     * instead of an array, also ends in onError.
     */
    private static void handleResponse(String response, GetHorseByDamCallback callback) {
        try {
            ArrayList<HisaHorse> horses = new ArrayList<>();
            JSONArray horseList = new JSONArray(response);

            for (int i = 0; i < horseList.length(); i++) {
                HisaHorse horse = new HisaHorse(horseList.getJSONObject(i));
                horses.add(horse);
            }

            if(horses.size() > 0) {
                callback.horsesResult(horses.get(0));
            } else {
                callback.onError();
            }
        } catch (Exception ex) {
            Log.i("HisaAPI", "ERROR: " + ex.getMessage());
            callback.onError();
        }
    }

    /**
     * Static nested task, so it holds no reference to the outer instance. The callback it carries
     * is its only link back to the caller, so overlapping searches each report to their own
     * caller.
     */
    private static class PostTask extends AsyncTask<String, String, String> {
        private final GetHorseByDamCallback callback;

        PostTask(GetHorseByDamCallback callback) {
            this.callback = callback;
        }

        @Override
        protected String doInBackground(String... strings) {
            HttpURLConnection connection = null;
            String responseString = null;

            try {
                // URLEncoder uses form encoding, which turns spaces into '+', and a path segment
                // would keep that '+' literally. Replacing it with %20 makes 'Bold Ruler' arrive
                // as Bold%20Ruler, while a real '+' in the name was already encoded as %2B and is
                // left alone.
                URL url = new URL(String.format("%s/api/horse/search-by-dam-name/%s/%s", HISA_URL,
                        URLEncoder.encode(strings[0], "UTF-8").replace("+", "%20"),
                        URLEncoder.encode(strings[1], "UTF-8").replace("+", "%20")));
                connection = (HttpURLConnection) url.openConnection();

                // Each limit is 5000 ms, and exceeding either one throws an IOException that the
                // catch below handles.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestProperty("X-API-KEY", "YOUR_HISA_API_KEY");
                connection.setRequestProperty("accept", "text/plain");

                // Sends the request and reads the status line. The code itself is not checked, but
                // for error statuses getInputStream below throws an IOException, so a 404 ends in
                // onError instead of being parsed.
                connection.getResponseCode();

                InputStreamReader in = new InputStreamReader(connection.getInputStream());
                BufferedReader bufferedReader = new BufferedReader(in);
                StringBuilder stringBuilder = new StringBuilder();

                String line;

                // readLine drops line terminators, so a newline is added back after each line; the
                // trailing newline does not disturb the JSON parser.
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line).append("\n");
                }

                responseString = stringBuilder.toString();
                Log.i("HisaAPI", "Response " + responseString);

                // Runs on the worker thread, so the callback is invoked off the UI thread.
                handleResponse(responseString, callback);

                in.close();
                bufferedReader.close();

            } catch (IOException ex) {
                Log.i("HisaAPI", "ERROR: " + ex.getMessage());
                callback.onError();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // Task result, which stays null if the request failed before the body was read.
            return responseString;
        }
    }
}
