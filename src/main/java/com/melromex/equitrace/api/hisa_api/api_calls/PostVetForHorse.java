/*
 * Adds a vet to a horse record on the remote service by reading, changing and writing back the
 * whole record. post() fetches the horse JSON through GetHorseById, appends the vet id and name to
 * its attendingVet and attendingVetName arrays, and hands the full modified object to PostTask,
 * which sends it as a POST on an AsyncTask worker. handleResponse parses the reply and reports
 * vetSent or onError to the callback given to post(). post() also stores itself and that callback,
 * so the public handleResponse(String) can reach the callback later; it can only do so after
 * post() has run.
 */
package com.melromex.equitrace.api.hisa_api.api_calls;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class PostVetForHorse extends HisaAPI {
    /**
     * Holds the last object that called post(). It is shared by all callers, so each later post()
     * replaces it.
     */
    private static PostVetForHorse instance;
    /**
     * Callback from the most recent post(), read only by handleResponse(String). Each PostTask
     * keeps its own reference instead.
     */
    private PostVetForHorseCallback postVetForHorseCallback;

    /**
     * Returns the object whose post() ran most recently. It stays null until post() has run once.
     * The public handleResponse(String) reaches the callback through it.
     */
    public static synchronized PostVetForHorse getInstance() {
        return instance;
    }

    /**
     * Returns at once and the results arrive later through the callback. The fetch and the POST
     * are chained, so the POST is sent only after the horse lookup succeeds, and a failed lookup
     * goes straight to onError.
     */
    public void post(String hisaHorseId, String vetHisaId, String vetName, PostVetForHorseCallback callback) {
        postVetForHorseCallback = callback;
        // Recorded for getInstance(). Each PostTask carries its own callback.
        instance = this;

        GetHorseById getHorseById = new GetHorseById();
        getHorseById.getHorseResponseById(hisaHorseId, new GetHorseResponseByIdCallback() {
            @Override
            public void horseResult(String result) {
                ArrayList<String> newAttendingVetArray = new ArrayList<>();
                ArrayList<String> newAttendingVetNameArray = new ArrayList<>();

                try {
                    JSONObject resultJson = new JSONObject(result);

                    // A missing array starts empty, so a horse with no vets ends up with just the
                    // new one. Example: ["A"] and ["Ann"] plus B and Bob become ["A","B"] and
                    // ["Ann","Bob"].
                    if (resultJson.has("attendingVet")) {
                        JSONArray attendAr = resultJson.getJSONArray("attendingVet");
                        for (int i = 0; i < attendAr.length(); i++) {
                            newAttendingVetArray.add(attendAr.getString(i));
                        }
                    }

                    if (resultJson.has("attendingVetName")) {
                        JSONArray attendAr = resultJson.getJSONArray("attendingVetName");
                        for (int i = 0; i < attendAr.length(); i++) {
                            newAttendingVetNameArray.add(attendAr.getString(i));
                        }
                    }

                    // There is no duplicate check, so posting a vet who is already listed appends
                    // them a second time. Each list gets exactly one new entry, independently of
                    // the other.
                    newAttendingVetArray.add(vetHisaId);
                    newAttendingVetNameArray.add(vetName);

                    JSONArray array1 = new JSONArray();
                    for (int i = 0; i < newAttendingVetArray.size(); i++) {
                        array1.put(newAttendingVetArray.get(i));
                    }

                    JSONArray array2 = new JSONArray();
                    for (int i = 0; i < newAttendingVetNameArray.size(); i++) {
                        array2.put(newAttendingVetNameArray.get(i));
                    }

                    // put replaces the existing arrays. Every other field of the fetched horse
                    // goes back unchanged, so the body is the full record.
                    resultJson.put("attendingVet", array1);
                    resultJson.put("attendingVetName", array2);
                    String jsonBody = resultJson.toString();

                    PostTask postTask = new PostTask(callback);
                    postTask.execute(hisaHorseId, jsonBody);
                } catch (Exception e) {
                    Log.i("HisaAPI", "ERROR: " + e.getMessage());
                    callback.onError();
                }
            }

            @Override
            public void onError() {
                callback.onError();
            }
        });
    }

    /**
     * Static, so it holds no reference to the outer object. It expects two params: the horse id
     * for the URL, then the JSON body.
     */
    private static class PostTask extends AsyncTask<String, String, String> {
        private final PostVetForHorseCallback callback;

        PostTask(PostVetForHorseCallback callback) {
            this.callback = callback;
        }

        @Override
        protected String doInBackground(String... strings) {
            Log.i("HisaAPI", "AsyncTASK START");
            HttpURLConnection connection = null;
            String inputStreamToString = null;

            try {
                URL url = new URL(String.format("%s/api/horse/%s", HISA_URL, strings[0]));
                connection = (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // Each limit is 15 seconds, one for connecting and one per read. A timeout throws
                // an IOException and ends in onError.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("X-API-KEY", "YOUR_API_KEY");
                connection.setRequestProperty("accept", "text/plain");
                connection.setRequestProperty("content-type", "application/json");

                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                writer.write(strings[1]);
                writer.flush();
                writer.close();

                // The code is only logged. For error statuses getInputStream throws an
                // IOException, so those replies reach onError rather than handleResponse.
                int responseCode = connection.getResponseCode();
                Log.i("HisaAPI", String.format("Response code = %d", responseCode));

                InputStreamReader in = new InputStreamReader(connection.getInputStream());
                BufferedReader reader = new BufferedReader(in);
                StringBuilder sb = new StringBuilder();
                int read;
                char[] buff = new char[1024 * 2];
                // Reads in 2048-char chunks until read returns -1 at the end of the stream.
                while ((read = reader.read(buff, 0, buff.length)) > 0) {
                    sb.append(buff, 0, read);
                }
                inputStreamToString = sb.toString();
                // This runs on the worker thread, so vetSent and onError are called off the main
                // thread.
                handleResponse(inputStreamToString, callback);
                in.close();
                reader.close();
            } catch (IOException e) {
                Log.i("HisaAPI", "ERROR: " + e.getMessage());
                callback.onError();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            Log.i("HisaAPI", "AsyncTASK END");
            // Null when the request failed before a full body was read.
            return inputStreamToString;
        }
    }

    /**
     * Uses the callback of the most recent post(). getInstance() is null before any post(), so
     * call this only afterwards.
     */
    public static void handleResponse(String result) {
        handleResponse(result, getInstance().postVetForHorseCallback);
    }

    private static void handleResponse(String result, PostVetForHorseCallback callback) {
        try {
            // Parsing only checks that the server answered with a JSON object
            JSONObject json = new JSONObject(result);
            callback.vetSent();
        } catch (Exception e) {
            Log.i("HisaAPI", "ERROR: " + e.getMessage());
            // A reply that is not a JSON object, such as plain text or an array, lands here.
            callback.onError();
        }
    }

}
