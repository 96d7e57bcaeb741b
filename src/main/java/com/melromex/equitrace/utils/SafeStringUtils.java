package com.melromex.equitrace.utils;

public class SafeStringUtils {
    /*
     * ONLY USE FOR SAFE STRING WHEN PASSING STRING/IDS TO SERVER
     *
     * firstname, surname, microchip, codes, other simple ids etc
     * NOT FOR NOTES!
     */

    public static String serverSafeString(String s) {
        // we want to encode the following
        // & -> %26
        // + -> %2b

        s = s.replace("&", "%26");
        s = s.replace("+", "%2b");

        return s;
    }
}
