/*
 * Shows the system biometric prompt, accepting a strong biometric or the device's screen-lock
 * credential, and reports the outcome through BiometricAuthCallback. Callbacks run on the
 * activity's main executor. Success calls userAuthorised. On an error, userAuthorised is called
 * when nothing is enrolled; otherwise a toast is shown and userCancelled is called. A single
 * rejected attempt only shows a toast while the prompt stays open.
 */
package com.melromex.equitrace.biometric_auth;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;
import static androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL;

import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.melromex.equitrace.EquiTrace;
import com.melromex.equitrace.R;

import java.util.concurrent.Executor;

public class BiometricAuth {

    /**
     * Show the Biometric Authentication Dialog
     * @param activity running the authorisation
     * @param authCallback callback from the biometric dialog
     */
    public static void showBiometricAuth(FragmentActivity activity, BiometricAuthCallback authCallback) {
        // Prepare the biometric prompt.
        BiometricPrompt biometricPrompt = getBiometricPrompt(activity, ContextCompat.getMainExecutor(activity), authCallback);
        // Because DEVICE_CREDENTIAL is allowed, the builder must get no negative button, so none
        // is set and dismissing the prompt arrives as an error. Confirmation is turned off so a
        // passive biometric match succeeds without an extra tap.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(R.string.biometric_authentication))
                .setSubtitle(activity.getString(R.string.please_authenticate_to_access_screen))
                .setConfirmationRequired(false)
                .setAllowedAuthenticators(BIOMETRIC_STRONG | DEVICE_CREDENTIAL)
                .build();

        // Authenticate the user
        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * Uses the given executor, the main one here, so the callbacks can show toasts and drive the
     * UI.
     */
    private static BiometricPrompt getBiometricPrompt(FragmentActivity activity, Executor mainExecutor, BiometricAuthCallback authCallback) {
        return new BiometricPrompt(activity,
                mainExecutor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // With no biometrics or device credential enrolled the user is let through.
                if (errorCode == BiometricPrompt.ERROR_NO_BIOMETRICS || errorCode == BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL){
                    authCallback.userAuthorised();
                } else {
                    // Covers every other error code, such as the user cancelling or a lockout.
                    Toast.makeText(EquiTrace.getContext(), "An error has occurred during authentication.", Toast.LENGTH_SHORT).show();
                    authCallback.userCancelled();
                }
            }

            @Override
            public void onAuthenticationSucceeded(
                    @NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                authCallback.userAuthorised();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                // A rejected attempt is not final: the prompt stays up for another try, so no
                // callback method is called.
                Toast.makeText(EquiTrace.getContext(), "Authentication failed", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
