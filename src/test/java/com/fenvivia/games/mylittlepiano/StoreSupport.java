package com.fenvivia.games.mylittlepiano;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.widget.EditText;

import com.android.vending.billing.StandInBillingService;
import com.fenvivia.games.mylittlepiano.admin_activities.MainActivityAdmin;
import com.fenvivia.games.mylittlepiano.dialogs.AppUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** What the store, purchase and unlock tests share: the billing stand-in, dialogs, the purchase log. */
public final class StoreSupport {
    public static final String PRODUCTS = StandInData.SONGS_DB + "4/products/";

    private StoreSupport() {
    }

    /** The billing stand-in, bound as Google Play's billing service for every later bind. */
    public static StandInBillingService bindBilling() {
        StandInBillingService billing = new StandInBillingService(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
        return billing;
    }

    /** The home screen, once the app has initialized (billing included). */
    public static MainActivityAdmin home() throws InterruptedException {
        MainActivityAdmin home = Robolectric.buildActivity(MainActivityAdmin.class).setup().get();
        StandInApp.settle();
        return home;
    }

    public static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Picks a payment method in the payment method list, then lets the flow work. */
    public static void choose(String label) throws InterruptedException {
        AlertDialog methods = latestDialog();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < methods.getListView().getAdapter().getCount(); i++) {
            labels.add(String.valueOf(methods.getListView().getAdapter().getItem(i)));
        }
        shadowOf(methods).clickOnItem(labels.indexOf(label));
        StandInApp.settle();
    }

    /** Types the code into the coupon dialog, confirms it and waits for the redeem call's answer. */
    public static void enterCode(String code) throws InterruptedException {
        AlertDialog dialog = latestDialog();
        EditText field = (EditText) shadowOf(dialog).getView();
        field.setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final Dialog progress = ShadowDialog.getLatestDialog();
        settleUntil(() -> !progress.isShowing());
    }

    /** Settles until done holds (calls to the backend take their time), for at most ten seconds. */
    public static void settleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++) {
            StandInApp.settle();
        }
        StandInApp.settle();
    }

    /** The actions logged today under purchase-<date> for the product, in order. */
    @SuppressWarnings("unchecked")
    public static List<String> purchaseLog(String productId) throws InterruptedException {
        Object log = StandInData.valueAt(StandInData.STATS_DB + "purchase-" + AppUtils.getInstance().getCompactDate());
        List<String> actions = new ArrayList<>();
        if (log != null) {
            for (Object entry : ((Map<String, Object>) log).values()) {
                if (productId.equals(((Map<String, Object>) entry).get("productId"))) {
                    actions.add((String) ((Map<String, Object>) entry).get("action"));
                }
            }
        }
        return actions;
    }
}
