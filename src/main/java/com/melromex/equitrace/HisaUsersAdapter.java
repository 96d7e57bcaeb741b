/*
 * Lists users in a RecyclerView, each with a yes/no toggle that edits a set of selected user names
 * obtained from the UserDetails singleton. saveReviewUsers hands that set back to UserDetails and
 * saves it. A null set means no stored selection and is treated as every user selected: rows show
 * yes, and ensureReviewUsers fills the set with all names before any change. setAll and setNone
 * change only the set, so rows reflect the change after dataSetChanged or another rebind.
 */
package com.melromex.equitrace;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.List;

public class HisaUsersAdapter extends RecyclerView.Adapter<HisaUsersAdapter.ViewHolder> {

    private Activity activity;
    private List<User> userList;
    /**
     * May be null until the first edit, setAll, setNone or dataSetChanged creates it.
     */
    private HashSet<String> reviewUsers;
    private UserDetails userDetails;

    public HisaUsersAdapter(Activity activity, List<User> userList){
        this.activity = activity;
        this.userList = userList;
        this.userDetails = UserDetails.getInstance();
        this.reviewUsers = userDetails.getHisaUsers();
    }

    /**
     * ensureReviewUsers runs first only so that the set is non-null before it is cleared and
     * refilled.
     */
    public void setAll() {
        ensureReviewUsers();
        reviewUsers.clear();
        for (User user: userList) {
            reviewUsers.add(user.getName());
        }
    }
    public void setNone() {
        ensureReviewUsers();
        reviewUsers.clear();
    }

    private void ensureReviewUsers() {
        if (this.reviewUsers == null) {
            this.reviewUsers = new HashSet<>();
            for (User user : userList) {
                reviewUsers.add(user.getName());
            }
        }
    }

    /**
     * Passes the current set, which may still be null if nothing ever created it.
     */
    public void saveReviewUsers() {
        this.userDetails.setHisaUsers(reviewUsers);
        this.userDetails.saveData();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView userName;
        public SegmentedGroupYesNo segmentedGroupYesNo;

        public ViewHolder(View convertView) {
            super(convertView);
            this.userName = convertView.findViewById(R.id.hisa_user_name);
            this.segmentedGroupYesNo = convertView.findViewById(R.id.hisa_review_segmented);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View contactView = inflater.inflate(R.layout.hisa_user_list_item, parent, false);
        return new ViewHolder(contactView);
    }

    public void dataSetChanged() {

        // no stored selection yet: select all users
        if (this.reviewUsers == null) {
            this.reviewUsers = new HashSet<>();
            for (User user : userList) {
                reviewUsers.add(user.getName());
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The listener is cleared before check so that setting the toggle for this row does not fire a
     * listener left over from the user this recycled holder showed before.
     */
    @Override
    public void onBindViewHolder(HisaUsersAdapter.ViewHolder holder, int position) {
        final User user = userList.get(position);
        holder.userName.setText(user.getName());

        // unhook listener
        holder.segmentedGroupYesNo.setOnCheckedChangeListener(null);

        // off if not in the selection, on when there is no selection
        if (this.reviewUsers != null && !this.reviewUsers.contains(user.getName())) {
            holder.segmentedGroupYesNo.check(R.id.button_no);
        }
        else {
            holder.segmentedGroupYesNo.check(R.id.button_yes);
        }

        // The lambda captures this row's user, so each toggle edits only that user's name in the
        // set.
        holder.segmentedGroupYesNo.setOnCheckedChangeListener((radioGroup, id) -> {
            // Creates the full set first when none exists, so switching one user to no leaves all
            // the others selected.
            ensureReviewUsers();
            if (radioGroup.getCheckedRadioButtonId() == R.id.button_yes) {
                this.reviewUsers.add(user.getName());
            } else {
                this.reviewUsers.remove(user.getName());
            }
        });
    }

    @Override
    public int getItemCount() {
        return userList.size();
    }

}
