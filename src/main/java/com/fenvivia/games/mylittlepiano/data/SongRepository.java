/*
 * Keeps one process-wide cache of songs and reads and writes songs in a Firebase database. Full
 * songs live under /songs, and copies with their verses emptied live under /songInfo, which also
 * holds the play, learn and rating counters. initialize must run before any other database method,
 * because each of them dereferences the references it sets. Every read passes through
 * cacheSnapshot, which drops deleted or id-less songs; when a song is already cached, it only
 * copies the fetched verses onto it, so a list read from /songInfo followed by getSong fills the
 * verses in. Counter and rating updates run as Firebase transactions on a background executor, and
 * results return through DoneCallback.
 */
package com.fenvivia.games.mylittlepiano.data;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.MutableData;
import com.firebase.client.Transaction;
import com.firebase.client.ValueEventListener;
import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.billing.purchase.PurchaseFlow;
import com.fenvivia.games.mylittlepiano.listeners.DoneCallback;
import com.fenvivia.games.mylittlepiano.core.ImageLocation;
import com.fenvivia.games.mylittlepiano.core.ScreenTag;
import com.fenvivia.games.mylittlepiano.core.SongStatus;
import com.fenvivia.games.mylittlepiano.dialogs.AppUtils;
import com.fenvivia.games.mylittlepiano.exceptions.ServiceException;
import com.fenvivia.games.mylittlepiano.models.Hand;
import com.fenvivia.games.mylittlepiano.models.Region;
import com.fenvivia.games.mylittlepiano.models.Response;
import com.fenvivia.games.mylittlepiano.models.Song;
import com.fenvivia.games.mylittlepiano.models.SongProduct;
import com.fenvivia.games.mylittlepiano.models.Type;
import com.fenvivia.games.mylittlepiano.services.BackgroundExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SongRepository {

    /**
     * Created when the class loads, so getInstance never returns null and all callers share one
     * cache.
     */
    private static SongRepository instance = new SongRepository();
    /**
     * Synchronized because it is read and written from Firebase callbacks, AsyncTask threads and
     * background-executor threads.
     */
    private Map<String, Song> songCache = Collections.synchronizedMap(new HashMap<String, Song>());

    /**
     * Null until initialize runs. songsRef points at the full songs and songInfoRef at the
     * verse-less copies and counters.
     */
    private Firebase songsRef = null;
    private Firebase thumbnailRef = null;
    private Firebase songInfoRef = null;


    private SongRepository() {
    }

    public static SongRepository getInstance() {
        return instance;
    }

    /**
     * Merges one fetched snapshot into the cache and returns the whole cache, so callers look
     * their id up again rather than using the parsed object. That lookup yields null for a song
     * that was dropped.
     */
    private Map<String, Song> cacheSnapshot(String songId, DataSnapshot snapshot) {
        try {
            Song fetchedSong = snapshot.getValue(Song.class);
            // A null snapshot leaves the cache untouched; a song with an empty id or DELETED
            // leaves the cache, so callers leave it out.
            if (isValidSong(fetchedSong)) {
                Song song = songCache.get(songId);
                // An existing entry keeps its object and metadata and takes only the fetched
                // verses, so references already handed out see the new verses.
                if (song != null) {
                    song.setVerseList(fetchedSong.getVerseList());
                    songCache.put(songId, song);
                } else {
                    songCache.put(songId, fetchedSong);
                }
            } else if (fetchedSong != null) {
                songCache.remove(songId);
            }
        } catch (Exception e) {
            // Parse failures are printed, and the song is left out as well.
            e.printStackTrace();
            songCache.remove(songId);
        }
        return songCache;
    }

    /**
     * Stores a copy of the song under /songInfo/<id> with an empty verse list, so the info node
     * holds the song's fields without its verses; getSongs reads from this node.
     */
    private void writeSongInfo(Song song) {
        Song songInfo = new Song(song);
        if (songInfo.getVerseList() != null) {
            songInfo.getVerseList().clear();
        }
        songInfoRef.child(song.getId()).setValue(songInfo);
    }

    /**
     * A song is valid when it is non-null, its id isn't the empty string, and its status isn't
     * DELETED in any letter case. A null id or null status still passes.
     */
    private boolean isValidSong(Song song) {
        return (song != null && !"".equalsIgnoreCase(song.getId()) && !SongStatus.DELETED.toString().equalsIgnoreCase(song.getStatus()));
    }

    /**
     * Adds one to /songInfo/<id>/learnCount in a Firebase transaction off the calling thread; the
     * outcome is only logged.
     */
    public void incrementLearnCount(final String songId) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                songInfoRef.child(songId).child("learnCount").runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData currentData) {
                        Long value = currentData.getValue(Long.class);
                        // Only an existing number is raised, so an empty node stays empty.
                        // Firebase may rerun doTransaction with fresher data, so the sum is always
                        // taken from currentData.
                        if (value != null)
                            currentData.setValue(value + 1);
                        return Transaction.success(currentData);
                    }

                    @Override
                    public void onComplete(FirebaseError firebaseError, boolean committed,
                                           DataSnapshot currentData) {
                        //This method will be called once with the results of the transaction.
                        Log.i("", firebaseError != null ?
                                "Firebase Count increment failed for key " + songId :
                                "Firebase Count increment succeeded for key " + songId);
                    }
                });
            }
        });
    }

    /**
     * Runs the same transaction as incrementLearnCount, on playCount; exceptions thrown while
     * starting it are swallowed.
     */
    public void incrementPlayCount(final String songId) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    songInfoRef.child(songId).child("playCount").runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(MutableData currentData) {
                            Long value = currentData.getValue(Long.class);
                            if (value != null)
                                currentData.setValue(value + 1);
                            return Transaction.success(currentData);
                        }

                        @Override
                        public void onComplete(FirebaseError firebaseError, boolean committed,
                                               DataSnapshot currentData) {
                            //This method will be called once with the results of the transaction.
                            Log.i("", firebaseError != null ?
                                    "Firebase Count increment failed for key " + songId :
                                    "Firebase Count increment succeeded for key " + songId);
                        }
                    });
                } catch (Exception e) {

                }
            }
        });

    }

    /**
     * Looks up the song's product on a background thread, asks whether it is available, then
     * starts a purchase by region. IN buys the single song with a message naming it; US opens the
     * listing dialog for the current subscription. Other regions start nothing, and the callback
     * is passed on to PurchaseFlow rather than called here.
     */
    public void checkAndPurchase(final Song song, final Activity activity, final ScreenTag screen, final DoneCallback<Boolean> callback) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final SongProduct songProduct = ProductDao.getInstance().getSongProduct(song.getId());

                DoneCallback availabilityCallback = new DoneCallback<Response>() {
                    @Override
                    public void done(Response response) {
                        Region region = RegionDao.getInstance().getCurrentRegion();
                        switch (region.getRegionEnum()) {
                            case IN:
                                response.setListingDialog(false);
                                response.setMessage("Please unlock " + song.getName());
                                PurchaseFlow.getInstance().startPurchase(activity, screen, response, songProduct, callback);
                                break;
                            case US:
                                response.setListingDialog(true);
                                PurchaseFlow.getInstance().startPurchase(activity, screen, response, ProductDao.getInstance().getCurrentSubscription(), callback);
                                break;
                        }
                    }
                };

                songProduct.isAvailable(availabilityCallback);
            }
        });
    }

    /**
     * Throws ServiceException when the id isn't cached; unlike getSong, it never reaches the
     * database.
     */
    public Song getCachedSong(String songId) throws ServiceException {
        if (songCache.get(songId) == null) {
            throw new ServiceException("No song found with name:" + songId);
        }
        return songCache.get(songId);
    }

    /**
     * Reads each id once from /songInfo and collects the songs that survive cacheSnapshot. The
     * counter counts answers of both kinds, so a cancelled or dropped id still lets the callback
     * fire. The list follows arrival order, not songIds. Example: three ids with one deleted give
     * a callback after the third answer, holding two songs.
     */
    public void getSongs(final List<String> songIds, final DoneCallback<List<Song>> callback) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final List<Song> songs = new ArrayList<>();
                final AtomicInteger counter = new AtomicInteger(0);
                // A null or empty list answers at once with an empty list, since no listener would
                // ever bring the counter to the size.
                if (songIds == null || songIds.isEmpty()) {
                    callback.done(songs);
                    return;
                }

                // Duplicate ids are fetched and counted once per copy, so the same song can appear
                // in the list more than once.
                for (final String songId : songIds) {

                    ValueEventListener listener = new ValueEventListener() {
                        @Override
                        public void onDataChange(final DataSnapshot snapshot) {
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    counter.incrementAndGet();
                                    Map<String, Song> cachedItems = cacheSnapshot(songId, snapshot);
                                    Song song = cachedItems.get(songId);
                                    if (song != null) {
                                        songs.add(song);
                                    }
                                    // An exact match makes the callback fire once, when the last
                                    // id has answered.
                                    if (counter.get() == songIds.size() && callback != null) {
                                        callback.done(songs);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onCancelled(FirebaseError firebaseError) {
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    counter.incrementAndGet();
                                    if (counter.get() == songIds.size()) {
                                        if (callback != null) {
                                            callback.done(songs);
                                        }
                                    }
                                }
                            });
                        }
                    };

                    // A one-shot read, so later changes to this node neither re-cache the song nor
                    // grow the delivered list.
                    songInfoRef.child(songId).addListenerForSingleValueEvent(listener);
                    Log.i("", "Song not found in cache, fetching from DB: " + songId);
                }
            }
        });
    }

    /**
     * Returns the cached song when it already has verses. Otherwise it reads the full song from
     * /songs/<id>, merges it through cacheSnapshot and passes it on. On any error it shows the
     * songError toast and never calls back.
     */
    public void getSong(final String songId, final DoneCallback<Song> callback) {
        Song song = songCache.get(songId);
        // A null callback or an empty id only shows the error toast.
        if (callback == null || "".equalsIgnoreCase(songId)) {
            AppUtils.getInstance().showToast(R.string.songError);
            return;
        }
        // A cached song without verses, such as one loaded by getSongs from the verse-less info
        // node, is fetched again in full.
        if (song == null || song.getVerseList().isEmpty()) {

            ValueEventListener listener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    Map<String, Song> cachedItems = cacheSnapshot(songId, snapshot);
                    Song song = cachedItems.get(songId);
                    if (song != null) {
                        callback.done(song);
                    } else {
                        AppUtils.getInstance().showToast(R.string.songError);
                    }
                    // Removing the listener after its first answer turns this persistent listener
                    // into a single read.
                    songsRef.child(songId).removeEventListener(this);
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {
                    AppUtils.getInstance().showToast(R.string.songError);
                    songsRef.child(songId).removeEventListener(this);
                }
            };

            songsRef.child(songId).addValueEventListener(listener);
            Log.i("", "Song not found in cache, fetching from DB: " + songId);
        } else {
            // A cached entry with DELETED status is refused with the toast instead of being
            // returned.
            if (!SongStatus.DELETED.toString().equalsIgnoreCase(song.getStatus())) {
                callback.done(song);
            } else {
                AppUtils.getInstance().showToast(R.string.songError);
            }
        }
    }

    /**
     * Updates the rating fields of /songInfo/<id> in a transaction on a background thread; the
     * outcome is only logged.
     */
    public void rateSong(final String songId, final Float rating) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                songInfoRef.child(songId).runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData currentData) {
                        Song song = currentData.getValue(Song.class);
                        // No local data yet: leave it unchanged and let the transaction retry
                        if (song == null) {
                            return Transaction.success(currentData);
                        }
                        // Only ratingCount and currentRating are written back, so the node's other
                        // fields stay as the transaction found them.
                        song.incrementRating(rating);
                        currentData.child("ratingCount").setValue(song.getRatingCount());
                        currentData.child("currentRating").setValue(song.getCurrentRating());
                        return Transaction.success(currentData);
                    }

                    @Override
                    public void onComplete(FirebaseError firebaseError, boolean committed,
                                           DataSnapshot currentData) {
                        //This method will be called once with the results of the transaction.
                        Log.i("", firebaseError != null ?
                                "Firebase Count increment failed for key " + songId :
                                "Firebase Count increment succeeded for key " + songId);
                    }
                });
            }
        });

    }


    /**
     * Builds the references by appending /songs and /songInfo to baseUrl; this must happen before
     * any read or write here.
     */
    public void initialize(String baseUrl) {
        songsRef = new Firebase(baseUrl + "/songs");
        songInfoRef = new Firebase(baseUrl + "/songInfo");
        thumbnailRef = new Firebase(ImageLocation.THUMBNAIL.getCachePath());
    }


    /**
     * Runs only when the connectivity check reports a connection; otherwise nothing is written and
     * the callback is not called.
     */
    public void saveSong(final Song song, final DoneCallback<Song> callback) {
        if (song == null) {
            return;
        }
        DoneCallback<Boolean> connectionCallback = new DoneCallback<Boolean>() {
            @Override
            public void done(Boolean isConnected) {
                if (isConnected) {
                    String songId = song.getId();
                    // A missing id marks a new song, which gets its creator, creation time, FREE
                    // type, RIGHT hand, PUBLISHED status and a generated id. With no signed-in
                    // user, nothing is saved and the callback is not called.
                    if (songId == null || songId.isEmpty()) {
                        if (UserSession.getInstance().getUser() == null)
                            return;

                        // The new id joins creation millis and the lower-cased name with spaces
                        // and the characters database keys can't hold (. # $ [ ] /) turned to
                        // underscores. At 1234 millis, "Happy Birthday" becomes
                        // "1234_happy_birthday".
                        String curTime = String.valueOf(System.currentTimeMillis());
                        song.setCreatedByUserId(UserSession.getInstance().getUser().getId());
                        song.setCreatedOn(curTime);
                        song.setType(Type.FREE);
                        song.setHand(Hand.RIGHT);
                        song.setCreatedByUserName(UserSession.getInstance().getUser().getUserName());
                        songId = curTime + "_" + song.getName().toLowerCase().replaceAll("[ .#$\\[\\]/]", "_");
                        song.setId(songId);
                        song.setStatus(SongStatus.PUBLISHED.toString());
                    }

                    // The full song goes to /songs/<id> and the verse-less copy to /songInfo/<id>.
                    // The info write starts at once and does not wait for the first write to
                    // finish.
                    Firebase firebase = songsRef.child(songId);
                    firebase.setValue(song, new Firebase.CompletionListener() {
                        @Override
                        public void onComplete(FirebaseError firebaseError, Firebase ref) {
                            if (firebaseError != null) {
                                Log.i("", "Song could not be saved: " + song.getName() + firebaseError.getMessage());
                            } else {
                                Log.i("", "Song saved successfully: " + song.getName());
                                // The cache and the callback see only a valid song after a
                                // successful write; a failure is only logged.
                                if (isValidSong(song)) {
                                    songCache.put(song.getId(), song);
                                    if (callback != null) {
                                        callback.done(song);
                                    }
                                }
                            }
                        }
                    });
                    firebase.push();
                    writeSongInfo(song);
                }
            }
        };

        AppUtils.getInstance().checkConnectivity(connectionCallback);
    }

    /**
     * Overwrites /songs/<id> and /songInfo/<id> with no connectivity check and no id generation,
     * so the song must already carry an id. Unlike saveSong, the callback runs after any
     * successful write, even for a song too invalid to be cached.
     */
    public void updateSong(final Song song, final DoneCallback<Song> callback) {
        if (song == null) {
            return;
        }


        Firebase firebase = songsRef.child(song.getId());
        firebase.setValue(song, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase ref) {
                if (firebaseError != null) {
                    Log.i("", "Song could not be saved: " + song.getName() + firebaseError.getMessage());
                } else {
                    Log.i("", "Song saved successfully: " + song.getName());
                    if (isValidSong(song)) {
                        songCache.put(song.getId(), song);
                    }
                    if (callback != null) {
                        callback.done(song);
                    }
                }
            }
        });
        firebase.push();
        writeSongInfo(song);

    }

    public boolean isPlayable(Song song, int srcType) {
        return true;
    }

    /**
     * Empties the cache, so later getSong calls read from the database again.
     */
    public void clearCache() {
        songCache.clear();
    }
}
