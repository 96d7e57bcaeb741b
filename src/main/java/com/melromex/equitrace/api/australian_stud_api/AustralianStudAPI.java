/*
 * Looks up a horse by key by scraping a web form-based studbook site over three HTTP requests. The
 * first GET reads hidden form-state fields from the search page. A POST then sends those fields
 * with the key as an async postback, and the eighth pipe-separated field of the reply gives a
 * detail page path. A final GET of that page is searched with regexes for name, sire, dam, colour
 * and sex to build a Horse. A static progress dialog can be shown and cancelled around the lookup.
 */
package com.melromex.equitrace.api.australian_stud_api;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.melromex.equitrace.Horse;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AustralianStudAPI {

    /**
     * The dialog is static, so every instance shows and cancels the same one.
     */
    private static ProgressDialog mDialog = null;

    /**
     * Returns null when a status is not 200, when a form field or the name is missing, when the
     * reply has fewer than eight fields, or when anything throws.
     */
    public Horse getHorse( final String key ) {
        String sticky = "";
        String validation = "";

        StringBuilder builder;
        URL url;
        HttpURLConnection connection;
        String urlString = System.getProperty("equitrace.australianstud.url", "https://www.studbook.org.au/") + "default.aspx";

        // Load the search page first to obtain the form state values needed for the search post
        try {
            url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout( 5000 );
            connection.setReadTimeout( 5000 );
            connection.setRequestMethod( "GET" );
            connection.setDoOutput( true );

            OutputStream outStream = new BufferedOutputStream( connection.getOutputStream() );
            BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( outStream, "UTF-8" ));

            writer.flush();
            writer.close();
            outStream.close();

            int responseCode;
            responseCode = connection.getResponseCode();
            if ( responseCode != 200 ) {
                connection.disconnect();
                return null;
            }

            InputStream inStream;
            inStream = connection.getInputStream();

            BufferedReader reader = new BufferedReader( new InputStreamReader( inStream ));
            String inputLine;
            builder = new StringBuilder();
            while ((inputLine = reader.readLine()) != null) {
                builder.append( inputLine).append( '\n' );
            }
            reader.close();
            connection.disconnect();
        }
        catch ( Exception e ) {
            return null;
        }

        String htmlString = builder.toString();
        Pattern p;
        Matcher m1;
        // The pattern needs the exact attribute order and spacing of the page's markup; the lazy
        // group stops at the first closing quote.
        p = Pattern.compile( "<input type=\"hidden\" name=\"__VIEWSTATE\" id=\"__VIEWSTATE\" value=\"(.*?)\" />" );
        m1 = p.matcher( htmlString );
        p = Pattern.compile( "<input type=\"hidden\" name=\"__EVENTVALIDATION\" id=\"__EVENTVALIDATION\" value=\"(.*?)\" />" );
        Matcher m2 = p.matcher( htmlString );

        // The search is not posted unless both hidden values are found.
        if ( m1.find() && m2.find() ) {
            sticky = m1.group( 1 ); // get the matching text
            validation = m2.group( 1 ); // get the matching text
            Log.i( "EquiTrace", String.format( "Found Horse %s\n%s", sticky, validation ));
        }
        else {
            return null;
        }

        try {
            // The form-state values are URL-encoded with the platform default charset, but key is
            // inserted as given. The sequence %% writes a literal % so that Find%20Horse reaches
            // the server.
            String postData = String.format("__EVENTARGUMENT=&__EVENTTARGET=&__ASYNCPOST=true&__VIEWSTATEGENERATOR=CA0B0334&__VIEWSTATE=%s&__EVENTVALIDATION=%s&txtSearchKey=%s&btnSearch=Find%%20Horse&txtUserId=&txtPassword=",
                    URLEncoder.encode(sticky), URLEncoder.encode(validation), key);
            urlString = System.getProperty("equitrace.australianstud.url", "https://www.studbook.org.au/") + "default.aspx";
            url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout( 5000 );
            connection.setReadTimeout( 5000 );
            connection.setRequestMethod( "POST" );
            connection.setRequestProperty( "content-type", "application/x-www-form-urlencoded" );

            connection.setDoOutput( true );

            OutputStream outStream = new BufferedOutputStream( connection.getOutputStream() );
            BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( outStream, "UTF-8" ));
            writer.write( postData );
            writer.flush();
            writer.close();
            outStream.close();

            int responseCode;
            responseCode = connection.getResponseCode();
            if ( responseCode != 200 ) {
                connection.disconnect();
                return null;
            }

            InputStream inStream;
            inStream = connection.getInputStream();
            BufferedReader reader = new BufferedReader( new InputStreamReader( inStream ));
            String inputLine;
            builder = new StringBuilder();
            while ( ( inputLine = reader.readLine() ) != null ) {
                builder.append( inputLine ).append( '\n' );
            }
            reader.close();
            connection.disconnect();

            // The async post reply is pipe separated; field 7 holds the detail page path
            String data = builder.toString();
            // Example: for a reply "a|b|c|d|e|f|g|/detail?id=1|h", parts[7] is "/detail?id=1". The
            // length test on the previous line keeps parts[7] from being read when it does not
            // exist.
            String[] parts = data.split( "\\|" );
            String detailURL = parts.length > 7 ? parts[ 7 ] : "";
            if ( parts.length < 8 ) {
                return null;
            }

            // The path is resolved against the base URL, so a path beginning with '/' replaces the
            // base path, and a path without a leading '/' is resolved relative to it.
            urlString = new URL( new URL( System.getProperty("equitrace.australianstud.url", "https://www.studbook.org.au/") ), detailURL ).toString();
            url = new URL( urlString );
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout( 5000 );
            connection.setReadTimeout( 5000 );
            connection.setRequestMethod( "GET" );

            connection.setDoOutput( true );

            outStream = new BufferedOutputStream( connection.getOutputStream() );
            writer = new BufferedWriter( new OutputStreamWriter( outStream, "UTF-8" ));
            writer.flush();
            writer.close();
            outStream.close();

            responseCode = connection.getResponseCode();
            if ( responseCode != 200 ) {
                connection.disconnect();
                return null;
            }

            inStream = connection.getInputStream();
            reader = new BufferedReader( new InputStreamReader( inStream ));
            builder = new StringBuilder();
            while ((inputLine = reader.readLine()) != null) {
                builder.append( inputLine ).append( '\n' );
            }
            reader.close();
            connection.disconnect();
            data = builder.toString();

            // Without a name cell the lookup fails; sire and dam may be missing and become empty
            // strings later.
            String nameString = findFieldValueForRegex( "<td class=\"HeaderBlockNasuy\" align=\"center\" width=\"790\">(.*?)</td>", data );
            if ( nameString == null ) {
                return null;
            }

            Log.i( "EquiTrace", String.format("Name is %s->%s:%d", nameString, removeYear(nameString), getYear(nameString )));

            String sireName = findFieldValueForRegex( "<td align=\"left\" width=\"100%\" nowrap=\"nowrap\">&nbsp;by (.*?)</td>", data );
            Log.i( "EquiTrace", String.format("Sire is %s", sireName));

            String damName = findFieldValueForRegex( "<td align=\"left\" width=\"250\" nowrap=\"nowrap\">&nbsp;from (.*?)</td>", data );
            Log.i( "EquiTrace", String.format("Dam is %s", damName));

            String colour = "";
            String gender = "";
            String genderSingle = "";

            // The pattern skips a Life Number cell (AUS, NZ or GB followed by digits and optional
            // T's) and captures the next cell, for example "bay gelding".
            String aboutHorse = findFieldValueForRegex( "<td align=\"left\" width=\"250\" nowrap=\"nowrap\">&nbsp;Life Number: (?:AUS|NZ|GB)(?:[0-9]*)(?:T*)</td><td align=\"center\" width=\"290\" nowrap=\"nowrap\">(.*?)</td>", data );
            if ( aboutHorse != null ) {
                String[] aboutParts;
                aboutParts = aboutHorse.split( " " );
                // A cell with fewer than two words leaves the sex empty.
                colour = capitalizedString( aboutParts[ 0  ] );
                gender = aboutParts.length > 1 ? aboutParts[ 1 ] : "";
                genderSingle = "";
                // Comparisons ignore case; any word other than these five leaves genderSingle
                // empty.
                if ( gender.compareToIgnoreCase( "mare" ) == 0 ||
                     gender.compareToIgnoreCase( "filly" ) == 0 ) { genderSingle = "F"; }
                if ( gender.compareToIgnoreCase( "stallion" ) == 0 ||
                     gender.compareToIgnoreCase( "colt" ) == 0 ) { genderSingle = "S"; }
                if ( gender.compareToIgnoreCase( "gelding" ) == 0 ) { genderSingle = "G"; }
            }

            // The dialog is cancelled here only on the success path, once a name has been found.
            if ( mDialog != null ) {
                cancelProgressDialog();
            }

            // Name, sire and dam are trimmed by removeYear, and the year comes from the name text.
            // A missing sire or dam is given as an empty name.
            Horse foundHorse = new Horse(key, "", "ASB", removeYear( nameString ), "", getYear( nameString ), -1, -1,
                    colour, genderSingle, sireName == null ? "" : removeYear( sireName ), damName == null ? "" : removeYear( damName ), "Throughbred", 0, 0L, false, "", "", "", 1, 0 );

            return foundHorse;
        }
        catch ( Exception e ) {
        }

        return null;
    }

    public void cancelProgressDialog() {
        if ( mDialog != null ) {
            mDialog.cancel();
            mDialog= null;
        }
    }

    public void showProgressDialog( Context context ) {
        if ( mDialog != null ) {
            cancelProgressDialog();
        }

        mDialog = new ProgressDialog( context );
        mDialog.setMessage( "Please Wait" );
        mDialog.setCancelable( false );
        mDialog.show();
    }

    /**
     * Upper-cases the first letter of each space-separated word: "bay brown" becomes "Bay Brown".
     * An empty word, from an empty input or a double space, makes substring throw.
     */
    public static String capitalizedString(String input) {
        String output = "";
        String[] words = input.split( " " );
        for ( String word: words ) {
            if ( output.length() > 0 ) {
                output += " ";
            }
            output += word.substring( 0, 1 ).toUpperCase() + word.substring( 1 );
        }
        return output;
    }

    /**
     * Returns group 1 of the first match, or null; the regex must have at least one capturing
     * group.
     */
    public static String findFieldValueForRegex( String regex, String input ) {
        Pattern p;
        p = Pattern.compile( regex );
        Matcher m = p.matcher( input );
        return ( m.find() ) ? m.group( 1 ) : null ;
    }

    /**
     * Returns the group only when the pattern has more groups than matchIndex; otherwise it
     * returns null.
     */
    public static String findFieldValueForRegexForMatch( String regex, String input, int matchIndex ) {
        Pattern p;
        p = Pattern.compile( regex );
        Matcher m = p.matcher( input );
        return ( m.find() && m.groupCount() > matchIndex ) ? m.group( matchIndex ) : null ;
    }

    /**
     * Keeps the text up to and including the first ')': "Star (NZ) 2010" becomes "Star (NZ)", and
     * text with no ')' is returned unchanged.
     */
    public static String removeYear( final String word ) {
        int index = word.indexOf( ")" );
        return ( index >= 0 ) ? word.substring( 0, index + 1 ) : word;
    }

    /**
     * Takes the first four consecutive digits: "Star (2012)" gives 2012, "123456" gives 1234, and
     * text with no such run gives -1.
     */
    public static int getYear( final String word ) {
        Pattern p;
        p = Pattern.compile( "(\\d{4})" );
        Matcher m = p.matcher( word );
        return ( m.find() ) ? Integer.parseInt( m.group( 1 ) ) : -1;
    }

}
