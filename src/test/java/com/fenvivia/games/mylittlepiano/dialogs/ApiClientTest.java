/*
 * Tests ApiClient's get2 and post2 against a local HttpServer on the loopback address. setUp
 * points the IN region's api_gateway property at that server, after the home screen has loaded,
 * and tearDown stops the server. The tests cover parsing a 200 body into a Map, null for any other
 * status, the limit on redirects, and reuse of the connection after an error.
 */
package com.fenvivia.games.mylittlepiano.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenvivia.games.mylittlepiano.StandInApp;
import com.fenvivia.games.mylittlepiano.StandInData;
import com.fenvivia.games.mylittlepiano.admin_activities.MainActivityAdmin;
import com.fenvivia.games.mylittlepiano.core.ApiEndpoint;
import com.firebase.client.Firebase;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private HttpServer server;
    private String base;
    // how many more times the redeem path answers 307 to itself before it answers 200
    private final AtomicInteger redirects = new AtomicInteger();
    /**
     * requests counts every request the server gets, redirects included.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * The client's source port is recorded for each request; a single port across several calls
     * means one connection was reused.
     */
    private final Set<Integer> clientPorts = ConcurrentHashMap.newKeySet();

    /** A server answering /status/<code>[/...] with that code, and the redeem path with redirects. */
    @Before
    public void setUp() throws Exception {
        StandInApp.start();
        Robolectric.buildActivity(MainActivityAdmin.class).setup();
        StandInApp.settle();
        // Port 0 lets the system pick a free port; base is built from the real port after start.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            clientPorts.add(exchange.getRemoteAddress().getPort());
            String path = exchange.getRequestURI().getPath();
            // Every answer carries the same JSON body, whatever its status, so a null result comes
            // from the status alone.
            byte[] body = "{\"ok\":\"yes\"}".getBytes(StandardCharsets.UTF_8);
            int status = 200;
            if (path.startsWith("/status/")) {
                // "/status/404".split("/") gives "", "status" and "404", so index 2 is the code,
                // and deeper paths such as "/status/500/x" still give 500.
                status = Integer.parseInt(path.split("/")[2]);
            } else if (redirects.getAndDecrement() > 0) {
                status = 307;
                // Location points back to the same path on this server, so each redirect repeats
                // the same request.
                exchange.getResponseHeaders().set("Location", base + path);
            }
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        // base is already set here, and the handler reads it only when it answers, so the Location
        // header always holds the real address.
        new Firebase(StandInData.SONGS_DB).child("4/regions/IN/properties/api_gateway").setValue(base);
        StandInApp.settle();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void twoRedirectsAreFollowedAndAThirdGivesNull() throws Exception {
        // Two redirects plus the final 200 make 3 requests, and the body is parsed.
        redirects.set(2);
        assertEquals("yes", ApiClient.getInstance().post2(ApiEndpoint.REDEEM_CODE, Map.of("key", "k"), Map.class).get("ok"));
        assertEquals(3, requests.get());

        requests.set(0);
        // With three redirects all 3 requests get a 307; the client sends no fourth request and
        // returns null.
        redirects.set(3);
        assertNull(ApiClient.getInstance().post2(ApiEndpoint.REDEEM_CODE, Map.of("key", "k"), Map.class));
        assertEquals(3, requests.get());
    }

    @Test
    public void answersOtherThan200GiveNull() throws Exception {
        // get2 takes a full URL, not an endpoint, and null for its second argument.
        assertEquals("yes", ApiClient.getInstance().get2(base + "/status/200", null, Map.class).get("ok"));
        assertNull(ApiClient.getInstance().get2(base + "/status/400", null, Map.class));
        assertNull(ApiClient.getInstance().get2(base + "/status/404", null, Map.class));
        assertNull(ApiClient.getInstance().get2(base + "/status/500", null, Map.class));
    }

    @Test
    public void aPostAnsweredWithAnErrorHandsItsConnectionBack() throws Exception {
        // With the gateway under /status/500, every redeem request lands under that path and gets
        // a 500.
        new Firebase(StandInData.SONGS_DB).child("4/regions/IN/properties/api_gateway").setValue(base + "/status/500");
        StandInApp.settle();
        assertNull(ApiClient.getInstance().post2(ApiEndpoint.REDEEM_CODE, Map.of("key", "k"), Map.class));
        assertNull(ApiClient.getInstance().post2(ApiEndpoint.REDEEM_CODE, Map.of("key", "k"), Map.class));
        // Both failed posts came from one client port, so the connection was handed back after the
        // error and reused.
        assertEquals(1, clientPorts.size());
    }
}
