/*
 * Shows exactly two outer rows, treatments then procedures, each holding a header and a nested
 * list driven by its own HisaRecordItemsAdapter. Both inner adapters share one callback and are
 * reused across binds, so their selections persist. Each bind also builds a SwipeHelper whose
 * Delete button resolves the swiped position in the list held here and passes it to the inner
 * adapter's deleteItem. selectAll forwards to both inner adapters, and setLists swaps in new lists
 * with fresh adapters and an empty selection.
 */
package com.melromex.equitrace.hisa.procedures.hisa_records_to_send;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.R;
import com.melromex.equitrace.SwipeHelper;
import com.melromex.equitrace.hisa.procedures.model.Procedure;

import java.util.ArrayList;
import java.util.List;

public class HisaRecordsAdapter extends RecyclerView.Adapter<HisaRecordsAdapter.HisaRecordViewHolder>
{

    Activity activity;

    /**
     * The same list objects given to the inner adapters, so positions from a swipe index the rows
     * those adapters display.
     */
    ArrayList<Procedure> treatments;
    ArrayList<Procedure> procedures;

    /**
     * Created lazily once and replaced only by setLists.
     */
    HisaRecordItemsAdapter treatmentsAdapter;
    HisaRecordItemsAdapter proceduresAdapter;

    HisaRecordItemCheckedCallback callback;

    public HisaRecordsAdapter(Activity activity, ArrayList<Procedure> treatments, ArrayList<Procedure> procedures, HisaRecordItemCheckedCallback callback)
    {
        this.activity = activity;
        this.treatments = treatments;
        this.procedures = procedures;
        this.callback = callback;
    }

    @NonNull
    @Override
    public HisaRecordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(activity);

        View view = inflater.inflate(R.layout.hisa_record_header, parent, false);

        // The inner adapters are created once per set of lists and reused, so their selections survive rebinds. The
        // null checks in onBindViewHolder repeat this.
        if (treatmentsAdapter == null)
        {
            treatmentsAdapter = new HisaRecordItemsAdapter(activity, treatments, callback);
        }

        if (proceduresAdapter == null)
        {
            proceduresAdapter = new HisaRecordItemsAdapter(activity, procedures, callback);
        }


        return new HisaRecordViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HisaRecordViewHolder holder, int position)
    {
        // Position 0 is treatments and any other position is procedures; getItemCount fixes the
        // count at two.
        if (position == 0)
        {
            //bind header and list of treatments.
            holder.headerTextView.setText(activity.getString(R.string.treatments));

            if (treatmentsAdapter == null)
            {
                treatmentsAdapter = new HisaRecordItemsAdapter(activity, treatments, callback);
            }
            holder.setupRecyclerView(activity, treatmentsAdapter);

            Boolean b = true;

            // A new SwipeHelper is built for the nested list on every bind of this row; its Delete
            // acts on whichever adapter is currently set there.
            new SwipeHelper(activity, holder.recyclerView, b) {
                @Override
                public void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons)
                {
                    underlayButtons.add(new UnderlayButton(
                            "Delete",
                            null,
                            Color.parseColor("#FF3C30"),
                            Color.parseColor("#FFFFFF"),
                            new UnderlayButtonClickListener()
                            {
                                // pos indexes treatments, the list the inner adapter shows, so
                                // item and position passed to deleteItem refer to the same row.
                                @Override
                                public void onClick(int pos)
                                {
                                    //Delete selected item.
                                    ((HisaRecordItemsAdapter) holder.recyclerView.getAdapter()).deleteItem(treatments.get(pos), pos);
                                }
                            }
                    ));

                }
            };
        }
        else
        {
            //bind header and list of procedures.
            holder.headerTextView.setText(activity.getString(R.string.procedures));

            if (proceduresAdapter == null)
            {
                proceduresAdapter = new HisaRecordItemsAdapter(activity, procedures, callback);
            }

            holder.setupRecyclerView(activity, proceduresAdapter);

            Boolean b = true;

            new SwipeHelper(activity, holder.recyclerView, b) {
                @Override
                public void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons)
                {
                    underlayButtons.add(new UnderlayButton(
                            "Delete",
                            null,
                            Color.parseColor("#FF3C30"),
                            Color.parseColor("#FFFFFF"),
                            new UnderlayButtonClickListener()
                            {
                                // Same lookup as for treatments, using the procedures list.
                                @Override
                                public void onClick(int pos)
                                {
                                    //Delete selected item.
                                    ((HisaRecordItemsAdapter) holder.recyclerView.getAdapter()).deleteItem(procedures.get(pos), pos);
                                }
                            }
                    ));

                }
            };

        }
    }

    @Override
    public int getItemCount()
    {
        // Always two rows, even when either list is empty.
        return 2;
    }

    public static class HisaRecordViewHolder extends RecyclerView.ViewHolder
    {
        public TextView headerTextView;

        public RecyclerView recyclerView;


        public HisaRecordViewHolder(View view)
        {
            super(view);
            headerTextView = (TextView) view.findViewById(R.id.header_text_view);
            recyclerView = view.findViewById(R.id.hisa_record_recycler_view);
        }

        /**
         * Sets a new layout manager and the adapter on each bind, and adds the divider only when
         * none exists, so a rebound holder does not stack dividers.
         */
        public void setupRecyclerView(Context context, HisaRecordItemsAdapter adapter)
        {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            if (recyclerView.getItemDecorationCount() == 0)
            {
                recyclerView.addItemDecoration(new DividerItemDecoration(adapter.activity, DividerItemDecoration.VERTICAL));
            }

            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Both inner adapters must already exist, which happens once a view holder is created or
     * setLists has run; before that these fields are null.
     */
    public void selectAll(boolean update)
    {
        treatmentsAdapter.selectAllItems(update);
        proceduresAdapter.selectAllItems(update);
    }

    /**
     * This replaces the lists used for swipe-delete lookups and rebuilds both inner adapters
     * with the new lists.
     */
    public void setLists(ArrayList<Procedure> treatments, ArrayList<Procedure> procedures)
    {
        this.treatments = treatments;
        this.procedures = procedures;
        treatmentsAdapter = new HisaRecordItemsAdapter(activity, treatments, callback);
        proceduresAdapter = new HisaRecordItemsAdapter(activity, procedures, callback);
        // The new inner adapters start with nothing selected, and the activity's selection follows.
        callback.treatmentsChanged(treatmentsAdapter.checkedItems);
        callback.proceduresChanged(proceduresAdapter.checkedItems);
        // Rebinding both rows makes setupRecyclerView attach the new inner adapters to the nested
        // lists.
        notifyDataSetChanged();
    }
}
