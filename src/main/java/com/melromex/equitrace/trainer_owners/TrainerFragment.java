/*
 * A form card for a horse's trainer: the shared trainer/owner form with its ownership section
 * removed from the layout.
 */
package com.melromex.equitrace.trainer_owners;

import android.app.Activity;

import java.util.List;

public class TrainerFragment extends TrainerOwnerFragment {

    public TrainerFragment() {

    }

    public TrainerFragment(String title, Activity activity, String microchip, TrainerOwner trainerOwner, List<TrainerOwner> existingTrainerOwners) {
        super(title, activity, microchip, trainerOwner, existingTrainerOwners);
    }

    @Override
    protected boolean showOwnershipLayout() {
        return false;
    }
}
