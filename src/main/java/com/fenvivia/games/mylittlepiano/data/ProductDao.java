/*
 * Caches the store's products read from the Firebase "products" node. Each enabled entry is
 * reparsed into its concrete model by product type, and its id is sorted into in-app, subscription
 * and feature id sets. init attaches a live listener that, on every change, clears all caches,
 * reparses every child and pushes a fresh list to the callbacks registered by tag. getProducts and
 * getProduct answer from the cache when they can and otherwise read the server; both need init to
 * have set productsRef first. The subscription set feeds the subscription queries, which check
 * purchases through BillingManager and PurchaseCache.
 */
package com.fenvivia.games.mylittlepiano.data;

import android.util.Log;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.fenvivia.games.mylittlepiano.listeners.DoneCallback;
import com.fenvivia.games.mylittlepiano.core.BillingType;
import com.fenvivia.games.mylittlepiano.dialogs.AppUtils;
import com.fenvivia.games.mylittlepiano.models.Course;
import com.fenvivia.games.mylittlepiano.models.Feature;
import com.fenvivia.games.mylittlepiano.models.Offer;
import com.fenvivia.games.mylittlepiano.models.Product;
import com.fenvivia.games.mylittlepiano.models.Region;
import com.fenvivia.games.mylittlepiano.models.SongProduct;
import com.fenvivia.games.mylittlepiano.models.Subscription;
import com.fenvivia.games.mylittlepiano.models.UserPurchase;
import com.fenvivia.games.mylittlepiano.services.billing.BillingManager;
import com.fenvivia.games.mylittlepiano.services.features.FeatureRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProductDao{
    /**
     * Created when the class loads, so the null check in getInstance always finds an instance.
     */
    private static ProductDao instance = new ProductDao();

    /**
     * Synchronized for single operations across Firebase and caller threads; LinkedHashMap keeps
     * the snapshot's child order in the lists handed out.
     */
    private Map<String, Product> products = Collections.synchronizedMap(new LinkedHashMap<String, Product>());

    /**
     * Filled by parseProduct: the first two by billing type, the last by FEATURE products. clear
     * empties all three.
     */
    private Set<String> inAppProductIds = new LinkedHashSet<>(),
            subscriptionIds = new LinkedHashSet<>(),
            featureIds = new LinkedHashSet<>();

    private Firebase productsRef;

    /**
     * Keyed by tag, so registering again under a tag replaces the earlier callback.
     */
    private Map<String, DoneCallback<List<Product>>> productCallbacks = new LinkedHashMap<>();
    private Set<Subscription> subscriptions = new LinkedHashSet<>();

    /**
     * Key of the SONG-type product that was parsed last; getSongProduct uses that entry as its
     * template.
     */
    private String songKey;

    private ProductDao() {
    }

    /**
     * The lock path runs only if instance is null, which the field initializer rules out once the
     * class has loaded.
     */
    public static ProductDao getInstance() {
        if(instance != null) {
            return instance;
        }
        synchronized (ProductDao.class) {
            if(instance == null){
                instance = new ProductDao();
            }
        }
        return instance;
    }

    private Product parseProduct(DataSnapshot snapshot) {
        // The snapshot is read first as a plain Product to learn its enable flag and type. The
        // switch then rereads the same snapshot as the subclass so its type-specific fields are
        // filled.
        Product product = snapshot.getValue(Product.class);
        if (product == null)
            return null;

        // Disabled products are neither cached nor added to any id set, and the method returns
        // null for them.
        if (product.getEnable()) {
            // A null product type makes this switch throw NullPointerException. parseProducts
            // catches it per child, so one bad entry does not stop the rest.
            switch (product.getProductType()) {
                case OFFER:
                    product = snapshot.getValue(Offer.class);
                    break;
                case SUBSCRIPTION:
                    Subscription subscription = snapshot.getValue(Subscription.class);
                    // The id is set before the subscription joins the set, because
                    // hasActiveSubscription and getDaysLeft look purchases up by it.
                    subscription.setProductId(snapshot.getKey());
                    subscriptions.add(subscription);
                    product = subscription;
                    break;
                case COURSE:
                    product = snapshot.getValue(Course.class);
                    break;
                case FEATURE:
                    Feature feature = snapshot.getValue(Feature.class);
                    // The feature's implementation class is looked up in FeatureRegistry by the
                    // node key.
                    feature.setImplClass(FeatureRegistry.getInstance().
                            getImplClass(snapshot.getKey()));
                    product = feature;
                    featureIds.add(snapshot.getKey());
                    break;

                case SONG:
                    product = snapshot.getValue(SongProduct.class);
                    // Only one key is kept, so a later SONG entry replaces an earlier one.
                    songKey = snapshot.getKey();
                    break;
            }

            // A type string that matches BillingType.SUBS's sku type, ignoring case, goes to
            // subscriptionIds; any other string goes to inAppProductIds.
            switch (toProductType(product.getType())) {
                case INAPP:
                    inAppProductIds.add(snapshot.getKey());
                    break;
                case SUBS:
                    subscriptionIds.add(snapshot.getKey());
                    break;
            }

            // The node key becomes the product id and the cache key, so lookups by id in
            // getProduct match server keys.
            product.setProductId(snapshot.getKey());
            products.put(snapshot.getKey(), product);
        }
        return product.getEnable() ? product : null;
    }

    private void parseProducts(DataSnapshot snapshot) {
        // Each child has its own try block, so a failed parse skips only that product.
        for (DataSnapshot snap : snapshot.getChildren()) {
            try {
                parseProduct(snap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyProductListeners() {
        for (DoneCallback<List<Product>> callback : productCallbacks.values())
            callback.done(new ArrayList(products.values()));
    }

    public void getProducts(final DoneCallback<List<Product>> callback) {

        // A non-empty cache answers at once. Otherwise one read answers; later changes reach the
        // callbacks of registerListener.
        if (products != null && !products.isEmpty())
            callback.done(new ArrayList<>(products.values()));
        else {
            // A one-shot read, so no listener stays attached when the cache was empty.
            productsRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // The caches are cleared before reparsing, so entries left by the live
                    // listener do not mix with this read.
                    clear();
                    parseProducts(dataSnapshot);
                    if (callback != null)
                        callback.done(new ArrayList<>(products.values()));
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {
                    Log.d("Testing", firebaseError.getMessage());
                    // A failed read answers with an empty list rather than null.
                    callback.done(new ArrayList<Product>());
                }
            });
        }
    }

    public void init(String url) {
        Log.d("Testing", "inside init");
        productsRef = new Firebase(url + "/products");
        // keepSynced has the Firebase client keep this node's local copy current, so the one-shot
        // reads above can be answered from it.
        productsRef.keepSynced(true);
        Log.d("Testing", "Adding Product dao listener");
        productsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // As in getProducts, the caches are rebuilt from scratch on every change, then
                // every registered callback is notified.
                clear();
                parseProducts(dataSnapshot);
                notifyProductListeners();
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.d("Testing", firebaseError.getMessage());
            }
        });
    }

    /**
     * Returns the cached product, or loads it once from the server.
     */
    public void getProduct(final String prodId, final DoneCallback<Product> callback) {

        // This stays null when the id is not cached and the server read could not be set up.
        Product cachedProduct = null;

        if (products.containsKey(prodId)) {
            cachedProduct = products.get(prodId);
        } else {
            // A value listener that removes itself on its first event acts as a single read.
            // parseProduct also caches the product, so the next call for the same id is answered
            // from the cache.
            final Firebase ref = productsRef.child(prodId);

            try {
                ValueEventListener valueEventListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        Product product = null;
                        try {
                            product = parseProduct(snapshot);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        callback.done(product);
                        ref.removeEventListener(this);
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {
                        callback.done(null);
                        ref.removeEventListener(this);
                    }
                };
                ref.addValueEventListener(valueEventListener);
                // Returning here keeps the null below from being passed; the answer arrives later
                // through the listener.
                return;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        callback.done(cachedProduct);
    }

    public BillingType toProductType(String productType) {
        // The match ignores case. Any string other than the subscription sku type counts as
        // in-app.
        return productType.equalsIgnoreCase(BillingType.SUBS.getSkuType())
                ? BillingType.SUBS : BillingType.INAPP;
    }

    /**
     * Each product clears its own cached data; the product map itself is kept.
     */
    public void clearCache() {
        for (String key : products.keySet()) {
            Product product = products.get(key);
            if (product != null)
                product.clearCache();
        }
    }

    public void getProductOrder(final DoneCallback<List<String>> callback) {
        // Detects the region, loads that region through RegionDao, then passes on the product
        // order the region holds.
        AppUtils.getInstance().detectRegion(new DoneCallback<RegionDao.RegionEnum>() {
            @Override
            public void done(RegionDao.RegionEnum result) {
                RegionDao.getInstance().loadRegion(result, new DoneCallback<Region>() {
                    @Override
                    public void done(Region result) {
                        callback.done(result.getProductOrder());
                    }
                });
            }
        });
    }

    /**
     * Looks through the owned products for an offer linked to the given product.
     *
     * @param linkedProductId
     * @param callback
     */

    public void getOfferForProduct(final String linkedProductId, final DoneCallback<Product> callback) {
        List<String> ownedProducts = BillingManager.getInstance().getOwnedSkus();
        if (ownedProducts == null || ownedProducts.isEmpty()) {
            callback.done(null);
        } else {
            // The last owned id marks the end of the search.
            final String lastProductId = ownedProducts.get(ownedProducts.size() - 1);
            // One instance serves every getProduct call below, so the available flag spans all
            // owned ids. A null product, or any product after a match, sends null. A matching
            // Offer sends that offer. The last owned id sends null when it does not match.
            DoneCallback<Product> fetchProduct = new DoneCallback<Product>() {
                boolean available = false;

                @Override
                public void done(Product product) {
                    if (product == null || (available)) {
                        callback.done(null);
                        return;
                    }
                    if (product instanceof Offer) {
                        if (((Offer) product).getLinkedProducts().contains(linkedProductId)) {
                            available = true;
                            callback.done(((Offer) product));
                            return;
                        }
                    }
                    if (lastProductId.equalsIgnoreCase(product.getProductId())) {
                        callback.done(null);
                    }
                }
            };

            // Cached ids are answered synchronously in list order; uncached ones arrive whenever
            // their reads finish.
            for (String productId : ownedProducts)
                getProduct(productId, fetchProduct);
        }
    }

    public SongProduct getSongProduct(String songId) {
        // Builds a per-song product from the song id and the SONG template cached under songKey.
        return new SongProduct(songId, (SongProduct) products.get(songKey));
    }

    public void clear() {
        clearCache();
        // clearCache runs before products.clear, so products being dropped still clear their own
        // data.
        products.clear();
        inAppProductIds.clear();
        subscriptionIds.clear();
        featureIds.clear();
        subscriptions.clear();
    }

    /**
     * A null callback is ignored; a repeated tag replaces the earlier callback.
     */
    public void registerListener(String tag, DoneCallback<List<Product>> callback) {
        if (callback != null) {
            productCallbacks.put(tag, callback);
        }
    }

    public void unregisterListener(String tag, DoneCallback<List<Product>> callback) {
        // Only the callback still registered under the tag goes, so a newer screen of the same
        // class keeps its own.
        productCallbacks.remove(tag, callback);
    }

    /**
     * Returns true on the first cached subscription that BillingManager reports as purchased.
     */
    public boolean hasActiveSubscription() {
        for (Subscription subscription : subscriptions) {
            if (BillingManager.getInstance().hasPurchase(subscription.getProductId()))
                return true;
        }
        return false;
    }

    /**
     * Returns -1 when PurchaseCache holds no purchase for the current subscription.
     */
    public int getDaysLeft() {
        String subscriptionProductId = getCurrentSubscription().getProductId();
        UserPurchase userPurchase = PurchaseCache.getInstance().getPurchase(subscriptionProductId);
        if (userPurchase == null)
            return -1;
        return userPurchase.getDaysLeft();
    }

    /**
     * Returns the first subscription, in parse order, that is flagged as current, or null.
     */
    public Subscription getCurrentSubscription() {
        for (Subscription subscription : subscriptions) {
            if (subscription.isCurrentSubscription())
                return subscription;
        }
        return null;
    }

    public String getSongKey() {
        return songKey;
    }
}
