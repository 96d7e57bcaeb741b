/*
 * Shows CloudSubscribeIntroFragment inside this activity's layout and, when nextPressed runs,
 * starts CloudSubscriptionActivity. The back button does nothing here, so leaving this screen goes
 * through nextPressed. The static instance field always points at the activity most recently
 * created.
 */
package com.melromex.equitrace;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class CloudIntroActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate before anything else, so it refers to the latest instance of this
     * activity.
     */
    public static CloudIntroActivity instance;
    private CloudSubscribeIntroFragment mCloudSubscribeIntroFragment;

    /**
     * Just a simple layout with a container for dynamic fragments
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instance = this;
        super.onCreate(savedInstanceState);
        if (mCloudSubscribeIntroFragment == null) {
            mCloudSubscribeIntroFragment = new CloudSubscribeIntroFragment();
        }

        // The layout must be set first because it holds the container that
        // replaceFragmentWithAnimation fills.
        setContentView(R.layout.main_subscribe_layout);
        replaceFragmentWithAnimation(mCloudSubscribeIntroFragment);
    }

    // Back navigation is disabled on this screen
    @Override
    public void onBackPressed() {
    }

    /**
     * Opens the subscription screen.
     */
    public void nextPressed(View view) {
        Intent intent = new Intent(this, CloudSubscriptionActivity.class);
        startActivity(intent);
    }

    /**
     * Replaces whatever is in the container. No back-stack entry is added, so Back cannot return
     * to an earlier fragment.
     */
    public void replaceFragmentWithAnimation(Fragment fragmentToShow) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.mainSubscribeContentFragment, fragmentToShow);
        transaction.commit();
    }
}
