/*
 * Checks a farm join request end to end, from the backend's push to the owner's notifications
 * list. Two join requests are posted to farm.php. pushTo then reads the owner's newest push out of
 * outbox.log, which works only because those posts wrote it first. That text is handed to the
 * messaging service as a data message. MainActivity's sync must then store both notices before the
 * list screen is opened from its button. The list is read, paused to save read flags, resumed, and
 * one row is deleted.
 */
package com.melromex.equitrace.treatment_notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.melromex.equitrace.EquiTraceFirebaseMessagingService;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.MainActivity;
import com.melromex.equitrace.R;
import com.melromex.equitrace.treatment_notifications.model.Notification;
import com.melromex.equitrace.vaccines.TreatmentFarm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Two stable hands ask to join the farm; the backend stand-in pushes the notice to the owner,
 * the push reaches EquiTraceFirebaseMessagingService, and when the owner opens the app the main
 * screen's notifications sync brings both notices into the notifications list, where they are read and one deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class PushedNoticeReachesNotificationsListTest {

    @Test
    public void joinRequestsPushedToTheOwnerAreListedReadAndDeleted() throws IOException {
        TreatmentFarm farm = TreatmentFarm.create("NTF", "");
        // Each request needs its own device value, taken from the name length: the two names have
        // 9 and 8 characters, so the devices are d9 and d8.
        for (String hand : new String[]{"Lee Ortiz", "Sam Pike"}) {
            String join = TreatmentFarm.post("farm.php", "nonce=23456789&name=" + hand + "&farm=" + farm.farm
                    + "&password=0c67840dbd989f0412f4f2de724dada3&device=d" + hand.length() + "&create=1&task=requestAddUser");
            assertTrue(join, join.contains("AwaitingOwner"));
        }
        // pushTo returns the newest matching line, so the second request's text is expected here,
        // not the first's.
        String pushed = pushTo(TreatmentFarm.OWNER + "@" + farm.farm);
        assertTrue(pushed, pushed.startsWith("Sam Pike asks to join farm " + farm.farm));

        EquiTraceFirebaseMessagingService service = Robolectric.setupService(EquiTraceFirebaseMessagingService.class);
        // The pushed text goes in under the "message" data key, and the next assertion expects the
        // service to log it under its TAG.
        service.onMessageReceived(new RemoteMessage.Builder("equitrace@fcm.googleapis.com")
                .setMessageId("m1").addData("message", pushed).build());
        assertTrue(ShadowLog.getLogsForTag(EquiTraceFirebaseMessagingService.TAG).stream()
                .anyMatch(log -> log.msg.contains(pushed)));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // until keeps polling until the sync has stored both notices for this farm; reading the
        // database straight after setup could find fewer.
        TreatmentFarm.until(() -> HorseDrugDB.getInstance().loadNotifications(farm.farm).size() == 2);
        main.findViewById(R.id.notification_image_button).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // The main screen may start other activities first, so started intents are drained until
        // the list screen's one appears; the loop also stops if the queue runs out and returns
        // null.
        while (next != null && !NotificationsListActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(main).getNextStartedActivity();
        }
        ActivityController<NotificationsListActivity> controller =
                Robolectric.buildActivity(NotificationsListActivity.class, next).setup();
        RecyclerView list = controller.get().findViewById(R.id.notifications_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        // Position 0 is expected to hold the newest notice, the one just pushed, still marked
        // unread.
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(pushed, ((TextView) row.findViewById(R.id.message_text_view)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.notification_unread_dot_image_view).getVisibility());

        // Leaving the screen saves them as read; deleting one takes it off the list.
        controller.pause();
        // Both stored rows must be read after pause alone, before anything is deleted.
        List<Notification> stored = HorseDrugDB.getInstance().loadNotifications(farm.farm);
        assertTrue(stored.get(0).isRead() && stored.get(1).isRead());
        controller.resume();
        // The row is looked up again after resume rather than reusing the view found before pause.
        row = list.findViewHolderForAdapterPosition(0).itemView;
        row.findViewById(R.id.delete_button).performClick();
        ShadowLooper.idleMainLooper();
        // Deleting position 0 removes the newest notice, so the one left, both on screen and in
        // the database, is the first request.
        assertEquals(1, list.getAdapter().getItemCount());
        stored = HorseDrugDB.getInstance().loadNotifications(farm.farm);
        assertEquals(1, stored.size());
        assertTrue(stored.get(0).getMessage().startsWith("Lee Ortiz asks to join farm"));
    }

    /** The text of the last push the stand-in sent to this address (its outbox.log). */
    private static String pushTo(String address) throws IOException {
        // The log is found under the stubs.store system property, or target/stubs-data when that
        // is unset.
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("stubs.store", "target/stubs-data"),
                "outbox.log"), StandardCharsets.UTF_8);
        String marker = " PUSH to " + address + ": ";
        // Lines are scanned from last to first, so the latest push wins. For a line ending " PUSH
        // to X: hi", the text after the marker, "hi", is returned.
        for (int i = lines.size() - 1; i >= 0; i--) {
            int at = lines.get(i).indexOf(marker);
            if (at >= 0) {
                return lines.get(i).substring(at + marker.length());
            }
        }
        // Reaching here means no line matched, and the test fails with the address it looked for.
        throw new AssertionError("nothing pushed to " + address);
    }
}
