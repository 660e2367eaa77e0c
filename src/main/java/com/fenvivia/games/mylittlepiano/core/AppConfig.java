/*
 * Holds app-wide configuration in static fields. init copies database names, API gateway URLs and
 * image settings from the activity's string resources, writes remote and local image paths into
 * the ImageLocation constants, and builds Firebase Storage references from the remote paths. The
 * build type selects DEV for "debug" and PROD otherwise, once, and each environment getter returns
 * the matching dev or prod value. init must run before those getters, because the string fields
 * stay null until it does.
 */
package com.fenvivia.games.mylittlepiano.core;

import android.app.Activity;

import com.fenvivia.games.mylittlepiano.BuildConfig;
import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.dialogs.AppUtils;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.paytm.pgsdk.PaytmPGService;

public final class AppConfig {

    /**
     * Fixed at 30 items a page; nothing here overrides it.
     */
    public static int getPageSize(){
        return 30;
    }

    /**
     * Image paths include the app's version name, so remote image locations differ per version;
     * calling init again recomputes every field and ImageLocation path.
     */
    public static void init(Activity context){
        storageRoot = AppUtils.getInstance().getVersionName();

        songsDevDb = context.getString(R.string.SONGS_DEV_DB);
        songsProdDb = context.getString(R.string.SONGS_PROD_DB);

        statsDevDb = context.getString(R.string.STATS_DEV_DB);
        statsProdDb = context.getString(R.string.STATS_PROD_DB);
        imageBaseUrl = context.getString(R.string.IMAGE_STORAGE) + storageRoot;

        apiGatewayDev = context.getString(R.string.apigatewaydev);
        apiGatewayProd = context.getString(R.string.apigatewayprod);

        imageExt = context.getString(R.string.IMAGE_EXT);

        // Cache path example: with base B and spotlight folder name S, the path is B/S/, trailing
        // slash included, and that URL is handed to Firebase Storage below.
        ImageLocation.SPOTLIGHT.setCachePath(imageBaseUrl + "/" + context.getString(R.string.spotlight) + "/");
        ImageLocation.SPOTLIGHT.setFilesPath(context.getFilesDir().getAbsolutePath() + "/" + context.getString(R.string.spotlight) + "/");

        ImageLocation.THUMBNAIL.setCachePath(imageBaseUrl + "/" + context.getString(R.string.thumbnails) + "/");
        ImageLocation.THUMBNAIL.setFilesPath(context.getFilesDir() + "/" + context.getString(R.string.thumbnails) + "/");

        // getReferenceFromUrl throws IllegalArgumentException unless given a valid Firebase
        // Storage URL, so the IMAGE_STORAGE resource must produce one.
        spotlightRef = FirebaseStorage.getInstance()
                .getReferenceFromUrl(ImageLocation.SPOTLIGHT.getCachePath());
        thumbnailRef = FirebaseStorage.getInstance()
                .getReferenceFromUrl(ImageLocation.THUMBNAIL.getCachePath());
    }

    public enum Environment {
        DEV,
        PROD
    }

    private static StorageReference spotlightRef;

    private static StorageReference thumbnailRef;

    private static String songsDevDb;
    private static String songsProdDb;

    private static String statsDevDb;
    private static String statsProdDb;

    private static String imageBaseUrl;
    private static String apiGatewayDev;
    private static String apiGatewayProd;
    private static String storageRoot;

    private static String pathSuffix = "";

    private static String imageExt;

    /**
     * Fixed at class load; "release" or any custom build type counts as PROD.
     */
    private static final Environment environment = BuildConfig.BUILD_TYPE.equals("debug")? Environment.DEV: Environment.PROD;

    /**
     * Overwrites the reference init built; a later init call replaces it again.
     */
    public static void setSpotlightRef(StorageReference spotlightRef) {
        AppConfig.spotlightRef = spotlightRef;
    }

    public static void setThumbnailRef(StorageReference thumbnailRef) {
        AppConfig.thumbnailRef = thumbnailRef;
    }

    public static String getSongsDb() {
        if (environment == Environment.DEV) {
            return songsDevDb;
        } else if (environment == Environment.PROD) {
            return songsProdDb;
        }
        // Reached only if Environment gains a value besides DEV and PROD, since environment is
        // final and non-null.
        return null;
    }

    public static String getStatsDb() {
        if (environment == Environment.DEV) {
            return statsDevDb;
        } else if (environment == Environment.PROD) {
            return statsProdDb;
        }
        return null;
    }

    public static String getApiGateway(){
        if (environment == Environment.DEV) {
            return apiGatewayDev;
        } else if (environment == Environment.PROD) {
            return apiGatewayProd;
        }
        return null;
    }

    public static PaytmPGService getPaytmService() {
        if (environment == Environment.DEV) {
            return PaytmPGService.getStagingService();
        } else if (environment == Environment.PROD) {
            return PaytmPGService.getProductionService();
        }
        return null;
    }

    /**
     * Joins the songs database name and the version name with no separator between them.
     */
    public static String getStoragePath() {
        if (environment == Environment.DEV) {
            return songsDevDb + storageRoot;
        } else if (environment == Environment.PROD) {
            return songsProdDb + storageRoot;
        }
        return null;
    }
}
