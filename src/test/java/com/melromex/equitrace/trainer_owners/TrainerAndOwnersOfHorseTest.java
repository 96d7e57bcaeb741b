package com.melromex.equitrace.trainer_owners;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melromex.equitrace.HorseDetailsActivity;
import com.melromex.equitrace.HorseOwnerOnDevice;
import com.melromex.equitrace.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The trainer and owners of a horse, entered on the horse's trainer/owner screen, are stored
 * in TrainerOwnersDB and shown on the horse's screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainerAndOwnersOfHorseTest {

    /**
     * The horse under test. The second horse added in setUp must end with no trainer.
     */
    private static final String CHIP = "985121045296938";

    @Before
    public void setUp() throws Exception {
        // Signs in with the given code and adds two horses. Each test then starts from the details
        // screen of the first horse.
        HorseOwnerOnDevice owner = HorseOwnerOnDevice.signedIn("TO");
        owner.addHorse(CHIP, "Bluebell", "Bella", 2015);
        owner.addHorse("985121045296939", "Juniper", "Maple", 2018);
    }

    @Test
    public void trainerAndTwoOwnersAreLinkedToTheHorseAndShownOnItsScreen() {
        ActivityController<HorseDetailsActivity> details = HorseOwnerOnDevice.horseScreen(CHIP);
        details.get().findViewById(R.id.ownership_layout).performClick();
        // The tap on the ownership row starts the trainer/owner screen. follow starts that screen
        // so it can be driven.
        Activity screen = HorseOwnerOnDevice.follow(details.get(), TrainerOwnerActivity.class).get();

        View trainer = card(screen, R.id.trainer_fragment);
        assertEquals(screen.getString(R.string.trainer), ((TextView) trainer.findViewById(R.id.title)).getText().toString());
        type(trainer, R.id.name, "Pat Quinn");
        type(trainer, R.id.phone, "555-0101");
        View first = card(screen, R.id.owner0_fragment);
        type(first, R.id.name, "Ann Lee");
        type(first, R.id.percentage_owned, "60");
        View second = card(screen, R.id.owner1_fragment);
        type(second, R.id.name, "Bo Kim");
        type(second, R.id.percentage_owned, "150");
        // 150 is rejected with the percentage validation toast. The 40 typed next is the value
        // that is stored.
        assertEquals(screen.getString(R.string.percentage_value_validation), ShadowToast.getTextOfLatestToast());
        type(second, R.id.percentage_owned, "40");
        // A card left without a name is not stored.
        type(card(screen, R.id.owner2_fragment), R.id.phone, "555-0199");
        // Moves focus back to the second card, so the third card loses focus too.
        second.findViewById(R.id.phone).requestFocus();

        TrainerOwnersDB db = TrainerOwnersDB.getInstance();
        TrainerOwner storedTrainer = db.getTrainerForHorse(CHIP);
        assertEquals("Pat Quinn", storedTrainer.getName());
        assertEquals("555-0101", storedTrainer.getPhone());
        List<TrainerOwner> owners = db.getOwnersForHorse(CHIP);
        // Exactly two owners, in card order. The phone-only card added none.
        assertEquals(2, owners.size());
        assertEquals("Ann Lee", owners.get(0).getName());
        assertEquals(60.0, owners.get(0).getPercentageOwned(), 0.001);
        assertEquals("Bo Kim", owners.get(1).getName());
        assertEquals(40.0, owners.get(1).getPercentageOwned(), 0.001);
        assertNull(db.getTrainerForHorse("985121045296939"));

        // Back on the horse's screen.
        shadowOf(details.get()).receiveResult(shadowOf(details.get()).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertEquals("Pat Quinn", ((TextView) details.get().findViewById(R.id.trainer)).getText().toString());
        assertEquals("Ann Lee / Bo Kim", ((TextView) details.get().findViewById(R.id.owners)).getText().toString());

        // Opening the horse again shows them too.
        HorseDetailsActivity reopened = HorseOwnerOnDevice.horseScreen(CHIP).get();
        assertEquals("Pat Quinn", ((TextView) reopened.findViewById(R.id.trainer)).getText().toString());
        assertEquals("Ann Lee / Bo Kim", ((TextView) reopened.findViewById(R.id.owners)).getText().toString());
    }

    @Test
    public void aContactPickedForTheTrainerFillsItsNameAndPhone() {
        // Grants the contacts permission and registers the Contacts provider before any screen
        // starts, so the pick result can be resolved.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        ActivityController<HorseDetailsActivity> details = HorseOwnerOnDevice.horseScreen(CHIP);
        details.get().findViewById(R.id.ownership_layout).performClick();
        Activity screen = HorseOwnerOnDevice.follow(details.get(), TrainerOwnerActivity.class).get();

        View trainer = card(screen, R.id.trainer_fragment);
        trainer.findViewById(R.id.choose_from_contacts).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Answers the contact pick with contact 7's Uri, the only id the provider returns rows
        // for.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        ShadowLooper.idleMainLooper();

        assertEquals("555-0123", ((TextView) trainer.findViewById(R.id.phone)).getText().toString());
        assertEquals("Pat Quinn", ((TextView) trainer.findViewById(R.id.name)).getText().toString());
        // The picked phone is already stored for the trainer, with no extra typing or focus
        // change.
        assertEquals("555-0123", TrainerOwnersDB.getInstance().getTrainerForHorse(CHIP).getPhone());
    }

    /** Contact 7's data rows, its name row first; the phones table holds its phone rows alone. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor rows = new MatrixCursor(new String[]{ContactsContract.Data.CONTACT_ID,
                    ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1, ContactsContract.Data.DISPLAY_NAME});
            if (!"7".equals(args[0])) {
                return rows;
            }
            if (!uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                rows.addRow(new Object[]{7, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Pat Quinn", "Pat Quinn"});
            }
            rows.addRow(new Object[]{7, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "555-0123", "Pat Quinn"});
            return rows;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Returns the card's container view. Fields are looked up inside it, so cards sharing field
     * ids stay apart.
     */
    private static View card(Activity screen, int container) {
        return screen.findViewById(container);
    }

    /** Types into a field of a card and moves on, which stores the card. */
    private static void type(View card, int field, String text) {
        EditText edit = card.findViewById(field);
        edit.requestFocus();
        edit.setText(text);
        // Moves focus to another field of the same card, address_line_1 after a phone and the
        // phone otherwise, so the edited field loses focus and the card is stored. The looper is
        // then idled so the store has run before any assertion.
        card.findViewById(field == R.id.phone ? R.id.address_line_1 : R.id.phone).requestFocus();
        ShadowLooper.idleMainLooper();
    }
}
