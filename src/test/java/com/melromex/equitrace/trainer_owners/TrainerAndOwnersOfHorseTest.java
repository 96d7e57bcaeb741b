package com.melromex.equitrace.trainer_owners;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melromex.equitrace.HorseDetailsActivity;
import com.melromex.equitrace.HorseOwnerOnDevice;
import com.melromex.equitrace.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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

    private static final String CHIP = "985121045296938";

    @Before
    public void setUp() throws Exception {
        HorseOwnerOnDevice owner = HorseOwnerOnDevice.signedIn("TO");
        owner.addHorse(CHIP, "Bluebell", "Bella", 2015);
        owner.addHorse("985121045296939", "Juniper", "Maple", 2018);
    }

    @Test
    public void trainerAndTwoOwnersAreLinkedToTheHorseAndShownOnItsScreen() {
        ActivityController<HorseDetailsActivity> details = HorseOwnerOnDevice.horseScreen(CHIP);
        details.get().findViewById(R.id.ownership_layout).performClick();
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
        assertEquals(screen.getString(R.string.percentage_value_validation), ShadowToast.getTextOfLatestToast());
        type(second, R.id.percentage_owned, "40");
        // A card left without a name is not stored.
        type(card(screen, R.id.owner2_fragment), R.id.phone, "555-0199");
        second.findViewById(R.id.phone).requestFocus();

        TrainerOwnersDB db = TrainerOwnersDB.getInstance();
        TrainerOwner storedTrainer = db.getTrainerForHorse(CHIP);
        assertEquals("Pat Quinn", storedTrainer.getName());
        assertEquals("555-0101", storedTrainer.getPhone());
        List<TrainerOwner> owners = db.getOwnersForHorse(CHIP);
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

    private static View card(Activity screen, int container) {
        return screen.findViewById(container);
    }

    /** Types into a field of a card and moves on, which stores the card. */
    private static void type(View card, int field, String text) {
        EditText edit = card.findViewById(field);
        edit.requestFocus();
        edit.setText(text);
        card.findViewById(field == R.id.phone ? R.id.address_line_1 : R.id.phone).requestFocus();
        ShadowLooper.idleMainLooper();
    }
}
