/*
 * Holds one reading from a scanner: the microchip code, the temperature text and the timestamp.
 */
package com.melromex.scannersdk;

public class MicrochipScan {

    private String microchip;
    private String temperature;
    private long   timestamp;

    public MicrochipScan(String micro, String temp, long timestamp){
        // Trimming removes padding around the code. A null code throws NullPointerException here.
        this.microchip = micro.trim();
        this.temperature = temp;
        this.timestamp = timestamp;
    }

    public String getMicrochip() {
        return microchip;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTemperature() {
        return temperature;
    }
}
