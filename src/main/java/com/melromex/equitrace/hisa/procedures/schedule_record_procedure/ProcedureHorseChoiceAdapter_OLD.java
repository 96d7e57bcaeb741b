/*
 * Renders each Horse in a list-backed row with its name, current location, brand and, for some
 * mares, the next breeding check, reusing inflated rows through a ViewHolder stored as the view's
 * tag. getView looks up the location in HorseDrugDB and the breeding data in ReproDB every time a
 * row is drawn, and formats the breeding-check text with the owning fragment's activity. Tapping a
 * row's button only redraws the whole list.
 */
package com.melromex.equitrace.hisa.procedures.schedule_record_procedure;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.HorseLocation;
import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;

import java.util.List;

public class ProcedureHorseChoiceAdapter_OLD extends ArrayAdapter<Horse> {

    private final LayoutInflater layoutInflater;
    private AddHorseForProcedureFragment fragment;
    private HorseDB horseDB;
    private HorseDrugDB horseDrugDB;
    private ReproDB reproDB;

    public ProcedureHorseChoiceAdapter_OLD(Activity act, int layId, List<Horse> list, AddHorseForProcedureFragment fragment, HorseDB horseDB, HorseDrugDB horseDrugDB, ReproDB reproDB) {
        super(act,layId,list);

        layoutInflater = LayoutInflater.from(act);
        this.fragment = fragment;
        this.horseDB = horseDB;
        this.horseDrugDB = horseDrugDB;
        this.reproDB = reproDB;
    }

    @Override
    public View getView(int aPosition, View aConvertView, ViewGroup parent) {
        ViewHolder holder;

        // Inflate a new row only when there is no recycled view to reuse
        if (aConvertView == null ) {
            aConvertView = layoutInflater.inflate(R.layout.procedure_horse_item, parent, false);
            holder = new ViewHolder();

            holder.horseName = (TextView) aConvertView.findViewById( R.id.horseName );
            holder.reproString = (TextView) aConvertView.findViewById(R.id.horse_repro_text_view);
            holder.addButton = (Button) aConvertView.findViewById(R.id.addHorse);
            holder.location = (TextView) aConvertView.findViewById(R.id.horseLocation);
            holder.brand = (TextView) aConvertView.findViewById(R.id.horseBrand);
            // Storing the holder as the view's tag lets the else branch skip the findViewById
            // lookups when the list hands back a recycled row.
            aConvertView.setTag(holder);
        } else {
            holder = (ViewHolder) aConvertView.getTag();
        }
        Horse mare = getItem(aPosition);

        // A null item leaves the row's views as inflated or as last bound, since none of the
        // setters below run.
        if (mare != null) {
            HorseLocation hl = horseDrugDB.getCurrentHorseLocation(mare.getMicrochip());
            String nbc = "";
            // Breeding text is shown only for a female whose repro string is null and who has
            // MareData; a male, or a female with a non-null repro string, gets an empty string, so
            // a recycled row never keeps an earlier horse's text.
            if (mare.isFemale() && mare.getReproString() == null) {
                MareData md = reproDB.mareDataForHorse(mare.getMicrochip(),null,null);
                if (md != null) {
                    nbc = md.nextBreedingCheck(this.fragment.getActivity());
                }
            }

            holder.horseName.setText(mare.nonBlankName());
            holder.horse = mare;
            holder.reproString.setText(nbc);
            // A horse with no current location record shows an empty string rather than the
            // recycled row's old location.
            holder.location.setText(hl != null ? hl.asString(false) : "");
            holder.brand.setText(mare.getBrand());

            // A new listener is set on every bind, replacing the one from the row's previous item.
            holder.addButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    notifyDataSetChanged();
                }
            });
        }
        return aConvertView;
    }

    /**
     * Caches the row's child views so that a recycled row needs no searches of the view tree.
     */
    private static class ViewHolder {
        public TextView horseName;
        public TextView reproString;
        public Button addButton;
        public TextView location;
        public Horse horse;
        public TextView brand;

    }
}
