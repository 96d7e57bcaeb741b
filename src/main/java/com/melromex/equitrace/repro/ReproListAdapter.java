/*
 * Drives the RecyclerView of mare cards in the reproduction work lists, where one adapter class
 * serves every list kind and the purpose code picked in the constructor decides which fields,
 * buttons and dialogs each card shows. The base class calls updateInformation with a grouping
 * choice, the mares and the selected date; it copies and sorts the mares, places section headings
 * on some of them, sets currentDate and the backdated flag, and then redraws. onBindViewHolder
 * reads those fields for each card. Button and dialog handlers write changes to ReproDB, edit the
 * mares list in place, or start another activity with the mare's microchip and data.
 */
package com.melromex.equitrace.repro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.EquiTrace;
import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.HorseLocation;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.repro.horses_to_check.edit.EditHorseCheckActivity;
import com.melromex.equitrace.repro.recheck.RecheckActivity;
import com.melromex.equitrace.repro.terms.TermsDB;
import com.melromex.equitrace.repro.worklists.BaseGroupHandlerFragment;
import com.melromex.equitrace.repro.worklists.ReproBaseListAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Abstract adapter for the mare work lists. Subclasses inherit the empty mareDataHourUpdated and
 * deleteMareCoverTS hooks and may override them; the activity, fragment, worklistDateSelect and
 * handleClick members come from ReproBaseListAdapter.
 */
