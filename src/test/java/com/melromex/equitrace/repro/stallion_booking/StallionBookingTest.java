/*
 * Drives the stallion booking contacts screen, opened from the mare settings, through validation,
 * storage and recall. A contact that prefers SMS but has no mobile raises a dialog and is not
 * stored. Once a mobile is added, the contact is saved and the form clears. A second stallion is
 * then saved with email preferred, and both appear in the database and the on-screen list.
 * Choosing the first stallion from the name field's suggestions refills its stored mobile and
 * preferred method.
 */
package com.melromex.equitrace.repro.stallion_booking;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import android.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.MareCheckFarm;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.repro.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StallionBookingTest {

    /**
     * From the mare settings (covers arranged by the farm) the stallion booking contacts open. A
     * contact for Frankel with SMS preferred but no mobile is refused with a message; with a mobile
     * it is stored, a second stallion is stored by email, both are listed, and choosing Frankel again
     * fills in his stored contact.
     */
    @Test
    public void bookingContactsAreCheckedStoredAndListed() throws Exception {
        MareCheckFarm farm = MareCheckFarm.open(1);
        // Set before the settings screen starts, so the settings screen is built with covers
        // arranged by the farm.
        UserDetails.getInstance().setArrangeCovers(true);
        SettingsActivity settings = MareCheckFarm.start(SettingsActivity.class, new Intent());
        settings.findViewById(R.id.btn_stallion_booking_contacts).performClick();
        // The button only fires an intent. The test reads it back and starts the booking screen
        // itself with that same intent.
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(StallionBookingActivity.class.getName(), opened.getComponent().getClassName());
        StallionBookingActivity screen = MareCheckFarm.start(StallionBookingActivity.class, opened);

        ((EditText) screen.findViewById(R.id.stallion_name_text)).setText("Frankel");
        ((EditText) screen.findViewById(R.id.contact_name_text)).setText("Juddmonte");
        // SMS is chosen while the mobile field is still empty, which is the refused case.
        screen.findViewById(R.id.preferred_sms).performClick();
        screen.findViewById(R.id.save_stallion_button).performClick();
        MareCheckFarm.idle();
        // The refusal is a dialog, and the database lookup right after must still find no contact
        // for the name.
        AlertDialog refused = MareCheckFarm.shown(AlertDialog.class);
        assertTrue(refused.isShowing());
        assertNull(ReproDB.getInstance().contactForStallion("Frankel"));
        // Dismisses the dialog with its positive button, so the form stays filled for the retry
        // below.
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MareCheckFarm.idle();

        ((EditText) screen.findViewById(R.id.contact_mobile_text)).setText("+353 1 555 0101");
        // Same form, now with a mobile. This time the save goes through.
        screen.findViewById(R.id.save_stallion_button).performClick();
        MareCheckFarm.idle();
        StallionContact frankel = ReproDB.getInstance().contactForStallion("Frankel");
        assertEquals("Juddmonte", frankel.getContactName());
        assertEquals("+353 1 555 0101", frankel.getContactMobile());
        // The stored method is compared with the fragment's own constant, so the test does not
        // depend on its value.
        assertEquals(StallionBookingFragment.PREFERRED_SMS, frankel.getPreferredMethod());
        // The form is cleared for the next contact.
        assertEquals("", ((TextView) screen.findViewById(R.id.stallion_name_text)).getText().toString());

        ((EditText) screen.findViewById(R.id.stallion_name_text)).setText("Galileo");
        // The name field was cleared after the first save, so only the name, method and email are
        // filled for the second stallion.
        screen.findViewById(R.id.preferred_email).performClick();
        ((EditText) screen.findViewById(R.id.contact_email_text)).setText("nominations@coolmore.example");
        screen.findViewById(R.id.save_stallion_button).performClick();
        MareCheckFarm.idle();
        assertEquals(StallionBookingFragment.PREFERRED_EMAIL,
                ReproDB.getInstance().contactForStallion("Galileo").getPreferredMethod());
        // Two rows in the database and two in the adapter: the refused attempt added nothing.
        assertEquals(2, ReproDB.getInstance().allStallionContacts().size());
        RecyclerView list = screen.findViewById(R.id.stallion_list);
        assertEquals(2, list.getAdapter().getItemCount());

        // Picking a known stallion shows its stored contact.
        android.widget.AutoCompleteTextView name = screen.findViewById(R.id.stallion_name_text);
        // A prefix makes the autocomplete adapter hold matching names. The loop then finds the row
        // whose item is the full name. If no row matches, frankelRow stays -1.
        name.setText("Fra");
        int frankelRow = -1;
        for (int i = 0; i < name.getAdapter().getCount(); i++) {
            if ("Frankel".equals(name.getAdapter().getItem(i))) frankelRow = i;
        }
        name.setText("Frankel");
        // Calls the item-click listener directly with the found row, as a tap on the suggestion
        // would, with a null parent and view.
        name.getOnItemClickListener().onItemClick(null, null, frankelRow, frankelRow);
        assertEquals("+353 1 555 0101", ((TextView) screen.findViewById(R.id.contact_mobile_text)).getText().toString());
        // The stored preferred method comes back as the checked SMS radio button.
        assertTrue(((android.widget.RadioButton) screen.findViewById(R.id.preferred_sms)).isChecked());
    }
}
