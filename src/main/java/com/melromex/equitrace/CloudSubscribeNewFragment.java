/*
 * Shows the subscription tiers the user can buy, lets them switch between basic and premium lists,
 * and starts a purchase or plan change. The hosting activity first hands over a BillingManager
 * through onManagerReady, and onCreateView then starts the product query. querySkuDetails asks for
 * every product ID in skuArray, and the addSku callback sorts the results by base price, splits
 * them into basic and premium lists, and pushes the basic list to the recycler adapter. The
 * segmented control swaps which list is shown. The restore button and purchasesUpdateComplete
 * share the restorePurchases flag.
 */
package com.melromex.equitrace;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

/**
 * CloudSubscribeFragment was developed for displaying the Subscription options using Cloud
 * Subscriptions
 * A fragment to display Subscription details to the User.
 **/

public class CloudSubscribeNewFragment extends Fragment {

    /**
     * Maps each subscription product ID to the horse-count range label for its tier. Its key set
     * is also the full list of IDs sent to the billing query in querySkuDetails, so an ID missing
     * here is never fetched. Basic and premium IDs cover the same seven ranges.
     */
    public static final HashMap<String, String> skuArray = new HashMap<String, String>()
    {
        {
            put("com.melromex.horseid.subscribe1_5","1 to 5");
            put("com.melromex.horseid.subscribe6_15","6 to 15");
            put("com.melromex.horseid.subscribe16_50","16 to 50");
            put("com.melromex.horseid.subscribe51_100","51 to 100");
            put("com.equitrace.subscribe101_150","101 to 150");
            put("com.equitrace.subscribe151_200","151 to 200");
            put("com.equitrace.subscribe201_500","201 to 500");
            put("com.equitrace.premium1_5","1 to 5");
            put("com.equitrace.premium6_15","6 to 15");
            put("com.equitrace.premium16_50","16 to 50");
            put("com.equitrace.premium51_100","51 to 100");
            put("com.equitrace.premium101_150","101 to 150");
            put("com.equitrace.premium151_200","151 to 200");
            put("com.equitrace.premium201_500","201 to 500");
        }
    };

