package com.melromex.equitrace;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown by PasswordView when USTA did not accept the username and password. It explains what to
 * check and offers the USTA site, where the password can be reset, and an email to support.
 * Try again closes the screen and returns to the login form.
 */
public class HavingTroubleActivity extends AppCompatActivity {

    /**
     * The USTA member site, where USTA accounts and passwords are managed.
     */
    static final String USTA_SITE = "https://www.ustrotting.com/";
    static final String SUPPORT_EMAIL = "feedback@mail.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_having_trouble);

        findViewById(R.id.having_trouble_try_again).setOnClickListener(this::tryAgainPressed);
        findViewById(R.id.having_trouble_reset_password).setOnClickListener(this::resetPasswordPressed);
        findViewById(R.id.having_trouble_contact_support).setOnClickListener(this::contactSupportPressed);
    }

    public void tryAgainPressed(View view) {
        finish();
    }

    public void resetPasswordPressed(View view) {
        openIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(USTA_SITE)));
    }

    public void contactSupportPressed(View view) {
        Intent sendTo = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + SUPPORT_EMAIL));
        sendTo.putExtra(Intent.EXTRA_EMAIL, new String[]{SUPPORT_EMAIL});
        sendTo.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.having_trouble_email_subject));
        sendTo.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.having_trouble_email_body),
                UserDetails.getInstance().getUstaUsername()));
        openIntent(sendTo);
    }

    private void openIntent(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.having_trouble_no_app, Toast.LENGTH_LONG).show();
        }
    }
}
