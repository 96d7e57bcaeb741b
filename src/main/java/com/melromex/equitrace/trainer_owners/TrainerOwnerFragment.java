/*
 * Shows one editable card for a trainer or owner of a horse and keeps a TrainerOwner record in
 * step with it. onCreateView finds the name, phone, two address lines and percentage boxes. Each
 * box's watcher copies its text into the record as the user types, and when the box loses focus
 * the record is saved through TrainerOwnersDB under the fragment's microchip. A name can also be
 * picked from a suggestion list of existing records, or taken from the device contacts once
 * READ_CONTACTS is granted, and both paths fill the boxes and then save. Subclasses decide only
 * whether the ownership section is visible.
 */
package com.melromex.equitrace.trainer_owners;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.melromex.equitrace.R;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public abstract class TrainerOwnerFragment extends Fragment {

    private final String title;
    /**
     * Used to build the suggestion adapter and the toasts. It is null when the fragment was built
     * through the no-arg constructor, and then no suggestions are set.
     */
    private final Activity activity;
    protected String microchip;
    /**
     * The record this card edits in place: the text watchers write into it and saveChangesToDb
     * stores it. When it is null, none of the boxes are wired up.
     */
    protected final TrainerOwner trainerOwner;

    /**
     * Source of name suggestions. The owner cards are given an empty list, so only the trainer
     * card offers names.
     */
    private final List<TrainerOwner> existingTrainerOwners;
    /**
     * Taken from the singleton when the fragment is built, so TrainerOwnersDB.getInstance(Context)
     * must already have run, or this is null.
     */
    protected final TrainerOwnersDB trainerOwnersDB = TrainerOwnersDB.getInstance();
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int ACCESS_TO_CONTACTS = 1;
    private static final int PICK_CONTACT = 1;

    private AutoCompleteTextView name;
    private EditText phoneNumber;
    private EditText addressLine1;
    private EditText addressLine2;
    private EditText percentageOwned;

    /**
     * Used when the system recreates the fragment. Every argument but the empty title is null, so
     * the boxes get no watchers or suggestions, while the contacts and call buttons are still set
     * up.
     */
    public TrainerOwnerFragment() {
        this("", null, null, null, null);
    }

    public TrainerOwnerFragment(String title, Activity activity, String microchip, TrainerOwner trainerOwner, List<TrainerOwner> existingTrainerOwners) {
        this.title = title;
        this.activity = activity;
        this.microchip = microchip;
        this.trainerOwner = trainerOwner;
        this.existingTrainerOwners = existingTrainerOwners;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trainer_owner, container, false);
        name = view.findViewById(R.id.name);
        if (activity != null) {
            // Names are sorted alphabetically, so adapter positions do not match the order of
            // existingTrainerOwners; the item click handler allows for this.
            List<String> names = existingTrainerOwners.stream().map(TrainerOwner::getName).sorted().collect(Collectors.toList());
            ArrayAdapter<String> namesAdapter = new ArrayAdapter<>(activity, R.layout.spinner_item, names);
            name.setAdapter(namesAdapter);
        }

        phoneNumber = view.findViewById(R.id.phone);
        addressLine1 = view.findViewById(R.id.address_line_1);
        addressLine2 = view.findViewById(R.id.address_line_2);
        percentageOwned = view.findViewById(R.id.percentage_owned);

        if (showOwnershipLayout()) {
            view.findViewById(R.id.ownership_layout).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.ownership_layout).setVisibility(View.GONE);
        }

        ((TextView) view.findViewById(R.id.title)).setText(title);

        // Without a record there is nothing to write into, so the boxes stay empty and unwired.
        if (trainerOwner != null) {
            setUpName();
            setUpPhone();
            setUpAddressLine1();
            setUpAddressLine2();
            setUpPercentageOwned();
        }

        view.findViewById(R.id.choose_from_contacts).setOnClickListener(v -> {
            // There are three cases. If the permission is held, the picker opens at once. If the
            // user refused before, a dialog explains why and asks again on Grant. Otherwise the
            // system prompt is shown directly. The answer arrives in onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                openContacts();
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                builder.setTitle(getString(R.string.grant_permission));
                builder.setMessage(getString(R.string.access_to_contacts));
                builder.setPositiveButton(R.string.grant, (dialog, which) -> {
                    dialog.cancel();
                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, ACCESS_TO_CONTACTS);
                });
                builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
                builder.show();
            } else {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, ACCESS_TO_CONTACTS);
            }
        });

        view.findViewById(R.id.call_now).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            // ACTION_DIAL only opens the dialer with the number filled in, and the user still
            // places the call.
            intent.setData(Uri.parse("tel:" + phoneNumber.getText()));
            startActivity(intent);
        });

        return view;
    }

    /**
     * Typing updates the record, leaving the box saves it, and picking a suggestion copies a whole
     * existing record into this card.
     */
    private void setUpName() {
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                trainerOwner.setName(name.getText().toString());
            }
        });
        // Saving happens when focus leaves the box, not on each keystroke, and saveChangesToDb
        // skips it while the name is empty.
        name.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                saveChangesToDb();

            }
        });
        // Allows user to choose from existing list of trainers and owners
        name.setOnItemClickListener((parent, v, position, id) -> {
            // Kept only if the loop below finds no record with the chosen name. If names repeat,
            // the loop takes the first one in existingTrainerOwners, for example a trainer stored
            // for two horses.
            TrainerOwner selected = existingTrainerOwners.get(position);
            // The position refers to the filtered suggestions, so match by the chosen name
            Object selectedName = parent.getItemAtPosition(position);
            for (TrainerOwner candidate : existingTrainerOwners) {
                if (Objects.equals(candidate.getName(), selectedName)) {
                    selected = candidate;
                    break;
                }
            }
            // Everything but id and ts is copied, so the save below still updates this card's own
            // row, found by its ts, and not the picked record's row.
            trainerOwner.setName(selected.getName());
            trainerOwner.setPhone(selected.getPhone());
            trainerOwner.setAddressLine1(selected.getAddressLine1());
            trainerOwner.setAddressLine2(selected.getAddressLine2());
            trainerOwner.setTrainer(selected.isTrainer());
            trainerOwner.setPercentageOwned(selected.getPercentageOwned());

            // Setting the texts fires the watchers, which write the same values back into the
            // record.
            name.setText(trainerOwner.getName());
            phoneNumber.setText(trainerOwner.getPhone());
            addressLine1.setText(trainerOwner.getAddressLine1());
            addressLine2.setText(trainerOwner.getAddressLine2());
            percentageOwned.setText(String.valueOf(trainerOwner.getPercentageOwned()));
            saveChangesToDb();
        });

        // The text is filled last, after the watcher exists, so the watcher copies it straight
        // back into the record. No focus change happens here, so nothing is saved yet.
        if (trainerOwner.getName() != null) {
            name.setText(trainerOwner.getName());
        }
    }

    /**
     * Same steps as the name box, without suggestions: the watcher writes, focus loss saves, and a
     * stored value is shown only when it is not null.
     */
    private void setUpPhone() {
        phoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                trainerOwner.setPhone(phoneNumber.getText().toString());
            }
        });
        phoneNumber.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                saveChangesToDb();

            }
        });

        if (trainerOwner.getPhone() != null) {
            phoneNumber.setText(trainerOwner.getPhone());
        }
    }

    /**
     * Same watch, write and focus-loss save steps for the first address line.
     */
    private void setUpAddressLine1() {
        addressLine1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                trainerOwner.setAddressLine1(addressLine1.getText().toString());
            }
        });
        addressLine1.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                saveChangesToDb();

            }
        });

        if (trainerOwner.getAddressLine1() != null) {
            addressLine1.setText(trainerOwner.getAddressLine1());
        }
    }

    /**
     * Same steps for the second address line.
     */
    private void setUpAddressLine2() {
        addressLine2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                trainerOwner.setAddressLine2(addressLine2.getText().toString());
            }
        });
        addressLine2.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                saveChangesToDb();

            }
        });

        if (trainerOwner.getAddressLine2() != null) {
            addressLine2.setText(trainerOwner.getAddressLine2());
        }
    }

    /**
     * Like the other boxes, except the text is parsed and range-checked before it reaches the
     * record.
     */
    private void setUpPercentageOwned() {
        percentageOwned.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text is ignored, so clearing the box keeps the previous percentage in the
                // record.
                if (percentageOwned.getText().length() > 0) {
                    double percent;
                    try {
                        percent = Double.parseDouble(percentageOwned.getText().toString());
                    } catch (NumberFormatException e) {
                        // Incomplete input such as "." or "-"
                        return;
                    }
                    // Only 0 to 100 inclusive is stored. Each keystroke is checked on its own, so
                    // typing 150 stores 1, then 15, then shows the toast for 150, and the record
                    // keeps 15.
                    if (percent >= 0 && percent <= 100) {
                        trainerOwner.setPercentageOwned(percent);
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.percentage_value_validation), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        percentageOwned.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                saveChangesToDb();

            }
        });

        // Set without a null check, so the box always shows a number: 0.0 for a blank record built
        // with 0.
        percentageOwned.setText(String.valueOf(trainerOwner.getPercentageOwned()));
    }


    /**
     * Rows are written only once a name is present, so owner slots left blank never reach the
     * database; the other fields may still be empty.
     */
    private void saveChangesToDb() {
        if (trainerOwner.getName() != null && trainerOwner.getName().length() > 0) {
            trainerOwnersDB.setTrainerOwnerForHorse(trainerOwner, microchip);
        }
    }

    /**
     * Opens the system contact picker, and the chosen contact comes back through
     * pickContactResultLauncher.
     */
    private void openContacts() {
        Intent openContacts = new Intent(Intent.ACTION_PICK);
        openContacts.setType("vnd.android.cursor.dir/contact");
        pickContactResultLauncher.launch(openContacts);
    }

    /**
     * Registered in a field initializer because AndroidX requires registerForActivityResult to be
     * called before the fragment is created.
     */
    private final ActivityResultLauncher<Intent> pickContactResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    Cursor cursor = null;
                    try {
                        // The last segment of the returned contact URI is used as the CONTACT_ID
                        // when looking up that contact's phone rows.
                        String contactId = result.getData().getData().getLastPathSegment();
                        String phone = ContactsContract.CommonDataKinds.Phone.NUMBER;
                        String name = ContactsContract.Contacts.DISPLAY_NAME;
                        // Phone and name come from the contact's first phone row.
                        cursor = getActivity().getContentResolver().query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                                new String[]{contactId}, null);
                        // A contact with no phone number yields no row, so the card is left as it
                        // was.
                        if (cursor.moveToFirst()) {
                            int phoneIndex = cursor.getColumnIndex(phone);
                            int nameIndex = cursor.getColumnIndex(name);
                            phone = cursor.getString(phoneIndex);
                            name = cursor.getString(nameIndex);
                            // Setting the boxes fires their watchers, which update the record
                            // before the save.
                            phoneNumber.setText(phone);
                            this.name.setText(name);
                            saveChangesToDb();
                        }
                    } catch (Exception e) {
                        // Any failure, including a null URI or cursor, is caught here and only
                        // logged; the user sees nothing.
                        Log.e("TrainerOwner", "Error getting contact.", e);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            });

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the contacts request is handled. A grant opens the picker right away. A refusal, or
        // an empty result array, shows a dialog that can only be closed with OK.
        if (requestCode == ACCESS_TO_CONTACTS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openContacts();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AlertLightGreyBackground)
                        .setTitle(R.string.error)
                        .setMessage(R.string.access_to_contacts)
                        .setCancelable(false)
                        .setNegativeButton(R.string.ok, null);

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * True makes the ownership section visible; false sets it to GONE so it takes no space.
     */
    protected abstract boolean showOwnershipLayout();
}
