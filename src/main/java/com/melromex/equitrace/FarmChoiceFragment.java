package com.melromex.equitrace;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.vision.barcode.Barcode;
import com.melromex.equitrace.barcode.BarcodeReaderActivity;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * First step of the account setup in EditUserDetailsActivity: the farm name is typed (Done
 * validates it through the editor action listener the activity sets) or read from the farm's
 * QR code. For a new farm the activity then shows the country, state and farm type
 * parts of this layout, and reads them back with getCountry() and getState().
 */
public class FarmChoiceFragment extends Fragment {

    /**
     * Request code of the QR scan. The scan is started from the activity, and
     * EditUserDetailsActivity hands results with this code back to onActivityResult here.
     */
    public static final int QR_SCAN_REQUEST = 700;

    private TextView.OnEditorActionListener onEditorActionListener;
    private EditText farmNameEditText;
    private Spinner countrySpinner;
    private EditText stateEditText;
    /**
     * ISO 3166 country codes, in the order of the spinner entries. The first entry is empty: no
     * country chosen.
     */
    private final List<String> countryCodes = new ArrayList<>();

    /**
     * Stored until the view exists, since the activity sets it right after creating the fragment.
     */
    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        this.onEditorActionListener = listener;
        if (farmNameEditText != null) {
            farmNameEditText.setOnEditorActionListener(listener);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_farm_choice, container, false);

        farmNameEditText = view.findViewById(R.id.FarmName);
        farmNameEditText.setOnEditorActionListener(onEditorActionListener);

        stateEditText = view.findViewById(R.id.farm_choice_state);
        countrySpinner = view.findViewById(R.id.farm_choice_country_spinner);
        setupCountries();

        view.findViewById(R.id.farm_choice_scan_qr_button).setOnClickListener(v -> scanQRCode());

        return view;
    }

    /**
     * Countries are listed by name in the user's language; the phone's own country is selected.
     */
    private void setupCountries() {
        final Locale displayLocale = Locale.getDefault();
        List<String[]> countries = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            String name = new Locale("", code).getDisplayCountry(displayLocale);
            countries.add(new String[]{code, name});
        }
        final Collator collator = Collator.getInstance(displayLocale);
        Collections.sort(countries, (a, b) -> collator.compare(a[1], b[1]));

        List<String> names = new ArrayList<>();
        countryCodes.clear();
        countryCodes.add("");
        names.add(getString(R.string.farm_choice_select_country));
        for (String[] country : countries) {
            countryCodes.add(country[0]);
            names.add(country[1]);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(adapter);

        String phoneCountry = getResources().getConfiguration().getLocales().isEmpty() ? "" :
                getResources().getConfiguration().getLocales().get(0).getCountry();
        int index = countryCodes.indexOf(phoneCountry.toUpperCase(Locale.ROOT));
        countrySpinner.setSelection(Math.max(index, 0));
    }

    /**
     * The farm name as typed, without surrounding spaces. Empty before the view exists.
     */
    public String getFarm() {
        if (farmNameEditText == null) {
            return "";
        }
        return farmNameEditText.getText().toString().trim();
    }

    /**
     * The ISO 3166 code of the chosen country, or "" when none is chosen.
     */
    public String getCountry() {
        if (countrySpinner == null) {
            return "";
        }
        int position = countrySpinner.getSelectedItemPosition();
        if (position < 0 || position >= countryCodes.size()) {
            return "";
        }
        return countryCodes.get(position);
    }

    /**
     * The state or region as typed, or "".
     */
    public String getState() {
        if (stateEditText == null) {
            return "";
        }
        return stateEditText.getText().toString().trim();
    }

    /**
     * Opens the barcode reader for the farm's QR code. Started from the activity so that
     * its onActivityResult receives QR_SCAN_REQUEST and passes it on here.
     */
    private void scanQRCode() {
        Activity activity = requireActivity();
        Intent barcodeIntent = BarcodeReaderActivity.getLaunchIntent(requireActivity(), true, false);
        activity.startActivityForResult(barcodeIntent, QR_SCAN_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != QR_SCAN_REQUEST || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        Barcode barcode = data.getParcelableExtra(BarcodeReaderActivity.KEY_CAPTURED_BARCODE);
        if (barcode == null || barcode.rawValue == null || barcode.rawValue.trim().isEmpty()) {
            return;
        }
        farmCodeScanned(barcode.rawValue.trim());
    }

    /**
     * The scanned farm code fills the farm name.
     */
    void farmCodeScanned(String scanned) {
        farmNameEditText.setText(scanned);

        if (onEditorActionListener != null) {
            // Validate the farm as if Done had been pressed.
            onEditorActionListener.onEditorAction(farmNameEditText, EditorInfo.IME_ACTION_DONE, null);
        }
    }
}
