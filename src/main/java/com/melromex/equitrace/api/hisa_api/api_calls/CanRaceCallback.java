/*
 * Receives either a HisaHorseCanRace result or a bare error signal with no details.
 */
package com.melromex.equitrace.api.hisa_api.api_calls;

import com.melromex.equitrace.api.hisa_api.models.HisaHorseCanRace;

public interface CanRaceCallback {
    void horseCanRaceResult(HisaHorseCanRace canRace);
    void onError();
}
