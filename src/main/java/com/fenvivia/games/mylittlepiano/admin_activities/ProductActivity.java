/*
 * Shows a product list that fills in once the product store delivers its data, and refreshes it
 * when the store reports a change. loadProducts starts on a background executor and chains two
 * store requests: first for products, then for the product order ids. Only after both answer does
 * it switch to the UI thread and hand those ids to the adapter. It then registers a change
 * listener keyed by this activity's local class name, and onDestroy unregisters it under the same
 * key.
 */
package com.fenvivia.games.mylittlepiano.admin_activities;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.activities.BaseActivity;
import com.fenvivia.games.mylittlepiano.adapters.ProductAdapter;
import com.fenvivia.games.mylittlepiano.listeners.DoneCallback;
import com.fenvivia.games.mylittlepiano.data.ProductDao;
import com.fenvivia.games.mylittlepiano.models.Product;
import com.fenvivia.games.mylittlepiano.services.BackgroundExecutor;

import java.util.ArrayList;
import java.util.List;

public class ProductActivity extends BaseActivity {

    private RecyclerView productList;

    private ProductDao productRepository;

    private ProductAdapter productAdapter;

    private DoneCallback<List<Product>> productListener;

    /**
     * The nested callbacks fix the order of work. The order ids are requested only after the
     * product request answers, and the adapter is touched only on the UI thread. The product list
     * given to the first callback is not passed on, because the adapter receives only the id list.
     */
    private void loadProducts() {
        // run on separate thread
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                productRepository.getProducts(new DoneCallback<List<Product>>() {
                    @Override
                    public void done(List<Product> products) {
                        productRepository.getProductOrder(new DoneCallback<List<String>>() {
                            @Override
                            public void done(final List<String> ids) {
                                ProductActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        productAdapter.loadProducts(ids);
                                        productAdapter.notifyDataSetChanged();

                                        // The listener is registered only after the first load
                                        // finishes, so changes reported before then trigger no
                                        // refresh. It keeps the ids captured from that first load,
                                        // so each refresh reloads the adapter with the same order
                                        // instead of asking the store again.
                                        productRepository.registerListener(getLocalClassName(), productListener = new DoneCallback<List<Product>>() {
                                            @Override
                                            public void done(List<Product> products) {
                                                // The listener may fire off the UI thread, so the
                                                // reload and refresh are posted back to it.
                                                ProductActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        productAdapter.loadProducts(ids);
                                                        productAdapter.notifyDataSetChanged();
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_layout);

        productList = findViewById(R.id.product_list);
        RecyclerView.LayoutManager productLayoutManager = new LinearLayoutManager(getApplicationContext());
        productList.setLayoutManager(productLayoutManager);

        productRepository = ProductDao.getInstance();

        // The adapter starts with an empty list so the RecyclerView can be attached before any
        // data arrives.
        productAdapter = new ProductAdapter(this, new ArrayList<>());

        productList.setAdapter(productAdapter);

        loadProducts();
    }

    @Override
    protected void onDestroy() {
        // Uses the same key and listener object as the registration in loadProducts, so the
        // registration made there goes away with the activity.
        productRepository.unregisterListener(getLocalClassName(), productListener);
        super.onDestroy();

    }
}
