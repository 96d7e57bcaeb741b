/*
 * Shows the breeding-mares list: once the base mare-group activity is set up, it inflates the
 * all-breeding-mares layout and adds a BreedingMaresListFragment, built with this activity, to the
 * container view.
 */
package com.melromex.equitrace.repro.worklists;

import android.os.Bundle;

import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.BaseMareGroupActivity;

public class BreedingMaresListActivity extends BaseMareGroupActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_breeding_mares);
        BreedingMaresListFragment breedingFragment = new BreedingMaresListFragment(this);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.linear_layout_all_mares_container, breedingFragment).commit();
    }
}
