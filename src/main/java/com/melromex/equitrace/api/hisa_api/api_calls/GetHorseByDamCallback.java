/*
 * Receives the first horse found for a dam and year, or an error.
 */
package com.melromex.equitrace.api.hisa_api.api_calls;

import com.melromex.equitrace.api.hisa_api.models.HisaHorse;

public interface GetHorseByDamCallback {
    void horsesResult(HisaHorse horse);
    void onError();
}
