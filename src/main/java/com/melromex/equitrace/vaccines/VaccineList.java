/*
 * Holds one saved vaccination list: the horses' microchip codes, the drug ids, a list id in
 * seconds, a sync time in seconds, and the repeat and remind dates. One constructor rebuilds a
 * list from colon-joined strings. The other builds one from in-memory selections. microchipList
 * and drugList turn the arrays back into the same colon-joined form, and toJSONString packs
 * everything with a farm code.
 */
package com.melromex.equitrace.vaccines;

import android.app.Activity;
import android.text.TextUtils;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.HorsePendingAdminDrug;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class VaccineList {

    String[] microchips;
    Integer[] drugs;
    long listId;
    long syncTS;
    Date repeatDate;
    Date remindDate;

    public VaccineList(String microchips, String drugs, long listId, long syncTS,
                       boolean sync, Date repeatTS, Date remindTS) {
        // Splitting on ":" turns "A:B" into {"A","B"}, the reverse of microchipList.
        this.microchips = microchips.split(":");
        String[] drugs_split = drugs.split(":");
        this.drugs = new Integer[drugs_split.length];
        int inc = 0;
        for(String drug: drugs_split){
            // Every part must be a decimal integer, or parseInt throws NumberFormatException; an
            // empty drugs string splits into one empty part and throws too.
            this.drugs[inc] = Integer.parseInt(drug);
            inc++;
        }
        this.listId = listId;
        this.syncTS = syncTS;
        this.repeatDate = repeatTS;
        this.remindDate = remindTS;
    }

    public VaccineList(String[] microchips, ArrayList<HorsePendingAdminDrug> drugs, long listId, long syncTS,
                       boolean sync, Date repeatTS, Date remindTS) {
        this.microchips = microchips;
        this.drugs = new Integer[drugs.size()];
        int inc = 0;
        for(HorsePendingAdminDrug drug: drugs){
            // Only each drug's pk is kept, in list order.
            this.drugs[inc] = drug.getPk();
            inc++;
        }
        this.listId = listId;
        this.syncTS = syncTS;
        this.repeatDate = repeatTS;
        this.remindDate = remindTS;
    }


    public Date getRemindDate(){return this.remindDate;}

    public Date getRepeatDate(){return this.repeatDate;}

    public long getListId(){
        return this.listId;
    }

    public long getSyncTS(){
        return this.syncTS;
    }

    public String microchipList() {
        return TextUtils.join(":", this.microchips);
    }

    public String drugList(){
        // Joins the ids in array order, so {3, 7} becomes "3:7", which the string constructor
        // parses back.
        return TextUtils.join(":", this.drugs);
    }
    public String dateString(Activity activity){
        DateTimeUtils utils = new DateTimeUtils(activity);
        // listId holds seconds, so it is multiplied by 1000 to give milliseconds.
        return utils.formatShortDate(listId*1000);
    }

    public Integer[] getDrugs(){
        return this.drugs;
    }

    public String[] getMicrochips(){
        return this.microchips;
    }

    public String toJSONString(String farm){
        JSONObject retObj = new JSONObject();
        try {
            retObj.put("microchips", this.microchipList());
            retObj.put("drugs", this.drugList());
            retObj.put("farm", farm);
            retObj.put("syncTS",syncTS);
            retObj.put("listId",listId);
            // Both dates must be non-null; each becomes whole seconds, because integer division
            // drops the leftover milliseconds.
            retObj.put("repeatTS", repeatDate.getTime()/1000);
            retObj.put("remindTS", remindDate.getTime()/1000);
        } catch (JSONException e) {

        }
        return retObj.toString();
    }
}
