/*
 * Binds the mare's uterine cyst list to RecyclerView rows, each showing an index letter, an
 * editable description and a photo icon. The list is read from MareData on every bind and count,
 * so setMareData swaps the source and redraws all rows. Description edits, photo taps and
 * identifier taps go to the callback with the row's current adapter position. The listeners call
 * the callback without a null check, so setCallback has to run before the user can touch a row.
 */
package com.melromex.equitrace.repro.uterine_cysts;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.EquiTrace;
import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.db.MareData;

import java.util.List;

public class UterineCystsArrayAdapter extends RecyclerView.Adapter<UterineCystsArrayAdapter.ViewHolder> {

    private MareData mareData;
    private UterineCystsActivityInterface callback;
    private UterineCystsActivity activity; // for inflating layout

    public void setCallback(UterineCystsActivityInterface callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public UterineCystsArrayAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(activity).inflate(R.layout.cyst_item, parent, false);
        return new UterineCystsArrayAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The position indexes straight into getUterineCysts(); binding only happens for a
        // non-null list, because getItemCount reports 0 rows when the list is null.
        Cyst cyst = mareData.getUterineCysts().get(position);

        holder.cystIdentifier.setText(cyst.getIndexLetter());
        // A recycled holder still carries the watcher from its previous row, and setText would
        // fire it. Removing it first stops the new text from being sent to updateCystDescription
        // as if the user had typed it.
        if (holder.descriptionWatcher != null) {
            holder.editTextDescription.removeTextChangedListener(holder.descriptionWatcher);
        }
        holder.editTextDescription.setText(cyst.getCystDescription());
        // The Done key hides the soft keyboard and consumes the action; any other action returns
        // false so the default handling runs.
        holder.editTextDescription.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                final InputMethodManager imm = (InputMethodManager) EquiTrace.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(holder.editTextDescription.getWindowToken(), 0);
                return true;
            }
            return false;
        });
        // A new watcher is built on each bind and kept on the holder so the next bind can remove
        // it. It is attached only after setText, so loading the stored text is never reported as
        // an edit.
        holder.descriptionWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // getAdapterPosition is read when the text changes rather than captured at bind
                // time, so a row that moved without a rebind still updates the right cyst.
                callback.updateCystDescription(holder.getAdapterPosition(), s.toString());
            }
            @Override
            public void afterTextChanged(Editable s) {}
        };
        holder.editTextDescription.addTextChangedListener(holder.descriptionWatcher);
        // The camera icon shows while the cyst has no image path; once a path is set, the photo
        // icon shows instead.
        holder.cameraImage.setImageResource( cyst.getImagePath() == null?
                R.drawable.ic_baseline_photo_camera_24 : R.drawable.ic_baseline_photo_24);
        holder.cameraImage.setOnClickListener(v -> callback.openCystPhotos(holder.getAdapterPosition()));
        holder.cystIdentifierLayout.setOnClickListener(v -> callback.edit(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows rather than failing.
        return mareData.getUterineCysts()==null?0:mareData.getUterineCysts().size();
    }

    /**
     * Caches the row's views. descriptionWatcher holds the one listener currently attached to the
     * description field.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        public View view;
        public LinearLayoutCompat cystIdentifierLayout;
        public TextView cystIdentifier;
        public EditText editTextDescription;
        public ImageView cameraImage;
        public TextWatcher descriptionWatcher;
        public ViewHolder(View itemView) {
            // itemView is the view in XML inflated in onCreateViewHolder (in the item at a time)
            super(itemView);
            view = itemView;
            cystIdentifierLayout = itemView.findViewById(R.id.cyst_identifier_layout);
            cystIdentifier = itemView.findViewById(R.id.cyst_identifier);
            editTextDescription = itemView.findViewById(R.id.cyst_description);
            cameraImage = itemView.findViewById(R.id.cyst_camera);
        }
    }

    public UterineCystsArrayAdapter(UterineCystsActivity activity, MareData mareData) {
        super();
        this.activity = activity;
        this.mareData = mareData;
    }

    public List<Cyst> getCysts() {
        return mareData.getUterineCysts();
    }

    /**
     * Replaces the data source and rebinds every row, since the adapter reads the list only
     * through mareData.
     */
    public void setMareData(MareData mareData) {
        this.mareData = mareData;
        notifyDataSetChanged();
    }

    public MareData getMareData() {
        return mareData;
    }

}
