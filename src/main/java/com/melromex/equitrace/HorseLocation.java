/*
 * Holds one horse's recorded position on a farm (barn, stall, field), along with who recorded it,
 * when, and its sync and deletion state. A record is built either from explicit values or from a
 * JSON object, and toString writes it back out as JSON. The barn, stall and field getters turn
 * null or the text "null" into an empty string, and the display helpers asString and
 * barnStallString build on those getters. The static compareLocation orders location names by text
 * prefix, then by trailing number.
 */
package com.melromex.equitrace;

import com.melromex.equitrace.utils.SafeStringUtils;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps tracking information of a horse
 *
 */
public class HorseLocation {
    private String microchip;
    private String barn;
    private String stall;
    private String field;


    private Long syncTS;
    private String user;
    private long ts;
    private String farm;
    private boolean synced;
    private boolean deleted;
    private String deletedUser;
    private Long deletedTS;

    public HorseLocation(String microchip, String stall, String barn, String field, long syncTS, boolean synced, boolean deleted, String user, long ts, String deletedUser, Long deletedTS, String farm) {
        this.microchip = microchip;
        this.stall = stall;
        this.barn = barn;
        this.field = field;
        this.syncTS = syncTS;
        this.synced = synced;
        this.deleted = deleted;
        this.user = user;
        this.ts = ts;
        this.deletedUser = deletedUser;
        this.deletedTS = deletedTS;
        this.farm = farm;
    }

    /**
     * Fields are read in order, so a missing required key (microchip, stall, syncTS, user, ts or
     * farm) stops parsing at that point. Later fields keep their defaults, and synced stays false
     * because it is set only after every read succeeds. A missing barn or field becomes an empty
     * string, a missing deletedUser becomes empty and a missing deletedTS becomes 0.
     */
    public HorseLocation (JSONObject locObj) {
        try {
            microchip = locObj.getString("microchip");
            stall = locObj.getString("stall");
            barn = locObj.optString("barn", "");
            field = locObj.optString("field", "");
            syncTS = locObj.getLong("syncTS");
            // Deleted is true only when the value is the number 1; an absent key or any other
            // number gives false.
            deleted = (locObj.optInt("deleted") == 1);
            user = locObj.getString("user");
            ts = locObj.getLong("ts");
            deletedUser = locObj.optString("deletedUser");
            deletedTS = locObj.optLong("deletedTS");
            farm = locObj.getString("farm");
            synced = true;

        } catch (JSONException e) {
            // incomplete objects keep the fields read so far
        }
    }

    public String getMicrochip() {
        return microchip;
    }

    /**
     * Null and the literal text "null" both read as empty, so callers can test length() without
     * null checks; barn and field follow the same rule.
     */
    public String getStall() {
        if (Objects.equals(stall, null))
            return ("");

        if (Objects.equals(stall, "null"))
            return ("");

        return (stall);
    }

