/*
 * Fetches one horse by id from the server at HISA_URL and reports it either as a parsed HisaHorse
 * or as the raw response text. Both entry points store their callback on the instance, record the
 * instance as the static most recent one, and start a PostTask that holds the instance itself.
 * After reading the body on its worker thread, the task calls handleResponse with that owner.
 * handleResponse uses the raw-text callback when responseCallback is set, and otherwise parses a
 * JSON object into a HisaHorse.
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

import org.json.JSONObject;

class GetHorseById extends HisaAPI {
    /**
     * Receives parsed horses, and is used only while responseCallback is null.
     */
    private GetHorseByIdCallback callback;
    /**
     * Raw-text receiver. Once set it is never cleared, so it takes precedence for every later
     * request made through this instance, including getHorseById calls.
     */
    private GetHorseResponseByIdCallback responseCallback;

    /**
     * Most recent caller. Each running task delivers its result to the instance that launched it.
     */
    private static GetHorseById instance;

    public static synchronized GetHorseById getInstance() { return instance; }

    public GetHorseById() {

    }

    /**
     * The id is placed into the path without encoding, so it must already be a valid path segment.
     * The result arrives later on the task's worker thread.
     */
    public void getHorseById(String horseId, GetHorseByIdCallback callback) {
        this.callback = callback;
        // Records the most recent caller for getInstance; the task itself carries this instance
        // so its results reach this instance's callbacks.
        instance = this;

        try {
            Log.i("HisaAPI", "About to launch PostTask");

            new PostTask(this).execute(horseId);
        } catch (Exception ex) {
            Log.i("HisaAPI", "ERROR: " + ex.getMessage());
            callback.onError();
        }
    }

    /**
     * Sends the same request as getHorseById; only the delivery differs, and handleResponse
     * chooses it by checking whether this field is non-null.
     */
    public void getHorseResponseById(String horseId, GetHorseResponseByIdCallback responseCallback) {
        this.responseCallback = responseCallback;
        instance = this;

        try {
            Log.i("HisaAPI", "About to launch PostTask");

            new PostTask(this).execute(horseId);
        } catch (Exception ex) {
            Log.i("HisaAPI", "ERROR: " + ex.getMessage());
            callback.onError();
        }
    }

    private static void handleResponse(String response) {
        handleResponse(getInstance(), response);
    }

    /**
     * With responseCallback set, the text is passed on unparsed even if it is not JSON, so the
     * receiver must check it. Only the parsing path catches exceptions and turns them into
     * onError.
     */
    private static void handleResponse(GetHorseById owner, String response) {
        if(owner.responseCallback != null) {
            owner.responseCallback.horseResult(response);
        } else {
            try {
                JSONObject horseDto = new JSONObject(response);
                HisaHorse horse = new HisaHorse(horseDto);

                owner.callback.horseResult(horse);
            } catch (Exception ex) {
                Log.i("HisaAPI", "ERROR: " + ex.getMessage());
                owner.callback.onError();
            }
        }
    }

    /**
     * Carries the owning instance rather than a single callback, so that handleResponse and the
     * error path can choose between the owner's two callbacks when the request completes.
     */
    private static class PostTask extends AsyncTask<String, String, String> {
        private final GetHorseById owner;

        PostTask(GetHorseById owner) {
            this.owner = owner;
        }

        @Override
        protected String doInBackground(String... strings) {
            HttpURLConnection connection = null;
            String responseString = null;

            try {
                URL url = new URL(String.format("%s/api/horse/%s", HISA_URL, strings[0]));
                connection = (HttpURLConnection) url.openConnection();

                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestProperty("X-API-KEY", "YOUR_HISA_API_KEY");

                // Sends the request. Error statuses make getInputStream throw an IOException,
                // which is reported through the catch below.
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

                // Invoked on the worker thread, so the callbacks run off the UI thread.
                handleResponse(owner, responseString);

                in.close();
                bufferedReader.close();

            } catch (IOException ex) {
                Log.i("HisaAPI", "ERROR: " + ex.getMessage());
                // Network failures follow the same precedence as handleResponse: the raw-text
                // callback's onError when that callback is set, otherwise the parsed callback's
                // onError.
                if (owner.responseCallback != null) {
                    owner.responseCallback.onError();
                } else {
                    owner.callback.onError();
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return responseString;
        }
    }
}
