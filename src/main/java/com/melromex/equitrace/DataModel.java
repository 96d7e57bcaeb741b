/*
 * Encrypts strings with AES and decrypts them back, deriving a 16-byte key from the key string in
 * the same way in both methods, so data encrypted with one key string decrypts only with a string
 * that gives the same key bytes. It also formats millisecond timestamps as text. The cipher
 * methods return null instead of throwing.
 */
package com.melromex.equitrace;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DataModel {

    /**
     * Returns the AES/ECB/PKCS7 ciphertext of v's UTF-8 bytes, or null on any exception; padding
     * always adds at least one byte, so a 5-byte string gives 16 bytes and a 16-byte string gives
     * 32.
     */
    public byte[] encryptDataWithKey(String key, String v) {

        byte[] encrypted;

        try {
            byte[] data = v.getBytes("UTF-8");

            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");

            byte[] keyBytes = new byte[16];
            Arrays.fill(keyBytes, (byte) 0x0);
            // The key is cut to 16 characters and then to 16 bytes, and shorter keys are filled
            // out with zero bytes: "abc" becomes its 3 bytes followed by 13 zeros, and two keys
            // that differ only after byte 16 give the same cipher key.
            String keystring = key.length() > 16  ? key.substring(0,16) : key;
            byte[] b = keystring.getBytes("UTF-8");
            int len = b.length;
            int maxlen = keyBytes.length;
            // if length of key is more than 16, make it 16
            if (len > maxlen)
                len = maxlen;
            System.arraycopy(b, 0, keyBytes, 0, len);
            SecretKeySpec skey = new SecretKeySpec(keyBytes, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, skey);

            encrypted = cipher.doFinal(data);
        }
        catch (Exception e ) {
            e.printStackTrace();
            encrypted = null;
        }
        return encrypted;
    }


    /**
     * Derives the key exactly as encryptDataWithKey does; a wrong key or damaged data normally
     * fails the padding check and returns null, as does any other exception.
     */
    public String decryptData(String key, byte[] encrypted) {

        String decrypted;

        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");

            key = key.length() > 16 ? key.substring(0,16) : key;

            byte[] keyBytes = new byte[16];
            Arrays.fill(keyBytes, (byte) 0x0);
            byte[] b = key.getBytes("UTF-8");
            int len = b.length;
            int maxlen = keyBytes.length;
            // if length of key is more than 16, make it 16
            if (len > maxlen)
                len = maxlen;
            System.arraycopy(b, 0, keyBytes, 0, len);
            SecretKeySpec skey = new SecretKeySpec(keyBytes, "AES");
            cipher.init(Cipher.DECRYPT_MODE, skey);

            try {
                // The plaintext bytes are decoded with the platform default charset.
                decrypted = new String(cipher.doFinal(encrypted));
            }
            catch (BadPaddingException e) {
                decrypted = null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            decrypted = null;
        }
        return decrypted;

    }

    /**
     * Formats a millisecond timestamp with the given pattern in the default locale and time zone;
     * an invalid pattern throws IllegalArgumentException.
     */
    protected String dateWithFormat(String format, long timestamp) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return formatter.format(calendar.getTime());
    }
}
