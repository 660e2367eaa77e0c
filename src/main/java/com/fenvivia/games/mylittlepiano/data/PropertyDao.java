/*
 * Caches key/value properties from the Firebase "properties" node. init attaches
 * propertiesListener; on every change it stores each child under its own key and then gives each
 * registered ListCallback a copy of all values. getProperty answers from the cache at once.
 * Otherwise it reads the whole node once, scans for the key, returns null meanwhile and reports
 * the result through the callback. getPropertyOrDefault wraps getProperty so its callback always
 * receives a Property.
 */
package com.fenvivia.games.mylittlepiano.data;

import android.util.Log;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.fenvivia.games.mylittlepiano.listeners.DoneCallback;
import com.fenvivia.games.mylittlepiano.listeners.ListCallback;
import com.fenvivia.games.mylittlepiano.core.ListenerType;
import com.fenvivia.games.mylittlepiano.models.Property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PropertyDao {
    private static PropertyDao instance = new PropertyDao();

    /**
     * A HashMap, so no order is kept. The listener only puts, so keys removed on the server stay
     * cached.
     */
    private Map<String, Property> properties = Collections.synchronizedMap(new HashMap<String, Property>());
    /**
     * Keyed by term name; registerListener keeps the first callback for a name.
     */
    private Map<String, ListCallback<Property>> listeners = new HashMap<>();

    private Firebase propertiesRef = null;

    private PropertyDao() {

    }

    public static PropertyDao getInstance() {
        return instance;
    }

    private void notifyListeners() {
        for (ListCallback<Property> listener : listeners.values()) {
            listener.onItems(new ArrayList<Property>(properties.values()));
        }
    }

    /**
     * The return value is non-null only on a cache hit. Otherwise the result comes only through
     * call, and null is returned.
     */
    public String getProperty(String key, DoneCallback<Property> call) {

        if (properties.containsKey(key)) {
            Property property = properties.get(key);
            if (call != null)
                call.done(property);
            // On a cache hit, call runs before the value is returned.
            return property.getValue();
        }

        // A one-shot read, so no listener is left attached per call. Keys match regardless of
        // case.
        propertiesRef.addListenerForSingleValueEvent(new ValueEventListener() {
            private boolean loaded = false;

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The flag ignores any second delivery to this listener.
                if (loaded)
                    return;
                loaded = true;
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    Property property = snapshot.getValue(Property.class);
                    // The match ignores case, but the property is cached under the caller's key.
                    // getProperty("volume") matching a server key "Volume" caches it as "volume",
                    // so "Volume" later misses the cache and reads again.
                    if (key.equalsIgnoreCase(property.getKey())) {
                        properties.put(key, property);
                        if (call != null)
                            call.done(property);
                        return;
                    }
                }

                // In case it's not found.
                if (call != null)
                    call.done(null);
            }


            @Override
            public void onCancelled(FirebaseError firebaseError) {
                if (call != null)
                    call.done(null);
            }
        });

        return null;
    }

    public void registerListener(ListenerType listenerType, String termName, ListCallback<Property> callback) {
        // An existing term name keeps its first callback; the new one is dropped.
        if (listeners.containsKey(termName) == false) {
            listeners.put(termName, callback);
        }
    }

    public ValueEventListener propertiesListener = new ValueEventListener() {
        @Override
        public void onCancelled(final FirebaseError error) {
            Log.i("", error.getMessage());
        }

        @Override
        public void onDataChange(final DataSnapshot snapshot) {
            for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                Property property = dataSnapshot.getValue(Property.class);
                // Cached under the property's own key with its exact case; existing entries are
                // overwritten.
                properties.put(property.getKey(), property);
            }
            notifyListeners();
        }
    };

    /**
     * Must run before getProperty misses the cache, since that path reads through propertiesRef.
     */
    public void init(String url) {
        propertiesRef = new Firebase(url + "/properties");
        propertiesRef.removeEventListener(propertiesListener);
        propertiesRef.addValueEventListener(propertiesListener);
    }

    /**
     * The fallback Property is built fresh for each call and is not cached, so the next call reads
     * the server again.
     */
    public void getPropertyOrDefault(final String key, final DoneCallback<Property> callback, final String defaultValue) {
        this.getProperty(key, new DoneCallback<Property>() {
            @Override
            public void done(Property result) {
                if (result == null) {
                    result = new Property();
                    result.setKey(key);
                    result.setValue(defaultValue);
                }
                callback.done(result);
            }
        });
    }
}
