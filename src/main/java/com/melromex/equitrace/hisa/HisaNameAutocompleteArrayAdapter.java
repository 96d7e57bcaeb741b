/*
 * A RecyclerView adapter that shows one name row per HisaAutocompleteHorse and reports a tapped
 * row's horse through HisaHorseItemSelectedCallback. The list is held as given and replaced whole
 * by setList, which rebinds every row.
 */
package com.melromex.equitrace.hisa;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.R;
import com.melromex.equitrace.api.hisa_api.models.HisaAutocompleteHorse;

import java.util.ArrayList;

public class HisaNameAutocompleteArrayAdapter extends
        RecyclerView.Adapter<HisaNameAutocompleteArrayAdapter.HisaNameViewHolder> {
    private LayoutInflater layoutInflater;
    private Activity activity;
    private ArrayList<HisaAutocompleteHorse> list;
    private HisaHorseItemSelectedCallback itemSelectedCallback;

    public HisaNameAutocompleteArrayAdapter(Activity activity, ArrayList<HisaAutocompleteHorse> list, HisaHorseItemSelectedCallback callback) {
        this.activity = activity;
        this.layoutInflater = LayoutInflater.from(activity);
        // Kept as given; getItemCount calls size() on it, so it must not be null, which the
        // fragment ensures by substituting an empty list.
        this.list = list;
        this.itemSelectedCallback = callback;
    }

    @Override
    public HisaNameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.activity).inflate(R.layout.hisa_autocomplete_name_item, parent, false);
        return new HisaNameViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HisaNameViewHolder holder, int position) {
        String name = list.get(position).getName();
        holder.hisaNameTextView.setText(name);
        // The position is read from the holder when the click happens, not captured at bind time,
        // so a reused or shifted row reports its current horse. NO_POSITION, such as while the row
        // awaits layout after a data change, ignores the tap.
        holder.hisaNameTextView.setOnClickListener(v -> {
            int adapterPosition = holder.getAdapterPosition();
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return;
            }
            this.itemSelectedCallback.itemSelected(list.get(adapterPosition));
        });
    }

    public HisaAutocompleteHorse getElement(int i) {
        return list.get(i);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void setList(ArrayList<HisaAutocompleteHorse> horseNames) {
        this.list = horseNames;
        // Replaces the reference rather than merging, and notifyDataSetChanged redraws all rows,
        // so it must be called on the main thread.
        notifyDataSetChanged();
    }

    public ArrayList<HisaAutocompleteHorse> getList() {
        return list;
    }

    public static class HisaNameViewHolder extends RecyclerView.ViewHolder {
        public TextView hisaNameTextView;

        public HisaNameViewHolder(View itemView) {
            super(itemView);
            // The view is looked up once here and reused on every rebind of this holder.
            hisaNameTextView = itemView.findViewById(R.id.hisa_name_text_view);
        }
    }

    public interface HisaHorseItemSelectedCallback {
        void itemSelected(HisaAutocompleteHorse hisaAutocompleteHorse);
    }
}
