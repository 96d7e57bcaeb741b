/*
 * Stand-in for the Intercom Android SDK (io.intercom.android.sdk), written from the app's callers
 * (intercom/IntercomUtils, MainActivity, MainActivityFragment, EquiTraceFirebaseMessagingService).
 * The served 14.0.0 needs Compose/Kotlin AARs whose resources Debian's aapt cannot link. This
 * stand-in keeps the session state locally and talks to no server.
 */
package io.intercom.android.sdk.push;

import android.app.Application;
import android.util.Log;

import java.util.Map;

/**
 * Hands push tokens to the support service and recognises its pushes. In this stand-in a push is
 * Intercom's when one of its data keys starts with "intercom_"; it is logged, nothing is shown.
 */
public class IntercomPushClient {
    private static final String TAG = "IntercomPush";
    private static final String KEY_PREFIX = "intercom_";

    private static String deviceToken;

    public boolean isIntercomPush(Map<String, String> data) {
        if (data == null) {
            return false;
        }
        for (String key : data.keySet()) {
            if (key != null && key.startsWith(KEY_PREFIX)) {
                return true;
            }
        }
        return false;
    }

    public void handlePush(Application application, Map<String, String> data) {
        if (!isIntercomPush(data)) {
            return;
        }
        Log.i(TAG, "Support push received: " + data.keySet());
    }

    /**
     * Remembers the device's push token (the latest one wins).
     */
    public void sendTokenToIntercom(Application application, String token) {
        if (token == null || token.isEmpty()) {
            return;
        }
        deviceToken = token;
        Log.i(TAG, "Push token registered");
    }

    public static String getDeviceToken() {
        return deviceToken;
    }
}
