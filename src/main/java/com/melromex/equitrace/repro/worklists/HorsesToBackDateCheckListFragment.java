/*
 * Shows the mares due a check on one chosen day, with buttons to step to yesterday, today or
 * tomorrow, to pick a date, to add a horse and to print or share the list. getElements turns the
 * selected date into a one-day window of epoch seconds and asks ReproDB for the matching mares.
 * onCreateView builds the base view first, then shows the count in the title and wires each
 * button. Coming back from SelectMareActivity by either result path calls update(), so the list is
 * rebuilt after a horse is added.
 */
package com.melromex.equitrace.repro.worklists;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.BaseMareGroupActivity;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.repro.select_mare.SelectMareActivity;

import java.util.Calendar;
import java.util.List;

public class HorsesToBackDateCheckListFragment extends CoverTypeListFragment
{
    /**
     * Registered as a field initializer so it exists before the fragment is started, which the
     * Activity Result API requires. Every result, OK or cancelled, triggers update().
     */
    private final ActivityResultLauncher<Intent> addHorseResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> update());

    /**
     * No-argument constructor for the framework to recreate the fragment; on this path titleString
     * is not set.
     */
    public HorsesToBackDateCheckListFragment()
    {
    }

    public HorsesToBackDateCheckListFragment(BaseMareGroupActivity activity)
    {
        super(activity,
                true,
                true,
                R.layout.fragment_backdate_check_list,
                R.id.ConnectedFlash3,
                new HorsesToBackDateCheckAdapter(R.color.repro_backdate_button, true),
                R.id.first_group_by,
                R.drawable.repro_rounded_list_buttons_bg,
                R.drawable.repro_rounded_backdate_list_selected_button_bg,
                true);

        // Title text comes from the hosting activity's resources, so it is fixed when the fragment
        // is constructed.
        titleString = activity.getString(R.string.backdate_checks);
    }

    @Override
    protected List<MareData> getElements(Calendar date)
    {
        // Clears hour, minute and second on the caller's Calendar itself, so the passed date is
        // changed as a side effect. Milliseconds are not cleared, but dividing by 1000 drops them:
        // 14:35:20.500 becomes 00:00:00.500, which gives that midnight in whole seconds.
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        long startDate = date.getTime().getTime() / 1000L;

        // The query window is exactly 86,400 seconds from that midnight.
        return ReproDB.getInstance().getMaresToCheck(UserDetails.getInstance().getFarmCode(), HorseDB.getInstance(),
                HorseDrugDB.getInstance(), startDate, startDate + 24 * 60 * 60);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        // Uses the element count loaded by the base view to fill the title.
        updateTitle(R.string.noHorses, elements.size());
        view.findViewById(R.id.add_horse_button).setOnClickListener(v -> addHorse());
        view.findViewById(R.id.print_button).setOnClickListener(v -> showPrintPopup(v, R.string.share_horses_to_check_list));
        View vt = view.findViewById(R.id.yesterday_button);
        vt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectYesterday(v);
            }
        });
        View vt2 = view.findViewById(R.id.tomorrow_button);
        vt2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectTomorrow(v);
            }
        });
        View vt3 = view.findViewById(R.id.today_button);
        vt3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectToday(v);
            }
        });
        View vt4 = view.findViewById(R.id.repro_date_button);
        vt4.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                changeDate(v);
            }
        });
        return view;
    }

    @Override
    public int getPurpose()
    {
        return -1;
    }

    public void addHorse()
    {
        Intent intent = new Intent(activity, SelectMareActivity.class);
        // FLAG_ACTIVITY_NO_HISTORY keeps the selection screen off the back stack once the user
        // leaves it.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
        // Tells the selection screen which list the horse is being added for, using the TeaseList
        // purpose value.
        intent.putExtra("ADD_HORSE_PURPOSE", SelectMareActivity.AddHorsePurpose.TeaseList.getValue());
        addHorseResultLauncher.launch(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The older result callback also refreshes, so a result delivered by either mechanism
        // updates the list.
        update();
    }

    @Override
    protected void foundHorse(String microchip)
    {
    }

    @Override
    public String getPrintFilename()
    {
        // Base name used for the printed or shared file.
        return "HorsesToTeaseList";
    }

    @Override
    public String getPrintListTitle()
    {
        return LanguageUtils.getFarmLocalisedString(activity, R.string.horses_to_tease_list);
    }

    @Override
    public String getPrintEmailBody()
    {
        // The email body is just the list title.
        return getPrintListTitle();
    }
}
