/*
 * Shows term records in a ListView as editable rows, each with a key label, a term field and an
 * abbreviation field, and writes edits back to the TermsDB singleton. getView reuses inflated rows
 * through a ViewHolder stored as the row's tag. It marks a row as a section header when its screen
 * differs from the previous row's, and hides the abbreviation field on that row. When a term or
 * abbreviation field loses focus, the keyboard is hidden, the value is saved under the row's key
 * and farm code, and the local list is refetched from the database.
 */
package com.melromex.equitrace.repro.edit_terms;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.terms.Term;
import com.melromex.equitrace.repro.terms.TermsDB;

import java.util.ArrayList;
import java.util.Objects;

public class EditTermArrayAdapter extends ArrayAdapter<Term> {

    /**
     * Cached child views of one row, kept as the row's tag so a recycled row skips the
     * findViewById lookups.
     */
    public static class ViewHolder {
        public TextView textViewKey;
        public EditText editTextTerm;
        public EditText editTextAbbrev;
        public TextView header;
    }
    private LayoutInflater layoutInflater;
    private Activity activity;

    private ArrayList<Term> terms;

    private TermsDB termsDB;

    private String farm;

    //Constructor
    public EditTermArrayAdapter(Activity activity, int resource, ArrayList<Term> terms, String farm) {
        super(activity, resource, terms);
        layoutInflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.terms = terms;
        this.termsDB = TermsDB.getInstance();
        this.farm = farm;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means there is no row to reuse, so one is inflated and its views are
        // cached; otherwise the cached holder is read back from the tag.
        if (convertView == null) {
            // create a new view
            convertView = layoutInflater.inflate(R.layout.edit_term_list_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.textViewKey = (TextView) convertView.findViewById(R.id.text_view_key);
            viewHolder.editTextTerm = (EditText) convertView.findViewById(R.id.edit_text_term);
            viewHolder.editTextAbbrev = (EditText) convertView.findViewById(R.id.edit_text_abbrev);
            viewHolder.header = (TextView) convertView.findViewById(R.id.term_heading);
            convertView.setTag(viewHolder);
        } else {
            // recycle existing view
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Term term = terms.get(position);

        //Insert a header at the first item or where the screen changes from the previous item
        boolean header = false;
        // Screens are compared with Objects.equals, so a null screen on either side does not
        // throw; e.g. screens A, A, B give headers at positions 0 and 2.
        if ((position == 0) ||
                (position > 0 && !Objects.equals(
                        terms.get(position-1).getScreen(), term.getScreen())))
            header = true;

        //Set values to view
        if (term != null) {

            viewHolder.textViewKey.setText(term.getKey());
            viewHolder.editTextTerm.setText(term.getTerm());
            viewHolder.editTextAbbrev.setText(term.getAbbrev());

            if (header){
                viewHolder.header.setVisibility(View.VISIBLE);
                // The header label shows the term text of the first row of its screen.
                viewHolder.header.setText(term.getTerm());
            }else {
                // A recycled row may carry a header from an earlier binding, so non-header rows
                // must hide and clear it.
                viewHolder.header.setVisibility(View.GONE);
                viewHolder.header.setText("");
            }
        }

        // Visibility is set in both branches because a reused row keeps whatever state its
        // previous position left behind.
        if (header) // keep abbrev hidden on header rows
            viewHolder.editTextAbbrev.setVisibility(View.INVISIBLE);
        else
            viewHolder.editTextAbbrev.setVisibility(View.VISIBLE);

        // Each getView call replaces this listener, so the captured position is always the one
        // this row was last bound to.
        viewHolder.editTextTerm.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                //hide the keyboard, then save the term
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                EditText editText = (EditText) view;
                // The key comes from the in-memory list, which updateTermsList swaps for a fresh
                // copy after each save.
                termsDB.updateTerm(terms.get(position).getKey(), editText.getText().toString(), farm, false);
                updateTermsList();
            } });

        viewHolder.editTextAbbrev.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                //hide the keyboard, then save the abbreviation
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                EditText editText = (EditText) view;
                termsDB.updateAbbreviation(terms.get(position).getKey(), editText.getText().toString(), farm, false);
                updateTermsList();
            } });
        return convertView;
    }

    /**
     * Refetches the records, so later bindings and saves in this adapter read the stored values.
     */
    private void updateTermsList() {
        this.terms = termsDB.getRecordsList();
    }

    @Override
    public int getCount() {
        // The count comes from the database, so it must not exceed the size of terms for
        // terms.get(position) to stay in range.
        return termsDB.numberOfTerms();
    }
}
