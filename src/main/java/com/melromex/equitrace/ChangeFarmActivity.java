package com.melromex.equitrace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the farms the user belongs to (the "farmList" extra that MainActivity passes, names from
 * UserDetails.farmMembership) with the current farm highlighted. Choosing another farm and
 * confirming (FarmSelectListAdapter) makes it the current farm, sets the databases up for it and
 * returns RESULT_OK; MainActivity then revalidates the user for the new farm.
 */
public class ChangeFarmActivity extends AppCompatActivity {

    private FarmSelectListAdapter farmSelectListAdapter;
    private UserDetails userDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_farm);

        userDetails = UserDetails.getInstance();

        Intent intent = getIntent();
        ArrayList<String> farmList = intent.getStringArrayListExtra("farmList");
        if (farmList == null) {
            farmList = new ArrayList<>(userDetails.farmMembership());
        }
        Collections.sort(farmList, String.CASE_INSENSITIVE_ORDER);

        String currentFarm = userDetails.getFarmCode() == null ? "" : userDetails.getFarmCode();
        farmSelectListAdapter = new FarmSelectListAdapter(this, R.layout.change_farm_item, farmList, currentFarm);
        ListView listView = findViewById(R.id.change_farm_list);
        listView.setAdapter(farmSelectListAdapter);
    }

    /**
     * Called by FarmSelectListAdapter once the user has confirmed the switch.
     */
    public void changeFarm(String farmName) {
        // Choosing the current farm changes nothing.
        if (farmName.equalsIgnoreCase(userDetails.getFarmCode())) {
            finish();
            return;
        }

        Farm farm = userDetails.getFarm(farmName);
        if (farm == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.equitrace)
                    .setMessage(String.format(getString(R.string.change_farm_not_found), farmName))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }

        // selectFarm saves the new current farm with its rules and mode.
        userDetails.selectFarm(farm);
        farmSelectListAdapter.changeFarm(farm.getFarm());

        // Point the databases at the new farm.
        EquiTrace.setupUserAndHorseDB(this);

        setResult(Activity.RESULT_OK);
        finish();
    }
}
