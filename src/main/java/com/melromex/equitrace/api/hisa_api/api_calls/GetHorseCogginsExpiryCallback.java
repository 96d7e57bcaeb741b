/*
 * Four outcomes: an expiry date, no Coggins entry, a null vaccine card, or a request error.
 */
package com.melromex.equitrace.api.hisa_api.api_calls;

import java.util.Date;

public interface GetHorseCogginsExpiryCallback {
    void cogginsResult(Date cogginsExpiry);
    void cogginsResultEmpty();
    void cogginsResultUnsuccessful();
    void onError();
}
