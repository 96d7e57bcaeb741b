/*
 * Looks up a horse by ID with the trotting association's web service and reports the outcome to a
 * TravsportAPIDelegate while a progress dialog is shown. The constructor stores the delegate and
 * context, publishes itself as the static instance and shows the dialog, so it must run before
 * getHorse. getHorse starts a SearchTask, which logs in through the shared OAuth2Client with the
 * user's stored credentials, sends the GET request and parses the response into a Horse. Every
 * outcome calls exactly one delegate method and then dismisses the dialog.
 */
package com.melromex.equitrace.api.usta_api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.melromex.equitrace.Horse;
import com.melromex.equitrace.OAuth2.OAuth2Client;
import com.melromex.equitrace.R;
import com.melromex.equitrace.TravsportAPIDelegate;
import com.melromex.equitrace.UserDetails;

import java.io.FileNotFoundException;
import java.io.IOException;

public class ustaAPI {

    private ProgressDialog mDialog = null;
    private TravsportAPIDelegate delegate;
    /**
     * Holds the most recently constructed object; SearchTask has no outer reference and reaches
     * the delegate and dialog only through this field.
     */
    private static ustaAPI instance;
    private static Context context;

    /**
     * The dialog appears at once and stays up until a search outcome cancels it.
     */
    public ustaAPI(Context context, TravsportAPIDelegate delegate)
    {
        this.delegate = delegate;
        this.instance = this;
        this.context = context;

        showProgressDialog(context);
    }

    public static synchronized ustaAPI getInstance()
    {
        return instance;
    }

    private void cancelProgressDialog()
    {
        if(mDialog != null)
        {
            mDialog.cancel();
            mDialog = null;
        }
    }

    /**
     * Cancelling any existing dialog first means only one dialog is ever referenced, so the old
     * one is not left on screen.
     */
    private void showProgressDialog(Context context)
    {
        if(mDialog != null)
        {
            cancelProgressDialog();
        }

        mDialog = new ProgressDialog(context);
        mDialog.setMessage(context.getString(R.string.please_wait));
        mDialog.setCancelable(false);
        mDialog.show();

    }

    /**
     * Each call starts a separate task; searchID arrives in doInBackground as params[0].
     */
    public void getHorse(String searchID)
    {
        new SearchTask().execute(searchID);
    }

    private static class SearchTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            Log.i("CONNECT", "ConnectTask - do In background");
            String searchID = params[0];
            UserDetails user = UserDetails.getInstance();

            OAuth2Client mClient = OAuth2Client.sharedInstance();
            Log.i("CONNECT", "Got OAuth2 Client");

            //Makes an OAuth2 authentication request to the United States Trotting Association
            int initializeResult = mClient.initialize("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET",
                    user.getUstaUsername(), user.getUstaPassword());

            //Check if username/password are wrong
            if (initializeResult == 0) {

                // A result of 0 means rejected credentials and -1 means no connection; any other
                // value goes on to the request.
                ustaAPI.getInstance().delegate.authFailed();
                ustaAPI.getInstance().cancelProgressDialog();
                return "";
            }

            //Check internet connection
            else if (initializeResult == -1) {
                ustaAPI.getInstance().delegate.connectionError(searchID);
                ustaAPI.getInstance().cancelProgressDialog();
                return "";
            }

            //User and credentials are correct, send a request to search ID
            try {
                // The base comes from the system property equitrace.usta.url, or the shown
                // default; for searchID "985" the path ends in api/microchipchipid/985.
                String mURL = String.format(System.getProperty("equitrace.usta.url", "https://ews.ustrotting.com/") + "api/microchipchipid/%s",
                        searchID);
                String response = mClient.sendGetRequest(mURL);
                Horse horse = new Horse(response);
                // Every horse found this way gets "ASB" as its microchip3.
                horse.setMicrochip3("ASB");

                ustaAPI.getInstance().delegate.horseFound(horse);
                ustaAPI.getInstance().cancelProgressDialog();
            } catch (FileNotFoundException e) {
                // FileNotFoundException must stay ahead of IOException, its superclass; it ends
                // as horseNotFound, while other request failures after login reach connectionError.
                ustaAPI.getInstance().delegate.horseNotFound(searchID);
                ustaAPI.getInstance().cancelProgressDialog();
            } catch (IOException e) {
                ustaAPI.getInstance().delegate.connectionError(searchID);
                ustaAPI.getInstance().cancelProgressDialog();
            }
            // The string result is never read; outcomes reach callers only through the delegate.
            return "";
        }

    }
}
