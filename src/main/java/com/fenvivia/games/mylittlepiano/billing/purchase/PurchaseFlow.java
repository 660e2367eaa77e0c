/*
 * Moves a product from an availability Response to a paid or redeemed purchase. startPurchase
 * chooses between reporting success, showListing and showPaymentMethods; purchase first runs the
 * product's availability check, and showResult passes straight through. The listing's Buy button
 * leads to the method list, whose choice goes to pay; pay hands off to Google billing, Paytm or
 * the code dialog, and all three end in finish. Each dialog's Cancel button and a back press both
 * reach that dialog's cancel listener, which reports false. The class holds no state besides its
 * instance, so concurrent flows share nothing here.
 */
package com.fenvivia.games.mylittlepiano.billing.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.core.PaymentMethod;
import com.fenvivia.games.mylittlepiano.core.ScreenTag;
import com.fenvivia.games.mylittlepiano.data.ProductDao;
import com.fenvivia.games.mylittlepiano.data.RegionDao;
import com.fenvivia.games.mylittlepiano.data.StatisticsRepository;
import com.fenvivia.games.mylittlepiano.dialogs.AppUtils;
import com.fenvivia.games.mylittlepiano.listeners.DoneCallback;
import com.fenvivia.games.mylittlepiano.models.Feature;
import com.fenvivia.games.mylittlepiano.models.Product;
import com.fenvivia.games.mylittlepiano.models.PurchaseStats;
import com.fenvivia.games.mylittlepiano.models.Response;
import com.fenvivia.games.mylittlepiano.services.BackgroundExecutor;
import com.fenvivia.games.mylittlepiano.services.billing.BillingManager;
import com.fenvivia.games.mylittlepiano.services.billing.PaytmPayment;
import com.fenvivia.games.mylittlepiano.services.billing.RedeemCodeManager;
import com.fenvivia.games.mylittlepiano.utils.billing.BillingHelper;
import com.fenvivia.games.mylittlepiano.utils.billing.BillingResult;
import com.fenvivia.games.mylittlepiano.utils.billing.Purchase;

import java.util.List;

/**
 * Singleton that takes the user from an availability answer to a purchase. An available product
 * reports its message and true; otherwise the product is offered (a listing dialog when the
 * response asks for it), then the current region's payment methods. Every step is logged, and the
 * callback gets true only for a completed purchase.
 */
public class PurchaseFlow {
    /**
     * Created eagerly when the class loads; with the private constructor below it is the only
     * instance.
     */
    private static final PurchaseFlow instance = new PurchaseFlow();

    private PurchaseFlow() {
    }

    public static PurchaseFlow getInstance() {
        return instance;
    }

