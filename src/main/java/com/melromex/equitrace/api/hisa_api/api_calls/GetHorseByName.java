/*
 * Searches horses by name on the server at HISA_URL and hands the first match to a
 * GetHorseByNameCallback. getHorseByName records itself as the most recent instance and starts a
 * PostTask carrying the caller's callback. While it runs, the task publishes that callback in the
 * thread-local taskCallback. Because the static handleResponse is called on that same worker
 * thread, it reaches the callback of the search that produced the response. The task clears the
 * thread-local in finally, so pooled worker threads do not keep a stale callback.
 */
package com.melromex.equitrace.api.hisa_api.api_calls;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.melromex.equitrace.api.hisa_api.models.HisaHorse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;

class GetHorseByName extends HisaAPI {
    private GetHorseByNameCallback callback;

    /**
     * Most recent caller. Results are delivered to the callback of the search that produced them.
     */
    private static GetHorseByName instance;

    /**
     * Per-thread slot holding the running task's callback. It is valid only between the set and
     * the remove in doInBackground, so handleResponse works only when called from there.
     */
    private static final ThreadLocal<GetHorseByNameCallback> taskCallback = new ThreadLocal<>();

    public static synchronized GetHorseByName getInstance() { return instance; }

    public GetHorseByName() {

    }

    /**
     * Overrides a method declared by HisaAPI. It returns at once, and the result arrives later on
     * the task's worker thread.
     */
    @Override
    public void getHorseByName(String name, GetHorseByNameCallback callback) {
        this.callback = callback;
        // Set before the task starts.
        synchronized (GetHorseByName.class) {
            instance = this;
        }

        try {
            Log.i("HisaAPI", "About to launch PostTask");

            new PostTask(callback).execute(name);
        } catch (Exception ex) {
            Log.i("HisaAPI", "ERROR: " + ex.getMessage());
            callback.onError();
        }
    }

    /**
     * Reads its callback from taskCallback, which is set only on the worker thread running
     * PostTask. One or more entries deliver the first horse, while [] or unparseable text leads to
     * onError.
     */
    private static void handleResponse(String response) {
        try {
            ArrayList<HisaHorse> horses = new ArrayList<>();
            JSONArray horseList = new JSONArray(response);

            for (int i = 0; i < horseList.length(); i++) {
                HisaHorse horse = new HisaHorse(horseList.getJSONObject(i));
                horses.add(horse);
            }

            if(horses.size() > 0) {
                taskCallback.get().horsesResult(horses.get(0));
            } else {
                taskCallback.get().onError();
            }
        } catch (Exception ex) {
            Log.i("HisaAPI", "ERROR: " + ex.getMessage());
            taskCallback.get().onError();
        }
    }

    private static class PostTask extends AsyncTask<String, String, String> {
        private final GetHorseByNameCallback callback;

        PostTask(GetHorseByNameCallback callback) {
            this.callback = callback;
        }

        @Override
        protected String doInBackground(String... strings) {
            HttpURLConnection connection = null;
            String responseString = null;
            // Set before the request so that handleResponse, which is static and takes no callback
            // argument, can find it.
            taskCallback.set(callback);

            try {
                // Uri.encode turns spaces into %20 directly, so 'Bold Ruler' becomes Bold%20Ruler
                // without the '+' substitution that URLEncoder needs.
                URL url = new URL(String.format("%s/api/horse/search-by-name/%s", HISA_URL, Uri.encode(strings[0])));
                connection = (HttpURLConnection) url.openConnection();

                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestProperty("X-API-KEY", "YOUR_HISA_API_KEY");

                // Forces the request. Error statuses make getInputStream throw an IOException,
                // which ends in onError.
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

                handleResponse(responseString);

                in.close();
                bufferedReader.close();

            } catch (IOException ex) {
                Log.i("HisaAPI", "ERROR: " + ex.getMessage());
                callback.onError();
            } finally {
                // Removed on every exit path, success or failure. AsyncTask reuses pooled threads,
                // so a leftover callback would otherwise be visible to a later task on the same
                // thread.
                taskCallback.remove();
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return responseString;
        }
    }
}
