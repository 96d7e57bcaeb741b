/*
 * Wraps the Intercom SDK in static helpers. initialiseIntercom starts the SDK with the application
 * instance and clears any earlier session. If UserDetails is valid, it then logs in either as an
 * identified user, using the JWT from UserInfoDB plus the name, farm code and email, or
 * anonymously. The identity is the user id "name_farmCode", with the farm code used as both
 * company id and company name. updateUserIdentity pushes that pair and falls back to a full logout
 * and login when Intercom reports error code 1001. The remaining methods pass unread counts,
 * listeners and in-app message visibility through to Intercom.client().
 */
package com.melromex.equitrace.intercom;

import android.util.Log;

import com.melromex.equitrace.EquiTrace;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.user_info.database.UserInfoDB;

import io.intercom.android.sdk.Company;
import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.IntercomError;
import io.intercom.android.sdk.IntercomStatusCallback;
import io.intercom.android.sdk.UnreadConversationCountListener;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

public class IntercomUtils {

    public static void initialiseIntercom() {

        Intercom.initialize(EquiTrace.getInstance(), "INTERCOM_API_KEY", "INTERCOM_APP_ID");
        // Logs out right after initialising, so a session from an earlier user never carries over
        // into the login below.
        logout();

        if (UserDetails.getInstance().isValid()) {

            // Identified login needs both valid UserDetails and valid UserInfo; with only
            // UserDetails valid, the user is logged in anonymously.
            if (UserInfoDB.getInstance().getUserInfo().isValid()) {

                // Log in as an identified user
                Intercom.client().setUserJwt(UserInfoDB.getInstance().getUserInfo().getIntercom_jwt());
                setUserIdentity(UserDetails.getInstance().getName(),UserDetails.getInstance().getFarmCode(), UserDetails.getInstance().getEmail());
            } else {

                // No user info yet: log in anonymously
                Intercom.client().loginUnidentifiedUser(new IntercomStatusCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure(IntercomError intercomError) {
                    }
                });
            }
        }
    }

    private static void setUserIdentity(String name, String farmCode, String email) {

        // For name "Rider" and farm code "F12", both the registration and the attributes use the
        // user id "Rider_F12".
        Registration registration = Registration.create().withUserId(String.format("%s_%s",name,farmCode));
        Company company = new Company.Builder()
                .withCompanyId(farmCode)
                .withName(farmCode).build();
        UserAttributes.Builder builder = new UserAttributes.Builder()
                .withCompany(company)
                .withUserId(String.format("%s_%s",name,farmCode))
                .withCustomAttribute("App","EquiTrace Pro")
                .withName(name);

        // The email is added only when it is non-null and not just whitespace; otherwise the
        // attributes carry no email.
        if (email != null && !email.trim().isEmpty()) {
            builder.withEmail(email);
        }

        registration.withUserAttributes(builder.build());
        // Success and failure are only logged, with no retry.
        Intercom.client().loginIdentifiedUser(registration, new IntercomStatusCallback() {
            @Override
            public void onSuccess() {

                Log.i("INTERCOM","Successfully logged in to Intercom");
            }

            @Override
            public void onFailure(IntercomError intercomError) {

                Log.e("INTERCOM",intercomError.getErrorMessage());
            }
        });
    }

    public static void updateUserIdentity(String name, String farmCode, String email) {

        Company company = new Company.Builder()
                .withCompanyId(farmCode)
                .withName(farmCode).build();

        // Only the company and user id are sent here; name and email are used only if the fallback
        // below re-registers.
        UserAttributes.Builder builder = new UserAttributes.Builder()
                .withCompany(company).withUserId(String.format("%s_%s",name,farmCode));

        Intercom.client().updateUser(builder.build(), new IntercomStatusCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(IntercomError intercomError) {

                // On error code 1001 log in again from scratch
                if (intercomError.getErrorCode() == 1001) {
                    logout();
                    setUserIdentity(name,farmCode,email);
                }
            }
        });
    }

    public static void logout() {

        Intercom.client().logout();
    }

    public static int getUnreadConversationCount() {

        return Intercom.client().getUnreadConversationCount();
    }

    public static void setUnreadConversationCountListener(UnreadConversationCountListener listener) {

        Intercom.client().addUnreadConversationCountListener(listener);
    }

    public static void removeUnreadConversationCountListener(UnreadConversationCountListener listener) {

        Intercom.client().removeUnreadConversationCountListener(listener);
    }

    public static void setInAppMessageVisibilityVisible() {

        // The bottom padding of 20 is applied on each call before the messages are shown; hiding
        // them leaves the padding as it is.
        Intercom.client().setBottomPadding(20);
        setInAppMessageVisibility(Intercom.Visibility.VISIBLE);
    }

    public static void setInAppMessageVisibilityGone() {

        setInAppMessageVisibility(Intercom.Visibility.GONE);
    }

    private static void setInAppMessageVisibility(Intercom.Visibility visibility) {

        Intercom.client().setInAppMessageVisibility(visibility);
    }
}
