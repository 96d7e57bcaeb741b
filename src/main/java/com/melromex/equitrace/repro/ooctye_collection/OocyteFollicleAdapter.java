/*
 * A RecyclerView adapter that shows one editable row per follicle and writes each row's input
 * (ovary side, size, comment) straight into the Follicle objects of a list the caller supplies.
 * Nothing is shown until changeFollicleCount hands over the list and a count. Binding reads
 * follicles.get(position) for every row up to that count, so the list must hold at least that many
 * entries. The adapter-wide oneTimeSwitch makes only the first right-ovary click cascade to later
 * rows. After that, each right-ovary click changes only its own follicle.
 */
package com.melromex.equitrace.repro.ooctye_collection;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.ToggleButtonGroup;

import java.util.ArrayList;
import java.util.Locale;

public class OocyteFollicleAdapter extends RecyclerView.Adapter<OocyteFollicleAdapter.FollicleViewHolder> {
    protected Activity activity;
    /**
     * Row count reported to the RecyclerView, kept apart from the list's size; it stays 0 until
     * changeFollicleCount runs, so no row binds while follicles is still null.
     */
    private int follicleCount = 0;
    /**
     * Shared by every row and never reset in this class, not even by changeFollicleCount, so the
     * cascading right-ovary click happens once per adapter instance.
     */
    private boolean oneTimeSwitch = false;
    /**
     * The caller's list itself is stored, and rows set fields on its elements, so whoever holds
     * the list sees the edits without any copy-back.
     */
    private ArrayList<OoctyleCollectionFragment.Follicle> follicles;

    public OocyteFollicleAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public OocyteFollicleAdapter.FollicleViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // Inflate the custom layout
        View contactView = LayoutInflater.from(activity).inflate(R.layout.repro_oocyte_follicle_item, parent, false);
        // Return a new holder instance
        FollicleViewHolder viewHolder = new FollicleViewHolder(contactView);
        return viewHolder;
    }

    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(FollicleViewHolder holder, final int position) {
        // Get the data from the model based on position
        holder.follicleTitle.setText(String.format(Locale.getDefault(), activity.getString(R.string.Follicle_num_of_num), position + 1, getItemCount()));
        // A recycled holder keeps its old views, so exactly one radio button is checked here from
        // the stored flag; setOnClickListener below replaces the previous row's listeners.
        if (follicles.get(position).lovary) {
            holder.lOvarySwitch.setChecked(true);
        } else {
            holder.rOvarySwitch.setChecked(true);
        }
        // A click listener rather than a check-change listener, so the setChecked calls above
        // never write back into the model.
        holder.rOvarySwitch.setOnClickListener(view -> {
            if (!OocyteFollicleAdapter.this.oneTimeSwitch) {
                // First switch to the right ovary moves this and all following follicles
                for (int tempPos = holder.getAdapterPosition(); tempPos < follicleCount; tempPos++) {
                    follicles.get(tempPos).lovary = false;
                }
                notifyDataSetChanged();;
                OocyteFollicleAdapter.this.oneTimeSwitch = true;
            } else {
                follicles.get(position).lovary = false;
            }
        });
        // A left click never cascades and leaves oneTimeSwitch untouched.
        holder.lOvarySwitch.setOnClickListener(view -> {
            follicles.get(holder.getAdapterPosition()).lovary = true;
        });
        // The size buttons show the bound follicle's size: size / 5 - 1 is its button, and an
        // unrecorded size (-1) selects none.
        holder.toggleButtonGroup.clearSelected();
        // Example: a size of 15 gives 15 / 5 - 1 = 2, the third button in the holder's list.
        // clearSelected runs first so a recycled holder drops the previous row's highlight.
        holder.toggleButtonGroup.setSelected(follicles.get(position).size / 5 - 1);
        // getAdapterPosition is read at click time, so the write goes to the row the holder shows
        // now; an id that matches none of the five buttons leaves the size unchanged.
        holder.toggleButtonGroup.setCallback(checkedID -> {
            if (checkedID == R.id.button_5) {
                follicles.get(holder.getAdapterPosition()).size = 5;
            }
            if (checkedID == R.id.button_10) {
                follicles.get(holder.getAdapterPosition()).size = 10;
            }
            if (checkedID == R.id.button_15) {
                follicles.get(holder.getAdapterPosition()).size = 15;
            }
            if (checkedID == R.id.button_20) {
                follicles.get(holder.getAdapterPosition()).size = 20;
            }
            if (checkedID == R.id.button_25) {
                follicles.get(holder.getAdapterPosition()).size = 25;
            }
        });
        // Without this, every rebind would add one more watcher to the recycled EditText, and
        // setText would fire all of them.
        if (holder.commentWatcher != null) {
            holder.follicleComment.removeTextChangedListener(holder.commentWatcher);
        }
        holder.follicleComment.setText(follicles.get(position).comment);
        // The new watcher is attached only after setText, so loading the stored comment does not
        // trigger a write-back.
        holder.commentWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The whole current text replaces the comment on every change, so the model always
                // matches the field.
                follicles.get(holder.getAdapterPosition()).comment = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        holder.follicleComment.addTextChangedListener(holder.commentWatcher);
    }

    /**
     * Caches the row's views and its current comment watcher, which stays null until the first
     * bind, so the next bind can detach it.
     */
    public static class FollicleViewHolder extends RecyclerView.ViewHolder {
        public EditText follicleComment;
        public TextView follicleTitle;
        public ToggleButtonGroup toggleButtonGroup;
        public RadioButton rOvarySwitch;
        public RadioButton lOvarySwitch;
        TextWatcher commentWatcher;


        public FollicleViewHolder(View itemView) {
            super(itemView);
            follicleTitle = itemView.findViewById(R.id.follcileHeading);
            // Button order sets the indexes 0 to 4 that setSelected uses, matching sizes 5 to 25.
            ArrayList<Button> buttonArrayList = new ArrayList<>();
            buttonArrayList.add(itemView.findViewById(R.id.button_5));
            buttonArrayList.add(itemView.findViewById(R.id.button_10));
            buttonArrayList.add(itemView.findViewById(R.id.button_15));
            buttonArrayList.add(itemView.findViewById(R.id.button_20));
            buttonArrayList.add(itemView.findViewById(R.id.button_25));
            toggleButtonGroup = new ToggleButtonGroup(buttonArrayList);
            lOvarySwitch = itemView.findViewById(R.id.lovary);
            rOvarySwitch = itemView.findViewById(R.id.rovary);
            follicleComment = itemView.findViewById(R.id.follicleComment);
        }
    }

    @Override
    public int getItemCount() {
        return follicleCount;
    }

    /**
     * Replaces both list and count and rebinds every row; oneTimeSwitch keeps its value.
     */
    public void changeFollicleCount(ArrayList<OoctyleCollectionFragment.Follicle> follicles, int follicleCount) {
        this.follicleCount = follicleCount;
        this.follicles = follicles;
        notifyDataSetChanged();
    }
}
