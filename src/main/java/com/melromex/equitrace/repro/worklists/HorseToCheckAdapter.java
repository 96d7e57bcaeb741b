/*
 * Adapts the mares-to-check worklist and sends each mare to the check screen that fits its
 * reproductive state. A row tap does one of three things: it backdates the mare, refuses a date in
 * the future, or calls handleClick. handleClick asks MareData.launchMareCheckDestination for the
 * destination on currentDate and starts the matching activity with the microchip, the mare data
 * and the destination's value. A scanned microchip that is not on the list goes through the same
 * method and ends in a dialog. lowerRightLabelString maps the same destination to each row's
 * label.
 */
package com.melromex.equitrace.repro.worklists;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.ReproListAdapter;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.repro.embryo_flush.EmbryoFlushActivity;
import com.melromex.equitrace.repro.et_recipient.ETRecipientActivity;
import com.melromex.equitrace.repro.heart_beat_scan.HeartBeatActivity;
import com.melromex.equitrace.repro.horses_to_check.edit.EditHorseCheckActivity;
import com.melromex.equitrace.repro.latepregnancy.LatePregnancyActivity;
import com.melromex.equitrace.repro.mare.EditMareDataActivity;
import com.melromex.equitrace.repro.midpregnancy.MidPregnancyActivity;
import com.melromex.equitrace.repro.ooctye_collection.OoctyeCollectionPageActivity;
import com.melromex.equitrace.repro.ovulation.OvulationActivity;
import com.melromex.equitrace.repro.post_abortion.PostAbortionActivity;
import com.melromex.equitrace.repro.post_foaling.PostFoalingActivity;
import com.melromex.equitrace.repro.pregnancy_scan.PregnancyScanActivity;
import com.melromex.equitrace.repro.select_mare.SelectMareActivity;
import com.melromex.equitrace.repro.uterine_cysts.Cyst;

import java.util.ArrayList;

/**
 * The list which adapts data for {@link RecyclerView}
 * <p>
 */
public class HorseToCheckAdapter extends ReproListAdapter {

    /**
     * Passes list type 1 to the base adapter and, unlike the other worklist adapters, lets rows be
     * dragged when allowDrag is true.
     */
    public HorseToCheckAdapter(int resource, boolean allowMultiSelect, boolean allowDrag) {
        super(resource, 1, allowMultiSelect, allowDrag, false);
    }

    @Override
    public void onBindViewHolder(@NonNull MareViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        holder.itemView.setOnClickListener(view -> {
            // The position is read at tap time rather than bind time, so it follows drags and
            // insertions. RecyclerView reports -1 for a row no longer in the adapter, and the tap
            // is then ignored.
            int pos = holder.getAdapterPosition();
            if(pos < 0)
                return;
            MareData mareData = mares.get(pos);
            // Backdating takes priority. Otherwise, a currentDate later than now, both in epoch
            // seconds, shows the unavailable popup instead of opening a check; any time tomorrow
            // is one example.
            if (backdated) {
                backdateMareWithTime(mareData);
            } else if (currentDate > System.currentTimeMillis() / 1000) {
                showCheckUnavailablePopup(currentDate);
            } else {
                handleClick(mareData, mareData.getMicrochip());
            }
        });
    }

