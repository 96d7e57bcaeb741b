/*
 * Holds one treatment notification, built either from explicit values or from a JSON object, and
 * turns its timestamp into a short text relative to the current time. The timestamp is in seconds,
 * and timeRelativeToNow picks a "now" string, a minute count, a clock time or a short date
 * depending on how far back it lies.
 */
package com.melromex.equitrace.treatment_notifications.model;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.EquiTrace;
import com.melromex.equitrace.R;
import com.melromex.equitrace.utils.EquitraceUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification {
    private String message;
    private String farm;
    private long ts;
    private long notificationId;
    private boolean read;
    /**
     * Package-private and set by neither constructor, so it stays false until setUpdated is
     * called.
     */
    boolean updated;


    public Notification(long notificationId, String message, long ts, boolean read, String farm) {
        this.notificationId = notificationId;
        this.message = message;
        this.ts = ts;
        this.read = read;
        this.farm = farm;
    }

    /**
     * Missing keys fall back to 0 or an empty string, and read always starts false. A
     * JSONException from a key that exists with the wrong type is swallowed, so fields assigned
     * before it keep their values and later fields keep their Java defaults of null or 0.
     */
    public Notification(JSONObject json) {
        try {
            this.notificationId = json.has("id") ? json.getLong("id") : 0L;
            this.message = json.has("message") ? json.getString("message") : "";
            this.ts = json.has("ts") ? json.getLong("ts") : 0L;
            this.farm = json.has("farm") ? json.getString("farm") : "";
            this.read = false;
        } catch (JSONException exception) {

        }

    }

    /**
     * Works in seconds. A gap under 300 gives the lowercased now string, and a future ts also
     * lands here because the gap is negative. A gap under 3700 gives whole minutes, so 1800
     * seconds ago gives 30. Anything older gives a time of day on the same day, or else a short
     * date. ts is multiplied by 1000 because the formatters take milliseconds.
     */
    public String timeRelativeToNow() {
        long now  = (System.currentTimeMillis() / 1000);
        // this is time in seconds, so 3600 seconds = 1 hour
        if (now - ts < 300) {
            return EquiTrace.getContext().getString(R.string.now).toLowerCase(Locale.getDefault());
        }
        if (now - ts < 3700) {
            return EquiTrace.getContext().getString(R.string.x_min,(now - ts) / 60);
        }

        if (EquitraceUtils.isSameDay(now, ts)) {
            return new DateTimeUtils().formatTime(ts * 1000);
        }
        return new DateTimeUtils().formatShortDate(ts * 1000);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFarm() {
        return farm;
    }

    public void setFarm(String farm) {
        this.farm = farm;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public long getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(long notificationId) {
        this.notificationId = notificationId;
    }
}
