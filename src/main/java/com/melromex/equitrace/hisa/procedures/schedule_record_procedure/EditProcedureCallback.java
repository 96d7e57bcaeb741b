/*
 * Lets the edit dialog report a confirmed, edited procedure or a cancellation back to its host.
 */
package com.melromex.equitrace.hisa.procedures.schedule_record_procedure;

import com.melromex.equitrace.hisa.procedures.model.Procedure;

public interface EditProcedureCallback {

    void confirmProcedureEdit(Procedure procedure);
    void cancelProcedureEdit();

}
