/*
 * Receives a horse lookup's raw, unparsed response text, or an error signal.
 */
package com.melromex.equitrace.api.hisa_api.api_calls;

public interface GetHorseResponseByIdCallback {
    void horseResult(String response);
    void onError();
}
