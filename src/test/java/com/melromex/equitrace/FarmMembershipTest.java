/*
 * Drives the app's farm membership screens under Robolectric, each test signed in as the owner of
 * a newly created farm. Each test presses a control on one screen, takes the intent that screen
 * started from the shadow queue with next, and builds the following activity from that intent.
 * Steps taken by another farm's owner, such as approving a join request, are posted straight to
 * the server with FarmFixture.farmPost rather than clicked through the app. Results are read back
 * from the UserDetails singleton, and dialogs are read and answered through FarmFixture.
 */
package com.melromex.equitrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Joining another farm from the settings menu, switching to it once its owner approves, and the rules
 * for leaving a farm.
 */
@RunWith(RobolectricTestRunner.class)
public class FarmMembershipTest {

    /**
     * Owner account of the farm made in setUp; every test begins signed into it.
     */
    private FarmFixture.Account olive;

    /**
     * StandIns.start() runs before any account is made. A farm with a unique name is then created
     * and signed into, so each test begins with one farm in UserDetails, as the size check in the
     * refusal test relies on.
     */
    @Before
    public void setUp() throws Exception {
        StandIns.start();
        olive = FarmFixture.createFarm(FarmFixture.uniqueFarm("Oak"), "Olive", "oak-pass");
        FarmFixture.signIn(olive, true, 1);
    }

    @Test
    public void joinsAnotherFarmAndSwitchesToItOnceApproved() throws Exception {
        FarmFixture.Account bob = FarmFixture.createFarm(FarmFixture.uniqueFarm("Elm"), "Bob", "elm-pass");

        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("NoSplash", true))
                .setup().get();
        main.setupPressed(null);
        // next drains the started-activity queue up to the config menu, so the menu is built from
        // the intent MainActivity really sent.
        Intent menuIntent = next(main, ConfigMenuActivity.class);
        ConfigMenuActivity menu = Robolectric.buildActivity(ConfigMenuActivity.class, menuIntent).setup().get();
        menu.joinFarmClicked(null);

        // The farm code typed in other case is stored as the server spells it.
        ManageFarmsActivity manage = Robolectric.buildActivity(ManageFarmsActivity.class,
                next(menu, ManageFarmsActivity.class)).setup().get();
        ((EditText) manage.findViewById(R.id.NewFarmName)).setText("  " + bob.farm.toLowerCase() + " ");
        // The join request is answered asynchronously, so the test polls for up to 10 s until
        // UserDetails holds a farm under the server's spelling of the code, not the padded
        // lower-case text that was typed.
        manage.findViewById(R.id.validate_farm_button).performClick();
        FarmFixture.await("join request answered", 10000, () -> UserDetails.getInstance().getFarm(bob.farm) != null);
        Farm joined = UserDetails.getInstance().getFarm(bob.farm);
        assertFalse("waiting for the owner", joined.isAuthorized());
        assertFalse(joined.isOwner());
        // The expected dialog text is formatted with bob.farm, so it also checks that the message
        // names the farm as the server spells it.
        String awaiting = manage.getString(R.string.request_received_owner_will_receive_notification, bob.farm);
        FarmFixture.awaitDialog(awaiting, 5000);

        // Bob approves Olive at level 1.
        JSONObject bobView = FarmFixture.farmPost("task=auth", bob);
        // The owner's own auth reply lists pending requests; olive is the only one asking, so her
        // id is the first entry.
        String oliveId = bobView.getJSONArray("requests").getJSONObject(0).getString("userId");
        // Approval is posted as the owner outside the app; the reply's auth field must read
        // authChanged before the app is asked to switch.
        assertEquals("authChanged", FarmFixture.farmPost("task=changeAuth&auth=2&horseList=&approve=1&userId=" + oliveId, bob)
                .getString("auth"));

        main.changeFarmPressed(null);
        Intent changeIntent = next(main, ChangeFarmActivity.class);
        ChangeFarmActivity change = Robolectric.buildActivity(ChangeFarmActivity.class, changeIntent).setup().get();
        ListView list = change.findViewById(R.id.change_farm_list);
        // Two rows: the setUp farm and the newly approved one.
        assertEquals(2, list.getAdapter().getCount());
        Button elmButton = rowButton(change, list, bob.farm);
        elmButton.performClick();
        assertEquals(change.getString(R.string.switch_farm_to_farm, bob.farm), shownMessage());
        // The positive answer confirms the switch; the screen then finishes with RESULT_OK and
        // makes the joined farm current.
        FarmFixture.answer(DialogInterface.BUTTON_POSITIVE);

