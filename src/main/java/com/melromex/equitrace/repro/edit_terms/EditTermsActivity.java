/*
 * Screen for editing all term records. On creation it reads the records and the current farm code
 * from their singletons and hands them to an EditTermArrayAdapter bound to the terms ListView.
 * onResume only calls super and reloads nothing.
 */
package com.melromex.equitrace.repro.edit_terms;

import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.terms.TermsDB;

public class EditTermsActivity extends AppCompatActivity {

    private EditTermArrayAdapter editTermArrayAdapter;
    private TermSectionAdapter termSectionAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_terms);
        TermsDB termsDB = TermsDB.getInstance();

        // Records are read once here; after each save the adapter refetches its own copy.
        editTermArrayAdapter = new EditTermArrayAdapter(this,
                R.layout.edit_term_list_item, termsDB.getRecordsList(), UserDetails.getInstance().getFarmCode());

        // Retrieve the list view.
        ListView termsListView = (ListView) findViewById(R.id.terms_list_view);

        // Assign adapter to ListView.
        termsListView.setAdapter(editTermArrayAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
