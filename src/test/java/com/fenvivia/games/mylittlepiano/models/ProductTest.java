/*
 * Tests Product's price strings built from the SKU details the billing service reports, and the
 * order of a Feature's availability checks. Each test binds billing in setUp, and adds its SKU
 * details before StoreSupport.home() loads them. The last test fills PurchaseCache by hand and
 * reads the answer from a callback that isAvailable must call before it returns.
 */
package com.fenvivia.games.mylittlepiano.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.vending.billing.StandInBillingService;
import com.fenvivia.games.mylittlepiano.StandInApp;
import com.fenvivia.games.mylittlepiano.StoreSupport;
import com.fenvivia.games.mylittlepiano.core.PurchaseResult;
import com.fenvivia.games.mylittlepiano.data.PurchaseCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Prices from the billing stand-in's SKU details, and the order of a feature's availability checks. */
@RunWith(RobolectricTestRunner.class)
public class ProductTest {
    private StandInBillingService billing;

    @Before
    public void setUp() throws Exception {
        StandInApp.start();
        billing = StoreSupport.bindBilling();
    }

    @Test
    public void aZeroPercentRaisesNoDisplayPrice() throws Exception {
        // The arguments are type, SKU, price text, amount in micros (4000000 is 4.00) and
        // subscription period, here none.
        billing.addSkuDetails("inapp", "songbook", "$4.00", 4000000, null);
        StoreSupport.home();

        // An increasePriceBy of "0" gives an empty display price, not the plain price.
        assertEquals("", product("songbook", "inapp", "0").getDisplayPrice());
    }

    @Test
    public void subscriptionPricesNameTheirPeriod() throws Exception {
        // The ISO 8601 periods P1Y, P6M, P3M, P1M and P1W each add a suffix; P2W is not among them
        // and adds none.
        String[][] periods = {{"P1Y", "/Year"}, {"P6M", "/Half Year"}, {"P3M", "/3 Months"}, {"P1M", "/Month"},
                {"P1W", "/Week"}, {"P2W", ""}};
        for (String[] period : periods) {
            billing.addSkuDetails("subs", "premium_" + period[0], "$3.00", 3000000, period[0]);
        }
        billing.addSkuDetails("inapp", "songbook", "$3.00", 3000000, null);
        StoreSupport.home();

        for (String[] period : periods) {
            // The lookup type "SUBS" still finds the details added as "subs", so the type is
            // matched regardless of case.
            assertEquals("$3.00" + period[1], product("premium_" + period[0], "SUBS", null).getPrice());
        }
        assertEquals("$3.00", product("songbook", "inapp", null).getPrice());
        // No details were added for type "gift", so the price is null.
        assertNull(product("songbook", "gift", null).getPrice());
    }

    @Test
    public void featureAvailabilityChecksUpdateThenPurchaseThenSubscriptionThenOffers() throws Exception {
        StoreSupport.home();
        PurchaseCache.getInstance().putPurchase("metronome", new UserPurchase());
        PurchaseCache.getInstance().putPurchase("premium_monthly", new UserPurchase());

        // The version check comes first: with minVersionCode 160 the answer is UPDATE_ISSUE, even
        // though metronome is purchased. With 159 the purchase is reported, so the running build
        // falls between those two values.
        assertEquals(PurchaseResult.UPDATE_ISSUE, availability(feature("metronome", 160)).getAvailableResponse());
        assertEquals(PurchaseResult.PRODUCT_PURCHASED, availability(feature("metronome", 159)).getAvailableResponse());
        // tempo has no purchase, but premium_monthly is held, so the subscription check answers. A
        // minVersionCode of -1 sets no version requirement.
        assertEquals(PurchaseResult.SUBSCRIPTION_PURCHASED, availability(feature("tempo", -1)).getAvailableResponse());
        // With the cache empty, the answer is NOT_AVAILABLE and carries a message.
        PurchaseCache.getInstance().clear();
        Response none = availability(feature("metronome", -1));
        assertEquals(PurchaseResult.NOT_AVAILABLE, none.getAvailableResponse());
        assertEquals("Please purchase this feature", none.getMessage());
    }

    private static Product product(String id, String type, String increasePriceBy) {
        Product product = new Product();
        product.setProductId(id);
        product.setType(type);
        product.setIncreasePriceBy(increasePriceBy);
        return product;
    }

    private static Feature feature(String id, int minVersionCode) {
        Feature feature = new Feature();
        feature.setProductId(id);
        feature.setType("inapp");
        feature.setMinVersionCode(minVersionCode);
        return feature;
    }

    /**
     * The one-element array lets the lambda store the answer. If isAvailable called back later,
     * this would return null.
     */
    private static Response availability(Product product) {
        final Response[] answer = new Response[1];
        product.isAvailable(response -> answer[0] = response);
        return answer[0];
    }
}
