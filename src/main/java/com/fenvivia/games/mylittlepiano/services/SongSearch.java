/*
 * Searches songs through the search endpoint of the current region, using the endpoint, query
 * template, result size and sort order kept in that region's properties. The reply is read as
 * hits.hits[i]._source objects, each mapped to a Song with Gson.
 */
package com.fenvivia.games.mylittlepiano.services;

import com.google.gson.Gson;
import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.data.RegionDao;
import com.fenvivia.games.mylittlepiano.dialogs.ApiClient;
import com.fenvivia.games.mylittlepiano.dialogs.AppUtils;
import com.fenvivia.games.mylittlepiano.models.Song;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SongSearch {
    private static SongSearch instance = new SongSearch();

    private SongSearch() {
    }

    public static SongSearch getInstance() {
        return instance;
    }

    private String toQueryString(String term) {
        // Turns each run of whitespace into AND, so "moon river" becomes "moon AND river"; spaces
        // inside the formatted template are joined the same way.
        return term.replaceAll("\\s+", " AND ");
    }

    /**
     * Only the first term is used; calling with none throws inside the try and gives an empty
     * list. Any failure shows a toast and returns the songs already parsed, possibly none.
     */
    public List<Song> search(String... term) {
        List<Song> foundSongs = new ArrayList<>();

        try {
            String url = RegionDao.getInstance().getCurrentRegion().getProperties().get("search_endpoint");
            String queryParams = RegionDao.getInstance().getCurrentRegion().getProperties().get("search_query_params");
            String size = RegionDao.getInstance().getCurrentRegion().getProperties().get("search_result_size");
            String sort = RegionDao.getInstance().getCurrentRegion().getProperties().get("search_sort");

            Map<String, String> params = new HashMap<String, String>();
            params.put("q", toQueryString(String.format(queryParams, term[0])));
            params.put("size", size);
            params.put("sort", sort);

            Map response = ApiClient.getInstance().get2(url, params, Map.class);
            JSONArray songs = new JSONObject(response).getJSONObject("hits").getJSONArray("hits");

            for (int i = 0; i < songs.length(); ++i) {
                JSONObject song = songs.getJSONObject(i).getJSONObject("_source");
                foundSongs.add(new Gson().fromJson(song.toString(), Song.class));
            }
        } catch (Exception e) {
            AppUtils.getInstance().showToast(R.string.searchMessage);
        }

        return foundSongs;
    }
}
