package com.melromex.equitrace;

/**
 * Callback routine to notify the calling activity of the process results.
 */
public interface HorseDBdelegate {
    /**
     * The first three methods report update outcomes; the last four report single-horse lookups.
     */
    public void updateSuccesful(long updateDate, long etag);
    public void updateFailed();
    public void updateSkipped();
    public void horseCheckNotFound();
    public void horseCheckFound(Horse horse);
    public void horseCheckFailed();
    public void horseCheckAuthFail();
}
