/*
 * Looks up a horse by microchip number on a registry website. It logs in with a form POST, takes
 * the session identifiers from the response cookies, requests a search page with them, and scrapes
 * fields out of the returned HTML with regular expressions. getHorse drives the whole exchange.
 * getCookies records the login response's cookies both in a returned map and in the shared static
 * CookieManager, and setCookies replays that store onto the second request, so getCookies must run
 * first. findFieldValueForRegex pulls out each table cell, and sexFromString maps the scraped sex
 * text to a one-letter code.
 */
package com.melromex.equitrace.api.jockey_club_api;

import android.text.TextUtils;
import android.util.Log;

import com.melromex.equitrace.Horse;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JockeyClubAPI {
    public final static String username = "YOUR_USERNAME";
    public final static String password = "YOUR_PASSWORD";

    /**
     * Cookie names whose values must both be present after login before the search is attempted;
     * they are also sent again as query parameters.
     */
    public final static String CFID = "CFID";
    public final static String CFTOKEN = "CFTOKEN";

    /**
     * Process-wide cookie store shared by every call, so cookies from earlier logins stay in it
     * and are sent on later searches. The null store argument makes CookieManager use its own
     * in-memory store.
     */
    static CookieManager myCookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

    /**
     * Returns name-to-value pairs from every Set-Cookie header of the response, and adds the first
     * cookie of each header to myCookies under the connection's URL. Double quotes are stripped
     * first, so a value written as "abc" is stored as abc. A header that fails to parse is skipped
     * and the rest are still read. With no Set-Cookie header the map is empty, and a later cookie
     * with the same name overwrites an earlier one.
     */
    public final static HashMap<String,String> getCookies(HttpURLConnection conn) {
        Map<String, List<String>> headerFields = conn.getHeaderFields();
        List<String> cookiesHeader = null;
        HashMap<String,String> cookies = new HashMap<String,String>();

        try {
            cookiesHeader = headerFields.get("Set-Cookie");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(cookiesHeader != null && myCookies != null) {
            for(String cookieHeader : cookiesHeader) {
                try {
                    cookieHeader = cookieHeader.replace("\"","");
                    List<HttpCookie> currentCookies = HttpCookie.parse(cookieHeader);
                    for (HttpCookie cook : currentCookies) {
                        String cookName = cook.getName();
                        String cookVal = cook.getValue();
                        cookies.put(cookName,cookVal);
                    }
                    myCookies.getCookieStore().add(conn.getURL().toURI(),HttpCookie.parse(cookieHeader).get(0));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return cookies;
    }

    /**
     * Sends every cookie in the shared store as one Cookie header, joining each cookie's string
     * form with ';'. With an empty store no header is set.
     */
    public final static void setCookies(HttpURLConnection conn)
    {
        if(myCookies != null) {
            if(myCookies.getCookieStore().getCookies().size() > 0) {
                conn.setRequestProperty("Cookie",
                        TextUtils.join(";", myCookies.getCookieStore().getCookies()));
            }
        }
    }

    /**
     * Returns capture group 1 of the first match anywhere in htmlStr, or null when nothing
     * matches. The regex must define at least one group, or group(1) throws.
     */
    public static String findFieldValueForRegex(String regex, String htmlStr) {
        Pattern pattern = Pattern.compile(regex);

        Matcher matcher = pattern.matcher(htmlStr);

        if(matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Returns a Horse built from the scraped page, or null on a 400 response, on missing session
     * cookies or on any exception. Only the chip number, name, birth year, color, sex and dam name
     * are filled; the other constructor fields are empty strings, zeros or false.
     */
    public static Horse getHorse(String chipNumber)
    {
        // Form body for the login POST. After formatting, %%3F and %%3D become the URL-encoded ?
        // and =, so LogonPage decodes to registry.cfm?page=irCommonCustomerLogonForm.
        String postParamsStr = String.format("UserName=%s&UserPassword=%s&PostLogonURL=registry.cfm&LogonPage=registry.cfm%%3Fpage%%3DirCommonCustomerLogonForm&sub=", username, password);

        try {
            // The equitrace.jockeyclub.url system property overrides the base address, and the
            // default is used when it is unset.
            URL url = new URL(System.getProperty("equitrace.jockeyclub.url", "https://www.registry.jockeyclub.com/") + "dotCommonCustomerLogonAction.cfm?x=1");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            BufferedOutputStream bos = new BufferedOutputStream(os);
            OutputStreamWriter osw = new OutputStreamWriter(bos, "UTF-8");
            BufferedWriter writer = new BufferedWriter(osw);
            writer.write(postParamsStr);
            writer.flush();
            // Closing the writer completes the request body before getResponseCode reads the
            // status.
            writer.close();
            bos.close();

            // Only 400 is treated as an error here. Other statuses go on to cookie parsing, which
            // finds no session cookies if the login did not set them.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                conn.disconnect();
                return null;
            }
            HashMap<String,String> cookies = getCookies(conn);
            conn.disconnect();

            // Without both session cookies the method falls through to return null.
            if(cookies.containsKey(CFID) && cookies.containsKey(CFTOKEN)) {
                // nextInt(900) gives 0 to 899, so rand is a three-digit number from 100 to 999
                // that varies the search URL between calls.
                int rand = new Random().nextInt(900) + 100;
                // Locale.ENGLISH keeps %d in ASCII digits whatever the device locale is.
                String searchURLStr = String.format(Locale.ENGLISH,System.getProperty("equitrace.jockeyclub.url", "https://www.registry.jockeyclub.com/") + "registry.cfm?page=m_srch2&chip_number=%s&rand=%d&CFID=%s&CFTOKEN=%s",
                        chipNumber, rand, cookies.get(CFID), cookies.get(CFTOKEN));
                url = new URL(searchURLStr);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                setCookies(conn);

                // Calling getOutputStream with doOutput set turns this request into a POST
                // carrying the same login form body, along with the replayed cookies.
                conn.setDoOutput(true);

                os = conn.getOutputStream();
                bos = new BufferedOutputStream(os);
                osw = new OutputStreamWriter(bos, "UTF-8");
                writer = new BufferedWriter(osw);
                writer.write(postParamsStr);
                writer.flush();
                writer.close();
                bos.close();

                if (conn.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                    conn.disconnect();
                    return null;
                }
                String response = "";
                InputStream is = conn.getInputStream();
                InputStreamReader in = new InputStreamReader(is);
                BufferedReader buff = new BufferedReader(in);
                String line;
                StringBuilder resultStringBuilder = new StringBuilder();
                try {
                    // Lines are rejoined with '\n', which the (?:\s*) gaps in the patterns below
                    // can match between the label cell and the value cell.
                    while ((line = buff.readLine()) != null) {
                        resultStringBuilder.append(line).append('\n');
                    }
                } finally {
                    buff.close();
                    conn.disconnect();
                }
                response = resultStringBuilder.toString();

                // The name is captured up to the next "<". A leading "&nbsp;" is removed, and
                // "Unnamed" becomes an empty name.
                String name = findFieldValueForRegex("<td class=\"green\" align=\"right\" width=\"195\">Horse Name</td>(?:\\s*)<td align=\"left\" width=\"195\">([^<]*)</td>", response);
                // Example: " &nbsp;Blue Moon " trims to "&nbsp;Blue Moon", and dropping the
                // six-character prefix gives "Blue Moon".
                if (name != null) {
                    name = name.trim();
                    if (name.length() >= 6 && name.substring(0, 6).compareToIgnoreCase("&nbsp;") == 0) {
                        name = name.substring(6);
                    }
                    if (name.equalsIgnoreCase("Unnamed"))
                        name = "";
                }
                // These fields capture lazily up to the first </td> after the label cell, so
                // unlike the name they may contain markup; each is null if its label is absent.
                String birthyear = findFieldValueForRegex("<td class=\"green\" align=\"right\" width=\"195\">Year of Birth</td>(?:\\s*)<td align=\"left\" width=\"195\">(.*?)</td>", response);
                String damsName = findFieldValueForRegex("<td class=\"green\" align=\"right\" width=\"195\">Dam Name</td>(?:\\s*)<td align=\"left\" width=\"195\">(.*?)</td>", response);
                String color = findFieldValueForRegex("<td class=\"green\" align=\"right\" width=\"195\">Color</td>(?:\\s*)<td align=\"left\" width=\"195\">(.*?)</td>", response);
                String sex = findFieldValueForRegex("<td class=\"green\" align=\"right\" width=\"195\">Sex</td>(?:\\s*)<td align=\"left\" width=\"195\">(.*?)</td>", response);

                Log.i("JockeyClubAPI", String.format("Details %s %s %s %s %s",
                        name, birthyear, damsName, color, sex));

                // A missing or non-numeric year makes parseInt throw, so the lookup returns null
                // through the catch below.
                int birthYear = Integer.parseInt(birthyear);
                // A null sex throws inside sexFromString and likewise ends in null.
                String sexString = sexFromString(sex);
                return new Horse(chipNumber, "", "", name, "", birthYear,
                        0, 0, color, sexString, "", damsName,
                        "", 0, 0L, false,
                        "", "", "", 0, 0);
            }
        } catch (Exception e) {
            // Any failure means no horse is returned
            Log.e("JockeyClubAPI", "Horse lookup failed", e);
        }
        return null;
    }

    /**
     * Maps the first letter of the scraped text to a code: H or C gives "S", G gives "G", M or F
     * gives "F", and anything else is returned unchanged. The test is case-sensitive, so "colt"
     * stays "colt". An empty string makes charAt(0) throw.
     */
    public static String sexFromString(String sexString) {
        if (sexString.charAt(0) == 'H' || sexString.charAt(0) == 'C')
            return "S";
        else if (sexString.charAt(0) == 'G')
            return "G";
        else if (sexString.charAt(0) == 'M' || sexString.charAt(0) == 'F')
            return "F";
        else
            return sexString;
    }
}
