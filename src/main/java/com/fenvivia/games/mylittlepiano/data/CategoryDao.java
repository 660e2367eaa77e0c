/*
 * Keeps an insertion-ordered, in-memory cache of categories keyed by category id, and pages each
 * category's song ids in from the "categorySongMapping" node of a Firebase database. When
 * categoryListener receives a snapshot, it rebuilds the whole cache and then hands each registered
 * ListCallback its own copy of the categories. loadSongIds reads from the reference that init
 * creates, so init must run before it. loadSongIds appends ids to the category's own song id list
 * on a background thread and reports back through a DoneCallback.
 */
package com.fenvivia.games.mylittlepiano.data;

import android.os.AsyncTask;
import android.util.Log;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.fenvivia.games.mylittlepiano.listeners.DoneCallback;
import com.fenvivia.games.mylittlepiano.listeners.ListCallback;
import com.fenvivia.games.mylittlepiano.core.AppConfig;
import com.fenvivia.games.mylittlepiano.models.Category;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CategoryDao {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static CategoryDao instance = new CategoryDao();

    /**
     * The synchronized wrapper makes each single get, put or clear atomic, because the Firebase
     * callback and callers touch the map from different threads. LinkedHashMap keeps snapshot
     * order, so listeners receive categories in server order.
     */
    private Map<String, Category> categories = Collections.synchronizedMap(new LinkedHashMap<String, Category>());
    /**
     * Listeners are held by a string key; the same key holds only one callback.
     */
    private Map<String, ListCallback<Category>> listeners = new HashMap<>();

    /**
     * Null until init runs; loadSongIds dereferences it.
     */
    private Firebase categoryRef = null;

    private CategoryDao() {
    }

    public static CategoryDao getInstance() {
        return instance;
    }

    private void notifyListeners() {

        for (ListCallback<Category> listener : listeners.values()) {
            // Each listener gets a fresh list, so changing it alters neither the cache nor what
            // other listeners see.
            listener.onItems(new ArrayList<Category>(categories.values()));
        }
    }

    private ValueEventListener categoryListener = new ValueEventListener() {
        @Override
        public void onCancelled(final FirebaseError error) {
            Log.i("", error.getMessage());
        }

        @Override
        public void onDataChange(final DataSnapshot snapshot) {
            // Clearing first drops categories that were removed on the server, because the loop
            // below only adds.
            categories.clear();
            for(DataSnapshot child : snapshot.getChildren()) {
                Category category = child.getValue(Category.class);
                // Entries with a null or empty catId are skipped, since they would have no usable
                // map key.
                if(category.getCatId() != null && !"".equalsIgnoreCase(category.getCatId())) {
                    // Song ids start empty after every refresh, so paging through loadSongIds
                    // begins again from nothing.
                    category.setSongIds(new ArrayList<String>());
                    categories.put(category.getCatId(), category);

                }
            }
            notifyListeners();

        }
    };

    /**
     * Loads the next page of song ids of the category, starting at its start index.
     */
    public synchronized void loadSongIds(final Category category, final int limit, final DoneCallback<Category> callback) {
        final String startKey = category.getStartIndex() + "";
        // pageEnd is where this page would end. For example, a start index of 20 with a limit of
        // 10 gives 30.
        int pageEnd = category.getStartIndex() + limit;

        // If the list already holds more than pageEnd ids, the method returns without a read and
        // the callback is never called. With a start index of 0, a limit of 20 and 25 ids loaded,
        // it returns here.
        if (category.getSongIds().size() > pageEnd)
            return;

        // The page size is AppConfig.getPageSize(). The same count bounds
        // the Map branch below.
        categoryRef.child(category.getCatId()).child("songIds")
                .startAt(startKey).limitToFirst(AppConfig.getPageSize())
                .orderByKey()
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    // The flag is per request, so each call of loadSongIds gets its own flag.
                    private boolean loaded = false;

                    @Override
                    public void onDataChange(final DataSnapshot snapshot) {
                        // AsyncTask.execute moves the parsing off the thread that delivers
                        // Firebase callbacks.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {

                                // The loaded flag makes only the first snapshot count.
                                if (loaded)
                                    return;
                                loaded = true;
                                // Locking the category's list keeps two pages for the same
                                // category from appending at once.
                                synchronized (category.getSongIds()) {

                                    // Firebase delivers children with array-like integer keys as a
                                    // List and other key sets as a Map, so both shapes are
                                    // handled.
                                    if (snapshot.getValue() instanceof List) {
                                        List<String> songIds = (List<String>) snapshot.getValue();
                                        int counter = 0;
                                        for (String songId : songIds) {
                                            if (songId != null) {
                                                // counter is the position in the returned list. An
                                                // id is appended only when the list holds no more
                                                // than counter entries, so filled positions are
                                                // kept. With 3 ids loaded and 5 returned, positions
                                                // 0 to 2 are skipped and 3 and 4 are appended.
                                                if (category.getSongIds().size() <= counter) // only insert if not already avaialble
                                                    category.getSongIds().add(songId);
                                            }
                                            counter++;
                                        }
                                    } else if (snapshot.getValue() instanceof Map) {
                                        Map<String, String> songIdMap = (Map<String, String>) snapshot.getValue();
                                        // The map's keys are the string forms of positions, so the
                                        // walk rebuilds them from the numeric start key.
                                        int start = Integer.parseInt(startKey);
                                        int end = start + AppConfig.getPageSize();
                                        // For example, with a start of 20 and a page size of 10,
                                        // keys "20" to "29" are looked up. When the list holds 20
                                        // ids, "20" is appended first, then "21", and so on.
                                        for (int counter = start; counter < end; counter++) {
                                            String songId = songIdMap.get(counter + "");
                                            if (songId != null) {
                                                if (category.getSongIds().size() <= counter) // only insert if not already avaialble
                                                    category.getSongIds().add(songId);
                                            }
                                        }
                                    }
                                    loaded = true;
                                    // The callback runs on the background thread while the song id
                                    // lock is still held.
                                    callback.done(category);
                                }
                            }
                        });
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {
                        // A cancelled or denied read adds no ids, but the caller still hears back.
                        callback.done(category);
                    }
                });
    }

    /**
     * This reference is the base for every loadSongIds read.
     */
    public void init(String url) {
        categoryRef = new Firebase(url + "/categorySongMapping");
    }

    /**
     * Answers synchronously from the cache only. It passes null when the id has not been loaded.
     */
    public void getCategory(String catId, DoneCallback<Category> call) {
        call.done(categories.get(catId));
    }

    /**
     * Overwrites any cached category under that id, and notifies no listeners.
     */
    public void putCategory(String catId, Category category) {
        categories.put(catId, category);
    }

    /**
     * Empties the cache and drops every listener. categoryRef is kept, so loadSongIds still works
     * without a new init.
     */
    public void clear() {
        if (categories != null)
            categories.clear();
        listeners.clear();
    }
}
