/*
 * Fragment that shows the user's first and last name and, only when HisaUtils.isUSA is true, the
 * HISA fields: date of birth, HISA person number, a yes/no toggle that enables them and a button
 * that opens a user-filter popup. Fields are filled from the UserDetails singleton. onResume sets
 * the toggle from isHisaEnabled, and its listener drives updateHISAUI. The retrieve button checks
 * name and date of birth, shows a progress dialog, queries HisaAPI and, on the UI thread, fills in
 * the first result's ID.
 */
package com.melromex.equitrace;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.transition.Fade;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melromex.equitrace.api.hisa_api.api_calls.GetPersonCallback;
import com.melromex.equitrace.api.hisa_api.api_calls.HisaAPI;
import com.melromex.equitrace.api.hisa_api.models.HisaPerson;
import com.melromex.equitrace.hisa.procedures.hisa_records_to_send.HisaUsersPopup;
import com.melromex.equitrace.hisa.procedures.hisa_records_to_send.HisaUsersPopupCallback;
import com.melromex.equitrace.hisa.utils.HisaUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class NewUserDetailsFragment extends Fragment implements HisaUsersPopupCallback
{
    SegmentedGroupYesNo showHisaSegmented;
    EditText dobEditText;
    EditText hisaNumberEditText;
    /**
     * Holds at most one progress dialog; cancelProgressDialog cancels it and sets the field back
     * to null.
     */
    ProgressDialog mDialog = null;
    DateTimeUtils dateTimeUtils;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_new_user_details, container, false);
        dateTimeUtils = new DateTimeUtils(getActivity());
        Bundle args = getArguments();

        // Read from "editHisaDetails". Only when it is true is the title set and the retrieve
        // button given a click listener; otherwise that button can be visible in the USA but does
        // nothing.
        boolean firstTime = args != null ? args.getBoolean("editHisaDetails", false) : false; //set when HISA details are being edited


        TextView titleTextView = view.findViewById(R.id.title_text_view);
        if(firstTime)
        {
            titleTextView.setText(R.string.user_details);
            Button button = view.findViewById(R.id.retrieve_person_hisa_button);
            button.setOnClickListener(view1 -> retrieveHisaPerson());
        }

        showHisaSegmented = view.findViewById(R.id.show_hisa_segmented);
        // RadioGroup calls this when the checked button changes, including the programmatic check
        // in onResume, so the enabled state follows the stored setting.
        showHisaSegmented.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                updateHISAUI(checkedId == R.id.show_hisa_yes_button);
            }
        });
        // Outside the USA every HISA view below is GONE and only the names remain.
        showHisaSegmented.setVisibility(HisaUtils.isUSA(getActivity()) ? View.VISIBLE : View.GONE);

        Button selectUsersButton = view.findViewById(R.id.select_users_review_hisa);
        selectUsersButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                filterUsersHISA();
            }
        });
        selectUsersButton.setVisibility(HisaUtils.isUSA(getActivity()) ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.retrieve_person_hisa_button).setVisibility(HisaUtils.isUSA(getActivity()) ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.show_hisa_status_add_ids_text_view).setVisibility(HisaUtils.isUSA(getActivity()) ? View.VISIBLE : View.GONE);

        EditText firstNameEditText = view.findViewById(R.id.first_name);
        firstNameEditText.setText(UserDetails.getInstance().getFirstName());
        EditText lastNameEditText = view.findViewById(R.id.last_name);
        lastNameEditText.setText(UserDetails.getInstance().getLastName());

        LinearLayout dobLinearLayout = view.findViewById(R.id.date_of_birth_linear_layout);
        dobLinearLayout.setVisibility(HisaUtils.isUSA(getActivity()) ? View.VISIBLE : View.GONE);
        dobEditText = view.findViewById(R.id.date_of_birth_edit_text);
        dobEditText.setVisibility(HisaUtils.isUSA(getActivity()) ? View.VISIBLE : View.GONE);
        dobEditText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectDOB();
            }
        });
        dobEditText.setText(UserDetails.getInstance().getDob());


        TextView enterNameIfReportHisaTextView = view.findViewById(R.id.enter_name_if_report_hisa);
        enterNameIfReportHisaTextView.setVisibility(HisaUtils.isUSA(getActivity()) ? View.VISIBLE : View.GONE);

        TextView hisaNumberTextView = view.findViewById(R.id.hisa_number_text_view);
        hisaNumberTextView.setVisibility(HisaUtils.isUSA(getActivity()) ? View.VISIBLE : View.GONE);
        hisaNumberEditText = view.findViewById(R.id.hisa_number);
        hisaNumberEditText.setVisibility(HisaUtils.isUSA(getActivity()) ? View.VISIBLE : View.GONE);
        if(HisaUtils.isUSA(getActivity()))
        {
            // An empty stored ID gets the "P-" prefix. The watcher is attached after setText, so
            // this initial text doesn't pass through it.
            if(UserDetails.getInstance().getHisaId().length() > 0)
                hisaNumberEditText.setText(HisaUtils.HisaIdFormatted(UserDetails.getInstance().getHisaId()));
            else
                hisaNumberEditText.setText("P-");
            hisaNumberEditText.addTextChangedListener(HisaUtils.hisaNumberTextWatcher(hisaNumberEditText, "P"));
        }

        TextView hisaNumberPleaseTextView = view.findViewById(R.id.hisa_number_please_text_view);
        hisaNumberPleaseTextView.setVisibility(HisaUtils.isUSA(getActivity()) ? View.VISIBLE : View.GONE);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        showHisaSegmented.check(UserDetails.getInstance().isHisaEnabled() ? R.id.show_hisa_yes_button : R.id.show_hisa_no_button);
    }

    /**
     * When disabled, labels fade to 0.4 alpha and the number field and buttons are turned off. It
     * uses getView(), so it is valid only once onCreateView has returned.
     */
    public void updateHISAUI(boolean enabled)
    {
        TextView hisaNumberTextView = getView().findViewById(R.id.hisa_number_text_view);
        hisaNumberTextView.setAlpha(enabled ? 1.0f : 0.4f);
        getView().findViewById(R.id.hisa_number).setEnabled(enabled);
        getView().findViewById(R.id.retrieve_person_hisa_button).setEnabled(enabled);

        TextView hisaNumberPleaseTextView = getView().findViewById(R.id.hisa_number_please_text_view);
        hisaNumberPleaseTextView.setAlpha(!enabled ? 0.4f : 1.0f);
        getView().findViewById(R.id.select_users_review_hisa).setEnabled(enabled);
    }

    public void selectDOB()
    {
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        final int day = calendar.get(Calendar.DATE);
        final int month = calendar.get(Calendar.MONTH);
        final int year = calendar.get(Calendar.YEAR);

        // The picker's month is zero-based, so 1 is added. Example: 5 March arrives as month 2 and
        // is passed as 3.
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), (view, year1, monthOfYear, dayOfMonth) -> {
            String strDOB = HisaUtils.dateAsString(year1, monthOfYear + 1, dayOfMonth);
            dobEditText.setText(strDOB);
        }, year, month, day);
        // Rules out a date of birth in the future.
        dialog.getDatePicker().setMaxDate(new Date().getTime());
        dialog.show();
    }


    private void filterUsersHISA()
    {
        // The popup is built on the activity's root decor view, which is dimmed just before the
        // popup is shown centred.
        HisaUsersPopup hisaUsersPopup = new HisaUsersPopup(getActivity(), (ViewGroup)getActivity().getWindow().getDecorView().getRootView());

        hisaUsersPopup.setEnterTransition(new Fade());
        hisaUsersPopup.setExitTransition(new Fade());

        hisaUsersPopup.setOutsideTouchable(false);
        hisaUsersPopup.setFocusable(true);
        hisaUsersPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ActivityUtils.applyDim((ViewGroup)getActivity().getWindow().getDecorView().getRootView());
        hisaUsersPopup.showAtLocation(getView(), Gravity.CENTER, 0, 0);
    }

    private void retrieveHisaPerson()
    {
        // Reads the fields' current text rather than UserDetails, so unsaved edits are what gets
        // searched.
        String firstName = ((EditText)getView().findViewById(R.id.first_name)).getText().toString().trim();
        String lastName = ((EditText)getView().findViewById(R.id.last_name)).getText().toString().trim();
        String dob = ((EditText)getView().findViewById(R.id.date_of_birth_edit_text)).getText().toString().trim();
        // Messages pile up one per line, and trim drops the last newline. Example: a missing last
        // name and date of birth give two lines in one dialog.
        String error = "";

        if(firstName.length() == 0)
            error += "Please insert a first name.\n";

        if(lastName.length() == 0)
            error += "Please insert a last name.\n";

        if(dob.length() == 0)
            error += "Please insert a date of birth.\n";

        error = error.trim();
        if(error.length() > 0)
        {
            showErrorDialog(error);
            return;
        }

        HisaAPI hisaAPI = new HisaAPI();
        // Shown before the call so that both callbacks can close it with cancelProgressDialog.
        showPleaseWait();
        hisaAPI.getPersonByNameAndDOB(firstName, lastName, dob, new GetPersonCallback()
        {
            @Override
            public void personResult(final ArrayList<HisaPerson> hisaPerson)
            {
                // A fragment that has left its screen meanwhile has nothing left to show.
                if(getActivity() == null)
                    return;
                // Work on views is posted to the UI thread, and isAdded is checked again because
                // the fragment can detach between posting and running.
                getActivity().runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        if(!isAdded())
                            return;
                        cancelProgressDialog();
                        // No match gives an error; with several matches only the first one's ID is
                        // used.
                        if(hisaPerson.size() == 0)
                        {
                            showErrorDialog(getString(R.string.no_results_from_hisa));
                            return;
                        }

                        hisaNumberEditText.setText(HisaUtils.HisaIdFormatted(hisaPerson.get(0).getHisaPersonID()));
                    }
                });
            }

            @Override
            public void onError()
            {
                if(getActivity() == null)
                    return;
                // Failure shows the same message as an empty result.
                getActivity().runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        if(!isAdded())
                            return;
                        cancelProgressDialog();
                        showErrorDialog(getString(R.string.no_results_from_hisa));
                    }
                });
            }
        });
    }

    private void showErrorDialog(String errorDescription)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(errorDescription);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok, (dialog, id) -> {
            dialog.cancel();
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void showPleaseWait()
    {
        // Any earlier dialog is cancelled first, so only one is open and none loses its reference.
        if(mDialog != null)
            cancelProgressDialog();

        mDialog = new ProgressDialog(getActivity());
        mDialog.setMessage(getString(R.string.please_wait));
        mDialog.setCancelable(true);
        mDialog.show();
    }

    private void cancelProgressDialog()
    {
        if(mDialog != null)
        {
            mDialog.cancel();
            mDialog = null;
        }
    }

    /**
     * Required by HisaUsersPopupCallback; both are empty, so the popup's refresh requests change
     * nothing here.
     */
    @Override
    public void refreshTitle()
    {

    }

    @Override
    public void refreshLists()
    {

    }
}
