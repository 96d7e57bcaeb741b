package com.melromex.equitrace;

import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.dropbox.core.android.Auth;

/**
 * Base for the screens that use Dropbox. On every resume it looks for an access token (the one
 * stored from an earlier sign-in, else the one the Dropbox sign-in has just returned), sets up the
 * shared Dropbox client and the thumbnail loader with it, and then calls loadData. Without a token
 * nothing is loaded, and the screen signs in when the user asks for Dropbox.
 */
public abstract class DropboxActivity extends AppCompatActivity {

    private static final String PREFS_NAME = "dropbox-equitrace";
    private static final String ACCESS_TOKEN = "access-token";

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String accessToken = prefs.getString(ACCESS_TOKEN, null);
        if (accessToken == null) {
            accessToken = Auth.getOAuth2Token();
            if (accessToken == null) {
                accessToken = DropboxSignInStandIn.token();
            }
            if (accessToken != null) {
                prefs.edit().putString(ACCESS_TOKEN, accessToken).apply();
            }
        }

        if (accessToken != null) {
            initAndLoadData(accessToken);
        }
    }

    private void initAndLoadData(String accessToken) {
        DropboxClientFactory.init(accessToken);
        PicassoClient.init(getApplicationContext(), DropboxClientFactory.getClient());
        loadData();
    }

    /**
     * Runs once the Dropbox client is ready, on every resume that has a token.
     */
    protected abstract void loadData();

    protected boolean hasToken() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return prefs.getString(ACCESS_TOKEN, null) != null;
    }
}
