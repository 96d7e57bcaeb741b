/*
 * Scans chips the farm does not hold and answers the registry dialogs MainActivity then shows,
 * each picked out by its message string. It then checks what lands in HorseDB and in the
 * HORSE_DETAILS fragment. The Robolectric locale qualifier selects Svensk Travsport or the
 * Australian studbook, and the default locale gets the Jockey Club and HISA prompt. With saved
 * USTA credentials, no prompt is answered before the horse appears. Failed lookups must leave the
 * chip absent from HorseDB.
 */
package com.melromex.equitrace;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.melromex.scannersdk.SureSense;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static com.melromex.equitrace.HorseOwnerOnDevice.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A scanned chip the farm does not know is looked up in the registry the device's country
 * (or a USTA login) points at: Jockey Club then HISA by name (US), Svensk Travsport (SE), the
 * Australian studbook (AU) or USTA over OAuth2. What comes back is kept as the farm's horse.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistryLookupOfScannedHorseTest {

    private HorseOwnerOnDevice owner;
    /**
     * Set by each test when it starts the main screen. Every helper reads dialogs and fragments
     * through it, so the helpers only work after startMain.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // A fresh signed-in owner for each test. The main screen is started later, so USTA
        // credentials can be saved before it runs.
        owner = HorseOwnerOnDevice.signedIn("REG");
    }

    @Test
    public void unknownChipIsLookedUpWithTheJockeyClubAndHisaAndKept() throws Exception {
        main = owner.startMain();
        scan("985112003400101");
        answer(dialogSaying(R.string.scanned_unknown_horse_retrieve_jockey_club_and_hisa), R.string.scanned_unknown_horse_retrieve_jockey_club_and_hisa,
                DialogInterface.BUTTON_POSITIVE);
        // The Jockey Club knows the chip; HISA has no horse of that name, which the app says
        // before it keeps the horse without a HISA id.
        answer(dialogSaying(R.string.no_details_svensk_travsport), R.string.no_details_svensk_travsport,
                DialogInterface.BUTTON_POSITIVE);

        // Only after the HISA message is dismissed must the horse be both stored and on screen,
        // and its fields are checked only then.
        shown("985112003400101");
        Horse kept = HorseDB.getInstance().getHorse("985112003400101");
        assertEquals("Meadow Sprite", kept.getName());
        assertEquals("Sprite Song", kept.getDam());
        assertEquals(2020, kept.getYear());
        assertEquals("F", kept.getSex());
        assertEquals("Bay", kept.getColour());
        // The kept horse is assigned to the scanning owner's farm.
        assertEquals(owner.farm, kept.getFarm());

        // A chip the Jockey Club does not know: the message, and nothing kept.
        scan("985112003409999");
        answer(dialogSaying(R.string.scanned_unknown_horse_retrieve_jockey_club_and_hisa), R.string.scanned_unknown_horse_retrieve_jockey_club_and_hisa,
                DialogInterface.BUTTON_POSITIVE);
        // Only waits for the no-details message without dismissing it, and the chip must still be
        // missing from HorseDB.
        dialogSaying(R.string.no_details_jockey_club);
        assertNull(HorseDB.getInstance().getHorse("985112003409999"));
    }

    @Test
    @Config(qualifiers = "sv-rSE")
    public void unknownChipIsLookedUpWithSvenskTravsportInSweden() throws Exception {
        main = owner.startMain();
        scan("752098100200301");
        // Under sv-rSE the prompt names Svensk Travsport, and one positive answer is enough: no
        // second dialog comes before the horse is shown.
        answer(dialogSaying(R.string.scanned_unknown_horse_retrieve_svensk_travsport), R.string.scanned_unknown_horse_retrieve_svensk_travsport,
                DialogInterface.BUTTON_POSITIVE);
        shown("752098100200301");
        Horse kept = HorseDB.getInstance().getHorse("752098100200301");
        assertEquals("Frostig Vind", kept.getName());
        assertEquals("Nordisk Storm", kept.getSire());
        assertEquals("Vinterdis", kept.getDam());
        assertEquals(2017, kept.getYear());
        assertEquals("F", kept.getSex());
        assertEquals(owner.farm, kept.getFarm());
    }

    @Test
    @Config(qualifiers = "en-rAU")
    public void unknownChipIsLookedUpInTheAustralianStudbook() throws Exception {
        main = owner.startMain();
        scan("956000011002001");
        // Under en-rAU the Australian studbook prompt appears. The expected name keeps its (AUS)
        // suffix and the dam its (NZ) suffix.
        answer(dialogSaying(R.string.scanned_unknown_horse_retrieve_aus_stud_book), R.string.scanned_unknown_horse_retrieve_aus_stud_book,
                DialogInterface.BUTTON_POSITIVE);
        shown("956000011002001");
        Horse kept = HorseDB.getInstance().getHorse("956000011002001");
        assertEquals("Wattle Breeze (AUS)", kept.getName());
        assertEquals("Coastal Song (NZ)", kept.getDam());
        assertEquals("F", kept.getSex());
        assertEquals(2016, kept.getYear());
        assertEquals(owner.farm, kept.getFarm());
    }

    @Test
    public void withAUstaLoginTheChipIsLookedUpWithUsta() throws Exception {
        // Credentials are stored before the main screen starts. The scan is then followed straight
        // to the horse screen with no dialog answered.
        ustaLogin("trainer.one", "Sulky2024");
        main = owner.startMain();
        scan("840003001200501");
        shown("840003001200501");
        Horse kept = HorseDB.getInstance().getHorse("840003001200501");
        assertEquals("Pacing Comet", kept.getName());
        assertEquals("5R041", kept.getBrand());
        assertEquals(2019, kept.getYear());
        assertEquals("Evening Sulky", kept.getDam());
        assertEquals(owner.farm, kept.getFarm());
    }

    @Test
    public void aWrongUstaPasswordIsReportedAndNothingKept() throws Exception {
        // With a wrong password the lookup ends at the auth_failed_usta alert, which is only
        // awaited, not answered.
        ustaLogin("trainer.one", "NotMyPassword");
        main = owner.startMain();
        scan("840003001200502");
        dialogSaying(R.string.auth_failed_usta);
        assertNull(HorseDB.getInstance().getHorse("840003001200502"));
    }

    /** Waits until the kept horse is shown on the horse screen. */
    private void shown(String chip) throws Exception {
        // Polls because the lookup and the fragment change finish asynchronously. Both the
        // fragment's view and the stored horse must exist before the name is compared.
        until(() -> {
            HorseDetailsFragment details = (HorseDetailsFragment) main.getSupportFragmentManager().findFragmentByTag("HORSE_DETAILS");
            return details != null && details.getView() != null && HorseDB.getInstance().getHorse(chip) != null;
        });
        HorseDetailsFragment details = (HorseDetailsFragment) main.getSupportFragmentManager().findFragmentByTag("HORSE_DETAILS");
        // The on-screen name must equal the stored one, which shows the fragment displays the kept
        // horse rather than an earlier one.
        assertEquals(HorseDB.getInstance().getHorse(chip).getName(),
                ((android.widget.TextView) details.getView().findViewById(R.id.HorseName)).getText().toString());
    }

    /** Logged in to USTA as the password screen leaves it. */
    private static void ustaLogin(String user, String password) {
        UserDetails.getInstance().setUstaUsername(user);
        UserDetails.getInstance().setUstaPassword(password);
        // Both values are set on the singleton before saveData, so they are stored together.
        UserDetails.getInstance().saveData();
    }

    private static void scan(String chip) {
        // Delivers the chip as a scanner read, then runs queued main-looper work so the scan's
        // first reaction is posted.
        SureSense.feedMicrochip(chip);
        ShadowLooper.idleMainLooper();
    }

    /** Waits for an alert with that message and returns it. */
    private AlertDialog dialogSaying(int message) throws Exception {
        String text = main.getString(message);
        // Looks only at the latest alert, and only while it is showing this exact text. An older
        // alert with another message keeps the wait going.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && text.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void answer(AlertDialog dialog, int message, int button) throws Exception {
        assertNotNull(dialog);
        // Checks the message again, so a dialog is answered only if it still says what was
        // expected.
        assertEquals(main.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // Runs the button's posted work before the next step looks for the following dialog.
        ShadowLooper.idleMainLooper();
    }
}
