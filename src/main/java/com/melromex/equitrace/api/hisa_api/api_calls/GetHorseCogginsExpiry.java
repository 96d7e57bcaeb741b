/*
 * Finds the Coggins test expiry for a horse by fetching its vaccine card through
 * GetHorseVaccineCard and scanning the card's tests. The outcome splits four ways: a null card, no
 * Coggins entry, a found expiry, or a failed request. Each outcome maps to its own callback
 * method.
 */
package com.melromex.equitrace.api.hisa_api.api_calls;

import com.melromex.equitrace.api.hisa_api.models.HisaVaccineCard;
import com.melromex.equitrace.api.hisa_api.models.HisaVaccinesOrTest;

public class GetHorseCogginsExpiry {
    public GetHorseCogginsExpiry() {

    }

    public void get(String horseId, GetHorseCogginsExpiryCallback callback) {
        GetHorseVaccineCard getHorseVaccineCard = new GetHorseVaccineCard();

        getHorseVaccineCard.getHorseVaccineCard(horseId, new GetHorseVaccineCardCallback() {
            @Override
            public void vaccineCardResult(HisaVaccineCard vaccineCard) {
                if(vaccineCard == null) {
                    callback.cogginsResultUnsuccessful();
                    return;
                }

                boolean found = false;
                if(vaccineCard != null) {
                    // Names match case-insensitively, so 'COGGINS' counts. The loop does not stop
                    // at the first match, so every matching entry calls cogginsResult, and two
                    // entries mean two calls.
                    for(HisaVaccinesOrTest test : vaccineCard.getVaccinesOrTests()) {
                        if(test.getName().equalsIgnoreCase("Coggins")) {
                            callback.cogginsResult(test.getExpiry());
                            found = true;
                        }
                    }
                }

                if(!found) {
                    callback.cogginsResultEmpty();
                }
            }

            @Override
            public void onError() {
                callback.onError();
            }
        });
    }
}
