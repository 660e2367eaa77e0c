package com.fenvivia.games.mylittlepiano.admin_activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProductActivityTest {

    @Before
    public void setUp() throws Exception {
        StandInApp.start();
    }

    @Test
    public void storeListsTheRegionsEnabledProductsWithPricesAndPurchases() throws Exception {
        // Prices are given in micros: 2000000 is $2.00 and 990000 is $0.99.
        StandInBillingService billing = StoreSupport.bindBilling();
        billing.addSkuDetails("inapp", "view_notes", "$2.00", 2000000, null);
        billing.addSkuDetails("inapp", "full_sized_keyboard", "$0.99", 990000, null);
        // owned at the store, but its signature does not verify against the app's key
        billing.addOwned("inapp", "full_sized_keyboard");
        // Products in the cache show "Purchased" in place of a price; full_sized_keyboard is not
        // in it and keeps its $0.99.
        PurchaseCache.getInstance().putPurchase("premium_monthly", new UserPurchase());
        PurchaseCache.getInstance().putPurchase("download_song", new UserPurchase());
        // Only download_song gets a video, which is why only its row shows the preview.
        new Firebase(StoreSupport.PRODUCTS + "download_song/videoUrl").setValue("https://www.youtube.com/watch?v=dl01");

        MainActivityAdmin home = StoreSupport.home();
        // The store button starts ProductActivity, and that activity is built from the intent the
        // home screen's shadow recorded.
        home.findViewById(R.id.tbStore).performClick();
        ProductActivity store = Robolectric.buildActivity(ProductActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // Lets the database listeners and the billing answers reach the list before it is read.
        StandInApp.settle();

        RecyclerView list = store.findViewById(R.id.product_list);
        // Three texts per row: title, description, then the price or "Purchased".
        assertEquals(List.of(
                "Premium", "Every song and feature, billed monthly", "Purchased",
                "Download Songs", "Keep songs in your downloads", "Purchased",
                "View Notes", "See the notes of every verse", "$2.00  2.5",
                "Full Sized Keyboard", "Play on all seven octaves", "$0.99"), StandInApp.texts(list));
        // Row 2 is View Notes, the only row with a strikethrough in its price.
        Spanned price = (Spanned) ((TextView) list.getChildAt(2).findViewById(R.id.featurePrice)).getText();
        StrikethroughSpan strike = price.getSpans(0, price.length(), StrikethroughSpan.class)[0];
        assertEquals("2.5", price.subSequence(price.getSpanStart(strike), price.getSpanEnd(strike)).toString());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.featurePreview).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.featurePreview).getVisibility());

        // The flag is stored as the string "false", and after the settle the View Notes row is
        // gone from the list.
        new Firebase(StoreSupport.PRODUCTS + "view_notes/enable").setValue("false");
        StandInApp.settle();
        assertEquals(List.of("Premium", "Download Songs", "Full Sized Keyboard"), titles(list));

        // a row rebound to a product without a video opens none
        new Firebase(StoreSupport.PRODUCTS + "download_song/videoUrl").setValue(null);
        StandInApp.settle();
        // Drains the intents started earlier, so the assertNull below sees only what the tap
        // starts.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // what the home screen started before
        }
        // With View Notes removed, row 1 is Download Songs, whose video URL was just cleared.
        list.getChildAt(1).findViewById(R.id.featImageLayout).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /**
     * Reads only the rows the RecyclerView has attached as children.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.featuretitle)).getText().toString());
        }
        return titles;
    }
}
