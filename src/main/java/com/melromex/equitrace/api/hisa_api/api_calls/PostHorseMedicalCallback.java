package com.melromex.equitrace.api.hisa_api.api_calls;

import com.melromex.equitrace.api.hisa_api.models.HisaHorseMedical;
import com.melromex.equitrace.hisa.procedures.model.Procedure;

/**
 * Result of sending one medical record to HISA. An accepted record has a non-empty
 * hisaHorseMedicalId. When the answer carries the time HISA received the record, the record that
 * was sent is passed back with it.
 */
public interface PostHorseMedicalCallback {
    void horseMedicalResult(HisaHorseMedical hisaHorseMedical);
    void horseMedicalResultWithOriginalProcedure(HisaHorseMedical hisaHorseMedical, Procedure originalProcedure);
    void onError();
}
