/*
 * Lists subscription products in a RecyclerView, with one row per ProductDetails and an extra
 * trailing contact row when premium is set. Binding shows each product's base-plan monthly price
 * and horse count. It then sets the subscribe button's label, colour and enabled state by
 * comparing the product's horse limit with the current plan's limit and with the stored horse
 * count. Horse limits and labels come from static maps on CloudSubscribeFragment keyed by product
 * id. A button click hands that row's ProductDetails to the fragment's subscribe method.
 */
package com.melromex.equitrace;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;

public class SkuDetailsArrayAdapter extends  RecyclerView.Adapter<SkuDetailsArrayAdapter.ViewHolder> {
    /**
     * View types returned by getItemViewType and used by onCreateViewHolder to pick a layout.
     */
    private static final int CLOUD_COMMENT_ITEM = 0;
    private static final int CLOUD_SKU_LIST_ITEM = 1;
    private Activity activity;
    private LayoutInflater layoutInflater;
    private CloudSubscribeFragment cloudSubscribeFragment;
    private ArrayList<ProductDetails> productDetailsArrayList;
    private HorseDB horseDB;
    /**
     * Product id of the user's current plan, or null when there is none; null skips the plan
     * comparison during binding.
     */
    private String currentSku;
    private boolean premium;
    private int purpleColor;
    private int blackColor;

    public SkuDetailsArrayAdapter(Activity activity, CloudSubscribeFragment cloudSubscribeFragment, ArrayList<ProductDetails> productDetailsArrayList, String currentSku, boolean premium) {
        this.activity = activity;
        this.layoutInflater = LayoutInflater.from(activity);
        this.cloudSubscribeFragment = cloudSubscribeFragment;
        this.productDetailsArrayList = productDetailsArrayList;
        this.horseDB = HorseDB.getInstance();
        this.currentSku = currentSku;
        this.premium = premium;
        // Resolved once here; premium rows use purple text and all other rows use black.
        purpleColor = activity.getResources().getColor(R.color.darkPurple);
        blackColor = activity.getResources().getColor(R.color.black);
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
        // Item count and text colours both depend on premium, so every row is rebound.
        this.notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView numberHorses;
        public TextView cost;
        public Button subscribeButton;

        public ViewHolder(View view) {
            super(view);
            numberHorses = view.findViewById(R.id.numberHorsesText);
            cost = view.findViewById(R.id.costText);
            subscribeButton = view.findViewById(R.id.subscribeButton);

        }
    }

