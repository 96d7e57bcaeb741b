/*
 * Lets the notifications adapter hand the notification the user deleted to its screen.
 */
package com.melromex.equitrace.treatment_notifications;

import com.melromex.equitrace.treatment_notifications.model.Notification;

public interface NotificationsListCallback {
    void deleteNotification(Notification notification);
}
