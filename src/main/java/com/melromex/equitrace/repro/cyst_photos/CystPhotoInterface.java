package com.melromex.equitrace.repro.cyst_photos;

import com.melromex.equitrace.repro.uterine_cysts.Cyst;

/**
 * Receives a cyst whose photo or description changed. position is the cyst's index in the mare's
 * cyst list.
 */
public interface CystPhotoInterface {
    void cystUpdated(Cyst cyst, int position);
}
