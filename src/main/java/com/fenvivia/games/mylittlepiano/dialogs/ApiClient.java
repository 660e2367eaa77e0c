/*
 * Sends blocking JSON API calls over one shared OkHttp client and parses 200 replies with Gson
 * into the caller's class. get2 puts the map into query parameters, and post2 sends it as a JSON
 * body. Each adds the stored api key header and passes to a recursive helper that re-issues the
 * call at a 3xx Location, up to three requests in all. Other statuses, or passing the hop limit,
 * give null; I/O errors throw IOException.
 */
package com.fenvivia.games.mylittlepiano.dialogs;

import android.app.Activity;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvivia.games.mylittlepiano.core.ApiEndpoint;
import com.fenvivia.games.mylittlepiano.data.RegionDao;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ApiClient {

    /**
     * Built at class load, so getInstance never returns null.
     */
    private static final ApiClient instance = new ApiClient();
    private Gson gson = new Gson();
    private ObjectMapper objectMapper = new ObjectMapper();
    private OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .followRedirects(true)
            .build();

    private Activity activity;

    public static ApiClient getInstance() {
        return instance;
    }

    private ApiClient() {
        // singleton usages
    }


    /**
     * count starts at 1 from get2, and the guard returns null once it passes 3. With a chain of
     * three redirects, requests go out at counts 1, 2 and 3, and the call at count 4 returns null
     * without being sent.
     */
    private <T> T fetchWithRedirects(String url, Map<String, String> requestBody, Class<T> responseType, int count) throws IOException {
        T response = null;
        if (count > 3) {
            return null;
        } else {
            HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
            if (requestBody != null) {
                // A null map leaves the URL unchanged.
                for (Map.Entry<String, String> paramEntry : requestBody.entrySet()) {
                    urlBuilder.addQueryParameter(paramEntry.getKey(), paramEntry.getValue());
                }
            }
            // Read on each call, so a changed key applies to the next request; with none stored,
            // the text null is sent.
            String apiKey = RegionDao.getInstance().getStringProperty("api_key", "null");
            Request request = new Request.Builder()
                    .url(urlBuilder.build())
                    .addHeader("Content-Type", "application/json")
                    .addHeader("x-api-key", apiKey)
                    .build();
            Response callResponse = httpClient.newCall(request).execute();
            // 400, 500 and other non-3xx codes leave response null.
            switch (callResponse.code()) {
                case 200:
                    String responseStr = callResponse.body().string();
                    response = gson.fromJson(responseStr, responseType);
                    break;
                case 500:
                    break;
                case 400:
                    break;
                default:
                    if (callResponse.code() >= 300 && callResponse.code() < 400) {
                        // The first Location header becomes the next URL, and the same query map
                        // is applied to it again.
                        String redirectUrl = callResponse.headers("Location").get(0);
                        response = fetchWithRedirects(redirectUrl, requestBody, responseType, count + 1);
                    }
                    break;
            }
            // Closing here frees the connection, including on redirect replies whose body was
            // never read.
            if(callResponse!=null && callResponse.body()!=null){
                callResponse.body().close();
            }
        }
        return response;
    }

    /**
     * Same limit and status handling as fetchWithRedirects, but the map goes out as a
     * Gson-serialized JSON object in the POST body, rebuilt on each hop.
     */
    private <T> T postWithRedirects(String url, Map<String, String> requestBody, Class<T> responseType, int count) throws IOException {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        String jsonData = gson.toJson(requestBody);
        RequestBody body = RequestBody.create(JSON, jsonData);
        T response = null;
        if (count > 3) {
            return null;
        } else {
            String apiKey = RegionDao.getInstance().getStringProperty("api_key", "null");
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("x-api-key", apiKey)
                    .post(body)
                    .cacheControl(new CacheControl.Builder().maxStale(1, TimeUnit.MINUTES).build())
                    .build();
            Response callResponse = httpClient.newCall(request).execute();
            switch (callResponse.code()) {
                case 200:
                    String responseStr = callResponse.body().string();
                    response = gson.fromJson(responseStr, responseType);
                    break;
                case 500:
                    break;
                case 400:
                    break;
                default:
                    if (callResponse.code() >= 300 && callResponse.code() < 400) {
                        String redirectUrl = callResponse.headers("Location").get(0);
                        response = postWithRedirects(redirectUrl, requestBody, responseType, count + 1);
                    }
                    break;
            }
            if(callResponse!=null && callResponse.body()!=null){
                callResponse.body().close();
            }
        }
        return response;
    }

    /**
     * Starts the count at 1, so the same three-request limit applies.
     */
    public <T> T post2(ApiEndpoint apiEndpoint, Map<String, String> requestBody, Class<T> responseType) throws IOException {
        return postWithRedirects(apiEndpoint.url(), requestBody, responseType, 1);
    }

    public <T> T get2(String apiUrl, Map<String, String> requestBody, Class<T> responseType) throws IOException {
        return fetchWithRedirects(apiUrl, requestBody, responseType, 1);
    }

    /**
     * Lets the shared ObjectMapper skip JSON fields the target class lacks; Gson parsing in this
     * class is unaffected.
     */
    public void initialize(Activity activity) {
        this.activity = activity;
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }


    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }
}
