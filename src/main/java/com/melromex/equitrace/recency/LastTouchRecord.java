/*
 * Holds one horse's last-touch timestamp keyed by microchip, with one flag for whether it is
 * synced and one for whether it was touched after loading.
 */
package com.melromex.equitrace.recency;

import java.util.Locale;

public class LastTouchRecord {
    private String microchip;
    private long ts;
    private boolean synced;
    private boolean touched;

    public LastTouchRecord(String microchip, long ts, boolean synced, boolean touched) {
        this.microchip = microchip;
        this.ts = ts;
        this.synced = synced;
        this.touched = touched;
    }

    public String getMicrochip() {
        return this.microchip == null ? "" : this.microchip;
    }

    public void setMicrochip(String microchip) {
        this.microchip = microchip;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public boolean isTouched() {
        return touched;
    }

    public void setTouched(boolean touched) {
        this.touched = touched;
    }

    /**
     * Formats the record as microchip|ts|user; for example, microchip "123", ts 1000 and user "u"
     * give "123|1000|u". A null microchip prints as empty.
     */
    public String toString(String user) {
        return String.format(Locale.getDefault(), "%s|%d|%s", getMicrochip(), getTs(), user);
    }
}
