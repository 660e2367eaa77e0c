// Stand-in for the Firebase realtime database client (in-process, per-URL JSON trees): the trees
// themselves, the value listeners on them, and the conversion between Java values and trees.
package com.firebase.client;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A tree is null, a String, Long, Double, Boolean, or a non-empty SortedMap of child trees in key
 * order. Trees are never changed in place: a write copies the maps along its path, so snapshots
 * can keep the trees they were given.
 */
final class Trees {
    static final Object LOCK = new Object();
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    /** Root tree per database ("scheme://host[:port]"). */
    private static final Map<String, Object> roots = new HashMap<>();
    private static final List<Registration> registrations = new ArrayList<>();
    private static long pushCount;

    /** Key order as Firebase sorts children: integer keys by value first, then the rest as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Long x = intKey(a), y = intKey(b);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null) return -1;
            if (y != null) return 1;
            return a.compareTo(b);
        }
    };

    private Trees() {
    }

    private static Long intKey(String key) {
        if (!key.matches("0|-?[1-9][0-9]{0,9}")) return null;
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? value : null;
    }

    static List<String> split(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) keys.add(key);
        }
        return keys;
    }

    static List<String> concat(List<String> path, String more) {
        List<String> keys = new ArrayList<>(path);
        keys.addAll(split(more));
        return keys;
    }

    static Object get(Object tree, List<String> path) {
        for (String key : path) {
            if (!(tree instanceof Map)) return null;
            tree = ((Map<?, ?>) tree).get(key);
        }
        return tree;
    }

    static Object get(String db, List<String> path) {
        synchronized (LOCK) {
            return get(roots.get(db), path);
        }
    }

    /** The tree with value at path; maps left empty are dropped. */
    @SuppressWarnings("unchecked")
    static Object set(Object tree, List<String> path, int depth, Object value) {
        if (depth == path.size()) return value;
        SortedMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (tree instanceof Map) copy.putAll((Map<String, Object>) tree);
        String key = path.get(depth);
        Object child = set(copy.get(key), path, depth + 1, value);
        if (child == null) copy.remove(key);
        else copy.put(key, child);
        return copy.isEmpty() ? null : copy;
    }

    /** Stores a tree at path and tells every listener whose view of the data changed. */
    static void write(String db, List<String> path, Object value) {
        synchronized (LOCK) {
            Object root = set(roots.get(db), path, 0, value);
            roots.put(db, root);
            for (Registration reg : registrations) {
                if (reg.db.equals(db) && (startsWith(path, reg.path) || startsWith(reg.path, path))) {
                    Object view = reg.query.view(get(root, reg.path));
                    if (!Objects.equals(view, reg.last)) {
                        reg.last = view;
                        deliver(reg, view);
                    }
                }
            }
        }
    }

    private static boolean startsWith(List<String> path, List<String> prefix) {
        return path.size() >= prefix.size() && path.subList(0, prefix.size()).equals(prefix);
    }

    static void addListener(Query query, ValueEventListener listener) {
        synchronized (LOCK) {
            Registration reg = new Registration(query, listener);
            registrations.add(reg);
            reg.last = query.view(get(roots.get(reg.db), reg.path));
            deliver(reg, reg.last);
        }
    }

    static void readOnce(Query query, final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(new Firebase(query.db, query.path), query.view(get(query.db, query.path)));
        postToMain(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    static void removeListener(Query query, ValueEventListener listener) {
        synchronized (LOCK) {
            for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
                Registration reg = it.next();
                if (reg.listener == listener && reg.db.equals(query.db) && reg.path.equals(query.path)) {
                    reg.active = false;
                    it.remove();
                }
            }
        }
    }

    /** Drops every tree and every listener. */
    static void reset() {
        synchronized (LOCK) {
            for (Registration reg : registrations) reg.active = false;
            registrations.clear();
            roots.clear();
        }
    }

    private static void deliver(final Registration reg, final Object view) {
        final DataSnapshot snapshot = new DataSnapshot(new Firebase(reg.db, reg.path), view);
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (reg.active) reg.listener.onDataChange(snapshot);
            }
        });
    }

    static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Unique keys that sort in creation order: 8 characters of time, then 12 of a counter. */
    static synchronized String pushKey() {
        long time = System.currentTimeMillis(), count = ++pushCount;
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--, time /= 64) key[i] = PUSH_CHARS.charAt((int) (time % 64));
        for (int i = 19; i >= 8; i--, count /= 64) key[i] = PUSH_CHARS.charAt((int) (count % 64));
        return new String(key);
    }

    /** A Java value (POJO through Jackson, map, list, scalar) as a tree. */
    static Object toTree(Object value) {
        return fromNode(MAPPER.valueToTree(value));
    }

    private static Object fromNode(JsonNode node) {
        if (node == null || node.isNull() || node.isMissingNode()) return null;
        if (node.isContainerNode()) {
            // Arrays are stored as objects keyed "0", "1", ...
            SortedMap<String, Object> map = new TreeMap<>(KEY_ORDER);
            for (int i = 0; node.isArray() && i < node.size(); i++) put(map, String.valueOf(i), node.get(i));
            for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> field = it.next();
                put(map, field.getKey(), field.getValue());
            }
            return map.isEmpty() ? null : map;
        }
        if (node.isIntegralNumber()) return node.longValue();
        if (node.isNumber()) {
            double d = node.doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Object) (long) d : (Object) d;
        }
        if (node.isBoolean()) return node.booleanValue();
        return node.asText();
    }

    private static void put(Map<String, Object> map, String key, JsonNode node) {
        Object tree = fromNode(node);
        if (tree != null) map.put(key, tree);
    }

    /**
     * A tree as plain Java values. Children with integer keys read back as a List when the
     * largest key is below twice their count (missing positions are null), as Firebase does.
     */
    static Object toJava(Object tree) {
        if (!(tree instanceof Map)) return tree;
        Map<?, ?> map = (Map<?, ?>) tree;
        long max = -1;
        for (Object key : map.keySet()) {
            Long index = intKey((String) key);
            if (index == null || index < 0) {
                max = Long.MAX_VALUE;
                break;
            }
            max = Math.max(max, index);
        }
        if (max < 2L * map.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) list.add(toJava(map.get(String.valueOf(i))));
            return list;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) result.put((String) entry.getKey(), toJava(entry.getValue()));
        return result;
    }

    static <T> T convert(Object tree, Class<T> type) {
        return MAPPER.convertValue(toJava(tree), type);
    }

    static <T> T convert(Object tree, GenericTypeIndicator<T> indicator) {
        Type type = ((ParameterizedType) indicator.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        return MAPPER.convertValue(toJava(tree), MAPPER.getTypeFactory().constructType(type));
    }

    private static final class Registration {
        final String db;
        final List<String> path;
        final Query query;
        final ValueEventListener listener;
        Object last;
        boolean active = true;

        Registration(Query query, ValueEventListener listener) {
            this.db = query.db;
            this.path = query.path;
            this.query = query;
            this.listener = listener;
        }
    }
}
