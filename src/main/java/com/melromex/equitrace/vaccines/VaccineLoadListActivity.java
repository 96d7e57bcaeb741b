/*
 * Lets the user pick a saved vaccine list for the current farm and returns its id to the activity
 * that started it. The farm's lists are loaded in two groups, one for each adapter section.
 * Tapping a row's button calls selectList, which sets the result and closes the screen.
 */
package com.melromex.equitrace.vaccines;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;

import java.util.List;

public class VaccineLoadListActivity extends AppCompatActivity {

    private static final int LIST_FIELD = 9;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vaccine_list_layout);
        HorseDrugDB horseDrugDB = HorseDrugDB.getInstance();
        UserDetails userDetails = UserDetails.getInstance();
        // The last argument picks the group: 1 gives the lists the adapter shows as due, 2 the
        // lists it shows as not yet due.
        List<VaccineList> dueVaccineLists = horseDrugDB.vaccineLists(userDetails.getFarmCode(), false,1);
        List<VaccineList> notDueVaccineLists = horseDrugDB.vaccineLists(userDetails.getFarmCode(), false,2);

        VaccineListAdapter vaccineListAdapter = new VaccineListAdapter(this, LIST_FIELD,
                dueVaccineLists, notDueVaccineLists);


        ListView listView = findViewById(R.id.dueLists);

        listView.setAdapter(vaccineListAdapter);

    }

    public void selectList(VaccineList chosenList) {
        Intent returnIntent = new Intent();
        // The id goes under "vaccineListId", the key the caller reads in its result callback.
        returnIntent.putExtra("vaccineListId",chosenList.getListId());
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }
}
