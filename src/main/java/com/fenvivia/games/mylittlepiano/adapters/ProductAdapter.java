/*
 * Shows products in a RecyclerView, each row with a title, description, image, price and an
 * optional video preview. loadProducts refills the shared product list by asking ProductDao for
 * each SKU, and refreshes the view when the last SKU's callback returns. onBindViewHolder then
 * binds each row through bindProduct. A row counts as owned when it is a subscription and a
 * subscription is active, or when BillingManager reports a purchase of its id; owned rows show
 * "Purchased" instead of a price. Tapping a row's feature view starts the purchase flow, and price
 * text arrives asynchronously and is written on the UI thread.
 */
package com.fenvivia.games.mylittlepiano.adapters;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.activities.BaseActivity;
import com.fenvivia.games.mylittlepiano.listeners.DoneCallback;
import com.fenvivia.games.mylittlepiano.core.ItemType;
import com.fenvivia.games.mylittlepiano.core.ScreenTag;
import com.fenvivia.games.mylittlepiano.data.ProductDao;
import com.fenvivia.games.mylittlepiano.dialogs.AppUtils;
import com.fenvivia.games.mylittlepiano.billing.purchase.PurchaseFlow;
import com.fenvivia.games.mylittlepiano.models.Product;
import com.fenvivia.games.mylittlepiano.models.Response;
import com.fenvivia.games.mylittlepiano.services.billing.BillingManager;

import java.util.List;

public class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private BaseActivity activity;
    /**
     * Shared with the caller from the constructor; loadProducts clears and refills this same list.
     */
    private List<Product> products;
    private BillingManager purchaseManager;

    public ProductAdapter(BaseActivity context, List<Product> items) {
        activity = context;
        products = items;
        purchaseManager = BillingManager.getInstance();
    }

    /**
     * Replaces the price text with a bold, all-caps "Purchased" label for owned products.
     */
    private void markPurchased(ProductViewHolder productViewHolder) {
        productViewHolder.price.setAllCaps(true);
        productViewHolder.price.setTypeface(null, Typeface.BOLD);
        productViewHolder.price.setText("Purchased");
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createProductViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        ProductViewHolder holder = (ProductViewHolder) viewHolder;
        bindProduct(holder, i);
    }

    public void bindProduct(ProductViewHolder holder, int i) {
        Product product = products.get(i);
        holder.title.setText(product.getTitle());
        holder.description.setText(product.getDescription());
        // Cleared first so a reused row shows no stale price while the new price loads.
        holder.price.setText("");

        boolean featureEnabled = false;
        // Subscription products count as owned when any subscription is active; other products
        // count as owned only when BillingManager holds a purchase of their own id.
        if (product.getProductType().equals(ItemType.SUBSCRIPTION))
            featureEnabled = ProductDao.getInstance().hasActiveSubscription();
        else if (purchaseManager.hasPurchase(product.getProductId()))
            featureEnabled = true;

        View announcementView = holder.root.findViewById(R.id.feature);
        View imageLayout = holder.root.findViewById(R.id.featImageLayout);
        // Tapping the feature view asks the product whether it is available, flags the response
        // for the listing dialog and starts the purchase flow tagged as the store screen; the
        // result is ignored.
        announcementView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                product.isAvailable(new DoneCallback<Response>() {
                    @Override
                    public void done(Response response) {
                        response.setListingDialog(true);
                        PurchaseFlow.getInstance().startPurchase(activity, ScreenTag.STORE, response, product, new DoneCallback<Boolean>() {
                            @Override
                            public void done(Boolean bool) {}
                        });
                    }
                });
            }
        });
        // Copied into an effectively final local so the anonymous price callback can read it.
        boolean finalFeatureEnabled = featureEnabled;
        product.getPriceAsync(new DoneCallback<String>() {
            @Override
            public void done(String s) {
                // A price is written only when one came back and the product is not owned, so
                // owned rows keep the "Purchased" label set below.
                if (s != null && !finalFeatureEnabled) {
                    String display = product.getDisplayPrice();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(display)) {
                                // Current price followed by the struck-through display price
                                String full = s + "  " + display;
                                holder.price.setText(full, TextView.BufferType.SPANNABLE);
                                Spannable spannable = (Spannable) holder.price.getText();
                                // The strikethrough starts two characters after the current price
                                // so that it skips the separator. With s "$1.99" and display
                                // "$3.99", full is "$1.99  $3.99" and the span covers indices 7 to
                                // 12, which is only the second price.
                                spannable.setSpan(new StrikethroughSpan(), s.length() + 2, full.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else {
                                holder.price.setText(s);
                            }
                        }
                    });
                }
            }
        });

        Glide.with(activity).load(product.getImgUrl()).into(holder.image);
        if (featureEnabled)
            markPurchased(holder);

        // Products with a video link get a preview badge and, when the layout has featImageLayout,
        // a click that opens the video.
        if (product.getVideoUrl() != null && !TextUtils.isEmpty(product.getVideoUrl())) {
            if (imageLayout != null) {
                imageLayout.setTag(product.getProductId());
                imageLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppUtils.getInstance().openVideo(product.getVideoUrl());
                    }
                });
            }
            holder.previewImage.setVisibility(View.VISIBLE);
            holder.previewImage.setImageResource(R.drawable.preview);
        } else {
            // A reused row drops the video link of the product it showed before.
            if (imageLayout != null)
                imageLayout.setOnClickListener(null);
            holder.previewImage.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Products are added in the order the DAO callbacks arrive, and null results are skipped. The
     * refresh fires when the callback for the last index runs; with three SKUs, it fires on the
     * callback for index 2.
     */
    public void loadProducts(final List<String> skuList) {
        products.clear();
        for (int i = 0; i < skuList.size(); i++) {
            String sku = skuList.get(i);
            final int current = i;
            ProductDao.getInstance().getProduct(sku,new DoneCallback<Product>() {
                @Override
                public void done(Product product) {
                    if (product != null)
                        products.add(product);


                    // Refresh once the callback for the last SKU arrives
                    if (current == skuList.size() - 1)
                        notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Inflates element_layout with the parent's layout params but attachToRoot false, since
     * RecyclerView adds the row to its parent itself.
     */
    public ProductViewHolder createProductViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.element_layout, parent, false);
        return new ProductViewHolder(itemView);
    }

    /**
     * Caches the row's views once at creation; root is kept so bindProduct can find the feature
     * and featImageLayout views on each bind.
     */
    public class ProductViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView description;
        TextView price;
        ImageView image;
        ImageView previewImage;
        View root;

        public ProductViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.featuretitle);
            image = v.findViewById(R.id.featureImage);
            description = v.findViewById(R.id.featureDescription);
            price = v.findViewById(R.id.featurePrice);
            previewImage = v.findViewById(R.id.featurePreview);
            root = v;

            Log.d("testing", String.valueOf(getAdapterPosition()));

        }
    }
}
