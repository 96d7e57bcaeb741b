/*
 * Login screen that checks a username and password against a server through OAuth2Client and saves
 * them in UserDetails once they are accepted. sendClicked validates the fields and starts a
 * ConnectTask, whose background result leads to a trouble screen, a connection error dialog, or
 * onAuthenticated. updateScreen, run on every resume and after login or logout, shows either the
 * login fields or the logged-in name with a logout button. Static fields expose the most recently
 * created instance and whether a screen is between onStart and onStop.
 */
package com.melromex.equitrace;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melromex.equitrace.OAuth2.OAuth2Client;

public class PasswordView extends AuthenticatedActivity {

	/**
	 * Set in onCreate to the most recently created screen; nothing here clears it.
	 */
	private static PasswordView instance = null;
	/**
	 * True between onStart and onStop, or after setActive.
	 */
	private static boolean active = false;

	private EditText mSurnameText;
    private ConnectTask connectTask = null;
    private String username;
    private String password;
	private ProgressBar mProgressBar = null;
 	
 	public static synchronized PasswordView getInstance(){
 		return instance;
 	}
 	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {    	
        super.onCreate(savedInstanceState);    	
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.passwordview);
    	mSurnameText = (EditText)findViewById(R.id.passwordText);
    	mProgressBar = (ProgressBar)findViewById(R.id.progressBarPW);

    	// Enter on key down hides the keyboard and submits; returning true consumes the key so no
    	// newline is typed, and other keys fall through.
    	mSurnameText.setOnKeyListener(new View.OnKeyListener() {
    	    public boolean onKey(View v, int keyCode, KeyEvent event) {
    	        if (event.getAction() == KeyEvent.ACTION_DOWN) {
    	            switch (keyCode) {
    	                case KeyEvent.KEYCODE_ENTER:
    	                	HideSoftKeyboard(mSurnameText);
    	                    return true;
    	                default:
    	                    break;
    	            }
    	        }
    	        return false;
    	    }
    	});

