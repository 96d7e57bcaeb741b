/*
 * Lists subscription products in a RecyclerView, each row showing a horse-count text and the
 * monthly price of the product's base offer, plus a button that hands the chosen ProductDetails to
 * the hosting fragment's subscribe method. When premium is set, one extra row after the products
 * shows a contact message with no button. The button's label, colour and enabled state come from
 * comparing each product's horse limit with the current SKU's limit and with the number of horses
 * held in HorseDB. Callers swap data through updateSKUList and setPremium, and both redraw every
 * row.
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
import java.util.List;

public class SkuDetailsRecyclerAdapter extends RecyclerView.Adapter<SkuDetailsRecyclerAdapter.ViewHolder> {

    private ArrayList<ProductDetails> productDetailsArrayList;
    private Activity activity;
    /**
     * Resolved once in the constructor so that each bind only applies them; -1 is just the value
     * before then.
     */
    private int purpleColor = -1;
    private int blackColor = -1;
    private CloudSubscribeNewFragment cloudSubscribeFragment;
    /**
     * Product id of the plan already held; when null, rows get no Subscribed, Upgrade or Downgrade
     * labelling.
     */
    private String currentSku;
    /**
     * Controls both the text colour of every row and whether the trailing contact row exists.
     */
    private boolean premium;
    private HorseDB horseDB;

    /**
     * Only the trailing contact row gets this type; onCreateViewHolder inflates the same layout
     * for both types.
     */
    private static final int PREMIUM_ITEM = 0;
    private static final int CLOUD_ITEM = 1;

    public SkuDetailsRecyclerAdapter(Activity activity,
                               CloudSubscribeNewFragment cloudSubscribeFragment,
                               ArrayList<ProductDetails> productDetailsArrayList,
                               String currentSku,
                               boolean premium) {
        super();
        this.activity = activity;
        this.cloudSubscribeFragment = cloudSubscribeFragment;
        this.productDetailsArrayList = productDetailsArrayList;
        this.horseDB = HorseDB.getInstance();
        this.currentSku = currentSku;
        this.premium = premium;

        // Looked up once here so that binding a row needs no resource lookup.
        purpleColor = activity.getResources().getColor(R.color.darkPurple);
        blackColor = activity.getResources().getColor(R.color.black);
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
        // A full redraw is needed because premium changes the item count (adds or removes the
        // trailing row) and the text colour of every row.
        notifyDataSetChanged();
    }

    public void updateSKUList(ArrayList<ProductDetails> productDetailsArrayList) {
        // The adapter keeps this list reference, and onBindViewHolder and click handlers read from
        // it later.
        this.productDetailsArrayList = productDetailsArrayList;
        notifyDataSetChanged();
    }

    /**
     * Provide a reference to the views for each data item. Complex data labels may need more than
     * one view per item, and you provide access to all the views for a data item in a view holder.
     */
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

    // Create new views (invoked by the layout manager)
    @Override
    public SkuDetailsRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both view types use this one layout; the trailing row differs only in what
        // onBindViewHolder sets.
        View view = LayoutInflater.from(activity).inflate(R.layout.cloud_sku_list_item, parent, false);

        return new ViewHolder(view);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final SkuDetailsRecyclerAdapter.ViewHolder viewHolder, int position) {
        //noinspection ConstantConditions
        if (premium) {
            // Set on every bind in both branches because holders are recycled and would otherwise
            // keep the previous row's colour.
            viewHolder.numberHorses.setTextColor(purpleColor);
            viewHolder.cost.setTextColor(purpleColor);
        } else {
            viewHolder.numberHorses.setTextColor(blackColor);
            viewHolder.cost.setTextColor(blackColor);
        }

        // Positions below the list size are products; position equal to size is the trailing
        // contact row, which getItemCount only counts when premium is true.
        if (position < productDetailsArrayList.size()) {
            ProductDetails details = productDetailsArrayList.get(position);

            if (details != null && details.getSubscriptionOfferDetails() != null) {
                ProductDetails.SubscriptionOfferDetails baseOffer = null;
                List<ProductDetails.SubscriptionOfferDetails> offerDetails = details.getSubscriptionOfferDetails();
                // The base offer is the one with a null offer id; if several match, the last one
                // wins, and if none match, the cost and horse texts are not set.
                for (ProductDetails.SubscriptionOfferDetails offer : offerDetails) {
                    if (offer.getOfferId() == null) {
                        baseOffer = offer;
                    }
                }

                if (baseOffer != null) {
                    // The price is taken from the first pricing phase, e.g. a formatted price of
                    // "$4.99" shows as "$4.99/month"; the horse text is looked up by product id in
                    // CloudSubscribeFragment.skuArray.
                    viewHolder.cost.setText(baseOffer.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice() + "/month");
                    viewHolder.numberHorses.setText(CloudSubscribeFragment.skuArray.get(details.getProductId()));
                }
            }
            // Inside this branch the position is always below the size, so the button is made
            // visible again, which matters when this holder last showed the trailing row where the
            // button was hidden.
            if (!premium || position != productDetailsArrayList.size()) {
                viewHolder.subscribeButton.setVisibility(View.VISIBLE);
            }

            // check that we are not exceeding the numbers of horses already on the account
            Long maxHorses = CloudSubscribeFragment.skuMaxHorses.get(details.getProductId());
            // The limit comes from CloudSubscribeFragment.skuMaxHorses; the current-plan block
            // below can override this greying, e.g. a different SKU with the same limit as the
            // current plan ends up enabled with a green Subscribe label.
            if (horseDB.getNumberHorses() > maxHorses) {
                viewHolder.subscribeButton.setEnabled(false);
                viewHolder.subscribeButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.grey_rounded_button));
            }

            // With no current SKU, or one missing from skuMaxHorses, the label and colour are not
            // set here and only the horse-count check above applies.
            if (currentSku != null) {
                Long currentMaxHorses = CloudSubscribeFragment.skuMaxHorses.get(currentSku);
                //noinspection ConstantConditions
                if (currentMaxHorses != null) {
                    // A case-insensitive match on product id marks this row as the plan already
                    // held and disables it.
                    if (currentSku != null && currentSku.compareToIgnoreCase(details.getProductId()) == 0) {
                        viewHolder.subscribeButton.setText(R.string.subscribed);
                        viewHolder.subscribeButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.darkgreen_rounded_button));
                        viewHolder.subscribeButton.setEnabled(false);
                    } else if (currentMaxHorses > maxHorses) {
                        // This plan has a lower limit than the current one; e.g. with 30 horses, a
                        // current limit of 50 and a row limit of 20, the button reads Downgrade
                        // and is greyed and disabled.
                        viewHolder.subscribeButton.setText(R.string.downgrade);
                        if (horseDB.getNumberHorses() > maxHorses) {
                            viewHolder.subscribeButton.setEnabled(false);
                            viewHolder.subscribeButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.grey_rounded_button));
                        } else {
                            viewHolder.subscribeButton.setEnabled(true);
                            viewHolder.subscribeButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.yellow_rounded_button));
                        }
                    } else if (currentMaxHorses < maxHorses) {
                        // This plan has a higher limit; with 30 horses and a row limit of 100 it
                        // reads Upgrade and is enabled green, but with a row limit of 25 it is
                        // disabled grey.
                        viewHolder.subscribeButton.setText(R.string.upgrade);
                        if (horseDB.getNumberHorses() > maxHorses) {
                            viewHolder.subscribeButton.setEnabled(false);
                            viewHolder.subscribeButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.grey_rounded_button));
                        } else {
                            viewHolder.subscribeButton.setEnabled(true);
                            viewHolder.subscribeButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.green_rounded_button));
                        }
                    } else {
                        // Reached only for a different SKU whose limit equals the current one, and
                        // this branch enables the button without checking the horse count.
                        viewHolder.subscribeButton.setText(R.string.subscribe);
                        viewHolder.subscribeButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.green_rounded_button));
                        viewHolder.subscribeButton.setEnabled(true);
                    }
                }
            }
            // The position is read when the click happens via getBindingAdapterPosition, not
            // captured at bind time, so the right product is used even after rows move; each bind
            // replaces the listener.
            viewHolder.subscribeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductDetails clickedDetails = productDetailsArrayList.get(viewHolder.getBindingAdapterPosition());
                    cloudSubscribeFragment.subscribe(clickedDetails);
                }
            });
        } else {
            // The trailing contact row hides the button and replaces both texts with the
            // last-offer message and the contact string.
            if (position == productDetailsArrayList.size()) {
                viewHolder.subscribeButton.setVisibility(View.GONE);
                viewHolder.numberHorses.setText(R.string.horses_subscription_last_offer);
                viewHolder.cost.setText(R.string.contact_us);
            }
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // For example, 3 products with premium set give 4 rows, the last being the contact row;
        // without premium there are 3.
        return premium ? productDetailsArrayList.size() + 1 : productDetailsArrayList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // With premium false, every position gets CLOUD_ITEM.
        return premium && position == productDetailsArrayList.size() ? PREMIUM_ITEM : CLOUD_ITEM;
    }
}
