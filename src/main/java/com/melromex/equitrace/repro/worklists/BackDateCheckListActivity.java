/*
 * Hosts a horses-to-check worklist screen: after the base activity's setup it inflates the
 * recipients layout, then adds a HorsesToBackDateCheckListFragment, built with this activity as
 * its host, into the layout's container view.
 */
package com.melromex.equitrace.repro.worklists;

import android.os.Bundle;

import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.BaseMareGroupActivity;

public class BackDateCheckListActivity extends BaseMareGroupActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipients);

        HorsesToBackDateCheckListFragment backDateCheckListFragment = new HorsesToBackDateCheckListFragment(this);
        getSupportFragmentManager().beginTransaction().add(R.id.linear_layout_recipients_container, backDateCheckListFragment).commit();
    }
}