    @Override
    public SkuDetailsArrayAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Create a new view.
        View view;
        // Any view type other than the comment type gets the SKU list layout.
        if (i == CLOUD_COMMENT_ITEM) {
            view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.cloud_comment_item, viewGroup, false);
        }
        else {
            view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.cloud_sku_list_item, viewGroup, false);

        }

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails;

        if (premium) {
            viewHolder.numberHorses.setTextColor(purpleColor);
            viewHolder.cost.setTextColor(purpleColor);
        }
        else {
            viewHolder.numberHorses.setTextColor(blackColor);
            viewHolder.cost.setTextColor(blackColor);
        }

        // Positions below the list size are products; the position equal to the size exists only
        // when premium adds the contact row.
        if (position < productDetailsArrayList.size()) {
            ProductDetails productDetails = productDetailsArrayList.get(position);

            if (productDetails != null && productDetails.getSubscriptionOfferDetails() != null) {
                subscriptionOfferDetails = null;
                // Keeps the last offer with no offer id, which in Play Billing marks a base plan;
                // with no such offer the price and horse texts stay as they were.
                for (ProductDetails.SubscriptionOfferDetails offerDetails : productDetails.getSubscriptionOfferDetails()) {
                    if (offerDetails.getOfferId() == null) {
                        subscriptionOfferDetails = offerDetails;
                    }
                }

                if (subscriptionOfferDetails != null) {
                    // Only the first pricing phase is shown, with a fixed monthly suffix.
                    viewHolder.cost.setText(subscriptionOfferDetails.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice() + "/month");
                    viewHolder.numberHorses.setText(CloudSubscribeFragment.skuArray.get(productDetails.getProductId()));
                }
            }

            viewHolder.subscribeButton.setVisibility(View.VISIBLE);

            // Every product id must have an entry in skuMaxHorses, because the comparison below
            // unboxes the value.
            Long maxHorses = CloudSubscribeFragment.skuMaxHorses.get(productDetails.getProductId());
            // Having 12 stored horses against a 10-horse limit disables the button and turns it
            // grey; the branches below may change this again.
            if (horseDB.getNumberHorses() > maxHorses) {
                viewHolder.subscribeButton.setEnabled(false);
                viewHolder.subscribeButton.setBackground(ContextCompat.getDrawable(EquiTrace.getContext(), R.drawable.grey_rounded_button));
            }

            // The plan comparison runs only when the current product id is known and has a horse
            // limit.
            if (currentSku != null) {
                Long currentMaxHorses = CloudSubscribeFragment.skuMaxHorses.get(currentSku);
                if (currentMaxHorses != null) {
                    // Product ids are compared ignoring case.
                    if (currentSku != null && currentSku.compareToIgnoreCase(productDetails.getProductId()) == 0) {
                        // plan is the current user's plan
                        viewHolder.subscribeButton.setText(R.string.subscribed);
                        viewHolder.subscribeButton.setBackground(EquiTrace.getContext().getResources().getDrawable(R.drawable.darkgreen_rounded_button));
                        viewHolder.subscribeButton.setEnabled(false);
                    } else if (currentMaxHorses > maxHorses) { // current plan is larger than this item
                        viewHolder.subscribeButton.setText(R.string.downgrade);
                        if (horseDB.getNumberHorses() > maxHorses) {
                            viewHolder.subscribeButton.setEnabled(false);
                            viewHolder.subscribeButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.grey_rounded_button));
                        }
                        else {
                            viewHolder.subscribeButton.setEnabled(true);
                            viewHolder.subscribeButton.setBackground(EquiTrace.getContext().getResources().getDrawable(R.drawable.yellow_rounded_button));
                        }
                    } else if (currentMaxHorses < maxHorses) { // current plan is smaller than this item
                        viewHolder.subscribeButton.setText(R.string.upgrade);
                        if (horseDB.getNumberHorses() > maxHorses) {
                            viewHolder.subscribeButton.setEnabled(false);
                            viewHolder.subscribeButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.grey_rounded_button));
                        }
                        else {
                            viewHolder.subscribeButton.setEnabled(true);
                            viewHolder.subscribeButton.setBackground(EquiTrace.getContext().getResources().getDrawable(R.drawable.green_rounded_button));
                        }
                    } else { // same horse limit
                        // Equal limits on a different product enable the button even if the horse
                        // check above disabled it.
                        viewHolder.subscribeButton.setText(R.string.subscribe);
                        viewHolder.subscribeButton.setBackground(EquiTrace.getContext().getResources().getDrawable(R.drawable.green_rounded_button));
                        viewHolder.subscribeButton.setEnabled(true);
                    }
                }
            }

            viewHolder.subscribeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the position at click time, so the product still matches the row after
                    // items move.
                    ProductDetails productDetails = productDetailsArrayList.get(viewHolder.getBindingAdapterPosition());
                    cloudSubscribeFragment.subscribe(productDetails);
                }
            });
        }
        else if (position == productDetailsArrayList.size()) {
            // The contact row hides the button and shows only the contact text.
            viewHolder.subscribeButton.setVisibility(View.GONE);
            viewHolder.cost.setText(R.string.contact_us);
        }
    }

    @Override
    public int getItemCount() {
        // Premium adds one row after the products for the contact entry.
        return premium ? productDetailsArrayList.size() + 1 : productDetailsArrayList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // When premium is set, only the last product position gets the comment layout; every other
        // position, including the contact row, uses the SKU list layout.
        if (premium && position == productDetailsArrayList.size() - 1)
            return CLOUD_COMMENT_ITEM;
        else
            return CLOUD_SKU_LIST_ITEM;
    }
}
