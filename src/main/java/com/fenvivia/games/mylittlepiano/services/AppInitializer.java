/*
 * Sets up the app's shared services once the admin activity exists, and tears them down again.
 * initialize stores the activity, gives Firebase its context, and gets analytics and enables
 * persistence. It then wires the helper singletons and AppConfig before initFirebase starts each
 * data store on paths read from AppConfig, and Facebook is set up last. The store singletons are
 * fetched when the single eager instance is built, but activity is only set by initialize, so
 * initFacebook and checkSignIn need initialize to have run first; shutdown clears caches and stops
 * observers and services.
 */
package com.fenvivia.games.mylittlepiano.services;

import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.firebase.client.Firebase;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenvivia.games.mylittlepiano.admin_activities.MainActivityAdmin;
import com.fenvivia.games.mylittlepiano.listeners.DoneCallback;
import com.fenvivia.games.mylittlepiano.listeners.ListCallback;
import com.fenvivia.games.mylittlepiano.core.AppConfig;
import com.fenvivia.games.mylittlepiano.core.ListenerType;
import com.fenvivia.games.mylittlepiano.core.PianoButtons;
import com.fenvivia.games.mylittlepiano.data.CategoryDao;
import com.fenvivia.games.mylittlepiano.data.ProductDao;
import com.fenvivia.games.mylittlepiano.data.PropertyDao;
import com.fenvivia.games.mylittlepiano.data.PurchaseCache;
import com.fenvivia.games.mylittlepiano.data.RegionDao;
import com.fenvivia.games.mylittlepiano.data.SongRepository;
import com.fenvivia.games.mylittlepiano.data.StatisticsRepository;
import com.fenvivia.games.mylittlepiano.data.UserSession;
import com.fenvivia.games.mylittlepiano.dialogs.ApiClient;
import com.fenvivia.games.mylittlepiano.dialogs.AppUtils;
import com.fenvivia.games.mylittlepiano.models.Property;
import com.fenvivia.games.mylittlepiano.models.Region;
import com.fenvivia.games.mylittlepiano.models.UserData;
import com.fenvivia.games.mylittlepiano.services.billing.BillingManager;
import com.fenvivia.games.mylittlepiano.services.common.TimerService;
import com.fenvivia.games.mylittlepiano.state.GameState;

import java.util.List;

// Class which initializes all static services and app settings
public class AppInitializer {

    // singleton instance
    private static AppInitializer instance = new AppInitializer();
    /**
     * Set only by initialize and null until then; initFacebook and checkSignIn read it.
     */
    private MainActivityAdmin activity;

    /**
     * These store singletons are fetched while the static instance is being built, so each
     * getInstance runs when AppInitializer is first initialized.
     */
    private SongRepository songRepository = SongRepository.getInstance();
    private CategoryDao categoryDao = CategoryDao.getInstance();
    private StatisticsRepository statisticsRepository = StatisticsRepository.getInstance();
    private PropertyDao propertyStore = PropertyDao.getInstance();
    private UserSession userSession = UserSession.getInstance();
    private FirebaseAnalytics firebaseAnalytics;

    private DoneCallback<Region> regionCallback;

    private AppInitializer() {
        approvalListRepository = ApprovalListRepository.getInstance();
    }

    /**
     * Declared without an initializer, so field initialization does not overwrite the value the
     * constructor body assigns.
     */
    private ApprovalListRepository approvalListRepository;

    public static AppInitializer getInstance() {
        return instance;
    }

    private void initFacebook() {
        // Needs the activity stored by initialize; app event logging is activated only if the SDK
        // reports it finished initializing.
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        if (FacebookSdk.isInitialized()) {
            AppEventsLogger.activateApp(activity.getApplication());
        }
    }

