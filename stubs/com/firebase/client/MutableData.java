// Stand-in for the Firebase realtime database client (in-process, per-URL JSON trees): the data a
// transaction handler reads and changes.
package com.firebase.client;

import java.util.ArrayList;
import java.util.List;

public class MutableData {
    private final MutableData root;
    private final List<String> path;
    /** The whole tree being changed; held by the root only. */
    private Object tree;

    MutableData(Object tree) {
        this.root = this;
        this.path = new ArrayList<>();
        this.tree = tree;
    }

    private MutableData(MutableData root, List<String> path) {
        this.root = root;
        this.path = path;
    }

    public MutableData child(String path) {
        return new MutableData(root, Trees.concat(this.path, path));
    }

    public <T> T getValue(Class<T> type) {
        return Trees.convert(Trees.get(root.tree, path), type);
    }

    public <T> T getValue(GenericTypeIndicator<T> type) {
        return Trees.convert(Trees.get(root.tree, path), type);
    }

    /** null removes this location. */
    public void setValue(Object value) {
        root.tree = Trees.set(root.tree, path, 0, Trees.toTree(value));
    }

    Object tree() {
        return root.tree;
    }
}
