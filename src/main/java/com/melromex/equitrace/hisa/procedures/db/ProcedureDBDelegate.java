/*
 * Receives the result of a procedure database update (succeeded, failed or skipped) and separately
 * hears when the user's HISA number changed.
 */
package com.melromex.equitrace.hisa.procedures.db;

public interface ProcedureDBDelegate
{
    public void procedureDBUpdateSuccesful();

    public void userHisaNumberUpdated();

    public void procedureDBUpdateFailed();

    public void procedureDBUpdateSkipped();
}
