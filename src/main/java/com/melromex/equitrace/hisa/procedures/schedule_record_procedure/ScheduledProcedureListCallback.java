/*
 * Lets a scheduled-procedure list send a row's edit or delete request to its host.
 */
package com.melromex.equitrace.hisa.procedures.schedule_record_procedure;

import com.melromex.equitrace.hisa.procedures.model.Procedure;

public interface ScheduledProcedureListCallback {
    void editProcedure(int position, Procedure procedure);
    void deleteProcedure(Procedure procedure);
}
