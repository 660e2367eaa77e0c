// Stand-in for the Firebase realtime database client (in-process, per-URL JSON trees): a
// reference to one location, "scheme://host[:port]" naming the database and the path the location.
package com.firebase.client;

import android.content.Context;

import java.util.List;

public class Firebase extends Query {
    private static final Config defaultConfig = new Config();

    public interface CompletionListener {
        void onComplete(FirebaseError error, Firebase ref);
    }

    public Firebase(String url) {
        this(url.substring(0, end(url)), Trees.split(url.substring(end(url))));
    }

    Firebase(String db, List<String> path) {
        super(db, path, null, 0);
    }

    /** End of "scheme://host[:port]" in url. */
    private static int end(String url) {
        int slash = url.indexOf('/', url.indexOf("://") + 3);
        return slash < 0 ? url.length() : slash;
    }

    /** Nothing to keep: the trees live in this process. */
    public static void setAndroidContext(Context context) {
    }

    public static Config getDefaultConfig() {
        return defaultConfig;
    }

    /** For tests and the start: drops every tree and every listener. */
    public static void resetAll() {
        Trees.reset();
    }

    /** For the stand-in backend, which reads the database on its server's side: the value here now, as plain values. */
    public Object currentValue() {
        return Trees.toJava(Trees.get(db, path));
    }

    /** As the real client, a path with '.', '#', '$', '[' or ']' is refused. */
    public Firebase child(String path) {
        if (path.matches(".*[.#$\\[\\]].*")) {
            throw new IllegalArgumentException("Invalid Firebase path: " + path);
        }
        return new Firebase(db, Trees.concat(this.path, path));
    }

    /** The last path key; null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** A child under a new unique key that sorts after the keys pushed before it. */
    public Firebase push() {
        return child(Trees.pushKey());
    }

    public void setValue(Object value) {
        setValue(value, null);
    }

    /** null removes the location. The listener is told on the main thread. */
    public void setValue(Object value, final CompletionListener listener) {
        Trees.write(db, path, Trees.toTree(value));
        if (listener != null) {
            Trees.postToMain(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(null, Firebase.this);
                }
            });
        }
    }

    /**
     * Runs the handler on the current data and stores its result, running it again if the data
     * changed meanwhile; onComplete follows on the main thread.
     */
    public void runTransaction(final Transaction.Handler handler) {
        while (true) {
            Object current = Trees.get(db, path);
            Transaction.Result result = handler.doTransaction(new MutableData(current));
            synchronized (Trees.LOCK) {
                if (Trees.get(db, path) != current) continue;
                Object value = result.data.tree();
                Trees.write(db, path, value);
                final DataSnapshot snapshot = new DataSnapshot(this, value);
                Trees.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        handler.onComplete(null, true, snapshot);
                    }
                });
                return;
            }
        }
    }
}
