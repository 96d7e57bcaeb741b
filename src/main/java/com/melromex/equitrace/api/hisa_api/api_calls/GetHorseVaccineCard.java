package com.melromex.equitrace.api.hisa_api.api_calls;

import android.util.Log;

import com.melromex.equitrace.api.hisa_api.models.HisaVaccineCard;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Fetches a horse's vaccine card: GET {HISA_URL}api/horse/{id}/vaccine-card.
 */
class GetHorseVaccineCard extends HisaAPI {

    public GetHorseVaccineCard() {

    }

    /**
     * A 404 (no card for that horse) gives a null card. Any other failure, including a card that
     * does not parse, gives onError. A card without a vaccinesOrTests list is given an empty one.
     */
    public void getHorseVaccineCard(final String horseId, final GetHorseVaccineCardCallback callback) {
        runInBackground(() -> {
            try {
                if (horseId == null || horseId.trim().isEmpty()) {
                    throw new IOException("No HISA horse id");
                }
                String response = getRequest(hisaUrl("api/horse/" + pathSegment(horseId.trim()) + "/vaccine-card"));
                HisaVaccineCard card = new HisaVaccineCard(new JSONObject(response));
                if (card.getVaccinesOrTests() == null) {
                    card.setVaccinesOrTests(new ArrayList<>());
                }
                callback.vaccineCardResult(card);
            } catch (HisaHttpException e) {
                Log.i(TAG, "ERROR: vaccine card " + e.getMessage());
                if (e.getStatus() == 404) {
                    callback.vaccineCardResult(null);
                } else {
                    callback.onError();
                }
            } catch (Exception e) {
                Log.i(TAG, "ERROR: vaccine card " + e.getMessage());
                callback.onError();
            }
        });
    }
}
