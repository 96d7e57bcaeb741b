/*
 * Lets the divisions list ask its host to add, create, update or remove divisions.
 */
package com.melromex.equitrace.divisions;

import com.melromex.equitrace.divisions.models.Division;

public interface DivisionsCallback {
    void addDivision();

    void createDivision(String divisionName);

    void updateDivision(Division division, int index);

    void removeDivision(Division division);
}