public abstract class ReproListAdapter
        extends ReproBaseListAdapter<ReproListAdapter.MareViewHolder,
        MareData> {

    /**
     * Purpose codes passed to the constructor. They select the layout of each card and the sort
     * applied under each grouping. They share a number space with one another but not with the
     * COVER_* codes below.
     */
    public static final int HORSES_TO_CHECK = 1;
    public static final int HORSES_CHECKED = 2;
    /**
     * Cover time label codes that headingFromCoverType turns into section headings. 0 means
     * unassigned and gives no heading.
     */
    public static final int COVER_UNASSIGNED = 0;
    public static final int COVER_IMMEDIATELY = 1;
    public static final int COVER_TODAY = 2;
    public static final int COVER_EVENING = 3;
    public static final int COVER_TOMORROW = 4;
    public static final int COVER_TOMORROW_EVENING = 5;
    public static final int COVER_IN_TWO_DAYS = 6;
    /**
     * More purpose codes. Any purpose not named in a sort method's switch keeps the incoming order
     * under that grouping.
     */
    public static final int HORSES_TO_COVER = 3;
    public static final int HORSES_TO_TEASE = 4;
    public static final int HORSES_TO_INSEMINATE = 5;
    public static final int HORSES_FOR_FLUSH = 6;
    public static final int HORSES_FOR_TRANSFER = 7;
    public static final int HORSES_FOR_COLLECTION = 8;
    public static final int HORSES_TO_FOAL = 9;
    public static final int RECIPIENT_HORSES = 10;
    public static final int BREEDING_MARES_LIST = 11;

    /**
     * Two labels shown by the day picker in createTimeDialog, where index 0 is today and index 1
     * is one day later. The list is filled once, in onCreateViewHolder.
     */
    private List<String> possibleDays = new ArrayList<>();
    /**
     * 24 formatted hour labels whose index is the hour of the day. The time buttons and the hour
     * picker index into this list directly, so it has to be filled before any card is bound.
     */
    private List<String> possibleHours = new ArrayList<>();

    /**
     * Selected work list date in epoch seconds. updateInformation sets it from a value in
     * milliseconds, and other code multiplies it by 1000 again before passing it to Calendar.
     */
    protected long currentDate;
    /**
     * True when currentDate is earlier than MareData.startOfHourOfDay for the current time at hour
     * 0. While it is true the clock and time buttons are hidden.
     */
    protected boolean backdated;

    /**
     * Color resource id, not a color value. It is resolved through activity.getColor for the card
     * and the buttons.
     */
    private int backgroundColor;
    /**
     * Each of these three flags gates one optional part of the card: the stitched or comment line,
     * the delete button, and the clock and time buttons.
     */
    private final boolean showStitched;
    private final boolean showTrash;
    private final boolean showClock;
    /**
     * One of the HORSES_* or RECIPIENT_HORSES or BREEDING_MARES_LIST codes. It is fixed for the
     * adapter's lifetime.
     */
    private final int purpose;
    protected TermsDB termsDB;

    protected List<List<MareData>> sections;
    /**
     * Sorted copy that the cards display. Positions from the view holder index into this list, and
     * the delete and callback handlers remove items from it directly.
     */
    protected List<MareData> mares;
    private HorseDrugDB horseDrugDB = HorseDrugDB.getInstance();

    private HorseDB horseDB = HorseDB.getInstance();
    /**
     * Horses looked up by the mare's microchip so the card can show a display name. The map is
     * fetched once, when the adapter is constructed.
     */
    private Map<String, Horse> horsesByName = horseDB.getHorses();
    /**
     * Set in onCreateViewHolder and again on every bind. lowerRightLabelString and
     * showCheckUnavailablePopup use it, so they depend on at least one card having been created.
     */
    private DateTimeUtils dateTimeUtils;

    /**
     * Stores the display options. The backgroundColor argument must be a color resource id because
     * it is later resolved with getColor.
     */
    public ReproListAdapter(int backgroundColor, int purpose, boolean showStitched, boolean showTrash,
                            boolean showClock) {
        this.backgroundColor = backgroundColor;
        this.showStitched = showStitched;
        this.showTrash = showTrash;
        this.showClock = showClock;
        this.purpose = purpose;
        termsDB = TermsDB.getInstance();
        this.worklistDateSelect = worklistDateSelect;
    }

    @NonNull
    @Override
    public MareViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                             int viewType) {
        // Inflates against the parent but does not attach, which is what RecyclerView expects; the
        // third argument is false.
        LayoutInflater listInflater = LayoutInflater.from(activity);
        View v = listInflater.
                inflate(R.layout.repro_base_mare_item, parent,
                false);

        CardView cardView = v.findViewById(R.id.card);
        cardView.setCardBackgroundColor(activity.getColor(backgroundColor));
        // Needs an activity context, so it is created here and not in the constructor.
        dateTimeUtils = new DateTimeUtils(activity);

        // onCreateViewHolder runs once for each recycled view, so the size checks stop the label
        // lists from being filled again. The hour list is filled once with indexes 0 to 23.
        if (possibleHours.size() < 24) {
            for (int hour = 0; hour < 24; hour++) {
                possibleHours.add(dateTimeUtils.formatHour(hour));
            }
        }

        // Adds exactly the two day choices that the day picker's 0 to 1 range expects.
        if (possibleDays.size() < 2) {
            possibleDays.add(activity.getString(R.string.today));
            possibleDays.add(activity.getString(R.string.plus_one_day));
        }

        return new MareViewHolder(v);
    }

    /*
     * Set items for displaying on cards
     */
    @SuppressLint("StringFormatMatches")
    @Override
    public void onBindViewHolder(@NonNull MareViewHolder viewHolder,
                                 int position) {
        // position is an index into mares. A null entry leaves the recycled view as it is, stale
        // text included.
        final MareData mare = mares.get(position);

        if (mare == null)
            return;

        // The name falls back to an empty string when the microchip has no horse, so text from a
        // recycled card does not show through.
        Horse horse = horsesByName.get(mare.getMicrochip());

        if (horse != null) {
            viewHolder.mareName.setText(horse.nonBlankName());
        } else {
            viewHolder.mareName.setText("");
        }

        // Only mares chosen as the first of a group in the sort methods carry a heading. On every
        // other card the heading view is hidden.
        if (mare.getHeading() != null) {
            viewHolder.heading.setText(mare.getHeading());
            viewHolder.heading.setVisibility(View.VISIBLE);
        } else {
            viewHolder.heading.setVisibility(View.GONE);
        }

        // The location comes from the drug database's current location for the microchip, not from
        // the barn, stall and field values that the sorts use.
        HorseLocation horseLocation = horseDrugDB.getCurrentHorseLocation(mare.getMicrochip());

        if (horseLocation != null)
            viewHolder.mareLocation.setText(horseLocation.asString(false));
        else
            viewHolder.mareLocation.setText("");

        // For the foaling and breeding lists this view is only hidden here and never made visible
        // again, so a recycled card keeps it hidden.
        if (purpose == HORSES_TO_FOAL || purpose == BREEDING_MARES_LIST)
            viewHolder.dateLastChecked.setVisibility(View.GONE);
        else
            viewHolder.dateLastChecked.setText(mare.getCoverTypeString());

        // When the stitched flag applies, the line shows the mare's checked comment, or is hidden
        // when that comment is empty. The breeding list instead uses the line for the next check
        // date.
        if (showStitched && mare.isStitched()) {
            if (mare.getCheckedComment(fragment.getContext()).length() > 0) {
                viewHolder.stitched.setVisibility(View.VISIBLE);

                viewHolder.stitched.setText(mare.getCheckedComment(fragment.getContext()));
            } else
                viewHolder.stitched.setVisibility(View.GONE);
        } else if (purpose == BREEDING_MARES_LIST) {
            // The breeding branch at the end of this method sets the same text again and makes it
            // visible.
            viewHolder.rightStallion.setText(mare.stallionOrFollicleLabel(activity));
            String nextCheckText = mare.nextCheckDateString(activity);

            // Formats as "label: value". With an empty next check string, the value becomes the
            // "none" string, for example "Next check: None".
            viewHolder.stitched.setText(String.format(Locale.getDefault(), "%s: %s",
                    activity.getString(R.string.next_check), nextCheckText.length() == 0 ?
                            activity.getString(R.string.none) :  mare.nextCheckDateString(activity)));
            viewHolder.stitched.setVisibility(View.VISIBLE);

        } else
            viewHolder.stitched.setVisibility(View.GONE);

        // The edit button's visibility and its text both depend on this access flag.
        boolean userHasFullAccess = UserDetails.getInstance().isFullAccess();
        // Users without full access do not get the button when the scheduled check is already a Repro U/S
        boolean mareToCheckIsRequired = !userHasFullAccess && mare
                .mareToCheckLabel(activity, currentDate, TermsDB.getInstance())
                .equalsIgnoreCase(TermsDB.getInstance()
                        .getTermWithKeyDefault("Repro U/S", "Repro U/S"));

        // With full access, mareToCheckIsRequired is always false, so the button shows on every
        // HORSES_TO_CHECK card. Without full access, it is hidden when the mare's label for
        // currentDate matches the Repro U/S term, ignoring case.
        boolean showRecord = !mareToCheckIsRequired;
        viewHolder.editReproButton.setVisibility(purpose == HORSES_TO_CHECK && showRecord ?
                View.VISIBLE : View.GONE);
        // Full access users see Edit. Other users see the record_a_x format filled with the Repro
        // U/S term, and the term key doubles as its default text.
        viewHolder.editReproButton.setText(userHasFullAccess ? activity.getString(R.string.edit) :
                String.format(Locale.getDefault(), activity.getString(R.string.record_a_x),
                        TermsDB.getInstance().getTermWithKeyDefault("Repro U/S", "Repro U/S")));
        // Reads the adapter position at click time, so the value is correct even after items above
        // the card are removed.
        viewHolder.editReproButton.setOnClickListener(v -> editMareToCheck(mare, viewHolder.getAdapterPosition()));

        // The delete button takes the card color so it blends into the card background.
        if (showTrash) {
            viewHolder.deleteButton.setVisibility(View.VISIBLE);
            viewHolder.deleteButton.setBackgroundColor(activity.getColor(backgroundColor));

            viewHolder.deleteButton.setOnClickListener(v -> {
                // The check list offers three choices: cancel, reschedule in RecheckActivity, or
                // delete the scheduled check. The cover, tease, inseminate, collection, flush and
                // transfer lists offer only cancel or remove. Other purposes get no dialog.
                if (purpose == HORSES_TO_CHECK) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.cancelCheck)
                            .setMessage(activity.getResources()
                                    .getString(R.string.rescheduleQuestion))
                            .setCancelable(true)
                            .setNegativeButton(R.string.cancel, null)
                            .setNeutralButton(R.string.reschedule,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int witch) {
                                            // Reschedule hands the mare to RecheckActivity and
                                            // leaves this list unchanged. The mare is looked up
                                            // again by the current adapter position, not taken
                                            // from the captured variable.
                                            Intent editIntent = new Intent(
                                                    activity,
                                                    RecheckActivity.class);
                                            editIntent.putExtra("microchip",
                                                    mares.get(viewHolder
                                                            .getAdapterPosition())
                                                            .getMicrochip());
                                            editIntent.putExtra("MARE_DATA",
                                                    mares.get(
                                                            viewHolder.getAdapterPosition()));
                                            editIntent.putExtra("PURPOSE",
                                                    purpose);

                                            activity
                                                    .startActivity(editIntent);
                                        }
                                    })
                            .setPositiveButton(R.string.delete,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int witch) {
                                            // A check time of 0 means no scheduled check; the
                                            // breeding list sort uses that value to mean
                                            // unscheduled. The value is stored before the mare is
                                            // taken out of the local list.
                                            mare.setCheckTS(0);
                                            ReproDB.getInstance()
                                                    .updateMareData(mare,
                                                            false);
                                            // Removes the object by identity and then redraws the
                                            // whole list, because the positions after it shift.
                                            mares.remove(mare);
                                            notifyDataSetChanged();
                                            // Refreshes the fragment title with the new count.
                                            // With a count of zero the title uses the
                                            // noHorsesToCheck string resource.
                                            fragment
                                                    .updateTitle(R.string.noHorsesToCheck, mares.size());
                                        }
                                    })
                            .create()
                            .show();
                } else if (purpose == HORSES_TO_TEASE
                        || purpose == HORSES_TO_INSEMINATE
                        || purpose == HORSES_FOR_COLLECTION
                        || purpose == HORSES_FOR_FLUSH
                        || purpose == HORSES_FOR_TRANSFER
                        || purpose == HORSES_TO_COVER) {
                    // The confirm action passes the mare and its current position to
                    // deleteMareCoverTS. That method is empty in this class, so subclasses decide
                    // what removal does.
                    new AlertDialog.Builder(activity).setTitle(R.string.cancelCheck)
                            .setMessage(activity
                                    .getResources().getString(R.string.removeMareQuestion))
                            .setCancelable(true)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.delete,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int witch) {
                                            // This position is read when Delete is pressed and may
                                            // differ from the position at bind time.
                                            deleteMareCoverTS(mare, viewHolder.getAdapterPosition());
                                        }
                                    })
                            .create()
                            .show();
                }
            });
        } else
            viewHolder.deleteButton.setVisibility(View.GONE);

        // A backdated list never shows the time controls, since the else branch hides both
        // buttons.
        if (showClock && !backdated) {
            viewHolder.clockButton
                    .setImageResource(R.drawable.clock);
            viewHolder.clockButton.setVisibility(View.VISIBLE);
            viewHolder.timeButton.setVisibility(View.GONE);
            viewHolder.clockButton.setBackgroundColor(activity.getColor(backgroundColor));

            viewHolder.clockButton
                    .setOnClickListener(view -> {
                        // The initial picker hour is the next hour. Example: at 14:20 the picker
                        // opens at 15, and at 23:xx it stays at 23 so the index stays within the
                        // 24 labels.
                        Calendar calendar = Calendar.getInstance();
                        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);

                        // The dialog is built when the button is clicked, so it uses the mare's
                        // state at that moment.
                        AlertDialog dialog = createTimeDialog(activity, mare,
                                hourOfDay < 23 ? hourOfDay + 1 : hourOfDay,
                                viewHolder.getAdapterPosition());
                        dialog.show();
                    });

            // For each purpose that has a stored hour, a mare whose hour is greater than 0 gets a
            // text button with that hour's label in place of the clock icon. Pressing it reopens
            // the picker at the stored hour. An hour of 0 counts as unset.
            if (purpose == HORSES_TO_COVER) {
                if (mare.getCoverHour() > 0) {
                    viewHolder.timeButton.setVisibility(View.VISIBLE);
                    // Indexes the 24 labels directly, so the stored hour must be in the range 0 to
                    // 23.
                    viewHolder.timeButton.setText(possibleHours.get(mare.getCoverHour()));
                    viewHolder.clockButton.setVisibility(View.GONE);
                    viewHolder.timeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            createTimeDialog(activity, mare, mare.getCoverHour(), viewHolder.getAdapterPosition()).show();
                        }
                    });
                }
            } else if (purpose == HORSES_FOR_FLUSH) {
                if (mare.getFlushHour() > 0) {
                    viewHolder.timeButton.setVisibility(View.VISIBLE);
                    viewHolder.timeButton.setText(possibleHours.get(mare.getFlushHour()));
                    viewHolder.clockButton.setVisibility(View.GONE);
                    viewHolder.timeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            createTimeDialog(activity, mare, mare.getFlushHour(), viewHolder.getAdapterPosition()).show();
                        }
                    });
                }
            } else if (purpose == HORSES_FOR_TRANSFER) {
                if (mare.getTransferHour() > 0) {
                    viewHolder.timeButton.setVisibility(View.VISIBLE);
                    viewHolder.timeButton.setText(possibleHours.get(mare.getTransferHour()));
                    viewHolder.clockButton.setVisibility(View.GONE);
                    viewHolder.timeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            createTimeDialog(activity, mare, mare.getTransferHour(), viewHolder.getAdapterPosition()).show();
                        }
                    });
                }
            } else if (purpose == HORSES_TO_TEASE) {
                if (mare.getTeaseHour() > 0) {
                    viewHolder.timeButton.setVisibility(View.VISIBLE);
                    viewHolder.timeButton.setText(possibleHours.get(mare.getTeaseHour()));
                    viewHolder.clockButton.setVisibility(View.GONE);
                    viewHolder.timeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            createTimeDialog(activity, mare, mare.getTeaseHour(), viewHolder.getAdapterPosition()).show();
                        }
                    });
                }
            } else if (purpose == HORSES_TO_INSEMINATE) {
                // The inseminate list reads and edits the tease hour, the same field as the tease
                // list.
                if (mare.getTeaseHour() > 0) {
                    viewHolder.timeButton.setVisibility(View.VISIBLE);
                    viewHolder.timeButton.setText(possibleHours.get(mare.getTeaseHour()));
                    viewHolder.clockButton.setVisibility(View.GONE);
                    viewHolder.timeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            createTimeDialog(activity, mare, mare.getTeaseHour(), viewHolder.getAdapterPosition()).show();
                        }
                    });
                }
            }
        } else {
            // Hides the time button as well, since a recycled card may have shown it.
            viewHolder.clockButton.setVisibility(View.GONE);
            viewHolder.timeButton.setVisibility(View.GONE);
        }

        // Resets the text as well as the visibility, so a recycled breeding card leaves no
        // stallion text behind on another list.
        if (purpose == BREEDING_MARES_LIST) {
            viewHolder.rightStallion.setText(mare.stallionOrFollicleLabel(activity));
            viewHolder.rightStallion.setVisibility(View.VISIBLE);
        } else {
            viewHolder.rightStallion.setVisibility(View.GONE);
            viewHolder.rightStallion.setText("");
        }

        // On the breeding list this view shows the last status date in place of the stallion.
        if (purpose == BREEDING_MARES_LIST) {
            viewHolder.stallion.setText(mare.lastStatusDateString(activity));
        } else {
            viewHolder.stallion.setText(mare.getStallion());
        }

        // lowerRightLabelString formats with this instance, which is created again here on each
        // bind.
        dateTimeUtils = new DateTimeUtils(activity);
        String dueFormatted = lowerRightLabelString(mare);
        viewHolder.dueDate.setText(dueFormatted);
    }

    /**
     * Builds a two wheel dialog for day and hour. The hour wheel starts at the given hour and the
     * day wheel at today. Pressing Set passes both selected indexes and the given position to
     * mareDataHourUpdated. The caller has to show the returned dialog.
     */
    @SuppressLint("SetTextI18n")
    public AlertDialog createTimeDialog(Activity activity, MareData mare, int hour, int position) {
        AlertDialog.Builder scheduleAlediaBuilder = new AlertDialog.Builder(activity);
        scheduleAlediaBuilder.setTitle(R.string.select_time);

        View dateTimeDailogView = View.inflate(activity, R.layout.dialog_spinners_layout, null);
        scheduleAlediaBuilder.setView(dateTimeDailogView);

        // The day wheel's values are indexes into possibleDays: 0 for today, 1 for one day later.
        NumberPicker dayPicker = dateTimeDailogView.findViewById(R.id.dayPicker);
        dayPicker.setMinValue(0);
        dayPicker.setMaxValue(possibleDays.size() - 1);
        dayPicker.setDisplayedValues(possibleDays.toArray(new String[0]));
        // Always starts on today, whatever day was stored before.
        dayPicker.setValue(0);

        NumberPicker hourPicker = dateTimeDailogView.findViewById(R.id.hourPicker);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(possibleHours.size() - 1);
        hourPicker.setDisplayedValues(possibleHours.toArray(new String[0]));
        // The hour is used as an index into possibleHours, so it must be between 0 and 23.
        hourPicker.setValue(hour);
        // Keeps a today selection from going back in time. When a scroll settles with day 0
        // chosen, an hour earlier than the current clock hour is pushed up to the current hour.
        // Example: at 16:05, landing on 09 snaps to 16. With day 1 any hour stays.
        hourPicker.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {
                // The check runs only when the wheel comes to rest. Changing the day wheel
                // afterwards does not adjust the hour.
                if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
                    Calendar c = Calendar.getInstance();
                    int minHour = c.get(Calendar.HOUR_OF_DAY);
                    int dayIdx = dayPicker.getValue();

                    if (dayIdx == 0) {
                        if (hourPicker.getValue() < minHour) {
                            hourPicker.setValue(minHour);
                        }
                    }
                }
            }
        });


        scheduleAlediaBuilder.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                int cardDaySel = dayPicker.getValue();
                int cardHourSel = hourPicker.getValue();

                // Passes indexes, not a timestamp. Turning them into a date is left to the
                // mareDataHourUpdated implementation.
                mareDataHourUpdated(mare, cardDaySel, cardHourSel, position);
            }
        });

        // Returned unshown so each caller chooses when to call show.
        return scheduleAlediaBuilder.create();
    }

    @Override
    public int getItemCount() {
        return mares.size();
    }

    @Override
    public List<MareData> getMares() {
        return mares;
    }

    /**
     * Entry point for each refresh. It copies the list so sorting and removal never touch the
     * caller's list, sorts by the chosen group, sets the date fields, and redraws everything.
     */
    @Override
    protected
    void updateInformation(BaseGroupHandlerFragment.GroupElement groupElement, List<MareData> mares, long dateBySelectedButton) {
        this.mares = new ArrayList<>(mares);

        // Clears headings left from an earlier grouping. Only the sort methods set new ones, so
        // without this step stale headings would show on the wrong cards.
        for (MareData mare: this.mares)
            mare.setHeading(null);

        // An unknown group value falls back to the first sort.
        switch (groupElement) {
            case first:
            default:
                sortByFirst(this.mares);
                break;
            case second:
                sortBySecond(this.mares);
                break;
            case third:
                sortByThird(this.mares);
                break;
            case fourth:
                sortByFourth(this.mares);
                break;
        }

        // The incoming date is in milliseconds; from here on currentDate is kept in seconds.
        currentDate = dateBySelectedButton / 1000;
        backdated = currentDate < MareData.startOfHourOfDay(System.currentTimeMillis() / 1000, 0);

        // Redraws every card, because the order, headings and backdated state can all change
        // together.
        notifyDataSetChanged();
    }

    /**
     * Sort for the first grouping: cover type text for the check list, check time for breeding
     * mares, ovulation and heat for recipients, and location for the others named here.
     */
    private void sortByFirst(List<MareData> mares) {
        switch (purpose) {
            case HORSES_TO_CHECK:
                // Case-insensitive order by the cover type string, the same text shown in the
                // dateLastChecked view.
                mares.sort(new Comparator<MareData>() {
                    @Override
                    public int compare(MareData mareData, MareData mareData2) {
                        return mareData.getCoverTypeString().compareToIgnoreCase(mareData2.getCoverTypeString());
                    }
                });
                break;
            case BREEDING_MARES_LIST:
                // Mares without a scheduled check go last
                mares.sort(new Comparator<MareData>() {
                    @Override
                    public int compare(MareData mareData, MareData mareData2) {
                        // Ascending by check time among mares that have one. Example: check times
                        // 500 and 300 order as 300 then 500, and any 0 goes after both.
                        if (mareData.getCheckTS() == 0 && mareData2.getCheckTS() == 0) return 0;
                        if (mareData.getCheckTS() == 0) return 1;
                        if (mareData2.getCheckTS() == 0) return -1;
                        return (int) (mareData.getCheckTS() - mareData2.getCheckTS());
                    }
                });
                break;
            case RECIPIENT_HORSES:
                mares.sort(new Comparator<MareData>() {
                    @Override
                    public int compare(MareData mareData, MareData mareData2) {
                        // Two unovulated mares that differ in heat order the in-heat one first.
                        // Otherwise the result is descending by ovulation time, so the latest
                        // ovulation comes first and unovulated mares, whose time is 0, follow all
                        // ovulated ones. Example: 200 against 100 gives -100, so 200 comes first.
                        if (mareData.getOvulatedTS() == 0 && mareData2.getOvulatedTS() == 0) {
                            if (mareData.isInHeat() && mareData2.isInHeat()) return 0;
                            else if (mareData.isInHeat() && !mareData2.isInHeat()) return -1;
                            else if (!mareData.isInHeat() && mareData2.isInHeat()) return 1;
                        }
                        return (int) (mareData2.getOvulatedTS() - mareData.getOvulatedTS());
                    }
                });
                break;
            // Location order compares barn, then stall, then field, and moves on only when the
            // earlier level ties.
            case HORSES_CHECKED:
            case HORSES_TO_COVER:
            case HORSES_TO_TEASE:
            case HORSES_TO_FOAL:
                mares.sort(new Comparator<MareData>() {
                    @Override
                    public int compare(MareData mareData, MareData mareData2) {
                        int result = HorseLocation.compareLocation(mareData.getBarn(), mareData2.getBarn());
                        if (result == 0) {
                            result = HorseLocation.compareLocation(mareData.getStall(), mareData2.getStall());
                        }
                        if (result == 0) {
                            result = HorseLocation.compareLocation(mareData.getField(), mareData2.getField());
                        }
                        return result;
                    }
                });
                break;
        }
    }

    /**
     * Sort for the second grouping: mare name for breeding and recipient mares, the to-check label
     * for the check list, and stallion for the others named here.
     */
    private void sortBySecond(List<MareData> mares) {
        switch (purpose) {
            case RECIPIENT_HORSES:
            case BREEDING_MARES_LIST: {
                mares.sort(new Comparator<MareData>() {
                    @Override
                    public int compare(MareData mareData, MareData mareData2) {
                        return mareData.getName().compareToIgnoreCase(mareData2.getName());
                    }
                });
                }
                break;
            case HORSES_TO_CHECK:
                mares.sort(new Comparator<MareData>() {
                    @Override
                    public int compare(MareData mareData, MareData mareData2) {
                        // Sorts by the same label that the bind code compares with the Repro U/S
                        // term, worked out for the selected date.
                        String nameA = mareData.mareToCheckLabel(activity, currentDate, TermsDB.getInstance());
                        String nameB = mareData2.mareToCheckLabel(activity, currentDate, TermsDB.getInstance());

                        return nameA.compareToIgnoreCase(nameB);
                    }
                });
                break;
            case HORSES_CHECKED:
            case HORSES_TO_COVER:
            case HORSES_TO_TEASE:
            case HORSES_TO_FOAL:
                mares.sort(new Comparator<MareData>() {
                    @Override
                    public int compare(MareData mareData, MareData mareData2) {
                        // Compares stallion names ignoring case, with mares that have no stallion
                        // after those that do. Example: "", "Bravo", "alpha" sorts to alpha,
                        // Bravo, then the empty one. Two empty names tie.
                        if (!mareData.getStallion().isEmpty() && !mareData2.getStallion().isEmpty())
                            return mareData.getStallion().compareToIgnoreCase(mareData2.getStallion());
                        else if (mareData.getStallion().isEmpty() && !mareData2.getStallion().isEmpty())
                            return 1;
                        else if (mareData2.getStallion().isEmpty() && !mareData.getStallion().isEmpty())
                            return -1;
                        else
                            return 0;
                    }
                });
        }
    }

    /**
     * Sort for the third grouping: location for the check and breeding lists, and name for the
     * others named here. Recipient mares keep their order under this grouping.
     */
    private void sortByThird(List<MareData> mares) {
        switch (purpose) {
            // The barn, stall, field chain here matches the first grouping's location sort.
            case HORSES_TO_CHECK:
            case BREEDING_MARES_LIST:
                mares.sort(new Comparator<MareData>() {
                    @Override
                    public int compare(MareData mareData, MareData mareData2) {
                        int result = HorseLocation.compareLocation(mareData.getBarn(), mareData2.getBarn());
                        if (result == 0) {
                            result = HorseLocation.compareLocation(mareData.getStall(), mareData2.getStall());
                        }
                        if (result == 0) {
                            result = HorseLocation.compareLocation(mareData.getField(), mareData2.getField());
                        }
                        return result;
                    }
                });
                break;
            case HORSES_CHECKED:
            case HORSES_TO_COVER:
            case HORSES_TO_TEASE:
            case HORSES_TO_FOAL:
              mares.sort(new Comparator<MareData>() {
                  @Override
                  public int compare(MareData mareData, MareData mareData2) {
                      return mareData.getName().compareToIgnoreCase(mareData2.getName());
                  }
              });
              break;
        }
    }

    /**
     * Sort for the fourth grouping. The tease and cover lists also get section headings from their
     * time labels, and the foaling list is split into due date sections after sorting.
     */
    private void sortByFourth(List<MareData> mares) {
        switch (purpose) {
            // Case-insensitive order by mare name.
            case HORSES_TO_CHECK:
                mares.sort(new Comparator<MareData>() {
                    @Override
                    public int compare(MareData mareData, MareData mareData2) {
                        return mareData.getName().compareToIgnoreCase(mareData2.getName());
                    }
                });
                break;
            case HORSES_CHECKED:
                mares.sort(new Comparator<MareData>() {
                    @Override
                    public int compare(MareData mareData, MareData mareData2) {
                        // Descending by checked time, so the most recently checked mare comes
                        // first.
                        return (int)(mareData2.getCheckedTS() - mareData.getCheckedTS());
                    }
                });
                break;
            case BREEDING_MARES_LIST:
                mares.sort(new Comparator<MareData>() {
                    @Override
                    public int compare(MareData mareData, MareData mareData2) {
                        // Orders by the next breeding check text. When both texts are longer than
                        // seven characters and share the in-foal-check prefix, or share the
                        // covered prefix, they are ordered by days since cover instead, fewest
                        // first. Any other pair falls back to a case-insensitive text compare.
                        String aString = mareData.nextBreedingCheck(activity);
                        String bString = mareData2.nextBreedingCheck(activity);

                        if (((aString.length() > 7) && (bString.length() > 7))) {
                            if (aString.startsWith(activity.getString(R.string.in_foal_check))
                                    && bString.startsWith(activity.getString(R.string.in_foal_check))) {
                                int foalDueA = mareData.daysSinceCover(currentDate);
                                int foalDueB = mareData2.daysSinceCover(currentDate);

                                if (foalDueA > foalDueB) return 1;
                                else if (foalDueB > foalDueA) return -1;
                                else return 0;
                            } else if (aString.startsWith(activity.getString(R.string.covered))
                                    && bString.startsWith(activity.getString(R.string.covered))) {
                                int foalDueA = mareData.daysSinceCover(currentDate);
                                int foalDueB = mareData2.daysSinceCover(currentDate);

                                if (foalDueA > foalDueB) return 1;
                                else if (foalDueB > foalDueA) return -1;
                                else return 0;
                            }
                        }

                        return mareData.nextBreedingCheck(activity)
                                        .compareToIgnoreCase(mareData2.nextBreedingCheck(activity));
                    }
                });
                break;
            case HORSES_TO_TEASE:
                mares.sort(new Comparator<MareData>() {
                    @Override
                    public int compare(MareData mareData, MareData mareData2) {
                        // A mare with a tease hour set gets key 0 and sorts ahead of all others.
                        // Two such mares, or two with label 0, order by cover due time. Mares with
                        // the same nonzero label order by tease due time, and otherwise by label
                        // ascending.
                        long dateA = (mareData.getTeaseHour() > 0) ? 0 : mareData.getTeaseTimeLabel();
                        long dateB = (mareData2.getTeaseHour() > 0) ? 0 : mareData2.getTeaseTimeLabel();

                        if ((dateA == 0) && (dateB == 0)) {
                            return (int) (mareData.getCoverDueTS() - mareData2.getCoverDueTS());
                        }

                        if (dateA == 0) return -1;
                        if (dateB == 0) return 1;

                        if (dateA == dateB)
                            return (int) (mareData.getTeaseDueTS() - mareData2.getTeaseDueTS());

                        return (int) (dateA - dateB);
                    }
                });

                // Gives a heading to the first mare of each run of equal tease labels, skipping
                // mares with a set hour. Example: [hour set, 2, 2, 4] becomes null, Today, null,
                // Tomorrow. lastDate starts at 0, so a leading label-0 run gets no heading.
                long lastDate = 0;

                for (MareData mare: mares) {
                    if (mare.getTeaseHour() > 0 || (mare.getTeaseTimeLabel() == lastDate)) {
                        mare.setHeading(null);
                        continue;
                    }

                    // lastDate changes only on a new label, which is why the second mare of a run
                    // is skipped above.
                    lastDate = mare.getTeaseTimeLabel();
                    mare.setHeading(headingFromCoverType(lastDate));
                }

                break;
            case HORSES_TO_COVER:
                // go through each horse and setting the heading
                // for the first horse in that category
                // Heading values determined in headingFromCoverType()

                mares.sort(new Comparator<MareData>() {
                    @Override
                    public int compare(MareData mareData, MareData mareData2) {
                        // Same key scheme as the tease comparator but built from cover fields.
                        // Mares with a set cover hour come first. Ties in both the zero-key case
                        // and the equal-label case fall back to cover due time.
                        long dateA = (mareData.getCoverHour() > 0) ? 0 : mareData.getCoverTimeLabel();
                        long dateB = (mareData2.getCoverHour() > 0) ? 0 : mareData2.getCoverTimeLabel();

                        if ((dateA == 0) && (dateB == 0)) {
                            return (int) (mareData.getCoverDueTS() - mareData2.getCoverDueTS());
                        }

                        if (dateA == 0) return -1;
                        if (dateB == 0) return 1;

                        if (dateA == dateB)
                            return (int) (mareData.getCoverDueTS() - mareData2.getCoverDueTS());

                        return (int) (dateA - dateB);
                    }
                });

                // Same heading pass for cover labels. It depends on the sort above having put
                // equal labels next to each other; otherwise a label could get more than one
                // heading.
                long lastDateA = 0;

                for (MareData mare: mares) {
                    if (mare.getCoverHour() > 0 || (mare.getCoverTimeLabel() == lastDateA)) {
                        mare.setHeading(null);
                        continue;
                    }

                    lastDateA = mare.getCoverTimeLabel();
                    mare.setHeading(headingFromCoverType(lastDateA));
                }
                break;
            case HORSES_TO_FOAL:
                mares.sort(new Comparator<MareData>() {
                    @Override
                    public int compare(MareData mareData, MareData mareData2) {
                        // Ascending by foal due time. The bucketing below keeps this order inside
                        // each section.
                        return (int) (mareData.getFoalDueTS() - mareData2.getFoalDueTS());
                    }
                });
                break;
        }

        // Runs after the switch, so the foaling list goes through both the due date sort and this
        // split. Foaling uses this method only for the fourth grouping.
        if (purpose == HORSES_TO_FOAL) {
            long today = MareData.startOfHourOfDay(System.currentTimeMillis() / 1000, 0);
            // Times here are epoch seconds, and 86400 is one day. Example: with today = T, a mare
            // due at T + 2 days goes in the first bucket, and one due at T + 5 days goes in the
            // second.
            long threeDaysDue = today + (3 * 86400);
            long nineDaysDue = today + (9 * 86400);
            long mayDate;
            // Northern hemisphere users get the end-of-year cutoff and the next year label. Others
            // get the next May cutoff and the next season label.
            String nextLabel = UserDetails.getInstance().isNorthernHemisphere() ?
                    activity.getString(R.string.next_year) : activity.getString(R.string.next_season);

            if (UserDetails.getInstance().isNorthernHemisphere()) {
                mayDate = MareData.getEndOfYear(today);
            } else {
                mayDate = MareData.nextMay(today);
            }

            List<MareData> threeDays = new ArrayList<>();
            List<MareData> nineDays = new ArrayList<>();
            List<MareData> laterThisYearMares = new ArrayList<>();
            List<MareData> nextYearMares = new ArrayList<>();

            for (MareData mare: mares) {
                // Buckets are checked in order, so a past-due mare, whose due time is before
                // today, falls in the first bucket together with the next three days.
                if (mare.getFoalDueTS() < threeDaysDue) {
                    threeDays.add(mare);
                } else if (mare.getFoalDueTS() < nineDaysDue) {
                    nineDays.add(mare);
                } else if (mare.getFoalDueTS() < mayDate) {
                    laterThisYearMares.add(mare);
                } else {
                    nextYearMares.add(mare);
                }
            }

            // Refills the same list object, whose reference is held in the mares field, with the
            // buckets in order. Empty buckets add nothing and give no heading.
            mares.clear();
            if (threeDays.size() > 0) {
                threeDays.get(0).setHeading(activity.getString(R.string.next_three_days_and_past_due));
                mares.addAll(threeDays);
            }
            if (nineDays.size() > 0) {
                // Headings after the first begin with a newline to separate them visually from the
                // section above.
                nineDays.get(0).setHeading("\n" + activity.getString(R.string.next_three_to_nine_days));
                mares.addAll(nineDays);
            }
            if (laterThisYearMares.size() > 0) {
                laterThisYearMares.get(0).setHeading("\n" + activity.getString(R.string.more_than_nine_days));
                mares.addAll(laterThisYearMares);
            }
            if (nextYearMares.size() > 0) {
                nextYearMares.get(0).setHeading("\n" + nextLabel);
                mares.addAll(nextYearMares);
            }
        }
    }

    /**
     * Maps COVER_* codes to heading text. 0 and unknown codes give null, which the bind code shows
     * by hiding the heading.
     */
    private String headingFromCoverType(long coverType) {
        switch ((int) coverType) {
            case COVER_UNASSIGNED:
                return null;
            case COVER_IMMEDIATELY:
                return activity.getString(R.string.immediately);
            case COVER_TODAY:
                return activity.getString(R.string.today);
            case COVER_EVENING:
                return activity.getString(R.string.this_evening_caps_start);
            case COVER_TOMORROW:
                return activity.getString(R.string.tomorrow);
            case COVER_TOMORROW_EVENING:
                return activity.getString(R.string.tomorrow_evening_caps_start);
            case COVER_IN_TWO_DAYS:
                return activity.getString(R.string.two_days_from_now);
            default:
                return null;
        }
    }

    /**
     * Builds the lower right text. The foaling list shows "Due: date" and the checked list shows
     * "Covered: date"; every other list gets an empty string. Stored times are in seconds and are
     * scaled by 1000L before formatting.
     */
    public String lowerRightLabelString(MareData mare) {
        if (purpose == HORSES_TO_FOAL) {
            return String.format("%s: %s",
                    activity.getString(R.string.due),
                    dateTimeUtils.formatShortDate(mare.getFoalDueTS() * 1000L));
        } else if (purpose == HORSES_TO_CHECK) {
            return "";
        } else if (purpose == HORSES_CHECKED) {
            return String.format("%s: %s",
                    activity.getString(R.string.covered),
                    dateTimeUtils.formatShortDate(mare.getCoverTS() * 1000L));
        } else {
            return "";
        }
    }

    /*
     * Displays dialog which asks the user if they want to reselect
     * a different date.  Returns them to today
     */
    protected void showCheckUnavailablePopup(long workListDiaryDate) {
        // Asks whether to leave the past diary date shown. Yes calls goToToday on
        // worklistDateSelect when it is set, and No only closes the dialog. The date argument is
        // in seconds.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        builder.setCancelable(true)
                .setMessage(String.format(
                        EquiTrace.getContext().getString(R.string.this_is_the_diary_for_x_go_to_today),
                        dateTimeUtils.formatShortDate(workListDiaryDate * 1000)))
                .setNegativeButton(activity.getString(R.string.no),
                        (dialogInterface, i) -> dialogInterface.dismiss())
                .setPositiveButton(activity.getString(R.string.yes), (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    if (worklistDateSelect != null) {
                        worklistDateSelect.goToToday();
                    }
                })
                .setTitle(R.string.check_unavailable)
                .create().show();
    }

    /*
     * Displays dialog which continues a backdated check
     */
    protected void backdateMareWithTime(MareData mare) {
        // Builds the time prompt for a check on the backdated currentDate. It starts with today's
        // clock time placed on that date, lets a time picker change the hour and minute, and
        // Proceed stores the result as the in-progress check time and passes the mare to
        // handleClick.
        LayoutInflater inflater = (LayoutInflater)
                activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mareBackdatedView = inflater.inflate(R.layout.dialog_mare_backdate_time_layout, new LinearLayout(activity));

        // Keeps the selected day but takes hour and minute from the clock. Example: a diary date
        // of the 3rd at 10:42 gives the 3rd at 10:42.
        Calendar backdated = Calendar.getInstance();
        backdated.setTimeInMillis(currentDate * 1000);

        Calendar now = Calendar.getInstance();
        backdated.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
        backdated.set(Calendar.MINUTE, now.get(Calendar.MINUTE));

        // A mutable holder, because the lambdas below can only capture effectively final variables
        // and the time must change after a pick.
        AtomicLong cal = new AtomicLong(backdated.getTimeInMillis() / 1000);

        TextView message = mareBackdatedView.findViewById(R.id.mare_backdated_time_popup_message);

        message.setText(String.format(Locale.getDefault(),
                activity.getString(R.string.check_backdated_to_please_select_time),
                new DateTimeUtils(activity).formatShortDate(currentDate * 1000)));

        // The field shows the chosen time and is used only as a button that opens the picker. Its
        // value is read from cal, not from the text.
        EditText timeOnTask = mareBackdatedView.findViewById(R.id.coveredEditText);
        timeOnTask.setText(new DateTimeUtils(activity).formatTime(cal.get() * 1000));
        timeOnTask.setOnClickListener(v -> {
            Calendar timeNow = Calendar.getInstance(Locale.ENGLISH);
            int currentHour = timeNow.get(Calendar.HOUR_OF_DAY);
            int currentMinute = timeNow.get(Calendar.MINUTE);

            /*
             * Open a time picker to set the time that the check was done
             */
            TimePickerDialog mTimePicker = new TimePickerDialog(activity, (timePicker, hourOfDay, minute) -> {
                // Each pick rebuilds the time from currentDate, so the day stays fixed and only
                // hour and minute come from the picker.
                Calendar updatedCal = Calendar.getInstance();
                updatedCal.setTimeInMillis(currentDate * 1000);
                updatedCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                updatedCal.set(Calendar.MINUTE, minute);
                cal.set(updatedCal.getTimeInMillis() / 1000);

                timeOnTask.setText(new DateTimeUtils(activity).formatTime(cal.get() * 1000));
            }, currentHour, currentMinute, true);//Yes 24 hour time
            mTimePicker.show();
        });

        new android.app.AlertDialog.Builder(activity).setCancelable(true)
                .setView(mareBackdatedView)
                .setNegativeButton(activity.getString(R.string.cancel), (dialog, which) -> dialog.dismiss())
                .setPositiveButton(activity.getString(R.string.proceed), (dialog, which) -> {
                    dialog.dismiss();

                    // The stored time is in seconds. On the check list the mare's last check also
                    // becomes its label for the selected date before handleClick runs.
                    mare.setInProgressCheckTS(cal.get());
                    if (purpose == HORSES_TO_CHECK)
                        mare.setLastCheck(mare.mareToCheckLabel(activity, currentDate, termsDB));
                    handleClick(mare, mare.getMicrochip());
                })
                .setTitle(R.string.select_time).create().show();
    }

    /**
     * Does nothing outside the check list. Full access users get the change-check dialog, whose
     * callbacks write changes to the database and update this card. Other users are sent straight
     * to recording a Repro U/S check.
     */
    protected void editMareToCheck (MareData mare, int position) {
        if (purpose != HORSES_TO_CHECK)
            return;

        if (UserDetails.getInstance().isFullAccess()) {
            ChangeCheckDialog changeCheckDialog = new ChangeCheckDialog(activity,
                    mare, getChangeCheckCallback(), position);
            // Copies the dialog's window attributes and sets full width and wrap-content height.
            // They are applied after the first show call.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(changeCheckDialog.getWindow().getAttributes());
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            changeCheckDialog.show();
            changeCheckDialog.getWindow().setAttributes(lp);
            changeCheckDialog.show();
        } else {
            // Sets the last check on the mare before it is put into the Intent, so the edit screen
            // receives the Repro U/S label.
            mare.setLastCheck(TermsDB.getInstance().getTermWithKeyDefault("Repro U/S", "Repro U/S"));

            Intent editIntent = new Intent(activity, EditHorseCheckActivity.class);
            editIntent.putExtra("microchip", mare.getMicrochip());
            editIntent.putExtra("MARE_DATA", mare);
            // The destination is sent as the enum's numeric value under the PURPOSE key, the same
            // key the reschedule Intent uses for a list purpose code.
            editIntent.putExtra("PURPOSE", MareData.MareCheckDestination.REPRO_US.getValue());

            activity.startActivity(editIntent);
        }
    }

    /**
     * Callbacks for ChangeCheckDialog. An edit saves the mare, syncs records and redraws its card.
     * A delete clears the check time, saves, and removes the mare from the list.
     */
    private ChangeCheckDialog.ChangeCheckActionCallback getChangeCheckCallback() {
        return new ChangeCheckDialog.ChangeCheckActionCallback() {
            @Override
            public void mareDataEdited(MareData mareData, int position) {
                ReproDB.getInstance().updateMareData(mareData, false);
                // The edit path syncs right away. The delete path and the delete button only
                // update the local database.
                ReproDB.getInstance().syncRecords();
                notifyItemChanged(position);
            }

            @Override
            public void checkDeleted(MareData mareData, int position) {
                mareData.setCheckTS(0);
                ReproDB.getInstance().updateMareData(mareData, false);
                // Removes by identity and animates at the position the dialog was given, so that
                // position has to still match the mare's index in mares.
                mares.remove(mareData);
                notifyItemRemoved(position);
            }
        };
    }

    /**
     * Receives the picker's day index (0 or 1) and hour index (0 to 23) from createTimeDialog. The
     * body is empty here.
     */
    public void mareDataHourUpdated(MareData mare, int dayIdx, int hourIdx, int position) {

    }

    /**
     * Called when removal is confirmed on the cover, tease, inseminate, collection, flush and
     * transfer lists. The body is empty here.
     */
    public void deleteMareCoverTS(MareData mare, int position) {

    }

     /**
      * Holds the views of one mare card, all looked up once from repro_base_mare_item so that
      * binding does not search the layout again.
      */
     public static class MareViewHolder extends RecyclerView.ViewHolder {

        public TextView heading;
        public TextView mareName;
        public TextView mareLocation;
        public TextView dateLastChecked;
        public TextView lastCheckedText;
        public TextView stitched;
        public TextView stallion;
        public TextView dueDate;
        public ImageButton deleteButton;
        public ImageButton clockButton;
        public TextView timeButton;
        public TextView rightStallion;
        public Button editReproButton;

        /**
         * Each field is tied to its id in the inflated layout. A layout without one of these ids
         * leaves that field null.
         */
        public MareViewHolder (View v) {
            super(v);

            heading = v.findViewById(R.id.sectionHeading);
            mareName = v.findViewById(R.id.mare_name);
            mareLocation = v.findViewById(R.id.mare_location);
            dateLastChecked = v.findViewById(R.id.date_last_checked);
            lastCheckedText = v.findViewById(R.id.last_checked);
            stitched = v.findViewById(R.id.stitched);
            stallion = v.findViewById(R.id.stallion);
            dueDate = v.findViewById(R.id.due_date);
            deleteButton = v.findViewById(R.id.delete_btn);
            clockButton = v.findViewById(R.id.clock_btn);
            timeButton = v.findViewById(R.id.timeButton);
            rightStallion = v.findViewById(R.id.right_stallion);
            editReproButton = v.findViewById(R.id.edit_repro_button);
        }
    }
}
