/*
 * Static helpers for the piano screens: they update verse and message text, reset key colors,
 * scroll the keyboard to an octave, share content, and gate keys that are off screen behind the
 * full-size keyboard product. Most view work is posted through runOnUiThread, so a playback thread
 * can call these helpers. The progress logic reads GameState's counter and the current song's
 * verse list, and treats counter + 1 as the one-based verse just finished. showVerseCompleteDialog
 * blocks its caller on a local lock until a dialog button or a cancel sets Flags.validationPassed,
 * and so hands the user's choice back to the waiting thread. playNote chains ProductDao, the
 * product's availability check and, on failure, stopPlaybackAndPurchase into PurchaseFlow.
 */
package com.fenvivia.games.mylittlepiano.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.activities.BaseActivity;
import com.fenvivia.games.mylittlepiano.admin_activities.PianoActivityAdmin;
import com.fenvivia.games.mylittlepiano.listeners.DoneCallback;
import com.fenvivia.games.mylittlepiano.core.FeatureKey;
import com.fenvivia.games.mylittlepiano.core.PianoButtons;
import com.fenvivia.games.mylittlepiano.core.ScreenTag;
import com.fenvivia.games.mylittlepiano.data.ProductDao;
import com.fenvivia.games.mylittlepiano.data.PropertyDao;
import com.fenvivia.games.mylittlepiano.data.StatisticsRepository;
import com.fenvivia.games.mylittlepiano.data.UserSession;
import com.fenvivia.games.mylittlepiano.billing.purchase.PurchaseFlow;
import com.fenvivia.games.mylittlepiano.models.Note;
import com.fenvivia.games.mylittlepiano.models.Product;
import com.fenvivia.games.mylittlepiano.models.Response;
import com.fenvivia.games.mylittlepiano.models.Type;
import com.fenvivia.games.mylittlepiano.services.LearnModeService;
import com.fenvivia.games.mylittlepiano.services.SongPlaybackService;
import com.fenvivia.games.mylittlepiano.state.Flags;
import com.fenvivia.games.mylittlepiano.state.GameState;

import java.util.HashSet;
import java.util.Set;

/**
 * Declares no fields; every piece of shared state these helpers touch lives in GameState, Flags
 * and the singletons they call.
 */
public class PianoViewUtils {

    /**
     * Send event for milestone completion
     */
    public static void awardMilestone() {

        // Each threshold is the one-based verse number where a quarter mark falls, rounded up. For
        // example, 10 verses give ceil(2.5)=3, ceil(5.0)=5 and ceil(7.5)=8.
        int twentyfivePercent = (int) Math.ceil((GameState.getCurrentSong().getVerseList().size() * 1.0) / 4.0);
        int fiftyPercent = (int) Math.ceil((GameState.getCurrentSong().getVerseList().size() * 2.0) / 4.0);
        int seventyfivePercent = (int) Math.ceil((GameState.getCurrentSong().getVerseList().size() * 3.0) / 4.0);

        // The else-if chain logs at most one percentage per call. With 2 verses the 25% and 50%
        // thresholds are both 1, so verse 1 logs only 25, and the 50% event never fires.
        if (GameState.getCounter() + 1 == twentyfivePercent) {
            StatisticsRepository.getInstance().logLearnPercent(GameState.getCurrentSong().getId(), 25);
        } else if (GameState.getCounter() + 1 == fiftyPercent) {
            StatisticsRepository.getInstance().logLearnPercent(GameState.getCurrentSong().getId(), 50);
        } else if (GameState.getCounter() + 1 == seventyfivePercent) {
            StatisticsRepository.getInstance().logLearnPercent(GameState.getCurrentSong().getId(), 75);
        }
    }