        findViewById(R.id.logout_usta).setOnClickListener(v -> logoutUSTA());
        instance = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on each resume keeps the panels in step with the stored login state.
        updateScreen();
    }

    private void updateScreen() {
        boolean loggedIn = UserDetails.getInstance().isLoggedIntoUSTA();
        setLoginElementsVisibility(!loggedIn);
        setLoggedInElementsVisibility(loggedIn);
    }

    /**
     * INVISIBLE hides the views but keeps their layout space, so the two panels do not shift the
     * layout.
     */
    private void setLoginElementsVisibility(boolean visible) {
        findViewById(R.id.loginPanel).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.pwtext2).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.username).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.pwtext3).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.passwordText).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.loginButton).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void setLoggedInElementsVisibility(boolean visible) {
        findViewById(R.id.logout_usta).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.logged_in_user_text_view).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

        TextView text = findViewById(R.id.logged_in_user_text_view);
        // The label shows the stored username through the logged_in_as_x format string.
        text.setText(String.format(getString(R.string.logged_in_as_x), UserDetails.getInstance().getUstaUsername()));
    }

    /**
     * Empties the stored username and password, saves them and redraws the panels.
     */
    private void logoutUSTA() {
        UserDetails.getInstance().setUstaUsername("");
        UserDetails.getInstance().setUstaPassword("");
        UserDetails.getInstance().saveData();
        updateScreen();
    }

	/**
	 * Resets the activity monitor and closes this screen.
	 */
	@Override
	public void setContentView() {
		// reset the activity monitor.
		UserDetails.getInstance().resetActivityMonitor();
		finish();
	}

   /**
    * Submits only when the focused view is an EditText; otherwise Enter does nothing but is still
    * consumed by the key listener.
    */
   private void HideSoftKeyboard(EditText tv) 
    {
    	if (getCurrentFocus() != null  && (getCurrentFocus() instanceof EditText))
      	{
    		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    		imm.hideSoftInputFromWindow(tv.getWindowToken(), 0);
    		sendClicked(null);
      	}
    }
    
	@Override
	public void onStart()
	{
		super.onStart();
		active = true;
	}

	@Override
	public void onStop()
	{
		super.onStop();
		active = false;
	}


	public static boolean isActive()
	{
		return active;
	}



	/**
	 * Marks the screen active regardless of lifecycle; the next onStop sets it back to false.
	 */
	public static void setActive()
	{
		active = true;
	}
	
	/**
	 * Called when the user clicks the "registration" button.
	 */
	public void registerClicked(View view) 
	{
	    // Launch the browser with the US Trotting registration page.

	    Intent myIntent = new Intent(Intent.ACTION_VIEW);
	    myIntent.setData(Uri.parse("https://myaccount.ustrotting.com/registrationstep1.aspx"));
	    startActivity(myIntent);
	}
	/**
	 * Called when the user clicks the "Send" button. It handles the display of a progress indicator,
	 * invokes the check to see if the entered password maps to a valid account, and handles the result.
	 */
	public void sendClicked(View view) 
	{
    	EditText EditUsername = (EditText)findViewById(R.id.username);
        // A length of 0 or 1 is rejected, so a single character counts as missing. The check uses
        // the untrimmed text, so " a" passes and is then stored as "a".
        if (EditUsername.getText().toString().length() <= 1)
		{
    		AlertDialog.Builder DB = new AlertDialog.Builder(this);
        	DB.setMessage(R.string.ExistingNameDesc);
        	DB.setCancelable(true);
        	DB.create().show();
		}	
		else
		{
     	 	EditText EditPassword = (EditText)findViewById(R.id.passwordText);
	        if (EditPassword.getText().toString().length() <= 1)
			{
	    		AlertDialog.Builder DB = new AlertDialog.Builder(this);
	        	DB.setMessage(R.string.please_enter_your_password);
	        	DB.setCancelable(true);
	        	DB.create().show();
			}
	        else
	        {
	        	username = EditUsername.getText().toString().trim();
				// The password is kept exactly as typed, without trimming.
				password = EditPassword.getText().toString();

		        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(EditUsername.getWindowToken(), 0);

	            // The progress bar stays visible until the task hides it on failure or
	            // onAuthenticated hides it on success.
	            mProgressBar.setVisibility(View.VISIBLE);
                connectTask = new ConnectTask(this);
                connectTask.execute();
	        }
		}
	}

	/**
	 * Runs on the ConnectTask worker thread, so the credentials are saved there and only the view
	 * changes are posted to the UI thread.
	 */
	private void onAuthenticated() {
	    // Called when the username/password has been accepted by the server.

		// store the data
        UserDetails.getInstance().setUstaUsername(username);
        UserDetails.getInstance().setUstaPassword(password);
        UserDetails.getInstance().saveData();

        runOnUiThread(() -> {
            mProgressBar.setVisibility(View.INVISIBLE);
            updateScreen();
        });
	}

	@Override
	public void onCancel() {
		// not used.
	}

	/**
	 * Runs the server check off the UI thread; every view change it needs is posted with
	 * runOnUiThread.
	 */
	private class ConnectTask extends AsyncTask<Void, Void, Boolean> {

		private Context context;
		public ConnectTask(Context context){
			this.context = context; 
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean ok = true;
		    int success = OAuth2Client.sharedInstance().initialize(
		            "YOUR_CLIENT_ID",
		            "YOUR_CLIENT_SECRET",
		            username,
		            password);

		    // A result of 0 opens the trouble screen and -1 shows a connection error; any other
		    // value counts as success. Both failures hide the progress bar and return false.
		    if (success == 0)
			{
				final Context contextToUse = context;
				runOnUiThread(new Runnable() {
				     public void run() {
				    	mProgressBar.setVisibility(View.INVISIBLE);
				    	Intent i = new Intent(contextToUse, HavingTroubleActivity.class);
				    	startActivity(i);
				     }
				});
				ok = false;
			}
			else if (success == -1)
			{
				final Context contextToUse = context;
				runOnUiThread(new Runnable() {
				     public void run() {
				    	AlertDialog.Builder DB = new AlertDialog.Builder(contextToUse);
				    	DB.setMessage(R.string.unable_to_connect_to_server);
				    	DB.setCancelable(true);
				    	DB.create().show();
				     }
				});
				runOnUiThread(new Runnable() {
				    public void run() {
						mProgressBar.setVisibility(View.INVISIBLE);
				    }
			    });
				ok = false;
			}
		    else {
		        PasswordView.this.onAuthenticated();
            }
			return ok;
		}
	}



}
