/*
 * Shows notifications in a list, with a dot for unread ones, a relative time and the trimmed
 * message. Binding an unread notification marks it read and flagged as updated in memory only;
 * NotificationsListActivity writes flagged items to the database in onPause. The delete button
 * removes the row from the list and passes the removed Notification to NotificationsListCallback.
 * updateNotifications keeps the caller's own list object, so removals here also change the list
 * the activity holds.
 */
package com.melromex.equitrace.treatment_notifications;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.treatment_notifications.model.Notification;

import java.util.ArrayList;
import java.util.List;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> {

    private Activity activity;
    private DateTimeUtils dateTimeUtils;
    /**
     * Starts empty so getItemCount returns 0 until updateNotifications supplies the real list.
     */
    private List<Notification> notifications = new ArrayList<>();
    private NotificationsListCallback notificationsListCallback;

    public NotificationsAdapter(Activity activity, NotificationsListCallback callback) {
        this.activity = activity;
        this.dateTimeUtils = new DateTimeUtils();
        this.notificationsListCallback = callback;
    }

    /**
     * Caches the four child views of one notification_item row so binding does no repeated
     * lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView notificationDateTimeTextView;
        public TextView messageTextView;
        public ImageView notificationUnreadDotImageView;
        public Button deleteButton;

        public ViewHolder(View view) {
            super(view);

            notificationUnreadDotImageView = view.findViewById(R.id.notification_unread_dot_image_view);
            notificationDateTimeTextView = view.findViewById(R.id.notification_date_time_text_view);
            messageTextView = view.findViewById(R.id.message_text_view);
            deleteButton = view.findViewById(R.id.delete_button);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(activity).inflate(R.layout.notification_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Notification notification = notifications.get(position);
        if (notification != null) {
            // INVISIBLE rather than GONE keeps the dot's space, so read and unread rows line up.
            holder.notificationUnreadDotImageView.setVisibility(notification.isRead() ? View.INVISIBLE : View.VISIBLE);
            holder.notificationDateTimeTextView.setText(notification.timeRelativeToNow());
            holder.messageTextView.setText(notification.getMessage().trim());

            // The position is read when the button is clicked, not at bind time, so it stays right
            // after earlier rows were removed.
            holder.deleteButton.setOnClickListener(view -> deleteNotification(holder.getAbsoluteAdapterPosition()));

            // The dot was set from the old state above, so a notification shows as unread on its
            // first bind and as read on any later rebind.
            if(!notification.isRead()) {
                notification.setRead(true);
                notification.setUpdated(true);
            }
        }
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    public void updateNotifications(List<Notification> notifications) {
        this.notifications = notifications;
    }

    /**
     * NO_POSITION comes back when the row is no longer in the adapter, for example during its own
     * removal animation.
     */
    private void deleteNotification(int position) {
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // The item is taken before removal so the callback still receives it.
        Notification notification = notifications.get(position);
        notifications.remove(position);
        notifyItemRemoved(position);
        if(notificationsListCallback != null) {
            notificationsListCallback.deleteNotification(notification);
        }
    }
}
