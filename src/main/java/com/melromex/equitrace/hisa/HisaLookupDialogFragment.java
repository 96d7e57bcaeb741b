/*
 * A bottom sheet dialog that lets the user look up a horse by name through HisaAPI autocomplete,
 * pick one from the matches, check its details and confirm it. It starts from the "hisaHorses"
 * list and "name" text in its arguments. Each non-empty edit of the name field sends a request,
 * and the result replaces the adapter's list on the UI thread. Tapping a match swaps the list
 * screen for the details screen and records the horse in selectedHorse. The details cancel button
 * swaps back and clears it, while confirm hands selectedHorse to the listener, if one is set, and
 * dismisses.
 */
package com.melromex.equitrace.hisa;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.melromex.equitrace.R;
import com.melromex.equitrace.api.hisa_api.api_calls.GetHorseByNameAutocompleteCallback;
import com.melromex.equitrace.api.hisa_api.api_calls.HisaAPI;
import com.melromex.equitrace.api.hisa_api.models.HisaAutocompleteHorse;

import java.util.ArrayList;

public class HisaLookupDialogFragment extends BottomSheetDialogFragment {
    public static String TAG = "HisaLookupDialogFragment";

    private Button cancelButton;
    private EditText nameEditText;

    private HisaNameAutocompleteArrayAdapter arrayAdapter;

    private ConstraintLayout possibleMatchesConstraintLayout;
    private ConstraintLayout horseDetailsConstraintLayout;

    /**
     * Set by showDetailsScreen and reset to null by hideDetailsScreen, so it is null whenever the
     * list screen has just been shown.
     */
    private HisaAutocompleteHorse selectedHorse;


    private TextView horseNameVerifiedTextView;
    private TextView ownerTextView;
    private TextView responsiblePersonTextView;
    private TextView damTextView;
    private TextView dateOfBirthTextView;

    private Button hisaHorseDetailsCancelButton;
    private Button confirmHisaHorseButton;

    /**
     * Optional: while it is null, confirming still dismisses the sheet but the chosen horse goes
     * nowhere, so callers must set it before the user can confirm.
     */
    private HisaLookupDialogListener hisaLookupDialogListener;

    public interface HisaLookupDialogListener {
        void onHorseConfirmed(HisaAutocompleteHorse hisaAutocompleteHorse);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialog);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog =  super.onCreateDialog(savedInstanceState);
        // The bottom sheet view only exists once the dialog is shown, so expansion is done in the
        // show listener. It forces the sheet fully open instead of at its partial peek height.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog dialog1 = (BottomSheetDialog) dialog;

