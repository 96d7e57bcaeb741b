/*
 * RecyclerView adapter that shows a row for each horse, with its name, current location, repro
 * string, brand and a toggle that selects it. Selected horses are kept in a TreeSet, which orders
 * them and checks membership through Horse's comparison rather than equals. Each toggle change
 * updates the horse's selected flag and the set, then reports the new set size to the
 * SelectMaresCallback. The list and the set can be replaced independently, and each replacement
 * rebinds every row.
 */
package com.melromex.equitrace.hisa.procedures.schedule_record_procedure;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.HorseLocation;
import com.melromex.equitrace.R;

import java.util.List;
import java.util.TreeSet;

public class ProcedureHorseChoiceAdapter extends RecyclerView.Adapter<ProcedureHorseChoiceAdapter.MareViewHolder> {
    private List<Horse> horses;
    private TreeSet<Horse> selectedHorses;
    private Activity activity;
    private HorseDrugDB horseDrugDB;
    private SelectMaresCallback selectMaresCallback;

    public ProcedureHorseChoiceAdapter(Activity activity, List<Horse> horses, SelectMaresCallback selectMaresCallback) {

        this.activity = activity;
        this.horses = horses;
        horseDrugDB = HorseDrugDB.getInstance();
        this.selectMaresCallback = selectMaresCallback;
        selectedHorses = new TreeSet<Horse>();
    }

    public static class MareViewHolder extends RecyclerView.ViewHolder {

        public TextView mareName;
        public TextView mareLocation;
        public TextView mareParents;
        public ToggleButton addMareButton;
        public TextView mareBrand;

        public MareViewHolder(View v) {
            super(v);
            mareName = v.findViewById(R.id.mare_name);
            mareLocation = v.findViewById(R.id.mare_location);
            mareParents = v.findViewById(R.id.mare_parents);
            addMareButton = v.findViewById(R.id.add_button);
            mareBrand = v.findViewById(R.id.mare_brand);
          }
    }
    @Override
    public ProcedureHorseChoiceAdapter.MareViewHolder onCreateViewHolder(ViewGroup parent, int i) {

        View v = LayoutInflater.from(activity).inflate(R.layout.select_mare_item, parent, false);
        return new ProcedureHorseChoiceAdapter.MareViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MareViewHolder holder, int position) {

        Horse h = horses.get(position);
        if (h != null) {
            holder.mareName.setText(h.nonBlankName());
            // The location is looked up by microchip, and a horse with no location gets an empty
            // text so that a recycled row does not show an old value.
            HorseLocation hl = horseDrugDB.getCurrentHorseLocation(h.getMicrochip());
            if (hl != null) {
                // Newlines in the location text become spaces so the location fits on one line.
                holder.mareLocation.setText(hl.asString(false).replace("\n", " "));
            }
            else {
                holder.mareLocation.setText("");
            }
            holder.mareParents.setText(h.getReproString());
            // The brand view is hidden when the brand is empty.
            holder.mareBrand.setVisibility( h.getBrand().length() > 0 ? View.VISIBLE : View.GONE);
            holder.mareBrand.setText(h.getBrand());
            // The recycled row's previous listener is removed first, so setting its state reports
            // nothing.
            holder.addMareButton.setOnCheckedChangeListener(null);
            holder.addMareButton.setChecked(selectedHorses.contains(h));

            holder.addMareButton.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
                // The position is read when the toggle is tapped rather than when the row was
                // bound, so the row changes the horse it currently shows.
                horses.get(holder.getAdapterPosition()).setSelected(isChecked);
                if (isChecked) {
                    selectedHorses.add(horses.get(holder.getAdapterPosition()));
                } else {
                    selectedHorses.remove(horses.get(holder.getAdapterPosition()));
                }
                selectMaresCallback.horseTapped(selectedHorses.size());
            });
        }
    }

    @Override
    public int getItemCount() {
        return horses.size();
    }

    public void updateInformation(List<Horse> newHorses) {
        this.horses = newHorses;
        notifyDataSetChanged();
    }

    /**
     * Keeps the caller's set itself rather than a copy, so later toggles change the caller's set
     * directly.
     */
    public void setSelectedHorses(TreeSet<Horse> selectedHorses) {
        this.selectedHorses = selectedHorses;
        notifyDataSetChanged();
    }

    public interface SelectMaresCallback {
        void horseTapped(int selectedSize);
    }

    /**
     * Adds every listed horse to the set and rebinds each row. It returns the size of the current
     * list, which can differ from the size reported to the callback if the set also holds horses
     * that are not in this list.
     */
    public int selectAllHorses() {

        for (Horse h : horses) {
            selectedHorses.add(h);
            notifyItemChanged(horses.indexOf(h));
        }

        selectMaresCallback.horseTapped(selectedHorses.size());

        return horses.size();
    }

    /**
     * Removes only the horses in the current list and rebinds all rows so that their toggles
     * appear unchecked. Unlike selectAllHorses, it does not report a count to the callback or
     * change the horses' selected flags.
     */
    public void removeAllHorses() {

        for (Horse h : horses) {

            selectedHorses.remove(h);
        }

        notifyItemRangeChanged(0, horses.size());
    }
}
