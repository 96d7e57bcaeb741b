/*
 * Shows HorseDocument entries in a RecyclerView, one inflated horse_document_item row per entry,
 * with date, description and name in the holder's text views. The adapter keeps its own copy of
 * the list, which updateDocuments replaces before redrawing every row. Each row's view button
 * passes its document to the SelectHorseDocumentCallback given at construction.
 */
package com.melromex.equitrace;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class DocumentsListAdapter extends RecyclerView.Adapter<DocumentsListAdapter.HorseDocumentViewHolder> {

    private final Activity activity;
    private ArrayList<HorseDocument> documents;
    private SelectHorseDocumentCallback selectHorseDocumentCallback;

    public DocumentsListAdapter(Activity activity, List<HorseDocument> documents, SelectHorseDocumentCallback selectHorseDocumentCallback) {
        this.activity = activity;
        // Because the list is copied, later changes to the caller's list reach the adapter only
        // through updateDocuments.
        this.documents = new ArrayList<>(documents);
        this.selectHorseDocumentCallback = selectHorseDocumentCallback;
    }

    @NonNull
    @Override
    public HorseDocumentViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(this.activity).inflate(R.layout.horse_document_item, viewGroup, false);
        return new HorseDocumentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HorseDocumentViewHolder holder, int position) {
        HorseDocument horseDocument = this.documents.get(position);

        holder.documentDate.setText(horseDocument.getDate());
        holder.documentDetails.setText(horseDocument.getDescription());
        holder.documentUser.setText(horseDocument.getName());
        // The position is read at click time rather than captured from position, so a row that has
        // moved since binding reports the document now at its place.
        holder.viewButton.setOnClickListener(v -> {
            int adapterPosition = holder.getAbsoluteAdapterPosition();
            // NO_POSITION occurs while a row is being removed or before layout settles; the click
            // is then ignored instead of indexing the list with -1.
            if (adapterPosition != RecyclerView.NO_POSITION) {
                this.selectHorseDocumentCallback.horseDocumentSelected(this.documents.get(adapterPosition));
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.documents.size();
    }

    public void updateDocuments(List<HorseDocument> documents) {
        this.documents.clear();
        // A fresh copy replaces the cleared list, so it is again not shared with the caller;
        // notifyDataSetChanged rebinds all rows since no finer change is known.
        this.documents = new ArrayList<>(documents);
        this.notifyDataSetChanged();
    }

    public interface SelectHorseDocumentCallback {
        void horseDocumentSelected(HorseDocument horseDocument);
    }

    public static class HorseDocumentViewHolder extends RecyclerView.ViewHolder {

        public TextView documentDate;
        public TextView documentDetails;
        public TextView documentUser;
        public Button viewButton;

        public HorseDocumentViewHolder(View itemView) {
            super(itemView);
            this.documentDate = itemView.findViewById(R.id.document_date);
            this.documentDetails = itemView.findViewById(R.id.document_details);
            this.documentUser = itemView.findViewById(R.id.document_user);
            this.viewButton = itemView.findViewById(R.id.view_document_button);
        }
    }
}
