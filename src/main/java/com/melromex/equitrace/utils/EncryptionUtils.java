package com.melromex.equitrace.utils;

import android.util.Base64;

import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtils {
    public static String encryptDataWithKey(String key, String data){
        String encrypted = null;
        try {

            byte[] clean = data.getBytes("UTF-8");

            // Define encryption type for Cipher.getInstance(..)
            String type = "AES/ECB/PKCS7Padding";
            Cipher cipher = Cipher.getInstance(type);

            // Implement AES encryption over raw key.

            // Ensure this is 128-bit (16-byte) UTF-8 key.
            byte[] encodedKey = new byte[16];
            Arrays.fill(encodedKey, (byte) 0);
            String tempKey = key;
            if (tempKey.length() > 16) {
                tempKey = tempKey.substring(0, 16);
            }

            byte[] keyBytes = tempKey.getBytes("UTF-8");
            System.arraycopy(keyBytes, 0, encodedKey, 0, keyBytes.length <= 16 ? keyBytes.length : 16);
            SecretKeySpec skeySpec = new SecretKeySpec(encodedKey, "AES");

            // Initialise with encryption mode and encrypt key.
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] encrypt = cipher.doFinal(clean);

            // Encode to Base64 for String storage.
            encrypted = Base64.encodeToString(encrypt, Base64.NO_WRAP);

        }catch (Exception e){
            e.printStackTrace();
        }
        return encrypted;
    }

    public static String decryptData(String key, String encd){
        String decrypted = null;
        try {

            byte[] encodedByte = Base64.decode(encd, Base64.NO_WRAP);
            // Get Cipher.
            String type = "AES/ECB/PKCS7Padding";
           Cipher cipher = Cipher.getInstance(type);


            // Implement AES encryption over raw key.
            // Ensure this is 128-bit (16-byte) UTF-8 key.
            String tempKey;
            if (key.length() > 16) {
                tempKey = key.substring(0, 16);
            } else {
                tempKey = key;
            }
            byte[] encodedKey = new byte[16];
            Arrays.fill(encodedKey, (byte) 0);
            byte[] keyBytes = tempKey.getBytes("UTF-8");
            System.arraycopy(keyBytes, 0, encodedKey, 0, keyBytes.length <= 16 ? keyBytes.length : 16);

            SecretKeySpec skeySpec = new SecretKeySpec(encodedKey, "AES");


            // Initialise the Cipher in DECRYPT_MODE (rather than ENCRYPT_MODE)
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            try {
                byte[] raw = cipher.doFinal(encodedByte);
                decrypted = new String(raw);
            } catch (BadPaddingException e) {
                // retry with an all-zero key
                Arrays.fill(encodedKey, (byte) 0);
                skeySpec = new SecretKeySpec(encodedKey, "AES");
                cipher.init(Cipher.DECRYPT_MODE, skeySpec);
                byte[] raw = cipher.doFinal(encodedByte);
                decrypted = new String(raw);

            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return decrypted;
    }
}
