/*
 * Hosts the recipient mare list: each onCreate sets the recipients layout and adds a new
 * RecipientsListFragment, built with this activity, to its container.
 */
package com.melromex.equitrace.repro.worklists;

import android.os.Bundle;

import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.BaseMareGroupActivity;

public class RecipientsListActivity extends BaseMareGroupActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create view
        setContentView(R.layout.activity_recipients);

        RecipientsListFragment fragment = new RecipientsListFragment(this);
        getSupportFragmentManager().beginTransaction().add(R.id.linear_layout_recipients_container, fragment).commit();
    }
}
