/*
 * Shows one horse's administered-drug records in a vertical list, with swipe buttons to edit,
 * delete or undelete each entry. onCreate reads the horse's microchip from the launching intent
 * into selectedHorse. loadTreatmentRecordList then looks up that horse, fetches its records and
 * binds them to ViewEditTreatmentRecordAdapter. It also builds a SwipeHelper subclass whose
 * buttons call back into that adapter, so selectedHorse must be set before the list is loaded.
 */
package com.melromex.equitrace.treatments;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.HorseInformationHelper;
import com.melromex.equitrace.HorsePendingAdminDrug;
import com.melromex.equitrace.R;
import com.melromex.equitrace.SwipeHelper;
import com.melromex.equitrace.ViewEditTreatmentRecordAdapter;

import java.util.List;

public class ViewEditTreatmentRecordsActivity extends AppCompatActivity {

    private String selectedHorse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_edit_treatment_records);
        HorseInformationHelper.updateHorseTopInformation(this);

        Intent intent = getIntent();
        // The microchip string is the key later passed to getSearchableHorse. It is null if the
        // launching intent did not carry the extra.
        selectedHorse = intent.getStringExtra("microchip");

        loadTreatmentRecordList();
    }

    private void loadTreatmentRecordList() {
        RecyclerView treatmentRecordList = findViewById(R.id.treatment_record_list);
        final Horse selectedHorseObject = HorseDB.getInstance().getSearchableHorse(selectedHorse);
        final List<HorsePendingAdminDrug> administeredDrugs = HorseDrugDB.getInstance().getAdministeredDrugs(selectedHorseObject, true, true);
        // The adapter is final because the anonymous swipe listeners below capture it and call it
        // on every click.
        final ViewEditTreatmentRecordAdapter adapter = new ViewEditTreatmentRecordAdapter(this, administeredDrugs);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);

        treatmentRecordList.setLayoutManager(layoutManager);
        // Tells RecyclerView that adapter changes never alter the list view's own size, so it can
        // skip relayout of the RecyclerView itself when items change.
        treatmentRecordList.setHasFixedSize(true);
        treatmentRecordList.setAdapter(adapter);

        // The helper instance is not stored; the anonymous subclass only decides which buttons
        // appear under a swiped row.
        new SwipeHelper(this, treatmentRecordList, true) {

            @Override
            public void instantiateUnderlayButton(final RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons) {
                underlayButtons.add(new SwipeHelper.UnderlayButton(ViewEditTreatmentRecordsActivity.this.getString(R.string.edit), AppCompatResources.getDrawable(ViewEditTreatmentRecordsActivity.this, R.drawable.ic_outline_edit_24), ViewEditTreatmentRecordsActivity.this.getColor(R.color.darkblue), ViewEditTreatmentRecordsActivity.this.getColor(R.color.lightGrey),
                        new UnderlayButtonClickListener() {
                            @Override
                            public void onClick(int pos) {
                                // Editing is delegated entirely to the adapter, which receives the
                                // clicked row's position.
                                adapter.editElement(pos);
                            }
                        }
                ));

                // There is one toggle button rather than two. Its look is taken from the row's
                // deleted state when the buttons are built: a deleted row gets undelete, a restore
                // icon and green, while any other row gets delete, a trash icon and deep red.
                UnderlayButton deleteUndeleteButton;

                deleteUndeleteButton = new SwipeHelper.UnderlayButton(ViewEditTreatmentRecordsActivity.this.getString(adapter.itemIsDeleted(viewHolder.getAdapterPosition()) ? R.string.undelete : R.string.delete), AppCompatResources.getDrawable(ViewEditTreatmentRecordsActivity.this, adapter.itemIsDeleted(viewHolder.getAdapterPosition()) ? R.drawable.ic_outline_restore_from_trash_24 : R.drawable.ic_outline_delete_24), ViewEditTreatmentRecordsActivity.this.getColor(adapter.itemIsDeleted(viewHolder.getAdapterPosition()) ? R.color.green : R.color.deepred), ViewEditTreatmentRecordsActivity.this.getColor(R.color.lightGrey),
                        new SwipeHelper.UnderlayButtonClickListener() {
                            @Override
                            public void onClick(int pos) {
                                // The state is read again at click time for the clicked position,
                                // so the action toggles the row's current state rather than the
                                // state shown when the button was built.
                                if (adapter.itemIsDeleted(pos)) {
                                    adapter.undeleteElement(pos);
                                } else {
                                    adapter.deleteElement(pos);
                                }
                            }
                        }
                );

                underlayButtons.add(deleteUndeleteButton);
            }
        };
    }
}
