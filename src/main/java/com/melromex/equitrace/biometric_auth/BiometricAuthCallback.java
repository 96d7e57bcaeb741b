package com.melromex.equitrace.biometric_auth;

public interface BiometricAuthCallback {
    /**
     * Callback once the user has been authenticated on this device.
     */
    public void userAuthorised();

    /**
     * Callback when the authentication ended without success (cancelled, locked out or an error).
     */
    default void userCancelled() {
    }
}
