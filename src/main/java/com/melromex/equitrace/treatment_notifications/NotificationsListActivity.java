/*
 * Shows the farm's notifications from the local database, lets a pull to refresh sync them with
 * the server, and saves read state when the screen pauses. onCreate loads the list by farm code
 * and hands the same list to NotificationsAdapter. A delete from the adapter removes the
 * notification from the database and reloads local data. A swipe sets sync before calling refresh,
 * which passes the highest local notification id to syncNotifications and reloads once new
 * notifications arrive. onPause writes back every notification the adapter flagged as updated.
 */
package com.melromex.equitrace.treatment_notifications;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.treatment_notifications.model.Notification;

import java.util.ArrayList;
import java.util.List;

public class NotificationsListActivity extends AppCompatActivity {

    private NotificationsAdapter notificationAdapter;
    private List<Notification> notifications = new ArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set only by the swipe listener and cleared at the end of each refresh, so only a refresh
     * started by a pull syncs.
     */
    private boolean sync = false;

    /**
     * The system creates activities through the no-argument constructor, so on that path sync
     * starts false.
     */
    public NotificationsListActivity(boolean sync) {
        this.sync = sync;
    }
    public NotificationsListActivity() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        RecyclerView recyclerView = findViewById(R.id.notifications_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        if(swipeRefreshLayout != null) {
            // Setting sync first makes this refresh a server sync instead of a local reload.
            swipeRefreshLayout.setOnRefreshListener(()-> {
                sync = true;
                refresh();
            });
        }

        // retrieve notifications and populate the adapter
        notifications = HorseDrugDB.getInstance().loadNotifications(UserDetails.getInstance().getFarmCode());
        notificationAdapter = new NotificationsAdapter(this, getCallback());
        notificationAdapter.updateNotifications(notifications);
        recyclerView.setAdapter(notificationAdapter);

        findViewById(R.id.home_button)
                .setOnClickListener(view -> goHome());
    }

    /**
     * The adapter has already removed the row, so this deletes the notification from the database
     * and reloads from it; sync is false here, so nothing is fetched from the server.
     */
    private NotificationsListCallback getCallback() {
        return notification -> {
            HorseDrugDB.getInstance().deleteNotification(notification);
            refresh();
        };
    }

    /**
     * Turns the pull-to-refresh spinner on while a sync runs and off when it ends.
     */
    private void setRefreshing(boolean refresh) {
        swipeRefreshLayout.setRefreshing(refresh);
    }

    private void goHome() {
        finish();
    }

    /**
     * Reloads local notifications first, so the screen shows stored data even when a sync follows.
     */
    private void refresh() {
        notifications = HorseDrugDB.getInstance().loadNotifications(UserDetails.getInstance().getFarmCode());
        notificationAdapter.updateNotifications(notifications);
        if(sync) {
            setRefreshing(true);
            // find the max notificationId from those we have now
            long maxNotificationId = 0L;
            for (Notification notification : notifications) {
                maxNotificationId = Math.max(maxNotificationId, notification.getNotificationId());
            }
            HorseDrugDB.getInstance().syncNotifications(
                    UserDetails.getInstance(),
                    maxNotificationId,
                    getNotificationsSyncedCallback());
        } else {
            setRefreshing(false);
        }
        // Only a pull to refresh syncs. Other refreshes just reload local data.
        sync = false;
    }

    /**
     * Both methods post to the UI thread, since the views and the adapter must only be changed
     * there.
     */
    private NotificationsSyncedCallback getNotificationsSyncedCallback() {
        return new NotificationsSyncedCallback() {
            @Override
            public void notificationsSynced(List<Notification> notificationList) {
                runOnUiThread(()-> {
                    // An empty result skips the reload but the spinner is still stopped.
                    if(notificationList.size() > 0) {
                        notifications = HorseDrugDB.getInstance().loadNotifications(UserDetails.getInstance().getFarmCode());
                        notificationAdapter.updateNotifications(notifications);
                    }
                    setRefreshing(false);
                });
            }

            @Override
            public void notificationsSyncError() {
                runOnUiThread(() -> setRefreshing(false));
            }
        };
    }

    /**
     * Runs on every pause, so read state set during binding is stored before the screen can be
     * destroyed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // save any notifications that have changed - i.e. mark as read
        for (Notification n : notifications) {
            if (n.isUpdated()) {
                HorseDrugDB.getInstance().updateNotificationAsRead(n);
            }
        }
    }
}
