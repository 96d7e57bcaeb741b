/*
 * Lists subscription products fetched through BillingManager and starts a purchase or plan change
 * for the one the user picks. The host first hands in a BillingManager with onManagerReady.
 * onCreateView then runs querySkuDetails only if the manager is already set. The query callback
 * sorts the products by base price, splits them into basic and premium lists, and builds the
 * SkuDetailsListAdapter over the shared mSkuDetails list. The tier switch later refills that same
 * list in place. The screen also offers a restore action, links to policy documents and a tappable
 * support address.
 */
package com.melromex.equitrace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CloudSubscribeFragment extends Fragment {

    private static final String TAG = "AcquireFragment";

    // SKUs for our products: the subscriptions
    public static final HashMap<String, String> skuArray = new HashMap<String, String>() {
        {
            put("com.melromex.horseid.subscribe1_5", "1 to 5");
            put("com.melromex.horseid.subscribe6_15", "6 to 15");
            put("com.melromex.horseid.subscribe16_50", "16 to 50");
            put("com.melromex.horseid.subscribe51_100", "51 to 100");
            put("com.equitrace.subscribe101_150", "101 to 150");
            put("com.equitrace.subscribe151_200", "151 to 200");
            put("com.equitrace.subscribe201_500", "201 to 500");
            put("com.equitrace.premium1_5", "1 to 5");
            put("com.equitrace.premium6_15", "6 to 15");
            put("com.equitrace.premium16_50", "16 to 50");
            put("com.equitrace.premium51_100", "51 to 100");
            put("com.equitrace.premium101_150", "101 to 150");
            put("com.equitrace.premium151_200", "151 to 200");
            put("com.equitrace.premium201_500", "201 to 500");
        }
    };

    /**
     * Same keys as skuArray, each mapped to the upper bound of its range, e.g.
     * "com.equitrace.subscribe151_200" maps to 200.
     */
    public static final HashMap<String, Long> skuMaxHorses = new HashMap<String, Long>() {
        {
            put("com.melromex.horseid.subscribe1_5", 5L);
            put("com.melromex.horseid.subscribe6_15", 15L);
            put("com.melromex.horseid.subscribe16_50", 50L);
            put("com.melromex.horseid.subscribe51_100", 100L);
            put("com.equitrace.subscribe101_150", 150L);
            put("com.equitrace.subscribe151_200", 200L);
            put("com.equitrace.subscribe201_500", 500L);
            put("com.equitrace.premium1_5", 5L);
            put("com.equitrace.premium6_15", 15L);
            put("com.equitrace.premium16_50", 50L);
            put("com.equitrace.premium51_100", 100L);
            put("com.equitrace.premium101_150", 150L);
            put("com.equitrace.premium151_200", 200L);
            put("com.equitrace.premium201_500", 500L);
        }
    };



    private BillingManager mBillingManager;   // Handles in-app billing purchases.
    private View view;
    private ListView listView;
    private View mLoadingView;
    private TextView mErrorTextView;
    /**
     * The list object bound to the adapter; tier switches clear and refill it rather than
     * replacing it, so the adapter keeps seeing the current tier.
     */
    private ArrayList<ProductDetails> mSkuDetails;
    private ArrayList<ProductDetails> premiumSkuDetails;
    private ArrayList<ProductDetails> basicSkuDetails;
    private SkuDetailsListAdapter skuDetailsListAdapter;
    /**
     * Product ID of the user's existing purchase, read from UserDetails; non-null selects the
     * upgrade/downgrade flow in subscribe.
     */
    private String currentSku;
    /**
     * Set only by the restore button, so purchasesUpdateComplete shows its dialog only after a
     * restore the user asked for.
     */
    private boolean restorePurchases = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.cloud_subscribe_fragment, container, false);
        mErrorTextView = view.findViewById(R.id.error_textview);
        mLoadingView = view.findViewById(R.id.screen_wait);

        TextView subQueryTextView = view.findViewById(R.id.sub_query_text_view);
        // LinkMovementMethod is needed for the ClickableSpan added here to receive taps.
        SpannableStringBuilder ssb = addClickablePart(getString(R.string.subscription_query));
        subQueryTextView.setText(ssb, TextView.BufferType.SPANNABLE);
        subQueryTextView.setMovementMethod(LinkMovementMethod.getInstance());


        TextView description = view.findViewById(R.id.description);
        description.setBackgroundColor(Color.TRANSPARENT);
        // Builds bold text with the free-trial string in red, followed by the first-month title in
        // dark blue.
        String descriptionSpan = "<p style=\"font-size:36; text-align:center\"><b><font face=\"Arial\" color=\"red\">" +
                this.getString(R.string.free_trial) + "</font>" +
                "<font face=\"Arial\" color=\"#12105d\"> " + this.getString(R.string.subscription_title_for_first_month) +
                "</font>" +
                "</b></p></center></H1><BR><center><font face=\\\"Arial\\\" color=\\\"#12105d\\\">";
        description.setText(Html.fromHtml(descriptionSpan, Html.FROM_HTML_MODE_COMPACT));

        SegmentedGroup segmentedGroup = view.findViewById(R.id.segmentedLevel);
        // Basic is checked before the listener is attached, so this initial selection does not
        // fire it; it matches the basic list the query callback shows first.
        segmentedGroup.check(R.id.buttonBasic);
        segmentedGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.buttonPremium ) {
                // Needs a successful product query first, because premiumSkuDetails, mSkuDetails
                // and the adapter are only created in its callback.
                getActivity().runOnUiThread(new Runnable() {
                    // Stuff that updates the UI
                    @Override
                    public void run() {
                        mSkuDetails.clear();
                        mSkuDetails.addAll(premiumSkuDetails);
                        skuDetailsListAdapter.setPremium(true);
                        view.invalidate();
                    }
                });
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    // Stuff that updates the UI
                    @Override
                    public void run() {
                        mSkuDetails.clear();
                        mSkuDetails.addAll(basicSkuDetails);
                        skuDetailsListAdapter.setPremium(false);
                        view.invalidate();
                    }
                });
            }
        });

        Button restoreButton = view.findViewById(R.id.restoreButton);
        restoreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The flag must be set before queryPurchases so it is already true when
                // purchasesUpdateComplete runs.
                restorePurchases = true;
                mBillingManager.queryPurchases();
            }
        });


        TextView num_horses = view.findViewById(R.id.subscriptionLevel);
        // If HorseDB has no instance, the count shown stays 0; the count fills the placeholder in
        // the formatted string, e.g. 12 registered horses.
        HorseDB rodeoManagerDB = HorseDB.getInstance();
        long horseCount = 0;
        if (rodeoManagerDB != null) {
            horseCount = rodeoManagerDB.getNumberHorses();
        }
        num_horses.setText(Html.fromHtml(String.format(Locale.getDefault(), getString(R.string.too_many_registered_horses), horseCount)));


        // onManagerReady only stores the manager, so products load only if it ran before this view
        // was created.
        if (mBillingManager != null) {
            handleManagerAndUiReady();
        }
        skuDetailsListAdapter = null;
        UserDetails userDetails = UserDetails.getInstance();
        currentSku = userDetails.getPurchaseSku();

        Button privacyPolicyButton = view.findViewById(R.id.privacy_policy_button);
        // Opens the document URL in whatever app handles ACTION_VIEW; the terms button below works
        // the same way.
        privacyPolicyButton.setOnClickListener(v -> {
            // open url
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://app-vendor.example/privacy_policy.pdf"));
            startActivity(i);
        });

        Button termsOfServiceButton = view.findViewById(R.id.terms_of_use_policy_button);
        termsOfServiceButton.setOnClickListener(v -> {
            // open url
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://files.example/terms_of_use.pdf"));
            startActivity(i);
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        v.invalidate();
    }

    /**
     * Called when mBillingManager's purchase list have been refreshed.
     */
    public void refreshUI() {
        Log.d(TAG, "Looks like purchases list might have been updated - refreshing the UI");
    }

    /**
     * Called when mBillingManager is ready.
     */
    public void onManagerReady(BillingManager billingManager) {
        mBillingManager = billingManager;
    }

    public boolean managerReady()
    {
        return mBillingManager != null;
    }
    /**
     * Uses mLoadingView, so it may only be called after onCreateView.
     */
    public void setWaitScreen(boolean set) {
        mLoadingView.setVisibility(set ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the wait screen; querySkuDetails's completion runnable hides it again.
     */
    private void handleManagerAndUiReady() {
        setWaitScreen(true);
        querySkuDetails();
    }

    /**
     * Returns early when the activity is gone or finishing. Otherwise it picks a message from the
     * billing client's response code: OK means billing works but no products came back,
     * BILLING_UNAVAILABLE has its own text, and any other code gets the default.
     */
    private void displayAnErrorIfNeeded() {
        if (getActivity() == null || getActivity().isFinishing()) {
            Log.i(TAG, "No need to show an error - activity is finishing already");
            return;
        }

        mLoadingView.setVisibility(View.GONE);
        mErrorTextView.setVisibility(View.VISIBLE);

        if (mBillingManager.getBillingClientResponseCode()
                == BillingClient.BillingResponseCode.OK) {
            mErrorTextView.setText(getText(R.string.error_no_skus));
        } else if (mBillingManager.getBillingClientResponseCode()
                == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            mErrorTextView.setText(getText(R.string.error_billing_unavailable));
        } else {
            mErrorTextView.setText(getText(R.string.error_billing_default));
        }
    }
    /**
     * Orders products by the price of their base plan, the offer whose offer ID is null; if a
     * product has several, the last one wins. A product with no base plan sorts before the other.
     * Otherwise the first pricing phase's micros are subtracted, e.g. 4,990,000 against 9,990,000
     * gives a negative result, so the cheaper product comes first.
     */
    public class SkuDetailsComparator implements Comparator<ProductDetails> {

        @Override
        public int compare(ProductDetails lhs,
                           ProductDetails rhs) {
            ProductDetails.SubscriptionOfferDetails lhsBase = null;
            ProductDetails.SubscriptionOfferDetails rhsBase = null;
            for(ProductDetails.SubscriptionOfferDetails details : lhs.getSubscriptionOfferDetails()) {
                if (details.getOfferId() == null) {
                    lhsBase = details;
                }
            }
            for(ProductDetails.SubscriptionOfferDetails details : rhs.getSubscriptionOfferDetails()) {
                if (details.getOfferId() == null) {
                    rhsBase = details;
                }
            }
            if (lhsBase == null)
                return -1;
            if (rhsBase == null)
                return 1;

            return (int) (lhsBase.getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros() -
                    rhsBase.getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros());
        }
    }

    /**
     * Hides the wait screen.
     */
    public void cancel() {
        setWaitScreen(false);
    }

    /**
     * Does nothing when the activity is gone or finishing. Otherwise it queries every key of
     * skuArray as a subscription and hides the wait screen once the callback finishes.
     */
    private void querySkuDetails() {
        long time = System.currentTimeMillis();
        Log.d(TAG, "querySkuDetails() got subscriptions and inApp SKU details lists for: "
                + (System.currentTimeMillis() - time) + "ms");

        if (getActivity() != null && !getActivity().isFinishing()) {
            // HashMap key order is unspecified; the callback's sort sets the display order.
            final List<String> skuList = new ArrayList<>(skuArray.keySet());

            addSku(skuList, BillingClient.ProductType.SUBS, new Runnable() {
                @Override
                public void run() {
                    // Do something with the SKUs
                    Log.i("EquiTrace","Now do something with the SKUs");
                    setWaitScreen(false);
                }
            });
        }
    }

    /**
     * Query sku details for a sku and type
     */
    private void addSku(List<String> skuList,
                          final String billingType, final Runnable executeWhenFinished) {
        final Activity activity = getActivity();
        final CloudSubscribeFragment frag = this;
        mBillingManager.querySkuDetailsAsync(billingType, skuList,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult result,
                                                                 List<ProductDetails> skuDetailsList) {
                        // Fresh lists on each response. On an error or an empty result they stay
                        // empty, no adapter is built, and only the completion runnable runs.
                        mSkuDetails = new ArrayList<>();
                        premiumSkuDetails = new ArrayList<>();
                        basicSkuDetails = new ArrayList<>();
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.w(TAG, "Unsuccessful query for type: " + billingType + ". Error code: " +
                                    result.getResponseCode());

                        } else if (skuDetailsList != null && skuDetailsList.size() > 0) {
                            Log.i("EquiTrace","SKU size is > 0 - Hooray !");
                            // If we successfully got SKUs, add them to mSkuDetails so they can be displayed in the UI.
                            // Order by price
                            Collections.sort(skuDetailsList, new CloudSubscribeFragment.SkuDetailsComparator());
                            for (ProductDetails skuDetails : skuDetailsList) {
                                // The tier is decided by substring, e.g.
                                // "com.equitrace.premium6_15" goes to premium and
                                // "com.equitrace.subscribe101_150" goes to basic.
                                if (skuDetails.getProductId().contains("premium")) {
                                    premiumSkuDetails.add(skuDetails);
                                } else {
                                    basicSkuDetails.add(skuDetails);
                                }
                            }
                            // Starts on the basic tier to match the segmented control's default.
                            mSkuDetails.addAll(basicSkuDetails);

                            skuDetailsListAdapter = new SkuDetailsListAdapter(activity, frag,
                                    R.layout.leave_farm_item, mSkuDetails, currentSku, false);

                            // Views may only be touched on the main thread, so list setup is
                            // posted with runOnUiThread.
                            activity.runOnUiThread(new Runnable() {
                                // Stuff that updates the UI
                                @Override
                                public void run() {
                                    listView = view.findViewById(R.id.productList);
                                    listView.setAdapter(skuDetailsListAdapter);
                                    mLoadingView.setVisibility(View.INVISIBLE);
                                    listView.setVisibility(View.VISIBLE);
                                    skuDetailsListAdapter.notifyDataSetChanged();
                                    listView.invalidate();
                                    view.invalidate();
                                }
                            });

                        }
                        // Runs whether or not the query succeeded, so the wait screen is hidden in
                        // every case.
                        if (executeWhenFinished != null) {
                            executeWhenFinished.run();
                        }
                    }

                });
    }

    /**
     * Start a purchase or subscription replace flow
     */
    public void subscribe(ProductDetails skuDetails) {
        Log.i("EquiTrace", "Subscribe");
        setWaitScreen(true);
        if (currentSku != null) {
            mBillingManager.initiateUpgradeDowngradeFlow(skuDetails, currentSku, skuDetails.getProductType());
        } else {
            mBillingManager.initiatePurchaseFlow(skuDetails, skuDetails.getProductType());
        }
    }

    public void purchasesUpdateComplete() {
        // The flag is reset first so later purchase updates do not show the dialog again.
        if (restorePurchases) {
            restorePurchases = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.no_new_or_updated_purchases_were_found);
            builder.setCancelable(true);
            builder.setPositiveButton(
                    R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * The string must contain the support address, or start is -1 and setSpan rejects the range.
     * The span covers 23 characters, the length of that address.
     */
    private SpannableStringBuilder addClickablePart(String str) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(str);
        int start = str.indexOf("help@vendor-app.example");
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                sendEmail();
            }
        }, start, start + 23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    /**
     * Opens a send chooser with the support recipient and subject filled in; the user picks the
     * mail app.
     */
    private void sendEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"help@vendor-app.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Subscriptions Query");
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        emailIntent.setType("text/html");
        startActivity(emailIntent);
    }

}
