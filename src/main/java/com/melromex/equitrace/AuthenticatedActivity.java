package com.melromex.equitrace;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;
import static androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;

import com.melromex.equitrace.biometric_auth.BiometricAuth;
import com.melromex.equitrace.biometric_auth.BiometricAuthCallback;

/**
 * Base class for screens that show protected farm data. A subclass builds its content in
 * setContentView() and calls authenticate() from onCreate. When the user has turned the data
 * protection lock on in the settings (UserDetails.isProtectData), the biometric / device
 * credential prompt is shown first and the content is only built once the user is authorised;
 * a cancelled or failed prompt closes the screen through onCancel().
 */
public abstract class AuthenticatedActivity extends AppCompatActivity {

    private static final String TAG = "EquiTrace_Auth";

    /**
     * Builds the screen. Runs once authentication has succeeded, or straight away when no
     * authentication is needed.
     */
    public abstract void setContentView();

    /**
     * Asks for authentication when the data protection lock is on, then builds the screen with
     * setContentView(). A user who authenticated recently (UserDetails' activity monitor, 20
     * minutes) is not asked again. As in BiometricAuth, a device with no biometrics and no device
     * credential to check against lets the user through.
     */
    public void authenticate() {
        UserDetails userDetails = UserDetails.getInstance();

        if (!userDetails.isProtectData() || !userDetails.requiresReauthentication()) {
            setContentView();
            return;
        }

        int canAuthenticate = BiometricManager.from(this).canAuthenticate(BIOMETRIC_STRONG | DEVICE_CREDENTIAL);
        if (canAuthenticate == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED
                || canAuthenticate == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
                || canAuthenticate == BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED) {
            Log.i(TAG, "Nothing to authenticate with on this device (" + canAuthenticate + ")");
            userDetails.resetActivityMonitor();
            setContentView();
            return;
        }

        BiometricAuth.showBiometricAuth(this, new BiometricAuthCallback() {
            @Override
            public void userAuthorised() {
                // Starts the 20 minute window in which other protected screens open directly.
                UserDetails.getInstance().resetActivityMonitor();
                setContentView();
            }

            @Override
            public void userCancelled() {
                onCancel();
            }
        });
    }

    /**
     * Called when the user cancels the authentication or it fails with an error. The protected
     * screen is closed without showing its content.
     */
    public void onCancel() {
        finish();
    }
}
