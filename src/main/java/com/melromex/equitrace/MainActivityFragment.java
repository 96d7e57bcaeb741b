/*
 * Drives the app's home screen: it inflates the main layout, then enables, dims or hides feature
 * buttons based on access level, premium status, farm type and demo state read from the
 * UserDetails singleton. The host activity pushes updates in through public methods such as
 * onActivityResume, updateStatusButton, updateNotificationsButton, showPaidOptions and
 * updateTitleAndButtonsFromMode; several of these hop onto the UI thread and return early when the
 * view or activity is gone. On resume it checks recent HISA drug and vaccine procedures to enable
 * a review button, or may prompt for a HISA ID. An Intercom unread-count listener is registered in
 * onActivityResume and removed in onPause.
 */
package com.melromex.equitrace;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.melromex.equitrace.api.hisa_api.api_calls.HisaAPI;
import com.melromex.equitrace.divisions.models.Division;
import com.melromex.equitrace.divisions.user_divisions_switcher.UserDivisionsSelectorDialog;
import com.melromex.equitrace.hisa.procedures.db.ProcedureDB;
import com.melromex.equitrace.hisa.procedures.model.Procedure;
import com.melromex.equitrace.hisa.utils.HisaUtils;
import com.melromex.equitrace.intercom.IntercomUtils;
import com.melromex.equitrace.recency.RecencyDB;
import com.melromex.scannersdk.ScanServiceListener;

import io.intercom.android.sdk.UnreadConversationCountListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Locale;

public class MainActivityFragment extends Fragment {
    /**
     * Singleton fetched in onCreateView; onActivityResume and updateTitleAndButtonsFromMode take
     * their own UserDetails argument, which shadows this field inside those methods.
     */
    private UserDetails userDetails;
    private Button changeFarmButton;
    private Button contactSupportButton;
    private TextView farmLabel;
    private Button findHorseButton;
    private TextView lastSyncLabel;
    /**
     * Kept so hideHisaIdAlert can dismiss the dialog that showHisaIdAlert built.
     */
    private AlertDialog hisaAlert;
    private ImageButton notificationImageButton;
    private ProgressBar progressBar;
    /**
     * Held in a field so onPause removes the very instance that setupIntercom registered.
     */
    private UnreadConversationCountListener unreadConversationCountListener;
    private LinearLayout divisionsLinearLayout;
    private ImageButton divisionsImageButton;
    private TextView divisionsTextView;

    /**
     * Looks up the views the other methods rely on, so it must run before any of them touch these
     * fields. Dimming uses alpha 0.5 plus setClickable(false) rather than hiding, which
     * updateTitleAndButtonsFromMode later reverses.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        userDetails = UserDetails.getInstance();

        View view = getActivity().getLayoutInflater().inflate(R.layout.activity_main, container, false);

        changeFarmButton = view.findViewById(R.id.ChangeFarm);
        findHorseButton = view.findViewById(R.id.FindHorse);
        farmLabel = view.findViewById(R.id.FarmNameLabel);
        lastSyncLabel = view.findViewById(R.id.LastSync);
        contactSupportButton = view.findViewById(R.id.ContactSupport);

        notificationImageButton = view.findViewById(R.id.notification_image_button);
        // The notification button and its progress bar stay hidden until updateNotificationsButton
        // first reports a count.
        notificationImageButton.setVisibility(View.GONE); // so hidden by default
        progressBar = view.findViewById(R.id.progress_bar_notifications);
        progressBar.setVisibility(View.GONE); // so hidden by default

        divisionsLinearLayout = view.findViewById(R.id.divisions_linear_layout);
        divisionsImageButton = view.findViewById(R.id.divisions_image_button);
        // Tapping the divisions icon opens the selector dialog built in openDivisionsSwitcher.
        divisionsImageButton.setOnClickListener(view1 -> openDivisionsSwitcher());
        divisionsTextView = view.findViewById(R.id.divisions_text_view);

        setFindHorseBelow(getView(), R.id.ConnectButton);
        updateLastSync(getContext());

        TextView staging = view.findViewById(R.id.staging_text_view);
        if (HisaAPI.pointingToStaging()) {
            staging.setVisibility(View.VISIBLE);
        } else {
            staging.setVisibility(View.GONE);
        }
        farmLabel.setText(userDetails.getFarmCode());

        Button soundButton = view.findViewById(R.id.soundButton);
        // Sound is assumed on in the layout, so only the off state needs its label and end icon
        // swapped.
        if (!userDetails.isSoundOn()) {
            soundButton.setText(R.string.soundOff);
            Drawable img = getResources().getDrawable( R.drawable.soundoff );
            soundButton.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
        }

        TextView title = view.findViewById(R.id.AppTitle);
        title.setText(userDetails.titleFromMode());

        if (userDetails.isDemoUser()) {
            setAsDemoUser(view);
        }

        // Non-premium users and LEVEL_2 users get the treatments, vaccines and mare buttons dimmed
        // and made unclickable from the start.
        if (!userDetails.isPremium() || userDetails.getUserType() == User.LEVEL_2) {
            view.findViewById(R.id.buttonTreatmentsToGive).setAlpha(0.5f);
            view.findViewById(R.id.buttonTreatmentsToGive).setClickable(false);
            view.findViewById(R.id.buttonVaccines).setAlpha(0.5f);
            view.findViewById(R.id.buttonVaccines).setClickable(false);
            view.findViewById(R.id.buttonMareManagement).setAlpha(0.5f);
            view.findViewById(R.id.buttonMareManagement).setClickable(false);
        }

        return view;
    }

    /**
     * Re-anchors the find-horse button below the view with the given id, with a 50-pixel top
     * margin. The new RelativeLayout params copy only the width and height of the old ones, so
     * earlier rules on that button are dropped. Nothing changes when the view passed in is null.
     */
    private void setFindHorseBelow(View view, int id) {
        if (view != null) {
            RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(findHorseButton.getLayoutParams());
            relParams.addRule(RelativeLayout.BELOW, id);
            relParams.setMargins(0, 50, 0, 0);
            findHorseButton.setLayoutParams(relParams);
        }
    }

