/*
 * Sends signed, form-encoded POST requests to the server about a user's email address and turns
 * the outcome into a numeric code. Both request methods build one parameter string from a random
 * nonce, the current UserDetails values, the device id and a task name. They sign it with
 * SyncDB.getSignature, pass the signature in the URL query and send the same string as the body.
 * sendEmailValidation reads the reply text to tell a sent email from an address already in use,
 * while sendEmailValidated only reports whether the exchange finished without an exception.
 * isValidEmail is a local regex check with no network use.
 */
package com.melromex.equitrace.utils;

import android.preference.PreferenceManager;
import android.util.Log;

import com.melromex.equitrace.EquiTrace;
import com.melromex.equitrace.SyncDB;
import com.melromex.equitrace.UserDetails;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;

public class EmailUtils {

    private static final String TAG = "EmailUtils";

    /**
     * Check if email address is valid
     *
     * @param email Provided email address
     * @return True if email is valid, false otherwise
     */
    public static boolean isValidEmail(String email) {
        String regex = "^[\\w+!#$%&'*\\-/=?^_`{|}~.]+@([\\w-]+\\.)+[\\w-]{2,63}$";
        return (email.matches(regex));
    }

    /**
     * Returns 1 when the reply contains emailSent, -2 when it does not but contains emailInUse,
     * and -1 for any other completed reply. It returns 0 when any step throws, including a
     * connection failure, a timeout or an HTTP error status that makes getInputStream throw.
     */
    public static long sendEmailValidation(String email) {
        // Starts at 2 and is then overwritten by the HTTP status. Since no HTTP status is 1, the
        // value 1 can only come from the emailSent check below.
        long responseCode = 2;
        boolean emailInUse = false;
        HttpURLConnection connection = null;
        try {
            Log.i(TAG, "Start of email verify request");
            Random rand = new Random();
            // nextInt(100000000) gives 0 to 99999999, so adding 10000000 puts the nonce in the
            // range 10000000 to 109999999.
            int nonce = rand.nextInt(100000000) + 10000000; // generate a random nonce
            email = URLEncoder.encode(email, "utf-8");
            // details stored to check signature for
            UserDetails details = UserDetails.getInstance();
            String name = details.getName();
            String deviceNickName = SyncDB.getDeviceId(PreferenceManager.getDefaultSharedPreferences(EquiTrace.getContext()));
            details.getFarmCode();
            // The signature is computed over exactly this string, which is also the request body,
            // so any change to a parameter here changes the signature as well.
            String getComponent = "nonce=" + nonce
                    + "&name=" + name
                    + "&farm=" + details.getFarmCode()
                    + "&password=" + details.getPasswordHash()
                    + "&device=" + deviceNickName
                    + "&create=0"
                    + "&task=" + "emailVerify"
                    + "&email=" + email;

            // Open connection to url
            URL url = new URL(com.melromex.equitrace.Globals.SERVER_URL + "emailAPI.php" + "?signature=" + SyncDB.getSignature(getComponent));
            connection = (HttpURLConnection) url.openConnection();
            // Each timeout is 5000 ms; hitting either one throws, and the method then returns 0.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
            Log.i(TAG, "About to start connection");
            connection.setDoOutput(true);

            // store data
            OutputStream outStream = new BufferedOutputStream(connection.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outStream, "UTF-8"));
            writer.write(getComponent);
            writer.flush();
            // Closing the writer completes the body before getResponseCode waits for the reply.
            writer.close();
            outStream.close();
            Log.i(TAG, "Output connection closed");
            responseCode = connection.getResponseCode();
            Log.i(TAG, "Got response code " + responseCode);
            InputStream in = connection.getInputStream();
            // Read and process data
            BufferedReader data = new BufferedReader(new InputStreamReader(in));
            StringBuilder emailStatus = new StringBuilder();
            String tempLine;
            while ((tempLine = data.readLine()) != null) {
                emailStatus.append(tempLine);
                emailStatus.append('\n');
                Log.i("CONNECT", "Read Data" + emailStatus.toString());
            }
            data.close();
            Log.i(TAG, "Done");
            // Both markers are checked independently. If the reply holds both, emailSent wins in
            // the return logic below.
            if (emailStatus.toString().contains("emailSent")) {
                responseCode = 1;
            }
            if (emailStatus.toString().contains("emailInUse")) {
                emailInUse = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception getting code " + e.getMessage());
            return 0;
        } finally {
            // Runs on every path, including the early return 0 from the catch, so the connection
            // is released whenever it was opened.
            if (connection != null) connection.disconnect();
        }
        if (responseCode == 1)
            return 1;
        else if (emailInUse)
            return -2;
        else return -1;
    }

    /**
     * Returns 1 whenever the request completes without an exception and 0 otherwise. The reply
     * text is read to the end but never examined, and the HTTP status is only logged.
     */
    public static long sendEmailValidated(String email) {
        long responseCode = 2;
        try {
            Log.i(TAG, "Start of email validated request");
            Random rand = new Random();
            int nonce = rand.nextInt(100000000) + 10000000; // generate a random nonce
            email = URLEncoder.encode(email, "utf-8");
            // details stored to check signature for
            UserDetails details = UserDetails.getInstance();
            String name = details.getName();
            String deviceNickName = SyncDB.getDeviceId(PreferenceManager.getDefaultSharedPreferences(EquiTrace.getContext()));
            details.getFarmCode();
            String getComponent = "nonce=" + nonce
                    + "&name=" + name
                    + "&farm=0"
                    + "&password=" + details.getPasswordHash()
                    + "&device=" + deviceNickName
                    + "&create=0"
                    + "&task=" + "emailSaveemail"
                    + email;

            // Open connection to url
            URL url = new URL(com.melromex.equitrace.Globals.SERVER_URL + "farm.php" + "?signature=" + SyncDB.getSignature(getComponent));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
            Log.i(TAG, "About to start connection");
            connection.setDoOutput(true);

            // store data
            OutputStream outStream = new BufferedOutputStream(connection.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outStream, "UTF-8"));
            writer.write(getComponent);
            writer.flush();
            writer.close();
            outStream.close();
            Log.i(TAG, "Output connection closed");
            responseCode = connection.getResponseCode();
            Log.i(TAG, "Got response code " + responseCode);
            InputStream in = connection.getInputStream();
            // Read and process data
            BufferedReader data = new BufferedReader(new InputStreamReader(in));
            StringBuilder emailStatus = new StringBuilder();
            String tempLine;
            while ((tempLine = data.readLine()) != null) {
                emailStatus.append(tempLine);
                emailStatus.append('\n');
                Log.i("CONNECT", "Read Data" + emailStatus.toString());
            }
            Log.i(TAG, "Done");

        } catch (Exception e) {
            Log.e(TAG, "Exception saving email " + e.getMessage());
            return 0;
        }
        return 1;
    }
}
