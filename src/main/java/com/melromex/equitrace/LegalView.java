/*
 * Shows the legal disclaimer from a bundled HTML asset and lets the user leave only through the OK
 * button. OkClicked records acceptance in the default shared preferences under TermsAccepted and
 * finishes. The cancel button and the back key only show a reminder dialog and keep the activity
 * open.
 */
package com.melromex.equitrace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

public class LegalView extends Activity {

    private static final String APP_NAME = "EquiTrace";
    private static final String TERMS_ACCEPTED = "TermsAccepted";

    WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.legalview);

        TextView myTextView = findViewById(R.id.myTitle);

        if(myTextView != null)
            myTextView.setText("Disclaimer");

        mWebView = findViewById(R.id.legalwebview);

        String language = "";

        // With no configured locale, language stays empty and the English page is shown.
        if(!getResources().getConfiguration().getLocales().isEmpty())
            language = getResources().getConfiguration().getLocales().get(0).getLanguage();

        // Only a first locale whose language is "es" selects the Spanish page; every other
        // language gets the default page.
        if(language.compareToIgnoreCase("es") == 0)
            mWebView.loadUrl("file:///android_asset/LegalInformation_ESmx.html");
        else
            mWebView.loadUrl("file:///android_asset/LegalInformation.html");
    }

    public void CancelClicked(View arg) {

        new AlertDialog.Builder(this)

                .setTitle(R.string.equitrace)
                .setMessage(R.string.use_app_subject_t_and_c)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * super.onBackPressed is not called, so the back key does not close the screen.
     */
    @Override
    public void onBackPressed() {

        new AlertDialog.Builder(this)

                .setTitle(R.string.equitrace)
                .setMessage(R.string.please_confirm_read_t_and_c)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void OkClicked(View arg) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(TERMS_ACCEPTED, true);
        // apply writes to disk in the background, but later reads in this process see the value at
        // once.
        editor.apply();

        finish();
    }

}
