package com.fenvivia.games.mylittlepiano;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvivia.games.mylittlepiano.dialogs.AppUtils;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Seeds the stand-in database from stubs/data/ (paths relative to the project root), writing each
 * file through the client's own setValue, as the app would.
 */
public final class StandInData {
    public static final String SONGS_DB = "https://songs-dev.localhost/";
    // The app's DEV statistics database (strings.xml STATS_DEV_DB)
    public static final String STATS_DB = "https://stats-dev.localhost/";
    public static final int BACKEND_PORT = Integer.getInteger("backend.port", 18765);

    private StandInData() {
    }

    /** Replaces the tree at url with stubs/data/<name>.json. */
    public static void seed(String name, String url) throws IOException {
        new Firebase(url).setValue(read(name));
    }

    /** stubs/data/<name>.json, its backend addresses moved to the port of -Dbackend.port when set. */
    public static Map<?, ?> read(String name) throws IOException {
        String json = new String(Files.readAllBytes(Paths.get("stubs/data/" + name + ".json")), StandardCharsets.UTF_8);
        return new ObjectMapper().readValue(json.replace("localhost:18765", "localhost:" + BACKEND_PORT), Map.class);
    }

    /** Empty trees, then the start's data. */
    public static void seedAll() throws IOException {
        reset();
        seed("songs", SONGS_DB);
    }

    /** Drops every tree and listener of the stand-in database. */
    public static void reset() {
        Firebase.resetAll();
    }

    /**
     * The value stored at url (maps, lists, strings, numbers), null when none, as the app's client
     * reads it. (read(name) is taken by the stub files.)
     */
    public static Object valueAt(String url) throws InterruptedException {
        final AtomicReference<Object> value = new AtomicReference<>();
        new Firebase(url).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value.set(snapshot.getValue());
            }

            @Override
            public void onCancelled(FirebaseError error) {
            }
        });
        StandInApp.settle();
        return value.get();
    }

    /**
     * Today's statistics counts of one song, by the part of the key after the song id (e.g. "PLAY",
     * "25|LEARNPCENT"), as flushed so far.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> statistics(String songId) throws InterruptedException {
        Map<String, Object> counts = new LinkedHashMap<>();
        Object node = valueAt(STATS_DB + "statistics-" + AppUtils.getInstance().getCompactDate());
        if (node instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) node).entrySet()) {
                String marker = "|" + songId + "|";
                int at = entry.getKey().indexOf(marker);
                if (at >= 0) {
                    counts.put(entry.getKey().substring(at + marker.length()), ((Map<String, Object>) entry.getValue()).get("count"));
                }
            }
        }
        return counts;
    }
}
