/*
 * Fetches an OAuth2 token with the password grant. It posts a form-encoded body to the token
 * endpoint and turns the outcome into an OAuth2Token. A null return means the connection or the
 * read failed. A token carrying an error means the server answered 400.
 */
package com.melromex.equitrace.OAuth2;

import android.util.Base64;
import android.util.Log;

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
import java.io.UnsupportedEncodingException;

public class OAuth2TokenRequest {

    /**
     * Returns null on any exception, an error token on HTTP 400, and otherwise a token parsed from
     * the response body.
     */
    public static OAuth2Token initialize(final String clientId, final String clientSecret, final String username, final String password ) {
        String grantVal = "password";
        String scopeVal = "ewschipid";

        // Every value goes through formEncode, so characters such as '&' or '=' in a password
        // cannot split the form fields.
        final String postData = String.format( "grant_type=%s&scope=%s&username=%s&password=%s&client_id=%s&cleint_secret=%s",
                                                formEncode( grantVal ), formEncode( scopeVal ), formEncode( username ),
                                                formEncode( password ), formEncode( clientId ), formEncode( clientSecret ) );
        // The base URL can be overridden through a JVM system property; "connect/token" is
        // appended to it, so the base must end with '/'.
        final String accessTokenUrl = System.getProperty("equitrace.usta.url", "https://oauth.ustrotting.com/") + "connect/token";

        StringBuilder builder;

        try {
            Log.i( "CONNECT", "Start of token request" );
            URL url = new URL( accessTokenUrl );
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setConnectTimeout( 5000 );
            connection.setReadTimeout( 5000 );

            // The client id and secret are also sent as HTTP Basic credentials. NO_WRAP keeps the
            // Base64 text free of line breaks, which would otherwise corrupt the header.
            String basicAuth = "basic " + Base64.encodeToString( String.format( "%s:%s", clientId, clientSecret ).getBytes(), Base64.NO_WRAP );
            connection.setRequestProperty( "Authorization",  basicAuth );
            connection.setRequestMethod( "POST" );
            connection.setRequestProperty( "content-type", "application/x-www-form-urlencoded" );

            Log.i( "CONNECT", "About to start connection" );
            // Enabling output is what allows a request body to be written through getOutputStream.
            connection.setDoOutput( true );
            OutputStream outStream = new BufferedOutputStream( connection.getOutputStream() );
            BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( outStream, "UTF-8" ));
            writer.write( postData );
            writer.flush();
            writer.close();
            outStream.close();
            Log.i( "CONNECT", "Output connection closed" );

            // Reading the response code completes the request; for error statuses other than 400,
            // getInputStream throws below, and the catch turns that into null.
            int responseCode = connection.getResponseCode();
            Log.i( "CONNECT", "Got response code " + responseCode );
            switch ( responseCode ) {
                // Building a token with an error lets OAuth2Client report FAILED_AUTH instead of
                // FAILED_CONNECT.
                case 400: {
                    // This is Authentication Failed
                    return new OAuth2Token( "{\"error\":\"Authentication Failed\"}" );
                }
            }


            InputStream inStream = connection.getInputStream();

            BufferedReader reader = new BufferedReader( new InputStreamReader( inStream ));
            try {
            String inputLine;
            builder = new StringBuilder();
            while ((inputLine = reader.readLine()) != null) {
                // readLine strips line terminators, so a newline is put back after each line
                // before the body is parsed as JSON.
                builder.append(inputLine).append('\n');
                Log.i( "CONNECT", "Read Data" );
            }
            } finally {
                // The nested finally disconnects the connection even when closing the reader
                // throws.
                try {
                    reader.close();
                } finally {
                    connection.disconnect();
                }
            }

            Log.i( "CONNECT", "Done" );
        }
        catch( Exception e ) {
            Log.e( "Chip ID", "Exception getting token " + e.getMessage() );
            return null;
        }

        return new OAuth2Token( builder.toString() );
    }

    /**
     * String.valueOf turns a null argument into the text "null" before encoding.
     */
    private static String formEncode( String value ) {
        try {
            return URLEncoder.encode( String.valueOf( value ), "UTF-8" );
        } catch ( UnsupportedEncodingException e ) {
            // UTF-8 is a charset Java must always provide, so this branch is not expected to run.
            throw new RuntimeException( e );
        }
    }

}