    @Override
    public void handleClick(MareData mareData, String microchip) {
        // A destination is launched only if the given mare's microchip matches a mare in the list,
        // compared ignoring case. With a null mareData, or no match, the code falls through to the
        // horse lookup below.
        if (mareData != null) {
            for (MareData data : mares) {
                if (data.getMicrochip().compareToIgnoreCase(mareData.getMicrochip()) == 0) {

                    // The destination and the stored last check text are both computed from the
                    // mare passed in, not from the matching list entry data.
                    MareData.MareCheckDestination launchPage = mareData.launchMareCheckDestination(currentDate);
                    mareData.setLastCheck(mareData.mareToCheckLabel(activity, currentDate, termsDB));  // make the icon we show be *exactly* what we will do

                    if (launchPage == MareData.MareCheckDestination.OV_CHECK) {
                        Intent intent = new Intent(activity, OvulationActivity.class);
                        intent.putExtra("microchip", mareData.getMicrochip());
                        intent.putExtra("MARE_DATA", mareData);
                        // PURPOSE carries the destination's numeric value, so each screen receives
                        // the destination it was opened for.
                        intent.putExtra("PURPOSE", launchPage.getValue());
                        activity.startActivity(intent);
                    } else if (launchPage == MareData.MareCheckDestination.TREATMENTS) {

                    } else if (launchPage == MareData.MareCheckDestination.REPRO_US) {
                        Intent intent = new Intent(activity, EditHorseCheckActivity.class);
                        intent.putExtra("microchip", mareData.getMicrochip());
                        intent.putExtra("MARE_DATA", mareData);
                        intent.putExtra("PURPOSE", launchPage.getValue());
                        activity.startActivity(intent);
                    } else if (launchPage == MareData.MareCheckDestination.PREGNANCY_SCAN) {
                        Intent intent = new Intent(activity, PregnancyScanActivity.class);
                        intent.putExtra("microchip", mareData.getMicrochip());
                        intent.putExtra("MARE_DATA", mareData);
                        intent.putExtra("PURPOSE", launchPage.getValue());
                        // The cast needs getUterineCysts to return an ArrayList or null; any other
                        // List type throws ClassCastException here. The cysts travel as a
                        // Serializable in an extra bundle that is merged into the intent.
                        ArrayList<Cyst> array = (ArrayList<Cyst>) mareData.getUterineCysts();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("cysts", array);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    } else if (launchPage == MareData.MareCheckDestination.HEARTBEAT_SCAN) {
                        Intent intent = new Intent(activity, HeartBeatActivity.class);
                        intent.putExtra("microchip", mareData.getMicrochip());
                        intent.putExtra("MARE_DATA", mareData);
                        intent.putExtra("PURPOSE", launchPage.getValue());
                        activity.startActivity(intent);
                    } else if (launchPage == MareData.MareCheckDestination.COVERED_MID) {
                        Intent intent = new Intent(activity, MidPregnancyActivity.class);
                        intent.putExtra("microchip", mareData.getMicrochip());
                        intent.putExtra("MARE_DATA", mareData);
                        intent.putExtra("PURPOSE", launchPage.getValue());
                        activity.startActivity(intent);
                    } else if (launchPage == MareData.MareCheckDestination.COVERED_LATE) {
                        Intent intent = new Intent(activity, LatePregnancyActivity.class);
                        intent.putExtra("microchip", mareData.getMicrochip());
                        intent.putExtra("MARE_DATA", mareData);
                        intent.putExtra("PURPOSE", launchPage.getValue());
                        activity.startActivity(intent);
                    } else if (launchPage == MareData.MareCheckDestination.ABORTED_X) {
                        Intent intent = new Intent(activity, PostAbortionActivity.class);
                        intent.putExtra("microchip", mareData.getMicrochip());
                        intent.putExtra("MARE_DATA", mareData);
                        intent.putExtra("PURPOSE", launchPage.getValue());
                        activity.startActivity(intent);
                    } else if (launchPage == MareData.MareCheckDestination.FOALED_X) {
                        Intent intent = new Intent(activity, PostFoalingActivity.class);
                        intent.putExtra("microchip", mareData.getMicrochip());
                        intent.putExtra("MARE_DATA", mareData);
                        intent.putExtra("PURPOSE", launchPage.getValue());
                        activity.startActivity(intent);
                    } else if (launchPage == MareData.MareCheckDestination.COVER_INSEMINATION) {

                    } else if (launchPage == MareData.MareCheckDestination.EMBRYO_FLUSH) {
                        Intent intent = new Intent(activity, EmbryoFlushActivity.class);
                        intent.putExtra("microchip", mareData.getMicrochip());
                        intent.putExtra("MARE_DATA", mareData);
                        intent.putExtra("PURPOSE", launchPage.getValue());
                        activity.startActivity(intent);
                    } else if (launchPage == MareData.MareCheckDestination.EMBRYO_TRANSFER) {
                        Intent intent = new Intent(activity, ETRecipientActivity.class);
                        // Only the embryo transfer screen also receives currentDate, in epoch
                        // seconds.
                        intent.putExtra("CURRENT_DATE", currentDate);
                        intent.putExtra("microchip", mareData.getMicrochip());
                        intent.putExtra("MARE_DATA", mareData);
                        intent.putExtra("PURPOSE", launchPage.getValue());
                        activity.startActivity(intent);
                    } else if (launchPage == MareData.MareCheckDestination.OOCYTE_COLLECTION) {
                        Intent intent = new Intent(activity, OoctyeCollectionPageActivity.class);
                        intent.putExtra("microchip", mareData.getMicrochip());
                        intent.putExtra("MARE_DATA", mareData);
                        intent.putExtra("PURPOSE", launchPage.getValue());
                        activity.startActivity(intent);
                    } else {

                        // Any destination without its own branch opens the repro ultrasound editor
                        // with the REPRO_US value instead of its own value, while its row is
                        // labelled with the ovary scan text.
                        Intent intent = new Intent(activity, EditHorseCheckActivity.class);
                        intent.putExtra("microchip", mareData.getMicrochip());
                        intent.putExtra("MARE_DATA", mareData);
                        intent.putExtra("PURPOSE", MareData.MareCheckDestination.REPRO_US.getValue());
                        activity.startActivity(intent);
                    }
                    // This return also covers the TREATMENTS and COVER_INSEMINATION branches,
                    // which start nothing, so tapping such a mare has no visible effect and never
                    // reaches the not-found dialogs.
                    return;
                }
            }
        }

        // Reached when mareData is null or not on the list. The horse is looked up by the
        // microchip argument, which may differ from mareData's.
        Horse curHorse = HorseDB.getInstance().getHorse(microchip);
        if (curHorse != null) {

            // Because the dialog is not cancelable, back or an outside tap does not dismiss it;
            // the user must answer yes or no.
            new AlertDialog.Builder(activity, R.style.AlertLightGreyBackground)
                    .setTitle(R.string.horse_not_found)
                    .setMessage(R.string.horse_not_on_list_for_today_add_question)
                    .setCancelable(false)
                    .setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes, (dialog, whichButton) -> {
                        // With no mare data, the mare data editor opens with the check list
                        // purpose and a cover due time of now in epoch seconds.
                        // FLAG_ACTIVITY_NO_HISTORY keeps that editor out of the back stack once
                        // the user leaves it.
                        if (mareData == null) {
                            Intent intent = new Intent(activity, EditMareDataActivity.class);
                            intent.putExtra("microchip", curHorse.getMicrochip());
                            intent.putExtra("ADD_HORSE_PURPOSE", SelectMareActivity.AddHorsePurpose.CheckList.getValue());
                            long breedTime = System.currentTimeMillis() / 1000;
                            intent.putExtra("EDIT_MARE_COVER_DUE", breedTime);
                            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                            activity.startActivity(intent);
                        } else {
                            // An existing mare gets its check time set to now and is saved. It is
                            // then appended to the end of the list, and the whole list is redrawn.
                            mareData.setCheckTS(System.currentTimeMillis() / 1000);
                            ReproDB.getInstance().updateMareData(mareData, false);
                            mares.add(mareData);
                            notifyDataSetChanged();
                        }
                    }).create().show();
        } else {
            // An unknown microchip only gets an informational dialog with a single button.
            new AlertDialog.Builder(activity, R.style.AlertLightGreyBackground)
                    .setTitle(R.string.horse_not_found)
                    .setMessage(R.string.scanned_unknown_horse_scan_from_main_screen)
                    .setCancelable(false)
                    .setNegativeButton(R.string.ok, null).create().show();
        }
    }

    @Override
    public String lowerRightLabelString(MareData mareData) {
        // Uses the same destination rule and currentDate as handleClick, so row labels follow the
        // same branching as taps.
        MareData.MareCheckDestination launchPage = mareData.launchMareCheckDestination(currentDate);
        if (launchPage == MareData.MareCheckDestination.OV_CHECK) {
            return activity.getString(R.string.ov_check);
        } else if (launchPage == MareData.MareCheckDestination.TREATMENTS) {
            return activity.getString(R.string.treatments);
        } else if (launchPage == MareData.MareCheckDestination.REPRO_US) {
            // Term lookups let the farm's own terms replace the default wording; here the key
            // doubles as the fallback text.
            return termsDB.getTermWithKeyDefault("Repro U/S", "Repro U/S");
        } else if (launchPage == MareData.MareCheckDestination.PREGNANCY_SCAN) {
            return activity.getString(R.string.pregnancy_scan);
        } else if (launchPage == MareData.MareCheckDestination.HEARTBEAT_SCAN) {
            return termsDB.getTermWithKeyDefault("Heart Beat Scan", "Heart Beat Scan");
        } else if (launchPage == MareData.MareCheckDestination.COVERED_MID) {
            // Both covered branches produce the same text from the cover date relative to
            // currentDate.
            return String.format(activity.getString(R.string.covered_date), mareData.coveredSinceDateString(currentDate));
        } else if (launchPage == MareData.MareCheckDestination.COVERED_LATE) {
            String coveredDate = mareData.coveredSinceDateString(currentDate);
            return String.format(activity.getString(R.string.covered_date), coveredDate);
        } else if (launchPage == MareData.MareCheckDestination.ABORTED_X) {
            return String.format(activity.getString(R.string.aborted_date), mareData.abortedSinceDateString(currentDate));
        } else if (launchPage == MareData.MareCheckDestination.FOALED_X) {
            return String.format(activity.getString(R.string.foaled_date), mareData.foaledString(activity));
        } else if (launchPage == MareData.MareCheckDestination.COVER_INSEMINATION) {

        } else if (launchPage == MareData.MareCheckDestination.EMBRYO_FLUSH) {
            return termsDB.getTermWithKeyDefault("Embryo Flush", "Embryo Flush");
        } else if (launchPage == MareData.MareCheckDestination.EMBRYO_TRANSFER) {
            // Here the lookup key and the fallback text differ, so without a stored term the row
            // shows Embryo Transfer.
            return termsDB.getTermWithKeyDefault("Mare for Transfer", "Embryo Transfer");
        } else if (launchPage == MareData.MareCheckDestination.OOCYTE_COLLECTION) {
            return activity.getString(R.string.oocyteCollection);
        }
        // COVER_INSEMINATION has an empty branch, so it also reaches this line, as does any
        // destination not listed above.
        return activity.getString(R.string.ovary_scan);
    }
}
