/*
 * Holds one stallion contact and converts it between three forms: plain fields, a database cursor
 * row, and an encrypted pipe-separated string. The cursor form reads columns in the order given by
 * standardFields, while the encrypted form puts email before mobile; each path keeps its own
 * order. The sync flag and update timestamp are set only by the decrypting constructor or the
 * setters.
 */
package com.melromex.equitrace.repro.stallion_booking;

import android.database.Cursor;

import com.melromex.equitrace.DataModel;

import java.util.Locale;

public class StallionContact extends DataModel {
    private String name;
    private String microchip;
    private String contactName;
    private String contactEmail;
    private String contactMobile;
    private int preferredMethod;

    private boolean synced; // has this item been synced with backend?
    private int updatedTS; // timestamp of last update

    public StallionContact(String name, String microchip, String contactName, String contactEmail, String contactMobile, int preferredMethod) {
        this.name = name;
        this.microchip = microchip;
        this.contactName = contactName;
        this.contactEmail = contactEmail;
        this.contactMobile = contactMobile;
        this.preferredMethod = preferredMethod;
    }

    /**
     * Expects decrypted text in the layout encryptWithKey writes. Example: A|B|C|D|E|1 yields name
     * A, microchip B, contact name C, email D, mobile E and preferred method 1. With fewer than
     * six parts the fields keep their defaults; a non-numeric sixth part makes parseInt throw
     * NumberFormatException. Every outcome marks the object synced, and a null decrypt result
     * leaves microchip null.
     */
    public StallionContact(byte[] encrypted, String key, int timestamp) {

        String data = decryptData(key, encrypted);
        if(data != null) {
            // assign only the expected fields
            String [] elements = data.split("\\|");
            if(elements.length >= 6) {
                name = elements[0];
                microchip = elements[1];
                contactName = elements[2];
                contactEmail = elements[3];
                contactMobile = elements[4];
                preferredMethod = Integer.parseInt(elements[5]);

                updatedTS = timestamp;
                synced = true;
            }
        } else {
            microchip = null;
        }

        synced = true;
    }

    public StallionContact(Cursor res) {

        // Indexes follow standardFields, so a query must select those columns in that order;
        // synced and updatedTS keep their defaults.
        name = res.getString(0);
        microchip = res.getString(1);
        contactName = res.getString(2);
        contactMobile = res.getString(3);
        contactEmail = res.getString(4);
        preferredMethod = res.getInt(5);
    }

    public static String standardFields() {
        return "name, microchip, contactName, contactMobile, contactEmail, preferredMethod";
    }

    public byte[] encryptWithKey(String key) {

        // Locale.ENGLISH keeps %d in ASCII digits so Integer.parseInt can read it back on any
        // device; a null field is written as the text null.
        String data = String.format(Locale.ENGLISH, "%s|%s|%s|%s|%s|%d", name, microchip, contactName, contactEmail, contactMobile, preferredMethod);
        return encryptDataWithKey(key, data);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMicrochip() {
        return microchip;
    }

    public void setMicrochip(String microchip) {
        this.microchip = microchip;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public String getContactMobile() {
        return contactMobile;
    }

    public void setContactMobile(String contactMobile) {
        this.contactMobile = contactMobile;
    }

    public int getPreferredMethod() {
        return preferredMethod;
    }

    public void setPreferredMethod(int preferredMethod) {
        this.preferredMethod = preferredMethod;
    }

    public int getUpdatedTS() {
        return updatedTS;
    }

    public void setUpdatedTS(int updatedTS) {
        this.updatedTS = updatedTS;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }
}
