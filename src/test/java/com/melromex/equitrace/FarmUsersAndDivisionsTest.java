/*
 * Covers the farm owner's side of user management and divisions under Robolectric, each test
 * starting signed in as the owner of a new farm. Other users' steps, such as a join request or
 * accepting an invite, and some owner steps are sent straight to the server through FarmFixture,
 * while the owner's other actions are clicked through the app's activities and dialogs. Outcomes
 * are checked both in the local singletons UserDetails, UserInfoDB and HorseDB and by querying the
 * server with the owner's form body from body. RecyclerView rows are reached only through layout
 * and holder, which run a layout pass so that view holders exist.
 */
package com.melromex.equitrace;

import static com.melromex.equitrace.FarmMembershipTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.divisions.ManageDivisionsActivity;
import com.melromex.equitrace.divisions.models.Division;
import com.melromex.equitrace.user_info.database.UserInfoDB;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The owner approves a join request with an access level, invites a user, and keeps the farm's divisions,
 * putting a user into one.
 */
@RunWith(RobolectricTestRunner.class)
public class FarmUsersAndDivisionsTest {

    private FarmFixture.Account olive;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        olive = FarmFixture.createFarm(FarmFixture.uniqueFarm("Oak"), "Olive", "oak-pass");
        FarmFixture.signIn(olive, true, 1);
    }

    @Test
    public void ownerApprovesAJoinRequestAtLevelOne() throws Exception {
        // requestJoin makes Sam's account ask to join the owner's farm before the app starts, so
        // the sign-in at start-up finds the pending request.
        FarmFixture.Account sam = FarmFixture.requestJoin(olive.farm, "Sam", "sam-pass");

        // Signing in, the app learns of Sam's request and opens the approval screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("NoSplash", true))
                .setup().get();
        // A one-element array holds the found intent because the polling lambda cannot assign a
        // local variable.
        Intent[] approval = new Intent[1];
        FarmFixture.await("approval screen", 10000, () -> {
            Intent i;
            // Each poll drains the whole started queue and keeps the last ManageUserActivity
            // intent seen; other intents are dropped.
            while ((i = shadowOf(main).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(ManageUserActivity.class.getName())) {
                    approval[0] = i;
                }
            }
            return approval[0] != null;
        });
        // The approval screen is opened with MainActivity.AUTH_REQUEST in its task extra.
        assertEquals(MainActivity.AUTH_REQUEST, approval[0].getIntExtra("task", 0));
        // The user's own details come from the server's user info.
        FarmFixture.await("user info", 10000, () -> "Keeper".equals(UserInfoDB.getInstance().getUserInfo().getLastname()));
        assertEquals("trial", UserInfoDB.getInstance().getUserInfo().getPlan());

        // Built from the exact intent the main screen sent, the screen lists only the one pending
        // request.
        ManageUserActivity manage = Robolectric.buildActivity(ManageUserActivity.class, approval[0]).setup().get();
        ListView list = manage.findViewById(R.id.userList);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Sam", ((TextView) row.findViewById(R.id.userName)).getText().toString());
        // Choosing level 1 on the row sends the approval; the user_updated dialog appears once the
        // server answers.
        row.findViewById(R.id.level1).performClick();

        FarmFixture.awaitDialog(manage.getString(R.string.user_updated), 10000);
        // Sam's own auth post now returns OkUser, showing that the approval reached the server.
        JSONObject samSignIn = FarmFixture.farmPost("task=auth", sam);
        assertEquals("OkUser", samSignIn.getString("auth"));
        assertEquals("2", samSignIn.getString("user"));

        // Limited to some horses, Sam keeps the level chosen.
        row.findViewById(R.id.limitedHorse).performClick();
        // Limiting Sam to some horses starts HorseListSelectionActivity with user_type carrying
        // the level already chosen.
        assertEquals(User.LEVEL_1, next(manage, HorseListSelectionActivity.class).getIntExtra("user_type", 0));
    }

    @Test
    public void divisionsAreKeptAndAUserIsPutIntoOne() throws Exception {
        // Sam's request is approved on the server as the owner, using the first pending request's
        // userId, so the app later lists Sam as a member.
        FarmFixture.Account sam = FarmFixture.requestJoin(olive.farm, "Sam", "sam-pass");
        String samId = FarmFixture.farmPost("task=auth", olive).getJSONArray("requests").getJSONObject(0).getString("userId");
        FarmFixture.farmPost("task=changeAuth&auth=1&horseList=&approve=1&userId=" + samId, olive);

        // The config menu is built with no intent, which is enough to press its manage-divisions
        // entry.
        ConfigMenuActivity menu = Robolectric.buildActivity(ConfigMenuActivity.class).setup().get();
        menu.manageDivisionsPressed(null);
        ManageDivisionsActivity divisionsScreen = Robolectric.buildActivity(ManageDivisionsActivity.class,
                next(menu, ManageDivisionsActivity.class)).setup().get();
        RecyclerView recycler = divisionsScreen.findViewById(R.id.farm_divisions_recycler_view);
        // The screen's header shows the current farm code.
        assertEquals(olive.farm, ((TextView) divisionsScreen.findViewById(R.id.farm_division_text_view)).getText().toString());

        // Each addDivision waits until the local division count grows, so the second name is sent
        // only after the first is stored.
        addDivision(recycler, "North Barn");
        addDivision(recycler, "South Barn");
        // An empty name is refused by the server: the list stays as it was.
        addDivision(recycler, "");
        // Two names stored and one refused leave two divisions; the adapter has three items, the
        // two divisions plus the add row at the end.
        FarmFixture.await("two divisions", 10000, () -> UserDetails.getInstance().getFarmDivisions().size() == 2
                && recycler.getAdapter().getItemCount() == 3);

        // Rename the second and delete it.
        EditText second = holder(recycler, 1).itemView.findViewById(R.id.edit_division_edit_text);
        second.setText("Paddock");
        // The rename is sent by passing IME_ACTION_DONE to the field, as the keyboard's Done key
        // would.
        second.onEditorAction(EditorInfo.IME_ACTION_DONE);
        FarmFixture.await("renamed", 10000, () -> divisionNames().contains("Paddock"));
        // holder runs a fresh layout pass before finding row 1, so the delete button belongs to
        // the row as bound after the rename.
        holder(recycler, 1).itemView.findViewById(R.id.delete_division_btn).performClick();
        // Idling the main looper lets the delete confirmation appear before its message is read.
        ShadowLooper.idleMainLooper();
        assertEquals(divisionsScreen.getString(R.string.are_you_sure_delete_division_x, "Paddock"), FarmFixture.dialogMessage());
        FarmFixture.answer(DialogInterface.BUTTON_POSITIVE);
        // divisionNames reads [North Barn] only when that one division is all that is left
        // locally.
        FarmFixture.await("deleted", 10000, () -> divisionNames().equals("[North Barn]"));

        // The server's list is fetched with the owner's body to confirm that both the rename and
        // the delete reached it; North Barn's id is kept for the membership check below.
        JSONArray onServer = new JSONArray(FarmFixture.post("division.php?task=listDivisions", body(olive)));
        assertEquals(1, onServer.length());
        assertEquals("North Barn", onServer.getJSONObject(0).getString("name"));
        int northId = onServer.getJSONObject(0).getInt("id");

        // Put Sam into North Barn from the user list.
        menu.removeUserPressed(null);
        // removeUserPressed opens ManageUserActivity, where each member's divisions are set.
        ManageUserActivity users = Robolectric.buildActivity(ManageUserActivity.class, next(menu, ManageUserActivity.class))
                .setup().get();
        ListView list = users.findViewById(R.id.userList);
        // The member list loads asynchronously, and Sam is its only row.
        FarmFixture.await("users listed", 10000, () -> list.getAdapter().getCount() == 1);
        View samRow = list.getAdapter().getView(0, null, list);
        samRow.findViewById(R.id.user_farm_divisions_button).performClick();
        // The divisions dialog is the latest one shown; its RecyclerView needs a layout pass
        // before row 0 exists.
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView rows = dialog.findViewById(R.id.user_divisions_recycler_view);
        layout(rows);
        RecyclerView.ViewHolder north = rows.findViewHolderForAdapterPosition(0);
        assertEquals("North Barn", ((TextView) north.itemView.findViewById(R.id.user_division_item_header)).getText());
        north.itemView.performClick();
        // Each poll lays the list out again, so row 0 is rebound with Sam's updated membership
        // before its check mark is read.
        FarmFixture.await("Sam in North Barn", 10000, () -> {
            layout(rows);
            RecyclerView.ViewHolder h = rows.findViewHolderForAdapterPosition(0);
            return h != null && h.itemView.findViewById(R.id.user_division_check_image).getVisibility() == View.VISIBLE;
        });

        // allUserDivisions lists the members with their divisions; Sam's entry is found by name,
        // with the last match winning, and its first division must carry North Barn's id.
        JSONArray all = new JSONArray(FarmFixture.post("division.php?task=allUserDivisions", body(olive)));
        JSONObject samOnServer = null;
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("name").equals(sam.name)) {
                samOnServer = all.getJSONObject(i);
            }
        }
        assertEquals(northId, samOnServer.getJSONArray("divisions").getJSONObject(0).getInt("divisionID"));
    }

    @Test
    public void invitationBySmsLetsTheInviteeJoinAtTheChosenLevel() throws Exception {
        ConfigMenuActivity menu = Robolectric.buildActivity(ConfigMenuActivity.class).setup().get();
        menu.inviteUsersPressed(null);
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class, next(menu, InviteActivity.class))
                .setup().get();
        // The outbox is read before any send, so the checks below look only at what this test
        // added.
        String outboxBefore = FarmFixture.get("stubs/outbox");

        // A name under three characters is refused before anything is sent.
        ((EditText) invite.findViewById(R.id.invite_name)).setText("Ti");
        ((EditText) invite.findViewById(R.id.invite_phone_number)).setText("+1 (555) 010-0199");
        // The phone number stays filled in for the retry below; only the name changes.
        invite.findViewById(R.id.invite_send_button).performClick();
        assertEquals(invite.getString(R.string.name_three_chars_long), FarmFixture.dialogMessage());

        ((EditText) invite.findViewById(R.id.invite_name)).setText("Tess");
        ((android.widget.RadioButton) invite.findViewById(R.id.invite_level_2)).setChecked(true);
        // With level 2 picked, a valid send ends in the invite_sent_to dialog naming the invitee
        // and the farm.
        invite.findViewById(R.id.invite_send_button).performClick();
        String sent = invite.getString(R.string.invite_sent_to, "Tess", olive.farm);
        FarmFixture.awaitDialog(sent, 10000);

        // Only the tail after outboxBefore is searched. The number is sent with its spaces,
        // brackets and dashes removed, leaving only digits after the plus.
        String outbox = FarmFixture.get("stubs/outbox").substring(outboxBefore.length());
        assertTrue(outbox, outbox.contains("SMS to +15550100199"));
        // The invite link carries the name, the farm and a lowercase hex token; group 1 captures
        // the token.
        java.util.regex.Matcher link = java.util.regex.Pattern.compile("invite\\?name=Tess&farm=" + olive.farm
                + "&token=([0-9a-f]+)").matcher(outbox);
        assertTrue(outbox, link.find());
        // The invitee's account carries the password hashed by UserDetails.hashMac over password
        // and name.
        FarmFixture.Account tess = new FarmFixture.Account(olive.farm, "Tess", UserDetails.hashMac("tess-pass", "Tess"));
        // create=1 with the captured token signs Tess up on the farm; the reply must read OkUser.
        JSONObject joined = FarmFixture.farmPost("task=auth&create=1&inviteToken=" + link.group(1), tess);
        assertEquals("OkUser", joined.getString("auth"));
        assertEquals("3", joined.getString("user"));

        // Turned while the next invite is on its way: the invite goes, and the closed screen shows no alert.
        menu.inviteUsersPressed(null);
        // The controller is kept, not only the activity, so the screen can be turned while the
        // send is in flight.
        org.robolectric.android.controller.ActivityController<InviteActivity> again =
                Robolectric.buildActivity(InviteActivity.class, next(menu, InviteActivity.class)).setup();
        ((EditText) again.get().findViewById(R.id.invite_name)).setText("Ursula");
        ((EditText) again.get().findViewById(R.id.invite_phone_number)).setText("+1 (555) 010-0142");
        again.get().findViewById(R.id.invite_send_button).performClick();
        // The screen is rotated after the send is pressed, so the reply arrives after the activity
        // has been recreated.
        FarmFixture.turnToLandscape(again);
        // Waits for the second SMS to appear in the outbox. Any exception from the request is
        // rethrown as an AssertionError, which is unchecked, so the lambda itself throws nothing
        // checked.
        FarmFixture.await("second invite", 10000, () -> {
            try {
                return FarmFixture.get("stubs/outbox").contains("SMS to +15550100142");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Idling the main looper delivers any pending reply before the test checks that no alert
        // is showing.
        ShadowLooper.idleMainLooper();
        assertEquals("", FarmFixture.dialogMessage());
    }

    @Test
    public void aHorseAddedFromTheMenuIsPutIntoADivision() throws Exception {
        // The division is created on the server before MainActivity starts, so the fetch at
        // start-up brings it into UserDetails.
        FarmFixture.post("division.php?task=createDivision", body(olive) + "&division=Yearlings");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("NoSplash", true))
                .setup().get();
        FarmFixture.await("divisions fetched", 10000, () -> divisionNames().equals("[Yearlings]"));
        // Its id is kept to compare with the saved horse and with the server's copy.
        int yearlings = UserDetails.getInstance().getFarmDivisions().get(0).getDivisionId();

        main.setupPressed(null);
        ConfigMenuActivity menu = Robolectric.buildActivity(ConfigMenuActivity.class, next(main, ConfigMenuActivity.class))
                .setup().get();
        // addHorseManually opens EditHorseDetailsActivity for a new horse.
        menu.addHorseManually(null);
        com.melromex.equitrace.edit_horse.EditHorseDetailsActivity edit = Robolectric.buildActivity(
                com.melromex.equitrace.edit_horse.EditHorseDetailsActivity.class,
                next(menu, com.melromex.equitrace.edit_horse.EditHorseDetailsActivity.class)).setup().get();
        // A horse added by hand has no scanned chip: its chip goes in the second field.
        ((EditText) edit.findViewById(R.id.microchip2_input)).setText("985121045296938");
        ((EditText) edit.findViewById(R.id.horse_name_input)).setText("Sundance");
        android.widget.Button divisionButton = edit.findViewById(R.id.horse_division_button);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.division_linear_layout).getVisibility());
        divisionButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView rows = dialog.findViewById(R.id.user_divisions_recycler_view);
        layout(rows);
        // The dialog has two rows although the farm has one division, so Yearlings is at position
        // 1.
        assertEquals(2, rows.getAdapter().getItemCount());
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Done closes the dialog and puts the chosen division's name on the button.
        dialog.findViewById(R.id.user_divisions_done_button).performClick();
        assertEquals("Yearlings", divisionButton.getText().toString());

        // SaveContinue stores the horse; the await polls HorseDB until a horse with the chip in
        // either chip field exists.
        edit.findViewById(R.id.SaveContinue).performClick();
        FarmFixture.await("horse saved", 10000, () -> horseWithChip("985121045296938") != null);
        assertEquals("Sundance", horseWithChip("985121045296938").getName());
        assertEquals(yearlings, horseWithChip("985121045296938").getDivisionId());
        // Saving syncs the horse; a save within 2 s of the start's own sync is sent with the next one, when the
        // list is pulled down.
        FarmFixture.pullToRefresh(main);
        // The server's copy is fetched by microchip; its division field is a string, so the id is
        // compared through String.valueOf.
        String getHorse = body(olive) + "&task=getHorse&microchip=985121045296938";
        // Polls for up to 10 s, until the sync started by the pull-down has sent the horse.
        FarmFixture.await("horse synced", 10000, () -> {
            try {
                JSONObject reply = new JSONObject(FarmFixture.post("horse.php", getHorse));
                return reply.has("horse") && reply.getJSONObject("horse").getString("division").equals(String.valueOf(yearlings));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** The stored horse carrying this chip (a horse added by hand gets an id of its own, its chip second). */
    private static Horse horseWithChip(String chip) {
        // Checks both chip fields of each stored horse, returning the first match or null; callers
        // poll until the result is not null.
        for (Horse h : HorseDB.getInstance().getHorses().values()) {
            if (chip.equals(h.getMicrochip()) || chip.equals(h.getMicrochip2())) {
                return h;
            }
        }
        return null;
    }

    private static String body(FarmFixture.Account a) {
        // Owner form body with a fixed nonce, the account name, the farm and the password hash;
        // callers append the task and any other fields after an ampersand.
        return "nonce=12345678&name=" + a.name + "&farm=" + a.farm + "&password=" + a.passwordHash;
    }

    private static String divisionNames() {
        // Builds the names in list order as [A, B]. For example, North Barn then South Barn gives
        // [North Barn, South Barn], and no divisions give []. A length above 1 means a name
        // already follows the bracket, so a separator goes first.
        StringBuilder b = new StringBuilder("[");
        for (Division d : UserDetails.getInstance().getFarmDivisions()) {
            b.append(b.length() > 1 ? ", " : "").append(d.getDivisionName());
        }
        return b.append("]").toString();
    }

    /** Presses the list's "add division" row and enters the name, as a user does. */
    private static void addDivision(RecyclerView recycler, String name) {
        // The count is read before the click so the wait can tell when the new division has
        // arrived.
        int before = UserDetails.getInstance().getFarmDivisions().size();
        // The add row is the adapter's last item; with two divisions it sits at position 2.
        int footer = recycler.getAdapter().getItemCount() - 1;
        holder(recycler, footer).itemView.findViewById(R.id.add_division_button).performClick();
        // holder lays the list out again after the click, so the edit field is read from the
        // footer row as rebound.
        EditText edit = holder(recycler, footer).itemView.findViewById(R.id.edit_division_edit_text);
        edit.setText(name);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // For an empty name nothing is awaited, because the count is not expected to grow; the
        // caller's later await covers that case.
        FarmFixture.await("division list answered", 10000,
                () -> name.isEmpty() || UserDetails.getInstance().getFarmDivisions().size() > before);
    }

    private static RecyclerView.ViewHolder holder(RecyclerView recycler, int position) {
        layout(recycler);
        // Fails with the position when no holder is bound there, so a missing row is reported
        // instead of a null pointer.
        RecyclerView.ViewHolder h = recycler.findViewHolderForAdapterPosition(position);
        if (h == null) {
            throw new AssertionError("no row " + position);
        }
        return h;
    }

    private static void layout(RecyclerView recycler) {
        // Idling first lets adapter updates posted to the main looper take effect. A RecyclerView
        // creates view holders only during layout, so it is measured and laid out at a fixed 1080
        // by 1920 pixels; rows below that height would get no holder.
        ShadowLooper.idleMainLooper();
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
    }
}
