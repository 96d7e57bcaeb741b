/*
 * Receives the first horse matching a name search, or an error signal.
 */
package com.melromex.equitrace.api.hisa_api.api_calls;

import com.melromex.equitrace.api.hisa_api.models.HisaHorse;

public interface GetHorseByNameCallback {
    void horsesResult(HisaHorse horse);
    void onError();
}
