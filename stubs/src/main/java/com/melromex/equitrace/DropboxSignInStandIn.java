/*
 * STAND-IN FOR DROPBOX SIGN-IN.
 *
 * Dropbox's OAuth sign-in (the Dropbox app or browser reached through
 * com.dropbox.core.android.Auth) is an outside sign-in service. This class stands in for it: it
 * hands out the access token held in the setting "equitrace.dropbox.token" (a system property),
 * as if the user had just signed in. Without that setting it hands out nothing, and only a real
 * sign-in gives a token.
 */
package com.melromex.equitrace;

public final class DropboxSignInStandIn {

    public static final String TOKEN_PROPERTY = "equitrace.dropbox.token";

    private DropboxSignInStandIn() {
    }

    /**
     * The stand-in access token, or null when none is set.
     */
    public static String token() {
        String token = System.getProperty(TOKEN_PROPERTY);
        if (token == null || token.trim().length() == 0) {
            return null;
        }
        return token.trim();
    }
}
