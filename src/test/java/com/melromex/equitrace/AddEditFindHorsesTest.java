/*
 * Robolectric tests drive the horse screens end to end against the farm that SignedInFarm signs
 * in, then check the results in the local HorseDB and in the server's tables. Each test seeds
 * horses straight into HorseDB through addHorse or the edit form. It then builds activities,
 * clicks their views and follows the intent each screen starts to build the next one. Dialog text
 * is read back through ShadowAlertDialog via latestMessage. Server syncs are awaited with
 * SignedInFarm.until, and the list's background sorting is awaited with settle.
 */
package com.melromex.equitrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.edit_horse.EditHorseDetailsActivity;
import com.melromex.equitrace.horse_list.HorseListActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Horses added by hand and for a scanned chip (EditHorseDetailsActivity), shown and edited
 * (HorseDetailsActivity), listed in four orders with a filter and exported (HorseListActivity), found by name, dam
 * and date (FindHorseActivity, MatchingHorsesActivity), and given to a limited user (HorseListSelectionActivity).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class AddEditFindHorsesTest {
    /**
     * Replaced before every test; its app context, farm id and server tables are used by the tests
     * and by addHorse.
     */
    private SignedInFarm farm;

    @Before
    public void signedIn() throws Exception {
        farm = SignedInFarm.start("Horse");
        // What the sign-in stores from the server's answer: this farm's plan allows 10 horses.
        PreferenceManager.getDefaultSharedPreferences(farm.app).edit().putLong(farm.farm + "_maxHorses", 10).commit();
        // Clears recorded dialogs, so latestMessage only sees dialogs that the test body raises.
        ShadowAlertDialog.reset();
    }

    @Test
    public void horsesAddedByHandAndForAScannedChipAreShownEditedAndSynced() throws Exception {
        ConfigMenuActivity menu = Robolectric.buildActivity(ConfigMenuActivity.class).setup().get();
        // Calls the menu's click handler directly with no view; the activity it asks for is not
        // launched but read back from the shadow.
        menu.addHorseManually(null);
        Intent byHand = shadowOf(menu).getNextStartedActivity();

        // Same form as a scan opens, but with no microchip extra, so the horse's microchip has to
        // come from its details.
        EditHorseDetailsActivity form = open(byHand);
        fill(form, "Bluebell", "12345", "Galileo", "Rosa", R.id.radio_filly);
        pickDate(form.findViewById(R.id.year_of_birth_input), 2015, 2, 8);
        form.findViewById(R.id.SaveContinue).performClick();
        // The first save is refused because the second chip "12345" has 5 digits, not 15.
        assertEquals(form.getString(R.string.microchip_must_be_15_digits_in_length), latestMessage());
        ((EditText) form.findViewById(R.id.microchip2_input)).setText("985121045296938");
        form.findViewById(R.id.SaveContinue).performClick();
        confirmDetailsUpdated(form);
        Horse bluebell = HorseDB.getInstance().getHorse("985121045296938");
        assertEquals("Bluebell", bluebell.getName());
        assertEquals(2015, bluebell.getYear());
        // DatePicker months count from zero, so month 2 picked on the spinner is stored as 3
        // (March).
        assertEquals(3, bluebell.getMonth());
        // A horse added by hand is kept under a microchip made from its details.
        assertTrue(bluebell.getMicrochip().startsWith("0"));
        // The horse goes up to the server under its own microchip, not under its second chip.
        SignedInFarm.until(() -> farm.serverTable("horses").has(bluebell.getMicrochip()));
        assertEquals("985121045296938", farm.serverTable("horses").getJSONObject(bluebell.getMicrochip()).getString("microchip2"));

        Thread.sleep(2000); // HorseDB syncs at most once every 2 s
        // Extras shaped like a chip read: the chip number plus a temperature of 0.0.
        EditHorseDetailsActivity scanned = open(new Intent(farm.app, EditHorseDetailsActivity.class)
                .putExtra("microchip", "985000000000123").putExtra("temperature", 0.0));
        // The second chip is left empty, so the 15-digit check does not apply here.
        fill(scanned, "Zeus", "", "Dubawi", "Bella", R.id.radio_stallion);
        scanned.findViewById(R.id.SaveContinue).performClick();
        confirmDetailsUpdated(scanned);
        // A horse saved for a scanned chip is kept under that chip itself.
        assertEquals("Zeus", HorseDB.getInstance().getHorse("985000000000123").getName());

        // Shown from the horse list, then edited from its details.
        HorseListActivity list = Robolectric.buildActivity(HorseListActivity.class).setup().get();
        RecyclerView rows = rowsOf(list);
        // The first row is expected to be Bluebell, as the details screen's name then shows.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent showIntent = shadowOf(list).getNextStartedActivity();
        HorseDetailsActivity details = Robolectric.buildActivity(HorseDetailsActivity.class, showIntent).setup().get();
        assertEquals("Bluebell", ((TextView) details.findViewById(R.id.HorseName)).getText().toString());
        // The Setup button starts the edit form for the horse shown, with its saved details
        // already in the fields.
        details.findViewById(R.id.Setup).performClick();
        Intent editIntent = shadowOf(details).getNextStartedActivity();
        EditHorseDetailsActivity edit = open(editIntent);
        assertEquals("Rosa", ((EditText) edit.findViewById(R.id.dam_input)).getText().toString());
        ((EditText) edit.findViewById(R.id.dam_input)).setText("Rose of Tralee");
        // Waits past the 2 s sync limit again, so that this edit gets its own sync.
        Thread.sleep(2000);
        edit.findViewById(R.id.SaveContinue).performClick();
        confirmDetailsUpdated(edit);
        // The result code tells the screen that opened the form that the horse changed.
        assertEquals(EditHorseDetailsActivity.HORSE_UPDATED, shadowOf(edit).getResultCode());
        // HorseDB finds the hand-added horse by its second chip, because its own microchip is made
        // from its details.
        assertEquals("Rose of Tralee", HorseDB.getInstance().getHorse("985121045296938").getDam());
        SignedInFarm.until(() -> "Rose of Tralee".equals(
                farm.serverTable("horses").optJSONObject(bluebell.getMicrochip()).optString("dam")));
    }

    @Test
    public void theFormRefusesAChipStartingWithZeroAClearedChipAndADuplicateName() throws Exception {
        // Seeds two horses; Comet already carries a second chip.
        addHorse("985000000000001", "", "Bluebell", "Rosa", 2015, 3, 8);
        addHorse("985000000000002", "985000000000003", "Comet", "Alma", 2012, 5, 9);

        EditHorseDetailsActivity form = open(new Intent(farm.app, EditHorseDetailsActivity.class));
        // A second chip that begins with 0 is refused even though it has 15 digits.
        fill(form, "Apollo", "085000000000009", "", "", R.id.radio_gelding);
        form.findViewById(R.id.SaveContinue).performClick();
        assertEquals(form.getString(R.string.microchip_must_not_begin_with_zero), latestMessage());

        fill(form, "bluebell", "", "", "", R.id.radio_gelding);
        form.findViewById(R.id.SaveContinue).performClick();
        // The name check ignores case: "bluebell" clashes with the saved "Bluebell", and nothing
        // new is stored.
        assertEquals("There is already a horse named bluebell.", latestMessage());
        assertEquals(2, HorseDB.getInstance().getHorsesSortedByName().size());

        // Opening the form with an existing chip loads that horse, second chip included.
        EditHorseDetailsActivity edit = open(new Intent(farm.app, EditHorseDetailsActivity.class)
                .putExtra("microchip", "985000000000002"));
        assertEquals("985000000000003", ((EditText) edit.findViewById(R.id.microchip2_input)).getText().toString());
        ((EditText) edit.findViewById(R.id.microchip2_input)).setText("");
        edit.findViewById(R.id.SaveContinue).performClick();
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(edit.getString(R.string.microchip_may_not_be_deleted_contact_support), String.valueOf(shadowOf(refused).getMessage()));
        // Dismissing the refusal keeps the old second chip both in the field and in HorseDB.
        refused.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("985000000000003", ((EditText) edit.findViewById(R.id.microchip2_input)).getText().toString());
        assertEquals("985000000000003", HorseDB.getInstance().getHorse("985000000000002").getMicrochip2());
    }

    /**
     * After Comet gets a second chip, the horse must still count once in the duplicate-name check
     * and in the list.
     */
    @Test
    public void aHorseGivenASecondChipIsListedOnceAfterItsNameIsChecked() throws Exception {
        addHorse("985000000000002", "", "Comet", "Alma", 2012, 5, 9);
        EditHorseDetailsActivity edit = open(new Intent(farm.app, EditHorseDetailsActivity.class)
                .putExtra("microchip", "985000000000002"));
        ((EditText) edit.findViewById(R.id.microchip2_input)).setText("985000000000003");
        edit.findViewById(R.id.SaveContinue).performClick();
        confirmDetailsUpdated(edit);

        EditHorseDetailsActivity form = open(new Intent(farm.app, EditHorseDetailsActivity.class));
        fill(form, "comet", "", "", "", R.id.radio_gelding);
        form.findViewById(R.id.SaveContinue).performClick();
        assertEquals("There is already a horse named comet.", latestMessage());
        HorseListActivity list = Robolectric.buildActivity(HorseListActivity.class).setup().get();
        // One row, not one per chip.
        assertEquals(1, rowsOf(list).getAdapter().getItemCount());
    }

    @Test
    public void theListShowsFourOrdersFiltersByNameAndExportsCsvAndPdf() throws Exception {
        addHorse("985000000000001", "", "Bluebell", "Rosa", 2015, 3, 8);
        addHorse("985000000000002", "", "Zeus", "Bella", 2012, 5, 9);
        addHorse("985000000000003", "", "Apollo", "Alma", 2019, 1, 2);
        HorseDrugDB locations = HorseDrugDB.getInstance();
        // The first argument is shown after the barn, as "Barn B, 2" in the printed table and the
        // CSV.
        locations.addLocationForHorse("2", "Barn B", "", "985000000000001", SignedInFarm.USER, farm.farm);
        locations.addLocationForHorse("1", "Barn A", "", "985000000000002", SignedInFarm.USER, farm.farm);

        HorseListActivity list = Robolectric.buildActivity(HorseListActivity.class).setup().get();
        RecyclerView rows = rowsOf(list);
        assertEquals(3, rows.getAdapter().getItemCount());
        // The first order is by name, A to Z.
        assertEquals(List.of("Apollo", "Bluebell", "Zeus"), shownOrder(list, R.id.first_group_by));
        // Horses with a stall first, by barn then stall; the rest after.
        assertEquals(List.of("Zeus", "Bluebell", "Apollo"), shownOrder(list, R.id.second_group_by));
        // Expected as Apollo, Zeus, Bluebell; with these seeds that is also the order of their
        // dams, Alma, Bella, Rosa.
        assertEquals(List.of("Apollo", "Zeus", "Bluebell"), shownOrder(list, R.id.third_group_by));
        // Opening a horse puts it first among the recent ones.
        list.findViewById(R.id.first_group_by).performClick();
        settle();
        // In name order, position 2 is Zeus.
        rows.findViewHolderForAdapterPosition(2).itemView.performClick();
        settle();
        assertEquals("Zeus", shownOrder(list, R.id.fourth_group_by).get(0));

        list.findViewById(R.id.first_group_by).performClick();
        ((EditText) list.findViewById(R.id.search_all_horses_edit_text)).setText("BLUE");
        settle();
        assertEquals(1, rows.getAdapter().getItemCount());

        // What "Direct print" prints: the horses shown, as a table.
        assertTrue(list.getPageAsHtml().contains("<TR><TD>985000000000001</TD><TD>Barn B, 2</TD><TD>Bluebell</TD>"));
        assertTrue(!list.getPageAsHtml().contains("Zeus"));

        // The CSV share writes HorseList.csv to the cache dir and starts a chooser. The file holds
        // a header and only the filtered horse. Every field is quoted, so the comma in "Barn B, 2"
        // stays inside its field, and the sex "F" is written as "Mare".
        clickShareButton(list, list.getString(R.string.share_csv));
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        List<String> csv = Files.readAllLines(new File(list.getCacheDir(), "HorseList.csv").toPath());
        assertEquals(List.of("Microchip,Location,Name,Sire,Dam,Sex,Colour,Year",
                "\"985000000000001\",\"Barn B, 2\",\"Bluebell\",\"Galileo\",\"Rosa\",\"Mare\",\"Bay\",\"2015\""), csv);

        clickShareButton(list, list.getString(R.string.share_pdf));
        // The PDF chooser is not started at once, so it is polled for until it appears.
        SignedInFarm.until(() -> {
            Intent next = shadowOf(list).peekNextStartedActivity();
            return next != null && Intent.ACTION_CHOOSER.equals(next.getAction());
        });
        // The chooser wraps the real share intent in EXTRA_INTENT.
        Intent pdf = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", pdf.getType());
        // Either place counts, as long as a non-empty PDF was written.
        assertTrue(new File(list.getCacheDir(), "HorseList.pdf").length() > 0
                || new File(list.getFilesDir(), "HorseList.pdf").length() > 0);

        // The SMS share sends the PDF as a PDF that the messaging app may read.
        ComponentName messages = new ComponentName("com.example.messages", "com.example.messages.Send");
        // Registers a fake messaging app that accepts ACTION_SEND of any type, so the SMS share
        // has an app to go to.
        IntentFilter anyFile = new IntentFilter(Intent.ACTION_SEND);
        anyFile.addCategory(Intent.CATEGORY_DEFAULT);
        anyFile.addDataType("*/*");
        shadowOf(list.getPackageManager()).addActivityIfNotPresent(messages);
        shadowOf(list.getPackageManager()).addIntentFilterForActivity(messages, anyFile);
        // Drops the intents the earlier shares started, so the next one read is the SMS share.
        shadowOf(list).clearNextStartedActivities();
        clickShareButton(list, list.getString(R.string.sms));
        SignedInFarm.until(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent sms = shadowOf(list).getNextStartedActivity();
        assertEquals("application/pdf", sms.getType());
        // On failure the assertion message shows the flags that were set.
        assertTrue(sms.getFlags() + "", (sms.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void horsesAreFoundByNameDamAndDateOfBirth() throws Exception {
        addHorse("985000000000001", "", "Bluebell", "Rosa", 2015, 3, 8);
        // Isabel and Bluebell both contain "bel"; Isabel and Zeus share the dam Alma.
        addHorse("985000000000002", "", "Isabel", "Alma", 2015, 3, 4);
        addHorse("985000000000003", "", "Zeus", "Alma", 2012, 5, 9);

        HorseListActivity list = Robolectric.buildActivity(HorseListActivity.class).setup().get();
        list.findViewById(R.id.advanced_search_button).performClick();
        Intent findIntent = shadowOf(list).getNextStartedActivity();

        FindHorseActivity find = Robolectric.buildActivity(FindHorseActivity.class, findIntent).setup().get();
        ((EditText) find.findViewById(R.id.horse_name_input)).setText("zeus");
        // A search that finds exactly one horse opens its details at once instead of a list of
        // matches.
        find.searchClicked(null);
        Intent exact = shadowOf(find).getNextStartedActivity();
        assertEquals(HorseDetailsActivity.class.getName(), exact.getComponent().getClassName());
        assertEquals("985000000000003", exact.getStringExtra("microchip"));

        // Name search matches part of the name and ignores case.
        assertEquals(List.of("985000000000001", "985000000000002"), found(field(R.id.horse_name_input, "bel")));
        assertEquals(List.of("985000000000002", "985000000000003"), found(field(R.id.dam_input, "alma")));
        // Each search builds a fresh screen from the same intent, so no earlier field carries
        // over.
        FindHorseActivity byDate = Robolectric.buildActivity(FindHorseActivity.class, findIntent).setup().get();
        // Month 2 counts from zero, so this is 4 March 2015: Isabel only, since Bluebell was born
        // on 8 March.
        pickDate(byDate.findViewById(R.id.year_of_birth_input), 2015, 2, 4);
        Intent matches = search(byDate);
        assertEquals(List.of("985000000000002"), matches.getSerializableExtra("horseList"));

        // The list of matches is built from the intent the search started.
        MatchingHorsesActivity shown = Robolectric.buildActivity(MatchingHorsesActivity.class, matches).setup().get();
        RecyclerView rows = shown.findViewById(R.id.elements_recycler_view);
        assertEquals(1, rows.getAdapter().getItemCount());
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("985000000000002", shadowOf(shown).getNextStartedActivity().getStringExtra("microchip"));

        // Searches are of horses on the property unless another state is picked.
        HorseDB.getInstance().addToLocalDB(new Horse("985000000000004", "", "", "Isadora", "", 2010, 1, 1, "Bay", "F",
                "Galileo", "Alma", "TB", 2, 0, false, farm.farm, "", "", 0, 0));
        // Isadora's dam is also Alma, yet with "sold" picked she alone is found, and Isabel and
        // Zeus are not.
        FindHorseActivity sold = Robolectric.buildActivity(FindHorseActivity.class, findIntent).setup().get();
        ((EditText) sold.findViewById(R.id.dam_input)).setText("alma");
        ((RadioButton) sold.findViewById(R.id.select_sold)).setChecked(true);
        assertEquals(List.of("985000000000004"), found(search(sold)));

        FindHorseActivity none = Robolectric.buildActivity(FindHorseActivity.class, findIntent).setup().get();
        ((EditText) none.findViewById(R.id.dam_input)).setText("Nobody");
        none.searchClicked(null);
        // When no horse matches, a dialog is shown and no screen is started.
        assertEquals("No matching horses found", latestMessage());
    }

    @Test
    public void aLimitedUserIsGivenTheHorsesPicked() throws Exception {
        addHorse("985000000000001", "", "Bluebell", "Rosa", 2015, 3, 8);
        addHorse("985000000000002", "", "Zeus", "Bella", 2012, 5, 9);
        // A groom asks to join the farm; the owner's next sign-in lists the request.
        SignedInFarm.post("farm.php", "nonce=12345679&name=Groom&farm=" + farm.farm
                + "&password=groomhash&device=groomphone&create=1&task=requestAddUser");
        // The owner's login answer carries the pending request, from which the groom's userId is
        // taken.
        JSONObject signIn = new JSONObject(SignedInFarm.post("farm.php", "nonce=12345680&name=" + SignedInFarm.USER
                + "&farm=" + farm.farm + "&password=" + UserDetails.getInstance().getPasswordHash()
                + "&device=test&create=0&task=login"));
        String groomId = signIn.getJSONArray("requests").getJSONObject(0).getString("userId");

        // Approve the groom as user type 3, starting with no horses; the server check below
        // expects that same type.
        Intent intent = new Intent(farm.app, HorseListSelectionActivity.class)
                .putExtra("userId", groomId).putExtra("approve", true).putExtra("horses", "")
                .putExtra("user_name", "Groom").putExtra("user_type", 3);
        HorseListSelectionActivity picker = Robolectric.buildActivity(HorseListSelectionActivity.class, intent).setup().get();
        // Opens the page for choosing horses; idling the looper lets the fragment change finish.
        picker.addHorses();
        ShadowLooper.idleMainLooper();
        View choices = fragmentView(picker, HorseChoiceFragment.class);
        // Marks only Zeus, then ends the choosing, which moves to the confirm page.
        rowNamed(choices.findViewById(R.id.horseList), "Zeus").findViewById(R.id.addHorse).performClick();
        choices.findViewById(R.id.add_horse_done).performClick();
        ShadowLooper.idleMainLooper();
        View confirm = fragmentView(picker, HorseSelectionConfirmFragment.class);
        ListView picked = confirm.findViewById(R.id.horseList);
        assertEquals(1, picked.getAdapter().getCount());
        // Confirms the pick, which is sent to the server.
        confirm.findViewById(R.id.confirm_vaccines).performClick();

        SignedInFarm.until(() -> "User updated".equals(latestMessage()));
        JSONObject groom = farm.serverUser("Groom");
        assertEquals("approved", groom.getString("status"));
        assertEquals(3, groom.getInt("type"));
        // The server keeps the groom's horses as a list of chips; here only Zeus's chip.
        assertEquals("985000000000002", groom.getString("horseList"));
    }

    // ---- helpers -------------------------------------------------------------------------------

    private void addHorse(String chip, String chip2, String name, String dam, int year, int month, int day) {
        // The horse databases may not be open yet in a test that has built no screen, so they are
        // opened first.
        if (HorseDB.getInstance() == null) {
            farm.databasesReady();
        }
        // Seeded horses all share sire Galileo, colour Bay and sex "F", which the CSV shows as
        // Galileo, Bay and Mare.
        HorseDB.getInstance().addToLocalDB(new Horse(chip, chip2, "", name, "", year, month, day, "Bay", "F",
                "Galileo", dam, "TB", 0, 0, false, farm.farm, "", "", 0, 0));
    }

    /**
     * Builds the edit form and takes it through setup, so its fields are filled from the intent.
     */
    private static EditHorseDetailsActivity open(Intent intent) {
        return Robolectric.buildActivity(EditHorseDetailsActivity.class, intent).setup().get();
    }

    /**
     * Sets all four text fields and the sex radio each time, so a later call overwrites what an
     * earlier call typed.
     */
    private static void fill(Activity form, String name, String chip2, String sire, String dam, int sex) {
        ((EditText) form.findViewById(R.id.horse_name_input)).setText(name);
        ((EditText) form.findViewById(R.id.microchip2_input)).setText(chip2);
        ((EditText) form.findViewById(R.id.sire_input)).setText(sire);
        ((EditText) form.findViewById(R.id.dam_input)).setText(dam);
        ((RadioButton) form.findViewById(sex)).setChecked(true);
    }

    /** The spinner date picker the field opens: the date is turned and OK pressed. */
    private static void pickDate(View field, int year, int month, int day) {
        field.performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The picker sits somewhere inside the dialog's view tree, so it is searched for by type.
        DatePicker spinners = findDatePicker((ViewGroup) picker.getWindow().getDecorView());
        spinners.updateDate(year, month, day);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work that OK posts, so the field shows the date before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Searches depth-first and returns the first DatePicker found, or null if the tree has none.
     */
    private static DatePicker findDatePicker(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof DatePicker) {
                return (DatePicker) child;
            }
            if (child instanceof ViewGroup) {
                DatePicker found = findDatePicker((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for the sync's "Details updated" and presses OK, which closes the form. */
    private static void confirmDetailsUpdated(Activity form) throws InterruptedException {
        SignedInFarm.until(() -> "Details updated".equals(latestMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Pressing OK must end the form.
        assertTrue(form.isFinishing());
        // Clears the dialog, so a later wait on "Details updated" cannot pass on this one.
        ShadowAlertDialog.reset();
    }

    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives "" when no dialog has been shown, so waits that compare the text just keep
        // polling.
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static RecyclerView rowsOf(Activity activity) throws InterruptedException {
        RecyclerView rows = activity.findViewById(R.id.elements_recycler_view);
        // Rows come in after a background load, so this waits for at least one row before going
        // on.
        SignedInFarm.until(() -> rows.getAdapter().getItemCount() > 0);
        settle();
        return rows;
    }

    /** Lets the list's background sorting finish and its rows be laid out. */
    private static void settle() throws InterruptedException {
        // Six rounds of a 50 ms sleep plus 20 ms of main-looper time, so results posted from
        // another thread get run and laid out.
        for (int i = 0; i < 6; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    private static List<String> shownOrder(HorseListActivity list, int orderButton) throws InterruptedException {
        list.findViewById(orderButton).performClick();
        settle();
        List<String> names = new ArrayList<>();
        // Names are read from the export list, and the row count must match it, so what is shown
        // and what is exported agree.
        for (Horse horse : list.getHorsesToExport()) {
            names.add(horse.getName());
        }
        RecyclerView rows = list.findViewById(R.id.elements_recycler_view);
        assertEquals(names.size(), rows.getAdapter().getItemCount());
        return names;
    }

    private static void clickShareButton(HorseListActivity list, String title) {
        // The print button opens a popup that lists its share buttons in one layout; the button is
        // picked by its text.
        list.findViewById(R.id.print_button).performClick();
        androidx.appcompat.app.AlertDialog popup = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        LinearLayout buttons = popup.findViewById(R.id.multiButtonLayout);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button button = (Button) buttons.getChildAt(i);
            if (button.getText().toString().equals(title)) {
                button.performClick();
                return;
            }
        }
        // Fails the test when no button has that title.
        throw new AssertionError("no button " + title);
    }

    private Intent field(int id, String text) {
        // Each call builds a fresh search screen and fills in one field only.
        FindHorseActivity find = Robolectric.buildActivity(FindHorseActivity.class).setup().get();
        ((EditText) find.findViewById(id)).setText(text);
        return search(find);
    }

    private static Intent search(FindHorseActivity find) {
        find.searchClicked(null);
        Intent matches = shadowOf(find).getNextStartedActivity();
        // The search must lead to the list of matches, not to a single horse's details.
        assertEquals(MatchingHorsesActivity.class.getName(), matches.getComponent().getClassName());
        return matches;
    }

    @SuppressWarnings("unchecked")
    private static List<String> found(Intent matches) {
        // The extra is stored as a Serializable, so the cast to a list is unchecked.
        return (List<String>) matches.getSerializableExtra("horseList");
    }

    private static View fragmentView(HorseListSelectionActivity activity, Class<?> page) {
        // Returns the view of the first fragment of the asked class among those the activity
        // holds.
        for (androidx.fragment.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page " + page.getSimpleName());
    }

    private static View rowNamed(ListView list, String name) {
        assertNotNull(list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is made from the adapter itself, so finding it does not depend on which
            // rows the ListView has laid out.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.horseName)).getText().toString().equals(name)) {
                return row;
            }
        }
        // Fails the test when no row shows that name.
        throw new AssertionError("no row " + name);
    }
}
