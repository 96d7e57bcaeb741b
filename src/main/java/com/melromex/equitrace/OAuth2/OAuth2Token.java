/*
 * Parses a token endpoint's JSON reply into an access token, a token type, an error and an
 * absolute expiry time in epoch seconds. Keys that are missing leave their fields null or zero.
 * isValid combines these fields to decide whether the token can still be used.
 */
package com.melromex.equitrace.OAuth2;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuth2Token {
    private String accessToken;
    /**
     * Absolute expiry in epoch seconds; it stays 0 when expires_in is absent, which makes isValid
     * false.
     */
    private long expiry;
    private int expiresIn;
    private String tokenType;
    private String error;

    public OAuth2Token( final String tokenString ) {
        try {
            JSONObject jsonObject = new JSONObject( tokenString );

            if ( jsonObject.has( "access_token" ) ) {
                accessToken = jsonObject.getString( "access_token" );
            }

            if ( jsonObject.has( "token_type" ) ) {
                this.tokenType = jsonObject.getString( "token_type" );
            }

            if ( jsonObject.has( "error" ) ) {
                this.error = jsonObject.getString( "error" );
            }

            if ( jsonObject.has( "expires_in" ) ) {
                this.expiresIn = jsonObject.getInt( "expires_in" );
                // Example: with now at 1000 s and expires_in at 3600, expiry is 1000 + 3600 - 60 =
                // 4540. The token is treated as expired a minute before the server's deadline.
                expiry = System.currentTimeMillis() / 1000 + expiresIn - 60; // Allow for a grace period i.e. avoid timing errors
            }

            log();
        }
        catch( JSONException e ) {
            Log.i( "USTA", "Json Exception " + e.getMessage() );
        }
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpiry() {
        return expiry;
    }

    public String getError() {
        return error;
    }

    /**
     * Valid only when an access token is present, no error was set and the current second is still
     * before expiry.
     */
    public boolean isValid() {
        long now = System.currentTimeMillis() / 1000;
        return ( accessToken != null && error == null && expiry > now );
    }

    /**
     * The access token value is never printed, only whether one exists.
     */
    public void log() {
        Log.i( "OAuth2", String.format( "Token:\n" +
                        "access_token=%s\n" +
                        "expires_in=%d\n" +
                        "token_type=%s\n" +
                        "error=%s",
                        accessToken != null ? "<redacted>" : null, expiresIn, tokenType, error ));
    }
}
