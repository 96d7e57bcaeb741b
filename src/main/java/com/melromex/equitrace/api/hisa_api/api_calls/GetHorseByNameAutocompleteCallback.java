/*
 * Receives the full suggestion list, which is empty when nothing matches, or a bare error signal.
 */
package com.melromex.equitrace.api.hisa_api.api_calls;

import com.melromex.equitrace.api.hisa_api.models.HisaAutocompleteHorse;

import java.util.ArrayList;

public interface GetHorseByNameAutocompleteCallback {
    void horsesResult(ArrayList<HisaAutocompleteHorse> horses);
    void onError();
}
