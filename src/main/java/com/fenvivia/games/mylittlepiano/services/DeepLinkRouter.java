/*
 * Routes an incoming URI to a screen of the app. navigate runs route on the background executor;
 * route takes the last path segment as the id and picks a handler by which destination path
 * appears among the segments, or, for YouTube, anywhere in the URI, and otherwise hands the URI to
 * the system as ACTION_VIEW. Each handler puts extras on the Intent held by a Destination constant
 * and reports that destination or null, and navigate then starts that Intent. setActivity must run
 * before Destination is first used, since each constant builds its Intent from the static activity
 * once and reuses it for every later link.
 */
package com.fenvivia.games.mylittlepiano.services;

import android.content.Intent;
import android.net.Uri;

import com.fenvivia.games.mylittlepiano.activities.BaseActivity;
import com.fenvivia.games.mylittlepiano.admin_activities.PianoActivityAdmin;
import com.fenvivia.games.mylittlepiano.admin_activities.ProductActivity;
import com.fenvivia.games.mylittlepiano.admin_activities.SongListActivityAdmin;
import com.fenvivia.games.mylittlepiano.admin_activities.VideoViewActivityAdmin;
import com.fenvivia.games.mylittlepiano.billing.purchase.PurchaseFlow;
import com.fenvivia.games.mylittlepiano.listeners.DoneCallback;
import com.fenvivia.games.mylittlepiano.core.KeyboardMode;
import com.fenvivia.games.mylittlepiano.core.ScreenTag;
import com.fenvivia.games.mylittlepiano.data.ProductDao;
import com.fenvivia.games.mylittlepiano.data.SongRepository;
import com.fenvivia.games.mylittlepiano.data.StatisticsRepository;
import com.fenvivia.games.mylittlepiano.data.UserSession;
import com.fenvivia.games.mylittlepiano.models.Product;
import com.fenvivia.games.mylittlepiano.models.Response;
import com.fenvivia.games.mylittlepiano.models.Song;

import java.util.List;

public class DeepLinkRouter {
    private static final DeepLinkRouter instance = new DeepLinkRouter();
    /**
     * Static so the Destination constructors can reach it; it is read when the enum initialises
     * and on every navigation.
     */
    private static BaseActivity activity;

    private DeepLinkRouter() {
    }

    public static DeepLinkRouter getInstance() {
        return instance;
    }

    /**
     * Reports null so navigate starts nothing beyond the ACTION_VIEW intent sent here.
     */
    private void openUri(Uri uri, DoneCallback<Destination> callback) {
        Intent appLinkIntent = new Intent(Intent.ACTION_VIEW, uri);

        activity.startActivity(appLinkIntent);
        callback.done(null);
    }

    /**
     * Overwrites currentCatId on the shared CATEGORY intent; other extras set by earlier links
     * stay on it.
     */
    private void openCategory(String categoryId, DoneCallback<Destination> callback) {
        Destination.CATEGORY.getIntent().putExtra("currentCatId", categoryId);

        callback.done(Destination.CATEGORY);
    }

