/*
 * Sends JSON requests with a bearer token over HttpURLConnection. Each public method opens a
 * connection, sets 5-second connect and read timeouts and adds the Authorization header through
 * setAuthorization. It then either posts a body and reports the status, or returns the body of a
 * successful GET. Every connection that was opened is disconnected in the finally block.
 */
package com.melromex.equitrace.OAuth2;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Requests to an OAuth2-protected API, authorised with the bearer token from OAuth2TokenRequest.
 */
public class OAuth2Request {

    private static final String TAG = "OAuth2";

    /**
     * Posts the payload as JSON and returns the HTTP status code, or OAuth2Client.FAILED_CONNECT
     * when the request could not be made. A null or invalid token is still sent; the server then
     * answers 401.
     */
    public static int sendPostRequest(final OAuth2Token token, final String endpoint, final JSONObject payload) {
        // Declared outside the try so the finally block can disconnect it even when a later step
        // throws.
        HttpURLConnection connection = null;
        try {
            URL url = new URL(endpoint);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            setAuthorization(connection, token);
            connection.setRequestProperty("content-type", "application/json");
            connection.setRequestProperty("accept", "application/json");
            connection.setDoOutput(true);

            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);
            // A null payload is sent as an empty JSON object, so the request always carries a
            // body.
            writer.write(payload == null ? "{}" : payload.toString());
            writer.flush();
            // The body is flushed and closed before getResponseCode, which sends the request and
            // waits for the reply.
            writer.close();

            // Error statuses do not throw here, so a 4xx or 5xx code is returned to the caller
            // like a success code.
            int responseCode = connection.getResponseCode();
            Log.i(TAG, "POST response code " + responseCode);
            return responseCode;
        } catch (IOException e) {
            // Also catches MalformedURLException from the URL constructor, so a bad endpoint gives
            // FAILED_CONNECT rather than an exception.
            Log.e(TAG, "POST failed: " + e.getMessage());
            return OAuth2Client.FAILED_CONNECT;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns the response body. A 404 throws FileNotFoundException (what HttpURLConnection throws
     * for it); other failures, including any other error status, throw IOException.
     */
    public static String sendGetRequest(final OAuth2Token token, final String endpoint) throws FileNotFoundException, IOException {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(endpoint);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("GET");
            setAuthorization(connection, token);
            connection.setRequestProperty("accept", "application/json");

            int responseCode = connection.getResponseCode();
            Log.i(TAG, "GET response code " + responseCode);
            // The status is checked before the body is read, because getInputStream throws on
            // error statuses; a 404 thus keeps its own exception type.
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new FileNotFoundException(endpoint);
            }
            // Any other status of 400 or above, for example 401 for a rejected token, becomes
            // IOException with the message "HTTP 401".
            if (responseCode >= 400) {
                throw new IOException("HTTP " + responseCode);
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so each line gets a '\n' back; a non-empty body
                // therefore always ends with a newline.
                builder.append(line).append('\n');
            }
            reader.close();
            return builder.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void setAuthorization(HttpURLConnection connection, OAuth2Token token) {
        // With no token or no access token, no Authorization header is set at all rather than
        // "Bearer null".
        if (token != null && token.getAccessToken() != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token.getAccessToken());
        }
    }
}
