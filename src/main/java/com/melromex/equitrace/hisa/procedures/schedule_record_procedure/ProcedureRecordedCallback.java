package com.melromex.equitrace.hisa.procedures.schedule_record_procedure;

/**
 * Implemented by whatever must react after a procedure is recorded.
 */
public interface ProcedureRecordedCallback {

  /**
   * This is called when a Procedure has been recorded.
   */
  void onProcedureRecorded();

}
