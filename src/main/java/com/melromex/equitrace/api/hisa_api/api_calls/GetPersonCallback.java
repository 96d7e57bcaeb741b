package com.melromex.equitrace.api.hisa_api.api_calls;

import com.melromex.equitrace.api.hisa_api.models.HisaPerson;

import java.util.ArrayList;

/**
 * Result of a HISA person search: every matching person (possibly none), or an error.
 */
public interface GetPersonCallback {
    void personResult(ArrayList<HisaPerson> hisaPerson);
    void onError();
}
