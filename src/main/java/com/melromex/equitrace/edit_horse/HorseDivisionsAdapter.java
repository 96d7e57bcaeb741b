/*
 * Lists a farm's divisions for choosing a horse's division, one row per division with its name and
 * a check or uncheck image. The check marks each row whose id equals the adapter's horse division
 * id. A row tap sets that id to the row's division and passes the division to the callback. The
 * adapter never redraws on its own, so its owner must notify it after a tap for the check to move.
 */
package com.melromex.equitrace.edit_horse;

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

public class HorseDivisionsAdapter extends RecyclerView.Adapter<HorseDivisionsAdapter.UserDivisionViewHolder> {

    final private HorseDivisionCellCallback callback;
    private List<Division> divisionList;
    /**
     * Id of the horse's current division; it starts from the constructor value and follows later
     * taps.
     */
    private int horseDivisionId;

    public HorseDivisionsAdapter(List<Division> divisions, int horseDivisionId, HorseDivisionCellCallback callback) {
        this.divisionList = divisions;
        this.horseDivisionId = horseDivisionId;
        this.callback = callback;
    }

    @Override
    public HorseDivisionsAdapter.UserDivisionViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                                   int viewType) {
        Context context = parent.getContext();
        int layoutIdForListItem = R.layout.horse_division_item;
        LayoutInflater inflater = LayoutInflater.from(context);
        boolean shouldAttachToParentImmediately = false;

        // The row view is inflated without attaching, leaving attachment to RecyclerView.
        View view = inflater.inflate(layoutIdForListItem, parent, shouldAttachToParentImmediately);
        return new HorseDivisionsAdapter.UserDivisionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HorseDivisionsAdapter.UserDivisionViewHolder holder,
                                 int position) {
        // The position read from the holder selects which division this row shows.
        int index = holder.getAbsoluteAdapterPosition();

            Division division = divisionList.get(index);
            holder.divisionHeader.setText(division.getDivisionName());

            // For example, with horseDivisionId 5 and rows with ids 3 and 5, only the second row
            // shows the check image; an id missing from the list leaves all rows unchecked.
            if (division.getDivisionId() == horseDivisionId) {
                holder.checkMarkImage.setVisibility(View.VISIBLE);
                holder.uncheckMarkImage.setVisibility(View.GONE);
            } else {
                holder.checkMarkImage.setVisibility(View.GONE);
                holder.uncheckMarkImage.setVisibility(View.VISIBLE);
            }
            // Storing the id before the callback means a rebind triggered by the callback already
            // sees the new selection.
            holder.itemView.setOnClickListener(view -> {
                horseDivisionId = division.getDivisionId();
               callback.horseDivisionSelected(division);
            });
    }

    @Override
    public int getItemCount() {
        return divisionList.size();
    }

    /**
     * Holds the header text and the two images, found once when the row is created.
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
     * Owner hook fired on each row tap, including a tap on the row that is already checked.
     */
    public interface HorseDivisionCellCallback {
        void horseDivisionSelected(Division division);
    }
}
