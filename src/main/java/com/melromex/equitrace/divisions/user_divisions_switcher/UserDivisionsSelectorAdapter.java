/*
 * Shows a list of divisions as rows, each with the division's name and either a check or an
 * uncheck image. The check goes to every row whose id equals the selected id held by the adapter.
 * Tapping a row stores that row's id as the new selected id and hands the division to the
 * callback. The adapter does not refresh its rows itself, so the owner decides whether to redraw
 * or close.
 */
package com.melromex.equitrace.divisions.user_divisions_switcher;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.R;
import com.melromex.equitrace.divisions.models.Division;

import java.util.List;

public class UserDivisionsSelectorAdapter extends RecyclerView.Adapter<UserDivisionsSelectorAdapter.UserDivisionViewHolder> {

    final private UserDivisionsSelectorCellCallback callback;
    private List<Division> divisionList;
    /**
     * Selected id compared against each row's id; a value that matches no row, such as -1, leaves
     * every row unchecked.
     */
    private int userDivisionId;

    public UserDivisionsSelectorAdapter(List<Division> divisions,
                                        int userDivisionId,
                                        UserDivisionsSelectorCellCallback callback) {
        this.divisionList = divisions;
        this.userDivisionId = userDivisionId;
        this.callback = callback;
    }

    @Override
    public UserDivisionsSelectorAdapter.UserDivisionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        int layoutIdForListItem = R.layout.horse_division_item;
        LayoutInflater inflater = LayoutInflater.from(context);
        boolean shouldAttachToParentImmediately = false;

        // Inflating with attachToRoot false lets RecyclerView add the row itself while still
        // applying the parent's layout params.
        View view = inflater.inflate(layoutIdForListItem, parent, shouldAttachToParentImmediately);
        return new UserDivisionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull UserDivisionsSelectorAdapter.UserDivisionViewHolder holder,
                                 int position) {
        // The index comes from the holder's absolute adapter position and picks the division shown
        // in this row.
        int index = holder.getAbsoluteAdapterPosition();
        Division division = divisionList.get(index);

        holder.divisionHeader.setText(division.getDivisionName());

        // Exactly one of the two images is visible per row. Ids compare as ints, so with a
        // selected id of -2 the row built by Division.allDivisions() is the checked one.
        if (division.getDivisionId() == userDivisionId) {
            holder.checkMarkImage.setVisibility(View.VISIBLE);
            holder.uncheckMarkImage.setVisibility(View.GONE);
        } else {
            holder.checkMarkImage.setVisibility(View.GONE);
            holder.uncheckMarkImage.setVisibility(View.VISIBLE);
        }

        // The listener captures this row's division. The selected id is updated before the
        // callback, so any later rebind reflects the tap.
        holder.itemView.setOnClickListener(view -> {
            userDivisionId = division.getDivisionId();
           callback.horseDivisionSelected(division);
        });
    }

    @Override
    public int getItemCount() {
        return divisionList.size();
    }

    /**
     * Caches the row's three views once per inflated row so that binding avoids repeated lookups.
     */
    public static class UserDivisionViewHolder extends RecyclerView.ViewHolder {

        TextView divisionHeader;
        ImageView checkMarkImage;
        ImageView uncheckMarkImage;


        public UserDivisionViewHolder(@NonNull View itemView) {
            super(itemView);

            divisionHeader = itemView.findViewById(R.id.horse_division_item_header);
            checkMarkImage = itemView.findViewById(R.id.horse_division_check_image);
            uncheckMarkImage = itemView.findViewById(R.id.horse_division_uncheck_image);
        }
    }

    /**
     * Implemented by the owner to receive the tapped division.
     */
    public interface UserDivisionsSelectorCellCallback {
        void horseDivisionSelected(Division division);
    }
}
