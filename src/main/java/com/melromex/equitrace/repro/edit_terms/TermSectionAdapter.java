/*
 * Lists one section per screen returned by TermsDB, each holding a heading and a nested
 * RecyclerView of that screen's editable terms. The screen list is read in the constructor and
 * read again in reloadList, which then rebinds every section. Binding a section queries the keys,
 * terms and abbreviations for its screen and attaches a new EditTermAdapter built from them and
 * the current farm code. All nested lists draw their row views from one shared view pool.
 */
package com.melromex.equitrace.repro.edit_terms;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.terms.TermsDB;

import java.util.ArrayList;

public class TermSectionAdapter extends RecyclerView.Adapter<TermSectionAdapter.ViewHolder> {

    private ArrayList<String> screens;
    private Activity activity;
    private TermsDB termsDB;
    private UserDetails userDetails;
    /**
     * Shared by every nested RecyclerView, so term rows scrolled out of one section can be reused
     * in another.
     */
    RecyclerView.RecycledViewPool sharedPool = new RecyclerView.RecycledViewPool();

    public class ViewHolder extends RecyclerView.ViewHolder {
        // each data item is a TextView and RecyclerView in this case
        private final TextView textViewHeader;
        private final RecyclerView editTermsRecyclerView;

        /**
         * Each holder receives its own layout manager because a LayoutManager can serve only one
         * RecyclerView.
         */
        public ViewHolder(View view, LinearLayoutManager layoutManager) {
            super(view);

            textViewHeader = (TextView) view.findViewById(R.id.termHeading);
            editTermsRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_terms);

            editTermsRecyclerView.setLayoutManager(layoutManager);
            editTermsRecyclerView.setRecycledViewPool(sharedPool);
        }

        /**
         * Sets the text but leaves the heading GONE.
         */
        public void setHeader(String s) {
            textViewHeader.setVisibility(View.GONE);
            textViewHeader.setText(s);
        }

        public void setupRecyclerView(Context context, EditTermAdapter adapter) {
            // Tells the nested list that adapter changes do not alter its own size, so it can skip
            // a full relayout.
            editTermsRecyclerView.setHasFixedSize(true);
            editTermsRecyclerView.setAdapter(adapter);
        }
    }

    // Create new views for section and terms (invoked by the LayoutManager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        LinearLayoutManager layoutManager = new LinearLayoutManager(viewGroup.getContext());
        // Lets the nested list prefetch up to 12 rows when its section is about to scroll into
        // view.
        layoutManager.setInitialPrefetchItemCount(12);

        View v = LayoutInflater.from(activity).inflate(R.layout.edit_term_header, viewGroup, false);

        return new ViewHolder(v, layoutManager);
    }

    /**
     * Set needed term section - screen
     *
     * @param holder
     * @param position
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // getTermWithKeyDefault is given the screen name as both of its arguments.
        holder.textViewHeader.setText(termsDB.getTermWithKeyDefault(screens.get(position), screens.get(position)));

        // Get keys, terms & abbrevs for section ie screen
        ArrayList<String> keyList = termsDB.keysForScreen(screens.get(position));
        ArrayList<String> termList = termsDB.termsForScreen(screens.get(position));
        ArrayList<String> abbrevList = termsDB.abbrevsForScreen(screens.get(position));

        // A new adapter is built on every bind, so each rebind reloads the screen's rows from the
        // database.
        EditTermAdapter editTermAdapter = new EditTermAdapter(activity, termsDB, screens.get(position),
                userDetails.getFarmCode(), keyList, termList, abbrevList);

        holder.setupRecyclerView(activity, editTermAdapter);
    }

    @Override
    public int getItemCount() {
        return screens.size();
    }

    /**
     * Initialize the dataset on creation of adapter
     *
     */
    public TermSectionAdapter(Activity activity) {
        this.activity = activity;
        this.termsDB = TermsDB.getInstance();

        // Get terms screens to use as Sections
        this.screens = termsDB.allScreens();

        this.userDetails = UserDetails.getInstance();
    }

    public void reloadList() {
        this.screens = termsDB.allScreens();
        // notifyDataSetChanged rebinds all sections, which also rebuilds each nested adapter.
        notifyDataSetChanged();
    }
}
