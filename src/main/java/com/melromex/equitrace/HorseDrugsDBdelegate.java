package com.melromex.equitrace;

/**
 * Callback routine to notify the caller of the outcome of a HorseDrugDB sync. Exactly one of the
 * three methods is called for each syncRecords call that is given a delegate.
 */
public interface HorseDrugsDBdelegate {
    /**
     * The server answered and its records have been applied to the local database.
     */
    void horseDrugsDBupdateSuccessful();

    /**
     * The request could not be sent or the answer could not be read.
     */
    void horseDrugsDBupdateFailed();

    /**
     * No request was made: the user may not sync, or a sync started less than 2 seconds ago.
     */
    void horseDrugsDBupdateSkipped();
}
