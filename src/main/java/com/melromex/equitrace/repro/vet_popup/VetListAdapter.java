/*
 * Shows vet names as one TextView row each and reports a tapped name to a callback. Rows come from
 * the list given at construction.
 */
package com.melromex.equitrace.repro.vet_popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.R;

import java.util.List;

public class VetListAdapter extends RecyclerView.Adapter<VetListAdapter.ViewHolder> {
    private Context context;
    private List<String> vets;
    private VetListAdapterCallback vetListAdapterCallback;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView previousVetTextView;
        public ViewHolder(View v) {
            super(v);
            previousVetTextView = (TextView) v.findViewById(R.id.previous_vet_text_view);
        }
    }

    public VetListAdapter(Context context, List<String> vets, VetListAdapterCallback vetListAdapterCallback) {
        this.context = context;
        this.vets = vets;
        this.vetListAdapterCallback = vetListAdapterCallback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.previous_vet_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The click looks up the name by the holder's position at click time, so a row that moved
        // reports its current entry. With a null callback, taps are ignored.
        holder.previousVetTextView.setText(vets.get(position));
        holder.previousVetTextView.setOnClickListener(view -> {
            if (vetListAdapterCallback != null) vetListAdapterCallback.vetSelected(vets.get(holder.getAdapterPosition()));
        });
    }

    @Override
    public int getItemCount() {
        // The list passed in must not be null, since its size is read directly.
        return vets.size();
    }
}
