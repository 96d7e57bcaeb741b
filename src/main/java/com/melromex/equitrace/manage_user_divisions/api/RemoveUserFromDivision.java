/*
 * Asks the server to remove one user from one division and returns the membership list in the
 * reply. The body, signing, timeouts and parsing follow the same steps as the add request, and
 * only the task removeUserDivision in the URL differs. Success delivers the parsed list through
 * divisionsReturned, and any exception, including a timeout or an error status, goes to onError.
 * The call blocks the calling thread, and the callback runs on that same thread.
 */
package com.melromex.equitrace.manage_user_divisions.api;

import android.util.Log;

import com.melromex.equitrace.SyncDB;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.manage_user_divisions.model.UserDivision;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

public class RemoveUserFromDivision {
    private static final String TAG = "RemoveUserFromDivision";
    public static void post(String divisionId, String userId, RemoveUserFromDivisionCallback callback) {

        try {

            Log.i(TAG, "Start of Remove User from Division");
            Object[] responseCodeObject = new Object[1];
            Random r = new SecureRandom();
            // nextInt(100000000) yields 0 to 99999999, so the nonce falls between 10000000 and
            // 109999999.
            int nonce = r.nextInt(100000000) + 10000000;

            StringBuilder postData = getStringBuilder(nonce, divisionId, userId);

            // The signature covers this exact body string, so the body must not change before it
            // is written.
            String signature = SyncDB.getSignature(postData.toString());
            String url = com.melromex.equitrace.Globals.SERVER_URL + "division.php?task=removeUserDivision&signature=" + signature;

            URL url_obj = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) url_obj.openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");

            Log.i(TAG, "About to start connection");
            urlConnection.setDoOutput(true);
            OutputStream url_os = new BufferedOutputStream(urlConnection.getOutputStream());
            BufferedWriter url_w = new BufferedWriter(new OutputStreamWriter(url_os, "UTF-8"));
            url_w.write(postData.toString());
            url_w.flush();
            url_w.close();
            url_os.close();
            Log.i(TAG, "Output connection closed");

            // Reading the status sends the request; a status of 400 or more makes getInputStream
            // throw, which leads to onError.
            responseCodeObject[0] = urlConnection.getResponseCode();
            Log.i(TAG, String.format("Response code = %d", responseCodeObject[0]));

            InputStream is = urlConnection.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);

            int numCharsRead;
            char[] charArray = new char[2048];

            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(isr);

            // Chunks of up to 2048 chars are appended until read returns -1.
            while ((numCharsRead = reader.read(charArray,0,2048)) > 0) {
                sb.append(charArray, 0, numCharsRead);
            }
            reader.close();
            // The connection is closed here, once the whole reply has been read and before
            // parsing.
            urlConnection.disconnect();
            String result = sb.toString();

            // A reply that is not a JSON array yields an empty list, which is still delivered as
            // success.
            ArrayList<UserDivision> userDivisions = UserDivisionsParser.parseJSONString(result);

            callback.divisionsReturned(userDivisions);
        } catch (Exception ex) {
            Log.e(TAG, "ERROR: " + ex.getMessage());
            callback.onError();
        }
    }

    private static StringBuilder getStringBuilder(int nonce, String divisionId, String userId) {
        final UserDetails user = UserDetails.getInstance();

        StringBuilder postData = new StringBuilder();
        postData.append("nonce=");
        postData.append(nonce);
        postData.append("&name=");
        postData.append(user.getName());
        postData.append("&farm=");
        postData.append(user.getFarmCode());
        postData.append("&password=");
        postData.append(user.getPasswordHash());
        postData.append("&user=");
        postData.append(userId);
        // Field names and order match the add request, so only the task in the URL tells the two
        // apart.
        postData.append("&divisionId=");
        postData.append(divisionId);
        return postData;
    }

    public interface RemoveUserFromDivisionCallback {
        void divisionsReturned(ArrayList<UserDivision> divisions);
        void onError();
    }
}
