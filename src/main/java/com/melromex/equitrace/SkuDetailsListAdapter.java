/*
 * Shows the same subscription product rows as the RecyclerView adapter, through an ArrayAdapter
 * over the list handed to its superclass. getView inflates or reuses a row and keeps its views in
 * a ViewHolder stored as the view's tag. It then fills in the price, the horse count and the
 * subscribe button state from the static maps on CloudSubscribeFragment and the stored horse
 * count. When premium is set, getCount adds a trailing row that shows contact text with the button
 * hidden, and setPremium refreshes the list.
 */
package com.melromex.equitrace;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;

public class SkuDetailsListAdapter extends ArrayAdapter<ProductDetails> {
    private Activity activity;
    private LayoutInflater layoutInflater;
    private CloudSubscribeFragment cloudSubscribeFragment;
    private ArrayList<ProductDetails> productDetailsArrayList;
    private HorseDB horseDB;
    private String currentSku;
    /**
     * Controls both the extra contact row and the text colour of every row.
     */
    private boolean premium;
    private int purpleColor;
    private int blackColor;

    public SkuDetailsListAdapter(Activity activity, CloudSubscribeFragment cloudSubscribeFragment, int textViewResourceId, ArrayList<ProductDetails> productDetailsArrayList, String currentSku, boolean premium) {
        // The list is also given to ArrayAdapter, so getItem reads the same products as this
        // adapter's own field.
        super(activity, textViewResourceId, productDetailsArrayList);
        this.activity = activity;
        this.layoutInflater = LayoutInflater.from(activity);
        this.cloudSubscribeFragment = cloudSubscribeFragment;
        this.productDetailsArrayList = productDetailsArrayList;
        this.horseDB = HorseDB.getInstance();
        this.currentSku = currentSku;
        this.premium = premium;
        purpleColor = activity.getResources().getColor(R.color.darkPurple);
        blackColor = activity.getResources().getColor(R.color.black);
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
        // Count and colours both change with premium, so the list redraws.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Premium adds one row past the products.
        return premium ? productDetailsArrayList.size() + 1 : productDetailsArrayList.size();
    }

    /**
     * Holds a row's views in its tag so that reused rows skip findViewById.
     */
    public static class ViewHolder {
        public TextView numberHorses;
        public TextView cost;
        public Button subscribeButton;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View item = convertView;
        ViewHolder viewHolder;

        if (item == null) {
            // The layout is chosen only when a row is inflated; a reused convertView keeps
            // whichever layout it was first built with.
            if (premium && position == productDetailsArrayList.size() - 1) {
                item = layoutInflater.inflate(R.layout.cloud_comment_item, parent, false);
            }
            else {
                item = layoutInflater.inflate(R.layout.cloud_sku_list_item, parent, false);
            }
            viewHolder = new ViewHolder();
            viewHolder.numberHorses = item.findViewById(R.id.numberHorsesText);
            viewHolder.cost = item.findViewById(R.id.costText);
            viewHolder.subscribeButton = item.findViewById(R.id.subscribeButton);
            item.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) item.getTag();
        }

        ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails;

        if (premium) {
            viewHolder.numberHorses.setTextColor(purpleColor);
            viewHolder.cost.setTextColor(purpleColor);
        }
        else {
            viewHolder.numberHorses.setTextColor(blackColor);
            viewHolder.cost.setTextColor(blackColor);
        }


        // Positions below the list size are products; the position equal to the size is the
        // premium contact row.
        if (position < productDetailsArrayList.size()) {
            ProductDetails productDetails = productDetailsArrayList.get(position);

            if (productDetails != null && productDetails.getSubscriptionOfferDetails() != null) {
                subscriptionOfferDetails = null;
                // The last offer with a null offer id, the base plan, supplies the price; its
                // first pricing phase is shown per month.
                for (ProductDetails.SubscriptionOfferDetails offerDetails : productDetails.getSubscriptionOfferDetails()) {
                    if (offerDetails.getOfferId() == null) {
                        subscriptionOfferDetails = offerDetails;
                    }
                }

                if (subscriptionOfferDetails != null) {
                    viewHolder.cost.setText(subscriptionOfferDetails.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice() + "/month");
                    viewHolder.numberHorses.setText(CloudSubscribeFragment.skuArray.get(productDetails.getProductId()));
                }
            }


            viewHolder.subscribeButton.setVisibility(View.VISIBLE);

            // The product id must be present in skuMaxHorses, because the comparison below unboxes
            // the value.
            Long maxHorses = CloudSubscribeFragment.skuMaxHorses.get(productDetails.getProductId());

            // Having 15 stored horses against a 10-horse limit disables the button; the branches
            // below may override this.
            if (horseDB.getNumberHorses() > maxHorses) {
                viewHolder.subscribeButton.setEnabled(false);
                viewHolder.subscribeButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.grey_rounded_button));
            }

            // Runs only when the user's current product id is known and found in skuMaxHorses.
            if (currentSku != null) {
                Long currentMaxHorses = CloudSubscribeFragment.skuMaxHorses.get(currentSku);
                if (currentMaxHorses != null) {
                    if (currentSku != null && currentSku.compareToIgnoreCase(productDetails.getProductId()) == 0) {
                        // plan is the current user's plan
                        viewHolder.subscribeButton.setText(R.string.subscribed);
                        viewHolder.subscribeButton.setBackground(activity.getResources().getDrawable(R.drawable.darkgreen_rounded_button));
                        viewHolder.subscribeButton.setEnabled(false);
                    } else if (currentMaxHorses > maxHorses) { // current plan is larger than this item
                        viewHolder.subscribeButton.setText(R.string.downgrade);
                        if (horseDB.getNumberHorses() > maxHorses) {
                            viewHolder.subscribeButton.setEnabled(false);
                            viewHolder.subscribeButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.grey_rounded_button));
                        }
                        else {
                            viewHolder.subscribeButton.setEnabled(true);
                            viewHolder.subscribeButton.setBackground(activity.getResources().getDrawable(R.drawable.yellow_rounded_button));
                        }
                    } else if (currentMaxHorses < maxHorses) { // current plan is smaller than this item
                        viewHolder.subscribeButton.setText(R.string.upgrade);
                        if (horseDB.getNumberHorses() > maxHorses) {
                            viewHolder.subscribeButton.setEnabled(false);
                            viewHolder.subscribeButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.grey_rounded_button));
                        }
                        else {
                            viewHolder.subscribeButton.setEnabled(true);
                            viewHolder.subscribeButton.setBackground(activity.getResources().getDrawable(R.drawable.green_rounded_button));
                        }
                    } else { // same horse limit
                        // Equal limits on another product enable the button even after the earlier
                        // horse check disabled it.
                        viewHolder.subscribeButton.setText(R.string.subscribe);
                        viewHolder.subscribeButton.setBackground(activity.getResources().getDrawable(R.drawable.green_rounded_button));
                        viewHolder.subscribeButton.setEnabled(true);
                    }
                }
            }

            viewHolder.subscribeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getItem uses the position captured when this row was bound.
                    ProductDetails productDetails = getItem(position);
                    cloudSubscribeFragment.subscribe(productDetails);
                }
            });
        }
        else if (position == productDetailsArrayList.size()) {
            // The contact row hides the button and shows only the contact text.
            viewHolder.subscribeButton.setVisibility(View.GONE);
            viewHolder.cost.setText(R.string.contact_us);
        }
        return item;
    }


}
