/*
 * Shows one card per horse in a RecyclerView. Each card is filled from the Horse object and from
 * two singleton databases, which are looked up by microchip on every bind: HorseDrugDB gives the
 * current location and ReproDB gives the next breeding check. The constructor copies the incoming
 * list, while updateHorses swaps in the given list and redraws every row. A tap reports the horse
 * at the holder's position at click time to the SelectHorseCallback, so it follows the list as it
 * is then, not as it was at bind time.
 */
package com.melromex.equitrace.horse_list;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.HorseLocation;
import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HorseListAdapter extends RecyclerView.Adapter<HorseListAdapter.HorseViewHolder> {

    private Activity activity;
    private List<Horse> horses;
    private HorseDrugDB horseDrugDB;
    private ReproDB reproDB;
    private SelectHorseCallback selectHorseCallback;

    /**
     * Caches the six TextViews of a horse_rounded_item row, so binding a recycled row never
     * searches the view tree again.
     */
    public static class HorseViewHolder extends RecyclerView.ViewHolder {
        public TextView horseName;
        public TextView horseLocation;
        public TextView horseYearColor;
        public TextView horseSex;
        public TextView reproStatusTextView;
        public TextView mareParents;

        public HorseViewHolder(View v) {
            super(v);
            horseName = (TextView) v.findViewById(R.id.horse_name);
            horseLocation = (TextView)v.findViewById(R.id.horse_location);
            horseYearColor = (TextView)v.findViewById(R.id.horse_year_color_text_view);
            horseSex = (TextView) v.findViewById(R.id.sex_text_view);
            reproStatusTextView=(TextView) v.findViewById(R.id.repro_status_text_view);
            mareParents=(TextView) v.findViewById(R.id.horse_parents_text);
        }
    }

    /**
     * The callback is called in onClick without a null check, so it must be non-null.
     */
    public HorseListAdapter(Activity activity, List<Horse> horses, SelectHorseCallback selectHorseCallback) {

        this.activity = activity;

        this.horses = new ArrayList<>(horses);
        horseDrugDB = HorseDrugDB.getInstance();
        reproDB = ReproDB.getInstance();
        this.selectHorseCallback = selectHorseCallback;
    }

    @Override
    public HorseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        // Inflates against the parent so the row gets its layout params, but with attachToRoot
        // false because the RecyclerView adds the row itself.
        View v = layoutInflater.inflate(R.layout.horse_rounded_item, parent, false);
        return new HorseViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final HorseViewHolder holder, int position) {
        final Horse horse = horses.get(position);
        // A null entry leaves the holder as it was, so a recycled row keeps the text and click
        // listener of whatever it last showed.
        if (horse != null) {
            String horseName = horse.nonBlankName();
            holder.horseName.setText(horseName);

            HorseLocation horseLocation = horseDrugDB.getCurrentHorseLocation(horse.getMicrochip());
            // Every field is set on both branches, including to an empty string, because holders
            // are reused and would otherwise show the previous horse's values.
            if (horseLocation != null) {
                holder.horseLocation.setText(horseLocation.asString(false));
            } else {
                holder.horseLocation.setText("");
            }

            // A year of 0 and an empty colour are treated as missing. For example, 2015 with "Bay"
            // gives "2015       Bay", 0 with "Bay" gives "Bay", 2015 with "" gives "2015", and 0
            // with "" gives an empty field.
            if (horse.getYear() == 0 && (horse.getColour().length() == 0) ) {
                holder.horseYearColor.setText("");
            } else if (horse.getYear() == 0) {
                holder.horseYearColor.setText(horse.getColour());
            } else if (horse.getColour().isEmpty()) {
                holder.horseYearColor.setText(String.valueOf(horse.getYear()));
            } else {
                holder.horseYearColor.setText(String.format(Locale.getDefault(),"%d       %s",horse.getYear(),horse.getColour()));
            }

            holder.horseSex.setText(horse.sexAsString());

            MareData data = reproDB.mareDataForHorse(horse.getMicrochip(),null,null);
            // Horses without mare data get an empty status line.
            if (data == null) {
                holder.reproStatusTextView.setText("");
            } else {
                holder.reproStatusTextView.setText(data.nextBreedingCheck(activity));
            }

            // Sire and dam are printed as given, for example "Sire x Dam"; a null value appears as
            // the text "null".
            holder.mareParents.setText(String.format(Locale.getDefault(),"%s x %s", horse.getSire(), horse.getDam()));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The position is read when the click happens, not captured at bind time.
                    // NO_POSITION means the item is being removed or the layout is pending, and
                    // returning then avoids an out-of-range get.
                    int clickedPosition = holder.getAbsoluteAdapterPosition();
                    if (clickedPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    selectHorseCallback.horseSelected(horses.get(clickedPosition));
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return horses.size();
    }

    /**
     * Keeps the caller's list itself rather than a copy, and notifyDataSetChanged rebinds every
     * visible row.
     */
    public void updateHorses(List<Horse> horses) {

        this.horses = horses;
        notifyDataSetChanged();
    }

    /********** Interfaces **********/
    public interface SelectHorseCallback {
        void horseSelected(Horse horse);
    }
}