    /**
     * May be called from any thread; the dialogs are shown on the UI thread. The callback may run
     * on a background thread.
     */
    public void startPurchase(final Activity activity, final ScreenTag tag, final Response response,
                              final Product product, final DoneCallback<Boolean> callback) {
        // An available answer ends the flow at once: showMessage posts the toast to the UI thread,
        // while the callback runs on the caller's thread before any dialog could appear.
        if (response.isSuccess()) {
            showMessage(activity, response.getMessage());
            callback.done(true);
            return;
        }

        // The listing flag is set by purchase for unavailable answers. A response without it skips
        // the description and price and goes straight to the method list, still hopped onto the UI
        // thread because dialogs must be shown there.
        if (response.isListingDialog()) {
            // The price is looked up off the UI thread, then the listing is shown with it.
            product.getPriceAsync(new DoneCallback<String>() {
                @Override
                public void done(final String price) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // price may be null here, in which case showListing leaves the price
                            // line out.
                            showListing(activity, tag, response, product, price, callback);
                        }
                    });
                }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showPaymentMethods(activity, tag, response, product, callback);
                }
            });
        }
    }

    /**
     * Checks the product, then offers it with the given message in a listing dialog.
     */
    public void purchase(final Activity activity, final Product product, final ScreenTag tag,
                         final String message, final DoneCallback<Boolean> callback) {
        // The availability answer arrives asynchronously, possibly off the UI thread, which
        // startPurchase handles.
        product.isAvailable(new DoneCallback<Response>() {
            @Override
            public void done(Response response) {
                // Only unavailable answers get the message; they are never cached by the product.
                if (!response.isSuccess()) {
                    // Replaces whatever message the check returned with the caller's, and forces
                    // the listing dialog so the user sees the description and price before
                    // choosing how to pay.
                    response.setMessage(message);
                    response.setListingDialog(true);
                }
                startPurchase(activity, tag, response, product, callback);
            }
        });
    }

    /**
     * Shows the result of a feature's availability check: its message when available, else the
     * purchase options for the feature.
     */
    public void showResult(Activity activity, ScreenTag tag, Response response, Feature feature,
                           DoneCallback<Boolean> callback) {
        // A Feature is passed as a Product, so the same flow and logging apply; the response is
        // used as given, without purchase's message or listing flag.
        startPurchase(activity, tag, response, feature, callback);
    }

    private void showListing(final Activity activity, final ScreenTag tag, final Response response,
                             final Product product, String price, final DoneCallback<Boolean> callback) {
        // Logged each time the listing is shown, before the user decides.
        log(product, tag, PurchaseStats.Action.BUY_INFO, null, null, null);

        // Joins the non-empty parts with blank lines, e.g. message "Unlock", description "All
        // keys" and price "$2.99" give "Unlock\n\nAll keys\n\n$2.99"; with no message and no
        // description only "\n\n$2.99" remains.
        StringBuilder text = new StringBuilder();
        if (response.getMessage() != null && !response.getMessage().isEmpty()) {
            text.append(response.getMessage()).append("\n\n");
        }
        if (product.getDescription() != null) {
            text.append(product.getDescription());
        }
        if (price != null) {
            text.append("\n\n").append(price);
        }

        new AlertDialog.Builder(activity)
                .setTitle(product.getTitle())
                .setMessage(text.toString())
                .setPositiveButton("Buy", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showPaymentMethods(activity, tag, response, product, callback);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling rather than dismissing routes the Cancel button through the
                        // OnCancelListener, so it logs and reports false exactly like a back
                        // press.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        log(product, tag, PurchaseStats.Action.BUY_INFO_CANCEL, null, null, null);
                        callback.done(false);
                    }
                })
                .show();
    }

    /**
     * Lists the current region's payment methods, in the region's order.
     */
    private void showPaymentMethods(final Activity activity, final ScreenTag tag, Response response,
                                    final Product product, final DoneCallback<Boolean> callback) {
        // CK_START is logged each time the list opens, including after Buy on the listing.
        log(product, tag, PurchaseStats.Action.CK_START, null, null, null);

        // Labels stay index-aligned with methods, so the clicked position picks the raw method
        // name back out of the list; an empty region list shows only Cancel.
        final List<String> methods = RegionDao.getInstance().getCurrentRegion().getPaymentMethod();
        String[] labels = new String[methods.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = AppUtils.toTitleCase(methods.get(i));
        }

        // A list leaves no room for a message, so the response's message, when there is one, is
        // the title.
        String title = product.getTitle();
        if (response.getMessage() != null && !response.getMessage().isEmpty()) {
            title = response.getMessage();
        }

        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The region's names must match PaymentMethod constants once upper-cased,
                        // e.g. "paytm" becomes PAYTM; a name with no constant makes valueOf throw
                        // on the click.
                        pay(activity, tag, product, PaymentMethod.valueOf(methods.get(which).toUpperCase()), callback);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Logged without a method, since none was chosen.
                        log(product, tag, PurchaseStats.Action.CK_CANCEL, null, null, null);
                        callback.done(false);
                    }
                })
                .show();
    }

    private void pay(final Activity activity, final ScreenTag tag, final Product product,
                     final PaymentMethod method, final DoneCallback<Boolean> callback) {
        // GOOGLE, PAYTM and COUPON are the handled methods. BUY_START is logged only once a
        // payment is actually attempted, which for COUPON means when OK is pressed.
        switch (method) {
            case GOOGLE:
                log(product, tag, PurchaseStats.Action.BUY_START, null, null, method);
                // The result arrives through BillingManager.handleActivityResult (request code 100).
                BillingManager.getInstance().startPurchase(activity, product.getProductId(), product.getType(),
                        new BillingHelper.PurchaseFinishedListener() {
                            @Override
                            public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                                // A user cancel is logged as BUY_CANCEL and skips both the toast
                                // and finish, so it is not counted as BUY_ERROR.
                                if (result.getResponse() == BillingHelper.HELPER_USER_CANCELLED) {
                                    log(product, tag, PurchaseStats.Action.BUY_CANCEL, result, purchase, method);
                                    callback.done(false);
                                    return;
                                }
                                // Any other result shows a toast. Then finish decides between
                                // BUY_DONE and BUY_ERROR from the same isSuccess, passing the
                                // billing result and purchase on to the log.
                                if (result.isSuccess()) {
                                    showMessage(activity, activity.getString(R.string.purchaseSuccess));
                                } else {
                                    showMessage(activity, activity.getString(R.string.billingError));
                                }
                                finish(product, tag, result.isSuccess(), result, purchase, method, callback);
                            }
                        });
                break;
            case PAYTM:
                // The amount is the store price, read off the UI thread; no price means no payment.
                BackgroundExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        double amount;
                        try {
                            // Read on a background thread; any exception becomes the -1 sentinel,
                            // which sends the flow into the error branch below.
                            amount = product.getPriceTypeDouble();
                        } catch (Exception e) {
                            amount = -1;
                        }
                        // Copied into a final local because amount is assigned in two places, and
                        // the anonymous Runnable can only capture a final variable.
                        final double price = amount;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only negative amounts are refused; a price of 0 is passed on to
                                // the payment.
                                if (price < 0) {
                                    showMessage(activity, activity.getString(R.string.billingError));
                                    log(product, tag, PurchaseStats.Action.BUY_ERROR, null, null, method);
                                    callback.done(false);
                                    return;
                                }
                                log(product, tag, PurchaseStats.Action.BUY_START, null, null, method);
                                PaytmPayment.getInstance().startPayment(product.getProductId(), product.getProductType(),
                                        price, activity, new DoneCallback<Boolean>() {
                                            @Override
                                            public void done(Boolean paid) {
                                                // No billing result or purchase exists on this path,
                                                // so the log gets nulls for them.
                                                finish(product, tag, paid, null, null, method, callback);
                                            }
                                        });
                            }
                        });
                    }
                });
                break;
            case COUPON:
                // The code dialog must be shown on the UI thread; pay is reached from a list
                // click, which runs there.
                showCodeDialog(activity, tag, product, method, callback);
                break;
        }
    }

    private void showCodeDialog(final Activity activity, final ScreenTag tag, final Product product,
                                final PaymentMethod method, final DoneCallback<Boolean> callback) {
        final EditText codeField = new EditText(activity);
        codeField.setSingleLine(true);
        codeField.setHint("Code");

        new AlertDialog.Builder(activity)
                .setTitle(product.getTitle())
                .setView(codeField)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        log(product, tag, PurchaseStats.Action.BUY_START, null, null, method);
                        // The code is trimmed of surrounding spaces before it is redeemed; an
                        // empty field is still sent.
                        RedeemCodeManager.getInstance().redeem(codeField.getText().toString().trim(),
                                product.getProductId(), product.getProductType(), activity, new DoneCallback<Boolean>() {
                                    @Override
                                    public void done(Boolean redeemed) {
                                        finish(product, tag, redeemed, null, null, method, callback);
                                    }
                                });
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Unlike the other dialogs' cancel entries, this one carries the chosen
                        // method.
                        log(product, tag, PurchaseStats.Action.BUY_CANCEL, null, null, method);
                        callback.done(false);
                    }
                })
                .show();
    }

    /**
     * A completed purchase clears the cached availability answers, so the next check sees it.
     */
    private void finish(Product product, ScreenTag tag, boolean purchased, BillingResult result,
                        Purchase purchase, PaymentMethod method, DoneCallback<Boolean> callback) {
        // purchased comes from result.isSuccess for Google, and from the Paytm or redeem callback
        // otherwise.
        if (purchased) {
            log(product, tag, PurchaseStats.Action.BUY_DONE, result, purchase, method);
            ProductDao.getInstance().clearCache();
            // Song products are built per song and are not in ProductDao's map.
            product.clearCache();
            callback.done(true);
        } else {
            // Failures reach the callback as false, the same value as a cancel; only the log tells
            // them apart.
            log(product, tag, PurchaseStats.Action.BUY_ERROR, result, purchase, method);
            callback.done(false);
        }
    }

    private void log(Product product, ScreenTag tag, PurchaseStats.Action action, BillingResult result,
                     Purchase purchase, PaymentMethod method) {
        // Keyed by the product id; result, purchase and method are null wherever a step has none.
        StatisticsRepository.getInstance().logPurchase(product.getProductId(), tag, action, result, purchase, method);
    }

    private void showMessage(final Activity activity, final String message) {
        // Posted to the UI thread because it is called from startPurchase, which may run on any
        // thread, and from the billing listener.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
