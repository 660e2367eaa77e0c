/*
 * Tests how ProductDao turns the records under the products path into typed products and answers
 * lookups through callbacks. Each test writes its records before StoreSupport.home(), so the
 * records are already there when the home screen loads products. The get helper settles before it
 * takes the first value passed to its callback. The tests cover the class chosen by productType,
 * leaving out records whose enable is "false", feature implementation classes, the song key, the
 * current subscription, and offer lookup when the store reports an item as owned.
 */
package com.fenvivia.games.mylittlepiano.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.fenvivia.games.mylittlepiano.StandInApp;
import com.fenvivia.games.mylittlepiano.StoreSupport;
import com.fenvivia.games.mylittlepiano.models.Course;
import com.fenvivia.games.mylittlepiano.models.Feature;
import com.fenvivia.games.mylittlepiano.models.Offer;
import com.fenvivia.games.mylittlepiano.models.Product;
import com.fenvivia.games.mylittlepiano.models.SongProduct;
import com.fenvivia.games.mylittlepiano.models.Subscription;
import com.firebase.client.Firebase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProductDaoTest {

    @Before
    public void setUp() throws Exception {
        StandInApp.start();
    }

    @Test
    public void productsAreReadAsTheirTypesClassAndDisabledOnesAreLeftOut() throws Exception {
        // enable is written as the string "true", and the linkedProducts list is kept in order on
        // the Offer.
        write("bundle", Map.of("productType", "OFFER", "type", "inapp", "enable", "true",
                "linkedProducts", List.of("view_notes", "download_song")));
        write("course", Map.of("productType", "COURSE", "type", "inapp", "enable", "true"));
        // A record with no productType is read as a plain Product.
        write("songbook", Map.of("type", "inapp", "enable", "true"));
        // With enable "false", getProduct still calls back, but with null.
        write("metronome", Map.of("productType", "FEATURE", "type", "inapp", "enable", "false"));
        StoreSupport.home();

        assertEquals(List.of("view_notes", "download_song"), ((Offer) get("bundle")).getLinkedProducts());
        assertEquals(Course.class, get("course").getClass());
        assertEquals(Product.class, get("songbook").getClass());
        assertNull(get("metronome"));
        // download_song, full_sized_keyboard, fur_elise and premium_monthly are not written here,
        // so they come from the data present after start. Only some features carry an
        // implementation class.
        assertNotNull(((Feature) get("download_song")).getImplClass());
        assertNull(((Feature) get("full_sized_keyboard")).getImplClass());
        assertEquals(SongProduct.class, get("fur_elise").getClass());
        assertEquals("fur_elise", ProductDao.getInstance().getSongKey());
        assertEquals(Subscription.class, get("premium_monthly").getClass());
        assertEquals("premium_monthly", ProductDao.getInstance().getCurrentSubscription().getProductId());
    }

    @Test
    public void anOfferOwnedAtTheStoreWithoutAVerifiedPurchaseCoversNothing() throws Exception {
        // The store reports the bundle as owned before the products load, but no purchase of it is
        // recorded anywhere else.
        StoreSupport.bindBilling().addOwned("inapp", "bundle");
        write("bundle", Map.of("productType", "OFFER", "type", "inapp", "enable", "true",
                "linkedProducts", List.of("view_notes")));
        StoreSupport.home();

        List<Product> offers = new ArrayList<>();
        // Exactly one callback arrives and it carries null, so a bundle owned only at the store
        // covers none of its linked products.
        ProductDao.getInstance().getOfferForProduct("view_notes", offers::add);
        StandInApp.settle();
        assertEquals(1, offers.size());
        assertNull(offers.get(0));
    }

    private static void write(String id, Map<String, Object> product) {
        new Firebase(StoreSupport.PRODUCTS + id).setValue(product);
    }

    /**
     * found.get(0) throws IndexOutOfBoundsException if the callback has not run by the time settle
     * returns.
     */
    private static Product get(String id) throws InterruptedException {
        List<Product> found = new ArrayList<>();
        ProductDao.getInstance().getProduct(id, found::add);
        StandInApp.settle();
        return found.get(0);
    }
}
