package com.fenvivia.games.mylittlepiano;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.firebase.client.Firebase;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Seeds the stand-in database from stubs/data/ (paths relative to the project root), writing each
 * file through the client's own setValue, as the app would.
 */
public final class StandInData {
    public static final String SONGS_DB = "https://songs-dev.localhost/";

    private StandInData() {
    }

    /** Replaces the tree at url with stubs/data/<name>.json. */
    public static void seed(String name, String url) throws IOException {
        Map<?, ?> tree = new ObjectMapper().readValue(new File("stubs/data/" + name + ".json"), Map.class);
        new Firebase(url).setValue(tree);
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
}
