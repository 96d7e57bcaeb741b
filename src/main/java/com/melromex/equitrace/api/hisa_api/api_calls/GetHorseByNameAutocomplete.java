/*
 * Fetches autocomplete suggestions for a partial horse name and delivers the whole list, possibly
 * empty, to a GetHorseByNameAutocompleteCallback. getHorseByNameAutocomplete stores the callback
 * on the instance and records the instance in a static field. The PostTask it launches carries
 * nothing, and when it finishes it reaches the callback only through getInstance(). Results and
 * errors therefore go to whichever instance called most recently, so when two requests overlap,
 * both outcomes reach the later caller's callback.
 */
package com.melromex.equitrace.api.hisa_api.api_calls;

import android.os.AsyncTask;
import android.util.Log;

import com.melromex.equitrace.api.hisa_api.models.HisaAutocompleteHorse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;

class GetHorseByNameAutocomplete extends HisaAPI {
    private GetHorseByNameAutocompleteCallback callback;

    /**
     * The only route from a finished task back to a callback, and it is overwritten by each call.
     */
    private static GetHorseByNameAutocomplete instance;

    public static synchronized GetHorseByNameAutocomplete getInstance() { return instance; }

    public GetHorseByNameAutocomplete() {

    }

    /**
     * Returns at once. The callback runs later on the task's worker thread, or synchronously with
     * onError if launching the task fails.
     */
    public void getHorseByNameAutocomplete(String name, GetHorseByNameAutocompleteCallback callback) {
        this.callback = callback;
        instance = this;

        try {
            Log.i("HisaAPI", "About to launch PostTask");

            new PostTask().execute(name);
        } catch (Exception ex) {
            Log.i("HisaAPI", "ERROR: " + ex.getMessage());
            callback.onError();
        }
    }

    /**
     * Every entry is delivered, and an empty array [] arrives as an empty list rather than as
     * onError. A body that is not a JSON array ends in onError.
     */
    private static void handleResponse(String response) {
        try {
            ArrayList<HisaAutocompleteHorse> horses = new ArrayList<>();
            JSONArray horseList = new JSONArray(response);

            for (int i = 0; i < horseList.length(); i++) {
                HisaAutocompleteHorse horse = new HisaAutocompleteHorse(horseList.getJSONObject(i));
                horses.add(horse);
            }

            getInstance().callback.horsesResult(horses);
        } catch (Exception ex) {
            Log.i("HisaAPI", "ERROR: " + ex.getMessage());
            getInstance().callback.onError();
        }
    }

    private static class PostTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            HttpURLConnection connection = null;
            String responseString = null;

            try {
                // Form encoding turns spaces into '+', which a path would keep literally. Swapping
                // them for %20 sends 'Sea Bis' as Sea%20Bis, while a real '+' was already encoded
                // as %2B.
                URL url = new URL(String.format("%s/api/horse/autocomplete/%s", HISA_URL,
                        URLEncoder.encode(strings[0], "UTF-8").replace("+", "%20")));
                connection = (HttpURLConnection) url.openConnection();

                // Bounded timeouts so a stalled network cannot block the task forever.
                connection.setConnectTimeout(15000);
                // 15000 ms for each limit, three times the 5000 ms used by the dam, id and name
                // lookups.
                connection.setReadTimeout(15000);
                connection.setRequestProperty("X-API-KEY", "YOUR_HISA_API_KEY");
                // Asks for text/plain, yet handleResponse still parses the body as a JSON array.
                connection.setRequestProperty("accept", "text/plain");

                // Sends the request. An error status makes getInputStream throw an IOException,
                // which is reported through onError.
                connection.getResponseCode();

                InputStreamReader in = new InputStreamReader(connection.getInputStream());
                BufferedReader bufferedReader = new BufferedReader(in);
                StringBuilder stringBuilder = new StringBuilder();

                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line).append("\n");
                }

                responseString = stringBuilder.toString();
                Log.i("HisaAPI", "Response " + responseString);

                // Runs on the worker thread. The callback is looked up through getInstance() at
                // this moment, not when the request started.
                handleResponse(responseString);

                in.close();
                bufferedReader.close();

            } catch (IOException ex) {
                Log.i("HisaAPI", "ERROR: " + ex.getMessage());
                // Also resolved through getInstance(), so the error reaches the most recent
                // caller.
                getInstance().callback.onError();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return responseString;
        }
    }
}
