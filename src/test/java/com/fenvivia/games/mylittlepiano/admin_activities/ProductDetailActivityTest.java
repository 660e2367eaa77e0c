/*
 * Tests the product detail screen, opened directly with a productId extra after the home screen
 * has been set up. The first test checks an unpurchased product: its title, description, price and
 * Buy text. It then checks that a purchased product hides the buy button and leaves the price
 * empty. The second test opens an id with no product and checks that the buy button stays
 * invisible after an unrelated product changes in the database.
 */
package com.fenvivia.games.mylittlepiano.admin_activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.StandInApp;
import com.fenvivia.games.mylittlepiano.StoreSupport;
import com.fenvivia.games.mylittlepiano.data.PurchaseCache;
import com.fenvivia.games.mylittlepiano.models.UserPurchase;
import com.firebase.client.Firebase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailActivityTest {

    @Before
    public void setUp() throws Exception {
        StandInApp.start();
    }

    @Test
    public void detailShowsTheProductAndOffersItOnlyWhileNotPurchased() throws Exception {
        // view_notes stays unpurchased, while download_song is put into the purchase cache.
        StandInBillingService billing = StoreSupport.bindBilling();
        billing.addSkuDetails("inapp", "view_notes", "$2.00", 2000000, null);
        billing.addSkuDetails("inapp", "download_song", "$1.00", 1000000, null);
        PurchaseCache.getInstance().putPurchase("download_song", new UserPurchase());
        // Sets up the home screen before any detail screen is opened.
        StoreSupport.home();

        ProductDetailActivity notes = open("view_notes");
        // Only the first four texts on the screen are compared: title, description, price and the
        // button label.
        assertEquals(List.of("View Notes", "See the notes of every verse", "$2.00  2.5", "Buy"),
                StandInApp.texts(notes.findViewById(android.R.id.content)).subList(0, 4));

        ProductDetailActivity download = open("download_song");
        // Being in the purchase cache is enough to hide the button and leave the price blank, even
        // though download_song has SKU details.
        assertEquals(View.INVISIBLE, download.findViewById(R.id.buyproduct).getVisibility());
        assertEquals("", ((TextView) download.findViewById(R.id.buyPrice)).getText().toString());
    }

    @Test
    public void anUnknownProductKeepsTheLayoutThroughStoreChanges() throws Exception {
        StoreSupport.home();
        ProductDetailActivity unknown = open("no_such_product");
        // Advances the main looper clock by 100 ms before the database changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A change to another product reaches the store listeners, and the screen for the unknown
        // id must still keep its button invisible.
        new Firebase(StoreSupport.PRODUCTS + "view_notes/title").setValue("Notes");
        StandInApp.settle();
        assertEquals(View.INVISIBLE, unknown.findViewById(R.id.buyproduct).getVisibility());
    }

    private static ProductDetailActivity open(String productId) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class)
                .putExtra("productId", productId);
        ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
        StandInApp.settle();
        return detail;
    }
}
