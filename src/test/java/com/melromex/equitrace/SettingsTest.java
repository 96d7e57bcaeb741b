/*
 * Walks the settings reached from MainActivity's Setup button with AppJourney helpers and checks
 * what is stored afterwards. One test sets values on the account, horse ID and treatment
 * notification screens, then reads UserDetails back and opens a horse to see the hidden sections
 * gone. Other tests cover segment colours by drawing views, the biometric lock on protected
 * screens, USTA login and logout, farm deletion, and the confirmation sent for a new e-mail
 * address. Each test begins from freshApp and a newly created farm code.
 */
package com.melromex.equitrace;

import static com.melromex.equitrace.AppJourney.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.melromex.equitrace.treatment_notifications.TreatmentNotificationsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;

/**
 * The settings screens reached from the main screen's Setup button store what the user picks, and
 * the app reads it back.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Context from freshApp, used for strings, colours and intents.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = freshApp();
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The settings menu as the main screen's Setup button opens it. */
    private static ConfigMenuActivity openMenu(MainActivity main) {
        main.findViewById(R.id.Setup).performClick();
        // Clicking Setup starts ConfigMenuActivity for a result. The helper takes that started
        // intent and builds the menu activity from it.
        return open(ConfigMenuActivity.class, startedForResult(main, ConfigMenuActivity.class).intent).get();
    }

    /** The page UserSettingsFragment shows in the account screen. */
    private static View settingsPage(EditUserDetailsActivity account) {
        // Its root view is what the lock keeps hidden until the user is recognised.
        return account.getSupportFragmentManager().findFragmentById(R.id.contentFragment).getView();
    }

    private static <T extends Activity> T openFrom(Activity from, String button, Class<T> type) {
        // Clicks the button with this label, then opens the activity of the given type that the
        // click started.
        click(from, button);
        return open(type, started(from, type)).get();
    }

    @Test
    public void settingsScreensStoreEachValueAndTheAppReadsItBack() throws Exception {
        String farm = newFarmCode();
        // The owner is signed in before launch, so MainActivity starts signed in.
        signedInOwner(farm, "Secret123");
        MainActivity main = launch().get();
        ConfigMenuActivity menu = openMenu(main);

        // Account settings (UserSettingsFragment in EditUserDetailsActivity).
        EditUserDetailsActivity account = openFrom(menu, "Manage account", EditUserDetailsActivity.class);
        account.findViewById(R.id.buttonFahrenheit).performClick();
        account.findViewById(R.id.southernHemisphere).performClick();
        account.findViewById(R.id.buttonTreatmentsDueOn).performClick();
        account.findViewById(R.id.buttonTreatmentsMissedOn).performClick();
        type(account, R.id.timeDelayForMissedTreatment, "45");
        // Saving the account settings finishes the screen at once.
        click(account, "Save");
        assertTrue(account.isFinishing());

        // Horse ID sections.
        HorseIdSettingsActivity horseId = openFrom(menu, "Horse ID settings", HorseIdSettingsActivity.class);
        horseId.findViewById(R.id.notes_no).performClick();
        horseId.findViewById(R.id.all_scans_no).performClick();
        // The choices are made by the clicks alone. The activity is simply finished, and the later
        // read-back shows them stored.
        horseId.finish();

        // Treatment notifications.
        TreatmentNotificationsActivity notifications = openFrom(menu, "Treatment notifications",
                TreatmentNotificationsActivity.class);
        notifications.findViewById(R.id.email_notifications_on).performClick();
        type(notifications, R.id.email_notifications_edit_text, "vet@stable");
        notifications.findViewById(R.id.first_reminder_on).performClick();
        type(notifications, R.id.first_reminder_edit_text, "10");
        notifications.findViewById(R.id.done_button).performClick();
        press(dialog(app.getString(R.string.invalid_email_address)), DialogInterface.BUTTON_POSITIVE);
        assertFalse(notifications.isFinishing());
        type(notifications, R.id.email_notifications_edit_text, "vet@stable.test");
        notifications.findViewById(R.id.done_button).performClick();
        assertTrue(notifications.isFinishing());

        // All checks run on reloadedUser's result, where the typed 45 and 10 come back as numbers.
        UserDetails user = reloadedUser();
        assertEquals(TempEntry.TempUnits.FAHRENHEIT, user.getTempUnits());
        assertEquals(UserDetails.Hemisphere.SOUTHERN, user.getHemisphere());
        assertTrue(user.isNotifyTreatmentsDue() && user.isNotifyTreatmentsMissed());
        assertEquals(Integer.valueOf(45), user.getNotificationTimeDelayTreatmentMissed());
        assertTrue(user.isHorseIdHideNotes() && user.isHorseIdHideAllScans());
        // Pedigree was not touched, so it stays shown.
        assertFalse(user.isHorseIdHidePedigree());
        assertTrue(user.isEmailNotifications());
        assertEquals("vet@stable.test", user.getEmailNotificationsAddress());
        assertTrue(user.isFirstReminderEnabled());
        assertEquals(10, user.getFirstReminderDay());

        // The horse's ID screen leaves out the hidden sections.
        HorseDB.getInstance().addToLocalDB(new Horse("985000000000001", "", "", "Settings Star", "", 2018, -1, -1,
                "Bay", "F", "Sire", "Dam", "TB", 0, System.currentTimeMillis() / 1000, false, farm, "", "", 1, 0));
        HorseDetailsActivity horse = open(HorseDetailsActivity.class,
                new Intent(app, HorseDetailsActivity.class).putExtra("microchip", "985000000000001")).get();
        assertEquals(View.GONE, horse.findViewById(R.id.AddNewNote).getVisibility());
        assertEquals(View.GONE, horse.findViewById(R.id.AllScans).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eachGroupDrawsOnlyItsChosenSegmentAsChosen() throws Exception {
        signedInOwner(newFarmCode(), "Secret123");
        EditUserDetailsActivity account = open(EditUserDetailsActivity.class,
                new Intent(app, EditUserDetailsActivity.class).putExtra("setup", true)).get();
        // Off is the starting choice of the protect_app group, so it is drawn in the selected
        // colour before any click.
        int chosen = app.getColor(R.color.radio_button_selected_color);
        assertEquals(chosen, shownFill(account, R.id.protect_app_off));
        // After southern is picked, only that segment of the hemisphere group has the chosen
        // colour.
        account.findViewById(R.id.southernHemisphere).performClick();
        assertEquals(chosen, shownFill(account, R.id.southernHemisphere));
        assertNotEquals(chosen, shownFill(account, R.id.northernHemisphere));
    }

    /** The colour a segment is filled with beside its label, once its transition has run. */
    private static int shownFill(Activity a, int id) {
        View segment = a.findViewById(id);
        // Draws, advances 300 ms so the transition finishes, then draws again onto the same
        // bitmap. The pixel at 90% width and mid height is read, so a 200 by 40 segment gives
        // pixel (180, 20).
        Bitmap bitmap = Bitmap.createBitmap(segment.getWidth(), segment.getHeight(), Bitmap.Config.ARGB_8888);
        segment.draw(new Canvas(bitmap));
        advance(300);
        segment.draw(new Canvas(bitmap));
        return bitmap.getPixel(segment.getWidth() * 9 / 10, segment.getHeight() / 2);
    }

    @Test
    public void theLockHoldsProtectedScreensBackUntilTheUserIsRecognised() throws Exception {
        UserDetails user = signedInOwner(newFarmCode(), "Secret123");
        // Saved with protectData on, so protected screens opened afterwards start locked.
        user.setProtectData(true);
        user.saveData();
        android.hardware.biometrics.BiometricManager biometrics = app.getSystemService(android.hardware.biometrics.BiometricManager.class);
        ShadowBiometricManager shadowBiometrics = Shadow.extract(biometrics);
        // Biometrics are reported as available with strong or device-credential authenticators, so
        // a prompt can be offered.
        shadowBiometrics.setCanAuthenticate(true);
        shadowBiometrics.setAuthenticatorType(android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG
                | android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        Intent account = new Intent(app, EditUserDetailsActivity.class).putExtra("setup", true);

        EditUserDetailsActivity locked = open(EditUserDetailsActivity.class, account).get();
        assertNotNull("the biometric prompt is up",
                locked.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment"));
        assertEquals("the settings stay hidden", View.INVISIBLE, settingsPage(locked).getVisibility());

        // Within 20 minutes of a recognised user the screen opens at once.
        user.resetActivityMonitor();
        EditUserDetailsActivity open = open(EditUserDetailsActivity.class, account).get();
        assertEquals(View.VISIBLE, settingsPage(open).getVisibility());
        assertNull(open.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment"));
    }

    @Test
    public void ustaLoginIsCheckedByUstaAndKeptUntilLogout() throws Exception {
        signedInOwner(newFarmCode(), "Secret123");
        MainActivity main = launch().get();
        ConfigMenuActivity menu = openMenu(main);
        PasswordView usta = openFrom(menu, "USTA login", PasswordView.class);

        type(usta, R.id.username, "trainer.one");
        type(usta, R.id.passwordText, "Wrong-1");
        // forgetStarted runs before each login, so the wait can only see an activity that the
        // login click started.
        forgetStarted();
        click(usta, "Log in");
        // USTA answers asynchronously, so this polls until some activity has been started. It must
        // be HavingTroubleActivity.
        until("USTA's answer", () -> shadowOf(usta).peekNextStartedActivity() != null);
        HavingTroubleActivity trouble = open(HavingTroubleActivity.class, started(usta, HavingTroubleActivity.class)).get();
        trouble.findViewById(R.id.having_trouble_try_again).performClick();
        // Try again only finishes the trouble screen, and the login screen stays for the next
        // attempt.
        assertTrue(trouble.isFinishing());
        assertFalse(UserDetails.getInstance().isLoggedIntoUSTA());

        type(usta, R.id.passwordText, "Sulky2024");
        click(usta, "Log in");
        until("USTA's answer", () -> UserDetails.getInstance().isLoggedIntoUSTA());
        until("the logged-in panel", () -> usta.findViewById(R.id.logout_usta).getVisibility() == View.VISIBLE);
        // logged_in_as_x is a format string filled with the user name.
        assertEquals(String.format(app.getString(R.string.logged_in_as_x), "trainer.one"), text(usta, R.id.logged_in_user_text_view));
        UserDetails kept = reloadedUser();
        assertEquals("trainer.one", kept.getUstaUsername());
        // After a good login, both name and password are kept in storage.
        assertEquals("Sulky2024", kept.getUstaPassword());

        // Logout clears the login in storage and shows the login button again.
        usta.findViewById(R.id.logout_usta).performClick();
        assertFalse(reloadedUser().isLoggedIntoUSTA());
        assertEquals(View.VISIBLE, usta.findViewById(R.id.loginButton).getVisibility());

        // The token USTA gave for the right password does not let a wrong one in.
        type(usta, R.id.passwordText, "Wrong-1");
        // Repeats the failure check after a successful login, so an earlier token cannot pass a
        // wrong password.
        forgetStarted();
        click(usta, "Log in");
        until("USTA's answer", () -> shadowOf(usta).peekNextStartedActivity() != null);
        assertNotNull(started(usta, HavingTroubleActivity.class));
        assertFalse(UserDetails.getInstance().isLoggedIntoUSTA());
    }

    @Test
    public void deletingTheFarmResetsThisInstallOnlyWhenTheServerDeletedIt() throws Exception {
        String farm = newFarmCode();
        signedInOwner(farm, "Secret123");
        ConfigMenuActivity menu = openMenu(launch().get());
        // The owner's other phone has deleted the farm already, so the server no longer knows it.
        post("farm.php", "nonce=12345678&name=Owner&farm=" + farm + "&password="
                + UserDetails.hashMac("Secret123", "Owner") + "&device=other&create=0&task=deleteFarm");
        // The server no longer knows the farm, so deletion ends at problem_connecting_to_servers.
        // The menu stays, and the stored farm code is unchanged.
        click(menu, "Delete farm");
        press(dialog(app.getString(R.string.permanently_delete_farm_and_users)), DialogInterface.BUTTON_POSITIVE);
        dialog(app.getString(R.string.problem_connecting_to_servers));
        assertFalse(menu.isFinishing());
        assertEquals(farm, reloadedUser().getFarmCode());

        String second = newFarmCode();
        // A second farm is deleted normally. After the removal alert the menu finishes with result
        // 30, and signing in to that farm again replies New.
        signedInOwner(second, "Secret123");
        menu = openMenu(launch().get());
        click(menu, "Delete farm");
        press(dialog(app.getString(R.string.permanently_delete_farm_and_users)), DialogInterface.BUTTON_POSITIVE);
        press(dialog(app.getString(R.string.your_account_has_been_removed)), DialogInterface.BUTTON_POSITIVE);
        assertTrue(menu.isFinishing());
        assertEquals(30, shadowOf(menu).getResultCode());
        assertTrue(signInReply(second, "Owner", "Secret123").contains("\"New\""));
    }

    @Test
    public void aNewEmailAddressIsSentAConfirmationBeforeItIsKept() throws Exception {
        signedInOwner(newFarmCode(), "Secret123");
        EditUserDetailsActivity account = open(EditUserDetailsActivity.class,
                new Intent(app, EditUserDetailsActivity.class).putExtra("setup", true)).get();
        type(account, R.id.email, "owner@stable.test");
        click(account, "Save");
        // Save waits for the server instead of finishing, and the confirmation alert must be
        // dismissed first.
        assertFalse("waits for the server", account.isFinishing());
        press(dialog(app.getString(R.string.enter_code_sent_by_email)), DialogInterface.BUTTON_POSITIVE);
        assertTrue(account.isFinishing());
        // The address is kept as the temporary e-mail, and the outbox holds the confirmation
        // message.
        assertEquals("owner@stable.test", UserDetails.getInstance().getTempEmail());
        assertTrue(outbox().contains("Please confirm your email address for Owner"));
    }
}
