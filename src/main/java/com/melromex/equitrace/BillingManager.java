package com.melromex.equitrace;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Handles all the interactions with the Play Store (via the Billing Library), maintains the
 * connection to it through BillingClient and caches the purchases it reports.
 *
 * One instance is shared by the app: MainActivity creates it with its update listener, the
 * subscription screens fetch it with getInstance(null, null). Purchases are only reported to the
 * BillingUpdatesListener; MainActivity sends their tokens to the server, which decides the
 * subscription. Nothing here changes the user's subscription state.
 *
 * Until the Play Store connection has answered, getBillingClientResponseCode() is
 * BILLING_MANAGER_NOT_INITIALIZED (-1). Without a Play Store the connection fails and every
 * request answers with that failure (no products, no purchases).
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";

    /**
     * The response code until the billing client has reported its setup.
     */
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;

    private static BillingManager instance;

    private final BillingClient mBillingClient;
    private Activity mActivity;
    private BillingUpdatesListener mBillingUpdatesListener;

    /**
     * True while the connection to the Play Store service is up.
     */
    private boolean mIsServiceConnected;
    private boolean mIsConnecting;
    private final List<Runnable> mPendingOnSuccess = new ArrayList<>();
    private final List<Runnable> mPendingOnFailure = new ArrayList<>();
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;

    /**
     * The purchases from the last query or purchase flow.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();

    /**
     * Listener to the updates that happen when purchases list was updated or consumption of the
     * item was finished.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(BillingResult result);

        void onPurchasesUpdated(List<Purchase> purchases);

        void onPurchasesCancelled();
    }

    /**
     * Returns the shared manager. The first call with an activity creates it and starts the
     * connection to the Play Store; later calls with an activity and listener make them the ones
     * that launch purchase flows and receive updates. Calls with a null activity only fetch the
     * manager, and return null while none has been created.
     */
    public static synchronized BillingManager getInstance(@Nullable Activity activity, @Nullable BillingUpdatesListener updatesListener) {
        if (instance == null) {
            if (activity == null) {
                return null;
            }
            instance = new BillingManager(activity, updatesListener);
        } else if (activity != null) {
            instance.mActivity = activity;
            if (updatesListener != null) {
                instance.mBillingUpdatesListener = updatesListener;
            }
        }
        return instance;
    }

    private BillingManager(Activity activity, BillingUpdatesListener updatesListener) {
        Log.d(TAG, "Creating Billing client.");
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        mBillingClient = BillingClient.newBuilder(activity.getApplicationContext())
                .enablePendingPurchases()
                .setListener(this)
                .build();

        Log.d(TAG, "Starting setup.");
        // Start setup. This is asynchronous and the specified listener will be called once
        // setup completes. Once connected, the owned purchases are queried.
        startServiceConnection(() -> {
            if (mBillingUpdatesListener != null) {
                mBillingUpdatesListener.onBillingClientSetupFinished();
            }
            Log.d(TAG, "Setup successful. Querying inventory.");
            queryPurchases();
        }, null);
    }

    /**
     * The response code of the billing client's setup, or BILLING_MANAGER_NOT_INITIALIZED while
     * it has not answered yet.
     */
    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            mPurchases.clear();
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            }
            notifyPurchasesUpdated();
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Log.i(TAG, "onPurchasesUpdated() - item already owned, querying purchases");
            queryPurchases();
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            notifyPurchasesCancelled();
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + responseCode + " " + billingResult.getDebugMessage());
            notifyPurchasesCancelled();
        }
    }

    /**
     * Only completed purchases are passed on; pending ones are reported again by the Play Store
     * once they complete. Their tokens are checked by the server.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Log.i(TAG, "Purchase not completed yet, state " + purchase.getPurchaseState());
            return;
        }
        Log.d(TAG, "Got a purchase: " + purchase.getProducts());
        mPurchases.add(purchase);
    }

    private void notifyPurchasesUpdated() {
        if (mBillingUpdatesListener != null) {
            mBillingUpdatesListener.onPurchasesUpdated(new ArrayList<>(mPurchases));
        }
    }

    private void notifyPurchasesCancelled() {
        if (mBillingUpdatesListener != null) {
            mBillingUpdatesListener.onPurchasesCancelled();
        }
    }

    /**
     * Start a purchase flow
     */
    public void initiatePurchaseFlow(ProductDetails productDetails, String billingType) {
        initiateFlow(productDetails, null, billingType);
    }

    /**
     * Start a subscription replace flow: the subscription bought as oldSku is replaced by the one
     * described by productDetails. Without a purchase for oldSku this is a plain purchase flow.
     */
    public void initiateUpgradeDowngradeFlow(ProductDetails productDetails, String oldSku, String billingType) {
        initiateFlow(productDetails, purchaseTokenFor(oldSku), billingType);
    }

    private void initiateFlow(final ProductDetails productDetails, @Nullable final String oldPurchaseToken, final String billingType) {
        if (productDetails == null) {
            Log.w(TAG, "No product details to purchase");
            notifyPurchasesCancelled();
            return;
        }
        executeServiceRequest(() -> {
            Log.d(TAG, "Launching in-app purchase flow. Replace old purchase? " + (oldPurchaseToken != null));

            BillingFlowParams.ProductDetailsParams.Builder productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails);
            if (BillingClient.ProductType.SUBS.equals(billingType)) {
                String offerToken = offerTokenFor(productDetails);
                if (offerToken == null) {
                    Log.w(TAG, "No subscription offer for " + productDetails.getProductId());
                    notifyPurchasesCancelled();
                    return;
                }
                productParams.setOfferToken(offerToken);
            }

            BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(productParams.build()));
            if (oldPurchaseToken != null) {
                flowParams.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(oldPurchaseToken)
                        .setReplaceProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION)
                        .build());
            }

            Activity activity = flowActivity();
            if (activity == null) {
                Log.w(TAG, "No activity to launch the purchase flow from");
                notifyPurchasesCancelled();
                return;
            }
            BillingResult result = mBillingClient.launchBillingFlow(activity, flowParams.build());
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.w(TAG, "launchBillingFlow failed: " + result.getResponseCode());
                notifyPurchasesCancelled();
            }
        }, this::notifyPurchasesCancelled);
    }

    /**
     * The subscription screen, when it is open, otherwise the activity that created the manager.
     */
    private Activity flowActivity() {
        CloudSubscriptionActivity subscriptionActivity = CloudSubscriptionActivity.instance;
        if (subscriptionActivity != null && !subscriptionActivity.isFinishing() && !subscriptionActivity.isDestroyed()) {
            return subscriptionActivity;
        }
        if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
            return mActivity;
        }
        return null;
    }

    /**
     * The base plan's offer (the one without an offer id), else the first offer.
     */
    @Nullable
    private static String offerTokenFor(ProductDetails productDetails) {
        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
        if (offers == null || offers.isEmpty()) {
            return null;
        }
        for (ProductDetails.SubscriptionOfferDetails offer : offers) {
            if (offer.getOfferId() == null) {
                return offer.getOfferToken();
            }
        }
        return offers.get(0).getOfferToken();
    }

    /**
     * The token of the purchase of sku, from the Play Store's last answer or else the one stored
     * with the user's details.
     */
    @Nullable
    private String purchaseTokenFor(String sku) {
        if (sku == null) {
            return null;
        }
        for (Purchase purchase : mPurchases) {
            for (String product : purchase.getProducts()) {
                if (product.equalsIgnoreCase(sku)) {
                    return purchase.getPurchaseToken();
                }
            }
        }
        UserDetails userDetails = UserDetails.getInstance();
        if (sku.equalsIgnoreCase(userDetails.getPurchaseSku())) {
            return userDetails.getPurchaseToken();
        }
        return null;
    }

    /**
     * Queries the details of the given products. Without a Play Store connection the listener
     * gets the failed result and an empty list.
     */
    public void querySkuDetailsAsync(final String productType, final List<String> skuList,
                                     final ProductDetailsResponseListener listener) {
        executeServiceRequest(() -> {
            List<QueryProductDetailsParams.Product> products = new ArrayList<>();
            for (String sku : skuList) {
                products.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(sku)
                        .setProductType(productType)
                        .build());
            }
            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                    .setProductList(products)
                    .build();
            mBillingClient.queryProductDetailsAsync(params, listener);
        }, () -> listener.onProductDetailsResponse(connectionFailure(), new ArrayList<>()));
    }

    /**
     * Query purchases across various use cases and deliver the result in a formalized way through
     * a listener. Subscriptions and in-app products are both asked for; the listener gets one
     * list. Without a Play Store connection the listener gets an empty list.
     */
    public void queryPurchases() {
        executeServiceRequest(() -> {
            final long time = System.currentTimeMillis();
            final List<Purchase> found = new ArrayList<>();
            mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS).build(), (subsResult, subsPurchases) -> {
                Log.i(TAG, "Querying subscriptions elapsed time: " + (System.currentTimeMillis() - time) + "ms");
                if (subsResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    found.addAll(subsPurchases);
                } else {
                    Log.w(TAG, "queryPurchases() got an error response code for subscriptions: " + subsResult.getResponseCode());
                }
                mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP).build(), (inAppResult, inAppPurchases) -> {
                    if (inAppResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        found.addAll(inAppPurchases);
                    } else {
                        Log.w(TAG, "queryPurchases() got an error response code for in-app products: " + inAppResult.getResponseCode());
                    }
                    onQueryPurchasesFinished(found);
                });
            });
        }, () -> onQueryPurchasesFinished(new ArrayList<>()));
    }

    private void onQueryPurchasesFinished(List<Purchase> purchases) {
        Log.d(TAG, "Query inventory was successful: " + purchases.size() + " purchases.");
        mPurchases.clear();
        for (Purchase purchase : purchases) {
            handlePurchase(purchase);
        }
        notifyPurchasesUpdated();
    }

    private BillingResult connectionFailure() {
        int code = mBillingClientResponseCode == BILLING_MANAGER_NOT_INITIALIZED
                ? BillingClient.BillingResponseCode.SERVICE_DISCONNECTED : mBillingClientResponseCode;
        return BillingResult.newBuilder()
                .setResponseCode(code)
                .setDebugMessage("Billing service not connected")
                .build();
    }

    /**
     * Runs the request now when connected, otherwise after reconnecting; when the connection
     * cannot be made, onFailure runs instead (if given).
     */
    private void executeServiceRequest(Runnable runnable, @Nullable Runnable onFailure) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable, onFailure);
        }
    }

    /**
     * Connects to the Play Store. Requests made while a connection attempt is under way wait for
     * its answer.
     */
    private void startServiceConnection(final Runnable executeOnSuccess, @Nullable final Runnable executeOnFailure) {
        mPendingOnSuccess.add(executeOnSuccess);
        mPendingOnFailure.add(executeOnFailure);
        if (mIsConnecting) {
            return;
        }
        mIsConnecting = true;
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                int billingResponseCode = billingResult.getResponseCode();
                Log.d(TAG, "Setup finished. Response code: " + billingResponseCode);

                mIsConnecting = false;
                mBillingClientResponseCode = billingResponseCode;
                mIsServiceConnected = billingResponseCode == BillingClient.BillingResponseCode.OK;
                if (!mIsServiceConnected) {
                    Log.w(TAG, "Billing unavailable: " + billingResult.getDebugMessage());
                }

                List<Runnable> toRun = new ArrayList<>(mIsServiceConnected ? mPendingOnSuccess : mPendingOnFailure);
                mPendingOnSuccess.clear();
                mPendingOnFailure.clear();
                for (Runnable runnable : toRun) {
                    if (runnable != null) {
                        runnable.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "Billing service disconnected");
                mIsServiceConnected = false;
                if (mIsConnecting) {
                    // Lost before the setup answered: the waiting requests fail.
                    mIsConnecting = false;
                    List<Runnable> toRun = new ArrayList<>(mPendingOnFailure);
                    mPendingOnSuccess.clear();
                    mPendingOnFailure.clear();
                    for (Runnable runnable : toRun) {
                        if (runnable != null) {
                            runnable.run();
                        }
                    }
                }
            }
        });
    }
}
