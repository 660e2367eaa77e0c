/*
 * Describes a sellable item loaded through Jackson and answers price and ownership questions about
 * it. Prices come from the BillingManager inventory, queried for this single productId as either
 * an in-app item or a subscription depending on the type string; getPrice formats the store price
 * text, getPriceTypeDouble gives the amount in units, and getDisplayPrice raises it by the
 * increasePriceBy percentage. isAvailable checks purchase or subscription state and caches only
 * positive results in cachedAvailibilityResponse, which subclasses such as Feature share and
 * clearCache empties. Identity is the productId, compared without regard to case.
 */
package com.fenvivia.games.mylittlepiano.models;

import android.os.AsyncTask;
import android.view.View;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fenvivia.games.mylittlepiano.listeners.DoneCallback;
import com.fenvivia.games.mylittlepiano.core.ItemType;
import com.fenvivia.games.mylittlepiano.core.PurchaseResult;
import com.fenvivia.games.mylittlepiano.data.ProductDao;
import com.fenvivia.games.mylittlepiano.dialogs.AppUtils;
import com.fenvivia.games.mylittlepiano.helpers.billing.SkuDetails;
import com.fenvivia.games.mylittlepiano.services.billing.BillingManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Product {

    protected String imgUrl;
    protected String productId;
    protected String description;
    /**
     * Kept as text and turned into a Boolean by getEnable.
     */
    protected String enable;
    protected String productType;
    protected String title;
    protected String type;
    protected long priceMicros;
    protected String videoUrl;
    protected String price;
    /**
     * A percentage as text, read by getDisplayPrice; "25" means 25 percent.
     */
    protected String increasePriceBy;
    protected String longDescription;
    protected String bannerUrl;
    protected View.OnClickListener onClickListener;

    /**
     * Holds the last positive isAvailable answer; null means the next call queries purchase and
     * subscription state again.
     */
    protected Response cachedAvailibilityResponse;

    /**
     * -1 switches the version check in needsUpdate off; only values above zero take effect.
     */
    protected int minVersionCode = -1;

    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public String getIncreasePriceBy() {
        return increasePriceBy;
    }

    public void setIncreasePriceBy(String increasePriceBy) {
        this.increasePriceBy = increasePriceBy;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getPrice() {
        String price = null;

        try {
            // The one-item list goes in as the first queryInventory argument for in-app items and
            // as the second for subscriptions, with null in the other slot.
            List<String> list = new ArrayList<>();

            if (getType().equalsIgnoreCase("inapp")) {

                list.add(productId);

                SkuDetails skuDetail = BillingManager.getInstance().queryInventory(list, null).getSkuDetails(productId);
                if (skuDetail != null) {
                    price = skuDetail.getPrice();
                }

            } else if (getType().equalsIgnoreCase("subs")) {

                list.add(productId);

                SkuDetails skuDetail = BillingManager.getInstance().queryInventory(null, list).getSkuDetails(productId);
                if (skuDetail != null) {
                    price = skuDetail.getPrice();
                    // Appends the billing period in words, so "P1M" adds "/Month" after the price;
                    // any other period code leaves the price bare.
                    switch (skuDetail.getSubscriptionPeriod()) {
                        case "P1Y":
                            price = price + "/" + "Year";
                            break;
                        case "P6M":
                            price = price + "/" + "Half Year";
                            break;
                        case "P3M":
                            price = price + "/" + "3 Months";
                            break;
                        case "P1M":
                            price = price + "/" + "Month";
                            break;
                        case "P1W":
                            price = price + "/" + "Week";
                            break;
                    }
                }
            }

        } catch (Exception e) {
        }
        // Null when the type is neither inapp nor subs, no SkuDetails come back, or an exception
        // was swallowed above, including one from a null type.
        return price;
    }
    public void setPrice(String price) {
        this.price = price;
    }

    public void setPriceMicros(long priceMicros) {
        this.priceMicros = priceMicros;
    }

    /**
     * Returns the raised price as text, or an empty string when the markup is zero or negative or
     * anything throws, such as a null or non-numeric increasePriceBy. For a base of 2.0 and "25":
     * increase is 0.25, add is 2.0 times 1.25 = 2.5, and the result is "2.5".
     */
    public String getDisplayPrice() {
        double add = 0.;
        double d;
        String price = "";
        try {
            d = getPriceTypeDouble();
            double increase = Double.parseDouble(increasePriceBy);
            increase = increase / 100;// in percentage
            if (increase > 0) {

                add = d * (increase + 1);
                price = String.valueOf(add);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return price;
    }

    /**
     * Converts the store price in micros to units, so 1990000 becomes 1.99; returns -1 when no
     * SkuDetails come back or the type matches neither inapp nor subs. Unlike getPrice it lets
     * exceptions through to the caller.
     */
    public double getPriceTypeDouble() {

        SkuDetails skuDetails;
        List<String> list = new ArrayList<>();

        if (getType().equalsIgnoreCase("inapp")) {

            list.add(productId);
            skuDetails = BillingManager.getInstance().queryInventory(list, null).getSkuDetails(productId);

            if (skuDetails != null) {
                return skuDetails.getPriceAmountMicros() / 1000000.0;
            }

        } else if (getType().equalsIgnoreCase("subs")) {
            list.add(productId);
            skuDetails = BillingManager.getInstance().queryInventory(null, list).getSkuDetails(productId);

            if (skuDetails != null) {
                return skuDetails.getPriceAmountMicros() / 1000000.0;

            }
        }

        return -1;
    }

    public void getPriceAsync(final DoneCallback<String> listener) {
        // Runs getPrice on the shared AsyncTask background executor, so the listener is called on
        // that worker thread rather than on the caller's thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                listener.done(getPrice());
            }
        });
    }


    /**
     * Matches the productType text case-insensitively against each ItemType's toString; a null
     * field yields DEFAULT, while an unrecognized value yields null.
     */
    public ItemType getProductType() {
        if (productType != null) {
            if (productType.equalsIgnoreCase(ItemType.OFFER.toString())) {
                return ItemType.OFFER;
            } else if (productType.equalsIgnoreCase(ItemType.FEATURE.toString())) {
                return ItemType.FEATURE;
            } else if (productType.equalsIgnoreCase(ItemType.COURSE.toString())) {
                return ItemType.COURSE;
            } else if (productType.equalsIgnoreCase(ItemType.SUBSCRIPTION.toString())) {
                return ItemType.SUBSCRIPTION;
            } else if (productType.equalsIgnoreCase(ItemType.SONG.toString())) {
                return ItemType.SONG;
            }

            return null;
        } else {
            return ItemType.DEFAULT;
        }

    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    /**
     * Boolean.parseBoolean accepts only "true" in any case, so "TRUE" gives true while "yes", null
     * or an empty string give false.
     */
    public Boolean getEnable() {
        Boolean isEnable = false;
        try {
            if (enable != null && !"".equalsIgnoreCase(enable)) {
                isEnable = Boolean.parseBoolean(enable);
            } else
                isEnable = false;
        } catch (Exception e) {
            isEnable = false;
        }
        return isEnable;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public void setLongDescription(String longDescription) {
        this.longDescription = longDescription;
    }

    public void isAvailable(final DoneCallback<Response> listener) {
        if (cachedAvailibilityResponse == null) {
            Response response = new Response();
            response.setSuccess(false);
            response.setMessage("Please purchase this feature");

            // Subscription products count as owned whenever an active subscription exists; every
            // other type needs a purchase of this exact productId.
            if (getProductType().equals(ItemType.SUBSCRIPTION)) {

                if (ProductDao.getInstance().hasActiveSubscription()) {
                    response.setSuccess(true);
                    response.setMessage("Purchased");
                    response.setAvailableResponse(PurchaseResult.PRODUCT_PURCHASED);
                    listener.done(response);
                    cachedAvailibilityResponse = response;

                    return;
                }
            } else {

                if (BillingManager.getInstance().hasPurchase(productId)) {
                    response.setSuccess(true);
                    response.setMessage("Purchased");
                    response.setAvailableResponse(PurchaseResult.PRODUCT_PURCHASED);
                    listener.done(response);
                    cachedAvailibilityResponse = response;
                    return;
                }
            }

            // Negative answers carry an empty message and NOT_AVAILABLE and are not cached, so
            // each call re-checks until a purchase shows up.
            response.setSuccess(false);
            response.setMessage("");
            response.setAvailableResponse(PurchaseResult.NOT_AVAILABLE);
            listener.done(response);

        } else {
            listener.done(cachedAvailibilityResponse);
        }

    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Makes the next isAvailable call, here or in Feature, query state again instead of returning
     * the cached Response.
     */
    public void clearCache() {
        cachedAvailibilityResponse = null;
    }

    /**
     * productId must be non-null for hashCode and equals. Both ignore its case.
     */
    @Override
    public int hashCode() {
        return productId.toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public boolean equals(Object obj) {

        // Uses instanceof, so any Product subclass with the same id matches: a Feature with id
        // "piano_pack" equals a Course with id "PIANO_PACK".
        if (obj != null && obj instanceof Product) {
            Product p = (Product) obj;
            return productId.equalsIgnoreCase(p.getProductId());
        }

        return false;
    }

    //check if product needs updated app version
    public boolean needsUpdate() {
        // With minVersionCode 42 and an app version code of 40 this returns true; at 42 or above,
        // or with the default -1, it returns false.
        return minVersionCode > 0 && (minVersionCode > AppUtils.getInstance().getVersionCode());
    }

    public int getMinVersionCode() {
        return minVersionCode;
    }

    public void setMinVersionCode(int minVersionCode) {
        this.minVersionCode = minVersionCode;
    }
}
