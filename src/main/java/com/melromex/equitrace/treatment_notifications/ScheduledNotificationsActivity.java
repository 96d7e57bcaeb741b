/*
 * Shows the reminders loaded from HorseDrugDB in an editable list and writes each edit straight
 * back to the database. The reminders are loaded once in onCreate. The adapter changes those
 * Reminder objects and passes each one to the callback, which calls updateReminder at once, so
 * this screen has no separate save step.
 */
package com.melromex.equitrace.treatment_notifications;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.R;
import com.melromex.equitrace.treatment_notifications.model.Reminder;

import java.util.List;

public class ScheduledNotificationsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheduled_notifications);

        RecyclerView recyclerView = findViewById(R.id.scheduled_treatment_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        List<Reminder> reminders = HorseDrugDB.getInstance().getReminders();
        ScheduledNotificationAdapter adapter = new ScheduledNotificationAdapter(this, getCallback());
        // The list is set before setAdapter, since the adapter reads it as soon as it is attached.
        adapter.updateReminders(reminders);
        recyclerView.setAdapter(adapter);
    }

    private ScheduledNotificationCallback getCallback() {
        // Deletions arrive here too, as reminders with the deleted flag set.
        return notification -> HorseDrugDB.getInstance().updateReminder(notification);
    }
}
