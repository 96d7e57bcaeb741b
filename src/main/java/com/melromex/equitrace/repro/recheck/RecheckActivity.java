package com.melromex.equitrace.repro.recheck;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.repro.horses_to_check.edit.RecheckFragment;
import com.melromex.equitrace.repro.mare.MareDataBaseActivity;

public class RecheckActivity extends MareDataBaseActivity {

    private RecheckFragment recheckFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recheck);

        // Get the current horse's microchip number, and retrieve the right Fragment information
        String microchip = getIntent().getStringExtra("microchip");
        // mareData has to be read before the fragment is built, because the fragment takes it in
        // its constructor.
        mareData = getIntent().getParcelableExtra("MARE_DATA");

        setTitle(microchip);
        // Kept in a field so permission results and the done and note calls can reach the same
        // fragment instance.
        recheckFragment = new RecheckFragment(this, mareData, null);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.linear_layout_recheck_container, recheckFragment)
                .commit();
    }

    /**
     * Delegate the permissions request response to the fragment so that it can handle is
     * accordingly.
     * @param requestCode int: request code of the permission
     * @param permissions [String]: permission or permissions
     * @param grantResults [int]: results for the corresponding permission
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 13 is passed on to the fragment. Any other code is dropped, and super
        // is not called.
        switch(requestCode) {
            case 13:
                recheckFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    public void donePressed(View view){
        saveData();
    }

    /**
     * Generates a note based on the information the user has input in the UI.
     * @return a String representing the note, to be displayed/saved
     */
    private String generateNote() {
        // A newline goes between parts only when the text so far is non-empty and does not already
        // end in one. So "A" + "B" gives "A\nB", and "A\n" + "B" gives "A\nB". An empty first part
        // leaves just "B", with no leading newline.
        final StringBuilder note = new StringBuilder();
        note.append(recheckFragment.getDiagnosticsNote());
        note.append(note.length() > 0 && note.lastIndexOf("\n") != note.length() - 1 ? "\n" : "");
        note.append(recheckFragment.getCoverNote());
        note.append(note.length() > 0 && note.lastIndexOf("\n") != note.length() - 1 ? "\n" : "");
        note.append(recheckFragment.generateNote());

        return note.toString();
    }

    private void showNote() {
        String note = generateNote();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.note_generated)
                .setCancelable(true)
                .setMessage(note)
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel())
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialog.cancel();
                    finishActivity();
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The fragment was built with this same mareData, so its done handling runs before the record
     * is stamped and written.
     */
    private void saveData() {
        recheckFragment.donePressed();

        // Stored in seconds, not milliseconds. For example, 1700000000123 ms becomes 1700000000.
        long currentTimeSeconds = System.currentTimeMillis() / 1000;

        // Prefer the timestamp of the check in progress, if there is one
        if (mareData.getInProgressCheckTS() > 0) {
            currentTimeSeconds = mareData.getInProgressCheckTS();
        }

        mareData.setCheckedTS(currentTimeSeconds);
        ReproDB.getInstance().updateMareData(mareData, false);
        ReproDB.getInstance().syncRecords();

        UserDetails.getInstance();

        String note = generateNote();
        // An empty note shows an alert instead of being saved, and the activity stays open.
        if (note.length() == 0) {
            showEmptyNotesAlert(note);
        } else {
            saveNotesToDB(note);
            finishActivity();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
