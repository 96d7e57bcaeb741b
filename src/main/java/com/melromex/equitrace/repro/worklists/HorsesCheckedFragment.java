/*
 * Shows the mares checked on a selected day and exports that list as printable HTML or CSV.
 * getElements turns the selected Calendar into a start time in epoch seconds and a window 86400
 * seconds long, then asks ReproDB for the matching mares of the user's farm. onCreateView wires
 * the yesterday, today, date-picker and print buttons to the base class's handlers. getPageAsHtml
 * and getListAsCSV each query again through getElements, so the output reflects the database at
 * export time.
 */
package com.melromex.equitrace.repro.worklists;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.BaseMareGroupActivity;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class HorsesCheckedFragment extends BaseGroupHandlerFragment
{
    /**
     * Android recreates fragments through a public no-argument constructor; this one passes
     * nothing to the base class.
     */
    public HorsesCheckedFragment()
    {
    }

    public HorsesCheckedFragment(BaseMareGroupActivity p_activity)
    {
        // The adapter is built here with useHorseColour false, and the base fragment receives it
        // along with the layout, flash view, group-by button and button backgrounds.
        super(p_activity, true,
              true, R.layout.fragment_horses_checked, R.id.ConnectedFlash2,
              new HorseCheckedAdapter(R.color.itemHorsesChecked, false),
                R.id.fourth_group_by, R.drawable.repro_rounded_list_buttons_bg,
                R.drawable.repro_rounded_brown_list_selected_button_bg, false);
    }

    @Override
    protected List<MareData> getElements(Calendar selectedDate)
    {
        long l_startDate;
        long l_endDate;
        // Only the hour is reset; the minutes and seconds of selectedDate carry into the start
        // time. The Calendar is changed in place, so a caller that passes the selectedDate field
        // sees its hour set to 0.
        selectedDate.set(Calendar.HOUR_OF_DAY, 00);
        l_startDate = selectedDate.getTime().getTime() / 1000;
        // For example, a start of 1000000 gives an end of 1086400, one day later in seconds.
        l_endDate = l_startDate + (24 * 60 * 60);

        return ReproDB.getInstance().maresChecked(UserDetails.getInstance().getFarmCode(),
                                                  HorseDB.getInstance(), HorseDrugDB.getInstance(),
                                                  l_startDate, l_endDate);
    }

    @Override
    public View onCreateView(LayoutInflater p_inflater, ViewGroup p_container,
            Bundle p_savedInstanceState)
    {
        View l_view = super.onCreateView(p_inflater, p_container, p_savedInstanceState);

        // Uses elements as they stand after super.onCreateView returns.
        updateTitle(R.string.noHorsesChecked, elements.size());

        l_view.findViewById(R.id.yesterday_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                selectYesterday(view);
            }
        });

        l_view.findViewById(R.id.today_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                selectToday(view);
            }
        });

        l_view.findViewById(R.id.repro_date_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                changeDate(view);
            }
        });

        l_view.findViewById(R.id.print_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                showPrintPopup(view, R.string.share_horses_checked_list);
            }
        });
        return l_view;
    }

    /**
     * A scanned microchip has no effect on this list.
     */
    @Override
    protected void foundHorse(String microchip)
    {
    }

    @Override
    public int getPurpose()
    {
        // mark the checking bit which is 1 << 1 (i.e 0b10)
        return 1 << 1;
    }

    @Override
    public String getPageAsHtml()
    {
        String l_page;

        l_page = "<style>table { border-collapse: collapse; } td { position: relative; padding: 5px 10px; } tr.strikeout td:before {content: \" \"; " +
                "position: absolute;top: 50%; left: 0;border-bottom: 1px solid #111;width: 100%; }</style>";

        // The short date is the only format argument and is taken by a specifier in the localized
        // strings, if they have one. Those strings are part of the pattern itself, so a % in them
        // is read as a format specifier.
        l_page += String.format(Locale.getDefault(),
                "<HTML><STYLE> table td{ border:1px solid #000000; }\n" +
                        "table th{ border:1px solid #000000; background-color: #aaaaaa; }\n" +
                        "table { border-collapse: collapse; }</STYLE><BODY><CENTER><H2>" +
                        LanguageUtils.getFarmLocalisedString(activity, R.string.list_of_horses_checked_date) +
                        "</H2><TABLE style=\"font-size:18px\">" +
                        "<TR><TH>" +
                        LanguageUtils.getFarmLocalisedString(activity, R.string.horse_name) +
                        "</TH><TH>" +
                        LanguageUtils.getFarmLocalisedString(activity, R.string.stall) +
                        "</TH><TH>" +
                        LanguageUtils.getFarmLocalisedString(activity, R.string.stallion) +
                        "</TH><TH>" +
                        LanguageUtils.getFarmLocalisedString(activity, R.string.check) +
                        "</TH></TR>", dateTimeUtils.formatShortDate(selectedDate.getTimeInMillis()));

        // Each row's four fields go through String.valueOf and then htmlEncode, so a null field
        // prints as the text null and markup characters are escaped.
        for (MareData mare: getElements(selectedDate))
        {
            l_page += String.format("<TR><TD>%s</TD><TD>%s</TD><TD>%s</TD><TD>%s</TD></TR>",
                    TextUtils.htmlEncode(String.valueOf(mare.getName())),
                    TextUtils.htmlEncode(String.valueOf(mare.getStall())),
                    TextUtils.htmlEncode(String.valueOf(mare.getStallion())),
                    TextUtils.htmlEncode(String.valueOf(mare.getLastCheck())));
        }

        l_page += "</TABLE></CENTER></BODY></HTML>";

        return l_page;
    }

    @Override
    public String getPrintFilename() { return "HorsesCheckedList"; }

    @Override
    public String getPrintListTitle()
    {
        return LanguageUtils.getFarmLocalisedString(activity, R.string.horses_checked_list);
    }

    @Override
    public String getPrintEmailBody()
    {
        // The email body is the same localized title used for the print list.
        return getPrintListTitle();
    }

    @Override
    public String getListAsCSV()
    {
        StringBuilder page = new StringBuilder();

        // The localized header text is written as it is, with nothing added after it.
        page.append(LanguageUtils.getFarmLocalisedString(activity, R.string.horses_checked_csv_headers));

        for (MareData mare: getElements(selectedDate))
        {
            // Locale.ENGLISH keeps the output the same whatever the device locale. All four
            // fields are quoted.
            page.append(String.format(java.util.Locale.ENGLISH,
                    "\"%s\",\"%s\",\"%s\",\"%s\"\n",
                    csvEscape(mare.getName()), csvEscape(mare.getStall()), csvEscape(mare.getStallion()),
                    csvEscape(mare.getLastCheck())));
        }

        return page.toString();
    }

    private static String csvEscape(Object p_value)
    {
        // Embedded quotes are doubled, as CSV requires inside a quoted field, so My "Star" becomes
        // My ""Star"". A null value becomes the text null.
        return String.valueOf(p_value).replace("\"", "\"\"");
    }
}
