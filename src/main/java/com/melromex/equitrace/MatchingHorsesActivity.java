/*
 * Turns the microchip list passed in the "horseList" extra into Horse objects by looking each one
 * up in HorseDB, and drops any that are not found. It shows them in a RecyclerView through
 * HorseListAdapter, where selecting a horse opens HorseDetailsActivity with that horse's
 * microchip. It also starts a ScanDB load for the user's farm with this activity as the delegate.
 * The scansUpdated callback may arrive off the UI thread, so it posts its work back to that
 * thread. The home button returns to MainActivity.
 */
package com.melromex.equitrace;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.horse_list.HorseListAdapter;

import java.util.ArrayList;

public class MatchingHorsesActivity extends AppCompatActivity implements ScanDBdelegate {
    private ArrayList<Horse> horseList;
    private MatchingHorseArrayAdapter horseArrayAdapter;
    private HorseListAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matching_horses);
        // The caller must supply this extra; if it is missing, the null result makes size() throw.
        ArrayList<String> matchingHorses = (ArrayList<String>) getIntent().getSerializableExtra("horseList");
        horseList = new ArrayList<>(matchingHorses.size());
        HorseDB horseDB = HorseDB.getInstance();
        UserDetails userDetails = UserDetails.getInstance();
        for ( String microchip : matchingHorses) {
            Horse horse = horseDB.getSearchableHorse(microchip);
            if ( horse != null ) {
                horseList.add(horse);
            }
        }
        // Starting loading scans
        ScanDB scanDb = ScanDB.getInstance();
        // Passing this registers the activity for the scansUpdated and scanUpdateFailed callbacks.
        scanDb.initializeForFarm(userDetails,this,false);

        RecyclerView recyclerView = findViewById(R.id.elements_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The list does not change after onCreate, so a fixed size lets RecyclerView skip relayout
        // when items change.
        recyclerView.setHasFixedSize(true);
        listAdapter = new HorseListAdapter(this, horseList, getSelectHorseCallback());
        recyclerView.setAdapter(listAdapter);

        Button homeButton = findViewById(R.id.home_button);
        homeButton.setOnClickListener( v -> goHome());

    }

    private void goHome() {
        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, the activities above it, including this one, are
        // finished and the existing MainActivity is brought back.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("NoSplash", true); // Avoid showing splash screen again
        startActivity(intent);
    }

    @Override
    public void scanUpdateFailed() {

    }

    @Override
    public void scansUpdated() {
        runOnUiThread(new Runnable() { // Make sure on UI thread
            @Override
            public void run() {
                // The list is shown through listAdapter; this adapter may not exist
                if (horseArrayAdapter != null) {
                    horseArrayAdapter.loadScans(horseList);
                    horseArrayAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private HorseListAdapter.SelectHorseCallback getSelectHorseCallback() {
        // The lambda captures this activity, which it uses to start HorseDetailsActivity with the
        // chosen horse's microchip.
        return (Horse horse) -> {
            Intent horseDetailsIntent = new Intent(MatchingHorsesActivity.this, HorseDetailsActivity.class);
            horseDetailsIntent.putExtra("microchip", horse.getMicrochip());
            MatchingHorsesActivity.this.startActivity(horseDetailsIntent);
        };
    }

}
