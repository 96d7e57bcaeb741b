/*
 * Binds User objects to list rows for managing a farm's users. getView inflates a row once and
 * caches its views in a ViewHolder kept as the row's tag, and later calls reuse it. Rows built
 * from a layout with R.id.userName get permission buttons, each styled as selected or not from the
 * user's type and horse list. Other layouts fall back to android.R.id.text1 and show only the
 * name. In the full layout each button's tag is set to the row position, which a click handler can
 * read back.
 */
package com.melromex.equitrace;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class ManageUserAdapter extends ArrayAdapter<User> {

    private LayoutInflater layoutInflater;
    /**
     * Same list object that is handed to the ArrayAdapter superclass, so changes to it are what
     * getItem sees.
     */
    private ArrayList<User> userList;
    private int resource;
    private Activity activity;

    /**
     * Caches a row's views. The button fields stay null in the fallback layout, and getView uses
     * that null to tell the two layouts apart.
     */
    static public class ViewHolder{
        public TextView name;
        public Button fullAccess;
        public Button level1;
        public Button level2;
        public Button limitedHorse;
        public Button rejectUser;
        public Button viewOnly;
        public Button editHorseList;
        public Button farmDivision;
    }

    public ManageUserAdapter(ManageUserActivity activity, int resource, ArrayList<User> userList) {
        super(activity, resource, userList);
        layoutInflater = LayoutInflater.from(activity);
        this.userList = userList;
        this.resource = resource;
        this.activity = activity;
    }

    /**
     * Replaces the contents in place rather than swapping the reference, which keeps the list
     * shared with the superclass. Passing in that same list would empty it, because clear runs
     * before addAll.
     */
    public void setUserList(ArrayList<User> userList) {
        this.userList.clear();
        this.userList.addAll(userList);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return userList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no recycled row, so the layout is inflated and its views are
        // looked up once.
        if (convertView == null) {
            convertView = layoutInflater.inflate(resource, parent, false);
            holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.userName);
            // No userName view marks the simple layout: only the name is bound and every button
            // field stays null.
            if (holder.name == null) {
                holder.name = convertView.findViewById(android.R.id.text1);
            } else {
                holder.fullAccess = convertView.findViewById(R.id.full_access);
                holder.level1 = convertView.findViewById(R.id.level1);
                holder.level2 = convertView.findViewById(R.id.level2);
                holder.limitedHorse = convertView.findViewById(R.id.limitedHorse);
                holder.rejectUser = convertView.findViewById(R.id.rejectUser);
                holder.viewOnly = convertView.findViewById(R.id.viewOnly);
                holder.editHorseList = convertView.findViewById(R.id.editHorseList);
                holder.farmDivision = convertView.findViewById(R.id.user_farm_divisions_button);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        User user = getItem(position);
        // A null item skips the text and styling but still tags the buttons below.
        if (user != null) {
            holder.name.setText(user.getName());
            if (holder.fullAccess != null) {
                // Full access shows as selected for both FULL_ACCESS and LIMITED_HORSE users.
                // Selected buttons get the _sel drawable and white text; the others get black
                // text.
                holder.fullAccess.setBackground(activity.getDrawable(user.getUserType() == User.FULL_ACCESS || user.getUserType() == User.LIMITED_HORSE ? R.drawable.large_rounded_button_fullaccess_sel : R.drawable.large_rounded_button_fullaccess));
                holder.fullAccess.setTextColor(activity.getResources().getColor(user.getUserType() == User.FULL_ACCESS || user.getUserType() == User.LIMITED_HORSE ? R.color.white : R.color.black, null));

                holder.level1.setBackground(activity.getDrawable(user.getUserType() == User.LEVEL_1 ? R.drawable.large_rounded_button_level1_sel : R.drawable.large_rounded_button_level1));
                holder.level1.setTextColor(activity.getResources().getColor(user.getUserType() == User.LEVEL_1 ? R.color.white : R.color.black, null));

                holder.level2.setBackground(activity.getDrawable(user.getUserType() == User.LEVEL_2 ? R.drawable.large_rounded_button_level2_sel : R.drawable.large_rounded_button_level2));
                holder.level2.setTextColor(activity.getResources().getColor(user.getUserType() == User.LEVEL_2 ? R.color.white : R.color.black, null));

                // The horse-limit and edit-horse-list buttons follow the horse list's length
                // instead of the user type: an empty list gives the plain drawable and a hidden
                // edit button. The limitedHorse text colour is not changed.
                holder.limitedHorse.setBackground(activity.getDrawable(user.getHorses().length() > 0 ? R.drawable.large_rounded_button_limited_horse_sel : R.drawable.large_rounded_button_limited_horse));
                holder.editHorseList.setVisibility(user.getHorses().length() > 0 ? View.VISIBLE : View.GONE);
                holder.rejectUser.setBackground(activity.getDrawable(user.getUserType() == User.REJECTED ? R.drawable.large_rounded_button_reject_user_sel : R.drawable.large_rounded_button_reject_user));
                holder.rejectUser.setTextColor(activity.getResources().getColor(user.getUserType() == User.REJECTED ? R.color.white : R.color.black, null));
                holder.viewOnly.setBackground(activity.getDrawable(user.getUserType() == User.VIEW_ONLY ? R.drawable.large_rounded_button_view_only_sel : R.drawable.large_rounded_button_view_only));
                holder.viewOnly.setTextColor(activity.getResources().getColor(user.getUserType() == User.VIEW_ONLY ? R.color.white : R.color.black, null));
            }
        }
        // Tags are reset on every call because a recycled row may have shown a different position
        // before.
        if (holder.fullAccess != null) {
            holder.fullAccess.setTag(position);
            holder.level1.setTag(position);
            holder.level2.setTag(position);
            holder.limitedHorse.setTag(position);
            holder.rejectUser.setTag(position);
            holder.viewOnly.setTag(position);
            holder.editHorseList.setTag(position);
            holder.farmDivision.setTag(position);
        }
        return convertView;
    }

}