    /**
     * Same re-anchoring as setFindHorseBelow, applied to the contact-support button;
     * onActivityResume places it under ChangeFarm or Setup depending on how many farms the user
     * has.
     */
    private void setContactSupportBelow(View view, int id) {
        if (view != null) {
            RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(contactSupportButton.getLayoutParams());
            relParams.addRule(RelativeLayout.BELOW, id);
            relParams.setMargins(0, 50, 0, 0);
            contactSupportButton.setLayoutParams(relParams);
        }
    }

    /**
     * Same pattern with a 40-pixel top margin, for the last-sync label.
     */
    private void setLastSyncBelow(View view, int id) {
        if (view != null) {
            RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(lastSyncLabel.getLayoutParams());
            relParams.addRule(RelativeLayout.BELOW, id);
            relParams.setMargins(0, 40, 0, 0);
            lastSyncLabel.setLayoutParams(relParams);
        }
    }

    /**
     * Can be called from any thread; the view changes are posted to the UI thread. The view is
     * checked again inside the Runnable because it may have been destroyed by the time the post
     * runs.
     */
    public void showPaidOptions(Boolean show) {
        if (getView() == null || getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Official farms always lose the data, treatment, procedure, mare, vaccine, import
                // and find-horse buttons, whatever show says.
                if (userDetails.getFarmType() == UserDetails.FarmType.Official) {
                    if (getView() != null) {
                        getView().findViewById(R.id.viewData).setVisibility(View.GONE);
                        getView().findViewById(R.id.buttonTreatmentsToGive).setVisibility(View.GONE);
                        getView().findViewById(R.id.procedures_button).setVisibility(View.GONE);
                        getView().findViewById(R.id.buttonMareManagement).setVisibility(View.GONE);
                        getView().findViewById(R.id.buttonVaccines).setVisibility(View.GONE);

                        getView().findViewById(R.id.importDocument).setVisibility(View.GONE);
                        getView().findViewById(R.id.FindHorse).setVisibility(View.GONE);
                    }
                } else {
                    if (getView() != null) {
                        // INVISIBLE rather than GONE keeps each button's space, so the
                        // RelativeLayout positions of its neighbours stay put.
                        getView().findViewById(R.id.viewData).setVisibility(show ? View.VISIBLE : View.INVISIBLE);

                        // Demo users only get the view-data button toggled; their import button
                        // was already removed by setAsDemoUser.
                        if (!userDetails.isDemoUser()) {
                            getView().findViewById(R.id.importDocument).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                            getView().findViewById(R.id.viewData).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                            getView().findViewById(R.id.buttonTreatmentsToGive).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                            getView().findViewById(R.id.procedures_button).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                            getView().findViewById(R.id.buttonMareManagement).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                            getView().findViewById(R.id.buttonVaccines).setVisibility(show ? View.VISIBLE : View.INVISIBLE);

                            getView().findViewById(R.id.FindHorse).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Relabels the scan and setup buttons for demo mode and removes the import button;
     * onCreateView calls it only when isDemoUser holds.
     */
    public void setAsDemoUser(View view) {
        Button scanButton = view.findViewById(R.id.ConnectButton);
        scanButton.setText(R.string.demoScan);

        Button setupButton = view.findViewById(R.id.Setup);
        setupButton.setText(R.string.exitDemo);
        view.findViewById(R.id.importDocument).setVisibility(View.GONE);
    }

    /**
     * Shows the older of the horse and scan sync timestamps, both in seconds. A scan timestamp of
     * 0 is treated as never synced and ignored. Example: horse 1000 and scan 800 give 800; horse
     * 1000 and scan 0 give 1000; both 0 show the no-sync text.
     */
    public void updateLastSync(Context context) {
        long lastSync = HorseDB.getInstance().lastSyncTs();
        long lastLocatedSync = ScanDB.getInstance().lastSyncTs();
        if (lastLocatedSync > 0 && lastLocatedSync < lastSync) {
            lastSync = lastLocatedSync;
        }
        if (lastSync == 0) {
            lastSyncLabel.setText(R.string.no_sync);
        } else {
            // Timestamps are multiplied by 1000 because Date takes milliseconds; date and time are
            // formatted separately using the device's locale settings from the given context.
            lastSyncLabel.setText(String.format(Locale.getDefault(), getString(R.string.last_sync), "5.5.44", android.text.format.DateFormat.getDateFormat(context).format(new Date(1000l * lastSync)), android.text.format.DateFormat.getTimeFormat(context).format(new Date(1000l * lastSync))));
        }

    }

    /**
     * Refreshes the division labels on every resume; any exception thrown there is swallowed so
     * resuming goes on.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            updateLabelsForDivisions();
        } catch (Exception e) {}
    }

    /**
     * Called by the host activity on its own resume. It refreshes HISA state, the farm label and
     * buttons, Intercom, the last-sync label, the title and the division labels, and it rebuilds
     * the sorted horse list and the recency data.
     */
    public void onActivityResume(Context context, UserDetails userDetails) {
        // The HISA branch runs only for authorized users for whom HisaUtils.isUSA holds.
        if (UserDetails.getInstance().isAuthorized() && HisaUtils.isUSA(getActivity())) { // i.e. login successful
            View view = getView();

            if (view != null) {
                // Full-access users who already have a HISA id get the review button; everyone
                // else falls into the prompt branch below.
                if (UserDetails.getInstance().getHisaId().length() > 0 && UserDetails.getInstance().getUserType() == User.FULL_ACCESS) {
                    long now = System.currentTimeMillis() / 1000;
                    ArrayList<Procedure> drugProcedures = new ArrayList<>();
                    ArrayList<Procedure> vaccineProcedures = new ArrayList<>();
                    try {
                        HorseDrugDB horseDrugDB = HorseDrugDB.getInstance();
                        long hisaAutoReportEarliestAutoReportDate;
                        // The window is the last two days: 2 × 24 × 60 × 60 = 172800 seconds back
                        // from now, in epoch seconds.
                        long earliestDate = hisaAutoReportEarliestAutoReportDate = now - (2 * 24 * 60 * 60);
                        drugProcedures = horseDrugDB.getHisaProceduresToSend(null, hisaAutoReportEarliestAutoReportDate, now, false);
                        vaccineProcedures = ProcedureDB.getInstance().getHisaProceduresToSend(earliestDate, now, false);
                    } catch (Exception e) {
                    }

                    // If either query throws, its list stays empty, so the button falls back to
                    // the dimmed state below.
                    view.findViewById(R.id.review_hisa_treatments).setVisibility(View.VISIBLE);
                    // With nothing to report from either list the review button stays visible but
                    // is dimmed and unclickable.
                    if (drugProcedures.size() + vaccineProcedures.size() == 0) {
                        getView().findViewById(R.id.review_hisa_treatments).setAlpha(0.5f);
                        getView().findViewById(R.id.review_hisa_treatments).setClickable(false);
                    } else {
                        getView().findViewById(R.id.review_hisa_treatments).setAlpha(1f);
                        getView().findViewById(R.id.review_hisa_treatments).setClickable(true);
                    }
                } else {
                    // The previous flag value is read before it is set to true, so the prompt
                    // appears only on a call where the flag was still false.
                    boolean showAlert = HisaUtils.getHisaUpdateCheck(getActivity());
                    HisaUtils.setHisaUpdateCheck(getActivity(), true);
                    if (!showAlert) {
                        showHisaIdAlert();
                    }
                }
            }
        }

        // userDetails here is the method argument, not the field.
        farmLabel.setText(userDetails.getFarmCode());
        // With several farms the change-farm button appears and contact support moves below it;
        // otherwise the button turns invisible and contact support sits below Setup.
        if (userDetails.multipleFarms()) {
            changeFarmButton.setVisibility(View.VISIBLE);
            setContactSupportBelow(getView(), R.id.ChangeFarm);
        } else {
            changeFarmButton.setVisibility(View.INVISIBLE);
            setContactSupportBelow(getView(), R.id.Setup);
        }


        // Paired with hideIntercom in onPause, so each resume registers a fresh listener.
        setupIntercom();

        updateLastSync(context);

        // Regenerated here so lists built from HorseDB reflect any sync that happened while the
        // screen was away.
        HorseDB.getInstance().generateSortedListByName();
        RecencyDB.getInstance().updateLocalDB();

        if (getView() != null) {
            TextView title = getView().findViewById(R.id.AppTitle);
            title.setText(userDetails.titleFromMode());
        }

        updateLabelsForDivisions();
    }

    /**
     * Makes Intercom in-app messages visible and registers a listener that relabels the
     * contact-support button whenever the unread count changes.
     */
    private void setupIntercom() {
        IntercomUtils.setInAppMessageVisibilityVisible();
        unreadConversationCountListener = getUnreadConversationCountListener();
        IntercomUtils.setUnreadConversationCountListener(unreadConversationCountListener);
    }

    /**
     * Removes the listener stored by setupIntercom before hiding in-app messages.
     */
    private void hideIntercom() {
        IntercomUtils.removeUnreadConversationCountListener(unreadConversationCountListener);
        IntercomUtils.setInAppMessageVisibilityGone();
    }

    /**
     * Intercom messages and the unread listener are active only while this fragment is resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        hideIntercom();
    }

    /**
     * The count passed to the callback is ignored; updateSetupButtonText reads it again from
     * IntercomUtils.
     */
    private UnreadConversationCountListener getUnreadConversationCountListener() {
        return unreadCount -> updateSetupButtonText();
    }

    /**
     * Any failure, including a null view after the fragment is torn down, is logged instead of
     * thrown.
     */
    private void updateSetupButtonText() {
        try {
            Button settingsButton = getView().findViewById(R.id.ContactSupport);
            
            // Zero unread shows the plain label; otherwise the count is inserted into a format
            // string, for example 3 giving the contact_support_count text filled with 3.
            if (IntercomUtils.getUnreadConversationCount() == 0) {
                settingsButton.setText(R.string.contact_support);
            } else {
                settingsButton.setText(getString(R.string.contact_support_count, IntercomUtils.getUnreadConversationCount()));
            }
        } catch (Exception e) {
            Log.e("EquiTrace", "Unable to set up intercom button text: " + e.getMessage());
        }
    }

    /**
     * Reapplies title and button states when the user's mode or access level changes, posting the
     * work to the UI thread. Each button is either fully enabled (alpha 1, clickable) or dimmed
     * (alpha 0.5, unclickable).
     */
    public void updateTitleAndButtonsFromMode(UserDetails userDetails) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getView() != null) {
                    TextView title = getView().findViewById(R.id.AppTitle);
                    title.setText(userDetails.titleFromMode());
                    // Viewing data is allowed for FULL_ACCESS, LIMITED_HORSE and any view-only
                    // user; other types get it dimmed.
                    if (userDetails.getUserType() == User.FULL_ACCESS || userDetails.getUserType() == User.LIMITED_HORSE || userDetails.viewOnly()) {
                        getView().findViewById(R.id.viewData).setAlpha(1f);
                        getView().findViewById(R.id.viewData).setClickable(true);
                    } else {
                        getView().findViewById(R.id.viewData).setAlpha(0.5f);
                        getView().findViewById(R.id.viewData).setClickable(false);
                    }
                    if (userDetails.isPremium() && userDetails.getUserType() != User.LEVEL_2) {
                        getView().findViewById(R.id.buttonTreatmentsToGive).setAlpha(1f);
                        getView().findViewById(R.id.buttonTreatmentsToGive).setClickable(true);
                    } else {
                        getView().findViewById(R.id.buttonTreatmentsToGive).setAlpha(0.5f);
                        getView().findViewById(R.id.buttonTreatmentsToGive).setClickable(false);
                    }
                    // Vaccines need premium and exclude LEVEL_2, LEVEL_1 and VIEW_ONLY types,
                    // which is stricter than the treatments rule just above.
                    if (userDetails.isPremium() && (userDetails.getUserType() != User.LEVEL_2 && userDetails.getUserType() != User.LEVEL_1 && userDetails.getUserType() != User.VIEW_ONLY)) {
                        getView().findViewById(R.id.buttonVaccines).setAlpha(1f);
                        getView().findViewById(R.id.buttonVaccines).setClickable(true);
                    } else {
                        getView().findViewById(R.id.buttonVaccines).setAlpha(0.5f);
                        getView().findViewById(R.id.buttonVaccines).setClickable(false);
                    }
                    // The procedures button is made visible in both branches; only its enabled
                    // state depends on premium, view-only and LEVEL_2.
                    if (userDetails.isPremium() && !userDetails.viewOnly() && userDetails.getUserType() != User.LEVEL_2) {
                        getView().findViewById(R.id.procedures_button).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.procedures_button).setAlpha(1f);
                        getView().findViewById(R.id.procedures_button).setClickable(true);
                    } else {
                        getView().findViewById(R.id.procedures_button).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.procedures_button).setAlpha(0.5f);
                        getView().findViewById(R.id.procedures_button).setClickable(false);
                    }

                    // Non-breeding farms lose mare management entirely; other farms see it enabled
                    // only for premium users who are not view-only.
                    if (userDetails.getFarmType() == UserDetails.FarmType.NonBreedingFarm) {
                        getView().findViewById(R.id.buttonMareManagement).setVisibility(View.GONE);
                    } else {
                        if (userDetails.isPremium() && !userDetails.viewOnly()) {
                            getView().findViewById(R.id.buttonMareManagement).setVisibility(View.VISIBLE);
                            getView().findViewById(R.id.buttonMareManagement).setAlpha(1f);
                            getView().findViewById(R.id.buttonMareManagement).setClickable(true);
                        } else {
                            getView().findViewById(R.id.buttonMareManagement).setVisibility(View.VISIBLE);
                            getView().findViewById(R.id.buttonMareManagement).setAlpha(0.5f);
                            getView().findViewById(R.id.buttonMareManagement).setClickable(false);
                        }
                    }

                    // View-only users cannot import documents.
                    if (userDetails.viewOnly()) {
                        getView().findViewById(R.id.importDocument).setAlpha(0.5f);
                        getView().findViewById(R.id.importDocument).setClickable(false);
                    } else {
                        getView().findViewById(R.id.importDocument).setAlpha(1f);
                        getView().findViewById(R.id.importDocument).setClickable(true);
                    }

                    updateLabelsForDivisions();
                }
            }
        });
    }

    /**
     * Hides the progress spinner and shows the bell, red when any notification is unread. The
     * change is posted to the UI thread, so callers on other threads can use it.
     */
    public void updateNotificationsButton(int unreadNotifications) {
        if (getView() == null || getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(() -> {
            progressBar.setVisibility(View.GONE);
            notificationImageButton.setVisibility(View.VISIBLE);

            if (unreadNotifications > 0) {
                notificationImageButton.setImageResource(R.drawable.outline_notifications_24_red);
            } else {
                notificationImageButton.setImageResource(R.drawable.outline_notifications_24);
            }
        });
    }

    /**
     * Maps each scanner connection state to a button label and tint. Unlike the other update
     * methods it touches views directly, so it has to be called on the UI thread.
     */
    public void updateStatusButton(ScanServiceListener.ConnectionStatus status) {
        if (getView() == null) {
            return;
        }
        Button connectButton = getView().findViewById(R.id.ConnectButton);
        switch (status) {
            case CONNECTING:
                connectButton.setText(R.string.Connecting);
                connectButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.verylightgreen)));
                break;
            case CONNECTED:
                connectButton.setText(R.string.Connected);
                connectButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.green)));
                break;
            case READ_MICROCHIP:
                connectButton.setText(R.string.ReadMicrochip);
                connectButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.offGreen)));
                break;
            case READY_FOR_SCAN:
                connectButton.setText(R.string.ReadyForScan);
                connectButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.offGreen)));
                break;
            case TRYING_TO_CONNECT:
                String text = getResources().getString(R.string.TryingToConnect);
                Spannable spannable = new SpannableString(text);
                // Relies on the string resource having a line break; everything from that break to
                // the end is drawn at half size, so a second line appears as smaller text.
                int start = text.indexOf("\n");
                spannable.setSpan(new RelativeSizeSpan(0.5f), start, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                connectButton.setText(spannable);
                connectButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.offGreen)));
                break;
            case CONNECT:
                connectButton.setText(R.string.connect);
                connectButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.lightYellow)));
                break;

        }
    }

    /**
     * Non-cancelable yes/no dialog; yes opens the user-details editor with the editHISA extra, and
     * no just closes it.
     */
    private void showHisaIdAlert() {
        hisaAlert = new AlertDialog.Builder(getActivity(), R.style.AlertLightGreyBackground)
                .setTitle("HISA Reporting")
                .setMessage("This version allows reporting to HISA. To use this, you need to enter your HISA number, which can be done in Other Features, Details for HISA. Do you want to enter your ID now ?")
                .setCancelable(false)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    Intent intent = new Intent(getActivity(), EditUserDetailsActivity.class);
                    intent.putExtra("editHISA", true);
                    startActivity(intent);
                })
                .create();
        hisaAlert.show();
    }

    /**
     * Does nothing when no alert was built or it is already closed.
     */
    public void hideHisaIdAlert() {
        if (hisaAlert != null && hisaAlert.isShowing()) {
            hisaAlert.dismiss();
        }
    }

    // Divisions methods
    public void updateLabelsForDivisions() {
        // Divisioned users see the division row in place of the farm label; the farm label goes
        // INVISIBLE and keeps its space, while the division row goes GONE for others.
        farmLabel.setVisibility(userDetails.isUserDivisioned() ? View.INVISIBLE : View.VISIBLE);
        divisionsLinearLayout.setVisibility(userDetails.isUserDivisioned() ? View.VISIBLE : View.GONE);

        // Shows the assigned division's name and falls back to the first farm division when no id
        // matches. Example: divisions with ids 4 and 7 and assigned 7 show the second name;
        // assigned 9 shows the first.
        if (userDetails.isUserDivisioned() && !userDetails.getFarmDivisions().isEmpty()) {
            Division division = userDetails.getFarmDivisions().get(0);
            for (Division farmDivision : userDetails.getFarmDivisions()) {
                if (farmDivision.getDivisionId() == userDetails.getUserDivisionAssigned()) {
                    division = farmDivision;
                    break;
                }
            }
            divisionsTextView.setText(division.getDivisionName());
        }
    }

    /**
     * Does nothing when the farm has no divisions.
     */
    public void openDivisionsSwitcher() {
        if (!userDetails.getFarmDivisions().isEmpty()) {
            Division selectedDivision = userDetails.getFarmDivisions().get(0);
            // The dialog lists only farm divisions whose id, as a string, appears in the user's
            // division list; the preselected one is the assigned division, or the first farm
            // division if none matches.
            ArrayList<Division> userDivisions = new ArrayList<>();
            for (Division division : userDetails.getFarmDivisions()) {
                if (division.getDivisionId() == userDetails.getUserDivisionAssigned()) {
                    selectedDivision = division;
                }

                if (userDetails.getUserDivisions().contains(String.valueOf(division.getDivisionId()))) {
                    userDivisions.add(division);
                }
            }

            UserDivisionsSelectorDialog dialog = new UserDivisionsSelectorDialog(getActivity(), userDivisions, selectedDivision.getDivisionId(), new UserDivisionsSelectorDialog.UserDivisionsSelectorDialogCallback() {
                @Override
                public void userDivisionSelected(Division division) {
                    // Choosing the division already assigned leaves everything as it is; a new
                    // choice is stored and the labels refresh.
                    if (division.getDivisionId() != userDetails.getUserDivisionAssigned()) {
                        userDetails.setUserDivisionAssigned(division.getDivisionId());
                        updateLabelsForDivisions();
                    }
                }
            });
            // A transparent window background lets the dialog's own layout draw its shape; the
            // window then wraps its content and is centered.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            Window window = dialog.getWindow();
            if (window != null) {
                int width = WindowManager.LayoutParams.WRAP_CONTENT;
                int height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setLayout(width, height);
                window.setGravity(Gravity.CENTER);
            }
            dialog.show();
        }
    }
}
