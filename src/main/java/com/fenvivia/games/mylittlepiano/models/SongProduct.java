/*
 * A Product for songs whose price text and amount come live from the billing inventory instead of
 * stored fields. Both price methods look up the song SKU returned by ProductDao, not this
 * product's id. They query BillingManager for in-app or subscription details depending on the
 * product type. Availability asks BillingManager whether productId has been purchased and answers
 * through a callback, caching only a purchased answer.
 */
package com.fenvivia.games.mylittlepiano.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fenvivia.games.mylittlepiano.core.PurchaseResult;
import com.fenvivia.games.mylittlepiano.data.ProductDao;
import com.fenvivia.games.mylittlepiano.listeners.DoneCallback;
import com.fenvivia.games.mylittlepiano.helpers.billing.SkuDetails;
import com.fenvivia.games.mylittlepiano.services.billing.BillingManager;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SongProduct extends Product {

    public SongProduct() {

    }

    /**
     * Copies the listing fields of another product under a new product id. The enable flag and the
     * product type are passed through their string forms.
     */
    public SongProduct(String productId, SongProduct product) {

        setProductId(productId);

        setTitle(product.getTitle());
        setType(product.getType());
        setProductType(product.getProductType().toString());
        setBannerUrl(product.getBannerUrl());
        setDescription(product.getDescription());
        setEnable(String.valueOf(product.getEnable()));
        setImgUrl(product.getImgUrl());
        setIncreasePriceBy(product.getIncreasePriceBy());
        setLongDescription(product.getLongDescription());
        setMinVersionCode(product.getMinVersionCode());
        setPrice(product.getPrice());
    }

    /**
     * Returns the formatted price from the SKU details, adding a period suffix for subscriptions;
     * a P1M subscription gives the price followed by "/Month". Any other period code leaves the
     * price without a suffix. The result is null for types other than inapp and subs, when no
     * details come back, or when any step throws, since exceptions are swallowed.
     */
    @Override
    public String getPrice() {

        String sku = ProductDao.getInstance().getSongKey();
        List<String> skuList;

        String price = null;

        try{

            String productType = getType();
            skuList =  new ArrayList<>();

            // In-app SKUs go in the first query list and subscription SKUs in the second.
            if (productType.equalsIgnoreCase("inapp")){

                skuList.add(sku);

                SkuDetails details = BillingManager.getInstance().queryInventory(skuList,null).getSkuDetails(sku);
                if (details != null){

                    price = details.getPrice();
                }

            } else if (productType.equalsIgnoreCase("subs")){

                skuList = new ArrayList<>();
                skuList.add(sku);

                SkuDetails details = BillingManager.getInstance().queryInventory(null, skuList).getSkuDetails(sku);

                if (details != null){

                    price = details.getPrice();

                    // Subscription periods arrive as ISO 8601 durations.
                    switch(details.getSubscriptionPeriod()){

                        case "P1Y": price += "/Year";break;
                        case "P6M": price += "/Half Year";break;
                        case "P3M": price += "/3 Months";break;
                        case "P1M": price += "/Month";break;
                        case "P1W": price += "/Week";break;
                    }
                }
            }

        }catch(Exception e){}

        return price;
    }

    /**
     * Returns the price in currency units by dividing the micros amount by one million, so 1990000
     * micros gives 1.99. It returns -1 when the type is neither inapp nor subs or when no details
     * come back. Unlike getPrice, exceptions from the billing query are not caught here.
     */
    @Override
    public double getPriceTypeDouble() {

        String sku = ProductDao.getInstance().getSongKey();
        List<String> skuList;

        String productType = getType();

        skuList =  new ArrayList<>();

        if (productType.equalsIgnoreCase("inapp")){

            skuList.add(sku);

            SkuDetails details = BillingManager.getInstance().queryInventory(skuList,null).getSkuDetails(sku);

            if (details != null){

                return (details.getPriceAmountMicros()/ 1000000.0) ;

            }else{

                return -1;
            }

        } else if (productType.equalsIgnoreCase("subs")){

            skuList.add(sku);

            SkuDetails details = BillingManager.getInstance().queryInventory(null, skuList).getSkuDetails(sku);

            if (details != null){

                return (details.getPriceAmountMicros()/ 1000000.0) ;

            }else{

                return -1;
            }

        }else{

            return -1;
        }
    }

    /**
     * Calls the callback synchronously with either a purchased response or a not-available
     * response. Only the purchased response is cached, so a not-available result is checked again
     * on every call and a later purchase is picked up. Once a response is cached, BillingManager
     * is no longer asked.
     */
    @Override
    public void isAvailable(DoneCallback<Response> responseDoneCallback) {

        if (cachedAvailibilityResponse==null) {

            Response response = new Response();

            if (BillingManager.getInstance().hasPurchase(productId)) {

                response.setSuccess(true);
                response.setMessage("Purchased");
                response.setAvailableResponse(PurchaseResult.PRODUCT_PURCHASED);
                responseDoneCallback.done(response);
                cachedAvailibilityResponse = response;

            } else {

                response.setSuccess(false);
                response.setSuccess(false);
                response.setMessage("Please unlock this song to continue learning");
                response.setAvailableResponse(PurchaseResult.NOT_AVAILABLE);

                responseDoneCallback.done(response);
            }

        } else{

            responseDoneCallback.done(cachedAvailibilityResponse);
        }
    }

}
