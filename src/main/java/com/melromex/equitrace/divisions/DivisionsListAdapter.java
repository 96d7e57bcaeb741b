/*
 * Backs a RecyclerView that lists divisions as editable rows, followed by one footer row that
 * holds an add button. The adapter keeps its own copy of the list, and row actions never call the
 * server themselves. They go through DivisionsCallback, whose host later replaces the list through
 * updateDivisions. Pressing done in a row's field creates or updates that division, and the delete
 * button removes it. The footer asks the host to add a division, which calls back into
 * addDivision.
 */
package com.melromex.equitrace.divisions;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.EquiTrace;
import com.melromex.equitrace.R;
import com.melromex.equitrace.divisions.models.Division;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DivisionsListAdapter extends RecyclerView.Adapter<DivisionsListAdapter.DivisionViewHolder> {

    // region Fields

    private List<Division> divisionList;
    private DivisionsCallback divisionsCallback;

    // endregion Fields

    // region Constructors

    public DivisionsListAdapter(List<Division> divisions, DivisionsCallback divisionsCallback) {
        // Copies the list, so later changes to the caller's list reach the adapter only through
        // updateDivisions.
        this.divisionList = new ArrayList<>(divisions);
        this.divisionsCallback = divisionsCallback;
    }

    // endregion Constructors

    // region RecyclerViewFunctions

    @Override
    public DivisionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowLayout;

        // Both view types inflate the same layout. The type only keeps footer and division holders
        // in separate recycle pools, and onBindViewHolder shows or hides each part.
        if (viewType == VIEW_TYPES.Footer){ // FOOTER
            rowLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.division_edit_item, parent, false);
        } else { // NORMAL
            rowLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.division_edit_item, parent, false);
        }

        return new DivisionViewHolder(rowLayout);
    }

    @Override
    public void onBindViewHolder(DivisionViewHolder holder, int position) {
        int itemViewType = this.getItemViewType(position);
        switch (itemViewType) {
            case VIEW_TYPES.Normal:
                Division division = divisionList.get(holder.getAbsoluteAdapterPosition());

                holder.titleTextView.setVisibility(View.VISIBLE);
                holder.divisionEditText.setVisibility(View.VISIBLE);

                holder.divisionEditText.setOnEditorActionListener((v, actionId, event) -> {
                    if (actionId == EditorInfo.IME_ACTION_DONE || (event != null &&
                            event.getAction() == KeyEvent.ACTION_DOWN &&
                            event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        // An id of -1 sends the typed name to createDivision. Any other id first
                        // writes the name into the division, then sends it to updateDivision with
                        // its row position.
                        if (division.getDivisionId() == -1) {
                            divisionsCallback.createDivision(v.getText().toString());
                        } else {
                            division.setDivisionName(v.getText().toString());
                            divisionsCallback.updateDivision(division, holder.getAbsoluteAdapterPosition());
                        }
                        // Returning false leaves the done or enter action unconsumed, so the
                        // default handling still runs; any other action returns true and is
                        // consumed.
                        return false;
                    }
                    return true;
                });
                holder.divisionEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);

                holder.deleteButton.setVisibility(View.VISIBLE);

                // Titles are one-based: position 0 is formatted into the division_x string as 1.
                holder.titleTextView.setText(
                        String.format(Locale.getDefault(), EquiTrace.getContext().getString(R.string.division_x), position+1)
                );
                holder.divisionEditText.setText(division.getDivisionName());
                holder.deleteButton.setOnClickListener(v -> deleteDivision(division, holder.getAbsoluteAdapterPosition()));

                // Division rows hide the layout's add button, which only the footer shows.
                holder.addDivisionButton.setVisibility(View.GONE);
                holder.addDivisionButton.setOnContextClickListener(null);
                break;
            case VIEW_TYPES.Footer:
                holder.titleTextView.setVisibility(View.GONE);
                holder.divisionEditText.setVisibility(View.GONE);

                holder.deleteButton.setVisibility(View.GONE);

                holder.addDivisionButton.setVisibility(View.VISIBLE);
                holder.addDivisionButton.setOnClickListener(v -> divisionsCallback.addDivision());

                break;
        }
    }

    @Override
    public int getItemCount() {
        // Adds one slot for the footer, so three divisions give a count of four.
        return divisionList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The index just past the last division is the footer; with three divisions, that is
        // position 3.
        if (position == divisionList.size()) { // It is the last item
            return VIEW_TYPES.Footer;
        }

        return VIEW_TYPES.Normal;
    }

    // endregion RecyclerViewFunctions

    // region HelperFunctions

    public void updateDivisions(ArrayList<Division> divisions){
        // Replaces the contents in place and rebinds every row, including the footer.
        divisionList.clear();
        divisionList.addAll(divisions);
        notifyDataSetChanged();
    }

    public void addDivision(){
        // Create the new division
        divisionList.add(new Division());
        // The new row takes the footer's old index and the footer shifts down: with two divisions,
        // the row is inserted at 2 and the footer moves to 3.
        notifyItemInserted(divisionList.size()-1);
    }

    public void deleteDivision(Division division, int index){
        notifyItemRemoved(index);

        // Ids above -1 mark saved divisions, which are handed to the callback for deletion. Other
        // divisions exist only here and are dropped from the local list at the given index.
        if (division.getDivisionId() > -1) { // saved division, delete it from the backend
            divisionsCallback.removeDivision(division);
        } else {
            divisionList.remove(index);
        }
    }

    // endregion HelperFunctions

    // region Classes

    public static class DivisionViewHolder extends RecyclerView.ViewHolder {
        public TextView titleTextView;
        public EditText divisionEditText;
        public ImageButton deleteButton;
        public Button addDivisionButton;

        /**
         * Looks up all four views once; each one exists in both row types because they share one
         * layout.
         */
        public DivisionViewHolder(View itemView) {
            super(itemView);

            titleTextView = itemView.findViewById(R.id.division_item_header);
            divisionEditText = itemView.findViewById(R.id.edit_division_edit_text);
            deleteButton = itemView.findViewById(R.id.delete_division_btn);
            addDivisionButton = itemView.findViewById(R.id.add_division_button);
        }
    }

    private static class VIEW_TYPES {
        public static final int Normal = 1;
        public static final int Footer = 2;
    }

    // endregion Classes
}
