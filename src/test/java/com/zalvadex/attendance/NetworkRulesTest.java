/*
 * Runs NetworkHelper.getMyProfile against a loopback HttpServer started before each test. The
 * server's handler records each request's path and Authorization header and answers with the
 * status and body the test set, except that any path ending in /handshake gets 200 and
 * handshakeBody. call() sets the reply, clears the record, issues the request and polls until one
 * of the three callbacks has fired. Each test can then check both the callback's outcome and the
 * exact requests made. The last test checks DeviceIdentityManager.isJwtExpired on tokens built by
 * jwt().
 */
package com.zalvadex.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** NetworkHelper's rules, against a server that answers each call with a status and body set here. */
public class NetworkRulesTest extends AppTestBase {

    private HttpServer server;
    /**
     * Volatile because the test thread writes these fields and the server's handler thread reads
     * them.
     */
    private volatile int status;
    private volatile String body;
    private volatile String handshakeBody;
    /** "path Authorization" of each call received. */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private DeviceIdentityManager identity;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which call() reads back through getAddress().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            // getFirst returns null when the header is absent, so a call sent without credentials
            // is recorded as "path null".
            calls.add(path + " " + ex.getRequestHeaders().getFirst("Authorization"));
            boolean handshake = path.endsWith("/handshake");
            byte[] out = (handshake ? handshakeBody : body).getBytes(StandardCharsets.UTF_8);
            // The handshake answer ignores status, so only the profile call carries the code under
            // test.
            ex.sendResponseHeaders(handshake ? 200 : status, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        identity = new DeviceIdentityManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Builds header.payload.sig with unpadded base64url. The signature is the literal "sig", so
     * only the decoded claims matter, and withExp false leaves exp out.
     */
    private static String jwt(long exp, boolean withExp) {
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        String claims = withExp ? "{\"sub\":2,\"exp\":" + exp + "}" : "{\"sub\":2}";
        return enc.encodeToString("{\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + enc.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".sig";
    }

    /** Calls getMyProfile and returns what reached the callback: "ok", "rejected N message" or "error message". */
    private String call(int code, String reply) {
        status = code;
        body = reply;
        calls.clear();
        // A one-element array lets the anonymous callback hand its result out; waitUntil polls it
        // until it is set.
        String[] got = new String[1];
        NetworkHelper.getMyProfile("http://127.0.0.1:" + server.getAddress().getPort(), identity, new NetworkHelper.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                got[0] = "ok";
            }

            @Override
            public void onError(String message) {
                got[0] = "error " + message;
            }

            @Override
            public void onRejected(int statusCode, JSONObject data) {
                got[0] = "rejected " + statusCode + " " + data.optString("message");
            }
        });
        waitUntil(() -> got[0] != null);
        return got[0];
    }

    @Test
    public void statusesMapOntoTheCallback() {
        assertEquals("ok", call(200, "{\"profile\":{}}"));
        // A 200 with success false is reported as an error carrying the server's message; a 201
        // without a message gets the default profile-error text.
        assertEquals("error تعلیق", call(200, "{\"success\":false,\"message\":\"تعلیق\"}"));
        assertEquals("error خطا در دریافت پروفایل", call(201, "{\"success\":false}"));
        // Only 404 and 409 reach onRejected; 401, 408, 429 and 500 go to onError with the body's
        // message.
        assertEquals("rejected 404 یافت نشد", call(404, "{\"message\":\"یافت نشد\"}"));
        assertEquals("rejected 409 تکراری", call(409, "{\"message\":\"تکراری\"}"));
        for (int code : new int[]{401, 408, 429, 500}) {
            assertEquals("error m" + code, call(code, "{\"message\":\"m" + code + "\"}"));
        }
        // A body that isn't JSON still yields an error that names the status code.
        String page = call(502, "<html><body>Bad Gateway</body></html>");
        assertTrue(page, page.startsWith("error ") && page.contains("502"));
        // Unbound device: a 401 can't be refreshed, so it was sent once.
        call(401, "{}");
        assertEquals(1, calls.size());
    }

    @Test
    public void unauthorizedIsRetriedOnceWithTheRefreshedToken() {
        // JWT exp is in seconds, hence the division.
        long now = System.currentTimeMillis() / 1000;
        String stale = jwt(now + 3600, true);
        String fresh = jwt(now + 7200, true);
        identity.saveLoginSession(stale, 2, "employee", "کارمند", "ZX-2041");

        // The handshake gives a new session: one retry with it, whose 401 is then final.
        handshakeBody = "{\"isBound\":true,\"token\":\"" + fresh + "\",\"user\":{\"id\":2}}";
        assertEquals("error نامعتبر", call(401, "{\"message\":\"نامعتبر\"}"));
        // The handshake carries no Authorization header, and the retry swaps the stale bearer
        // token for the fresh one.
        assertEquals(List.of("/api/users/me/profile Bearer " + stale, "/api/device/handshake null",
                "/api/users/me/profile Bearer " + fresh), calls);
        // The refreshed token is stored, so the next call in this test starts with it.
        assertEquals(fresh, identity.getAuthToken());

        // The handshake gives no token: no retry.
        handshakeBody = "{\"isBound\":true,\"user\":{\"id\":2}}";
        call(401, "{}");
        assertEquals(List.of("/api/users/me/profile Bearer " + fresh, "/api/device/handshake null"), calls);
    }

    @Test
    public void jwtExpiryCheck() {
        long now = System.currentTimeMillis() / 1000;
        // Null, blank, dotless, bad base64 and non-JSON payloads all count as expired.
        for (String malformed : new String[]{null, "", " ", "no-dots", "a.!!!.c", "a.bm90IGpzb24.c"}) {
            assertTrue(malformed, DeviceIdentityManager.isJwtExpired(malformed));
        }
        // A token without an exp claim is treated as never expiring.
        assertFalse(DeviceIdentityManager.isJwtExpired(jwt(0, false)));
        assertTrue(DeviceIdentityManager.isJwtExpired(jwt(now - 10, true)));
        // Expiring in 30 s already counts as expired while 120 s does not, so a safety margin lies
        // somewhere between the two.
        assertTrue(DeviceIdentityManager.isJwtExpired(jwt(now + 30, true)));
        assertFalse(DeviceIdentityManager.isJwtExpired(jwt(now + 120, true)));
    }
}
