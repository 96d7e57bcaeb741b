package com.melromex.equitrace.repro.edit_terms;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.terms.TermsDB;

import java.util.ArrayList;

/**
 * Adapter for one screen's terms. The keys, terms and abbreviations lists run in parallel, so
 * index i of each belongs to the same term.
 */
public class EditTermAdapter extends RecyclerView.Adapter<EditTermAdapter.ViewHolder> {

    private ArrayList<String> keys;
    private ArrayList<String> termsList;
    private ArrayList<String> abbrevsList;
    private Activity activity;
    private TermsDB termsDB;
    private String farm;
    private String screen;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView textViewKey;
        public EditText editTextTerm;
        public EditText editTextAbbrev;

        public ViewHolder(View view) {
            super(view);
            textViewKey = (TextView) view.findViewById(R.id.text_view_key);
            editTextTerm = (EditText) view.findViewById(R.id.edit_text_term);
            editTextAbbrev = (EditText) view.findViewById(R.id.edit_text_abbrev);
        }
    }

    //Constructor
    public EditTermAdapter(Activity activity, TermsDB termsDB, String screen, String farm,
                           ArrayList<String> keys, ArrayList<String> termsList, ArrayList<String> abbrevsList) {
        this.termsDB = termsDB;
        this.activity = activity;
        this.screen = screen;
        this.keys = keys;
        this.termsList = termsList;
        this.abbrevsList = abbrevsList;

        this.farm = farm;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // create a new view
        View view = inflater.inflate(R.layout.edit_term_item, parent, false);

        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        // set texts, and assign editor listeners
        holder.textViewKey.setText(keys.get(position));
        holder.editTextTerm.setText(termsList.get(position));
        holder.editTextAbbrev.setText(abbrevsList.get(position));

        // Both branches set visibility because holders are recycled. INVISIBLE keeps the field's
        // space so the columns stay aligned.
        if (position == 0) // keep abbrev hidden for the first item
            holder.editTextAbbrev.setVisibility(View.INVISIBLE);
        else
            holder.editTextAbbrev.setVisibility(View.VISIBLE);

        // Each bind replaces the previous listener. The key is read through getAdapterPosition
        // when the action fires, so the save follows the item's current position rather than the
        // one captured at bind time.
        holder.editTextTerm.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // hide the keyboard, then save the term
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                // The term is saved under this adapter's farm code.
                termsDB.updateTerm(keys.get(holder.getAdapterPosition()), view.getText().toString(), farm, false);
                return true;
            }
            // Any action other than Done is left to the default handling.
            return false;
        });

        holder.editTextAbbrev.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // hide the keyboard, then save the abbreviation
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                termsDB.updateAbbreviation(keys.get(holder.getAdapterPosition()), view.getText().toString(), farm, false);
                return true;
            }
            return false;
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // The count comes from the database rather than the lists. The lists must hold at least
        // this many entries, or the get(position) calls during binding throw.
        return termsDB.numberTermsForScreen(screen);
    }
}
