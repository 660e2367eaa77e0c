/*
 * Decides whether a purchasable feature may be used and reports that through a DoneCallback
 * carrying a Response. The checks run in order: app version, a direct purchase of this product id,
 * an active subscription, and finally an offer that includes the product, looked up through a
 * ProductDao callback. Positive answers are kept in the cachedAvailibilityResponse inherited from
 * Product and returned on later calls until clearCache runs; negative ones are rebuilt on each
 * call.
 */
package com.fenvivia.games.mylittlepiano.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fenvivia.games.mylittlepiano.listeners.DoneCallback;
import com.fenvivia.games.mylittlepiano.core.PurchaseResult;
import com.fenvivia.games.mylittlepiano.data.ProductDao;
import com.fenvivia.games.mylittlepiano.services.billing.BillingManager;
import com.fenvivia.games.mylittlepiano.services.features.FeatureImplementation;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Feature extends Product {

    /**
     * The FeatureImplementation tied to this feature; it is only stored and returned here.
     */
    private FeatureImplementation implClass;

    public FeatureImplementation getImplClass() {
        return implClass;
    }

    @Override
    public void isAvailable(final DoneCallback<Response> listener) {
        if (cachedAvailibilityResponse == null) {
            final Response response = new Response();
            response.setSuccess(false);
            response.setMessage("Please purchase this feature.");

            //check version code
            if (needsUpdate()) {
                // Not cached, so once the app is updated the next call checks again; the message
                // keeps the default purchase prompt set above.
                response.setAvailableResponse(PurchaseResult.UPDATE_ISSUE);
                response.setSuccess(false);
                listener.done(response);
                return;
            }

            //check if purchased
            if (BillingManager.getInstance().hasPurchase(productId)) {
                response.setSuccess(true);
                response.setMessage("Product Purchased");
                response.setAvailableResponse(PurchaseResult.PRODUCT_PURCHASED);
                listener.done(response);

                cachedAvailibilityResponse = response;
                return;
            } else if (ProductDao.getInstance().hasActiveSubscription()) {
                response.setSuccess(true);
                response.setMessage("This feature is already part of your Premium Subscription");
                response.setAvailableResponse(PurchaseResult.SUBSCRIPTION_PURCHASED);
                listener.done(response);

                cachedAvailibilityResponse = response;
                return;
            } else {
                // The response is final so this callback can fill and hand on the same object; on
                // this path the listener fires only when ProductDao calls back.
                ProductDao.getInstance().getOfferForProduct(productId, new DoneCallback<Product>() {
                    @Override
                    public void done(Product offer) {
                        if (offer == null) {
                            response.setMessage("Please purchase this feature");
                            response.setSuccess(false);
                            response.setAvailableResponse(PurchaseResult.NOT_AVAILABLE);
                        } else {
                            response.setSuccess(true);
                            response.setMessage("This feature is already part of " + offer.getTitle());
                            response.setAvailableResponse(PurchaseResult.OFFER_PURCHASED);

                            // Only an offer hit is cached; a null offer leaves the cache empty so
                            // a later call looks again.
                            cachedAvailibilityResponse = response;
                        }

                        listener.done(response);
                    }
                });
            }
        } else {
            listener.done(cachedAvailibilityResponse);
        }
    }

    public void setImplClass(FeatureImplementation implClass) {
        this.implClass = implClass;
    }
}
