package com.melromex.equitrace.api.hisa_api.api_calls;

import android.util.Log;

import com.melromex.equitrace.Globals;
import com.melromex.equitrace.HorsePendingAdminDrug;
import com.melromex.equitrace.SyncDB;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.api.hisa_api.models.HisaHorseCanRace;
import com.melromex.equitrace.api.hisa_api.models.HisaHorseMedical;
import com.melromex.equitrace.api.hisa_api.models.HisaPerson;
import com.melromex.equitrace.hisa.procedures.model.Procedure;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entry point for the HISA (Horseracing Integrity and Safety Authority) look-ups and uploads, and
 * the base of the individual calls in this package.
 *
 * Reads (horses, people, vaccine cards, can-race status) go straight to the HISA public API at
 * HISA_URL with the X-API-KEY header. Medical records are posted to the EquiTrace server
 * (Globals.SERVER_URL + "hisa.php", signed like every other sync request), which forwards them to
 * HISA under the farm's account.
 *
 * Every request runs off the main thread, and every callback is made on that background thread;
 * callers that touch views post back to the UI thread themselves.
 */
public class HisaAPI {

    protected static final String TAG = "HisaAPI";

    /**
     * Base of the HISA public API. The system property "equitrace.hisa.url" replaces the default,
     * for example -Dequitrace.hisa.url=http://localhost:8089/hisa/ for a stand-in server.
     */
    public static final String HISA_URL = System.getProperty("equitrace.hisa.url", "https://public-api.hisausapps.org");

    /**
     * Sent as X-API-KEY on every HISA request.
     */
    protected static final String HISA_API_KEY = "YOUR_HISA_API_KEY";

    private static final int TIMEOUT_MS = 15000;

    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();

    public HisaAPI() {

    }

    /**
     * True when the HISA base URL is a staging host, so the main screen can flag that results
     * are not live.
     */
    public static boolean pointingToStaging() {
        return HISA_URL.toLowerCase(Locale.ENGLISH).contains("staging");
    }

    // ---------------------------------------------------------------------------------------
    // Horse look-ups, each handled by its own call class.
    // ---------------------------------------------------------------------------------------

    /**
     * Delivers the first horse whose name matches.
     */
    public void getHorseByName(String name, GetHorseByNameCallback callback) {
        new GetHorseByName().getHorseByName(name, callback);
    }

    /**
     * Delivers the first horse out of the named dam foaled in the given year.
     */
    public void getHorseByDam(String damName, int year, GetHorseByDamCallback callback) {
        new GetHorseByDam().getHorseByDamAndYear(damName, year, callback);
    }

    /**
     * Delivers the horses whose names start with the typed text.
     */
    public void getHorseByAutocomplete(String name, GetHorseByNameAutocompleteCallback callback) {
        new GetHorseByNameAutocomplete().getHorseByNameAutocomplete(name, callback);
    }

    /**
     * Delivers the Coggins expiry from the horse's vaccine card.
     */
    public void getHorseCogginsExpiry(String hisaHorseId, GetHorseCogginsExpiryCallback callback) {
        new GetHorseCogginsExpiry().get(hisaHorseId, callback);
    }

