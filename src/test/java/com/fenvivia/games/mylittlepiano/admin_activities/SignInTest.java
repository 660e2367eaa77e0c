/*
 * Checks the admin home screen's sign-in behaviour. Answering the sign-in request creates and
 * stores the user and then opens the launch link. A saved login is reused only while it is under
 * 72 hours old, and signing out from the menu resets the menu, preferences, session and purchase
 * cache. home() seeds the activity's private preferences with user 1001 and a lastLogin time
 * before setup() runs, so onCreate sees them. Every test starts and ends signed out.
 */
package com.fenvivia.games.mylittlepiano.admin_activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.SignInScreen;
import com.fenvivia.games.mylittlepiano.StandInApp;
import com.fenvivia.games.mylittlepiano.StandInData;
import com.fenvivia.games.mylittlepiano.data.ProductDao;
import com.fenvivia.games.mylittlepiano.data.PurchaseCache;
import com.fenvivia.games.mylittlepiano.data.UserSession;
import com.fenvivia.games.mylittlepiano.models.Product;
import com.fenvivia.games.mylittlepiano.models.Response;
import com.fenvivia.games.mylittlepiano.models.UserPurchase;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** Sign-in from the home screen (AuthManager), restoring a saved login, and signing out. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Signing out before and after each test means no login from another test is in place when the
     * home screen is created.
     */
    @Before
    public void setUp() throws Exception {
        SignInScreen.signOut();
        StandInApp.start();
    }

    @After
    public void tearDown() throws Exception {
        SignInScreen.signOut();
    }

    @Test
    public void signInResultCreatesTheUserShowsSignedInAndOpensTheLaunchLink() throws Exception {
        // The launch intent carries a category link whose last segment, popular, is expected as
        // currentCatId in the list screen started after sign-in.
        Intent launch = new Intent(Intent.ACTION_MAIN, Uri.parse("https://mylittlepiano.localhost/category/popular"));
        MainActivityAdmin activity = Robolectric.buildActivity(MainActivityAdmin.class, launch).setup().get();
        StandInApp.settle();

        // Peeking leaves the sign-in request in place; SignInScreen then answers it, and the
        // request code is checked first.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, signIn.intent.getAction());
        assertEquals(9001, signIn.requestCode);
        SignInScreen.answer(activity, "2002");

        // The answer creates users/2002 in the songs database with the email and name the sign-in
        // result carried.
        Map<?, ?> user = (Map<?, ?>) StandInData.valueAt(StandInData.SONGS_DB + "4/users/2002");
        assertEquals("2002@example.com", user.get("email"));
        assertEquals("User 2002", user.get("userName"));
        Menu menu = activity.getMenu();
        assertEquals(activity.getString(R.string.signOut), menu.findItem(R.id.sign_in).getTitle().toString());
        assertTrue(menu.findItem(R.id.sign_in).isVisible());
        assertEquals(View.GONE, activity.findViewById(R.id.sign_in_btn).getVisibility());
        // The user id is kept under currentUserId in the activity's private preferences, the same
        // key home() seeds to restore a login.
        assertEquals("2002", activity.getPreferences(Context.MODE_PRIVATE).getString("currentUserId", ""));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SongListActivityAdmin.class.getName(), opened.getComponent().getClassName());
        assertEquals("popular", opened.getStringExtra("currentCatId"));
        // The device's record in the statistics database is linked to the signed-in user.
        assertEquals("2002", ((Map<?, ?>) StandInData.valueAt(StandInData.STATS_DB + "deviceInfo/" + StandInApp.DEVICE_ID)).get("userId"));
    }

    @Test
    public void savedLoginUnderThreeDaysOldSignsInWithoutTheSignInScreen() throws Exception {
        // A login exactly 72 hours old and a value not in the yyyy-MM-dd HH:mm:ss form both need
        // the sign-in screen; at 71 hours the saved login is used.
        assertTrue(startsSignInScreen(hoursAgo(72)));
        assertTrue(startsSignInScreen("yesterday"));
        assertFalse(startsSignInScreen(hoursAgo(71)));
        // The seeded user is loaded, not created again.
        assertEquals("Admin", UserSession.getInstance().getUser().getUserName());
    }

    @Test
    public void signOutFromTheMenuClearsTheSessionAndCaches() throws Exception {
        // Starts signed in from a login saved an hour ago, then caches a purchase so that the
        // sign-out's effect on it can be seen.
        MainActivityAdmin activity = home(hoursAgo(1));
        PurchaseCache.getInstance().putPurchase("download_song", new UserPurchase());
        assertTrue(available("download_song"));

        activity.onOptionsItemSelected(activity.getMenu().findItem(R.id.sign_in));
        StandInApp.settle();

        Menu menu = activity.getMenu();
        assertEquals(activity.getString(R.string.signIn), menu.findItem(R.id.sign_in).getTitle().toString());
        assertFalse(menu.findItem(R.id.sign_in).isVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in_btn).getVisibility());
        // Sign-out writes an empty currentUserId rather than removing it, since a missing key
        // would return null here.
        assertEquals("", activity.getPreferences(Context.MODE_PRIVATE).getString("currentUserId", null));
        assertNull(UserSession.getInstance().getUser());
        assertFalse(PurchaseCache.getInstance().hasPurchase("download_song"));
        // Clearing the cache also makes the product report itself as unavailable.
        assertFalse(available("download_song"));
    }

    /** The home screen started with user 1001's login saved at lastLogin. */
    private static MainActivityAdmin home(String lastLogin) throws InterruptedException {
        // The preferences are written through the controller's activity before setup(), so
        // onCreate already finds the saved login; commit() writes them at once.
        ActivityController<MainActivityAdmin> controller = Robolectric.buildActivity(MainActivityAdmin.class);
        controller.get().getPreferences(Context.MODE_PRIVATE).edit()
                .putString("currentUserId", "1001").putString("lastLogin", lastLogin).commit();
        MainActivityAdmin activity = controller.setup().get();
        StandInApp.settle();
        return activity;
    }

    private static boolean startsSignInScreen(String lastLogin) throws InterruptedException {
        // True when the home screen started any activity for a result, which here is the sign-in
        // request.
        return shadowOf(home(lastLogin)).getNextStartedActivityForResult() != null;
    }

    private static String hoursAgo(int hours) {
        // Formats the current time minus the given hours in the default time zone. Multiplying by
        // a long keeps the product in long for any hours value; 72 hours, for example, gives
        // 259200000 ms.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - hours * 3600_000L));
    }

    private static boolean available(String productId) throws InterruptedException {
        AtomicReference<Response> answer = new AtomicReference<>();
        // Looks the product up and keeps the Response its availability check reports; settle()
        // lets both callbacks run before the answer is read.
        ProductDao.getInstance().getProduct(productId, (Product product) -> product.isAvailable(answer::set));
        StandInApp.settle();
        return answer.get().isSuccess();
    }
}
