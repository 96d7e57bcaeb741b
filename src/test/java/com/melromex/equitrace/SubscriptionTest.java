package com.melromex.equitrace;

import static com.melromex.equitrace.AppJourney.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * An owner whose free trial has ended is sent from the main screen to the subscription screens,
 * which list what the billing library offers (nothing here: there is no Play Store), and the farm stays
 * unpaid and locked.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    /**
     * Used to resolve string resources so the assertions match the shown text in the test's
     * locale.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = freshApp();
        // The stand-in's free trial of a new farm is over at once.
        System.setProperty("stubs.trialDays", "0");
    }

    @After
    public void tearDown() {
        System.clearProperty("stubs.trialDays");
    }

    @Test
    public void anEndedTrialLeadsToTheSubscriptionScreensAndStaysLockedUnpaid() throws Exception {
        String farm = newFarmCode();
        signedInOwner(farm, "Secret123");
        MainActivity main = launch().get();

        // The string resource holds HTML, so it is turned into plain text in legacy mode before
        // being compared with the dialog's message.
        AlertDialog ended = dialog(android.text.Html.fromHtml(app.getString(R.string.tap_ok_to_purchases_page),
                android.text.Html.FROM_HTML_MODE_LEGACY).toString());
        assertEquals(farm, text(main, R.id.FarmNameLabel));
        // INVISIBLE rather than GONE: the locked main screen hides these actions but keeps their
        // layout space.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.buttonTreatmentsToGive).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.viewData).getVisibility());
        // Accepting the dialog is what starts the intro screen for a result.
        press(ended, DialogInterface.BUTTON_POSITIVE);

        ShadowActivity.IntentForResult introRequest = startedForResult(main, CloudIntroActivity.class);
        CloudIntroActivity intro = open(CloudIntroActivity.class, introRequest.intent).get();
        // A new farm has no horses, so the count formatted into the message is 0.
        assertEquals(String.format(app.getString(R.string.too_many_registered_horses), 0L),
                text(intro, R.id.cloud_intro_horse_count));
        intro.findViewById(R.id.cloud_intro_next_button).performClick();
        CloudSubscriptionActivity subscribe = open(CloudSubscriptionActivity.class,
                started(intro, CloudSubscriptionActivity.class)).get();
        RecyclerView products = subscribe.findViewById(R.id.productList);
        until("the product query", () -> true);
        // Nothing can be bought, so the product list stays empty.
        assertEquals("no products without a Play Store", 0, products.getAdapter().getItemCount());

        subscribe.findViewById(R.id.restoreButton).performClick();
        // A restore with nothing to restore shows this dialog, which is then dismissed.
        press(dialog(app.getString(R.string.no_new_or_updated_purchases_were_found)), DialogInterface.BUTTON_POSITIVE);
        // The quotes make the check match the whole JSON string value, not a longer name that
        // contains it.
        assertTrue(signInReply(farm, "Owner", "Secret123").contains("\"OwnerFreeTrialExpired\""));
        assertFalse(UserDetails.getInstance().isPremium());
    }

    @Test
    public void theAccountScreensSubscribeOfferFindsNothingToBuyAndLeavesTheFarmUnpaid() throws Exception {
        System.clearProperty("stubs.trialDays");
        String farm = newFarmCode();
        signedInOwner(farm, "Secret123");
        MainActivity main = launch().get();
        // Path: Setup opens the config menu for a result, and its "Manage account" entry opens the
        // account screen.
        main.findViewById(R.id.Setup).performClick();
        ConfigMenuActivity menu = open(ConfigMenuActivity.class, startedForResult(main, ConfigMenuActivity.class).intent).get();
        click(menu, "Manage account");
        EditUserDetailsActivity account = open(EditUserDetailsActivity.class, started(menu, EditUserDetailsActivity.class)).get();

        click(account, "Subscribe");
        // Looked up by the tag "dialog" it was shown with; the wait below needs it found and its
        // view created.
        SubscribeFragment offer = (SubscribeFragment) account.getSupportFragmentManager().findFragmentByTag("dialog");
        until("the offer", () -> offer != null && offer.getView() != null);
        assertEquals(null, offer.getProductDetails());
        // The purchase and restore handlers are called directly with null in place of the clicked
        // view.
        account.purchaseClicked(null);
        account.restoreClicked(null);
        until("the restore answer", () -> true);
        assertEquals(null, UserDetails.getInstance().getPurchaseSku());
        String reply = signInReply(farm, "Owner", "Secret123");
        // The sign-in reply still says an owner in good standing and carries no "product" key, so
        // no purchase reached the server.
        assertTrue(reply.contains("\"OkOwner\"") && !reply.contains("\"product\""));
        assertFalse(account.isFinishing());
    }
}