                FrameLayout bottomSheet = dialog1.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_hisa_lookup_layout, container, false);
        // getArguments() is dereferenced without a check, so the fragment must be created with an
        // arguments Bundle. A missing list becomes an empty one so the adapter never holds null.
        ArrayList<HisaAutocompleteHorse> hisaHorses = getArguments().getParcelableArrayList("hisaHorses");
        if (hisaHorses == null) {
            hisaHorses = new ArrayList<>();
        }
        String nameFromMainscreen = getArguments().getString("name", "");

        cancelButton = view.findViewById(R.id.hisa_lookup_cancel_button);
        cancelButton.setOnClickListener(v -> {
            dismiss();
        });
        nameEditText = view.findViewById(R.id.horse_name_edit_text);
        // The prefilled name is set before the watcher is attached, so it does not trigger a
        // lookup. The passed-in horses stay listed until the user edits the field.
        nameEditText.setText(nameFromMainscreen);
        nameEditText.addTextChangedListener(nameTextWatcher());
        RecyclerView recyclerView = view.findViewById(R.id.hisa_horses_recycler_view);
        // Rows report taps through itemSelectedCallback, which opens the details screen for the
        // tapped horse.
        arrayAdapter = new HisaNameAutocompleteArrayAdapter(getActivity(), hisaHorses, itemSelectedCallback());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The list's own size does not depend on its contents, so RecyclerView can skip
        // re-measuring it when the data changes.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(arrayAdapter);

        possibleMatchesConstraintLayout = view.findViewById(R.id.possible_matches_constraint_layout);
        horseDetailsConstraintLayout = view.findViewById(R.id.hisa_horse_details_constraint_layout);

        horseNameVerifiedTextView = view.findViewById(R.id.horse_name_verified_text_view);
        ownerTextView = view.findViewById(R.id.owner_text_view);
        responsiblePersonTextView = view.findViewById(R.id.responsible_person_text_view);
        damTextView = view.findViewById(R.id.dam_text_view);
        dateOfBirthTextView = view.findViewById(R.id.dob_text_view);

        hisaHorseDetailsCancelButton = view.findViewById(R.id.hisa_horse_details_cancel_button);
        hisaHorseDetailsCancelButton.setOnClickListener(v -> {
            showListScreen();
        });

        confirmHisaHorseButton = view.findViewById(R.id.hisa_horse_confirm_button);
        confirmHisaHorseButton.setOnClickListener(v -> {
            if (hisaLookupDialogListener != null) {
                // Passes whatever selectedHorse holds at the time of the tap; the listener
                // receives null if no match has been picked since the list screen was last shown.
                hisaLookupDialogListener.onHorseConfirmed(selectedHorse);
            }
            dismiss();
        });


        // Opens on the list screen, which also hides the details panel and clears any selection.
        showListScreen();
        return view;
    }

    public void setHisaLookupDialogListener (HisaLookupDialogListener hisaLookupDialogListener) {
        this.hisaLookupDialogListener = hisaLookupDialogListener;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private TextWatcher nameTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the field sends no request, so the previous results stay listed. There
                // is no delay or cancelling between keystrokes; each edit makes a new HisaAPI
                // call, and whichever callback runs last sets the list.
                if (s.length() > 0) {
                    HisaAPI hisaAPI = new HisaAPI();
                    hisaAPI.getHorseByAutocomplete(s.toString(), getHorseByNameAutoCompleteCallback());
                }
            }
        };
    }

    public GetHorseByNameAutocompleteCallback getHorseByNameAutoCompleteCallback() {
        return new GetHorseByNameAutocompleteCallback() {
            @Override
            public void horsesResult(ArrayList<HisaAutocompleteHorse> hisaAutocompleteHorses) {
                // The response can come back after the fragment has left its activity, when
                // getActivity() returns null; the result is then dropped.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // The adapter change and its notifyDataSetChanged must run on the main thread, so
                // the result is posted there. The adapter keeps the delivered list itself, not a
                // copy.
                activity.runOnUiThread(() -> arrayAdapter.setList(hisaAutocompleteHorses));
            }
            @Override
            public void onError() {

            }
        };
    }

    public HisaNameAutocompleteArrayAdapter.HisaHorseItemSelectedCallback itemSelectedCallback() {
        return hisaAutocompleteHorse -> {
           showDetailsScreen(hisaAutocompleteHorse);
        };
    }

    /**
     * hideListScreen runs first so the list panel and the top cancel button disappear before the
     * details panel appears. The horse's fields fill the text views, with year of birth shown in
     * the date-of-birth view.
     */
    public void showDetailsScreen(HisaAutocompleteHorse hisaAutocompleteHorse) {
        hideListScreen();
        selectedHorse = hisaAutocompleteHorse;
        horseDetailsConstraintLayout.setVisibility(View.VISIBLE);
        horseNameVerifiedTextView.setText(hisaAutocompleteHorse.getName());
        ownerTextView.setText(hisaAutocompleteHorse.getOwnerName());
        responsiblePersonTextView.setText(hisaAutocompleteHorse.getResponsiblePersonName());
        damTextView.setText(hisaAutocompleteHorse.getDamName());
        dateOfBirthTextView.setText(hisaAutocompleteHorse.getYearOfBirthString());
    }

    /**
     * Blanks every field as well as hiding the panel, so a later selection never briefly shows the
     * previous horse's values.
     */
    public void hideDetailsScreen() {
        horseDetailsConstraintLayout.setVisibility(View.GONE);
        horseNameVerifiedTextView.setText("");
        ownerTextView.setText("");
        responsiblePersonTextView.setText("");
        damTextView.setText("");
        dateOfBirthTextView.setText("");
        selectedHorse = null;
    }

    /**
     * Calls hideDetailsScreen first, which also nulls selectedHorse. Going back to the list
     * therefore always drops the current choice.
     */
    public void showListScreen() {
        hideDetailsScreen();
        cancelButton.setVisibility(View.VISIBLE);
        possibleMatchesConstraintLayout.setVisibility(View.VISIBLE);
    }

    public void hideListScreen() {
        cancelButton.setVisibility(View.GONE);
        possibleMatchesConstraintLayout.setVisibility(View.GONE);
    }
}