        assertTrue(change.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        assertEquals(bob.farm, UserDetails.getInstance().getFarmCode());
        // isOwner follows the current farm, where olive is a member, while the setUp farm's own
        // record keeps its owner flag.
        assertFalse(UserDetails.getInstance().isOwner());
        assertTrue(UserDetails.getInstance().getFarm(olive.farm).isOwner());
    }

    @Test
    public void unknownFarmIsRefusedAndNothingIsStored() {
        ManageFarmsActivity manage = startManageFarms();
        ((EditText) manage.findViewById(R.id.NewFarmName)).setText("NoSuchFarm" + System.nanoTime());
        manage.findViewById(R.id.validate_farm_button).performClick();
        // The nanoTime suffix keeps the code from matching any existing farm; the refusal dialog
        // names the code that was typed.
        FarmFixture.await("reply", 10000, () -> shownMessage().contains("NoSuchFarm"));
        // Only the setUp farm is stored, and the screen stays open for another try.
        assertEquals(1, UserDetails.getInstance().farmSet().size());
        assertFalse(manage.isFinishing());
    }

    @Test
    public void onlyAPlainMemberFarmOtherThanTheCurrentOneCanBeLeft() {
        UserDetails user = UserDetails.getInstance();
        // Ash and Birch differ only in the fourth argument, true for Ash and false for Birch; the
        // test shows leaving is refused for the first and allowed for the second.
        user.addFarm("Ash", UserDetails.FarmType.fromInteger(1), true, true, false, 0);
        user.addFarm("Birch", UserDetails.FarmType.fromInteger(1), true, false, false, 0);
        // The farms are added and saved before the screen is built, because startManageFarms puts
        // the farm set into the intent when it runs.
        user.saveData();
        ManageFarmsActivity manage = startManageFarms();
        ListView list = manage.findViewById(R.id.userList);
        // Three rows: the setUp farm plus Ash and Birch.
        assertEquals(3, list.getAdapter().getCount());

        // leaveFarm is called directly for the two refusals; each shows a dialog and keeps the
        // farm.
        manage.leaveFarm(olive.farm);
        assertEquals(manage.getString(R.string.cannot_leave_farm_currently_logged_into), shownMessage());
        manage.leaveFarm("Ash");
        assertTrue(shownMessage().contains("Ash"));
        assertNotNull(user.getFarm("Ash"));

        Button leaveBirch = null;
        // Each row is built afresh with getView and no recycled view; the last row whose name
        // reads Birch supplies the leave button.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.farm_name)).getText().toString().equals("Birch")) {
                leaveBirch = row.findViewById(R.id.leave_button);
            }
        }
        leaveBirch.performClick();
        FarmFixture.answer(DialogInterface.BUTTON_POSITIVE);
        // Once confirmed, Birch is gone from UserDetails, the screen closes, and the current farm
        // is still the setUp one.
        assertNull(user.getFarm("Birch"));
        assertTrue(manage.isFinishing());
        assertEquals(olive.farm, user.getFarmCode());
    }

    private ManageFarmsActivity startManageFarms() {
        // The screen reads its farms from the farmList extra, so the intent carries the farm set
        // as it stands when this runs.
        Intent intent = new Intent().putExtra("farmList", UserDetails.getInstance().farmSet());
        intent.setClassName("com.melromex.equitrace", ManageFarmsActivity.class.getName());
        return Robolectric.buildActivity(ManageFarmsActivity.class, intent).setup().get();
    }

    private static String shownMessage() {
        return FarmFixture.dialogMessage();
    }

    private static Button rowButton(Activity activity, ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built one by one with no recycled view, and the first farm_button whose
            // text equals the wanted farm code is returned; when none matches, the AssertionError
            // names the missing row.
            Button b = list.getAdapter().getView(i, null, list).findViewById(R.id.farm_button);
            if (b.getText().toString().equals(text)) {
                return b;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The next activity the screen started, skipping others it opened on the way (permission requests). */
    static Intent next(Activity from, Class<?> wanted) {
        Intent i;
        // getNextStartedActivity removes each intent it returns, so intents for other screens
        // skipped here are gone for later calls. An empty queue means the wanted screen was never
        // started, and the AssertionError names it.
        while ((i = shadowOf(from).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(wanted.getName())) {
                return i;
            }
        }
        throw new AssertionError(wanted.getSimpleName() + " not started");
    }
}
