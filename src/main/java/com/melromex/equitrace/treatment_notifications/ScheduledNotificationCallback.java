/*
 * Receives each reminder the scheduled list edits, including ones flagged as deleted.
 */
package com.melromex.equitrace.treatment_notifications;

import com.melromex.equitrace.treatment_notifications.model.Reminder;

public interface ScheduledNotificationCallback {
    void notificationEdited(Reminder reminder);
}
