/*
 * Shows a subscription dialog with fixed HTML terms, then looks up one subscription product
 * through the BillingManager and fills in its title and monthly price. The manager must be handed
 * in through onManagerReady before onCreateView runs; only then does view creation show the wait
 * screen and start the asynchronous query. The query callback stores the first returned product
 * details and type, which the getters expose afterwards, and always ends by hiding the wait screen
 * whatever the outcome.
 */
package com.melromex.equitrace;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SubscribeFragment extends DialogFragment {

    private static final String TAG = "AcquireFragment";

    /**
     * Set only by a successful query callback; it stays null until then, so getProductDetails and
     * getProductType return null before a response arrives or after a failed query.
     */
    private ProductDetails mProductDetails;
    private String mProductType;
    private View mLoadingView;
    private TextView mErrorTextView;
    private TextView mTitle;
    private TextView mPrice;

    private TextView mDescription;

    /**
     * onCreateView, addSku and displayAnErrorIfNeeded all read this field and addSku and
     * displayAnErrorIfNeeded dereference it, so it has to be set through onManagerReady before
     * they run.
     */
    private BillingManager mBillingManager;

    /**
     * Product id sent as the single entry of the details query list.
     */
    private String sku = "horseidmonthlysubscription";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives the dialog the normal style with the app theme instead of a default dialog theme.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.subscribe_fragment, container, false);

        mErrorTextView = (TextView) rootView.findViewById(R.id.error_textview);
        mLoadingView = rootView.findViewById(R.id.screen_wait);
        mTitle = (TextView) rootView.findViewById(R.id.sub_title);
        mPrice = (TextView) rootView.findViewById(R.id.sub_price);
        // A null base URL loads the inline markup directly; the final empty argument is the
        // history URL.
        WebView mWebView = (WebView) rootView.findViewById(R.id.description);
        mWebView.loadDataWithBaseURL(null, "<font face=\"Arial\"><H3>Multi-user and Data Storage Subscription:</H3>\n" +
                "A subscription is required to allow you to store data and share to users you authorise on the same farm. Only one person per " +
                "farm is required to subscribe - this person can then authorise other users on the same farm to give them access to the data. " +
                "If you do not subscribe, the data will only be kept locally on your own phone and you will not be able to share it with " +
                "other users, nor see scans and notes produced by other users.<BR/>\u2022 The subscription is charged monthly" +
                "<BR/>\u2022 Payment will be charged to your Google Play Account at confirmation of purchase" +
                "<BR/>\u2022 The subscription automatically renews unless auto-renew is turned off at least 24-hours before the end of the current period" +
                "<BR/>\u2022 Your account will be charged for renewal within 24-hours prior to the end of the current period. The monthly price is given below." +
                "<BR/>\u2022 You can manage your subscription and auto-renewal may be turned off by going to your Account Settings after purchase." +
                "<BR/><BR/>The privacy policy for this App can be seen <a href=\"https://app-docs.example/privacy-policy.pdf \">here</a>" +
                "<BR/>The terms of use for this App can be seen <a href=\"https://app-docs.example/terms-of-use.pdf\">here</a>" + "<BR/><font>", "text/html", "UTF-8", "");

        // If we've received a callback from BillingManager when the billing client was ready,
        // make the call to handle loading SKUs and setting up the list adapter; otherwise, the
        // call will be triggered by the callback when billing setup is done.
        if (mBillingManager != null) {
            handleManagerAndUiReady();
        }

        return rootView;
    }

    public void refreshUI() {
        Log.d(TAG, "Looks like purchases list might have been updated - refreshing the UI");
    }

    /**
     * Only stores the manager and starts no query; the query is started from onCreateView, which
     * checks this field.
     */
    public void onManagerReady(BillingManager billingManager) {
        mBillingManager = billingManager;
    }

    public void setWaitScreen(boolean set) {
        // Must run after onCreateView, since mLoadingView is assigned there.
        mLoadingView.setVisibility(set ? View.VISIBLE : View.GONE);
    }

    /**
     * The wait screen is shown before the query so that the runnable passed on by querySkuDetails
     * can hide it again once the response arrives.
     */
    private void handleManagerAndUiReady() {
        // Show a waiting spinner.
        setWaitScreen(true);

        // Start querying for SKUs...
        querySkuDetails();
    }

    /**
     * Picks the message from the manager's response code: BILLING_UNAVAILABLE gets its own text,
     * OK means billing worked but no product was found, and any other code gets the default text.
     */
    private void displayAnErrorIfNeeded() {
        // Returns before touching any views when the fragment is detached or the activity is
        // closing.
        if (getActivity() == null || getActivity().isFinishing()) {
            Log.i(TAG, "No need to show an error - activity is finishing already");
            return;
        }

        mLoadingView.setVisibility(View.GONE);
        mErrorTextView.setVisibility(View.VISIBLE);

        switch (mBillingManager.getBillingClientResponseCode()) {
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                mErrorTextView.setText(getText(R.string.error_billing_unavailable));
                break;
            case BillingClient.BillingResponseCode.OK:
                mErrorTextView.setText(getText(R.string.error_no_skus));
                break;
            default:
                mErrorTextView.setText(getText(R.string.error_billing_default));
        }
    }


    /**
     * Query Google Play Billing for the subscription SKU.
     */
    private void querySkuDetails() {
        long startMs = System.currentTimeMillis();
        Log.d(TAG, "querySkuDetails() got subscriptions and inApp SKU details lists for: "
                + (System.currentTimeMillis() - startMs) + "ms");
        // With no live activity the query is skipped, so the wait screen shown just before stays
        // visible.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        addSku(sku, BillingClient.ProductType.SUBS, new Runnable() {
            @Override
            public void run(){
                Log.i("EquiTrace", "Now do something with the SKUs");
                setWaitScreen(false);
            }
        });

    }


    /**
     * Query Google Play Billing for details of this SKU and show its title and price.
     */
    private void addSku(final String sku, final String billingType, final Runnable executeWhenFinished) {

        // Asks for exactly one product of the given type; the listener below handles both success
        // and failure.
        mBillingManager.querySkuDetailsAsync(billingType, Collections.singletonList(sku), new ProductDetailsResponseListener() {
        @Override
            public void onProductDetailsResponse(BillingResult responseCode, List<ProductDetails> skuDetails){
                // Process the result.
                if (responseCode.getResponseCode() != BillingClient.BillingResponseCode.OK){
                    Log.w(TAG, "Unsuccessful query for type: " + billingType + ". Error code: " + responseCode.getResponseCode());
                } else if (skuDetails != null && skuDetails.size() > 0) {
                    Log.i("EquiTrace", "SKU size is > 0 - Hooray !");
                    mProductDetails = skuDetails.get(0);
                    String sTitle = skuDetails.get(0).getTitle();
                    mTitle.setText(sTitle);
                    mProductType = skuDetails.get(0).getProductType();
                    // Treats the first offer's first pricing phase as the monthly price.
                    List<ProductDetails.PricingPhase> lPP = skuDetails.get(0).getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList();
                    String sPrice = lPP.get(0).getFormattedPrice();
                    // For a formatted price of "$4.99" this shows "Subscribe : $4.99 / month".
                    mPrice.setText(String.format(Locale.ENGLISH,"Subscribe : %s / month", sPrice));
                }

                // Runs after every response, successful or not, so the wait screen turned on in
                // handleManagerAndUiReady is cleared in both cases.
                if (executeWhenFinished != null) {
                    executeWhenFinished.run();
                }

            }
        });

    }

    public ProductDetails getProductDetails(){
        return  mProductDetails;
    }

    public String getProductType() {
        return mProductType;
    }

}
