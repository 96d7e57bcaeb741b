/*
 * Fetches the signed-in user's account details from the server with one signed GET request and
 * reports the result through GetUserInfoCallback. get builds two query strings from the same nonce
 * and UserDetails: one is sent as the URL query, and the other is passed to SyncDB.getSignature
 * and sent as the signature parameter. getResponse reads the reply body. A 200 reply is parsed
 * into UserInfo; any other code, or any exception, goes to callback.failed. The call blocks on
 * network I/O, which is why UserInfoDB runs it on an executor thread.
 */
package com.melromex.equitrace.user_info.api;

import android.util.Log;

import com.melromex.equitrace.SyncDB;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.user_info.api.parser.UserInfoParser;
import com.melromex.equitrace.utils.SafeStringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

public class GetUserInfo {

    private static final String TAG = "GetUserInfo";
    private static final String TASK = "getUserInfo";
    private static final String PLATFORM = "android-pro";

    public static void get(UserDetails userDetails, GetUserInfoCallback callback) {
        try {
            Log.i(TAG, "Start of getUserInfo");
            // nextInt(100000000) yields 0 to 99,999,999, so the nonce lies between 10,000,000 and
            // 109,999,999.
            int nonce = new SecureRandom().nextInt(100000000) + 10000000;
            String payload = getURLPayload(nonce, userDetails).toString();
            // The signature covers getSignaturePayload, not the query actually sent. The two
            // strings differ in field order, and only the sent query carries platform.
            URL url = new URL(String.format("%s/user/?signature=%s&%s",
                    com.melromex.equitrace.Globals.SERVER_URL,
                    SyncDB.getSignature(getSignaturePayload(nonce, userDetails).toString()),
                    payload));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            // Set connection and read timeouts
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("GET");

            Log.i(TAG, "About to start connection");
            int responseCode;
            String response;
            // disconnect sits in finally so the connection is released even when reading the body
            // throws; the outer catch then reports that failure.
            try {
                responseCode = conn.getResponseCode();
                Log.i(TAG, String.format("Response code = %d", responseCode));
                response = getResponse(conn);
            } finally {
                conn.disconnect();
            }
            // A parse exception from UserInfoParser.parseJSONString reaches the outer catch, so a
            // malformed 200 body still ends in callback.failed. An exception thrown inside
            // callback.successful likewise leads to failed being called as well.
            if (responseCode == 200) {
                callback.successful(UserInfoParser.parseJSONString(response));
            } else {
                // parseResponse yields the server's message field, or an empty string when there
                // is none.
                callback.failed(UserInfoParser.parseResponse(response));
            }

        } catch (Exception e) {
            Log.e(TAG, "ERROR: " + e.getMessage());
            // e.getMessage() can be null, so implementations must accept a null message.
            callback.failed(e.getMessage());
        }
    }

    /**
     * Field order is nonce, task, name, farm, password, platform; the password hash and platform
     * are appended without further encoding.
     */
    private static StringBuilder getURLPayload(int nonce, UserDetails userDetails) {
        String userName = userDetails.getName();
        // Only the farm code is trimmed and has spaces written as %20 before serverSafeString. The
        // name goes in as given, with spaces as %20 so the request line stays valid.
        String farmCode = userDetails.getFarmCode().trim().replace(" ", "%20");
        return new StringBuilder("nonce=").append(nonce).append("&task=").append(TASK).append("&name=")
                .append(SafeStringUtils.serverSafeString(userName).replace(" ", "%20")).append("&farm=")
                .append(SafeStringUtils.serverSafeString(farmCode)).append("&password=")
                .append(userDetails.getPasswordHash()).append("&platform=").append(PLATFORM);
    }

    private static StringBuilder getSignaturePayload(int nonce, UserDetails userDetails) {
        // Name and farm get the same trim and %20 replacement but no serverSafeString, and the
        // order puts password before farm with no platform field.
        String userName = userDetails.getName().trim().replace(" ", "%20");
        String farmCode = userDetails.getFarmCode().trim().replace(" ", "%20");
        String payload = "nonce=" + nonce + "&task=" + TASK + "&name=" + userName +
                "&password=" + userDetails.getPasswordHash() + "&farm=" + farmCode;
        return new StringBuilder(payload);
    }

    private static String getResponse(HttpURLConnection conn) throws IOException {
        // HttpURLConnection caches the response code from the first call, so asking again here
        // sends no second request. Error bodies come from getErrorStream because getInputStream
        // throws for codes of 400 and above.
        if (conn.getResponseCode() == 200) {
            InputStream responseStream = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
            try {
                StringBuilder sb = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append('\n');
                }

                return sb.toString();
            } finally {
                // Closing the reader also closes the underlying response stream.
                reader.close();
            }
        } else {
            InputStream responseStream = conn.getErrorStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
            try {
                StringBuilder sb = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    sb.append(line).append('\n');
                }

                return sb.toString();
            } finally {
                reader.close();
            }
        }
    }
}
