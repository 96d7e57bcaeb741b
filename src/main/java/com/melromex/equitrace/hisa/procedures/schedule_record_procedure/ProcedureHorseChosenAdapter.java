/*
 * Binds the horses chosen for a procedure into RecyclerView rows that show name, current location,
 * brand and, for some mares, the next breeding check, and lets each row remove its horse through
 * the owning HorseListProcedureFragment. The adapter reads from a list the caller supplies and
 * swaps it wholesale through updateList, and RecyclerView calls getItemCount, onCreateViewHolder
 * and onBindViewHolder against whichever list is current. Location and breeding data are looked up
 * from HorseDrugDB and ReproDB each time a row is bound.
 */
package com.melromex.equitrace.hisa.procedures.schedule_record_procedure;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.HorseLocation;
import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;

import java.util.List;

public class ProcedureHorseChosenAdapter extends RecyclerView.Adapter<ProcedureHorseChosenAdapter.ViewHolder> {
    private List<Horse> horseList;
    private final LayoutInflater layoutInflater;
    private HorseListProcedureFragment fragment;
    private HorseDB horseDB;
    private HorseDrugDB horseDrugDB;
    private ReproDB reproDB;

    public ProcedureHorseChosenAdapter(Activity act, int layId, List<Horse> horseList,
                                       HorseListProcedureFragment fragment, HorseDB horseDB,
                                       HorseDrugDB horseDrugDB, ReproDB reproDB) {
        this.horseList = horseList;
        layoutInflater = LayoutInflater.from(act);
        this.fragment = fragment;
        this.horseDB = horseDB;
        this.horseDrugDB = horseDrugDB;
        this.reproDB = reproDB;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the fragment's current activity as the context rather than with the
        // inflater stored in the constructor.
        View horseView = LayoutInflater.from(this.fragment.getActivity()).inflate(R.layout.procedure_horse_item2, parent, false);
        return new ViewHolder(horseView);
    }

    @Override
    public void onBindViewHolder( ViewHolder holder, int position) {
        Horse mare = horseList.get(position);

        // A null entry leaves the holder's views as last bound, since none of the setters below
        // run.
        if (mare != null) {
            HorseLocation hl = this.horseDrugDB.getCurrentHorseLocation(mare.getMicrochip());
            String nbc = "";
            // Breeding text appears only for a female with a null repro string and existing
            // MareData; for example a male gets an empty string, which also clears text left by a
            // recycled holder.
            if (mare.isFemale() && mare.getReproString() == null) {
                MareData md = this.reproDB.mareDataForHorse(mare.getMicrochip(), null, null);
                if (md != null) {
                    nbc = md.nextBreedingCheck(this.fragment.getActivity());
                }
            }

            holder.horseName.setText(mare.nonBlankName());
            // Kept on the holder so the remove listener reads the horse bound at click time, not
            // one from an earlier item that used this holder.
            holder.horse = mare;
            holder.reproString.setText(nbc);
            holder.location.setText(hl != null ? hl.asString(false) : "");
            holder.brand.setText(mare.getBrand());

            holder.removeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                   // Removal is handed to the fragment; this adapter itself neither edits
                   // horseList nor notifies RecyclerView here.
                   fragment.removeHorse(holder.horse);
                   int position = holder.getAdapterPosition();
                }
            });
        }
    }

    /**
     * Replaces the backing list by reference, not by copying, and redraws every row because no
     * per-item change is reported.
     */
    public void updateList(List<Horse> newList) {
        horseList = newList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // horseList must be non-null, whether it came from the constructor or from updateList, or
        // this throws.
        return horseList.size();
    }

    /**
     * Finds the row's child views once per inflated row; RecyclerView then reuses the holder
     * across positions.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView horseName;
        public TextView reproString;
        public Button removeButton;
        public TextView location;
        public Horse horse;
        public TextView brand;

        public ViewHolder(View itemView) {
            super(itemView);

            horseName = (TextView) itemView.findViewById( R.id.horseName );
            reproString = (TextView) itemView.findViewById(R.id.horse_repro_text_view);
            removeButton = (Button) itemView.findViewById(R.id.removeHorse);
            location = (TextView) itemView.findViewById(R.id.horseLocation);
            brand = (TextView) itemView.findViewById(R.id.horseBrand);

        }

    }
}
