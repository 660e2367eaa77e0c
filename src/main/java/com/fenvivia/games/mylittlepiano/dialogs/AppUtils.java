/*
 * Collects app-wide helpers that act on one attached activity: dialogs, toasts, ad display,
 * connectivity and region checks, version and date strings, and an update prompt. attach stores
 * the activity and starts interstitial ad loading. Many instance methods dereference that
 * activity, so attach must run first. Work that may block goes through BackgroundExecutor, and UI
 * changes are posted back with runOnUiThread, so callbacks from checkConnectivity and detectRegion
 * run on the executor thread. The about dialog, title-casing and image tinting are static and take
 * what they need as arguments.
 */
package com.fenvivia.games.mylittlepiano.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.activities.BaseActivity;
import com.fenvivia.games.mylittlepiano.admin_activities.VideoViewActivityAdmin;
import com.fenvivia.games.mylittlepiano.listeners.DoneCallback;
import com.fenvivia.games.mylittlepiano.data.PropertyDao;
import com.fenvivia.games.mylittlepiano.data.RegionDao;
import com.fenvivia.games.mylittlepiano.models.Property;
import com.fenvivia.games.mylittlepiano.services.BackgroundExecutor;
import com.fenvivia.games.mylittlepiano.services.DeepLinkRouter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class AppUtils {

    /**
     * Assigned at class load, so getInstance normally returns it from the first check; the locked
     * branch would only build one if the field were null.
     */
    private static AppUtils instance = new AppUtils();

    private AppUtils() {
    }

    public static AppUtils getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (AppUtils.class) {
            if (instance == null) {
                instance = new AppUtils();
            }
        }
        return instance;
    }

    /**
     * Set by attach; methods that use it need attach to have run first.
     */
    private BaseActivity activity;

    /**
     * A separate 30-second client, exposed by getHttpClient; it is not the 60-second one in
     * ApiClient.
     */
    private OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .followRedirects(true).build();

    private Request connectivityRequest = new Request.Builder().url("http://www.google.com").build();

    /**
     * Public and replaced on each loadInterstitial; showInterstitialAd reads it on the UI thread.
     */
    public InterstitialAd interstitialAd;

    /**
     * Lowercases the whole string, then capitalizes its first character and the first character
     * after each space character, so "hELLO wORLD" becomes "Hello World". Null or empty input
     * comes back as given.
     */
    public static String toTitleCase(String originalString) {
        StringBuilder capitalizeWord = new StringBuilder();
        if (originalString != null && !originalString.isEmpty()) {
            boolean capitalizeNext = true;

            for (char c : originalString.toLowerCase().toCharArray()) {
                if (Character.isSpaceChar(c)) {
                    capitalizeNext = true;
                } else if (capitalizeNext) {
                    c = Character.toTitleCase(c);
                    capitalizeNext = false;
                }
                capitalizeWord.append(c);
            }
            return capitalizeWord.toString();
        }
        return originalString;
    }

    /**
     * Static and driven by the passed activity, not the attached one. The version lines are fixed
     * text. The contact and policy lines are wired when their properties arrive, and each is left
     * untouched if its property is null.
     */
    public static void showAboutDialog(final Activity activity) {
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        final View aboutView = layoutInflater.inflate(R.layout.about, null);
        Builder builder = new Builder(activity);
        builder.setCancelable(true);
        builder.setView(aboutView);
        final AlertDialog dialog = builder.create();
        dialog.show();
        final TextView versionCode = aboutView.findViewById(R.id.versionCode);
        final TextView buildVersion = aboutView.findViewById(R.id.buildVersion);
        versionCode.setText(Html.fromHtml("<font color=#000000>Version Code:</font><font color=#33b5e5>" + 159 + "</font>"));
        buildVersion.setText(Html.fromHtml("<font color=#000000>Version Name:</font><font color=#33b5e5>" + "v4.5.5" + "</font>"));
        PropertyDao.getInstance().getProperty("email", new DoneCallback<Property>() {
            @Override
            public void done(final Property property) {
                if (property == null) {
                    return;
                }
                TextView address = dialog.findViewById(R.id.address);
                address.setText(Html.fromHtml("<font color=#000000>Contact us at </font><font color=#33b5e5>" + property.getValue() + "</font>"));
                address.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The mailto URI carries no address, and the recipient goes in
                        // EXTRA_EMAIL. The resolveActivity check skips startActivity when no app
                        // handles the intent, avoiding an ActivityNotFoundException.
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto", "", null));
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{property.getValue()});
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Issue");
                        if (intent.resolveActivity(activity.getPackageManager()) != null) {
                            activity.startActivity(intent);
                        }
                    }
                });
            }
        });

        PropertyDao.getInstance().getProperty("policy", new DoneCallback<Property>() {
            @Override
            public void done(final Property property) {
                if (property == null) {
                    return;
                }
                TextView tnc = dialog.findViewById(R.id.policy);
                tnc.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The policy value is turned into a Uri and handed to DeepLinkRouter;
                        // toUri gives null for an empty value, and the navigation result is
                        // ignored.
                        DeepLinkRouter.getInstance().navigate(AppUtils.getInstance().toUri(property.getValue()), new DoneCallback<Boolean>() {
                            @Override
                            public void done(Boolean done) {
                            }
                        }, null);

                    }
                });
            }
        });


    }


    /**
     * colorCode must be a form Color.parseColor accepts, such as #RRGGBB or #AARRGGBB, or it
     * throws IllegalArgumentException. SRC_ATOP paints the color only over the image's
     * non-transparent pixels.
     */
    public static void tintImage(ImageView imageView, String colorCode) {
        imageView.setColorFilter(Color.parseColor(colorCode), PorterDuff.Mode.SRC_ATOP);
    }

    private RegionDao.RegionEnum regionFromCode(String isoCode) {
        return RegionDao.RegionEnum.IN;
    }

    /**
     * The ad object is built on the executor thread using the attached activity. Its close
     * listener requests the next ad, so one is loaded again after each showing; showInterstitialAd
     * later replaces this listener.
     */
    private void loadInterstitial() {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                AppUtils.this.interstitialAd = new InterstitialAd(AppUtils.this.activity);
                AppUtils.this.interstitialAd.setAdUnitId(activity.getResources().getString(R.string.interstitial_between_verses));
                AppUtils.this.interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        AppUtils.this.requestAd();
                    }
                });
                AppUtils.this.requestAd();
            }
        });


    }

    private void requestAd() {
        // The request is built on the calling thread, but loadAd is posted to the UI thread.
        final AdRequest adRequest = new AdRequest.Builder().build();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtils.this.interstitialAd.loadAd(adRequest);
            }
        });
    }


    /**
     * Rounds to the nearest pixel by adding 0.5 before truncation. 3 dp at density 1.5 gives 4.5 +
     * 0.5 = 5.0, so 5 px; 10 dp at density 2.625 gives 26.75, so 26 px.
     */
    public int dpToPx(Activity activity, int dp) {
        float density = activity.getResources().getDisplayMetrics().density;
        return (int) ((dp * density) + 0.5f);
    }

    public ProgressDialog showProgress(String message, Activity activity, boolean cancelable) {
        getInstance().checkConnectivity(new DoneCallback<Boolean>() {
            @Override
            public void done(Boolean connected) {
            }
        });
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(message);
        progressDialog.setInverseBackgroundForced(false);
        progressDialog.setCancelable(cancelable);
        // The key listener returns true for every key, so the dialog consumes all key events, and
        // back always dismisses it, even when cancelable is false.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                    progressDialog.dismiss();
                return true;
            }
        });
        progressDialog.show();
        return progressDialog;
    }

    public void showToast(final int msgId) {
        // Posted to the UI thread, so it can be called from executor threads; it uses the attached
        // activity, not any passed one.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, activity.getString(msgId), Toast.LENGTH_SHORT).show();
            }
        });

    }

    public void hideIfOffline(final RelativeLayout layout) {
        // Made visible first, then hidden only if the asynchronous check reports no connection.
        // The hide is posted to the UI thread because the callback arrives on the executor thread.
        layout.setVisibility(View.VISIBLE);
        getInstance().checkConnectivity(new DoneCallback<Boolean>() {
            @Override
            public void done(Boolean connected) {
                if (!connected) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            layout.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });

    }

    public void attach(BaseActivity activity) {
        // Replacing the activity also starts a fresh interstitial load bound to the new one.
        this.activity = activity;
        loadInterstitial();
    }

    /**
     * The result is delivered on the executor thread, not the caller's. Connecting counts as
     * connected, and no active network counts as offline. Any exception shows the network toast
     * and reports false.
     */
    public void checkConnectivity(final DoneCallback<Boolean> callback) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ConnectivityManager conMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
                    boolean connected = netInfo != null && netInfo.isConnectedOrConnecting();
                    callback.done(connected);
                } catch (Exception ex) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, activity.getString(R.string.networkNotFound), Toast.LENGTH_SHORT).show();
                        }
                    });
                    Log.e("", ex.getMessage());
                    callback.done(false);
                }
            }
        });

    }

    public int getVersionCode() {
        // -1 stands for a failed package lookup, so checkForUpdate would treat any nonnegative
        // hosted code as newer.
        int appVersion = -1;
        try {
            appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = -1;
        }
        return appVersion;
    }

    /**
     * Uses the saved region when getSavedRegion returns one. Otherwise it reads the SIM country
     * ISO, and if that is not two characters and the phone is not CDMA, the network country ISO,
     * then passes the result to regionFromCode. Any exception is printed, and a still-null region
     * falls back to IN. The callback runs on the executor thread.
     */
    public void detectRegion(final DoneCallback<RegionDao.RegionEnum> callback) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String regionISO = null;
                RegionDao.RegionEnum regionEnum = getSavedRegion();
                if (regionEnum == null) {
                    try {
                        TelephonyManager telMgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                        if (regionISO == null) {
                            final String tmSimISO = telMgr.getSimCountryIso();
                            if (tmSimISO != null && tmSimISO.length() == 2) // SIM country code is available
                            {
                                // Lowercased with Locale.US so the result does not depend on the
                                // device locale.
                                regionISO = tmSimISO.toLowerCase(Locale.US);
                            } else if (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) // not a CDMA device
                            {
                                final String networkISO = telMgr.getNetworkCountryIso();
                                if (networkISO != null && networkISO.length() == 2) {
                                    regionISO = networkISO.toLowerCase(Locale.US);
                                }
                            }
                        }
                        regionEnum = regionFromCode(regionISO);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (regionEnum == null) {
                    regionEnum = RegionDao.RegionEnum.IN;
                }
                callback.done(regionEnum);
            }
        });


    }

    /**
     * A null or empty url does nothing; otherwise the url goes to VideoViewActivityAdmin under the
     * extra key url.
     */
    public void openVideo(String url) {
        if (url != null && !url.isEmpty()) {
            Intent intent = new Intent(activity, VideoViewActivityAdmin.class);
            intent.putExtra("url", url);
            activity.startActivity(intent);
        }
    }

    /**
     * Gives null for null or empty input, or if parsing throws.
     */
    public Uri toUri(String value) {
        try {
            if (value != null && !value.equalsIgnoreCase("")) {
                return Uri.parse(value);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return null;
    }

    /**
     * Returns only the part before the first dot: "4.5.5" gives "4". An empty version name or a
     * failed lookup gives null.
     */
    public String getVersionName() {
        String versionName;
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionName = pInfo.versionName;
            if (!"".equals(versionName)) {
                return versionName.split("\\.")[0];
            }
        } catch (PackageManager.NameNotFoundException e) {
            // version name unavailable
        }
        return null;
    }


    public void showInterstitialAd(final DoneCallback<Boolean> callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If there is no ad, or it is not loaded, callback fires at once. Otherwise it fires
                // from the listener set after show(), which also requests the next ad.
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            AppUtils.this.requestAd();
                            callback.done(true);
                        }
                    });
                } else {
                    callback.done(true);
                }
            }
        });
    }


    public String getCompactDate() {
        Date date = new Date();
        // Eight digits in year, month, day order, in the device's default time zone.
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        return formatter.format(date);
    }

    public String getTimestamp() {
        Date date = new Date();
        // Uses the default locale and time zone, unlike getCompactDate, which fixes the locale.
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(date);
    }


    public String getAndroidId() {
        return Settings.Secure.getString(activity.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public RegionDao.RegionEnum getSavedRegion() {
        // getPreferences opens a file named after the attached activity's class, so which activity
        // is attached decides what is read. A missing value reaches regionFromCode as null.
        final SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        String currentRegion = prefs.getString(activity.getString(R.string.user_region), null);
        return regionFromCode(currentRegion);
    }


    /**
     * Runs only while the attached activity is visible. It compares the installed version code
     * with the hosted code read from the property named by the code string resource. Installed 10
     * with hosted "12" shows the dialog, while hosted "10" does not. A missing or non-numeric
     * value throws and skips the check.
     */
    public void checkForUpdate() {
        if (activity.getVisible()) {
            try {
                int versionCode = getVersionCode();
                int hostedVersion = Integer.parseInt(PropertyDao.getInstance().getProperty(activity.getString(R.string.code), null));
                if (versionCode < hostedVersion) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog cannot be dismissed by back or an outside touch; its only
                            // button opens the store page and finishes the activity.
                            new AlertDialog.Builder(activity)
                                    .setTitle(activity.getString(R.string.updateMessageTitle))
                                    .setMessage(activity.getString(R.string.updateMessageBody))
                                    .setPositiveButton(activity.getString(R.string.update), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            PianoViewUtils.openMarketPage(activity);
                                            activity.finish();
                                        }
                                    }).setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert).show();
                        }
                    });
                }
            } catch (Exception e) {
                // update check is skipped on failure
            }
        }
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }
}
