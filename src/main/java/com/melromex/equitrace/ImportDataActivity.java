/*
 * Lets the user pick Dropbox as an import source. A click either opens the file browser at once,
 * if the account was already loaded, or starts OAuth and sets a pending flag. loadData fetches the
 * account; on success it marks auth as done and either opens the pending file browser or shows the
 * account's email and name. If the file browser is cancelled, this activity also finishes with
 * RESULT_CANCELED.
 */
package com.melromex.equitrace;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.users.FullAccount;

public class ImportDataActivity extends DropboxActivity
{
    public static final int IMPORT = 3;

    /**
     * Set only after the account fetch in loadData succeeds.
     */
    private boolean     authDone = false;

    /**
     * Records a click made before auth completed, so the browser opens once the account has
     * loaded.
     */
    private boolean launchFileBrowser = false;

    ActivityResultLauncher<Intent> importResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result ->
            {
                // Only a cancelled result is handled here; other results leave this screen open.
                if ( result.getResultCode() == RESULT_CANCELED )
                {
                    setResult( RESULT_CANCELED );
                    finish();

                }
            } );


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_data);
    }

    public void dropboxClicked(View view)
    {
        if (authDone)
        {
            importResultLauncher.launch(FilesActivity.getIntent(this, ""));
        }
        else
        {
            launchFileBrowser = true;
            Auth.startOAuth2Authentication(this, getString(R.string.app_key));

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void loadData()
    {
        GetCurrentAccountTask task = new GetCurrentAccountTask(
                DropboxClientFactory.getClient(), new GetCurrentAccountTask.Callback() {
            @Override
            public void onComplete(FullAccount result) {
                authDone = true;
                if (launchFileBrowser)
                {
                    launchFileBrowser = false;
                    importResultLauncher.launch(FilesActivity.getIntent(ImportDataActivity.this, ""));
                } else {
                    ((TextView) findViewById(R.id.email_text)).setText(result.getEmail());
                    ((TextView) findViewById(R.id.name_text)).setText(
                            result.getName().getDisplayName());
                }
            }

            @Override
            public void onError(Exception e) {
                Log.e(getClass().getName(), "Failed to get account details.", e);
            }
        });
        task.execute();
    }
}
