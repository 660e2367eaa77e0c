package com.fenvivia.games.mylittlepiano.data;

import android.util.Log;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.fenvivia.games.mylittlepiano.listeners.DoneCallback;
import com.fenvivia.games.mylittlepiano.models.Song;
import com.fenvivia.games.mylittlepiano.models.UserData;

import java.util.Arrays;
import java.util.List;

/**
 * Process-wide singleton holding the signed-in user's UserData, read from and saved back to
 * "<base>/users/<id>". Every change to the user is written to that node at once.
 */
public class UserSession {

    private static UserSession instance = new UserSession();

    private volatile UserData user = null;
    private Firebase userRef = null;

    private UserSession() {
    }

    public static UserSession getInstance() {
        return instance;
    }

    /**
     * With an account the user is keyed by the account id and created from the account on the
     * first sign-in. Without one, pin is taken as the id of an existing user. The callback gets
     * the session's user, or null when there is none; a cancelled read reports null and leaves
     * the session as it was.
     */
    public void loadUserData(String baseUrl, final GoogleSignInAccount acct, String pin, final DoneCallback<UserData> callback) {
        String userId = acct != null ? acct.getId() : pin;
        final Firebase ref = new Firebase(baseUrl + "/users").child(userId);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                userRef = ref;
                user = snapshot.exists() ? snapshot.getValue(UserData.class) : null;
                if (user == null && acct != null) {
                    // First sign-in with this account: the user is created and written.
                    UserData userData = new UserData();
                    userData.setId(acct.getId());
                    userData.setEmail(acct.getEmail());
                    userData.setUserName(acct.getDisplayName());
                    user = userData;
                    save(null);
                }
                callback.done(user);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.i("", "User could not be loaded: " + firebaseError.getMessage());
                callback.done(null);
            }
        });
    }

    /**
     * Writes the whole user node; onSaved, when given, gets true once the write succeeded.
     */
    private void save(final DoneCallback<Boolean> onSaved) {
        userRef.setValue(user, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                if (firebaseError != null) {
                    Log.i("", "User could not be saved: " + firebaseError.getMessage());
                }
                if (onSaved != null) {
                    onSaved.done(firebaseError == null);
                }
            }
        });
    }

    /**
     * Null when signed out.
     */
    public UserData getUser() {
        return user;
    }

    public String getUserId() {
        return user == null ? "" : user.getId();
    }

    public String getUserEmail() {
        return user == null ? "" : user.getEmail();
    }

    public boolean isAdmin() {
        return user != null && isAdminUser(user.getId());
    }

    /**
     * Admins are listed in the "admins" property as "|"-separated user ids, e.g. "123|456". A
     * property that is not loaded yet counts as no admins.
     */
    public boolean isAdminUser(String userId) {
        String admins = PropertyDao.getInstance().getProperty("admins", null);
        return admins != null && Arrays.asList(admins.split("\\|")).contains(userId);
    }

    /**
     * The user's stored rating of the song, or "" when not rated or signed out.
     */
    public String getRating(String songId) {
        if (user == null || !user.getSongsRated().containsKey(songId)) {
            return "";
        }
        return user.getSongsRated().get(songId);
    }

    /**
     * Stores the rating with the user; the callback gets the rating once it is saved.
     */
    public void rateSong(String songId, final String rating, final DoneCallback<String> callback) {
        user.getSongsRated().put(songId, rating);
        save(new DoneCallback<Boolean>() {
            @Override
            public void done(Boolean saved) {
                if (saved && callback != null) {
                    callback.done(rating);
                }
            }
        });
    }

    public void uploadSong(String songId) {
        addSong(user.getSongsUploaded(), songId);
    }

    public void downloadSong(String songId) {
        addSong(user.getSongsDownloaded(), songId);
    }

    /**
     * A song shared with this user: it is loaded, added to the user's shared songs and reported.
     * Signed out there is nobody to share with, and the callback gets null.
     */
    public void shareSong(final String songId, final DoneCallback<Song> callback) {
        if (user == null) {
            callback.done(null);
            return;
        }
        SongRepository.getInstance().getSong(songId, new DoneCallback<Song>() {
            @Override
            public void done(Song song) {
                addSong(user.getSongsShared(), song.getId());
                callback.done(song);
            }
        });
    }

    private void addSong(List<String> songIds, String songId) {
        if (!songIds.contains(songId)) {
            songIds.add(songId);
            save(null);
        }
    }

    /**
     * Signed out, each list is empty, which the song list shows as no result.
     */
    public void loadSharedSongs(DoneCallback<List<Song>> callback) {
        SongRepository.getInstance().getSongs(user == null ? null : user.getSongsShared(), callback);
    }

    public void loadUploadedSongs(DoneCallback<List<Song>> callback) {
        SongRepository.getInstance().getSongs(user == null ? null : user.getSongsUploaded(), callback);
    }

    public void loadDownloadedSongs(DoneCallback<List<Song>> callback) {
        SongRepository.getInstance().getSongs(user == null ? null : user.getSongsDownloaded(), callback);
    }

    public void signOut() {
        user = null;
        userRef = null;
    }
}
