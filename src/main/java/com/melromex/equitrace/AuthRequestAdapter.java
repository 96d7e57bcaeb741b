/*
 * Shows pending access requests as rows, each with approve and reject buttons. A button asks for
 * confirmation and, on yes, passes the row's user id with "approve" or "reject" to
 * ManageUserActivity.manageUser. remove deletes entries by user id from the same list the adapter
 * displays and refreshes the view.
 */
package com.melromex.equitrace;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class AuthRequestAdapter extends ArrayAdapter<User> {

    private LayoutInflater layoutInflater;
    private ArrayList<User> authRequests;
    private String userIdSelected;
    private ManageUserActivity activity;

    /**
     * Holds a row's child views as the row's tag, so recycled rows skip the findViewById lookups.
     */
    public static class ViewHolder {
        public TextView name;
        public Button approveButton;
        public Button rejectButton;
    }

    public AuthRequestAdapter(ManageUserActivity activity,  int layoutResourceId, ArrayList<User> data) {
        super(activity, layoutResourceId, data);
        layoutInflater = LayoutInflater.from(activity);
        authRequests = data;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // The count comes from the same list that was handed to the superclass, so it agrees with
        // getItem.
        return authRequests.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // reuse views
        if (rowView == null) {
            rowView = layoutInflater.inflate(R.layout.approve_user_item, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.name = (TextView) rowView.findViewById(R.id.approve_name);
            viewHolder.approveButton= (Button) rowView.findViewById(R.id.approve_button);
            viewHolder.rejectButton= (Button) rowView.findViewById(R.id.reject_button);
            rowView.setTag(viewHolder);
        }

        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();
        User item = getItem(position);
        // A null item leaves the row's previous name text in place.
        if (item != null) {
            holder.name.setText(item.getName());
        }
        // Listeners are set again on every bind, so a recycled row's buttons act on the row's
        // current position and not on the one it first showed.
        holder.approveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final User user=getItem(position);
                // One field is shared by every row. The confirmed action uses the id of the user
                // whose button was tapped.
                userIdSelected = user.getUserId();
                AlertDialog alertDialog =new AlertDialog.Builder(activity)
                        .setTitle(R.string.equitrace)
                        .setMessage(String.format(activity.getString(R.string.are_you_sure_you_want_to_approve_access_for_user), user.getName()))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Only the yes button acts; cancel closes the dialog with no
                                // request sent.
                                activity.manageUser(user.getUserId(),"approve");
                            }})
                        .setNegativeButton(android.R.string.cancel, null).show();
            }
        });
        holder.rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final User user = getItem(position);
                userIdSelected = user.getUserId();

                AlertDialog alertDialog =new AlertDialog.Builder(activity)
                        .setTitle(R.string.equitrace)
                        .setMessage(String.format(activity.getString(R.string.are_you_sure_you_want_to_reject_access_for_user),user.getName()))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                activity.manageUser(user.getUserId(),"reject");
                            }})
                        .setNegativeButton(android.R.string.cancel, null).show();

            }
        });
        return rowView;
    }

    /**
     * Compares user ids ignoring case and removes matching entries from the backing list; the view
     * is refreshed only when something was removed.
     */
    void remove (String userId) {
        boolean removedUser=false;
        for (int i = 0; i<authRequests.size();i++) {
            if (authRequests.get(i).getUserId().compareToIgnoreCase(userId)==0) {
                authRequests.remove(i);
                removedUser=true;
            }
        }
        if (removedUser) {
            this.notifyDataSetChanged();
        }
    }
}