    public Long getSyncTS() {
        return syncTS;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public boolean isSynced() {
        return synced;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public String getUser() {
        return user;
    }

    public String getDeletedUser() {
        return deletedUser;
    }

    public Long getDeletedTS() {
        return deletedTS;
    }

    public String getFarm() { return farm; }

    public long getTs() {
        return ts;
    }

    public void setDeletedUser(String deletedUser) {
        this.deletedUser = deletedUser;
    }

    public void setDeletedTS(Long deletedTS) {
        this.deletedTS = deletedTS;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getBarn() {
        if (Objects.equals(barn, null))
            return ("");

        if (Objects.equals(barn, "null"))
            return ("");

        return barn;
    }

    public void setBarn(String barn) {
        this.barn = barn;
    }

    public String getField() {
        if (Objects.equals(field, null))
            return ("");

        if (Objects.equals(field, "null"))
            return ("");

        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    @Override
    public String toString() {
        // Builds the JSON from the raw fields rather than the getters, so a stored "null" text is
        // written as it is. With org.json, a null stall, barn, field or deletedTS leaves that key
        // out, while a null deletedUser is written as an empty string.
        JSONObject locationObj = new JSONObject();
        try {
            locationObj.put("stall", stall);
            locationObj.put("barn", barn);
            locationObj.put("field", field);
            locationObj.put("microchip", microchip);
            locationObj.put("syncTS", syncTS);
            locationObj.put("farm", farm);
            locationObj.put("deleted", deleted);
            locationObj.put("user", user);
            locationObj.put("ts", ts);
            locationObj.put("deletedUser", deletedUser == null ? "" : deletedUser);
            locationObj.put("deletedTS", deletedTS);
        } catch (JSONException e) {
        }

        return SafeStringUtils.serverSafeString(locationObj.toString());
    }

    public String asString(boolean multiline) {
        return asString(multiline, true);
    }

    /**
     * Joins barn, stall and field, putting ", " after a non-empty barn when a stall or field
     * follows, and a line break or space before the field. The trailing space is trimmed before
     * the trailing comma. For example, barn "B", stall "12", appendStall false and an empty field
     * first gives "B, ", then "B,", then "B". With multiline false, "B", "12", "Paddock" gives "B,
     * 12 Paddock".
     */
    public String asString(boolean multiline, boolean appendStall) {
        StringBuilder result = new StringBuilder (this.getBarn());
        if (this.getBarn().length() > 0 && ((this.getStall().length() > 0) || (this.getField().length() > 0)))
            result.append(", ");

        if (appendStall)
            result.append(this.getStall());

        if (result.length() > 0 && (this.getField().length() > 0)) {
            if (multiline) {
                result.append("\n");
            } else {
                result.append(" ");
            }
        }
        result.append(this.getField());

        if (result.toString().endsWith(" "))
            result.setLength(result.length()-1);

        if (result.toString().endsWith(","))
            result.setLength(result.length()-1);

        return result.toString();
    }

    /**
     * Two records match when their microchips are equal ignoring case and their timestamps are
     * equal; this record's microchip must not be null.
     */
    public boolean isSameLocation (HorseLocation location) {
        return (this.microchip.compareToIgnoreCase(location.getMicrochip()) == 0) && (this.ts == location.getTs());
    }

    /**
     * Barn "B" and stall "12" give "B,12"; with an empty stall the comma is trimmed, leaving "B".
     */
    public String barnStallString() {
        StringBuilder result = new StringBuilder ();

        if (getBarn().length() > 0) {
            result.append(getBarn());
            result.append(",");
        }

        result.append(getStall());

        if (result.toString().endsWith(" "))
            result.setLength(result.length()-1);

        if (result.toString().endsWith(","))
            result.setLength(result.length()-1);
        return result.toString();
    }

    /**
     * Null sorts after any string, and an empty string sorts after any non-empty one.
     */
    public static int compareLocation (String s1, String s2) {
        if ((s1 == null) && (s2 == null))
            return 0;

        if (s2 == null)
            return -1;

        if (s1 == null)
            return 1;

        if ((s1.length() == 0) && (s2.length() == 0))
            return 0;

        if ((s2.length() == 0))
            return -1;

        if ((s1.length() == 0))
            return 1;

        // Stripping trailing digits leaves the text prefix, which is compared ignoring case first;
        // only equal prefixes go on to the number comparison.
        String st1 = s1.replaceAll("\\d*$", "");
        String st2 = s2.replaceAll("\\d*$", "");

        int cmp = st1.compareToIgnoreCase(st2);
        if (cmp != 0)
            return cmp;

        // A missing or unparsable suffix counts as 0, and so does a digit run too long for int.
        // For "Stall 9" and "Stall 10", both prefixes are "Stall ", so the result is 9 - 10 = -1
        // and 9 sorts first, unlike plain string order.
        int num1 = 0;
        int num2 = 0;

        try {
            num1 = Integer.parseInt(s1.substring(st1.length()).trim());
        } catch (Exception ignored) {
        }

        try {
            num2 = Integer.parseInt(s2.substring(st2.length()).trim());
        } catch (Exception ignored) {
        }

        return num1 - num2;
    }
}
