/*
 * Shows one product's detail page, chosen by the "productId" intent extra, and keeps it current
 * while the page is open. onCreate binds the views, hides the buy button and asks the product
 * store for the product. That callback fills in the title, description, banner, price, preview
 * icon and a list of placeholder tutorials, and stores the product in a field. A change listener,
 * registered under the activity's local class name, fetches that product again by id and repeats
 * the text, price and preview updates; onDestroy unregisters it. Purchase state comes from the
 * billing manager and decides both how the price is shown and whether the buy button appears.
 */
package com.fenvivia.games.mylittlepiano.admin_activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.adapters.TutorialAdapter;
import com.fenvivia.games.mylittlepiano.listeners.DoneCallback;
import com.fenvivia.games.mylittlepiano.data.ProductDao;
import com.fenvivia.games.mylittlepiano.models.Product;
import com.fenvivia.games.mylittlepiano.models.Tutorial;
import com.fenvivia.games.mylittlepiano.services.billing.BillingManager;

import java.util.ArrayList;
import java.util.List;

public class ProductDetailActivity extends Activity implements
        android.view.View.OnClickListener {
    private View buyButton;

    private ImageView previewView;

    private TextView titleView;

    private TextView priceView;

    private TextView descriptionView;

    private ProductDao productRepository;

    private BillingManager purchaseManager;

    private Product product;

    private DoneCallback<List<Product>> productListener;

    /**
     * Builds fourteen placeholder tutorials numbered 0 to 13, from "Title0"/"Description0" to
     * "Title13"/"Description13", without using any product data.
     */
    private List<Tutorial> createTutorials() {
        List<Tutorial> tutorials = new ArrayList<>();
        for (int i = 0; i < 14; i++) {
            Tutorial tutorial = new Tutorial();
            tutorial.setVideoTitle("Title" + i);
            tutorial.setVideoDescription("Description" + i);
            tutorials.add(tutorial);
        }
        return tutorials;
    }

    @Override
    public void onClick(View clicked) {
        if (clicked == buyButton) {
            // purchase is not handled here
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.course_detail);

        productRepository = ProductDao.getInstance();
        purchaseManager = BillingManager.getInstance();

        final ImageView courseImage = findViewById(R.id.courseImage);
        titleView = findViewById(R.id.detailTitle);
        buyButton = findViewById(R.id.buyproduct);
        descriptionView = findViewById(R.id.description);
        priceView = findViewById(R.id.buyPrice);

        // The button stays hidden until the product loads and is known to be unpurchased; only
        // then is it made visible and given the click listener.
        buyButton.setVisibility(View.INVISIBLE);

        previewView = findViewById(R.id.previewButton);

        RecyclerView tutorialList = findViewById(R.id.courseTutorials);
        tutorialList.setLayoutManager(new LinearLayoutManager(this));
        final TutorialAdapter tutorialAdapter = new TutorialAdapter(this, new ArrayList<Tutorial>());
        tutorialList.setAdapter(tutorialAdapter);

        // fetch current product
        String productId = getIntent().getStringExtra("productId");

        productRepository.getProduct(productId, new DoneCallback<Product>() {
            @Override
            public void done(final Product product) {
                // With no product nothing is filled in and the field stays null, so the change
                // listener below does nothing either.
                if (product == null) {
                    return;
                }
                // The product is stored so the change listener can find its id later.
                ProductDetailActivity.this.product = product;
                // initialize tutorials
                List<Tutorial> tutorials = createTutorials();
                tutorialAdapter.setTutorials(tutorials);
                tutorialAdapter.notifyDataSetChanged();

                // initialize course view
                com.bumptech.glide.Glide.with(ProductDetailActivity.this).load(product.getBannerUrl())
                        .into(courseImage);
                titleView.setText(product.getTitle());
                descriptionView.setText(product.getDescription
                        ());

                // For a purchased product the price branch below is skipped, so no price text is
                // set and the buy button stays hidden.
                boolean purchased = purchaseManager.hasPurchase(product.getProductId());
                // If any exception is thrown while building or styling the price, the code falls
                // back to showing getPrice as plain text.
                try {
                    String userCurrencyPrice = product.getPrice();
                    if (userCurrencyPrice != null && !purchased) {
                        String usdPrice = product.getDisplayPrice();
                        if (usdPrice != null && !usdPrice.isEmpty()) {
                            // The local price comes first, then two spaces, then the display
                            // price. For example, "€4.99" (length 5) and "$5.99" give "€4.99
                            // $5.99" (length 12), and the strikethrough covers indices 7 to 12, so
                            // only "$5.99" is crossed out. If the separator changes, the +2 offset
                            // in setSpan must change with it.
                            String price = userCurrencyPrice + "  " + usdPrice; // two
                            // spaces
                            // between
                            priceView.setText(price, TextView.BufferType.SPANNABLE);
                            ((Spannable) priceView.getText()).setSpan(
                                    new StrikethroughSpan(),
                                    userCurrencyPrice.length() + 2,
                                    price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            // When there is no display price, the local price is shown plain, with
                            // no span.
                            priceView.setText(userCurrencyPrice);
                        }
                    }
                } catch (Exception e) {
                    // if user currency price cannot be retrieved, simply use this value
                    priceView.setText(product.getPrice());
                }

                // The click handler is attached only here, so the button gets its listener only
                // for an unpurchased product.
                if (!purchased) {
                    buyButton.setOnClickListener(ProductDetailActivity.this);
                    buyButton.setVisibility(View.VISIBLE);
                }
                // The video URL field is compared with the text "true", ignoring case, and only a
                // match swaps in the preview icon. Otherwise previewView keeps the image from the
                // layout.
                if (product.getVideoUrl() != null && product.getVideoUrl
                        ().equalsIgnoreCase("true")) {
                    previewView.setImageResource(R.drawable.preview);
                }
            }
        });

        // course data might have changed (purchased, etc.); reflect
        // those changes
        // while in this activity
        productRepository.registerListener(getLocalClassName(), productListener = new DoneCallback<List<Product>>() {
            // Runs on any repository change and ignores the list passed in. The current product is
            // re-fetched by its id instead; while none has loaded there is nothing to refresh.
            @Override
            public void done(List<Product> list) {
                if (product == null) {
                    return;
                }
                // re-fetch course
                productRepository.getProduct(product.getProductId(),
                        new DoneCallback<Product>() {
                            @Override
                            public void done(Product product) {
                                // A null result leaves both the views and the stored product
                                // untouched.
                                if (product != null) {
                                    // Replacing the field means the next change fetches the
                                    // product by this newest copy's id.
                                    ProductDetailActivity.this.product = product;
                                    titleView.setText(product.getTitle());
                                    descriptionView.setText(product
                                            .getDescription());
                                    // The refresh repeats the first load's purchase check and
                                    // price steps, but it does not touch the banner, the tutorial
                                    // list or the buy button.
                                    boolean purchased = purchaseManager.hasPurchase(
                                            product.getProductId());
                                    try {
                                        String userCurrencyPrice = product.getPrice();
                                        if (userCurrencyPrice != null &&
                                                !purchased) {
                                            String usdPrice = product.getDisplayPrice();
                                            if (usdPrice != null && !usdPrice.isEmpty()) {
                                                // Same layout as in the first load: the
                                                // strikethrough starts two characters past the end
                                                // of the local price and runs to the end, covering
                                                // only the display price.
                                                String price = userCurrencyPrice + "  " +
                                                        usdPrice; // two spaces between
                                                priceView.setText(price, TextView.BufferType
                                                        .SPANNABLE);
                                                ((Spannable) priceView.getText())
                                                        .setSpan(
                                                                new StrikethroughSpan(),
                                                                userCurrencyPrice
                                                                        .length() + 2,
                                                                price.length(),
                                                                Spannable
                                                                        .SPAN_EXCLUSIVE_EXCLUSIVE);
                                            } else {
                                                priceView.setText(userCurrencyPrice);
                                            }
                                        }
                                    } catch (Exception e) {
                                        // if user currency price cannot be retrieved, simply use this value
                                        priceView.setText(product.getPrice());
                                    }
                                    // This only switches the icon on; it never resets it.
                                    if (product.getVideoUrl() != null && product.getVideoUrl()
                                            .equalsIgnoreCase("true")) {
                                        previewView.setImageResource(R.drawable.preview);
                                    }
                                }
                            }
                        });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Removes the listener under the same key and object used when it was registered in
        // onCreate.
        productRepository.unregisterListener(getLocalClassName(), productListener);
        super.onDestroy();
    }
}
