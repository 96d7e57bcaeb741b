/*
 * A form card for one horse owner: the shared trainer/owner form with its ownership section shown.
 */
package com.melromex.equitrace.trainer_owners;

import android.app.Activity;

import java.util.List;

public class OwnerFragment extends TrainerOwnerFragment {

    public OwnerFragment() {

    }

    public OwnerFragment(String title, Activity activity, String microchip, TrainerOwner trainerOwner, List<TrainerOwner> existingTrainerOwners) {
        super(title, activity, microchip, trainerOwner, existingTrainerOwners);
    }

    @Override
    protected boolean showOwnershipLayout() {
        return true;
    }
}
