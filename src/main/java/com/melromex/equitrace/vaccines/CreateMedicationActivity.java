/*
 * Abstract base for activities that build a medication entry. It holds the state their steps
 * share: the horse, timestamp, vet, entering user, the set of selected horses and a map from
 * string keys to Procedure. Each subclass decides what horseListNextPressed does.
 */
package com.melromex.equitrace.vaccines;

import androidx.fragment.app.FragmentActivity;

import com.melromex.equitrace.Horse;
import com.melromex.equitrace.hisa.procedures.model.Procedure;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class CreateMedicationActivity extends FragmentActivity {

    protected Horse horse;
    protected long ts = 0l;
    protected String vet = "";
    protected String enteredBy = "";
    protected Set<Horse> selectedHorseSet = new HashSet<>();
    protected Map<String, Procedure> horseProcedure = new HashMap<>();

    protected abstract void horseListNextPressed();
}