    /**
     * @param milliseconds to sleep for
     */
    public static void sleepMillis(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            // An interrupt ends the sleep early. The exception is printed and not rethrown, so the
            // caller carries on as if the full time had passed.
            e.printStackTrace();
        }
    }


    /**
     * To update the verse number based on counter in game state
     */
    public static void updateVerseNumber(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The counter is zero-based, so a counter of 0 shows verse 1.
                int verse = GameState.getCounter() + 1;
                TextView txtVerse = activity.findViewById(R.id.txtVerse);
                txtVerse.setText(String.valueOf(verse));
            }
        });

    }

    /**
     * Must run on the UI thread because it touches views directly; playNote posts it through
     * runOnUiThread. The activity must be a PianoActivityAdmin, or the cast below throws
     * ClassCastException.
     */
    public static void scrollToOctave(Activity activity, int octave) {
        HorizontalScrollView pianoScroller = activity.findViewById(R.id.hPianoScrollView);
        FrameLayout frame = activity.findViewById(R.id.scrollFrame);
        // Treats the scroll frame as 49 equal white-key widths and moves 7 per octave. For
        // example, octave 3 gives (2*7)/49 ≈ 0.2857, so a 4900 px frame scrolls to 1400 px. Octave
        // 1 scrolls to 0.
        double scrollTo = ((octave - 1 ) * 7) / 49.0;
        Log.e("PianoTesting", String.valueOf(scrollTo));
        pianoScroller.smoothScrollTo((int) (scrollTo * frame.getWidth()), 0);
        ((PianoActivityAdmin) activity).setScrollIndex(octave);
        TextView currentOctave = activity.findViewById(R.id.currentOctave);
        currentOctave.setText("Octave " + octave);
    }


    /**
     * The text is cleared when the fadeout animation ends, so the message does not stay visible
     * once it has faded.
     */
    public static void showFadingMessage(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final TextView txtMain = activity.findViewById(R.id.txMain);
                txtMain.setText(message);

                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.fadeout);
                txtMain.startAnimation(animation);
                // The listener is attached right after startAnimation. Because this runs on the UI
                // thread, the animation has not reached its end before the listener is in place.
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ((TextView) activity.findViewById(R.id.txMain)).setText("");
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        });
    }

    /**
     * Works like showFadingMessage, but the fade length is given in milliseconds and the callback,
     * if present, receives true after the text is cleared.
     */
    public static void showTimedFadingMessage(final Activity activity, final String message, final int duration, final DoneCallback<Boolean> callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final TextView txtMain = activity.findViewById(R.id.txMain);
                txtMain.setText(message);

                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.fadeout);
                // Overrides the duration defined in the fadeout resource, so the caller controls
                // how long the message stays.
                animation.setDuration(duration);
                txtMain.startAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ((TextView) activity.findViewById(R.id.txMain)).setText("");
                        if (callback != null) {

                            // May be used to perform task after message is displayed
                            callback.done(true);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        });
    }

    /**
     * To share the given text
     */
    public static void shareText(Activity activity, String subject, String text) {
        // A plain-text ACTION_SEND intent wrapped in a chooser, so the user picks the target app
        // each time.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, "Share via"));
    }


    /**
     * To depress all the keys to original colors
     */
    public static void resetKeyColors(final BaseActivity activity) {

        // Every child of both key layouts is cast to Button, so these layouts must hold only
        // Buttons.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // reset the normal white/black keys
                LinearLayout whiteKeysLayout = activity.findViewById(R.id.whiteButtonsLayout);
                for (int i = 0; i < whiteKeysLayout.getChildCount(); i++) {
                    ((Button) whiteKeysLayout.getChildAt(i)).setBackgroundResource(R.drawable.piano_key_white);
                }
                LinearLayout blackKeysLayout = activity.findViewById(R.id.blackButtonsLayout);
                for (int i = 0; i < blackKeysLayout.getChildCount(); i++) {
                    ((Button) blackKeysLayout.getChildAt(i)).setBackgroundResource(R.drawable.black_key);
                }
            }
        });
    }

    /**
     * To bring the key of the given note into view
     */
    public static void playNote(final BaseActivity activity, Note note, final DoneCallback<Boolean> callback) {

        // Callback contract: true means playback should not wait for the scroll, because the
        // activity is paused or an upgrade is offered. False means the user owns the full keyboard
        // and a scroll follows. For a note of the other hand, for a key already on screen and for
        // a premium song, the callback is not called.
        if (!activity.getResumed()) {
            // activity not resumed, notify the callback; nothing is scrolled or offered
            if (callback != null)
                callback.done(true);
            return;
        }

        // check if this note for the selected hand
        if (!GameState.getHand().equals(note.getHand())) return;

        // check if the button is visible on the screen
        final Button btn = PianoButtons.getButton(note.getNote());
        // Only a key that is fully on screen counts as visible. A key that is partly hidden is
        // handled as off screen.
        if (isViewVisibleInScroll(activity, btn)) {
            // button already visible on screen
        } else {
            // button is not visible in the scroller view

            if (GameState.getCurrentSong() != null && GameState.getCurrentSong().getType().equals(Type.PREMIUM)) {
                // if active song is premium
                // scroll to button
                final String buttonTag = (String) btn.getTag();
                // The octave is the last character of the button's tag, read as one digit. For
                // example, a tag ending in "4" scrolls to octave 4.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PianoViewUtils.scrollToOctave(activity, Integer.parseInt(String.valueOf(buttonTag.charAt(buttonTag.length() - 1))));
                    }
                });
            } else {
                //  current song is not premium
                //  check if user has full keyboard product purchased
                ProductDao.getInstance().getProduct(FeatureKey.FULL_SIZE_KEYBOARD.getKey(), new DoneCallback<Product>() {
                    @Override
                    public void done(Product product) {
                        // Availability is resolved asynchronously. Its response decides whether to
                        // scroll to the key or to stop playback and offer the purchase.
                        product.isAvailable(new DoneCallback<Response>() {

                            @Override
                            public void done(Response response) {
                                response.setListingDialog(true);
                                if (response.isSuccess()) {
                                    // user has full keyboard product, scroll to key
                                    if (callback != null) {
                                        // The callback is told false before the scroll is posted,
                                        // so the caller may go on while the keyboard moves.
                                        callback.done(false);
                                    }
                                    final String buttonTag = (String) btn.getTag();
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            PianoViewUtils.scrollToOctave(activity, Integer.parseInt(String.valueOf(buttonTag.charAt(buttonTag.length() - 1))));
                                        }
                                    });
                                } else {
                                    // user does not have product, provide upgrade option
                                    if (callback != null) {
                                        // Notifies the caller first, then hands over to
                                        // stopPlaybackAndPurchase on the UI thread, which halts
                                        // the active playback service and opens the purchase flow.
                                        callback.done(true);
                                    }
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            PianoViewUtils.stopPlaybackAndPurchase(activity, "You need Full Size Keyboard for this song");
                                        }
                                    });
                                }

                            }
                        });

                    }
                });
            }
        }
    }

    /**
     * Compares the view's hit rectangle, which is in its parent's coordinates, with the window
     * [scrollX, scrollX + width]. For example, with scrollX 300 and width 1000, a key spanning
     * 350–420 is visible, while one spanning 1250–1320 is not, because 1320 > 1300.
     */
    public static boolean isViewVisibleInScroll(Activity activity, View view) {
        HorizontalScrollView scroll = activity.findViewById(R.id.hPianoScrollView);
        final int scrollX = scroll.getScrollX();
        final Rect hitRect = new Rect();
        view.getHitRect(hitRect);
        return (hitRect.left >= scrollX && hitRect.right <= scrollX + scroll.getWidth());
    }

    public static void openMarketPage(Activity activity) {
        // Any failure to start the store intent, such as no app handling the market URI, is
        // swallowed, so the call simply does nothing.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (Exception exp) {

        }
    }

    /**
     * A non-negative index colors characters [0, index) light blue. The index must not exceed the
     * text length, or setSpan throws. A negative index recolors the whole text white.
     */
    public static void highlightHistoryText(final Activity activity, final int index) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Color the text up to the given index, or reset it to white when index is negative
                final TextView txtHistoryLeft = activity.findViewById(R.id.txtHistoryLeft);

                SpannableStringBuilder sb = new SpannableStringBuilder();

                SpannableString spannableText = new SpannableString(txtHistoryLeft.getText());
                // The span is set on a copy of the current text, so spans already on the view's
                // text carry over into the copy as it is rebuilt.
                if (index >= 0) {
                    spannableText.setSpan(
                            new ForegroundColorSpan(activity.getResources().getColor(android.R.color.holo_blue_light)), 0, index,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    sb.append(spannableText);
                    txtHistoryLeft.setText(sb, TextView.BufferType.SPANNABLE);
                } else {
                    spannableText.setSpan(
                            new ForegroundColorSpan(activity.getResources().getColor(android.R.color.white)), 0, spannableText.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    sb.append(spannableText);
                    txtHistoryLeft.setText(sb, TextView.BufferType.SPANNABLE);
                    txtHistoryLeft.setText(txtHistoryLeft.getText());
                }
            }
        });

    }

    public static void shareOnFacebook(final Activity activity, final String message) {


        // Sharing starts only if the connectivity check reports true. When offline, nothing is
        // shown and the caller is not told.
        AppUtils.getInstance().checkConnectivity(new DoneCallback<Boolean>() {
            @Override
            public void done(Boolean result) {
                if (result) {
                    // network is available, try to share
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // The quote carries the message, and the link and hashtag come from
                            // string resources. The dialog is posted to the UI thread whatever
                            // thread the connectivity check calls back on.
                            ShareLinkContent content = new ShareLinkContent.Builder()
                                    .setQuote(message)
                                    .setContentUrl(Uri.parse(activity.getString(R.string.app_link)))
                                    .setShareHashtag(new ShareHashtag.Builder().setHashtag(activity.getString(R.string.fb_hash_tag)).build())
                                    .build();
                            ShareDialog.show(activity, content);
                        }
                    });
                }
            }
        });
    }


    /**
     * The view must contain an AdView with id adView. It is used for the banner inside the
     * verse-complete popup.
     */
    private static void loadBannerAd(View view) {
        AdView adView = view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {


            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdClosed() {

            }

            @Override
            public void onAdLoaded() {
                // A successful ad load is the only event here that changes state, setting
                // GameState.active. The other callbacks are left empty.
                GameState.active = true;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {

            }
        });
    }

    /**
     * Integer division truncates. For example, counter 2 with 7 verses gives (3*100)/7 = 42. It
     * needs a current song with at least one verse, or the division throws ArithmeticException.
     */
    private static int getVersePercent() {
        // returns a number between 0 to 100 based on counter value in game state
        return (((GameState.getCounter() + 1) * 100) / GameState.getCurrentSong().getVerseList().size());
    }

    /**
     * Picks a short encouragement from the verse percentage and shows it with showFadingMessage.
     */
    public static void showProgressMessage(Activity activity) {
        String message = "";
        int percent = getVersePercent();

        // Prepare the calculation to select message
        if (GameState.getCounter() < 1) {
            // The first verse (counter 0) always gets this text, whatever its percentage. For
            // example, a one-verse song at 100% still shows "A Great Start".
            message = "A Great Start";
        } else if (percent <= 10) {
            message = "Keep Going";
        } else if (percent < 30) {
            message = "Good Job";
        } else if (percent < 50) {
            message = "Doing Great";
        } else if (percent < 60) {
            message = "Crossed the Halfway Mark";
        } else if (percent < 80) {
            message = "Keep Going";
        } else if (percent < 90) {
            message = "Almost There";
        }

        // From 90% upward no branch matches, so the initial empty message is shown and nothing
        // visible appears.
        showFadingMessage(activity, message);
    }

    /**
     * Stops playback and notifies user to purchase product
     */
    public static void stopPlaybackAndPurchase(final Activity activity, final String message) {

        // Only PLAY and LEARN modes stop a service. Any other mode goes straight to the purchase
        // flow.
        switch (GameState.getMode()) {
            case PLAY:
                // notify playback service to stop playing
                SongPlaybackService.getInstance().stopPlayback();
                break;
            case LEARN:
                // notify learn mode service to stop playing
                LearnModeService.getInstance().stopPlayback();
                break;
        }
        ProductDao.getInstance().getProduct(FeatureKey.FULL_SIZE_KEYBOARD.getKey(), new DoneCallback<Product>() {
            @Override
            public void done(Product product) {
                // The purchase is tagged with ScreenTag.PIANO_BUTTON and shows the caller's
                // message. Its result is ignored, so playback stays stopped whatever the user
                // decides.
                PurchaseFlow.getInstance().purchase(activity, product, ScreenTag.PIANO_BUTTON, message, new DoneCallback<Boolean>() {
                    @Override
                    public void done(Boolean result) {
                        // Do Nothing
                    }
                });
            }
        });
    }

    /**
     * Presents dialog to notify user that the current round is complete
     */
    public static void showVerseCompleteDialog(final Activity activity) {

        // The wait loop at the end exits once this flag is non-null. Resetting it to null first
        // stops an answer left over from an earlier verse from releasing the caller at once.
        Flags.validationPassed = null;


        // The lock is shared by the waiting caller and the dialog's handlers on the UI thread. The
        // caller must therefore not be on the UI thread, or the handlers that release it could
        // never run.
        final Object lock = new Object();
        activity.runOnUiThread(new Runnable() {


            /**
             * @return true if within Interstitial placement milestones
             */
            private boolean isInterstitialMilestone() {
                // Uses the same quarter-mark thresholds as awardMilestone, so ads and milestone
                // events fall on the same verses.
                int twentyfivePercent = (int) Math.ceil((GameState.getCurrentSong().getVerseList().size() * 1.0) / 4.0);
                int fiftyPercent = (int) Math.ceil((GameState.getCurrentSong().getVerseList().size() * 2.0) / 4.0);
                int seventyfivePercent = (int) Math.ceil((GameState.getCurrentSong().getVerseList().size() * 3.0) / 4.0);
                int currentVerse = GameState.getCounter() + 1;
                // Placements come from a property string with "|" between values. A missing
                // property means no interstitial at all.
                String placements = PropertyDao.getInstance().getProperty(activity.getString(R.string.ads_interstitial_placements), null);
                if (placements == null) return false;
                Set<Integer> placementsSet = new HashSet<Integer>();
                // Entries that do not parse as integers are skipped. For example, "25|75" with 8
                // verses gives thresholds 2, 4 and 6, so verses 2 and 6 qualify, but verse 4 does
                // not, because 50 is absent.
                for (String placement : placements.split("\\|")) {
                    try {
                        placementsSet.add(Integer.parseInt(placement));
                    } catch (Exception exp) {

                    }
                }
                if (currentVerse == twentyfivePercent && placementsSet.contains(25)) {
                    return true;
                } else if (currentVerse == fiftyPercent && placementsSet.contains(50)) {
                    return true;
                } else if (currentVerse == seventyfivePercent && placementsSet.contains(75)) {
                    return true;
                } else
                    return false;
            }

            // Builds the popup from R.layout.dialog, loads its banner ad and sets the heading from
            // progress. It wires each button to release the waiting caller with a result through
            // the shared lock.
            private void showCompletionDialog() {
                final LayoutInflater inflater = activity.getLayoutInflater();
                View popup = inflater.inflate(R.layout.dialog, null);
                loadBannerAd(popup);
                TextView header = popup.findViewById(R.id.dialogHeading);
                ((TextView) popup.findViewById(R.id.dialogMsg)).setText(activity.getString(R.string.dialogMsgVerseComplete));
                // Prepare the calculation to select message; without a match the heading keeps its text
                String message = null;
                // Same thresholds as showProgressMessage, but 90–99% has no match and keeps the
                // layout's heading, while exactly 100% says "Congratulations!".
                int percent = getVersePercent();
                if (GameState.getCounter() < 1) {
                    message = "Yay! A Great Start";
                } else if (percent <= 10) {
                    message = "Keep Going";
                } else if (percent < 30) {
                    message = "You Are Doing Good";
                } else if (percent < 50) {
                    message = "Keep Going";
                } else if (percent < 60) {
                    message = "Just Crossed The Halfway Mark";
                } else if (percent < 80) {
                    message = "Keep Going";
                } else if (percent < 90) {
                    message = "Almost There";
                } else if (percent == 100) {
                    message = "Congratulations!";
                }
                if (message != null) {
                    header.setText(message);
                }
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                // The dialog is created non-cancelable and made cancelable only after show, so its
                // final state lets a back press or an outside touch reach the cancel listener
                // below.
                alertDialogBuilder.setCancelable(false);

                alertDialogBuilder.setView(popup);

                final AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                alertDialog.setCancelable(true);
                // Cancelling counts as stopping: the caller is released with false, stopRequested
                // is set and learn-mode playback is halted, all under the lock.
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        synchronized (lock) {
                            Flags.validationPassed = false;
                            Flags.stopRequested = true;
                            lock.notifyAll();
                            LearnModeService.getInstance().stopPlayback();
                        }
                    }
                });

                LinearLayout popupButtons = popup.findViewById(R.id.userInputPopup);

                // Prepare data for rating option
                final String songId = GameState.getCurrentSong().getId();

                final RatingBar ratingBar = popup.findViewById(R.id.ratingBarInDialog);

                // The rating bar is shown only when the stored rating for this song equals the
                // empty string. Any other value, including null, keeps it hidden.
                if ("".equalsIgnoreCase(UserSession.getInstance().getRating(songId))) {
                    ratingBar.setVisibility(View.VISIBLE);
                    ratingBar.setOnRatingBarChangeListener(DialogListeners.ratingChangeListener(new DoneCallback<Float>() {
                        @Override
                        public void done(Float rating) {
                            // Logs the bar's current value rather than the callback argument, then
                            // thanks the user with a toast once logging reports back.
                            StatisticsRepository.getInstance().logRating(GameState.getCurrentSong().getId(), String.valueOf(ratingBar.getRating()), new DoneCallback<String>() {
                                @Override
                                public void done(String result) {
                                    Toast.makeText(activity, "Thank you for your rating!!", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }));
                }

                // Children are matched by id. Any child whose id is not among the cases keeps no
                // click handler.
                for (int i = 0; i < popupButtons.getChildCount(); i++) {
                    View button = popupButtons.getChildAt(i);

                    switch (button.getId()) {

                        // Next is the only choice that releases the caller with true. Flags are
                        // set and notifyAll is called inside the lock before the dialog is
                        // dismissed.
                        case R.id.nextVerse:

                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    synchronized (lock) {
                                        Flags.validationPassed = true;
                                        lock.notifyAll();
                                    }
                                    alertDialog.dismiss();
                                }
                            });

                            break;

                        // Repeat releases the caller with false but does not set stopRequested.
                        case R.id.repeatVerse:

                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    synchronized (lock) {
                                        Flags.validationPassed = false;
                                        lock.notifyAll();
                                    }
                                    alertDialog.dismiss();
                                }
                            });

                            break;


                        // Rate and share both release the waiter with false and set
                        // Flags.stopRequested; only nextVerse releases it with true.
                        case R.id.rate:

                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    synchronized (lock) {
                                        Flags.validationPassed = false;
                                        Flags.stopRequested = true;
                                        lock.notifyAll();
                                    }
                                    openMarketPage(activity);
                                    alertDialog.dismiss();
                                }
                            });

                            break;

                        // The share body's "$songName" placeholder is replaced with the current
                        // song's name before the chooser opens.
                        case R.id.share:
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    synchronized (lock) {
                                        Flags.validationPassed = false;
                                        Flags.stopRequested = true;
                                        lock.notifyAll();
                                    }
                                    shareText(activity, activity.getString(R.string.shareSubject), activity.getString(R.string.shareBody).replace("$songName", GameState.getCurrentSong().getName()));
                                    alertDialog.dismiss();
                                }
                            });
                            break;

                        case R.id.post:

                            // Posting to Facebook neither sets the flags nor dismisses the dialog,
                            // so the caller stays blocked until another button or a cancel
                            // answers.
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Share On Facebook
                                    shareOnFacebook(activity, activity.getString(R.string.shareBody).replace("$songName", GameState.getCurrentSong().getName()));
                                }
                            });

                            break;
                    }
                }
            }

            @Override
            public void run() {
                // The milestone is logged before the dialog appears, and the interstitial check
                // runs after it on the same UI pass. The ad's result is ignored.
                awardMilestone();
                showCompletionDialog();
                if (isInterstitialMilestone()) {
                    AppUtils.getInstance().showInterstitialAd(new DoneCallback<Boolean>() {
                        @Override
                        public void done(Boolean result) {

                        }
                    });
                }
            }
        });

        // Wait for user response and continue flow
        synchronized (lock) {
            // The while loop re-checks the flag after each wakeup, so a spurious or interrupted
            // wakeup does not end the wait before a handler has set a value.
            while (Flags.validationPassed == null) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }

}
