package com.melromex.equitrace.repro.embryo_flush;

// callback reporting whether a flush has embryos

public interface FlushHasEmbryosCallback {

    /**
     * Reports the positive case; noEmbryos reports the negative one.
     */
    void hasEmbryos();

    void noEmbryos();
}
