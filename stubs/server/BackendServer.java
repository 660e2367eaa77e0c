// Stand-in for the app's own backend (song search, redeem codes, Paytm checkout): an HTTP server on
// loopback that searches the songs as the database holds them at each query, and answers unpaid
// unless a test registered a payment.
package server;

import com.firebase.client.Firebase;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Endpoints (paths as in the app's ApiEndpoint):
 * GET  /song/search?q=a AND b&size=n&sort=field:asc  -> {"hits":{"total":n,"hits":[{"_id":id,"_source":song}]}}
 * POST /checkout/redeem/redeemkey   {key, purchaseId, ...}   -> a UserPurchase, or 400 for an unknown code
 * POST /checkout/paytm/createorder  {CUST_ID, TXN_AMOUNT, EMAIL, PURCHASE_ID, PURCHASE_TYPE, WEBSITE}
 *                                   -> the order parameters for the Paytm SDK, ORDER_ID and CHECKSUMHASH included
 * POST /checkout/paytm/verifyorder  {ORDERID, ...}   -> a UserPurchase when the order was paid, else 400
 * POST /checkout/paytm/cancelorder  {ORDERID, ERRMSG} -> {"ORDERID":id,"STATUS":status}, or 400 for an unknown order
 */
public class BackendServer {
    private static final String MERCHANT_ID = "STANDIN00000000000000";
    private static final String MERCHANT_KEY = "standin-merchant-key";
    // Elasticsearch's default page size
    private static final int DEFAULT_SIZE = 10;

    private final int port;
    private final Gson gson = new Gson();
    private HttpServer server;
    // the database's songs, song id -> song
    private final Firebase songs;
    // redeem code -> {purchaseId, validityInDays}
    private final Map<String, Object[]> codes = new HashMap<>();
    // purchase id -> validity in days of the one Paytm payment made for it
    private final Map<String, Integer> paytmPayments = new HashMap<>();
    // ORDER_ID -> {purchaseId, status}
    private final Map<String, String[]> orders = new HashMap<>();
    private int orderCount;

    /** songsUrl: the database location of the songs that search looks through, keyed by song id. */
    public BackendServer(int port, String songsUrl) {
        this.port = port;
        this.songs = new Firebase(songsUrl);
    }

    /** For tests: a code that redeems once for this purchase id. */
    public synchronized void registerCode(String code, String purchaseId, int validityInDays) {
        codes.put(code, new Object[]{purchaseId, validityInDays});
    }

    /** For tests: the next Paytm order for this purchase id is paid. */
    public synchronized void registerPaytmPayment(String purchaseId, int validityInDays) {
        paytmPayments.put(purchaseId, validityInDays);
    }

    /** For tests: the status (OPEN, PAID, CANCELLED) of each Paytm order made for this purchase id. */
    public synchronized List<String> orderStatuses(String purchaseId) {
        List<String> statuses = new ArrayList<>();
        for (String[] order : orders.values()) {
            if (order[0].equals(purchaseId)) {
                statuses.add(order[1]);
            }
        }
        return statuses;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean post = "POST".equals(exchange.getRequestMethod());
            if (path.equals("/song/search") && !post) {
                send(exchange, 200, search(queryParams(exchange.getRequestURI().getRawQuery())));
                return;
            }
            if (!post) {
                send(exchange, 404, error("not found"));
                return;
            }
            Map<String, Object> body = gson.fromJson(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), Map.class);
            switch (path) {
                case "/checkout/redeem/redeemkey":
                    answer(exchange, redeem(body), "invalid code");
                    break;
                case "/checkout/paytm/createorder":
                    send(exchange, 200, createOrder(body));
                    break;
                case "/checkout/paytm/verifyorder":
                    answer(exchange, verifyOrder(body), "order not paid");
                    break;
                case "/checkout/paytm/cancelorder":
                    answer(exchange, cancelOrder(body), "unknown order");
                    break;
                default:
                    send(exchange, 404, error("not found"));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, error(String.valueOf(e)));
        }
    }

    private void answer(HttpExchange exchange, Object result, String failure) throws IOException {
        if (result != null) {
            send(exchange, 200, result);
        } else {
            send(exchange, 400, error(failure));
        }
    }

    private void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("message", message);
        return error;
    }

    private static Map<String, String> queryParams(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /**
     * A Lucene-like query "a AND b": every term must occur in the song's name, artist or album,
     * ignoring case; AND is the operator, never a term, and a query with no terms finds nothing.
     * Field prefixes ("name:") and wildcards/quotes around a term are dropped.
     */
    @SuppressWarnings("unchecked")
    private synchronized Map<String, Object> search(Map<String, String> params) {
        List<String> terms = new ArrayList<>();
        String query = params.get("q");
        if (query != null) {
            for (String part : query.trim().split("\\s+")) {
                String term = part.replaceFirst("^[\\w.]+:", "").replaceAll("[*?\"()~^\\\\]", "")
                        .trim().toLowerCase(Locale.ROOT);
                if (!term.isEmpty() && !part.equals("AND")) {
                    terms.add(term);
                }
            }
        }

        List<Map.Entry<String, Object>> found = new ArrayList<>();
        Object current = songs.currentValue();
        Map<String, Object> all = current instanceof Map ? (Map<String, Object>) current : Collections.emptyMap();
        for (Map.Entry<String, Object> entry : all.entrySet()) {
            Map<?, ?> song = (Map<?, ?>) entry.getValue();
            String text = (song.get("name") + " " + song.get("artist") + " " + song.get("album")).toLowerCase(Locale.ROOT);
            boolean matches = !terms.isEmpty();
            for (String term : terms) {
                matches &= text.contains(term);
            }
            if (matches) {
                found.add(entry);
            }
        }
        String sort = params.get("sort");
        if (sort != null && !sort.isEmpty()) {
            found.sort(sortOrder(sort));
        }

        String size = params.get("size");
        int limit = size == null || size.isEmpty() ? DEFAULT_SIZE : Integer.parseInt(size);
        List<Object> hits = new ArrayList<>();
        for (Map.Entry<String, Object> entry : found.subList(0, Math.min(limit, found.size()))) {
            Map<String, Object> hit = new LinkedHashMap<>();
            hit.put("_id", entry.getKey());
            hit.put("_source", entry.getValue());
            hits.add(hit);
        }
        Map<String, Object> inner = new LinkedHashMap<>();
        inner.put("total", found.size());
        inner.put("hits", hits);
        return Collections.singletonMap("hits", inner);
    }

    /** "field:asc,other:desc" (".keyword" suffixes ignored); numbers by value, text ignoring case, missing last. */
    private static Comparator<Map.Entry<String, Object>> sortOrder(String sort) {
        Comparator<Map.Entry<String, Object>> order = (a, b) -> 0;
        for (String clause : sort.split(",")) {
            String[] parts = clause.trim().split(":");
            final String field = parts[0].replaceFirst("\\.keyword$", "");
            final boolean descending = parts.length > 1 && parts[1].equalsIgnoreCase("desc");
            order = order.thenComparing((a, b) -> {
                Object x = ((Map<?, ?>) a.getValue()).get(field);
                Object y = ((Map<?, ?>) b.getValue()).get(field);
                if (x == null || y == null) {
                    return x == null ? (y == null ? 0 : 1) : -1;
                }
                int c = x instanceof Number && y instanceof Number
                        ? Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue())
                        : String.valueOf(x).compareToIgnoreCase(String.valueOf(y));
                return descending ? -c : c;
            });
        }
        return order;
    }

    private static Map<String, Object> userPurchase(int validityInDays) {
        Map<String, Object> purchase = new LinkedHashMap<>();
        purchase.put("validityInDays", validityInDays);
        purchase.put("timeOfPurchase", System.currentTimeMillis());
        purchase.put("enabled", "true");
        purchase.put("daysLeft", validityInDays);
        return purchase;
    }

    /** A registered code redeems once, and only for the purchase it was registered for. */
    private synchronized Map<String, Object> redeem(Map<String, Object> body) {
        Object[] grant = codes.get(body.get("key"));
        if (grant == null || !grant[0].equals(body.get("purchaseId"))) {
            return null;
        }
        codes.remove(body.get("key"));
        return userPurchase((Integer) grant[1]);
    }

    private synchronized Map<String, String> createOrder(Map<String, Object> body) {
        String orderId = "ORDER" + System.currentTimeMillis() + "_" + (++orderCount);
        Map<String, String> order = new TreeMap<>();
        order.put("MID", MERCHANT_ID);
        order.put("ORDER_ID", orderId);
        order.put("CUST_ID", (String) body.get("CUST_ID"));
        order.put("TXN_AMOUNT", (String) body.get("TXN_AMOUNT"));
        order.put("EMAIL", (String) body.get("EMAIL"));
        order.put("WEBSITE", (String) body.get("WEBSITE"));
        order.put("CHANNEL_ID", "WAP");
        order.put("INDUSTRY_TYPE_ID", "Retail");
        order.put("CHECKSUMHASH", checksum(order));
        orders.put(orderId, new String[]{(String) body.get("PURCHASE_ID"), "OPEN"});
        return order;
    }

    /** SHA-256 over the order's parameters in key order and the merchant key. */
    private static String checksum(Map<String, String> params) {
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            data.append(param.getKey()).append('=').append(param.getValue()).append('|');
        }
        data.append(MERCHANT_KEY);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An open order whose purchase a test registered as paid; the payment is used up. */
    private synchronized Map<String, Object> verifyOrder(Map<String, Object> body) {
        String[] order = orders.get(body.get("ORDERID"));
        if (order == null || !order[1].equals("OPEN") || !paytmPayments.containsKey(order[0])) {
            return null;
        }
        order[1] = "PAID";
        return userPurchase(paytmPayments.remove(order[0]));
    }

    /** An open order becomes cancelled; a paid one stays paid. */
    private synchronized Map<String, Object> cancelOrder(Map<String, Object> body) {
        String orderId = (String) body.get("ORDERID");
        String[] order = orders.get(orderId);
        if (order == null) {
            return null;
        }
        if (order[1].equals("OPEN")) {
            order[1] = "CANCELLED";
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("ORDERID", orderId);
        result.put("STATUS", order[1]);
        return result;
    }
}
