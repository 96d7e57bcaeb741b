/*
 * Provides two static helpers: one signs a string with HMAC-SHA256 under a fixed key and returns
 * the digest as lowercase hex, and one returns a per-install device id that is created once and
 * then kept in SharedPreferences.
 */
package com.melromex.equitrace;

import android.content.SharedPreferences;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SyncDB
{
    public static final String DEVICE_ID = "deviceId";

    public static String getSignature(final String data)
    {
        try
        {
            String sSignature;

            // Any failure here, in init or in doFinal is caught below, and the method then returns
            // an empty string.
            final Mac mac = Mac.getInstance("HmacSHA256");
            final Key secretKey = new SecretKeySpec("HMAC_SECRET_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8), "HmacSHA256");

            mac.init(secretKey);
            final byte[] digest = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));

            // Hex-encode the digest, two lowercase digits per byte
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
            {
                // Adding 0x100 forces three hex digits so dropping the first keeps a leading zero:
                // byte 0x0a gives 266, "10a", then "0a"; byte -1 gives 511, "1ff", then "ff". A
                // 32-byte digest becomes 64 characters.
                sSignature = Integer.toString((b & 0xff) + 0x100, 16).substring(1);
                sb.append( sSignature);
            }

            return sb.toString();
        }
        catch(Exception e)
        {
            Log.e("EquiTrace", "Exception getting signature");
        }
        return "";
    }

    public static String getDeviceId(SharedPreferences prefs){

        String id = prefs.getString(DEVICE_ID, null);

        // Only the first call generates a UUID; later calls read the stored one, and apply updates
        // the in-memory value at once while writing to disk in the background.
        if (id == null) {
            // Generate a new id
            id = UUID.randomUUID().toString();
            // Save it
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(DEVICE_ID, id);
            editor.apply();
        }

        return id;
    }

}
