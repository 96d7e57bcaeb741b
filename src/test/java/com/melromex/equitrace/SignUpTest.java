/*
 * Robolectric tests that drive sign-up, sign-in, joining a farm and invitations through
 * MainActivity and EditUserDetailsActivity, using the static helpers imported from AppJourney.
 * Each test types into fields, clicks buttons by their label and answers dialogs by their message.
 * It waits with until() for the background answer, then checks the result code, the UserDetails
 * singleton and replies read back from the server. Screens are opened from the intents
 * MainActivity starts for a result. Each result has to be handed back and MainActivity paused and
 * resumed before it starts its next screen.
 */
package com.melromex.equitrace;

import static com.melromex.equitrace.AppJourney.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * A new user signs up and an existing user signs in through the account screens MainActivity opens
 * (EditUserDetailsActivity with its farm, user and details fragments), against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /**
     * Context that every string lookup and preference check goes through; setUp sets it, and the
     * invitation test replaces it partway through to act as a second phone.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts from the context freshApp returns.
        app = freshApp();
    }

    /**
     * Sets the text directly, so no editor action fires; the farm step uses enterFarm instead,
     * because it needs Done pressed.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Types the farm name and presses Done, as the farm step asks. */
    private static void enterFarm(EditUserDetailsActivity setup, String farm) {
        EditText farmName = setup.findViewById(R.id.FarmName);
        farmName.setText(farm);
        // Only the Done editor action makes the farm step check the code; setting the text alone
        // does not move the screen on.
        farmName.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Opens the sign-up screen directly rather than through MainActivity, with DISABLE_BACK_BUTTON
     * set to true as MainActivity's own request carries it.
     */
    private ActivityController<EditUserDetailsActivity> setupScreen() {
        Intent intent = new Intent(app, EditUserDetailsActivity.class).putExtra(MainActivity.DISABLE_BACK_BUTTON, true);
        return open(EditUserDetailsActivity.class, intent);
    }

    @Test
    public void newOwnerSignsUpAFarmAndTheNextRunReachesTheMainScreen() throws Exception {
        // Full first run: sign up a new farm as owner, set the app settings, pick a withdrawal
        // rule, then relaunch and expect the main fragment straight away.
        ActivityController<MainActivity> first = launch();
        MainActivity main = first.get();
        ShadowActivity.IntentForResult setupRequest = firstRunToSetup(main);
        EditUserDetailsActivity setup = open(EditUserDetailsActivity.class, setupRequest.intent).get();

        // A fresh code makes the server treat the farm as new, so the new-farm dialog appears
        // instead of the already-in-use one expected in the sign-in tests.
        String farm = newFarmCode();
        enterFarm(setup, farm);
        press(dialog(app.getString(R.string.new_farm_name)), DialogInterface.BUTTON_POSITIVE);
        click(setup, app.getString(R.string.farm_choice_breeding_farm));
        type(setup, R.id.YourName, "Rider");
        type(setup, R.id.NewPassword, "Secret123");
        type(setup, R.id.ConfirmPassword, "Secret123");
        // First save submits name and passwords; the second save at the next click submits the
        // owner's first and last name.
        click(setup, app.getString(R.string.ja_save_continue));
        type(setup, R.id.first_name, "Ann");
        type(setup, R.id.last_name, "Rider");
        click(setup, app.getString(R.string.ja_save_continue));
        // The sign-up request answers in the background, so the test polls until the screen
        // finishes instead of asserting at once.
        until("the sign-up answer", setup::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        // Signing in again with the same credentials must answer OkOwner, which shows the server
        // stored the farm with this user as owner.
        assertTrue(signInReply(farm, "Rider", "Secret123").contains("\"OkOwner\""));
        UserDetails user = UserDetails.getInstance();
        assertTrue(user.isAuthorized() && user.isOwner());
        assertEquals(UserDetails.FarmType.BreedingFarm, user.getFarmType());

        // Back on the main screen the app asks for the settings once.
        returnResult(main, setupRequest, setup);
        // The pause and resume lets MainActivity act on the returned result; only then is the
        // settings request there to be read.
        first.pause().resume();
        ShadowActivity.IntentForResult settingsRequest = startedForResult(main, EditUserDetailsActivity.class);
        // The SETUP extra set to true tells this settings request apart from the earlier sign-up
        // request to the same activity.
        assertTrue(settingsRequest.intent.getBooleanExtra(MainActivity.SETUP, false));
        EditUserDetailsActivity settings = open(EditUserDetailsActivity.class, settingsRequest.intent).get();
        settings.findViewById(R.id.protect_app_off).performClick();
        click(settings, "Save");
        assertTrue(settings.isFinishing());
        returnResult(main, settingsRequest, settings);
        first.pause().resume();
        // The farm label is filled asynchronously, so the test waits until it shows the new farm
        // code.
        until("the farm on the main screen", () -> farm.equals(text(main, R.id.FarmNameLabel)));

        // An owner is then asked once for the competition withdrawal rules the farm follows.
        ShadowActivity.IntentForResult rulesRequest = startedForResult(main, CompetitionWithdrawalActivity.class);
        CompetitionWithdrawalActivity rules = open(CompetitionWithdrawalActivity.class, rulesRequest.intent).get();
        // Tries the four rule buttons in order and clicks the first whose tag is a Rule other than
        // CUSTOM that needs no state; the break keeps it to a single choice.
        for (int id : new int[]{R.id.cw_button1, R.id.cw_button2, R.id.cw_button3, R.id.cw_button4}) {
            Rule rule = (Rule) rules.findViewById(id).getTag();
            if (rule != null && rule != Rule.CUSTOM && !rule.isStateRequired()) {
                rules.findViewById(id).performClick();
                break;
            }
        }
        returnResult(main, rulesRequest, rules);
        assertTrue(user.getDefaultRule() != null);
        // Destroying the first MainActivity and clearing the started-activity record keep the next
        // launch's checks from seeing intents left over from this run.
        first.pause().stop().destroy();
        forgetStarted();

        // The next run goes straight to the main fragment of this farm.
        ActivityController<MainActivity> later = launch();
        advance(3500);
        // Every intent started for a result in the new run must be implicit, with a null
        // component, so none of the app's own setup screens is asked for again.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(later.get()).getNextStartedActivityForResult()) != null; ) {
            assertNull("started " + started.intent, started.intent.getComponent());
        }
        // Any plain start must target another package, which proves the app opened none of its own
        // screens.
        for (Intent started; (started = shadowOf(later.get()).getNextStartedActivity()) != null; ) {
            assertFalse("started " + started, app.getPackageName().equals(started.getComponent().getPackageName()));
        }
        assertTrue(later.get().getSupportFragmentManager().findFragmentById(R.id.mainContentFragment) instanceof MainActivityFragment);
        assertEquals(farm, text(later.get(), R.id.FarmNameLabel));
    }

    /** Brought back after the app was closed in the background, the sign-up screen starts again at the farm choice. */
    @Test
    public void theSignUpScreenRestoredAfterTheAppWasClosedStartsAgainAtTheFarmChoice() throws Exception {
        // Walks the sign-up screen past the farm step to the user step, where the YourName field
        // exists.
        ActivityController<EditUserDetailsActivity> screen = setupScreen();
        enterFarm(screen.get(), newFarmCode());
        press(dialog(app.getString(R.string.new_farm_name)), DialogInterface.BUTTON_POSITIVE);
        click(screen.get(), app.getString(R.string.farm_choice_breeding_farm));
        assertNotNull(screen.get().findViewById(R.id.YourName));

        Bundle saved = new Bundle();
        // Saves the state into a Bundle before destroying the activity, then rebuilds it from the
        // same intent and that Bundle as a restore after the process died would.
        screen.pause().stop().saveInstanceState(saved).destroy();
        EditUserDetailsActivity back = Robolectric.buildActivity(EditUserDetailsActivity.class, screen.getIntent())
                .setup(saved).get();
        // The farm-code field is back, so the restored screen starts again at the farm choice
        // rather than at the user step.
        assertNotNull(back.findViewById(R.id.FarmName));
    }

    @Test
    public void existingUserSignsInWhileAWrongPasswordOrAForgottenOneIsRefused() throws Exception {
        String farm = newFarmCode();
        // Registers the farm first, so entering its code takes the already-in-use branch instead
        // of creating a farm.
        createFarmElsewhere(farm, "Owner", "Secret123");
        EditUserDetailsActivity setup = setupScreen().get();
        enterFarm(setup, farm);
        press(dialog(app.getString(R.string.farm_name_already_in_use_person_will_get_notification)), DialogInterface.BUTTON_POSITIVE);
        // Switches the user step to signing in; only one password is typed and it goes into
        // NewPassword.
        click(setup, app.getString(R.string.ja_already_user));
        type(setup, R.id.YourName, "Owner");
        type(setup, R.id.NewPassword, "Wrong123");
        click(setup, app.getString(R.string.ja_sign_in));
        // A wrong password is answered with this dialog; the checks that follow show the screen
        // stays open and nobody is signed in.
        press(dialog(app.getString(R.string.username_does_not_exist_password_incorrect)), DialogInterface.BUTTON_POSITIVE);
        assertFalse(setup.isFinishing());
        assertFalse(UserDetails.getInstance().isAuthorized());

        // No recovery number was ever stored for this user, so no reset code can be sent by SMS.
        click(setup, app.getString(R.string.ja_forgot_password));
        press(dialog(app.getString(R.string.valid_phone_number_not_found)), DialogInterface.BUTTON_POSITIVE);
        // With no stored phone number, the forgot-password path ends at the dialog and the outbox
        // holds no reset code.
        assertFalse(outbox().contains("reset password code"));

        type(setup, R.id.NewPassword, "Secret123");
        click(setup, app.getString(R.string.ja_sign_in));
        // Only the correct password finishes the screen with RESULT_OK, and the owner flag comes
        // from the server's answer.
        until("the sign-in answer", setup::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        UserDetails user = UserDetails.getInstance();
        assertTrue(user.isAuthorized() && user.isOwner());
        assertEquals(farm, user.getFarmCode());
        // The password hash must also be written to the default preferences under passwordHash,
        // where later runs read it back.
        assertEquals(user.getPasswordHash(), PreferenceManager.getDefaultSharedPreferences(app).getString("passwordHash", null));
    }

    @Test
    public void emptyOrShortFieldsAreRefusedWithTheFormsOwnMessages() {
        EditUserDetailsActivity setup = setupScreen().get();
        // "Abc" has three characters and is refused with the five-character message before
        // anything is sent to the server.
        enterFarm(setup, "Abc");
        press(dialog(app.getString(R.string.your_farm_code_five_chars_long)), DialogInterface.BUTTON_POSITIVE);

        String farm = newFarmCode();
        enterFarm(setup, farm);
        press(dialog(app.getString(R.string.new_farm_name)), DialogInterface.BUTTON_POSITIVE);
        click(setup, app.getString(R.string.farm_choice_breeding_farm));
        // Saving with an empty name gives the three-character message; the next save, with no
        // password, gives the six-character one.
        click(setup, app.getString(R.string.ja_save_continue));
        press(dialog(app.getString(R.string.name_three_chars_long)), DialogInterface.BUTTON_POSITIVE);
        type(setup, R.id.YourName, "Rider");
        click(setup, app.getString(R.string.ja_save_continue));
        press(dialog(app.getString(R.string.password_six_chars_long)), DialogInterface.BUTTON_POSITIVE);
        type(setup, R.id.NewPassword, "Secret123");
        // Differs from the first password only in its last character, which is enough to trigger
        // the mismatch message.
        type(setup, R.id.ConfirmPassword, "Secret124");
        click(setup, app.getString(R.string.ja_save_continue));
        press(dialog(app.getString(R.string.passwords_do_not_match)), DialogInterface.BUTTON_POSITIVE);
        type(setup, R.id.ConfirmPassword, "Secret123");
        click(setup, app.getString(R.string.ja_save_continue));

        // A farm owner must give a first and a last name; nothing reaches the server without them.
        click(setup, app.getString(R.string.ja_save_continue));
        // The expected message is built by formatting the first-name and last-name labels joined
        // by "and"; it is only checked, not answered, so the screen stays on the names step.
        dialog(String.format(app.getString(R.string.as_a_farm_owner_please_enter_your),
                app.getString(R.string.your_first_name) + " " + app.getString(R.string.and) + " "
                        + app.getString(R.string.your_last_name)));
        assertFalse(setup.isFinishing());
        assertFalse(UserDetails.getInstance().isAuthorized());
    }

    @Test
    public void aNewUserOfAnExistingFarmWaitsForTheOwnerWhoIsTold() throws Exception {
        String farm = newFarmCode();
        createFarmElsewhere(farm, "Owner", "Secret123");
        EditUserDetailsActivity setup = setupScreen().get();
        enterFarm(setup, farm);
        press(dialog(app.getString(R.string.farm_name_already_in_use_person_will_get_notification)), DialogInterface.BUTTON_POSITIVE);
        type(setup, R.id.YourName, "Groom");
        type(setup, R.id.NewPassword, "Stable99");
        type(setup, R.id.ConfirmPassword, "Stable99");
        click(setup, app.getString(R.string.ja_save_continue));
        // The second save submits the user step, which for a non-owner has no names to add.
        click(setup, app.getString(R.string.ja_save_continue));
        until("the join request answer", setup::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        // The screen still finishes with RESULT_OK, but the user stays unauthorized until the
        // owner answers; the owner is told through the SMS outbox.
        assertFalse(UserDetails.getInstance().isAuthorized());
        assertTrue(outbox().contains("Groom asks to join farm " + farm));
        assertTrue(signInReply(farm, "Groom", "Stable99").contains("\"AwaitingOwner\""));
    }

    @Test
    public void aScannedFarmQrCodeFillsTheFarmCodeAndGoesOnAsDoneDoes() {
        EditUserDetailsActivity setup = setupScreen().get();
        // A link in the invitation format, with name, farm and token parameters, used as the
        // scanned text.
        String code = "http://equitrace.example/invite?name=Groom&farm=" + newFarmCode() + "&token=abc123";
        // Camera permission is granted so the scan choice starts BarcodeReaderActivity instead of
        // asking for permission.
        shadowOf((android.app.Application) app).grantPermissions(android.Manifest.permission.CAMERA);
        click(setup, app.getString(R.string.farm_choice_scan_qr));
        ShadowActivity.IntentForResult scan = startedForResult(setup, com.melromex.equitrace.barcode.BarcodeReaderActivity.class);
        scan.intent.putExtra("equitrace.standin.barcode", code);
        returnResult(setup, scan, open(com.melromex.equitrace.barcode.BarcodeReaderActivity.class, scan.intent).get());

        // The code is the farm code, checked as typed ones are; no invitation is read from it.
        assertEquals(code, ((EditText) setup.findViewById(R.id.FarmName)).getText().toString());
        // The whole URL lands in the farm-code field and is refused with the letters-and-numbers
        // message, so no invitation is taken from a scan.
        press(dialog(app.getString(R.string.farm_code_letters_numbers)), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void anInvitedPersonJoinsTheFarmThroughTheLinkTheOwnerSent() throws Exception {
        String farm = newFarmCode();
        // The owner is signed in on this phone first, since the invite menu is reached from
        // MainActivity's Setup button.
        signedInOwner(farm, "Secret123");
        MainActivity ownersPhone = launch().get();
        ownersPhone.findViewById(R.id.Setup).performClick();
        ConfigMenuActivity menu = open(ConfigMenuActivity.class,
                startedForResult(ownersPhone, ConfigMenuActivity.class).intent).get();
        click(menu, "Invite users");
        InviteActivity invite = open(InviteActivity.class, started(menu, InviteActivity.class)).get();
        type(invite, R.id.invite_name, "Groom");
        type(invite, R.id.invite_phone_number, "+1 202 555 0147");
        invite.findViewById(R.id.invite_send_button).performClick();
        press(dialog(String.format(app.getString(R.string.invite_sent_to), "Groom", farm)), DialogInterface.BUTTON_POSITIVE);
        // Captures the whole invitation link from the outbox; the token part is matched as word
        // characters because it is generated by the server.
        java.util.regex.Matcher sms = java.util.regex.Pattern.compile("(http://\\S+/invite\\?name=Groom&farm=" + farm + "&token=\\w+)")
                .matcher(outbox());
        assertTrue("the invitation SMS", sms.find());

        // The invited person's phone: a new install opened from the link.
        app = freshApp();
        // Clearing both preference stores makes this run look like a new install on another phone.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().clear().commit();
        forgetStarted();
        // The link is opened as an ACTION_VIEW intent aimed at MainActivity, as tapping it in the
        // SMS would do.
        Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(sms.group(1)))
                .setClass(app, MainActivity.class);
        MainActivity main = org.robolectric.Robolectric.buildActivity(MainActivity.class, link).setup().get();
        ShadowActivity.IntentForResult setupRequest = firstRunToSetup(main);
        EditUserDetailsActivity setup = open(EditUserDetailsActivity.class, setupRequest.intent).get();
        // Opening from the link brings up an accept-invitation dialog for the farm, and the name
        // field is already filled from the link.
        press(dialog(String.format(app.getString(R.string.accept_invitation_to_join), farm)), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Groom", ((EditText) setup.findViewById(R.id.YourName)).getText().toString());
        type(setup, R.id.NewPassword, "Stable99");
        type(setup, R.id.ConfirmPassword, "Stable99");
        click(setup, app.getString(R.string.ja_save_continue));
        click(setup, app.getString(R.string.ja_save_continue));
        until("the join answer", setup::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        // Unlike the plain join request, an invited user is authorized at once, as a user rather
        // than the owner, and the server answers OkUser.
        assertTrue(UserDetails.getInstance().isAuthorized());
        assertFalse(UserDetails.getInstance().isOwner());
        assertTrue(signInReply(farm, "Groom", "Stable99").contains("\"OkUser\""));
    }
}