    /**
     * approvalListRepository gets its base URL only after every store here has been initialized.
     */
    private void initFirebase() {
        // Most stores get AppConfig's storage path; properties instead read the songs database and
        // statistics the stats database.
        initRegionDao();
        initCategories();
        loadProperties();
        initSongRepository();
        initBilling();
        initStatistics();
        approvalListRepository.setBaseUrl(AppConfig.getStoragePath());
        Log.i("", "Fire base configuration complete");
    }

    private void initBilling() {
        ProductDao.getInstance().init(AppConfig.getStoragePath());
    }

    private void initRegionDao() {
        RegionDao.getInstance().init(AppConfig.getStoragePath());
        // The callback is set before observeRegions, so it is already in place when observing
        // starts.
        RegionDao.getInstance().setRegionCallback(regionCallback);
        RegionDao.getInstance().observeRegions();
    }

    /**
     * Loads the user's data from the storage path for this Google account and id, and passes the
     * resulting UserData straight to onDone.
     */
    public void signIn(GoogleSignInAccount acct, String userId, final DoneCallback<UserData> onDone) {
        userSession.loadUserData(AppConfig.getStoragePath(), acct, userId, new DoneCallback<UserData>() {
            @Override
            public void done(UserData result) {
                onDone.done(result);
            }
        });
    }

    public void initialize(MainActivityAdmin activity) {
        this.activity = activity;
        // The Firebase context is set before initFirebase starts the stores, and persistence is
        // switched on only if it is not already on.
        Firebase.setAndroidContext(activity);
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        if (!Firebase.getDefaultConfig().isPersistenceEnabled()) {
            Firebase.getDefaultConfig().setPersistenceEnabled(true);
        }

        AppUtils.getInstance().attach(activity);

        ApiClient.getInstance().initialize(activity);
        // Runs before initFirebase, whose steps all read their storage and database paths from
        // AppConfig.
        AppConfig.init(activity);
        DeepLinkRouter.getInstance().setActivity(activity);
        initFirebase();
        initFacebook();
    }

    /**
     * Call this before initialize. initRegionDao hands the current value to RegionDao once, so a
     * later call never reaches it, and without any call null is passed.
     */
    public void setRegionListener(DoneCallback<Region> regionCallback) {
        this.regionCallback = regionCallback;
    }

    public void loadProperties() {
        // The listener is keyed by this object's toString, and the single instance means a repeat
        // call uses the same key. When properties arrive, it asks AppUtils to check for an update.
        propertyStore.registerListener(ListenerType.LISTENER_PROPERTY_LOAD, this.toString(), new ListCallback<Property>() {
            @Override
            public void onItems(List<Property> items) {
                Log.i("", "Properties load complete");
                AppUtils.getInstance().checkForUpdate();
            }
        });
        // The listener is registered before init is called with the songs database path.
        propertyStore.init(AppConfig.getSongsDb());

    }

    public void checkSignIn(final DoneCallback<Boolean> onDone) {
        // BillingManager is started with the activity stored by initialize, and its activation
        // flag is handed unchanged to onDone.
        BillingManager.getInstance().initialize(activity, new DoneCallback<Boolean>() {
            @Override
            public void done(Boolean activated) {
                onDone.done(activated);
            }
        });
    }

    public void initSongRepository() {
        songRepository.initialize(AppConfig.getStoragePath());
    }

    public void initCategories() {
        categoryDao.init(AppConfig.getStoragePath());
    }

    public void initStatistics() {
        statisticsRepository.initialize(AppConfig.getStatsDb());
    }

    /**
     * Leaves activity and firebaseAnalytics set; a later initialize overwrites them.
     */
    public void shutdown() {
        PianoButtons.clearButtons();
        CategoryDao.getInstance().clear();
        SongRepository.getInstance().clearCache();
        GameState.resetIdle();
        AuthManager.getInstance().removeAuthListener();
        BillingManager.getInstance().dispose();
        ProductDao.getInstance().clear();
        MidiPlayer.getInstance().close();
        PurchaseCache.getInstance().clear();
        TimerService.getInstance().stop();
        RegionDao.getInstance().stopObservingRegion();
    }

}
