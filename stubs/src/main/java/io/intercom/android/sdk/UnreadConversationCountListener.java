/*
 * Stand-in for the Intercom Android SDK (io.intercom.android.sdk), written from the app's callers
 * (intercom/IntercomUtils, MainActivity, MainActivityFragment, EquiTraceFirebaseMessagingService).
 * The served 14.0.0 needs Compose/Kotlin AARs whose resources Debian's aapt cannot link. This
 * stand-in keeps the session state locally and talks to no server.
 */
package io.intercom.android.sdk;

/**
 * Told the number of unread support conversations, on the main thread.
 */
public interface UnreadConversationCountListener {
    void onCountUpdate(int unreadCount);
}
