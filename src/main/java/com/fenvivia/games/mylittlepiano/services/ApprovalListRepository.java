/*
 * Loads one page of approved song ids from the approvalList child of a Firebase database, for
 * callers that page through it by setting a start index on the shared singleton. setBaseUrl must
 * run before loadApprovalList, since the reference is null until then. Each load asks for keys
 * ordered from startIndex, up to the configured page size, and reads the result once. The snapshot
 * becomes a list of ids handed to the callback; a cancelled read hands over an empty list instead.
 */
package com.fenvivia.games.mylittlepiano.services;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.fenvivia.games.mylittlepiano.listeners.DoneCallback;
import com.fenvivia.games.mylittlepiano.core.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ApprovalListRepository {
    private static ApprovalListRepository instance = new ApprovalListRepository();
    /**
     * Page start as a numeric key, shared by every caller of the singleton. It is read when a load
     * begins, so changing it later does not affect a query already sent.
     */
    private int startIndex;
    private Firebase firebaseRef = null;

    private ApprovalListRepository() {
    }

    public static ApprovalListRepository getInstance() {
        return instance;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    /**
     * synchronized only covers building and sending the query; the callback runs later, outside
     * the lock.
     */
    public synchronized void loadApprovalList(final DoneCallback<List<String>> callback) {
        final String startKey = String.valueOf(startIndex);

        firebaseRef
                .startAt(startKey)
                .limitToFirst(AppConfig.getPageSize())
                .orderByKey()
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    // Only the first snapshot is passed on to the callback
                    private boolean handled = false;

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if(handled) {
                            return;
                        } else {
                            List<String> songs = new ArrayList<String>();

                            if(dataSnapshot.getValue() instanceof List) {
                                songs = (List<String>)dataSnapshot.getValue();
                            } else if(dataSnapshot.getValue() instanceof Map) {
                                // When the value arrives as a Map keyed by index strings, keys
                                // startIndex to startIndex + pageSize - 1 are looked up in order
                                // and missing ones are skipped; with startIndex 20 and page size
                                // 10 that is keys "20" to "29".
                                Map<String, String> songsMap = (Map<String, String>) dataSnapshot.getValue();
                                // Cannot fail to parse, since startKey was built from an int.
                                int startIndex = Integer.parseInt(startKey);

                                int limit = startIndex + AppConfig.getPageSize();
                                for(int i = startIndex; i < limit; ++i) {
                                    String currentSongId = songsMap.get(String.valueOf(i));
                                    if (currentSongId != null && songs.size() <= i) {
                                        songs.add(currentSongId);
                                    }
                                }
                            }

                            // Set before the callback, so any later snapshot is ignored.
                            handled = true;
                            callback.done(songs);
                        }
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {
                        // A cancelled or denied read gives an empty page, so the caller goes on.
                        callback.done(new ArrayList<String>());
                    }
                });
    }

    public void setBaseUrl(String baseUrl) {
        // Rebuilds the reference under baseUrl, so a later call points every following load at the
        // new location.
        this.firebaseRef = new Firebase(baseUrl + "/approvalList");
    }

    public int getStartIndex() {
        return startIndex;
    }
}
