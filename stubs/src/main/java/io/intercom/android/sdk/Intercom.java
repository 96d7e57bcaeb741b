/*
 * Stand-in for the Intercom Android SDK (io.intercom.android.sdk), written from the app's callers
 * (intercom/IntercomUtils, MainActivity, MainActivityFragment, EquiTraceFirebaseMessagingService).
 * The served 14.0.0 needs Compose/Kotlin AARs whose resources Debian's aapt cannot link. This
 * stand-in keeps the session state locally and talks to no server.
 */
package io.intercom.android.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.intercom.android.sdk.identity.Registration;

/**
 * The support-chat client: one shared session holding the logged-in user (identified by a
 * registration, or anonymous), the attributes sent for it, the JWT that signs it, the unread
 * conversation count (0, as no conversation reaches this stand-in) and the in-app message
 * settings. Callbacks and listeners are called on the main thread. present() opens no chat: it
 * shows a short notice.
 */
public class Intercom {
    private static final String TAG = "Intercom";

    /**
     * Codes of IntercomError. NO_USER means there is no session to act on: log in again.
     */
    public static final int ERROR_NO_USER = 1001;
    public static final int ERROR_NOT_INITIALISED = 1002;
    public static final int ERROR_INVALID_REGISTRATION = 1003;

    public enum Visibility {
        VISIBLE, GONE
    }

    private static Intercom client;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<UnreadConversationCountListener> unreadListeners = new CopyOnWriteArrayList<>();

    private Application application;
    private String apiKey;
    private String appId;

    private Registration registration;
    private boolean unidentifiedUser = false;
    private String userJwt;
    private final Map<String, Object> userAttributes = new LinkedHashMap<>();
    private final Map<String, Object> customAttributes = new LinkedHashMap<>();
    private final List<Company> companies = new ArrayList<>();

    private int unreadConversationCount = 0;
    private Visibility inAppMessageVisibility = Visibility.VISIBLE;
    private int bottomPadding = 0;

    private Intercom() {
    }

    /**
     * Sets the client up for the app. Calling it again keeps the session and its listeners.
     */
    public static synchronized void initialize(Application application, String apiKey, String appId) {
        Intercom c = client();
        c.application = application;
        c.apiKey = apiKey;
        c.appId = appId;
        Log.i(TAG, "Initialised for app " + appId);
    }

    /**
     * The shared client. Before initialize, logins fail with ERROR_NOT_INITIALISED.
     */
    public static synchronized Intercom client() {
        if (client == null) {
            client = new Intercom();
        }
        return client;
    }

    private boolean isInitialised() {
        return application != null && apiKey != null && appId != null;
    }

    private boolean hasUser() {
        return registration != null || unidentifiedUser;
    }

    public void setUserJwt(String jwt) {
        userJwt = jwt;
    }

    public void loginUnidentifiedUser(IntercomStatusCallback callback) {
        if (!isInitialised()) {
            fail(callback, ERROR_NOT_INITIALISED, "Intercom is not initialised");
            return;
        }
        registration = null;
        unidentifiedUser = true;
        Log.i(TAG, "Anonymous user logged in");
        succeed(callback);
    }

    public void loginIdentifiedUser(Registration userRegistration, IntercomStatusCallback callback) {
        if (!isInitialised()) {
            fail(callback, ERROR_NOT_INITIALISED, "Intercom is not initialised");
            return;
        }
        if (userRegistration == null || !userRegistration.isValid()) {
            fail(callback, ERROR_INVALID_REGISTRATION, "A registration needs a user id");
            return;
        }
        registration = userRegistration;
        unidentifiedUser = false;
        userAttributes.clear();
        customAttributes.clear();
        companies.clear();
        userAttributes.put("user_id", userRegistration.getUserId());
        if (userRegistration.getUserAttributes() != null) {
            merge(userRegistration.getUserAttributes());
        }
        Log.i(TAG, "User logged in: " + userRegistration.getUserId() + (userJwt != null ? " (signed)" : ""));
        succeed(callback);
    }

    /**
     * Adds or changes the given attributes of the logged-in user. Without a user it fails with
     * ERROR_NO_USER.
     */
    public void updateUser(UserAttributes attributes, IntercomStatusCallback callback) {
        if (!hasUser()) {
            fail(callback, ERROR_NO_USER, "No user is logged in");
            return;
        }
        if (attributes != null) {
            merge(attributes);
        }
        succeed(callback);
    }

    private void merge(UserAttributes attributes) {
        userAttributes.putAll(attributes.getAttributes());
        customAttributes.putAll(attributes.getCustomAttributes());
        for (Company company : attributes.getCompanies()) {
            boolean replaced = false;
            for (int i = 0; i < companies.size(); i++) {
                String id = companies.get(i).getCompanyId();
                if (id != null && id.equals(company.getCompanyId())) {
                    companies.set(i, company);
                    replaced = true;
                }
            }
            if (!replaced) {
                companies.add(company);
            }
        }
    }

    /**
     * Ends the session: the user, attributes and JWT are cleared and listeners are told the unread
     * count is 0.
     */
    public void logout() {
        registration = null;
        unidentifiedUser = false;
        userJwt = null;
        userAttributes.clear();
        customAttributes.clear();
        companies.clear();
        unreadConversationCount = 0;
        notifyUnreadCount();
    }

    /**
     * The logged-in user's attributes (user id, name, email and custom ones), empty when logged out.
     */
    public Map<String, Object> getUserAttributes() {
        Map<String, Object> all = new LinkedHashMap<>(userAttributes);
        all.putAll(customAttributes);
        return Collections.unmodifiableMap(all);
    }

    public int getUnreadConversationCount() {
        return unreadConversationCount;
    }

    /**
     * Registers the listener and tells it the current count.
     */
    public void addUnreadConversationCountListener(UnreadConversationCountListener listener) {
        if (listener == null || unreadListeners.contains(listener)) {
            return;
        }
        unreadListeners.add(listener);
        final int count = unreadConversationCount;
        onMain(() -> {
            if (unreadListeners.contains(listener)) {
                listener.onCountUpdate(count);
            }
        });
    }

    public void removeUnreadConversationCountListener(UnreadConversationCountListener listener) {
        unreadListeners.remove(listener);
    }

    private void notifyUnreadCount() {
        final int count = unreadConversationCount;
        for (UnreadConversationCountListener listener : unreadListeners) {
            onMain(() -> listener.onCountUpdate(count));
        }
    }

    public void setInAppMessageVisibility(Visibility visibility) {
        inAppMessageVisibility = visibility;
    }

    public void setBottomPadding(int bottomPadding) {
        this.bottomPadding = bottomPadding;
    }

    /**
     * Would open the support chat. The stand-in shows a short notice instead.
     */
    public void present() {
        Log.i(TAG, "Support chat requested (" + (hasUser() ? "user logged in" : "no user") + ")");
        if (application == null) {
            return;
        }
        onMain(() -> Toast.makeText(application, "Support chat is not available in this build.", Toast.LENGTH_SHORT).show());
    }

    private void succeed(IntercomStatusCallback callback) {
        if (callback != null) {
            onMain(callback::onSuccess);
        }
    }

    private void fail(IntercomStatusCallback callback, int code, String message) {
        Log.i(TAG, message);
        if (callback != null) {
            IntercomError error = new IntercomError(code, message);
            onMain(() -> callback.onFailure(error));
        }
    }

    private void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }
}
