/*
 * Fills the horse header shown at the top of an activity from that activity's launching Intent,
 * and adds the horse's current location looked up by microchip. The constants are the extra keys
 * that callers put on the Intent.
 */
package com.melromex.equitrace;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

public class HorseInformationHelper {
    public static final String HORSE_NAME = "horseName";
    public static final String HORSE_BRAND = "horseBrand";
    public static final String HORSE_MICROCHIP = "microchip";
    public static final String HORSE_MICROCHIPS = "microchips";
    public static final String SCANNED_TS = "scanned_ts";


    /**
     * The activity's layout must contain the four ids used here. A missing extra is passed on to
     * setText as null.
     */
    public static void updateHorseTopInformation(Activity activity) {
        Intent intent = activity.getIntent();
        String microchip = intent.getStringExtra(HORSE_MICROCHIP);
        String horseName = intent.getStringExtra(HORSE_NAME);
        String horseBrand = intent.getStringExtra(HORSE_BRAND);

        ((TextView) activity.findViewById(R.id.MicrochipText)).setText(microchip);
        ((TextView) activity.findViewById(R.id.HorseName)).setText(horseName);
        ((TextView) activity.findViewById(R.id.HorseBrand)).setText(horseBrand);
        TextView hl = (TextView) activity.findViewById(R.id.HorseLocation);

        // The location is looked up by the microchip extra, using the activity's own private
        // preferences. When no location is found, the noLocation string is shown instead.
        HorseLocation currentHorseLocation = HorseDrugDB.getInstance(activity, activity.getPreferences(Context.MODE_PRIVATE)).getCurrentHorseLocation(microchip);

        if (currentHorseLocation != null) {
            hl.setText(currentHorseLocation.asString(true));
        } else {
            hl.setText(activity.getResources().getString(R.string.noLocation));
        }

    }


}