    /**
     * Gives the upper horse limit for each product ID and has the same keys as skuArray. For
     * example, both subscribe6_15 and premium6_15 map to 15.
     */
    public static final HashMap<String, Long> skuMaxHorses = new HashMap<String, Long>()
    {
        {
            put("com.melromex.horseid.subscribe1_5",  5L);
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

    private static final String TAG = "AcquireFragment";

    private BillingManager mBillingManager;
    private TextView mErrorTextView;
    // What SKUs do we have...
    private ArrayList<ProductDetails> mSkuDetails = new ArrayList<>();
    /**
     * The premium and basic lists are replaced on every query response, and mSkuDetails holds a
     * copy of whichever tier is currently displayed.
     */
    private ArrayList<ProductDetails> premiumSkuDetails = new ArrayList<>();
    private ArrayList<ProductDetails> basicSkuDetails = new ArrayList<>();

    private RecyclerView recyclerView;
    private SkuDetailsRecyclerAdapter skuDetailsRecyclerAdapter;
    /**
     * Holds the product ID of the user's existing subscription, or null. subscribe uses it to
     * choose between an upgrade/downgrade flow and a fresh purchase.
     */
    private String currentSku ;

    private View view;

    /**
     * Set only by the restore button and cleared in purchasesUpdateComplete, so the "nothing
     * found" dialog appears only after a restore the user asked for.
     */
    private boolean restorePurchases = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {

        view = inflater.inflate(R.layout.cloud_subscribe_new_fragment, container, false);

        mErrorTextView = view.findViewById(R.id.error_textview);

        TextView textView = view.findViewById(R.id.sub_query_text_view);
        // The string resource is wrapped so that the support address inside it becomes a clickable
        // span. The LinkMovementMethod set on the next line is what makes the TextView deliver
        // clicks to that span.
        textView.setText(addClickablePart(getString(R.string.subscription_query)), TextView.BufferType.SPANNABLE);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        TextView descriptionTextView = view.findViewById(R.id.description);
        descriptionTextView.setBackgroundColor(Color.TRANSPARENT);
        descriptionTextView.setText(Html.fromHtml("<p style=\"font-size:36; text-align:center\"><b><font face=\"Arial\" color=\"red\">" + getString(R.string.free_trial) +  "</font><font face=\"Arial\" color=\"#12105d\">" + " " + getString(R.string.subscription_title_for_first_month) + "</font></b></p></center></H1><BR><center><font face=\\\"Arial\\\" color=\\\"#12105d\\\">", Html.FROM_HTML_MODE_COMPACT));

        SegmentedGroup segmentedGroup = view.findViewById(R.id.segmentedLevel);
        segmentedGroup.check(R.id.buttonBasic);
        // Switching tiers copies the chosen list into mSkuDetails and tells the adapter both the
        // new list and whether premium applies. Basic is checked first to match the basic list
        // that addSku displays after a query.
        segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.buttonPremium) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSkuDetails.clear();
                            mSkuDetails.addAll(premiumSkuDetails);
                            skuDetailsRecyclerAdapter.setPremium(true);
                            skuDetailsRecyclerAdapter.updateSKUList(premiumSkuDetails);
                            view.invalidate();
                        }
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSkuDetails.clear();
                            mSkuDetails.addAll(basicSkuDetails);
                            skuDetailsRecyclerAdapter.setPremium(false);
                            skuDetailsRecyclerAdapter.updateSKUList(basicSkuDetails);
                            view.invalidate();
                        }
                    });

                }
            }
        });

        Button restoreButton = view.findViewById(R.id.restoreButton);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before queryPurchases so that the completion, which reaches
                // purchasesUpdateComplete through the activity, is recognised as coming from this
                // button.
                restorePurchases = true;
                mBillingManager.queryPurchases();
            }
        });


        TextView registeredHorses = view.findViewById(R.id.subscriptionLevel);
        HorseDB horseDB = HorseDB.getInstance();
        // Without a HorseDB instance the count falls back to 0. The count is formatted with the
        // device locale into the too_many_registered_horses text.
        long numberRegisteredHorses = horseDB == null ? 0L : horseDB.getNumberHorses();
        registeredHorses.setText(Html.fromHtml(String.format(Locale.getDefault(),getString(R.string.too_many_registered_horses),numberRegisteredHorses)));

        // Query the SKUs right away if the billing manager is already set.
        if ( mBillingManager != null ) {
            // onManagerReady only stores the manager, so the product query is started here. The
            // activity calls onManagerReady right after an asynchronous fragment commit, which
            // normally means the manager is set by the time this view is built.
            handleManagerAndUiReady();
        }

        skuDetailsRecyclerAdapter = null;
        // Read each time the view is built, so it reflects the purchase currently recorded in
        // UserDetails.
        currentSku = UserDetails.getInstance().getPurchaseSku();

        Button privacyPolicyButton = view.findViewById(R.id.privacy_policy_button);
        privacyPolicyButton.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/privacy_policy.pdf"))));


        Button termsOfUsePolicyButton = view.findViewById(R.id.terms_of_use_policy_button);
        termsOfUsePolicyButton.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/eula.pdf"))));


        recyclerView = view.findViewById(R.id.productList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        recyclerView.setHasFixedSize(true);

        // The adapter starts with mSkuDetails, which is empty until a query result arrives,
        // together with currentSku and false for the basic tier. addSku later pushes the filled
        // list through updateSKUList.
        skuDetailsRecyclerAdapter = new SkuDetailsRecyclerAdapter(getActivity(), this, mSkuDetails, currentSku, false);
        recyclerView.setAdapter(skuDetailsRecyclerAdapter);
        recyclerView.setVisibility(View.VISIBLE);
        skuDetailsRecyclerAdapter.notifyDataSetChanged();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.invalidate();
    }

    public void refreshUI() {
        Log.d(TAG, "Looks like purchases list might have been updated - refreshing the UI");
    }

    /**
     * Only stores the manager and does not start a query; the query itself is started from
     * onCreateView.
     */
    public void onManagerReady(BillingManager billingManager) {
        mBillingManager = billingManager;
    }

    /**
     * Lets the activity's nextPressed avoid handing the manager over a second time.
     */
    public boolean managerReady() {
        return mBillingManager != null;
    }


    /**
     * Once the mBillingManager is ready and the views are created, query for the SKUs and
     * fill out the list.
     */
    private void handleManagerAndUiReady() {
        setWaitScreen(true);
        querySkuDetails();
    }


    /**
     * Returns early when there is no live activity. Otherwise it shows the error view and maps the
     * billing client response code: BILLING_UNAVAILABLE gives the billing-unavailable text, OK
     * gives the no-products text, and any other code gives the default text.
     */
    private void displayAnErrorIfNeeded() {
        if (getActivity() == null || getActivity().isFinishing()) {
            Log.i(TAG, "No need to show an error - activity is finishing already");
            return;
        }

        mErrorTextView.setVisibility(View.VISIBLE);

        int responseCode = mBillingManager.getBillingClientResponseCode();
        switch ( responseCode ) {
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
     * Reached through the activity's cancel and clears the wait state.
     */
    public void cancel() {
        setWaitScreen(false);
    }

    /**
     * Query Google Play Billing for the available subscription SKUs
     */
    private void querySkuDetails() {
        long time = System.currentTimeMillis();
        Log.d(TAG, "querySkuDetails() got subscriptions and inApp SKU details lists for: "
                + (System.currentTimeMillis() - time) + "ms");

        // Nothing to query for if the activity is gone
        if ( getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // Every key of skuArray is requested as a subscription product in one call. The Runnable
        // runs after the response is handled, whether it succeeded or not, and clears the wait
        // state.
        addSku(new ArrayList<String>(skuArray.keySet()), BillingClient.ProductType.SUBS,
                new Runnable() {
                    @Override
                    public void run() {
                        Log.i("EquiTrace", "Now do something with the SKUs");
                        setWaitScreen(false);
                    }
                });

    }

    public void setWaitScreen(boolean set) {
    }

    /**
     * Handle a result from querying of Google Play Billing inventory.
     *
     * @param skuType - SUB or IN-APP
     * @param executeWhenFinished Runnable to execute once the skus are populated
     */
    private void addSku(List<String> e, final String skuType,
                        final Runnable executeWhenFinished) {
        // The list-building work happens inside the listener. Everything that touches the adapter
        // or views is posted with runOnUiThread.
        mBillingManager.querySkuDetailsAsync(skuType, e, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> productDetailsList) {
                // New lists are created for every response, so a failed or empty response leaves
                // both tier lists empty. In those cases the adapter is not given a new list.
                mSkuDetails = new ArrayList<>();
                premiumSkuDetails = new ArrayList<>();
                basicSkuDetails = new ArrayList<>();
                if ( billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK ) {
                    Log.w(TAG, "Unsuccessful query for type: " + skuType
                            + ". Error code: " + billingResult.getResponseCode());
                } else if (productDetailsList != null
                        && productDetailsList.size() > 0) {

                    Log.i("EquiTrace","SKU size is > 0 - Hooray !");
                    // Sorting before the split keeps each tier in ascending base-price order,
                    // because the loop keeps that order. An ID containing "premium", such as
                    // premium16_50, goes to the premium list, and one like subscribe16_50 goes to
                    // the basic list.
                    Collections.sort(productDetailsList, new SkuDetailsComparator());
                    for(ProductDetails productDetails : productDetailsList) {
                        if(productDetails.getProductId().contains("premium"))
                            premiumSkuDetails.add(productDetails);
                        else
                            basicSkuDetails.add(productDetails);
                    }
                    // Only the basic tier is displayed after a query.
                    mSkuDetails.addAll(basicSkuDetails);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            skuDetailsRecyclerAdapter.updateSKUList(mSkuDetails);
                            recyclerView.setVisibility(View.VISIBLE);
                            skuDetailsRecyclerAdapter.notifyDataSetChanged();
                            recyclerView.invalidate();
                            view.invalidate();

                        }
                    });
                }
                // Runs on the listener's thread in every case: an error response, an empty list,
                // or a filled list.
                if(executeWhenFinished != null) {
                    executeWhenFinished.run();
                }
            }
        });
    }

    /**
     * Initiate the UI flow for a subscription purchase, or an upgrade/downgrade of the current one.
     */
    public void subscribe(ProductDetails productDetails) {
        Log.i("EquiTrace","Subscribe");
        setWaitScreen(true);
        // With an existing subscription ID, the manager is asked to change that plan; otherwise a
        // new purchase starts. Both calls pass the product's own type.
        if ( currentSku != null) {
             mBillingManager.initiateUpgradeDowngradeFlow(productDetails, currentSku, productDetails.getProductType());
        } else {
             mBillingManager.initiatePurchaseFlow(productDetails, productDetails.getProductType());
        }
    }

    /**
     * Orders products by the price of the first pricing phase of their base plan, meaning the
     * offer whose ID is null; if several offers have null IDs, the last one wins. A first product
     * with no base plan returns -1. Failing that, a second product with no base plan returns 1, so
     * products without a base plan sort first.
     */
    public class SkuDetailsComparator implements Comparator<ProductDetails> {
        @Override
        public int compare(ProductDetails o1, ProductDetails o2) {
            ProductDetails.SubscriptionOfferDetails o1Offer = null;
            ProductDetails.SubscriptionOfferDetails o2Offer = null;
            for (ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails : o1.getSubscriptionOfferDetails())
                if (subscriptionOfferDetails.getOfferId() == null)
                    o1Offer = subscriptionOfferDetails;

            for (ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails : o2.getSubscriptionOfferDetails())
                if (subscriptionOfferDetails.getOfferId() == null)
                    o2Offer = subscriptionOfferDetails;


            if (o1Offer == null)
                return -1;

            if(o2Offer == null)
                return 1;

            // Subtracts the micro amounts and casts the result to int. For example, 1,990,000
            // minus 2,990,000 gives -1,000,000, so the cheaper product is placed first.
            return (int) (o1Offer.getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros() - o2Offer.getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros());
        }
    }

    /**
     * Acts only when restorePurchases is set. It clears the flag before building the dialog, and
     * the dialog can be dismissed by its OK button or by cancelling.
     */
    public void purchasesUpdateComplete() {
        if(restorePurchases) {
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
            AlertDialog alert11 = builder.create();
            alert11.show();
        }
    }

    /**
     * Finds the first occurrence of the support address in str and covers exactly its length with
     * a ClickableSpan that opens the email composer through sendEmail.
     */
    private SpannableStringBuilder addClickablePart(String str) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(str);

        int idx1 = str.indexOf("support@vendor.example");
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                sendEmail();
            }
        }, idx1, idx1 + "support@vendor.example".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    /**
     * Builds an ACTION_SEND intent addressed to the support mailbox with a fixed subject and the
     * text/html type. startActivity resolves it against apps that handle that action and type.
     */
    private void sendEmail() {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"support@vendor.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Subscriptions Query");
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        emailIntent.setType("text/html");
        startActivity(emailIntent);
    }
}
