/*
 * Receives one parsed HisaHorse, or a bare error signal with no details.
 */
package com.melromex.equitrace.api.hisa_api.api_calls;

import com.melromex.equitrace.api.hisa_api.models.HisaHorse;

public interface GetHorseByIdCallback {
    void horseResult(HisaHorse horse);
    void onError();
}
