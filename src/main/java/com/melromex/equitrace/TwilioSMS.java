/*
 * Sends signed form POSTs to PHP endpoints under the twilio/ path of the app's server and turns
 * each JSON reply into a numeric status. Each of the three methods builds a url-encoded body with
 * a random nonce and a task name, signs that exact string with SyncDB.getSignature, and puts the
 * signature in the query string while the body goes in the POST. Replies are read whole and parsed
 * as JSON; the result stays -1 when the reply is not JSON or lacks the expected key, and becomes 0
 * when any other exception is thrown.
 */
package com.melromex.equitrace;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class TwilioSMS {

    /**
     * String.valueOf turns null into the text "null" before encoding, and URLEncoder uses form
     * encoding, so "a b&c" becomes "a+b%26c".
     */
    private static String formValue(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    /**
     * Requests SMS via the Android3 API
     * @param number the number to send the token to
     * @return the code from the response, -1 if none could be read, 0 if the request failed
     */
    public static long sendSMSValidation(final String number) {
        long status = -1;
        HttpURLConnection conn = null;
        try {
            Log.i("Twilio", "Start of SMS request");
            Random rand = new Random();
            // nextInt(100000000) yields 0 to 99,999,999, so the nonce runs from 10,000,000 to
            // 109,999,999, always 8 or 9 digits.
            int nonce = rand.nextInt(100000000) + 10000000;
            String encodedNumber = URLEncoder.encode(number, "utf-8");
            String data = "nonce=" + nonce + "&To=" + encodedNumber + "&task=sms";

            // The signature is computed over exactly the string later written as the body, so
            // changing data after this point would leave the two out of step.
            URL url = new URL(Globals.SERVER_URL + "twilio/checkViaSMS.php" +
                    "?signature=" + SyncDB.getSignature(data));

            conn = (HttpURLConnection) url.openConnection();
            // Five-second connect and read limits; a timeout throws, and the method returns 0.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");
            Log.i("Twilio", "About to start connection");

            conn.setDoOutput(true);

            OutputStream fos = new BufferedOutputStream(conn.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
            writer.write(data);

            writer.flush();
            // Closing the writer completes the body before the response is requested.
            writer.close();
            fos.close();
            Log.i("Twilio", "Output connection closed");


            // The status code is only logged; an error status makes getInputStream throw
            // IOException, which lands in the outer catch and returns 0.
            int status_code = conn.getResponseCode();
            Log.i("Twilio", "Got response code " + status_code);
            InputStream input = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));

            StringBuilder result = new StringBuilder();
            String line;
            while((line = reader.readLine()) != null) {
                result.append(line).append('\n');
            }
            reader.close();

            Log.i("Twilio", "Done");

            try {
                JSONObject json = new JSONObject(result.toString());

                if (json.has("code")) {
                    // A code that is not a whole number throws NumberFormatException, which the
                    // inner catch does not handle, so the outer catch returns 0 rather than -1.
                    status = Long.parseLong(json.getString("code"));
                }

            } catch (JSONException e) {
                Log.i("Twilio", "Json Exception "+e.getMessage());
                status = -1;
            }

        } catch (Exception e) {
            Log.e("Twilio", "Exception getting token "+e.getMessage());
            status = 0;
        } finally {
            // Runs on every path, releasing the connection even after an exception.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return status;
    }

    /**
     * Same flow as sendSMSValidation, but the body carries the user name and farm code, each
     * form-encoded through formValue, for the forgotPassword task; the result is the reply's code
     * field under the same -1 and 0 rules.
     */
    public static long requestForgotPasswordToken(String username, String farmCode) {
        long status = -1;
        HttpURLConnection conn = null;
        try {
            Log.i("Twilio", "Start of SMS request");
            Random rand = new Random();
            int nonce = rand.nextInt(100000000) + 10000000;
            String data = "nonce=" + nonce + "&name=" + formValue(username) + "&farm=" + formValue(farmCode) + "&task=forgotPassword";

            URL url = new URL(Globals.SERVER_URL + "twilio/forgotPassword.php" +
                    "?signature=" + SyncDB.getSignature(data));

            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");
            Log.i("Twilio", "About to start connection");

            conn.setDoOutput(true);

            OutputStream fos = new BufferedOutputStream(conn.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
            writer.write(data);

            writer.flush();
            writer.close();
            fos.close();
            Log.i("Twilio", "Output connection closed");


            int status_code = conn.getResponseCode();
            Log.i("Twilio", "Got response code " + status_code);
            InputStream input = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));

            StringBuilder result = new StringBuilder();
            String line;
            while((line = reader.readLine()) != null) {
                result.append(line).append('\n');
            }
            reader.close();

            try {
                JSONObject json = new JSONObject(result.toString());

                if (json.has("code")) {
                    status = Long.parseLong(json.getString("code"));
                }

            } catch (JSONException e) {
                Log.i("Twilio", "Json Exception "+e.getMessage());
                status = -1;
            }

        } catch (Exception e) {
            Log.e("Twilio", "Exception getting token "+e.getMessage());
            status = 0;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }


        return status;
    }


    /**
     * Besides the invitee's name and number, the body carries the inviting user's name, farm code
     * and password hash, the numeric auth level unencoded, and the csv horse list. The result is
     * read from the reply's status key rather than code, as an int, with the same -1 and 0
     * fallbacks.
     */
    public static int sendInviteToken(UserDetails user, String username, String number, int auth, String csv) {
        int status = -1;
        HttpURLConnection conn = null;
        try {
            Random rand = new Random();
            int nonce = rand.nextInt(100000000) + 10000000;
            String data = "nonce=" + nonce + "&name=" + formValue(user.getName()) + "&farm=" + formValue(user.getFarmCode()) + "&invite=" + formValue(username) + "&To=" + formValue(number) + "&password=" + formValue(user.getPasswordHash()) + "&type=" + auth + "&horseList=" + formValue(csv) + "&task=sendInvite";

            URL url = new URL(Globals.SERVER_URL + "twilio/sendInvite.php" +
                    "?signature=" + SyncDB.getSignature(data));

            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");

            conn.setDoOutput(true);

            OutputStream fos = new BufferedOutputStream(conn.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
            writer.write(data);

            writer.flush();
            writer.close();
            fos.close();
            Log.i("Twilio", "Output connection closed");


            int status_code = conn.getResponseCode();
            Log.i("Twilio", "Got response code " + status_code);
            InputStream input = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));

            StringBuilder result = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line).append('\n');
            }
            reader.close();

            try {
                JSONObject json = new JSONObject(result.toString());

                if (json.has("status")) {
                    status = Integer.parseInt(json.getString("status"));
                }

            } catch (JSONException e) {
                Log.i("Twilio", "Json Exception " + e.getMessage());
                status = -1;
            }

        } catch (Exception e) {
            Log.e("Twilio", "Exception getting token " + e.getMessage());
            status = 0;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }


        return status;
    }
}
