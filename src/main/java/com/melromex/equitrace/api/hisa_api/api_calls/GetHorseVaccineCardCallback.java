package com.melromex.equitrace.api.hisa_api.api_calls;

import com.melromex.equitrace.api.hisa_api.models.HisaVaccineCard;

/**
 * Result of a vaccine card request. A horse HISA holds no card for gives a null card.
 */
public interface GetHorseVaccineCardCallback {
    void vaccineCardResult(HisaVaccineCard vaccineCard);
    void onError();
}