    /**
     * Asks HISA whether the horse may race: GET {HISA_URL}api/horse/{id}/can-race, answered with
     * {"canRace": bool, "reason": "..."}. Any failure, including an empty id, gives onError.
     */
    public void getHorseCanRace(final String hisaHorseId, final CanRaceCallback callback) {
        runInBackground(() -> {
            try {
                if (hisaHorseId == null || hisaHorseId.trim().isEmpty()) {
                    throw new IOException("No HISA horse id");
                }
                String response = getRequest(hisaUrl("api/horse/" + pathSegment(hisaHorseId.trim()) + "/can-race"));
                callback.horseCanRaceResult(new HisaHorseCanRace(new JSONObject(response)));
            } catch (Exception e) {
                Log.i(TAG, "ERROR: can race " + e.getMessage());
                callback.onError();
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // People
    // ---------------------------------------------------------------------------------------

    /**
     * Searches HISA people by first name, last name and date of birth (as typed):
     * GET {HISA_URL}api/person/search?firstName=..&lastName=..&dateOfBirth=.., answered with a
     * JSON array of people. No match gives an empty list; a failed request or a body that is not
     * an array gives onError.
     */
    public void getPersonByNameAndDOB(final String firstName, final String lastName, final String dateOfBirth,
                                      final GetPersonCallback callback) {
        runInBackground(() -> {
            try {
                String url = hisaUrl(String.format(Locale.ENGLISH, "api/person/search?firstName=%s&lastName=%s&dateOfBirth=%s",
                        queryValue(firstName), queryValue(lastName), queryValue(dateOfBirth)));
                String response = getRequest(url);
                JSONArray array = new JSONArray(response.trim().isEmpty() ? "[]" : response);
                ArrayList<HisaPerson> people = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    people.add(new HisaPerson(array.getJSONObject(i)));
                }
                callback.personResult(people);
            } catch (Exception e) {
                Log.i(TAG, "ERROR: person search " + e.getMessage());
                callback.onError();
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // Medical records
    // ---------------------------------------------------------------------------------------

    /**
     * Sends a procedure (Coggins, exams, surgery...) as a HISA medical record, treated by the
     * current user.
     */
    public void postHisaHorseMedical(final Procedure procedure, final PostHorseMedicalCallback callback) {
        runInBackground(() -> {
            try {
                HisaHorseMedical medical = new HisaHorseMedical(procedure, treatingPersonId());
                postMedical(medical, procedure, callback);
            } catch (Exception e) {
                Log.i(TAG, "ERROR: medical " + e.getMessage());
                callback.onError();
            }
        });
    }

    /**
     * Sends a drug or vaccine administration as a HISA medical record, treated by the current
     * user.
     */
    public void postHisaHorseMedical(final HorsePendingAdminDrug administeredDrug, final PostHorseMedicalCallback callback) {
        runInBackground(() -> {
            try {
                HisaHorseMedical medical = new HisaHorseMedical(administeredDrug, treatingPersonId());
                postMedical(medical, administeredDrug, callback);
            } catch (Exception e) {
                Log.i(TAG, "ERROR: medical " + e.getMessage());
                callback.onError();
            }
        });
    }

    /**
     * The JSON payload is signed and posted to the EquiTrace server, which answers with the stored
     * record as JSON. A record the server did not accept comes back with an empty
     * hisaHorseMedicalId. When the answer carries the time HISA received it (hisaSentTS), the
     * caller is given it together with the record it sent.
     */
    private static void postMedical(HisaHorseMedical medical, Procedure original, PostHorseMedicalCallback callback) throws Exception {
        String body = medical.getJsonString(UserDetails.getInstance());
        String url = Globals.SERVER_URL + "hisa.php?signature=" + SyncDB.getSignature(body);
        String response = postJson(url, body);

        HisaHorseMedical result = new HisaHorseMedical(new JSONObject(response));
        if (result.getHisaHorseMedicalId() == null) {
            result.setHisaHorseMedicalId("");
        }

        if (result.getHisaSentTS() > 0) {
            callback.horseMedicalResultWithOriginalProcedure(result, original);
        } else {
            callback.horseMedicalResult(result);
        }
    }

    private static String treatingPersonId() throws IOException {
        String hisaId = UserDetails.getInstance().getHisaId();
        if (hisaId == null || hisaId.isEmpty()) {
            throw new IOException("The user has no HISA id");
        }
        return hisaId;
    }

    // ---------------------------------------------------------------------------------------
    // HTTP helpers shared by the calls in this package
    // ---------------------------------------------------------------------------------------

    protected static void runInBackground(Runnable task) {
        BACKGROUND.execute(task);
    }

    /**
     * HISA_URL joined to a relative path, with exactly one slash between them.
     */
    protected static String hisaUrl(String path) {
        String base = HISA_URL.endsWith("/") ? HISA_URL : HISA_URL + "/";
        return base + (path.startsWith("/") ? path.substring(1) : path);
    }

    /**
     * Percent-encodes one path segment, so names with spaces or slashes stay in their segment.
     */
    protected static String pathSegment(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8").replace("+", "%20");
    }

    protected static String queryValue(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value == null ? "" : value.trim(), "UTF-8");
    }

    /**
     * GETs a HISA URL with the API key and returns the body. Status 400 and above throws
     * HisaHttpException, which carries the status code.
     */
    protected static String getRequest(String url) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("X-API-KEY", HISA_API_KEY);
            connection.setRequestProperty("accept", "application/json");
            return readResponse(connection);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * POSTs a JSON body and returns the response body. Status 400 and above throws
     * HisaHttpException.
     */
    protected static String postJson(String url, String jsonBody) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("accept", "application/json");
            connection.setRequestProperty("content-type", "application/json");

            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);
            writer.write(jsonBody);
            writer.flush();
            writer.close();

            return readResponse(connection);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readResponse(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        Log.i(TAG, String.format(Locale.ENGLISH, "Response code = %d", status));
        if (status >= 400) {
            throw new HisaHttpException(status);
        }
        InputStream stream = connection.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[2048];
        int read;
        while ((read = reader.read(buffer, 0, buffer.length)) > 0) {
            builder.append(buffer, 0, read);
        }
        reader.close();
        return builder.toString();
    }

    /**
     * An HTTP error status from a HISA or server request.
     */
    protected static class HisaHttpException extends IOException {
        private final int status;

        HisaHttpException(int status) {
            super("HTTP " + status);
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }
}
