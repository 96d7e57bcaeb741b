/*
 * A dialog for entering a vet's name, with previously entered names offered as a tappable list.
 * The names are kept as a JSON object in the default SharedPreferences under "vetListJSON". They
 * are loaded in onCreate and written back each time a name is confirmed. Confirming, tapping a
 * stored name or cancelling all report through VetPopupCallback.vetEntered, and cancelling reports
 * an empty string. The confirm button is visible only while the field holds text.
 */
package com.melromex.equitrace.repro.vet_popup;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class VetPopup extends Dialog {

    private static final String TAG = "VetPopup";
    Context context;
    EditText vetEditText;
    RecyclerView previousVetsRecyclerView;
    VetPopupCallback vetPopupCallback;

    /**
     * Maps each name to itself, so entering the same name again keeps one entry. It is filled from
     * preferences in onCreate and added to on confirm.
     */
    private HashMap<String, String> previousHISAVets = new HashMap<>();

    public VetPopup(Context context, VetPopupCallback vetPopupCallback) {
        super(context);
        this.context = context;
        this.vetPopupCallback = vetPopupCallback;
        // The popup cannot be cancelled, so it is dismissed with its screen, for example on
        // rotation, rather than leaking that screen's window.
        if (context instanceof LifecycleOwner) {
            ((LifecycleOwner) context).getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    dismiss();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_vet_popup_layout);
        vetEditText = findViewById(R.id.vet_name_edit_text);
        vetEditText.addTextChangedListener(getVetEditTextWatcher());

        findViewById(R.id.cancel_vet_button).setOnClickListener(v -> cancelButtonPressed());
        findViewById(R.id.confirm_vet_button).setOnClickListener(v -> confirmButtonPressed());

        // A malformed stored string is only logged. The list is then empty, or partly filled if
        // the failure came partway through the keys, and the popup still opens.
        previousVetsRecyclerView = findViewById(R.id.previous_vets_recycler_view);
        try {
            getPreviousVets();
        } catch (Exception e) {
            Log.e(TAG, "ERROR: " + e.getMessage());
        }
        // The names are listed from the HashMap's values, so they appear in no fixed order.
        RecyclerView.Adapter adapter = new VetListAdapter(context, new ArrayList<>(previousHISAVets.values()), getVetListAdapterCallback());
        previousVetsRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        previousVetsRecyclerView.setAdapter(adapter);

        // The title and list are hidden when no names are stored.
        findViewById(R.id.previously_entered_title).setVisibility(previousHISAVets.size() > 0? View.VISIBLE : View.GONE);
        previousVetsRecyclerView.setVisibility(previousHISAVets.size() > 0? View.VISIBLE : View.GONE);
    }

    private void getPreviousVets() throws JSONException {
        // A fresh map on each load keeps earlier entries from mixing with what is read.
        previousHISAVets = new HashMap<>();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String vetListJSON = sharedPreferences.getString("vetListJSON", "{}");
        JSONObject jsonObject = new JSONObject(vetListJSON);
        Iterator<String> iter = jsonObject.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            String value = jsonObject.getString(key);
            previousHISAVets.put(key, value);
        }
    }

    private void storePreviousVets() {
        // Each name is saved as both key and value, for example {"Vet A":"Vet A"}.
        JSONObject jsonObject = new JSONObject(previousHISAVets);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("vetListJSON", jsonObject.toString());
        // apply writes in the background, so the call does not wait for the disk.
        editor.apply();
    }

    /**
     * The typed text is recorded and the whole map is stored again before the name is returned.
     */
    private String getAndStorePreviousVet() {
        String mapKey = vetEditText.getText().toString();
        String mapValue = vetEditText.getText().toString();
        previousHISAVets.put(mapKey, mapValue);
        storePreviousVets();
        if (mapValue.length() == 0) mapValue = mapKey;
        return mapValue;
    }

    private VetListAdapterCallback getVetListAdapterCallback() {
        // Tapping a stored name fills the field and goes through confirm, so the name is stored
        // again and reported. With no popup callback, a tap does nothing.
        return s -> {
            if (vetPopupCallback != null) {
                vetEditText.setText(s);
                confirmButtonPressed();
            }
        };
    }

    private void confirmButtonPressed() {
        // Empty text is neither stored nor reported.
        if (vetEditText.length() > 0) {
            getAndStorePreviousVet();
            vetPopupCallback.vetEntered(vetEditText.getText().toString());
        }
    }

    private void cancelButtonPressed() {
        // Note Vet text is empty when nothing input
        vetPopupCallback.vetEntered("");
    }

    private TextWatcher getVetEditTextWatcher() {
        return new TextWatcher () {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // INVISIBLE rather than GONE keeps the button's space, so the layout does not
                // shift while typing.
                findViewById(R.id.confirm_vet_button).setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
            }
        };
    }
}
