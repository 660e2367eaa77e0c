/*
 * Buys the view_notes product from the store screen through each of the IN region's payment
 * methods and checks the outcome. A coupon works only with a code registered for that product, a
 * Google checkout result that does not verify buys nothing, and a Paytm order left unpaid ends
 * CANCELLED. Each test starts the app, signs in user 2002, opens ProductActivity from the home
 * screen and taps the row at index VIEW_NOTES. The tap shows the product dialog, and its positive
 * button leads to the payment choice made through StoreSupport. StoreSupport.purchaseLog holds one
 * BUY_INFO, CK_START, BUY_START group per attempt, ending in BUY_ERROR or BUY_DONE.
 */
package com.fenvivia.games.mylittlepiano.admin_activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.StandInBillingService;
import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.StandInApp;
import com.fenvivia.games.mylittlepiano.StoreSupport;
import com.fenvivia.games.mylittlepiano.data.PurchaseCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import server.BackendServer;

/** Tapping a store product runs the purchase flow with the region's payment methods (IN: Google, Paytm, Coupon). */
@RunWith(RobolectricTestRunner.class)
public class StorePurchaseTest {
    // The store's rows in the region's product order: premium_monthly, download_song, view_notes, ...
    private static final int VIEW_NOTES = 2;

    @Test
    public void couponBuysTheProductOnlyWithACodeRegisteredForIt() throws Exception {
        // The backend returned by start() registers NOTES-1 as a code for view_notes only.
        BackendServer backend = StandInApp.start();
        backend.registerCode("NOTES-1", "view_notes", 30);
        ProductActivity store = openStore();

        tap(store, VIEW_NOTES);
        AlertDialog listing = StoreSupport.latestDialog();
        assertEquals("View Notes", shadowOf(listing).getTitle().toString());
        assertEquals("Please purchase this feature\n\nSee the notes of every verse", shadowOf(listing).getMessage().toString());
        listing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandInApp.settle();
        StoreSupport.choose("Coupon");
        // An empty code is refused as invalid and still counts as the first attempt in the
        // purchase log.
        StoreSupport.enterCode("");
        assertEquals("Invalid code.", ShadowToast.getTextOfLatestToast());

        // NOTES-2 was never registered, so it is refused and nothing is cached.
        buyWithCoupon(store, "NOTES-2");
        assertEquals("Invalid code.", ShadowToast.getTextOfLatestToast());
        assertFalse(PurchaseCache.getInstance().hasPurchase("view_notes"));

        buyWithCoupon(store, "NOTES-1");
        assertEquals("Purchase successful.", ShadowToast.getTextOfLatestToast());
        assertTrue(PurchaseCache.getInstance().hasPurchase("view_notes"));
        // The log shows three attempts in order: the empty code, NOTES-2 and NOTES-1, with only
        // the last ending in BUY_DONE.
        assertEquals(List.of("BUY_INFO", "CK_START", "BUY_START", "BUY_ERROR",
                "BUY_INFO", "CK_START", "BUY_START", "BUY_ERROR",
                "BUY_INFO", "CK_START", "BUY_START", "BUY_DONE"), StoreSupport.purchaseLog("view_notes"));

        // Once the product is bought, tapping the row only toasts Product Purchased. The latest
        // dialog being the same object shows that no new dialog opened.
        AlertDialog last = StoreSupport.latestDialog();
        tap(store, VIEW_NOTES);
        assertEquals("Product Purchased", ShadowToast.getTextOfLatestToast());
        assertEquals(last, StoreSupport.latestDialog());
    }

    @Test
    public void googleCheckoutWhosePurchaseDoesNotVerifyBuysNothing() throws Exception {
        StandInApp.start();
        // SKU details registered on the billing service give the Google path a priced product to
        // buy.
        StandInBillingService billing = StoreSupport.bindBilling();
        billing.addSkuDetails("inapp", "view_notes", "$2.00", 2000000, null);
        ProductActivity store = openStore();

        tap(store, VIEW_NOTES);
        StoreSupport.latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandInApp.settle();
        StoreSupport.choose("Google");
        // the checkout screen hands back the stand-in's purchase, signed with no valid key
        store.onActivityResult(100, Activity.RESULT_OK, billing.completePurchase());
        StandInApp.settle();

        assertEquals("The payment could not be completed.", ShadowToast.getTextOfLatestToast());
        // The row still shows the product's price, so the product was not marked as purchased.
        assertEquals("$2.00  2.5", price(store, VIEW_NOTES));
        assertEquals(List.of("BUY_INFO", "CK_START", "BUY_START", "BUY_ERROR"), StoreSupport.purchaseLog("view_notes"));
    }

    @Test
    public void paytmPaymentTheUserBacksOutOfCancelsTheOrder() throws Exception {
        BackendServer backend = StandInApp.start();
        StoreSupport.bindBilling().addSkuDetails("inapp", "view_notes", "$2.00", 2000000, null);
        ProductActivity store = openStore();

        tap(store, VIEW_NOTES);
        StoreSupport.latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandInApp.settle();
        StoreSupport.choose("Paytm");
        // Settles until the backend has a CANCELLED order for view_notes; the next check then
        // requires it to be the only order for that product.
        StoreSupport.settleUntil(() -> backend.orderStatuses("view_notes").contains("CANCELLED"));

        assertEquals(List.of("CANCELLED"), backend.orderStatuses("view_notes"));
        assertFalse(PurchaseCache.getInstance().hasPurchase("view_notes"));
        assertEquals(List.of("BUY_INFO", "CK_START", "BUY_START", "BUY_ERROR"), StoreSupport.purchaseLog("view_notes"));
    }

    /** The store, opened from the home screen's Store button by a signed-in user. */
    private static ProductActivity openStore() throws Exception {
        // Sign-in comes after the home screen is created, so the store opens for user 2002.
        MainActivityAdmin home = StoreSupport.home();
        StandInApp.signIn("2002");
        home.findViewById(R.id.tbStore).performClick();
        ProductActivity store = Robolectric.buildActivity(ProductActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        StandInApp.settle();
        return store;
    }

    /**
     * The row index is a child position in the RecyclerView, so it counts only laid-out rows, in
     * display order.
     */
    private static void tap(ProductActivity store, int row) throws InterruptedException {
        ((RecyclerView) store.findViewById(R.id.product_list)).getChildAt(row).performClick();
        StandInApp.settle();
    }

    private static String price(ProductActivity store, int row) {
        RecyclerView list = store.findViewById(R.id.product_list);
        // Reads the featurePrice text of the row at the given child position.
        return ((TextView) list.getChildAt(row).findViewById(R.id.featurePrice)).getText().toString();
    }

    /**
     * Runs the whole coupon path again from the row tap: product dialog, positive button, Coupon,
     * then the code.
     */
    private static void buyWithCoupon(ProductActivity store, String code) throws InterruptedException {
        tap(store, VIEW_NOTES);
        StoreSupport.latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandInApp.settle();
        StoreSupport.choose("Coupon");
        StoreSupport.enterCode(code);
    }
}
