/*
 * Receives the outcome of adding a vet to a horse.
 */
package com.melromex.equitrace.api.hisa_api.api_calls;

public interface PostVetForHorseCallback {
    void vetSent();
    void vetNotSent();
    void onError();
}
