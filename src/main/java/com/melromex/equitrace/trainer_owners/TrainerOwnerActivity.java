package com.melromex.equitrace.trainer_owners;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.melromex.equitrace.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TrainerOwnerActivity extends AppCompatActivity {
    private static final int MAX_NUMBER_OF_OWNERS = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trainer_owner);
        String microchip = getIntent().getStringExtra("microchip");

        TrainerOwnersDB trainerOwnersDB = TrainerOwnersDB.getInstance();

        TrainerOwner trainer = trainerOwnersDB.getTrainerForHorse(microchip);
        long now = new Date().getTime() / 1000;
        if (trainer == null) {
            // With no stored trainer, a blank record flagged as trainer is used. Its timestamp in
            // seconds later picks the row it is saved to.
            trainer = new TrainerOwner(null, null, null, null, null, 0, true, now);
        }
        List<TrainerOwner> existingTrainers = trainerOwnersDB.getTrainers();
        TrainerFragment trainerFragment = new TrainerFragment(getString(R.string.trainer), this, microchip, trainer, existingTrainers);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().setReorderingAllowed(true);
        transaction.replace(R.id.trainer_fragment, trainerFragment);

        List<TrainerOwner> owners = trainerOwnersDB.getOwnersForHorse(microchip);
        for (int i = 0; i < MAX_NUMBER_OF_OWNERS; i++) {
            String title = String.format(getString(R.string.owner_number), i + 1);
            // There are always eight owner slots. Slots past the stored owners get blank
            // non-trainer records, and owners past the eighth are not shown. Each blank record
            // gets its own timestamp (now plus its slot number), so no two cards save to the
            // same row.
            TrainerOwner existingOwner = owners.size() > i ? owners.get(i) : new TrainerOwner(null, null, null, null, null, 0, false, now + i + 1);
            // An empty list means owner name fields offer no suggestions.
            OwnerFragment ownerFragment = new OwnerFragment(title, this, microchip, existingOwner, new ArrayList<>());
            // Containers owner0_fragment to owner7_fragment are looked up by name, so the layout
            // must declare all eight.
            int id = getResources().getIdentifier("com.melromex.equitrace:id/owner" + i + "_fragment", null, null);
            transaction.replace(id, ownerFragment);
        }

        // The trainer card and all owner cards are replaced in one commit.
        transaction.commit();
    }
}
