/*
 * Receives the current set of checked treatments or checked procedures whenever a selection in the
 * record lists changes.
 */
package com.melromex.equitrace.hisa.procedures.hisa_records_to_send;

import com.melromex.equitrace.hisa.procedures.model.Procedure;

import java.util.HashSet;

public interface HisaRecordItemCheckedCallback
{
    public void proceduresChanged(HashSet<Procedure> list);

    public void treatmentsChanged(HashSet<Procedure> list);
}
