/*
 * Sends a signed, form-encoded POST that updates an existing division's name, identified by its
 * id, and hands the parsed JSON reply (a list of divisions) to the callback. The id and name are
 * read from the Division passed in, and getStringBuilder assembles the body. SyncDB.getSignature
 * signs that body for the query string before it is written. Any exception becomes
 * callback.onError, and the request runs synchronously on the caller's thread.
 */
package com.melromex.equitrace.divisions.api;

import android.util.Log;

import com.melromex.equitrace.SyncDB;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.divisions.models.Division;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;

public class UpdateDivision {
    private static final String TAG = "UpdateDivision";

    /**
     * A null division throws NullPointerException inside the try, so it is reported through
     * onError rather than propagated.
     */
    public static void post(Division division, final UpdateDivisionCallback callback) {
        //assign HttpURLConnection
        HttpURLConnection urlConnection = null;
        try {
            Log.i(TAG, "Start of email verify request");
            //assign URL
            URL url;
            InputStreamReader isr;
            BufferedReader in;
            int responseCode;
            StringBuilder stringBuilder;
            //initialise output stream and output stream writer
            OutputStream out;
            BufferedWriter writer;
            //build the signed request
            int nonce = (new SecureRandom().nextInt(100000000)) + 10000000;
            stringBuilder = getStringBuilder(nonce, division.getDivisionId(), division.getDivisionName());
            // The signature is bound to this exact body text, which is written unchanged below.
            url = new URL(com.melromex.equitrace.Globals.SERVER_URL + "division.php?task=updateDivision&signature=" + SyncDB.getSignature(stringBuilder.toString()));
            //open the connection
            urlConnection = (HttpURLConnection) url.openConnection();
            //set timeout time
            urlConnection.setConnectTimeout(5000);
            // Connect and read are each limited to 5000 ms; a timeout surfaces as onError.
            urlConnection.setReadTimeout(5000);
            //indicate that a url query will be sent using post
            urlConnection.setRequestMethod("POST");
            //set content type
            urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
            Log.i(TAG, "About to start connection");
            urlConnection.setDoOutput(true);
            //initialise output stream and output stream writer
            out = new BufferedOutputStream(urlConnection.getOutputStream());
            writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
            //write the query to the stream
            writer.write(stringBuilder.toString());
            //flush the stream writer and close output stream and writer
            writer.flush();
            // Closing the writer also closes the output stream, completing the request body so the
            // response can be read.
            writer.close();
            out.close();
            Log.i(TAG, "Output connection closed");
            //get the response code
            responseCode = urlConnection.getResponseCode();
            // A status of 400 or more makes getInputStream throw, so the reply is not parsed and
            // onError runs.
            Log.i(TAG, String.format("Response code = %d", responseCode));
            //read the response body
            isr = new InputStreamReader(urlConnection.getInputStream());
            in = new BufferedReader(isr);
            // Reads 2048-char chunks until read returns -1.
            int bufferSize = 1024 * 2;
            char[] buffer = new char[bufferSize];
            stringBuilder = new StringBuilder();
            int charRead;
            while ((charRead = in.read(buffer, 0, buffer.length)) > 0) {
                stringBuilder.append(buffer, 0, charRead);
            }
            // The reader is closed before the callback, so the stream is released before control
            // passes to caller code.
            in.close();
            // An empty or non-array body parses to an empty list. An exception thrown by
            // divisionUpdated is caught below and also triggers onError.
            callback.divisionUpdated(DivisionsParser.parseJSONString(stringBuilder.toString()));

        } catch (Exception e) {
            Log.e(TAG, "ERROR: " + e.getMessage());
            callback.onError();
        } finally {
            // Only the connection is released here; on the success path the reader was already
            // closed in the try block.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * The body order is nonce, name, farm, password, id, division, and only the division name
     * passes through encodeValue.
     */
    private static StringBuilder getStringBuilder(int nonce, int ID, String divisionName) {
        UserDetails userDetails = UserDetails.getInstance();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("nonce=");
        stringBuilder.append(nonce);
        stringBuilder.append("&name=");
        stringBuilder.append(userDetails.getName());
        stringBuilder.append("&farm=");
        stringBuilder.append(userDetails.getFarmCode());
        stringBuilder.append("&password=");
        stringBuilder.append(userDetails.getPasswordHash());
        stringBuilder.append("&id=");
        stringBuilder.append(ID);
        stringBuilder.append("&division=");
        stringBuilder.append(encodeValue(divisionName));
        return stringBuilder;
    }

    /**
     * Encodes the value as UTF-8 form data, so "Top Field" becomes "Top+Field"; a null name
     * becomes the text "null" through String.valueOf.
     */
    private static String encodeValue(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected to be reached.
            throw new RuntimeException(e);
        }
    }

    public interface UpdateDivisionCallback {
        void divisionUpdated(ArrayList<Division> divisions);

        void onError();
    }
}
