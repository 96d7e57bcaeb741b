/*
 * Shows the text from the "message" extra under a fixed "Sorry" title, using a custom title bar
 * when the window supports one. The back key closes the screen only when the caller passed
 * backButton as true.
 */
package com.melromex.equitrace;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

public class MessageView extends Activity {

    String message;
    boolean backButton = true;

    @Override
    public void onCreate(Bundle b){
        super.onCreate(b);

        // The window feature must be requested before setContentView, or Android throws.
        boolean customTitleSupported = requestWindowFeature( Window.FEATURE_CUSTOM_TITLE);


        setContentView(R.layout.message);

        if (customTitleSupported) {
            getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
         }
        TextView mt = (TextView) findViewById(R.id.myTitle);
        if (mt!= null) mt.setText ("Sorry");

        Intent i = getIntent();
        message = i.getStringExtra("message");
        // The default of false replaces the field's initial true, so a caller that omits the extra
        // makes back do nothing.
        backButton = i.getBooleanExtra("backButton", false);
        TextView t = (TextView) findViewById(R.id.Message);
        if (t!= null) t.setText(message);


    }



    public void onBackPressed()
    {
        // super is not called, so when the flag is false the back press is consumed with no
        // effect.
        if(backButton) finish();

    }
}