    /**
     * Opens no screen through navigate: it reports null at once, while the product lookup,
     * availability check and purchase flow go on asynchronously, the flow being started on the UI
     * thread with the caller's screen tag.
     */
    private void openProduct(String productId, final DoneCallback<Destination> callback, final ScreenTag screenTag) {
        Destination.PRODUCT.getIntent().putExtra("productId", productId);

        ProductDao.getInstance().getProduct(productId, new DoneCallback<Product>() {
            @Override
            public void done(final Product product) {
                product.isAvailable(new DoneCallback<Response>() {
                    @Override
                    public void done(final Response response) {
                        response.setListingDialog(true);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PurchaseFlow.getInstance().startPurchase(activity, screenTag, response, product, new DoneCallback<Boolean>() {
                                    @Override
                                    public void done(Boolean purchased) {
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });

        callback.done(null);
    }

    /**
     * An action of share, in any letter case, adds the song through UserSession, logs a share-in
     * and opens the shared-song list; a null song reports null. Any other action, or none, loads
     * the song and opens the piano screen for songId in simple keyboard mode.
     */
    private void openSong(final String songId, String action, final DoneCallback<Destination> callback) {
        if (action != null && action.equalsIgnoreCase("share")) {
            UserSession.getInstance().shareSong(songId, new DoneCallback<Song>() {
                @Override
                public void done(Song song) {
                    if (song != null) {
                        StatisticsRepository.getInstance().logShareIn(song.getId());

                        Destination.SHARE.getIntent().putExtra("mode", SongListActivityAdmin.ListMode.SHARED_SONG.toString());
                        callback.done(Destination.SHARE);
                    } else {
                        callback.done(null);
                    }
                }
            });
        } else {
            SongRepository.getInstance().getSong(songId, new DoneCallback<Song>() {
                @Override
                public void done(Song song) {
                    Intent songIntent = Destination.SONG.getIntent();
                    songIntent.putExtra("currentSongId", songId);
                    songIntent.putExtra("keyboardType", KeyboardMode.SIMPLE.toString());

                    callback.done(Destination.SONG);
                }
            });
        }
    }

    /**
     * Checks run in a fixed order and the first match wins. SHARE has the same path as SONG, so it
     * is never matched here; shared songs arrive through the song branch and its action parameter.
     * For example /song/abc?action=share gives segments [song, abc], id abc and the share flow,
     * while a link whose host contains youtube with path /watch has id watch, no matching segment,
     * and is sent whole to the video screen.
     */
    private void route(Uri uri, DoneCallback<Destination> callback, ScreenTag screenTag) {
        String uriString = uri.toString();
        List<String> segments = uri.getPathSegments();
        String id = uri.getLastPathSegment();

        // A URI with no path has no last segment; the callback gets null and navigate still
        // reports true.
        if (id == null || id.equalsIgnoreCase("")) {
            callback.done(null);
            return;
        }

        if (segments.contains(Destination.CATEGORY.getPath())) {
            openCategory(id, callback);
        } else if (segments.contains(Destination.SONG.getPath())) {
            openSong(id, uri.getQueryParameter("action"), callback);
        } else if (segments.contains(Destination.PRODUCT.getPath())) {
            openProduct(id, callback, screenTag);
        } else if (uriString.contains(Destination.YOUTUBE.getPath())) {
            openYoutube(uriString, callback);
        } else {
            openUri(uri, callback);
        }
    }

    private void openYoutube(String uri, DoneCallback<Destination> callback) {
        Destination.YOUTUBE.getIntent().putExtra("url", uri);
        callback.done(Destination.YOUTUBE);
    }

    /**
     * The callback gets true whenever route reports, even with no destination. An exception thrown
     * while route runs on this thread is printed and the callback is not called.
     */
    public void navigate(final Uri uri, final DoneCallback<Boolean> callback, final ScreenTag screenTag) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    route(uri, new DoneCallback<Destination>() {
                        @Override
                        public void done(Destination destination) {
                            callback.done(true);

                            if (destination != null) {
                                activity.startActivity(destination.getIntent());
                            }
                        }
                    }, screenTag);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void setActivity(BaseActivity activity) {
        DeepLinkRouter.activity = activity;
    }

    /**
     * Each constant holds one Intent built at enum initialisation and shared across all
     * navigations.
     */
    private enum Destination {
        CATEGORY("category", SongListActivityAdmin.class),
        SONG("song", PianoActivityAdmin.class),
        PRODUCT("product", ProductActivity.class),
        SHARE("song", SongListActivityAdmin.class),
        YOUTUBE("youtube", VideoViewActivityAdmin.class);

        private String path;
        private Intent intent;

        Destination(String path, Class<?> activityClass) {
            this.path = path;
            this.intent = new Intent(activity, activityClass);
        }

        public String getPath() {
            return path;
        }

        public Intent getIntent() {
            return intent;
        }
    }
}
