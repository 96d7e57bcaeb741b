/*
 * Keeps one process-wide OAuth2 token, together with the credentials it was fetched with, and
 * sends requests that carry it. Callers get the single client from sharedInstance, call initialize
 * to fetch a token or reuse one, then call sendPayload or sendGetRequest. Those two pass whatever
 * token is currently held straight to OAuth2Request, so they depend on initialize having run
 * first.
 */
package com.melromex.equitrace.OAuth2;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class OAuth2Client {
    /**
     * The instance and both token fields are static, so every caller shares the same token and
     * credentials.
     */
    private static OAuth2Client instance;
    private static OAuth2Token token;
    private static List<String> tokenCredentials;

    public static final int FAILED_CONNECT = -1;
    public static final int FAILED_AUTH = 0;
    public static final int VALID = 1;

    /**
     * Creates the client lazily on the first call and hands back that same object on later calls.
     */
    public static OAuth2Client sharedInstance() {
        if ( instance == null ) {
            instance = new OAuth2Client();
        }

        return instance;
    }

    /**
     * Returns FAILED_CONNECT when the token request gave no token at all, FAILED_AUTH when the
     * server's reply carried an error, and VALID otherwise, which includes reusing the held token.
     */
    public int initialize( String clientId, String clientSecret, String username, String password ) {

        // A still-valid token is reused without contacting the server when the same credentials
        // are passed again.
        List<String> credentials = Arrays.asList( clientId, clientSecret, username, password );
        if ( token == null || !token.isValid() || !credentials.equals( tokenCredentials ) ) {
            token = OAuth2TokenRequest.initialize( clientId, clientSecret, username, password );
            // Credentials are recorded even when the fetch fails; a failed token is not valid, so
            // the next call still fetches again.
            tokenCredentials = credentials;
            if ( token == null ) {
                return FAILED_CONNECT ;
            }
            else {
                String error = token.getError();
                if ( error != null ) {
                    return FAILED_AUTH;
                }
            }
        }

        return VALID;
    }

    public int sendPayload( final String endpoint, final JSONObject payload ) {
        return OAuth2Request.sendPostRequest( token, endpoint, payload );
    }

    public String sendGetRequest( final String endpoint ) throws FileNotFoundException, IOException {
        return OAuth2Request.sendGetRequest( token, endpoint);
    }
}
