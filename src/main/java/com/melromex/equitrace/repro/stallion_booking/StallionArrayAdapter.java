/*
 * Backs a RecyclerView of stallion text rows, each with a delete button. The adapter holds the
 * caller's list by reference, so additions and deletions made here change that same list, and
 * getList returns it. Each mutation calls notifyDataSetChanged, which rebinds every row.
 */
package com.melromex.equitrace.repro.stallion_booking;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.R;

import java.util.ArrayList;

public class StallionArrayAdapter extends RecyclerView.Adapter<StallionArrayAdapter.StallionViewHolder>{
    private LayoutInflater layoutInflater;
    private ArrayList<String> list;
    private Activity activity;

    // data is passed into the constructor
    public StallionArrayAdapter(Activity activity, ArrayList<String> list) {
        this.activity = activity;
        this.layoutInflater = LayoutInflater.from(activity);
        this.list = list;
    }

    // inflates the row layout from xml when needed
    @NonNull
    @Override
    public StallionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.stallion_item, parent, false);
        StallionViewHolder stallionViewHolder = new StallionViewHolder(view);
        return stallionViewHolder;
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(@NonNull StallionViewHolder holder, int position) {
        String stallionData = list.get(position);
        holder.stallion.setText(stallionData);

        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the position at click time rather than the bound position, because earlier
                // deletions shift rows and a captured position would point at the wrong entry.
                deleteStallionElement(holder.getAdapterPosition());
            }
        });
    }


    // convenience method for getting data at click position
    public String getElement(int id) {
        return list.get(id);
    }


    // total number of rows
    @Override
    public int getItemCount() {
        return list.size();
    }

    public void setList(ArrayList<String> list) {
        // Swaps the reference only; rows are not refreshed until the caller notifies the adapter.
        this.list = list;
    }

    public void deleteStallionElement(int position) {
        // position must lie between 0 and size minus one, otherwise ArrayList.remove throws
        // IndexOutOfBoundsException.
        list.remove(position);
        notifyDataSetChanged();
    }

    public void addToList(String data) {
        list.add(data);
        notifyDataSetChanged();
    }

    public ArrayList<String> getList() {
        return list;
    }

    // stores and recycles views as they are scrolled off screen
    public static class StallionViewHolder extends RecyclerView.ViewHolder {
        public TextView stallion;
        public ImageButton delete;

        public StallionViewHolder(View itemView) {
            super(itemView);
            // Looks up the row views once per holder, so binding a recycled row only sets its text
            // and a listener.
            stallion = (TextView) itemView.findViewById(R.id.stallion_text);
            delete = (ImageButton) itemView.findViewById(R.id.delete_stallion);
        }
    }
}
