/*
 * Lists the mares due a check on a selected day, lets the user schedule mares for that day, and
 * exports the list as HTML or CSV. addHorse opens SelectMareActivity through a launcher created in
 * onCreateView. A result holding several microchips goes to selectHorses; a single microchip goes
 * to foundHorse. Both paths ask for confirmation when a mare already has a check later than the
 * start of tomorrow, then call setCheckForToday, which saves the check, syncs and refreshes. When
 * the selected date is before today, the title and background switch to their back-dated variants.
 */
package com.melromex.equitrace.repro.worklists;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.recency.RecencyDB;
import com.melromex.equitrace.repro.BaseMareGroupActivity;
import com.melromex.equitrace.repro.ReproListAdapter;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.repro.mare.EditMareDataActivity;
import com.melromex.equitrace.repro.select_mare.SelectMareActivity;
import com.melromex.equitrace.repro.terms.TermsDB;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class HorsesToCheckFragment extends BaseGroupHandlerFragment<ReproListAdapter.MareViewHolder, MareData>
{
    /**
     * Null until onCreateView runs, so addHorse only works once the view has been created.
     */
    private ActivityResultLauncher<Intent> selectMareResultLauncher;

    /**
     * Only the framework calls this, when it recreates the fragment.
     */
    @SuppressWarnings("unused")
    public HorsesToCheckFragment()
    {
    }

    public HorsesToCheckFragment(BaseMareGroupActivity activity)
    {
        super(activity,
                true,
                false,
                R.layout.fragment_horses_to_check,
                R.id.ConnectedFlash1,
                new HorseToCheckAdapter(R.color.itemHorsesToCheck, false, false),
                R.id.fourth_group_by,
                R.drawable.repro_rounded_list_buttons_bg,
                R.drawable.repro_rounded_brown_list_selected_button_bg,
                false);
    }

    @Override
    protected List<MareData> getElements(Calendar date)
    {
        // Mutates the Calendar it is given. Callers that pass selectedDate therefore have its time
        // of day reset to midnight.
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        long startDate = date.getTime().getTime() / 1000L;

        return ReproDB.getInstance().getMaresToCheck(UserDetails.getInstance().getFarmCode(), HorseDB.getInstance(),
                HorseDrugDB.getInstance(), startDate, startDate + 24 * 60 * 60);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        // Guards against elements not yet being loaded when the view is built.
        if (elements != null)
        {
            updateTitle(R.string.noHorsesToCheck, elements.size());
        }
        view.findViewById(R.id.add_horse_button).setOnClickListener(v -> addHorse());
        view.findViewById(R.id.tomorrow_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectTomorrow(v);
            }
        });
        view.findViewById(R.id.today_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectToday(v);
            }
        });
        view.findViewById(R.id.repro_date_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                changeDate(v);
            }
        });
        view.findViewById(R.id.print_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showPrintPopup(v, R.string.share_horses_to_check_list);
            }
        });
        // Created on every view creation, which happens before the fragment is started, as the
        // Activity Result API requires. Only RESULT_OK with data is handled. A "microchips" array
        // takes precedence over a single "microchip".
        selectMareResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK &&
                            result.getData() != null)
                    {
                        if (result.getData().hasExtra("microchips"))
                        {
                            selectHorses(result.getData().getStringArrayExtra("microchips"));
                        }
                        else if (result.getData().hasExtra("microchip"))
                        {
                            foundHorse(result.getData().getStringExtra("microchip"));
                        }
                    }
                });

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloads on every resume, so mares set up in EditMareDataActivity (started by foundHorse
        // without a result) show up on return.
        refresh();
    }

    @Override
    public int getPurpose()
    {
        return 1;
    }

    public void addHorse()
    {
        Intent intent = new Intent(activity, SelectMareActivity.class);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
        selectMareResultLauncher.launch(intent);
    }

    @Override
    public void updateTitle(int noHorsesStringId, int size)
    {
        // Today's day start in seconds comes from MareData.startOfHourOfDay with hour 0. Any
        // selected date earlier than that counts as a back-dated view.
        long today = MareData.startOfHourOfDay(System.currentTimeMillis() / 1000L, 0);
        if (selectedDate.getTimeInMillis() / 1000L < today)
        {
            // The count fills the first placeholder and the plural suffix fills the second: a size
            // of 1 gives "", a size of 3 gives "s". getView() must be non-null here.
            String noCorrectCheck = String.format(Locale.ENGLISH, getString(R.string.noHorsesBackdateCheck), Integer.toString(size),
                    size == 1 ? "" : "s");
            TextView text = (TextView) getView().findViewById(R.id.horses_to_check_text);
            text.setText(noCorrectCheck.toString());
        }
        else
        {
            super.updateTitle(noHorsesStringId, size);
        }
    }

    @Override
    public void updateBackground()
    {
        // Uses the same earlier-than-today test as updateTitle to pick the background colour.
        long today = MareData.startOfHourOfDay(System.currentTimeMillis() / 1000L, 0);
        if (selectedDate.getTimeInMillis() / 1000L < today)
        {
            updateBackgroundColor(R.color.horsesToCheckBackdateBg);
        }
        else
        {
            updateBackgroundColor(R.color.horsesToCheckBg);
        }
    }

    @Override
    public String getPageAsHtml()
    {
        // The first style block comes before the HTML element. In the format call below, the
        // localized strings are joined into the pattern itself, so any % in them is read as a
        // format specifier. The short date of selectedDate is the only argument and fills the
        // heading's placeholder.
        StringBuilder builder = new StringBuilder("<style>table { " +
                "border-collapse: collapse; } td { position: relative; padding: 5px 10px; } tr.strikeout td:before "+
                "{content: \" \"; position: absolute;top: 50%; left: 0;border-bottom: 1px solid #111;width: 100%; }" +
                "</style>");
        builder.append(String.format(Locale.getDefault(),
                "<HTML><STYLE> table td{ border:1px solid #000000; }\n" +
                        "table th{ border:1px solid #000000; background-color: #aaaaaa; }\n" +
                        "table { border-collapse: collapse; }" +
                        "</STYLE>" +
                        "<BODY><CENTER><H2>" + LanguageUtils.getFarmLocalisedString(activity, R.string.horses_to_check_date) +
                        "</H2><TABLE style=\"font-size:18px\"><TR><TH>" +
                        LanguageUtils.getFarmLocalisedString(activity, R.string.horse_name) + "</TH><TH>" +
                        LanguageUtils.getFarmLocalisedString(activity, R.string.stall) + "</TH><TH>" +
                        LanguageUtils.getFarmLocalisedString(activity, R.string.covered_by) + "</TH><TH>" +
                        LanguageUtils.getFarmLocalisedString(activity, R.string.check) + "</TH></TR>",
                dateTimeUtils.formatShortDate(selectedDate.getTimeInMillis())));
        // Queries the database again instead of reusing elements, which also resets selectedDate
        // to midnight.
        List<MareData> maresForDate = getElements(selectedDate);
        for (MareData mareData : maresForDate)
        {
            // Name, stall and stallion are HTML-encoded, with null shown as "null". The check
            // label is inserted as returned.
            builder.append(String
                    .format("<TR><TD>%s</TD><TD>%s</TD><TD>%s</TD><TD>%s</TD></TR>",
                    TextUtils.htmlEncode(String.valueOf(mareData.getName())), TextUtils.htmlEncode(String.valueOf(mareData.getStall())), TextUtils.htmlEncode(String.valueOf(mareData.getStallion())),
                            mareData.mareToCheckLabel(activity, selectedDate.getTimeInMillis() / 1000,
                                    TermsDB.getInstance())));
        }
        builder.append("</TABLE></CENTER></BODY></HTML>");
        return builder.toString();
    }

    @Override
    public String getPrintFilename()
    {
        return "HorsesToCheckList";
    }

    @Override
    public String getPrintListTitle()
    {
        return LanguageUtils.getFarmLocalisedString(activity, R.string.horses_to_check_list);
    }

    @Override
    public String getPrintEmailBody()
    {
        return getPrintListTitle();
    }

    @Override
    public String getListAsCSV()
    {
        StringBuilder builder = new StringBuilder();
        // Data rows are appended directly after the localized header string.
        builder.append(LanguageUtils
                .getFarmLocalisedString(activity, R.string.horses_to_check_csv_headers));
        // Embedded quotes are doubled: Star "B" becomes "Star ""B""". The check label column is
        // added without this escaping.
        for (MareData mareData : getElements(selectedDate))
        {
            // Locale.ENGLISH keeps the CSV formatting independent of the device locale. Every
            // column is quoted.
            builder.append(String.format(Locale.ENGLISH, "\"%s\",\"%s\",\"%s\",\"%s\"\n",
                    String.valueOf(mareData.getName()).replace("\"", "\"\""), String.valueOf(mareData.getStall()).replace("\"", "\"\""), String.valueOf(mareData.getStallion()).replace("\"", "\"\""),
                    mareData.mareToCheckLabel(activity, selectedDate.getTimeInMillis() / 1000, TermsDB.getInstance())));
        }
        return builder.toString();
    }

    private void selectHorses(String[] microchips)
    {
        // Keyed by the horse's display name, so two selected mares with the same name produce one
        // entry, and the later one wins.
        HashMap<String, String> futureChecks = new HashMap<>();
        for (String microchip : microchips)
        {
            // Recency is updated for every scanned chip, even chips that have no repro data.
            RecencyDB.getInstance().updateLastTouch(microchip, System.currentTimeMillis() / 1000L, false);
            // Mares without repro data are skipped here, whereas foundHorse opens the setup screen
            // for them.
            MareData selectedMare = ReproDB.getInstance().mareDataForHorse(microchip, HorseDB.getInstance(), null);
            if (selectedMare != null)
            {
                // Start of today plus 86,400 seconds. For example, at Tue 15:00 this is Wed 00:00,
                // so a check already set for Wed midday counts as future and needs confirmation.
                long tomorrow = MareData.startOfHourOfDay(System.currentTimeMillis() / 1000L, 0) + 24 * 3600L;
                if (selectedMare.getCheckTS() > tomorrow)
                {
                    futureChecks.put(HorseDB.getInstance().getHorse(microchip).nonBlankName(),
                            dateTimeUtils.formatShortDate(1000L * selectedMare.getCheckTS()));

                }
            }
        }
        // Mares that already have a later check scheduled need confirmation before it is replaced
        if (futureChecks.size() > 0)
        {
            // No mare is changed until the user confirms. Confirming reschedules every selected
            // mare, not only those listed.
            showCancelFutureChecksAlert(microchips, futureChecks);
        }
        else
        {
            for (String microchip : microchips)
            {
                // Mare data is read again rather than reused from the first loop.
                MareData mare = ReproDB.getInstance().mareDataForHorse(microchip, HorseDB.getInstance(), null);
                if (mare != null)
                {
                    setCheckForToday(mare);
                }
            }
        }
    }

    @Override
    protected void foundHorse(String microchip)
    {
        RecencyDB.getInstance().updateLastTouch(microchip, System.currentTimeMillis() / 1000L, false);
        MareData selectedMare = ReproDB.getInstance().mareDataForHorse(microchip, HorseDB.getInstance(), null);
        if (selectedMare != null)
        {
            // Computes tomorrow as the day start of now plus 24 hours. This normally gives the
            // same Wed 00:00 as selectHorses.
            long tomorrow = MareData.startOfHourOfDay(System.currentTimeMillis() / 1000L + 24 * 3600L, 0);
            if (selectedMare.getCheckTS() > tomorrow)
            {
                showCancelFutureCheckAlert(selectedMare);
            }
            else
            {
                setCheckForToday(selectedMare);
            }
        }
        else
        {
            // A chip with no repro data opens mare setup for the check list, with the cover due
            // date set to midday of the selected date.
            Intent intent = new Intent(activity, EditMareDataActivity.class);
            intent.putExtra("microchip", microchip);
            intent.putExtra("ADD_HORSE_PURPOSE", SelectMareActivity.AddHorsePurpose.CheckList.getValue());
            intent.putExtra("EDIT_MARE_COVER_DUE", MareData.startOfMidday(selectedDate.getTimeInMillis() / 1000L));
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra("PURPOSE", MareData.MareCheckDestination.MAREDATA_SETUP.getValue());
            activity.startActivity(intent);
        }
    }

    private void showCancelFutureCheckAlert(MareData mare)
    {
        // Check timestamps are stored in seconds, so they are scaled to milliseconds. Commas in
        // the full date are replaced by spaces before it is placed in the message.
        Date date = new Date(mare.getCheckTS() * 1000L);
        DateTimeUtils dtUtils = new DateTimeUtils(activity);
        String formattedCheckDate = dtUtils.formatFullDate(date.getTime()).replace(',', ' ');
        // "No" only dismisses the dialog and leaves the existing future check in place.
        new AlertDialog.Builder(activity).setTitle(R.string.cancel_future_check)
                .setMessage(String.format(Locale.ENGLISH,
                        getString(R.string.check_for_mare_cancel_format), mare.getName(), formattedCheckDate))
                .setNegativeButton(R.string.no, (dialog, id) -> dialog.cancel())
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    dialog.cancel();
                    setCheckForToday(mare);
                })
                .create()
                .show();
    }

    private void showCancelFutureChecksAlert(String[] microchips, HashMap<String, String> futureChecks)
    {
        StringBuilder futureMares = new StringBuilder();
        // Adds one "name date" line per mare. HashMap iteration gives no fixed order.
        for (String name : futureChecks.keySet())
        {
            futureMares.append(name);
            futureMares.append(" ");
            futureMares.append(futureChecks.get(name));
            futureMares.append("\n");
        }
        new AlertDialog.Builder(activity).setTitle(R.string.cancel_future_check)
                .setMessage(String.format(Locale.ENGLISH,
                        getString(R.string.check_for_mares_cancel_format), futureMares.toString()))
                .setNegativeButton(R.string.no, (dialog, id) -> dialog.cancel())
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    dialog.cancel();
                    for (String microchip : microchips)
                    {
                        // Each mare is looked up again at confirmation time. Mares that now return
                        // null are skipped.
                        MareData mare = ReproDB.getInstance().mareDataForHorse(microchip,
                                HorseDB.getInstance(), null);
                        if (mare != null)
                        {
                            setCheckForToday(mare);
                        }
                    }
                })
                .create()
                .show();
    }

    private void setCheckForToday(MareData mare)
    {
        // Despite the method name, the check goes to midday of selectedDate, which may be a past
        // or future day.
        mare.setCheckTS(MareData.startOfMidday(selectedDate.getTimeInMillis() / 1000L));
        mare.setUpdatedTS(System.currentTimeMillis() / 1000L);
        ReproDB reproDB = ReproDB.getInstance();
        // The record is saved before syncRecords so the sync includes this change. update() then
        // redraws the list.
        reproDB.updateMareData(mare, false);
        reproDB.syncRecords();
        update();
    }
}
