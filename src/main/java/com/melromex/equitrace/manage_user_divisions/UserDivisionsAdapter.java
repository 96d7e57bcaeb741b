/*
 * Binds the farm's divisions as rows and marks each one checked or unchecked by whether its id
 * appears in the user's membership list. A tap shows the row's progress overlay and reports the
 * row's current membership and its division id through UserDivisionCellCallback; the adapter never
 * changes membership itself. The overlay stays visible until updateUserDivisions supplies a new
 * list and notifyDataSetChanged rebinds every row, which hides it again.
 */
package com.melromex.equitrace.manage_user_divisions;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.R;
import com.melromex.equitrace.divisions.models.Division;
import com.melromex.equitrace.manage_user_divisions.model.UserDivision;

import java.util.ArrayList;
import java.util.List;

public class UserDivisionsAdapter extends RecyclerView.Adapter<UserDivisionsAdapter.UserDivisionViewHolder> {

    private List<Division> divisionList;
    private List<UserDivision> userDivisions;

    private final UserDivisionCellCallback callback;

    public UserDivisionsAdapter(List<Division> divisionList, List<UserDivision> userDivisions,
                                UserDivisionCellCallback callback) {
        this.divisionList = divisionList;
        this.userDivisions = userDivisions;
        this.callback = callback;
    }

    @Override
    public UserDivisionsAdapter.UserDivisionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.user_division_item, parent, false);
        return new UserDivisionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(UserDivisionViewHolder holder, final int position) {
        // The row index is read from the holder rather than from the position argument; either way
        // it indexes divisionList, whose size getItemCount reports.
        final Division currentItem = divisionList.get(holder.getAbsoluteAdapterPosition());

        holder.divisionHeader.setText(currentItem.getDivisionName());

        // Membership is decided by matching division ids and is computed afresh from the latest
        // userDivisions on every bind.
        final boolean inDivision = userDivisions.stream().anyMatch(userDivision ->
                userDivision.getDivisionId() == currentItem.getDivisionId()
        );
        if (inDivision) {
            holder.checkMarkImage.setVisibility(View.VISIBLE);
            holder.uncheckMarkImage.setVisibility(View.GONE);
        } else {
            holder.checkMarkImage.setVisibility(View.GONE);
            holder.uncheckMarkImage.setVisibility(View.VISIBLE);
        }
        // Hiding the overlay here clears a spinner left from an earlier tap when a holder is
        // rebound or reused for another row.
        holder.progressView.setVisibility(View.GONE);

        holder.itemView.setOnClickListener(view -> {
            holder.progressView.setVisibility(View.VISIBLE);
            // inDivision is captured at bind time, so the callback receives the membership shown
            // on screen, for example true for a checked row.
            callback.userDivisionSelected(inDivision, String.valueOf(currentItem.getDivisionId()));
        });
    }

    @Override
    public int getItemCount() {
        return divisionList.size();
    }

    public static class UserDivisionViewHolder extends RecyclerView.ViewHolder {
        TextView divisionHeader;
        ImageView checkMarkImage;
        ImageView uncheckMarkImage;
        ProgressBar progressBar;
        RelativeLayout progressView;

        public UserDivisionViewHolder(View itemView) {
            super(itemView);
            divisionHeader = itemView.findViewById(R.id.user_division_item_header);
            checkMarkImage = itemView.findViewById(R.id.user_division_check_image);
            uncheckMarkImage = itemView.findViewById(R.id.user_division_uncheck_image);
            progressBar = itemView.findViewById(R.id.user_division_progress_bar);
            progressView = itemView.findViewById(R.id.user_division_view);
        }
    }

    public void updateUserDivisions(List<UserDivision> updatedUserDivisions) {
        // The list is copied, so later changes to the caller's list don't reach the rows until
        // this is called again.
        userDivisions = new ArrayList<>(updatedUserDivisions);
        notifyDataSetChanged();
    }

    public interface UserDivisionCellCallback {
        void userDivisionSelected(boolean selected, String divisionId);
    }

}
