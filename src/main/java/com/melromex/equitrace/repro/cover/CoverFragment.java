/*
 * Bottom sheet that sets when a mare's next tease, cover, insemination, transfer, flush or oocyte
 * collection is due, as a Unix-seconds timestamp plus a time label written into the MareData it
 * was given. A preset toggle button or a typed number of days supplies the time: typing days
 * clears the toggle selection, and pressing a toggle clears the days field. Done and Save apply
 * any typed days, store the record through ReproDB and pass a note to the callback. Cancel
 * restores the fields from the copy taken in the constructor. For covers and inseminations, a
 * booking button contacts the stallion's owner or opens the booking form.
 */
package com.melromex.equitrace.repro.cover;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.ToggleButtonGroup;
import com.melromex.equitrace.repro.ToggleButtonGroupCallback;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.repro.stallion_booking.StallionBookingFragment;
import com.melromex.equitrace.repro.stallion_booking.StallionBookingSavedCallback;
import com.melromex.equitrace.repro.stallion_booking.StallionContact;

import java.util.ArrayList;
import java.util.List;

public class CoverFragment extends BottomSheetDialogFragment implements ToggleButtonGroupCallback,
    StallionBookingSavedCallback {

  public static String TAG = "CoverFragmentDialog";
  private ToggleButtonGroup coverToggleButtonGroup;
  private EditText daysTextView;
  /**
   * Receives the note when Done or Save is pressed; may stay null, in which case nothing is
   * notified.
   */
  public CoverFragmentInterface callback;
  private Button stallionBooking;
  private MareData mareData;
  /**
   * Snapshot taken at construction; onCreateView already writes a default time into mareData, so
   * Cancel relies on this snapshot to undo it.
   */
  private MareData originalMareData;
  /**
   * Human-readable time such as "today" or "3 days"; it ends up in the note and, when non-empty,
   * lets the booking button contact the owner directly.
   */
  private String coverTimeString = "";
  private UserDetails userDetails;
  private StallionBookingFragment stallionBookingFragment;
  /**
   * Text handed to the callback: the action title, a space, then coverTimeString.
   */
  private String mareDataNote = "";
  private StallionContact stallionContact;
  private TextView coverTitle;
  private ReproDB reproDB;
  private CoverFragmentType type;
  /**
   * When true, Done asks the callback not to reopen the cover sheet; Save always passes false.
   */
  private boolean dismissOnComplete = false;


  /**
   * Leaves mareData null, while onCreateView reads it, so this form can only reach onCreateView if
   * mareData is set some other way.
   */
  public CoverFragment() {}

  public CoverFragment(MareData mareData, boolean dismiss) {
    this.mareData = mareData;
    this.originalMareData = MareData.copy(mareData);
    this.dismissOnComplete =dismiss;
  }



  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    int style=  R.style.BottomSheetDialog;
    // The style must be set here, before onCreateDialog builds the dialog, for it to apply.
    setStyle(DialogFragment.STYLE_NORMAL, style);
  }


  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        BottomSheetDialog d = (BottomSheetDialog) dialog;
        FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
        // Forces the sheet fully open on show, so the whole form is visible instead of only the
        // collapsed peek height.
        BottomSheetBehavior.from(bottomSheet)
            .setState(BottomSheetBehavior.STATE_EXPANDED);
      }
    });
    return dialog;
  }



  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_cover, container, false);
    reproDB = ReproDB.getInstance();
    userDetails = UserDetails.getInstance();
    ArrayList<Button> buttons = new ArrayList<>();
    buttons.add(view.findViewById(R.id.button_cover_immediately));
    buttons.add(view.findViewById(R.id.button_cover_today));
    buttons.add(view.findViewById(R.id.button_cover_this_evening));
    buttons.add(view.findViewById(R.id.button_cover_tomorrow));
    buttons.add(view.findViewById(R.id.button_cover_tomorrow_evening));
    buttons.add(view.findViewById(R.id.button_cover_in_two_days));
    coverToggleButtonGroup = new ToggleButtonGroup(buttons);
    coverToggleButtonGroup.setCallback(this);
    coverTitle = view.findViewById(R.id.coverTitle);
    // Requires an arguments bundle holding "coverType"; the mapped type drives the title, the
    // timestamps written and the booking button.
    type = CoverFragmentType.fromInteger(getArguments().getInt("coverType"));
    coverTitle.setText(getTitle(type));
    // Only Tease and CoverNormal get a tinted background; the other types keep the layout's own
    // background.
    if(type==CoverFragmentType.Tease) {
      view.setBackgroundColor(Color.parseColor("#4Df3c982"));
    } else if(type==CoverFragmentType.CoverNormal) {
      view.setBackgroundColor(Color.parseColor("#4D9dfeae"));
    }
    daysTextView = view.findViewById(R.id.coverTextDays);
    daysTextView.setImeOptions(EditorInfo.IME_ACTION_DONE);
    daysTextView.addTextChangedListener(daysTextWatcher());
    daysTextView.setOnEditorActionListener((v, actionId, event) -> {
      // The Done key only hides the keyboard and consumes the event; the typed days are applied
      // later, when Done or Save is pressed.
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        InputMethodManager imm = (InputMethodManager) getContext()
            .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(daysTextView.getWindowToken(), 0);
        return true;
      }
      return false;
    });
    stallionBooking = view.findViewById(R.id.stallionBooking);
    // The booking button is shown only when the user arranges covers and the action is a cover or
    // insemination; otherwise it keeps its visibility from the layout.
    if (userDetails.isArrangeCovers()) {
      if (type == CoverFragmentType.CoverNormal || type==CoverFragmentType.Inseminate) {
        stallionBooking.setVisibility(View.VISIBLE);
        stallionBooking.setText(type==CoverFragmentType.Inseminate?LanguageUtils.getFarmLocalisedString(getActivity(), R.string.semenBooking) :getString(R.string.stallionBooking));
        stallionBooking.setOnClickListener(v -> showStallionBooking());
      }
    }
    Button done = (Button) view.findViewById(R.id.done);
    Button cancel = (Button) view.findViewById(R.id.cancel);
    Button save = (Button) view.findViewById(R.id.save_button);
    CoverFragment coverFragment = this;
    done.setOnClickListener(view1 -> {
      // Typed days are applied before saving so they override the toggle time; an empty field
      // keeps the time already written by the toggle.
      if (daysTextView.length() > 0) {
        textFieldDoneButtonPressed();
      }
      ReproDB.getInstance().updateMareData(mareData, false);
      if(callback!=null) {
        // The second argument is the inverse of dismissOnComplete, so a sheet built with dismiss
        // true tells the caller not to reopen it.
        callback.coverFragmentDone(mareDataNote,!dismissOnComplete);
      }
      coverFragment.dismiss();
    });

    cancel.setOnClickListener(view12 -> {
      // Only puts back the in-memory values; nothing is written to ReproDB on cancel.
      resetMareDataValues();
      coverFragment.dismiss(); });

    save.setOnClickListener(view13 -> {
      if (daysTextView.length() > 0) {
        textFieldDoneButtonPressed();
      }
      ReproDB.getInstance().updateMareData(mareData, false);
      if(callback!=null) {
        callback.coverFragmentDone(mareDataNote,false);
      }
      coverFragment.dismiss(); });


    // Inseminate starts on the second button, Today; every other type starts on Immediately, and
    // that default time is written into mareData at once.
    if(type==CoverFragmentType.Inseminate) {
      coverToggleButtonGroup.setSelected(1);
      scheduleCoverDateWithSelectedItem(R.id.button_cover_today);
    } else {
      coverToggleButtonGroup.setSelected(0);
      scheduleCoverDateWithSelectedItem(R.id.button_cover_immediately);
    }

    getStallionContact();
    return view;
  }

  /**
   * Restores every due timestamp and time label this sheet can write, plus the covered flag and
   * cover hour that Transfer, Flush and Collection change.
   */
  private void resetMareDataValues() {
    this.mareData.setTeaseDueTS(originalMareData.getTeaseDueTS());
    mareData.setTeaseTimeLabel(originalMareData.getTeaseTimeLabel());

    mareData.setCoverDueTS(originalMareData.getCoverDueTS());
    mareData.setCoverTimeLabel((int) originalMareData.getCoverTimeLabel());

    mareData.setTransferDueTS(originalMareData.getTransferDueTS());
    mareData.setTransferTimeLabel(originalMareData.getTransferTimeLabel());

    mareData.setFlushDueTS(originalMareData.getFlushDueTS());
    mareData.setFlushTimeLabel(originalMareData.getFlushTimeLabel());

    mareData.setOocyteDueTS(originalMareData.getOocyteDueTS());
    mareData.setOocyteTimeLabel((int) originalMareData.getOocyteTimeLabel());

    mareData.setCovered(originalMareData.getCovered());
    mareData.setCoverHour(originalMareData.getCoverHour());

  }


  private TextWatcher daysTextWatcher() {
   return new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // Any non-empty text drops the toggle selection so the days field becomes the time source;
        // clearing the field (length 0) leaves the selection untouched, which lets
        // toggleGroupButtonPressed empty it safely.
        if (s.length() > 0) {
          coverToggleButtonGroup.clearSelected();
        }
      }
    };
  }
  private void getStallionContact() {
    // With no stallion name no lookup happens, and stallionContact keeps its earlier value
    // (initially null).
    if (mareData.getStallion().length() > 0) {
      stallionContact = reproDB.contactForStallion(mareData.getStallion());
    }
  }

  private void contactStallionOwner(String s) {
    // Only CoverNormal and Inseminate contact the owner. Preferred method 0 phones, 1 sends SMS and
    // 2 sends email; any other value does nothing.
    if (type == CoverFragmentType.CoverNormal || type == CoverFragmentType.Inseminate) {
      if (stallionContact.getPreferredMethod() == 0) {
        dialPhoneNumber(stallionContact.getContactMobile());
      } else if (stallionContact.getPreferredMethod() == 1) {
        // The SMS falls back to the horse record's non-blank name, looked up by microchip, when
        // the mare has no name; the email below uses getName() as is.
        String mareName = mareData.getName();
        if (mareName.length() == 0) {
          mareName = HorseDB.getInstance().getHorse(mareData.getMicrochip()).nonBlankName();
        }
       // The date text is the label of the selected toggle button, not the typed number of days.
       composeSmsMessage(stallionContact.getContactMobile(),
            prepareSMSMessage(mareData.getStallion(), mareName, mareData.getFarm(), getCoverTime().getLabel(),
            userDetails.getName()));
      } else if (stallionContact.getPreferredMethod() == 2) {
        composeEmail(stallionContact.getContactEmail(),
            LanguageUtils.getFarmLocalisedString(getActivity(), R.string.cover_booking_dash) + mareData.getStallion(),
            prepareEmailMessage(stallionContact.getContactName(), mareData.getStallion(),
                mareData.getName(), mareData.getFarm(), getCoverTime().getLabel(), "",
                userDetails.getName()));
      }
    }
  }

  private void textFieldDoneButtonPressed() {
    // Builds the label from the localised num_days pattern filled with the raw text, e.g. "3"
    // gives that pattern with 3 in it.
    coverTimeString = String.format(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.num_days), daysTextView.getText().toString());
    // Integer.parseInt throws NumberFormatException if the text is not a whole number.
    long timestamp = Integer.parseInt(daysTextView.getText().toString());
         // Example: now = 1,000,000 s and "3" typed gives 1,000,000 + 3 × 86,400 = 1,259,200,
         // which is then passed to startOfHourOfDay with hour 12.
         timestamp = (System.currentTimeMillis() / 1000L) + timestamp * 24 * 60 * 60;
    timestamp = MareData.startOfHourOfDay(timestamp, 12);
    // Whatever the day count, the stored label is CoverTime.Today's value. Unlike the toggle path,
    // the covered flag and cover hour are left alone.
    switch (type) {
      case Tease:
        mareData.setTeaseDueTS(timestamp);
        mareData.setTeaseTimeLabel(CoverTime.Today.getValue());
        break;
      case CoverNormal:
      case Inseminate:
        mareData.setCoverDueTS(timestamp);
        mareData.setCoverTimeLabel(CoverTime.Today.getValue());
        break;
      case Transfer:
        mareData.setTransferDueTS(timestamp);
        mareData.setTransferTimeLabel(CoverTime.Today.getValue());
        break;
      case Flush:
        mareData.setFlushDueTS(timestamp);
        mareData.setFlushTimeLabel(CoverTime.Today.getValue());
        break;
      case Collection:
        mareData.setOocyteDueTS(timestamp);
        mareData.setOocyteTimeLabel(CoverTime.Today.getValue());
      default:
        break;
    }

    // Overwrites the note set by any earlier toggle press.
    mareDataNote = getTitle(type) + " " + coverTimeString;

  }




  private CoverTime getCoverTime() {
    // Maps the selected button id to a CoverTime; any id not in the six buttons, including no
    // selection, gives Unassigned.
    int id = coverToggleButtonGroup.getSelected();
    if (id == R.id.button_cover_immediately) {
      return CoverTime.Immediately;
    } else if (id == R.id.button_cover_today) {
      return CoverTime.Today;
    } else if (id == R.id.button_cover_this_evening) {
      return CoverTime.Evening;
    } else if (id == R.id.button_cover_tomorrow) {
      return CoverTime.Tomorrow;
    } else if (id == R.id.button_cover_tomorrow_evening) {
      return CoverTime.TomorrowEvening;
    } else if (id == R.id.button_cover_in_two_days) {
      return CoverTime.In2Days;
    }
    return CoverTime.Unassigned;
  }

  private void scheduleCoverDateWithSelectedItem(int selectedId) {
    String dateLabel;
    String coverLabel = getTitle(type);
    long timeStamp = System.currentTimeMillis() / 1000L;
    if(type==CoverFragmentType.Inseminate) {
      // AI is flagged as immediate only when the Immediately button was chosen; any other button
      // clears the flag.
      mareData.setScheduleAIImmediately(selectedId == R.id.button_cover_immediately);
    }
    // Default label comes from the group's current selection, not from selectedId; three branches
    // below override it with fixed values.
    int timeLabel=getCoverTime().getValue();
    // An id of 0 means no choice: the due time becomes 0 and the note is emptied, but the type
    // switch below still stores it.
    if(selectedId==0){
      coverTimeString = LanguageUtils.getFarmLocalisedString(getActivity(), R.string.immediately).toLowerCase();
      mareDataNote="";
      timeStamp = 0;
    }else if(selectedId == R.id.button_cover_immediately) {
      dateLabel = LanguageUtils.getFarmLocalisedString(getActivity(), R.string.immediately).toLowerCase();
      coverTimeString = dateLabel;
      mareDataNote= coverLabel +" " + coverTimeString;
    } else if(selectedId==R.id.button_cover_today) {
      dateLabel = LanguageUtils.getFarmLocalisedString(getActivity(), R.string.today).toLowerCase();
      coverTimeString =  dateLabel;
      timeStamp = MareData.startOfHourOfDay(timeStamp, 12); //noon
      mareDataNote= coverLabel +" " + coverTimeString;
    } else if(selectedId==R.id.button_cover_this_evening) {
      dateLabel = LanguageUtils.getFarmLocalisedString(getActivity(), R.string.this_evening);
      coverTimeString =  dateLabel;
      timeStamp = MareData.startOfHourOfDay(timeStamp, 18); // 6pm
      mareDataNote= coverLabel +" " + coverTimeString;
    } else if(selectedId==R.id.button_cover_tomorrow) {
      dateLabel = LanguageUtils.getFarmLocalisedString(getActivity(), R.string.tomorrow).toLowerCase();
      coverTimeString =  dateLabel;
      // Example: for Tomorrow, today's 8 o'clock timestamp plus 86,400 s; the fixed label 2
      // replaces the one from the selection.
      timeStamp = MareData.startOfHourOfDay(timeStamp, 8); // 8am
      MareData.startOfHourOfDay(timeStamp, 8);
      // 8am in the morning, 24 hours later
      timeStamp = timeStamp + (24 * 60 * 60); //Tomorrow
      mareDataNote= coverLabel +" " + coverTimeString;
      timeLabel=2;
    } else if(selectedId==R.id.button_cover_tomorrow_evening) {
      dateLabel = LanguageUtils.getFarmLocalisedString(getActivity(), R.string.lower_tomorrow_evening);
      coverTimeString =  dateLabel;
      timeStamp = MareData.startOfHourOfDay(timeStamp, 12); // noon
      // Noon today plus 86,400 s, with the fixed label 3.
      timeStamp = timeStamp +(24 * 60 * 60); // noon the next day
      timeLabel=3;
      mareDataNote= coverLabel +" " + coverTimeString;
    } else if(selectedId==R.id.button_cover_in_two_days) {
      // In Two Days
      dateLabel = LanguageUtils.getFarmLocalisedString(getActivity(), R.string.inTwoDays).toLowerCase();
      coverTimeString = dateLabel;
      timeStamp = MareData.startOfHourOfDay(timeStamp, 12); // noon
      // Noon today plus 2 × 86,400 = 172,800 s, with the fixed label 2.
      timeStamp = timeStamp + (24 * 60 * 60) * 2; // two days later
      timeLabel=2;
      mareDataNote= coverLabel +" " + coverTimeString;
    } else {
      // An unknown id changes nothing in mareData.
      return;
    }

    switch (type) {
      case Tease:
        mareData.setTeaseDueTS(timeStamp);
        mareData.setTeaseTimeLabel(timeLabel);
        break;
      case CoverNormal:
      case Inseminate:
        mareData.setCoverDueTS(timeStamp);
        mareData.setCoverTimeLabel(timeLabel);
        break;
      case Transfer:
        mareData.setTransferDueTS(timeStamp);
        mareData.setTransferTimeLabel(timeLabel);
        // Transfer sets covered to 0 and Flush sets it to 1, on top of the due time and label.
        mareData.setCovered(0);
        break;
      case Flush:
        mareData.setFlushDueTS(timeStamp);
        mareData.setFlushTimeLabel(timeLabel);
        mareData.setCovered(1);
        break;
      case Collection:
        mareData.setOocyteDueTS(timeStamp);
        mareData.setOocyteTimeLabel(timeLabel);
        // Collection writes the same time as both oocyte and cover due, sets the cover hour to 0
        // and covered to 0.
        mareData.setCoverDueTS(timeStamp);
        mareData.setCoverHour(0);
        mareData.setCovered(0);
        break;
      default:
        break;

    }

  }


  private String getTitle(CoverFragmentType coverFragmentType) {
    // Localised title per type, shown at the top and used as the note prefix; any value not listed
    // falls back to the cover title.
    switch (coverFragmentType) {
      case Tease:
        return getString(R.string.tease);
      case CoverNormal:
        return getString(R.string.cover);
      case Inseminate:
        return getString(R.string.inseminate);
      case Transfer:
        return getString(R.string.transfer);
      case Flush:
        return getString(R.string.embryoFlush);
      case Collection:
        return getString(R.string.collection);
    }
    return getString(R.string.cover);
  }

  private void showStallionBooking() {

   // The owner is contacted directly only when a time string exists, the action is a cover or
   // insemination, and a contact was found. Otherwise the booking form opens, so the user can
   // enter the contact first.
   if((coverTimeString.length() > 0) && (type==CoverFragmentType.CoverNormal || type==CoverFragmentType.Inseminate) && stallionContact!=null){
      contactStallionOwner(coverTimeString);
    } else {
      // The booking fragment is built once per sheet and reused, but its callback is set again
      // before each show.
      if (stallionBookingFragment == null) {
        stallionBookingFragment = new StallionBookingFragment(mareData);
      }
      stallionBookingFragment.setCallback(this);
      stallionBookingFragment.show(getChildFragmentManager(), StallionBookingFragment.TAG);
    }
  }

  public void composeSmsMessage(String phone,  String message) {
    // Asks for confirmation first; Yes opens the SMS app through an smsto: address with the
    // message prefilled, and No just closes the dialog.
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
        .setTitle(R.string.confirm)
        .setCancelable(true)
        .setMessage(String.format(getString(R.string.do_you_want_to_sms_book_mare_into), mareData.getStallion())).setNegativeButton(R.string.no, (DialogInterface dialog, int which) -> dialog.cancel())
        .setPositiveButton(R.string.yes, (DialogInterface dialog, int which) -> {
          Intent intent = new Intent(Intent.ACTION_SENDTO);
          intent.setData(Uri.parse("smsto:" + phone));
          intent.putExtra("sms_body", message);
          startActivity(intent);
        });
    AlertDialog dialog = builder.create();
    dialog.show();

  }

  public void composeEmail(String recipient,  String subject, String message) {
    // Unlike SMS and phone, email opens straight away without a confirmation dialog.
    Intent intent = new Intent(Intent.ACTION_SENDTO);
    intent.setData(Uri.parse("mailto:")); // only email apps should handle this
    intent.putExtra(Intent.EXTRA_EMAIL, new String[] {recipient});
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    intent.putExtra(Intent.EXTRA_TEXT, message);
    startActivity(intent);
  }


  public void dialPhoneNumber(String phone) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
        .setTitle(R.string.confirm)
        .setCancelable(true)
        .setMessage(String.format(getString(R.string.do_you_want_to_phone_book_mare_into), mareData.getStallion()))
        .setNegativeButton(R.string.no, (DialogInterface dialog, int which) -> dialog.cancel())
        .setPositiveButton(R.string.yes, (DialogInterface dialog, int which) -> {
          // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
          // call.
          Intent intent = new Intent(Intent.ACTION_DIAL);
          intent.setData(Uri.parse("tel:" + phone));
          startActivity(intent);
        });
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  private String prepareSMSMessage(String stallion, String mareName,  String farm, String date, String name) {
  // The wording depends on the cover type stored in mareData, not on this sheet's type; %n inserts
  // the platform line separator.
  if(mareData.getCoverType()==CoverFragmentType.Inseminate.getValue()) {
    return String.format("I would like to inseminate the mare %s from %s with semen from %s %s.%n %nPlease can you reply to confirm that you are able to provide the semen for this cover, or call me ASAP if this is not possible. %n %n %s", mareName, farm, stallion, date, name);
  }    else {
       return String.format("I would like to book in the mare %s from %s for cover by %s %s. %n " + "%nPlease reply to confirm or call me ASAP if this is not possible. %n %n %s", mareName, farm, stallion, date, name);
     }
  }

  private String prepareEmailMessage(String contactName, String stallion, String mareName, String farm, String date, String subject, String name) {
    if(mareData.getCoverType()==CoverFragmentType.Inseminate.getValue()) {
      // An empty subject drops the "on …" phrase; the only caller passes "", so that slot is
      // always empty there.
      return String.format("Dear %s %n %n I would like to order Semen from %s for insemination %s of the mare %s belonging to %s. %n %n" + " Please reply to confirm or call me ASAP %s%s if this is not possible. %n %n %s", contactName, stallion, date, mareName, farm, (subject.length() > 0 ? "on " : ""), subject, name);
    } else {
      return String.format("Dear %s %n %n I would like to book in the mare %s from %s for cover %s. %n %n" + " Please reply to confirm or call me ASAP %s%s if this is not possible. %n %n %s", contactName, mareName, farm, date, (subject.length() > 0 ? "on " : ""), subject, name);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only request code 13 is forwarded, and it goes to the booking fragment.
    if (requestCode == 13) {
      stallionBookingFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  public void toggleGroupButtonPressed(int id) {
    // Runs only when the group still has a selection, i.e. not -1. Setting the field to ""
    // afterwards does not undo the selection, because the watcher ignores empty text.
    if (coverToggleButtonGroup.getSelected() != -1) {
      scheduleCoverDateWithSelectedItem(id);
      daysTextView.setText("");
    }
  }

  public String generateNote() {
    return "".trim();
  }

  @Override
  public void stallionBookingSaved() {
    // Looks the contact up again after the booking form saves, so the next tap on the booking
    // button can contact the owner directly.
    getStallionContact();
  }
}
