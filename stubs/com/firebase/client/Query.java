// Stand-in for the Firebase realtime database client (in-process, per-URL JSON trees): a read of
// one location's children, ordered by key, optionally from a start key and up to a count.
package com.firebase.client;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class Query {
    final String db;
    final List<String> path;
    private final String startKey;
    private final int limit;

    Query(String db, List<String> path, String startKey, int limit) {
        this.db = db;
        this.path = path;
        this.startKey = startKey;
        this.limit = limit;
    }

    public Query startAt(String key) {
        return new Query(db, path, key, limit);
    }

    public Query limitToFirst(int limit) {
        return new Query(db, path, startKey, limit);
    }

    /** Children are always kept in key order here. */
    public Query orderByKey() {
        return this;
    }

    /** The listener gets the current value, then the value again after each change. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Trees.addListener(this, listener);
        return listener;
    }

    /** The listener gets the current value once. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Trees.readOnce(this, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        Trees.removeListener(this, listener);
    }

    /** Every tree is held in this process, so it is always in sync. */
    public void keepSynced(boolean keepSynced) {
    }

    /** The part of the tree at this location that the query selects. */
    @SuppressWarnings("unchecked")
    Object view(Object tree) {
        if (!(tree instanceof Map) || (startKey == null && limit <= 0)) return tree;
        SortedMap<String, Object> children = (SortedMap<String, Object>) tree;
        if (startKey != null) children = children.tailMap(startKey);
        SortedMap<String, Object> selected = new TreeMap<>(Trees.KEY_ORDER);
        for (Map.Entry<String, Object> child : children.entrySet()) {
            if (limit > 0 && selected.size() == limit) break;
            selected.put(child.getKey(), child.getValue());
        }
        return selected.isEmpty() ? null : selected;
    }
}
