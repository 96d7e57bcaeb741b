/*
 * Reports how a notification sync ended: with the notifications it received, or with an error.
 */
package com.melromex.equitrace.treatment_notifications;

import com.melromex.equitrace.treatment_notifications.model.Notification;

import java.util.List;

public interface NotificationsSyncedCallback {
    void notificationsSynced(List<Notification> notifications);
    void notificationsSyncError();
}
