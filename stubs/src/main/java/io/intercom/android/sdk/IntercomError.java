/*
 * Stand-in for the Intercom Android SDK (io.intercom.android.sdk), written from the app's callers
 * (intercom/IntercomUtils, MainActivity, MainActivityFragment, EquiTraceFirebaseMessagingService).
 * The served 14.0.0 needs Compose/Kotlin AARs whose resources Debian's aapt cannot link. This
 * stand-in keeps the session state locally and talks to no server.
 */
package io.intercom.android.sdk;

/**
 * Why a call failed: a code and a message.
 */
public class IntercomError {
    private final int errorCode;
    private final String errorMessage;

    public IntercomError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "IntercomError " + errorCode + ": " + errorMessage;
    }
}
