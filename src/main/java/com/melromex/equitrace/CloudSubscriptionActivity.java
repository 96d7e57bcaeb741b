/*
 * Hosts CloudSubscribeNewFragment inside main_subscribe_layout and gives it the shared
 * BillingManager. The manager is passed on only when its client response code is above -1, either
 * during onCreate or later in nextPressed. Purchase-completion and cancel calls from outside are
 * relayed to the fragment, with completion moved onto the UI thread.
 */
package com.melromex.equitrace;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class CloudSubscriptionActivity extends AppCompatActivity {
    private final static String CLOUD_DIALOG_TAG = "clouddialog";
    private CloudSubscribeNewFragment mCloudSubscribeFragment;
    private BillingManager mBillingManager;
    /**
     * Set at the start of onCreate so that code outside the class can reach the current activity.
     */
    public static CloudSubscriptionActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instance = this;
        super.onCreate(savedInstanceState);

        // BillingManager is fetched without an update listener
        mBillingManager = BillingManager.getInstance(null, null);

        // If CloudSubscribeNewFragment does not exist then create one for us
        if (mCloudSubscribeFragment == null) {
            mCloudSubscribeFragment = new CloudSubscribeNewFragment();
        }

        setContentView(R.layout.main_subscribe_layout);
        replaceFragmentWithAnimation(mCloudSubscribeFragment);
        // commit() is asynchronous, so handing the manager over here still happens before the
        // fragment's onCreateView, which starts the product query. A response code of -1 or lower
        // means the fragment is not given the manager in this step.
        if (mBillingManager != null
                && mBillingManager.getBillingClientResponseCode()
                > -1) {
            mCloudSubscribeFragment.onManagerReady(mBillingManager);
        }
    }

    public void nextPressed(View view) {
        // Replacing the fragment rebuilds its view. The fragment gets the manager only if it does
        // not already hold one.
        replaceFragmentWithAnimation(mCloudSubscribeFragment);
        // If a BillingManager is ready then tell the CloudFragment
        if (!mCloudSubscribeFragment.managerReady()) {
            if ( mBillingManager != null
                    && mBillingManager.getBillingClientResponseCode()
                    > -1) {
                mCloudSubscribeFragment.onManagerReady(mBillingManager);
            }
        }
    }

    public void cancel() {
        if ( mCloudSubscribeFragment != null ) {
            mCloudSubscribeFragment.cancel();
        }
    }

    public void replaceFragmentWithAnimation(Fragment fragmentToReplaceFragmentWith){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Uses no addToBackStack, so these transactions leave the back stack unchanged and
        // onBackPressed then finishes the activity.
        transaction.replace(R.id.mainSubscribeContentFragment, fragmentToReplaceFragmentWith);
        transaction.commit();
    }

    // The user has pressed the "Back" button, pop the fragment back stack if there is one
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    public boolean isCloudSubscribeFragmentShown() {
        return mCloudSubscribeFragment != null && mCloudSubscribeFragment.isVisible();
    }

    public void purchasesUpdateComplete() {
       // Posts to the UI thread so the fragment builds and shows its dialog there, whatever thread
       // this method is called from.
       runOnUiThread(new Runnable() {
           @Override
           public void run() {
               if(mCloudSubscribeFragment != null)
                   mCloudSubscribeFragment.purchasesUpdateComplete();
           }
       });
    }

}
