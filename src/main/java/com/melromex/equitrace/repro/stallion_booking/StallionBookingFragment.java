package com.melromex.equitrace.repro.stallion_booking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;

import java.util.ArrayList;

/**
 * Enters the booking contact for a stallion: contact name, mobile, email and the preferred way
 * to book (0 phone, 1 SMS, 2 email, as CoverFragment reads it). Contacts are stored in ReproDB's
 * stallions table, one per stallion name.
 *
 * Shown as a bottom sheet from CoverFragment (with the mare whose stallion it books, calling back
 * through StallionBookingSavedCallback), or embedded in StallionBookingActivity to manage the
 * contacts list.
 */
public class StallionBookingFragment extends BottomSheetDialogFragment {

    public static String TAG = "StallionBookingFragment";

    public static final int PREFERRED_PHONE = 0;
    public static final int PREFERRED_SMS = 1;
    public static final int PREFERRED_EMAIL = 2;

    private MareData mareData;
    private StallionBookingSavedCallback callback;

    private AutoCompleteTextView stallionNameText;
    private EditText contactNameText;
    private EditText contactMobileText;
    private EditText contactEmailText;
    private RadioGroup preferredMethodGroup;
    private StallionArrayAdapter stallionArrayAdapter;
    private ArrayAdapter<String> stallionNamesAdapter;

    public StallionBookingFragment() {
    }

    public StallionBookingFragment(MareData mareData) {
        this.mareData = mareData;
    }

    public void setCallback(StallionBookingSavedCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomSheetDialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Opens fully expanded so the save button is visible without dragging the sheet up.
        dialog.setOnShowListener((DialogInterface d) -> {
            FrameLayout bottomSheet = ((BottomSheetDialog) d).findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stallion_booking, container, false);

        stallionNameText = view.findViewById(R.id.stallion_name_text);
        contactNameText = view.findViewById(R.id.contact_name_text);
        contactMobileText = view.findViewById(R.id.contact_mobile_text);
        contactEmailText = view.findViewById(R.id.contact_email_text);
        preferredMethodGroup = view.findViewById(R.id.preferred_method_group);

        TextView title = view.findViewById(R.id.stallion_booking_title);
        if (mareData != null && mareData.getName().length() > 0) {
            title.setText(String.format(getString(R.string.booking_contact_for_mare_x), mareData.getName()));
        }

        ArrayList<String> stallionNames = new ArrayList<>(ReproDB.getInstance().allStallionContacts());

        stallionNamesAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, new ArrayList<>(stallionNames));
        stallionNameText.setAdapter(stallionNamesAdapter);
        // Choosing a known stallion fills in its stored contact.
        stallionNameText.setOnItemClickListener((parent, v, position, id) ->
                showContact(stallionNamesAdapter.getItem(position)));

        RecyclerView stallionList = view.findViewById(R.id.stallion_list);
        stallionList.setLayoutManager(new LinearLayoutManager(getActivity()));
        stallionArrayAdapter = new StallionArrayAdapter(getActivity(), stallionNames);
        stallionList.setAdapter(stallionArrayAdapter);

        Button saveButton = view.findViewById(R.id.save_stallion_button);
        saveButton.setOnClickListener(v -> savePressed());
        Button cancelButton = view.findViewById(R.id.cancel_stallion_button);
        cancelButton.setOnClickListener(v -> close());

        preferredMethodGroup.check(R.id.preferred_phone);

        // Booking for a mare starts with her stallion.
        if (mareData != null && mareData.getStallion().length() > 0) {
            stallionNameText.setText(mareData.getStallion());
            showContact(mareData.getStallion());
        }

        return view;
    }

    /**
     * Fills the form with the stored contact for the stallion, or clears the contact fields when
     * there is none.
     */
    private void showContact(String stallion) {
        StallionContact contact = ReproDB.getInstance().contactForStallion(stallion);
        if (contact == null) {
            contactNameText.setText("");
            contactMobileText.setText("");
            contactEmailText.setText("");
            preferredMethodGroup.check(R.id.preferred_phone);
            return;
        }
        contactNameText.setText(contact.getContactName());
        contactMobileText.setText(contact.getContactMobile());
        contactEmailText.setText(contact.getContactEmail());
        preferredMethodGroup.check(radioIdForMethod(contact.getPreferredMethod()));
    }

    private int radioIdForMethod(int method) {
        if (method == PREFERRED_SMS)
            return R.id.preferred_sms;
        if (method == PREFERRED_EMAIL)
            return R.id.preferred_email;
        return R.id.preferred_phone;
    }

    private int selectedMethod() {
        int checked = preferredMethodGroup.getCheckedRadioButtonId();
        if (checked == R.id.preferred_sms)
            return PREFERRED_SMS;
        if (checked == R.id.preferred_email)
            return PREFERRED_EMAIL;
        return PREFERRED_PHONE;
    }

    /**
     * The stallion name is required, and so is the detail the preferred method needs: a mobile
     * number for phone or SMS, an address for email.
     */
    private void savePressed() {
        String stallion = stallionNameText.getText().toString().trim();
        String contactName = contactNameText.getText().toString().trim();
        String mobile = contactMobileText.getText().toString().trim();
        String email = contactEmailText.getText().toString().trim();
        int method = selectedMethod();

        if (stallion.length() == 0) {
            showMessage(getString(R.string.please_enter_stallion_name));
            return;
        }
        if ((method == PREFERRED_EMAIL && email.length() == 0)
                || (method != PREFERRED_EMAIL && mobile.length() == 0)) {
            showMessage(getString(R.string.please_enter_contact_for_preferred_method));
            return;
        }

        // The stallion's microchip is taken from the farm's horse list when it has a horse of
        // that name.
        String microchip = "";
        Horse[] horses = HorseDB.getInstance() != null ? HorseDB.getInstance().getHorseArray() : null;
        if (horses != null) {
            for (Horse horse : horses) {
                if (horse.getName() != null && horse.getName().equalsIgnoreCase(stallion) && horse.getMicrochip() != null) {
                    microchip = horse.getMicrochip();
                    break;
                }
            }
        }

        StallionContact contact = new StallionContact(stallion, microchip, contactName, email, mobile, method);
        contact.setUpdatedTS((int) (System.currentTimeMillis() / 1000L));
        contact.setSynced(false);

        ReproDB reproDB = ReproDB.getInstance();
        String farm = UserDetails.getInstance().getFarmCode();
        if (reproDB.contactForStallion(stallion) != null) {
            reproDB.updateContactForStallion(contact, false, farm);
        } else {
            reproDB.insertContactForStallion(contact, false, farm);
            stallionArrayAdapter.addToList(stallion);
            stallionNamesAdapter.add(stallion);
        }

        // A mare with no stallion yet is booked into this one, so the cover sheet finds the
        // contact under her stallion.
        if (mareData != null && mareData.getStallion().length() == 0) {
            mareData.setStallion(stallion);
        }

        if (callback != null) {
            callback.stallionBookingSaved();
        }

        if (getShowsDialog()) {
            dismiss();
        } else {
            clearForm();
        }
    }

    private void clearForm() {
        stallionNameText.setText("");
        contactNameText.setText("");
        contactMobileText.setText("");
        contactEmailText.setText("");
        preferredMethodGroup.check(R.id.preferred_phone);
    }

    /**
     * As a sheet it is dismissed; embedded in StallionBookingActivity it closes that screen.
     */
    private void close() {
        if (getShowsDialog()) {
            dismiss();
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private void showMessage(String message) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, (dialog, id) -> dialog.cancel())
                .show();
    }
}
