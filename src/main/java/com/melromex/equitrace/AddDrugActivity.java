/*
 * Hosts an AddDrugFragment below the horse header and passes every activity result it receives on
 * to that fragment.
 */
package com.melromex.equitrace;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class AddDrugActivity extends AppCompatActivity {
    public static final String SELECTED_DRUG_NAME = "SELECTED_DRUG_NAME";
    public static final String SELECTED_DRUG_PK = "SELECTED_DRUG_PK";
    private AddDrugFragment addDrugFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_drug);

        HorseInformationHelper.updateHorseTopInformation(this);

        // The fragment is kept in a field so onActivityResult can reach it; it is built with false
        // and null as its arguments.
        addDrugFragment = new AddDrugFragment(false, null);
        getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.add_drug_fragment, addDrugFragment, null)
                .commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The field is only assigned in onCreate, so this check skips forwarding while it is still
        // unset.
        if (addDrugFragment != null) {
            addDrugFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
