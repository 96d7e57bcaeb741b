package com.melromex.equitrace;

import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.intercom.android.sdk.push.IntercomPushClient;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Handle incoming Firebase message to notify if non-Intercom message.  Obtain new token from
 * Firebase and notify Intercom.
 */
@SuppressWarnings("unused")
public class EquiTraceFirebaseMessagingService extends FirebaseMessagingService {
    public static final String TAG = "EquiTrace";
    /**
     * One push client serves both jobs: spotting Intercom payloads and forwarding new tokens to
     * Intercom.
     */
    private final IntercomPushClient intercomPushClient = new IntercomPushClient();

    /**
     * Handle Firebase messages.  If push was triggered by Intercom let Intercom handle it;
     * all others are logged.
     *
     * @param remoteMessage the Firebase message as received from Google.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // Intercom pushes go straight to Intercom and are not logged. All other messages are only
        // logged and raise no notification here.
        if(intercomPushClient.isIntercomPush(data)) {
            intercomPushClient.handlePush(getApplication(), data);
        }
        else {
            Log.d(TAG, "From: " + remoteMessage.getFrom());

            // Check if message contains a data payload.
            if (remoteMessage.getData().size() > 0) {
                Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            }

            // Check if message contains a notification payload.
            if (remoteMessage.getNotification() != null) {
                Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            }

        }
    }

    /**
     * Handle receiving a new token from Google and notify Intercom.
     *
     * @param token received from Firebase.
     */
    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        // The token is stored before it is forwarded, so getToken() can fall back to it when a
        // later fetch fails.
        UserDetails.getInstance().setFirebaseToken(token);
        intercomPushClient.sendTokenToIntercom(getApplication(), token);
    }

    /**
     * Wait synchronously for Firebase to supply us with an FCM token that would be suitable to
     * use on the server.
     */
    public static String getToken() {
        // Empty means no fresh token arrived, which makes the method return the stored token
        // instead.
        AtomicReference<String> token = new AtomicReference<>("");
        try {
            final CountDownLatch latch = new CountDownLatch(1);
            // The Firebase task is awaited on a background thread while the caller waits on the
            // latch, so the calling thread blocks for up to 10 seconds. The pool, not the serial
            // executor: callers such as ManageFarmsActivity's PostTask run on the serial one, and
            // the fetch would wait behind them until the latch timed out.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    // Inside the try: getInstance throws when Firebase is not set up, and the
                    // caller must still be released.
                    Task<String> t = FirebaseMessaging.getInstance().getToken();
                    token.set(Tasks.await(t));
                    UserDetails.getInstance().setFirebaseToken(token.get());
                }
                catch (ExecutionException | InterruptedException | RuntimeException e) {
                    e.printStackTrace();
                }
                finally {
                    // Counted down in finally so the waiting caller is released even when the
                    // await throws.
                    latch.countDown();
                }
            });
            // The timeout result is ignored. After 10 seconds the method goes on with whatever the
            // reference holds at that moment.
            latch.await(10, TimeUnit.SECONDS);

        }
        catch (Exception e) {
        }
        // if call to server fails for some reason use previous stored value.
        if (token.get().length()==0) {
            return UserDetails.getInstance().getFirebaseToken();
        }
        else {
            return token.get();
        }
    }
}
