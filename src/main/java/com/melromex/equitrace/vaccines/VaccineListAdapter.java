/*
 * Shows due and not-due vaccine lists in one ListView, each under its own header row. Row 0 is the
 * header for due lists, rows 1 to D are the D due lists, row D+1 is the second header, and the
 * not-due lists follow. Each list row shows the creation date, the drug names and the horse names.
 * Its button hands that list to VaccineLoadListActivity.selectList.
 */
package com.melromex.equitrace.vaccines;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.melromex.equitrace.DrugsDB;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.R;

import java.util.List;

public class VaccineListAdapter extends ArrayAdapter<VaccineList> {

    private List<VaccineList> vaccineDueLists;
    private List<VaccineList> vaccineNotDueLists;
    private final LayoutInflater layoutInflater;        // Used to inflate views.
    private VaccineLoadListActivity activity;

    /**
     * Caches one list row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    private static class DrugViewHolder {
        public TextView date;
        public TextView drugs;
        public TextView horses;
        public Button selectButton;
        public boolean separator;
    }

    public VaccineListAdapter(VaccineLoadListActivity context, int listViewResourceId,
                              List<VaccineList> dueLists, List<VaccineList> notDueLists){
        // Only dueLists goes to ArrayAdapter, but getCount is overridden, so the row count comes
        // from both lists plus the two headers.
        super(context,listViewResourceId, dueLists);
        layoutInflater = LayoutInflater.from(context);
        this.activity = context;
        this.vaccineDueLists = dueLists;
        this.vaccineNotDueLists = notDueLists;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(position == 0){
            View view = layoutInflater.inflate(R.layout.vaccine_list_separator, parent, false);
            TextView text = view.findViewById(R.id.separator_text);
            // The first header's wording depends on whether any list is due.
            if(vaccineDueLists.size()>0){
                text.setText(R.string.vaccine_lists_due);
            }
            else{
                text.setText(R.string.no_vaccine_lists_currently_due);
            }
            return view;
        }
        else if(position == vaccineDueLists.size()+1){
            View view = layoutInflater.inflate(R.layout.vaccine_list_separator, parent, false);
            TextView text = view.findViewById(R.id.separator_text);
            if(vaccineNotDueLists.size()>0){
                text.setText(R.string.vaccine_lists_not_due_yet);
            }
            else{
                text.setText(R.string.no_other_vaccine_lists);
            }
            // A null tag marks this view as a header, so the check below never reuses it as a list
            // row.
            view.setTag(null);
            return view;
        }
        DrugViewHolder holder;
        // A new view is inflated when there is nothing to recycle, or when the recycled view is a
        // header with no holder tag.
        if (convertView == null || convertView.getTag() == null) {

            convertView = layoutInflater.inflate(R.layout.vaccine_list_item, parent, false);
            holder = new DrugViewHolder();

            holder.date = convertView.findViewById(R.id.date);
            holder.drugs = convertView.findViewById(R.id.drugs);
            holder.horses = convertView.findViewById(R.id.horses);
            holder.selectButton = convertView.findViewById(R.id.selectList);
            convertView.setTag(holder);
        } else {
            holder = (DrugViewHolder) convertView.getTag();

        }
        // Select the appropriate VaccineList
        VaccineList vaccineList;
        // With 2 due lists, position 4 maps to not-due index 4 - 2 - 2 = 0.
        if(position>vaccineDueLists.size()+1){  // Within upcoming vaccinations
            vaccineList = vaccineNotDueLists.get(position-vaccineDueLists.size()-2);
        }
        else{
            // Positions 1 to D map to due indexes 0 to D-1.
            vaccineList = vaccineDueLists.get(position-1);
        }


        HorseDB horseDB = HorseDB.getInstance();
        DrugsDB drugsDB = DrugsDB.getInstance(null);

        if(vaccineList !=null) {
            holder.date.setText(String.format(
                    activity.getString(R.string.list_created_date), vaccineList.dateString(activity)));
            holder.drugs.setText(String.format(
                    activity.getString(R.string.drugs_vaccine_string),
                    drugsDB.vaccineStringList(vaccineList.getDrugs())));
            holder.horses.setText(String.format(
                    activity.getString(R.string.horses_horse_string),
                     horseDB.horseStringList(vaccineList.getMicrochips())));

            // A new listener is set on every bind, so a recycled row's button picks the list that
            // row now shows.
            holder.selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.selectList(vaccineList);
                }
            });



        }
        return convertView;

    }

    @Override
    public int getCount() {
        // One due header, one not-due header, and one row per list in each group.
        return vaccineDueLists.size()+2+vaccineNotDueLists.size();
    }
}
