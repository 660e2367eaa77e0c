// Stand-in for the Firebase realtime database client (in-process, per-URL JSON trees): the data
// at one location as it was when read.
package com.firebase.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final Firebase ref;
    private final Object tree;

    DataSnapshot(Firebase ref, Object tree) {
        this.ref = ref;
        this.tree = tree;
    }

    /** Map, List, String, Long, Double, Boolean or null. */
    public Object getValue() {
        return Trees.toJava(tree);
    }

    /** Mapped through Jackson; null when there is no data. */
    public <T> T getValue(Class<T> type) {
        return Trees.convert(tree, type);
    }

    public boolean exists() {
        return tree != null;
    }

    /** The children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (tree instanceof Map) {
            for (Map.Entry<?, ?> child : ((Map<?, ?>) tree).entrySet()) {
                children.add(new DataSnapshot(ref.child((String) child.getKey()), child.getValue()));
            }
        }
        return children;
    }

    public String getKey() {
        return ref.getKey();
    }
}
