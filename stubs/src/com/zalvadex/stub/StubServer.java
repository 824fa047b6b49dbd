/*
 * Stand-in for the attendance backend, which can't be had here. A small in-memory server on the JDK's
 * HttpServer (127.0.0.1 only) with org.json: it answers every path NetworkHelper calls, computed from
 * stub-data.json and the requests it gets. Tokens are real HS256 JWTs with an exp claim, presence is a
 * geofence by distance and sessions come from the pings; face matching and reverse geocoding are plain
 * stand-ins computed from the input. Start: StubServer.start(port) in-process, or main with the port.
 */
package com.zalvadex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class StubServer {

    private static final ZoneId TEHRAN = ZoneId.of("Asia/Tehran");
    /** A ping less accurate than this (metres) neither opens nor closes a session. */
    private static final double MAX_ACCURACY_M = 100;
    private static final int MAX_FILE_BYTES = 10 * 1024 * 1024;
    /** Commute time is estimated at this speed (km/h). */
    private static final double COMMUTE_KMH = 30;

    private final HttpServer http;
    private final byte[] secret = new byte[32];
    private JSONObject db;
    private int nextId;

    /** A refused call: its HTTP status, message and optional code. */
    private static final class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String message, String code) {
            super(message);
            this.status = status;
            this.code = code;
        }

        Fail(int status, String message) {
            this(status, message, null);
        }
    }

    private static final class Req {
        String method, path;
        final Map<String, String> query = new HashMap<>();
        JSONObject body = new JSONObject();
        HttpExchange ex;

        String header(String name) {
            String v = ex.getRequestHeaders().getFirst(name);
            return v == null ? "" : v.trim();
        }
    }

    private StubServer(int port) throws IOException {
        new SecureRandom().nextBytes(secret);
        reset();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes a free port. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 4000);
        System.out.println("Attendance backend stand-in on " + s.baseUrl());
        Thread.currentThread().join();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The value for the system property zalvadex.server. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    /** Reloads stub-data.json and clears all state. */
    public synchronized void reset() {
        try {
            InputStream in = StubServer.class.getResourceAsStream("/stub-data.json");
            byte[] raw = in != null ? in.readAllBytes() : Files.readAllBytes(Paths.get("stubs", "stub-data.json"));
            db = new JSONObject(new String(raw, StandardCharsets.UTF_8));
            for (String k : new String[]{"pings", "selfies", "requests", "notifications", "announcements",
                    "overtime", "attachments", "diagnostics"}) {
                db.put(k, new JSONArray());
            }
            for (String k : new String[]{"devices", "homes", "homeRequests"}) db.put(k, new JSONObject());
            nextId = 1;
            for (JSONObject a : list("seedAnnouncements")) announce(user(a.optInt("created_by")), a);
        } catch (Exception e) {
            throw new IllegalStateException("stub-data.json could not be loaded", e);
        }
    }

    /** A copy of everything the server holds: the data plus devices, pings, requests, notifications... */
    public synchronized JSONObject state() {
        try {
            return new JSONObject(db.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The live store, for a test that changes data (synchronize on this server while changing it). */
    public JSONObject db() {
        return db;
    }

    public synchronized void setMinVersionCode(int code) {
        put(db, "minVersionCode", code);
    }

    /** Lifetime of tokens issued from now on; 0 or less issues tokens that are already expired. */
    public synchronized void setTokenTtlSeconds(long seconds) {
        put(db, "tokenTtlSeconds", seconds);
    }

    /** The manager's decision on a leave or mission request, as the web panel makes it. */
    public synchronized void decideRequest(int id, String status, String note) {
        JSONObject r = find("requests", id);
        put(r, "status", status, "manager_note", note != null ? note : JSONObject.NULL, "seen_by_user", 0,
                "decided_at", iso(now()));
        notify(r.optInt("user_id"), "REQUEST_STATUS",
                "APPROVED".equals(status) ? "درخواست شما تایید شد" : "درخواست شما رد شد", note, "NORMAL", 0);
    }

    /** The manager's review of an uploaded attachment (ACCEPTED or REJECTED), as the web panel makes it. */
    public synchronized void reviewAttachment(int id, String status, String note) {
        JSONObject a = find("attachments", id);
        put(a, "status", status, "reviewer_note", note != null ? note : JSONObject.NULL, "reviewed_at", iso(now()));
        notify(a.optInt("user_id"), "ATTACHMENT_REVIEW",
                "ACCEPTED".equals(status) ? "مدرک شما تایید شد" : "مدرک شما رد شد", note, "NORMAL", 0);
    }

    // --- HTTP

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject out;
        try {
            Req r = new Req();
            r.ex = ex;
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getPath().replaceAll("/+$", "");
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String kv : q.split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) r.query.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (!text.isEmpty()) {
                try {
                    r.body = new JSONObject(text);
                } catch (JSONException e) {
                    throw new Fail(400, "بدنه درخواست JSON معتبر نیست.");
                }
            }
            synchronized (this) {
                out = route(r);
            }
        } catch (Fail f) {
            status = f.status;
            out = obj("success", false, "message", f.getMessage(), "code", f.code);
        } catch (Exception e) {
            status = 500;
            out = obj("success", false, "message", "خطای داخلی سرور: " + e);
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private JSONObject route(Req r) throws Exception {
        JSONObject b = r.body;
        // The demo tenant's trial has ended: every call that carries a tenant is refused.
        if (!r.header("x-zalvadex-tenant").isEmpty()) throw demoExpiredFail();
        String key = r.method + " " + r.path;
        switch (key) {
            case "GET /api/app/version":
                return obj("success", true, "minVersionCode", db.optInt("minVersionCode"),
                        "updateUrl", db.optString("updateUrl"));
            case "POST /api/auth/login":
                return login(b);
            case "POST /api/device/handshake":
                return handshake(b);
            case "POST /api/attendance/ping":
                return ping(r);
            case "POST /api/client/diagnostics": {
                JSONObject u = null;
                try {
                    u = auth(r);
                } catch (Fail noLogin) {
                    if (noLogin.status == 410) throw noLogin;
                    // a report is kept without a login too
                }
                JSONObject d = obj("id", nextId++, "userId", u != null ? u.optInt("id") : JSONObject.NULL,
                        "received_at", iso(now()), "payload", b);
                db.getJSONArray("diagnostics").put(d);
                return obj("success", true, "id", d.optInt("id"));
            }
            default:
                break;
        }
        JSONObject u = auth(r);
        int uid = u.optInt("id");
        switch (key) {
            case "POST /api/attendance/offline-sync":
                return offlineSync(u, b);
            case "POST /api/attendance/selfie":
                return selfie(u, b);
            case "GET /api/attendance/today":
                return today(uid);
            case "GET /api/attendance/history":
                return history(u, r.query.containsKey("limit") ? Integer.parseInt(r.query.get("limit")) : 100);
            case "POST /api/requests":
                return createRequest(uid, b);
            case "GET /api/requests":
                return obj("success", true, "requests", new JSONArray(newestFirst(mine("requests", uid))));
            case "GET /api/requests/feedback": {
                JSONArray out = new JSONArray();
                int unseen = 0;
                for (JSONObject q : newestFirst(mine("requests", uid))) {
                    if ("PENDING".equals(q.optString("status"))) continue;
                    out.put(q);
                    if (q.optInt("seen_by_user") == 0) unseen++;
                }
                return obj("success", true, "feedback", out, "unseenCount", unseen);
            }
            case "POST /api/requests/feedback/seen": {
                int n = 0;
                for (JSONObject q : mine("requests", uid)) {
                    boolean hit = b.has("id") ? q.optInt("id") == b.optInt("id") : !"PENDING".equals(q.optString("status"));
                    if (hit && q.optInt("seen_by_user") == 0) {
                        q.put("seen_by_user", 1);
                        n++;
                    }
                }
                return obj("success", true, "updated", n);
            }
            case "POST /api/auth/change-credentials":
                return changeCredentials(u, b, r.header("x-device-uuid"));
            case "GET /api/users/home-commute-status":
                return commuteStatus(u);
            case "POST /api/users/set-home-location":
                return setHome(uid, b);
            case "GET /api/geocode/reverse":
                return reverseGeocode(r);
            case "GET /api/users/me/profile": {
                JSONObject p = userJson(u);
                put(p, "manager_id", u.opt("manager_id"), "has_photo", u.optBoolean("has_photo"),
                        "photo_version", u.optBoolean("has_photo") ? photoVersion(u) : "");
                return obj("success", true, "profile", p);
            }
            case "GET /api/users/me/photo":
                if (!u.optBoolean("has_photo")) throw new Fail(404, "عکس پرسنلی یافت نشد");
                return obj("success", true, "imageBase64", Base64.getEncoder().encodeToString(photo(u)),
                        "mimeType", "image/png", "version", photoVersion(u));
            case "GET /api/daily-verse":
                return dailyVerse(u);
            case "GET /api/notifications/pending": {
                int after = r.query.containsKey("afterId") ? Integer.parseInt(r.query.get("afterId")) : 0;
                JSONArray out = new JSONArray();
                for (JSONObject n : mine("notifications", uid)) {
                    if (n.optInt("id") > after && n.isNull("delivered_at")) out.put(n);
                }
                return obj("success", true, "notifications", out, "unreadCount", unread(uid));
            }
            case "POST /api/notifications/delivered":
                return obj("success", true, "updated", stamp(uid, b.optJSONArray("ids"), "delivered_at"));
            case "GET /api/notifications": {
                JSONArray out = new JSONArray();
                for (JSONObject n : newestFirst(mine("notifications", uid))) if (out.length() < 50) out.put(n);
                return obj("success", true, "notifications", out, "unreadCount", unread(uid));
            }
            case "POST /api/notifications/read":
                return obj("success", true, "updated", stamp(uid, b.optJSONArray("ids"), "read_at"),
                        "unreadCount", unread(uid));
            case "GET /api/announcements/board":
                return board(uid);
            case "POST /api/announcements": {
                requireManager(u);
                if (b.optString("title").trim().isEmpty() || b.optString("body").trim().isEmpty()) {
                    throw new Fail(400, "عنوان و متن اطلاعیه الزامی است.");
                }
                JSONObject a = announce(u, b);
                int n = a.optInt("recipients");
                return obj("success", true, "announcement", a, "recipients", n,
                        "message", "اطلاعیه برای " + n + " نفر ارسال شد.");
            }
            case "GET /api/overtime":
                return overtime(u, "1".equals(r.query.get("mine")));
            case "POST /api/overtime":
                return createOvertime(u, b);
            case "GET /api/users": {
                requireManager(u);
                JSONArray out = new JSONArray();
                for (JSONObject t : list("users")) if (inTeam(u, t)) out.put(userJson(t).put("manager_id", t.opt("manager_id")));
                return obj("success", true, "users", out);
            }
            case "POST /api/attachments":
                return upload(u, b);
            case "GET /api/attachments":
                return obj("success", true, "attachments", new JSONArray(newestFirst(mine("attachments", uid))),
                        "categories", db.getJSONObject("attachmentCategories"));
            default:
                break;
        }
        if ("POST".equals(r.method) && r.path.matches("/api/notifications/\\d+/ack")) {
            JSONObject n = find("notifications", Integer.parseInt(r.path.split("/")[3]));
            if (n.optInt("user_id") != uid) throw new Fail(404, "اعلان یافت نشد.");
            if (n.isNull("acked_at")) n.put("acked_at", iso(now()));
            if (n.isNull("read_at")) n.put("read_at", iso(now()));
            return obj("success", true, "acked_at", n.getString("acked_at"));
        }
        throw new Fail(404, "مسیر یافت نشد: " + key);
    }

    // --- auth and devices

    private JSONObject login(JSONObject b) throws Exception {
        String username = b.optString("username").trim(), password = b.optString("password");
        String device = b.optString("deviceUuid").trim();
        if (username.isEmpty() || password.isEmpty()) throw new Fail(400, "نام کاربری و رمز عبور الزامی است.");
        JSONObject u = null;
        for (JSONObject c : list("users")) if (c.optString("username").equalsIgnoreCase(username)) u = c;
        if (u == null || !password.equals(u.optString("password"))) {
            throw new Fail(401, "نام کاربری یا رمز عبور اشتباه است.");
        }
        if (u.has("demoTenant")) throw demoExpiredFail();
        if (device.isEmpty()) throw new Fail(400, "شناسه دستگاه ارسال نشده است.");
        db.getJSONObject("devices").put(device, obj("userId", u.optInt("id"), "deviceModel", b.optString("deviceModel"),
                "deviceFingerprint", b.optString("deviceFingerprint"), "bound_at", iso(now())));
        return obj("success", true, "token", issueToken(u, device), "user", userJson(u),
                "message", "دستگاه به حساب " + u.optString("full_name") + " متصل شد.");
    }

    /** isBound and the user for a bound device; a fresh token only while its session (last token's exp) lasts. */
    private JSONObject handshake(JSONObject b) throws Exception {
        String device = b.optString("deviceUuid").trim();
        JSONObject d = db.getJSONObject("devices").optJSONObject(device);
        JSONObject u = d != null ? user(d.optInt("userId")) : null;
        if (u == null) return obj("success", true, "isBound", false, "message", "این دستگاه به حسابی متصل نیست.");
        if (u.has("demoTenant")) throw demoExpiredFail();
        d.put("last_handshake_at", iso(now()));
        JSONObject out = obj("success", true, "isBound", true, "user", userJson(u));
        if (d.optLong("session_exp") > now() / 1000) return out.put("token", issueToken(u, device));
        return out.put("message", "نشست ورود منقضی شده است؛ رمز عبور را دوباره وارد کنید.");
    }

    private String issueToken(JSONObject u, String device) throws Exception {
        long exp = now() / 1000 + db.optLong("tokenTtlSeconds");
        JSONObject d = db.getJSONObject("devices").optJSONObject(device);
        if (d != null) d.put("session_exp", exp);
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        String head = enc.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String claims = enc.encodeToString(obj("sub", u.optInt("id"), "username", u.optString("username"),
                "role", u.optString("role"), "dev", device, "iat", now() / 1000, "exp", exp)
                .toString().getBytes(StandardCharsets.UTF_8));
        return head + "." + claims + "." + sign(head + "." + claims);
    }

    private String sign(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    /** The user of a valid, unexpired bearer token, else 401. */
    private JSONObject auth(Req r) throws Exception {
        String h = r.header("Authorization");
        if (!h.startsWith("Bearer ")) throw new Fail(401, "برای این کار باید وارد شوید.");
        String[] p = h.substring(7).trim().split("\\.");
        if (p.length != 3 || !MessageDigest.isEqual(sign(p[0] + "." + p[1]).getBytes(StandardCharsets.UTF_8),
                p[2].getBytes(StandardCharsets.UTF_8))) {
            throw new Fail(401, "توکن ورود نامعتبر است.");
        }
        JSONObject claims;
        try {
            claims = new JSONObject(new String(Base64.getUrlDecoder().decode(p[1]), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new Fail(401, "توکن ورود نامعتبر است.");
        }
        if (claims.optLong("exp") <= now() / 1000) throw new Fail(401, "نشست ورود منقضی شده است.");
        JSONObject u = user(claims.optInt("sub"));
        if (u == null) throw new Fail(401, "کاربر یافت نشد.");
        if (u.has("demoTenant")) throw demoExpiredFail();
        return u;
    }

    private static Fail demoExpiredFail() {
        return new Fail(410, "مهلت استفاده از نسخه دمو به پایان رسیده است.", "DEMO_EXPIRED");
    }

    private JSONObject changeCredentials(JSONObject u, JSONObject b, String device) throws Exception {
        if (!b.optString("current_password").equals(u.optString("password"))) {
            throw new Fail(403, "رمز عبور فعلی اشتباه است.");
        }
        String name = b.optString("new_username").trim(), pass = b.optString("new_password").trim();
        if (name.isEmpty() && pass.isEmpty()) throw new Fail(400, "نام کاربری یا رمز عبور جدید را وارد کنید.");
        for (JSONObject o : list("users")) {
            if (!name.isEmpty() && o != u && o.optString("username").equalsIgnoreCase(name)) {
                throw new Fail(409, "این نام کاربری قبلاً استفاده شده است.");
            }
        }
        if (!pass.isEmpty() && pass.length() < 6) throw new Fail(400, "رمز عبور جدید باید دست‌کم ۶ نویسه باشد.");
        if (!name.isEmpty()) u.put("username", name);
        if (!pass.isEmpty()) u.put("password", pass);
        return obj("success", true, "token", issueToken(u, device), "user", userJson(u),
                "message", "اطلاعات حساب کاربری به‌روز شد.");
    }

    // --- presence

    private JSONObject ping(Req r) throws Exception {
        String device = r.header("x-device-uuid");
        if (device.isEmpty()) device = r.body.optString("deviceUuid");
        JSONObject d = db.getJSONObject("devices").optJSONObject(device);
        JSONObject u = d != null ? user(d.optInt("userId")) : null;
        if (u == null) throw new Fail(401, "این دستگاه به حسابی متصل نیست؛ دوباره وارد شوید.");
        if (u.has("demoTenant")) throw demoExpiredFail();
        int uid = u.optInt("id");
        JSONObject before = openSession(uid);
        JSONObject p = recordPing(u, r.body, now(), false);
        if (p == null) throw new Fail(400, "مختصات ارسالی نامعتبر است.");
        if (p.optBoolean("mock")) {
            throw new Fail(403, "موقعیت جعلی (Mock Location) تشخیص داده شد؛ تردد ثبت نشد.", "MOCK_LOCATION");
        }
        JSONObject after = openSession(uid);
        remindSelfie(uid, after);
        boolean inside = p.optInt("zoneId") > 0;
        JSONObject out = obj("success", true, "isInside", inside, "checkedIn", after != null,
                "hasNoAssignedZones", zonesOf(uid).isEmpty(), "distanceMeters", p.opt("distance"),
                "needsSelfieVerification", needsSelfie(uid), "selfieStatus", selfieStatus(uid));
        if (inside) {
            JSONObject z = find("zones", p.optInt("zoneId"));
            out.put("zone", obj("id", z.optInt("id"), "name", z.optString("name"), "radius", z.optInt("radius")));
        }
        if (!p.optBoolean("counted")) {
            out.put("accuracyMessage", "دقت موقعیت (" + Math.round(p.optDouble("accuracy"))
                    + " متر) کافی نیست؛ ورود با موقعیت دقیق‌تر ثبت می‌شود.");
        }
        if (before != null && (after == null || after.optLong("in") != before.optLong("in"))) {
            JSONObject closed = null;
            for (JSONObject s : sessions(uid)) if (s.optLong("in") == before.optLong("in")) closed = s;
            out.put("event", obj("type", "CHECK_OUT", "durationMinutes", closed.optInt("minutes"), "message",
                    "خروج از " + closed.optString("zone_name") + " ثبت شد؛ مدت حضور " + closed.optInt("minutes") + " دقیقه."));
        } else if (before == null && after != null) {
            out.put("event", obj("type", "CHECK_IN", "message", "ورود به " + after.optString("zone_name") + " ثبت شد."));
        }
        return out;
    }

    /** Stores a ping with its nearest assigned zone; null for coordinates out of range. */
    private JSONObject recordPing(JSONObject u, JSONObject src, long at, boolean offline) throws Exception {
        double lat = src.optDouble("latitude", Double.NaN), lng = src.optDouble("longitude", Double.NaN);
        if (!(Math.abs(lat) <= 90 && Math.abs(lng) <= 180)) return null;
        double acc = src.optDouble("accuracy", 0);
        boolean mock = src.optBoolean("isMockLocation");
        JSONObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JSONObject z : zonesOf(u.optInt("id"))) {
            double m = meters(lat, lng, z.optDouble("lat"), z.optDouble("lng"));
            if (m < best) {
                best = m;
                nearest = z;
            }
        }
        boolean inside = nearest != null && best <= nearest.optDouble("radius");
        JSONObject p = obj("id", nextId++, "userId", u.optInt("id"), "latitude", lat, "longitude", lng,
                "accuracy", acc, "at", at, "recorded_at", iso(at), "offline", offline, "mock", mock,
                "zoneId", inside ? nearest.optInt("id") : 0, "distance", nearest != null ? Math.round(best) : JSONObject.NULL,
                "counted", !mock && acc <= MAX_ACCURACY_M);
        db.getJSONArray("pings").put(p);
        return p;
    }

    /** Sessions replayed from the user's counted pings in time order: a ping inside opens, one outside closes. */
    private List<JSONObject> sessions(int uid) throws Exception {
        List<JSONObject> pings = new ArrayList<>();
        for (JSONObject p : list("pings")) if (p.optInt("userId") == uid && p.optBoolean("counted")) pings.add(p);
        pings.sort(Comparator.comparingLong((JSONObject p) -> p.optLong("at")).thenComparingInt(p -> p.optInt("id")));
        List<JSONObject> out = new ArrayList<>();
        JSONObject open = null;
        for (JSONObject p : pings) {
            int zone = p.optInt("zoneId");
            if (open != null && open.optInt("zoneId") != zone) {
                put(open, "out", p.optLong("at"), "minutes", (p.optLong("at") - open.optLong("in")) / 60000);
                open = null;
            }
            if (open == null && zone > 0) {
                open = obj("zoneId", zone, "zone_name", find("zones", zone).optString("name"), "in", p.optLong("at"));
                out.add(open);
            }
        }
        if (open != null) open.put("minutes", (Math.max(now(), open.optLong("in")) - open.optLong("in")) / 60000);
        return out;
    }

    private JSONObject openSession(int uid) throws Exception {
        List<JSONObject> s = sessions(uid);
        return s.isEmpty() || s.get(s.size() - 1).has("out") ? null : s.get(s.size() - 1);
    }

    private List<JSONObject> zonesOf(int uid) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject z : list("zones")) {
            JSONArray users = z.optJSONArray("users");
            for (int i = 0; users != null && i < users.length(); i++) if (users.optInt(i) == uid) out.add(z);
        }
        return out;
    }

    private JSONObject offlineSync(JSONObject u, JSONObject b) throws Exception {
        JSONArray in = b.optJSONArray("pings");
        if (in == null) throw new Fail(400, "فهرست پینگ‌ها ارسال نشده است.");
        List<JSONObject> pings = new ArrayList<>();
        for (int i = 0; i < in.length(); i++) if (in.optJSONObject(i) != null) pings.add(in.optJSONObject(i));
        pings.sort(Comparator.comparingLong(p -> p.optLong("recordedAt")));
        int accepted = 0;
        for (JSONObject p : pings) {
            long at = p.optLong("recordedAt");
            // Pings of another user, from the future, out of range or mocked are refused.
            if (p.has("userId") && p.optInt("userId") != u.optInt("id") || at <= 0 || at > now() + 300000) continue;
            JSONObject stored = recordPing(u, p, at, true);
            if (stored != null && !stored.optBoolean("mock")) accepted++;
        }
        JSONObject open = openSession(u.optInt("id"));
        remindSelfie(u.optInt("id"), open);
        return obj("success", true, "accepted", accepted, "rejected", pings.size() - accepted,
                "checkedIn", open != null, "message", accepted + " موقعیت آفلاین ثبت شد.");
    }

    private JSONObject today(int uid) throws Exception {
        String day = day(now());
        JSONObject first = null;
        long minutes = 0;
        for (JSONObject s : sessions(uid)) {
            if (!day.equals(day(s.optLong("in")))) continue;
            if (first == null) first = s;
            minutes += s.optLong("minutes");
        }
        JSONArray records = new JSONArray();
        if (first != null) {
            JSONObject open = openSession(uid);
            records.put(obj("work_date", day, "firstCheckInTime", iso(first.optLong("in")), "checkInTime",
                    iso(first.optLong("in")), "todayWorkedMinutes", minutes, "isPresent", open != null));
        }
        return obj("success", true, "records", records);
    }

    private JSONObject history(JSONObject u, int limit) throws Exception {
        int uid = u.optInt("id");
        List<JSONObject> sessions = sessions(uid);
        JSONObject home = db.getJSONObject("homes").optJSONObject(String.valueOf(uid));
        List<String> commuteDays = new ArrayList<>();
        JSONArray all = new JSONArray();
        for (JSONObject s : sessions) {
            String day = day(s.optLong("in"));
            int commute = 0;
            // The round trip from home is added once a day, to the first finished session.
            if (u.optBoolean("include_commute_time") && home != null && s.has("out") && !commuteDays.contains(day)) {
                commuteDays.add(day);
                JSONObject z = find("zones", s.optInt("zoneId"));
                commute = 2 * commuteMinutes(meters(home.optDouble("lat"), home.optDouble("lng"), z.optDouble("lat"), z.optDouble("lng")));
            }
            all.put(obj("zone_id", s.optInt("zoneId"), "zone_name", s.optString("zone_name"), "work_date", day,
                    "check_in_time", iso(s.optLong("in")), "check_out_time", s.has("out") ? iso(s.optLong("out")) : JSONObject.NULL,
                    "duration_minutes", s.optInt("minutes"), "commute_minutes_added", commute,
                    "total_duration_minutes", s.optInt("minutes") + commute, "status", s.has("out") ? "LEFT" : "PRESENT"));
        }
        JSONArray out = new JSONArray();
        for (int i = all.length() - 1; i >= 0 && out.length() < limit; i--) out.put(all.get(i));
        return obj("success", true, "records", out);
    }

    // --- selfie

    private JSONObject selfie(JSONObject u, JSONObject b) throws Exception {
        if (!b.has("imageBase64")) throw new Fail(400, "تصویر سلفی ارسال نشده است.");
        BufferedImage img = null;
        try {
            img = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(b.optString("imageBase64"))));
        } catch (Exception ignored) {
            // not an image
        }
        String status = "NO_FACE_DETECTED";
        double similarity = 0;
        if (img != null) {
            // Plain stand-in for face matching: the closer the mean brightness is to mid-grey, the higher the score.
            long sum = 0;
            int n = 0;
            for (int y = 0; y < img.getHeight(); y += 4) {
                for (int x = 0; x < img.getWidth(); x += 4, n++) {
                    int c = img.getRGB(x, y);
                    sum += (((c >> 16) & 255) * 299 + ((c >> 8) & 255) * 587 + (c & 255) * 114) / 1000;
                }
            }
            double mean = (double) sum / Math.max(1, n);
            similarity = Math.round((70 + 29 * (1 - Math.abs(mean - 128) / 128)) * 10) / 10.0;
            // An all but white, overexposed frame shows no face.
            status = mean > 250 ? "NO_FACE_DETECTED" : "MATCHED";
        }
        db.getJSONArray("selfies").put(obj("id", nextId++, "userId", u.optInt("id"), "status", status,
                "similarity", similarity, "at", now(), "work_date", day(now())));
        return obj("success", true, "faceMatch", obj("status", status, "confidencePercent", similarity),
                "message", "MATCHED".equals(status) ? "هویت شما با " + similarity + "٪ شباهت تایید شد."
                        : "چهره‌ای در تصویر تشخیص داده نشد؛ لطفاً دوباره سلفی بگیرید.");
    }

    private JSONObject lastSelfieToday(int uid) {
        JSONObject last = null;
        for (JSONObject s : list("selfies")) {
            if (s.optInt("userId") == uid && day(now()).equals(s.optString("work_date"))) last = s;
        }
        return last;
    }

    private String selfieStatus(int uid) {
        JSONObject s = lastSelfieToday(uid);
        return s == null ? "NONE" : "MATCHED".equals(s.optString("status")) ? "MATCHED" : "FAILED";
    }

    private boolean needsSelfie(int uid) throws Exception {
        if ("MATCHED".equals(selfieStatus(uid))) return false;
        for (JSONObject s : sessions(uid)) if (day(now()).equals(day(s.optLong("in")))) return true;
        return false;
    }

    /** One SELFIE_REMINDER a day, once the user is checked in without a matched selfie. */
    private void remindSelfie(int uid, JSONObject open) throws Exception {
        if (open == null || !needsSelfie(uid)) return;
        for (JSONObject n : mine("notifications", uid)) {
            if ("SELFIE_REMINDER".equals(n.optString("type"))
                    && day(Instant.parse(n.optString("created_at")).toEpochMilli()).equals(day(now()))) {
                return;
            }
        }
        notify(uid, "SELFIE_REMINDER", "ثبت سلفی حضور", "ورود شما ثبت شد؛ لطفاً سلفی حضور را ثبت کنید.", "NORMAL", 0);
    }

    // --- requests, home, geocode, profile, verse

    private JSONObject createRequest(int uid, JSONObject b) throws Exception {
        String type = b.optString("request_type");
        if (!type.equals("LEAVE_DAILY") && !type.equals("LEAVE_HOURLY") && !type.equals("MISSION")) {
            throw new Fail(400, "نوع درخواست نامعتبر است.");
        }
        if (b.optString("reason").trim().isEmpty()) throw new Fail(400, "علت درخواست الزامی است.");
        if (b.optString("start_date").trim().isEmpty()) throw new Fail(400, "تاریخ شروع الزامی است.");
        JSONObject q = obj("id", nextId++, "user_id", uid, "request_type", type, "status", "PENDING",
                "manager_note", JSONObject.NULL, "seen_by_user", 0, "created_at", iso(now()));
        for (String k : new String[]{"start_date", "end_date", "start_time", "end_time", "destination", "reason"}) {
            q.put(k, b.optString(k).trim().isEmpty() ? JSONObject.NULL : b.optString(k).trim());
        }
        db.getJSONArray("requests").put(q);
        return obj("success", true, "request", q, "message", "درخواست ثبت و برای مدیر ارسال شد.");
    }

    private JSONObject commuteStatus(JSONObject u) throws Exception {
        String key = String.valueOf(u.optInt("id"));
        JSONObject home = db.getJSONObject("homes").optJSONObject(key);
        JSONArray workshops = new JSONArray();
        for (JSONObject z : zonesOf(u.optInt("id"))) {
            JSONObject w = obj("zoneId", z.optInt("id"), "zoneName", z.optString("name"), "distanceKm", 0, "durationMinutes", 0,
                    "roundTripMinutes", 0);
            if (home != null) {
                double m = meters(home.optDouble("lat"), home.optDouble("lng"), z.optDouble("lat"), z.optDouble("lng"));
                int minutes = commuteMinutes(m);
                put(w, "distanceKm", Math.round(m / 100) / 10.0, "durationMinutes", minutes, "roundTripMinutes", 2 * minutes);
            }
            workshops.put(w);
        }
        return obj("success", true, "includeCommuteTime", u.optBoolean("include_commute_time"), "isSet", home != null,
                "homeAddress", home != null ? home.optString("address") : "", "homeLat", home != null ? home.optDouble("lat") : 0,
                "homeLng", home != null ? home.optDouble("lng") : 0, "workshopsCommute", workshops,
                "pendingRequest", db.getJSONObject("homeRequests").opt(key));
    }

    private static int commuteMinutes(double meters) {
        return (int) Math.ceil(meters / 1000 / COMMUTE_KMH * 60);
    }

    /** Sets the first home; changing a home already set becomes a pending request that needs a reason. */
    private JSONObject setHome(int uid, JSONObject b) throws Exception {
        double lat = b.optDouble("home_lat", Double.NaN), lng = b.optDouble("home_lng", Double.NaN);
        if (!(Math.abs(lat) <= 90 && Math.abs(lng) <= 180)) throw new Fail(400, "مختصات محل سکونت نامعتبر است.");
        String key = String.valueOf(uid), reason = b.optString("reason").trim();
        JSONObject h = obj("lat", lat, "lng", lng, "address", b.optString("home_address").trim(), "at", iso(now()));
        if (!db.getJSONObject("homes").has(key)) {
            db.getJSONObject("homes").put(key, h);
            return obj("success", true, "status", "SET", "home", h, "message", "محل سکونت شما ثبت شد.");
        }
        if (reason.isEmpty()) throw new Fail(400, "برای تغییر محل سکونت، علت تغییر را وارد کنید.");
        put(h, "reason", reason, "status", "PENDING");
        db.getJSONObject("homeRequests").put(key, h);
        return obj("success", true, "status", "PENDING", "pendingRequest", h,
                "message", "درخواست تغییر محل سکونت ثبت شد و پس از تایید مدیر اعمال می‌شود.");
    }

    /** Plain stand-in for reverse geocoding: the nearest place in the data and its distance. */
    private JSONObject reverseGeocode(Req r) throws Exception {
        double lat, lng;
        try {
            lat = Double.parseDouble(r.query.get("lat"));
            lng = Double.parseDouble(r.query.get("lng"));
        } catch (Exception e) {
            throw new Fail(400, "مختصات نامعتبر است.");
        }
        JSONObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JSONObject p : list("places")) {
            double m = meters(lat, lng, p.optDouble("lat"), p.optDouble("lng"));
            if (m < best) {
                best = m;
                nearest = p;
            }
        }
        if (nearest == null) return obj("success", true, "address", "", "displayName", "");
        String name = nearest.optString("name");
        return obj("success", true, "address", name, "displayName", name + " (حدود " + Math.round(best) + " متر)",
                "distanceMeters", Math.round(best));
    }

    /** A plain generated portrait: a figure on a colour taken from the user id. */
    private static byte[] photo(JSONObject u) throws IOException {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((u.optInt("id") * 0.27f) % 1f, 0.55f, 0.75f));
        g.fillRect(0, 0, 96, 96);
        g.setColor(new Color(0xF1F5FF));
        g.fillOval(30, 14, 36, 36);
        g.fillOval(14, 56, 68, 60);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static String photoVersion(JSONObject u) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(photo(u));
        return Long.toHexString(crc.getValue());
    }

    private JSONObject dailyVerse(JSONObject u) throws Exception {
        JSONArray verses = db.getJSONArray("verses");
        ZonedDateTime t = ZonedDateTime.now(TEHRAN);
        JSONObject v = new JSONObject(verses.getJSONObject(t.getDayOfYear() % verses.length()).toString());
        int h = t.getHour();
        String greeting = h < 5 ? "شب بخیر" : h < 12 ? "صبح بخیر" : h < 17 ? "ظهر بخیر" : "عصر بخیر";
        greeting += " " + u.optString("full_name");
        if (!u.optString("job_title").isEmpty()) greeting += " | " + u.optString("job_title");
        return obj("success", true, "verse", v.put("greeting", greeting).put("date", day(now())));
    }

    // --- notifications, announcements, overtime, users, attachments

    private JSONObject notify(int uid, String type, String title, String body, String priority, int announcementId) {
        JSONObject n = obj("id", nextId++, "user_id", uid, "type", type, "title", title, "body", body != null ? body : "",
                "priority", priority, "announcement_id", announcementId > 0 ? announcementId : JSONObject.NULL,
                "created_at", iso(now()), "delivered_at", JSONObject.NULL, "read_at", JSONObject.NULL,
                "acked_at", JSONObject.NULL);
        db.optJSONArray("notifications").put(n);
        return n;
    }

    private int unread(int uid) {
        int n = 0;
        for (JSONObject x : mine("notifications", uid)) if (x.isNull("read_at")) n++;
        return n;
    }

    /** Stamps field now on the user's notifications with the given ids, or on all of them without ids. */
    private int stamp(int uid, JSONArray ids, String field) throws Exception {
        int n = 0;
        for (JSONObject x : mine("notifications", uid)) {
            boolean hit = ids == null;
            for (int i = 0; ids != null && i < ids.length(); i++) hit |= ids.optInt(i) == x.optInt("id");
            if (hit && x.isNull(field)) {
                x.put(field, iso(now()));
                n++;
            }
        }
        return n;
    }

    /** Stores an announcement and gives each targeted user (all others, or those checked in now) a notification. */
    private JSONObject announce(JSONObject sender, JSONObject b) throws Exception {
        JSONObject cats = db.getJSONObject("announcementCategories");
        String cat = cats.has(b.optString("category")) ? b.optString("category") : "GENERAL";
        String target = "PRESENT".equals(b.optString("target_type")) ? "PRESENT" : "ALL";
        JSONObject a = obj("id", nextId++, "title", b.optString("title").trim(), "body", b.optString("body").trim(),
                "category", cat, "category_fa", cats.optString(cat),
                "priority", "URGENT".equals(b.optString("priority")) ? "URGENT" : "NORMAL", "target_type", target,
                "require_ack", b.optBoolean("require_ack") ? 1 : 0, "is_pinned", b.optInt("is_pinned"),
                "created_by", sender.optInt("id"), "created_by_name", sender.optString("full_name"), "created_at", iso(now()));
        int n = 0;
        for (JSONObject t : list("users")) {
            if (t == sender || ("PRESENT".equals(target) && openSession(t.optInt("id")) == null)) continue;
            notify(t.optInt("id"), "ANNOUNCEMENT", a.optString("title"), a.optString("body"), a.optString("priority"), a.optInt("id"));
            n++;
        }
        a.put("recipients", n);
        db.getJSONArray("announcements").put(a);
        return a;
    }

    private JSONObject board(int uid) throws Exception {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject n : newestFirst(mine("notifications", uid))) {
            if (!"ANNOUNCEMENT".equals(n.optString("type"))) continue;
            JSONObject a = new JSONObject(find("announcements", n.optInt("announcement_id")).toString());
            items.add(put(a, "notification_id", n.optInt("id"), "read_at", n.opt("read_at"), "acked_at", n.opt("acked_at")));
        }
        items.sort(Comparator.comparingInt((JSONObject a) -> -a.optInt("is_pinned")));
        return obj("success", true, "board", new JSONArray(items));
    }

    private JSONObject overtime(JSONObject u, boolean mine) throws Exception {
        if (!mine) requireManager(u);
        JSONArray out = new JSONArray();
        int total = 0;
        for (JSONObject o : newestFirst(list("overtime"))) {
            JSONObject owner = user(o.optInt("user_id"));
            if (mine ? o.optInt("user_id") != u.optInt("id") : !inTeam(u, owner)) continue;
            out.put(o);
            total += o.optInt("minutes");
        }
        return obj("success", true, "records", out, "totalMinutes", total, "categories", db.getJSONObject("overtimeCategories"));
    }

    private JSONObject createOvertime(JSONObject u, JSONObject b) throws Exception {
        requireManager(u);
        JSONObject emp = user(b.optInt("user_id"));
        if (emp == null || !inTeam(u, emp)) throw new Fail(403, "این فرد زیرمجموعه شما نیست.");
        try {
            LocalDate.parse(b.optString("work_date"));
        } catch (Exception e) {
            throw new Fail(400, "تاریخ نامعتبر است.");
        }
        int minutes = b.optInt("minutes");
        if (minutes <= 0 || minutes > 1440) throw new Fail(400, "مدت اضافه‌کاری نامعتبر است.");
        if (!db.getJSONObject("overtimeCategories").has(b.optString("category"))) throw new Fail(400, "نوع اضافه‌کاری نامعتبر است.");
        if (b.optString("reason").trim().length() < 3) throw new Fail(400, "ذکر دلیل اضافه‌کاری الزامی است.");
        JSONObject o = obj("id", nextId++, "user_id", emp.optInt("id"), "full_name", emp.optString("full_name"),
                "work_date", b.optString("work_date"), "minutes", minutes, "category", b.optString("category"),
                "reason", b.optString("reason").trim(), "created_by", u.optInt("id"),
                "created_by_name", u.optString("full_name"), "created_at", iso(now()));
        db.getJSONArray("overtime").put(o);
        notify(emp.optInt("id"), "OVERTIME", "اضافه‌کاری برای شما ثبت شد",
                minutes + " دقیقه در " + o.optString("work_date") + " — " + o.optString("reason"), "NORMAL", 0);
        return obj("success", true, "overtime", o, "message", "اضافه‌کاری برای " + emp.optString("full_name") + " ثبت شد.");
    }

    private JSONObject upload(JSONObject u, JSONObject b) throws Exception {
        byte[] file;
        try {
            file = Base64.getMimeDecoder().decode(b.optString("fileBase64"));
        } catch (IllegalArgumentException e) {
            throw new Fail(400, "فایل ارسالی خوانا نیست.");
        }
        if (file.length == 0) throw new Fail(400, "فایلی ارسال نشده است.");
        if (file.length > MAX_FILE_BYTES) throw new Fail(413, "حجم فایل بیشتر از ۱۰ مگابایت است.");
        String mime = starts(file, 0xFF, 0xD8, 0xFF) ? "image/jpeg" : starts(file, 0x89, 'P', 'N', 'G') ? "image/png"
                : starts(file, '%', 'P', 'D', 'F') ? "application/pdf" : null;
        if (mime == null) throw new Fail(415, "فقط عکس یا فایل PDF قابل ارسال است.");
        String cat = b.optString("category");
        if (!db.getJSONObject("attachmentCategories").has(cat)) throw new Fail(400, "نوع مدرک نامعتبر است.");
        Object destination = JSONObject.NULL;
        if (b.optInt("requestId") > 0) {
            JSONObject q = find("requests", b.optInt("requestId"));
            if (q.optInt("user_id") != u.optInt("id") || !"MISSION".equals(q.optString("request_type"))) {
                throw new Fail(400, "مأموریت انتخاب‌شده معتبر نیست.");
            }
            destination = q.opt("destination");
        }
        boolean gps = b.has("lat") && b.has("lng");
        JSONObject a = obj("id", nextId++, "user_id", u.optInt("id"), "category", cat,
                "title", b.optString("title").trim().isEmpty() ? JSONObject.NULL : b.optString("title").trim(),
                "description", b.optString("description"), "file_name", b.optString("fileName", "file"),
                "mime_type", mime, "size", file.length, "request_id", b.optInt("requestId") > 0 ? b.optInt("requestId") : JSONObject.NULL,
                "request_destination", destination, "lat", gps ? b.opt("lat") : JSONObject.NULL,
                "lng", gps ? b.opt("lng") : JSONObject.NULL, "accuracy", b.has("accuracy") ? b.opt("accuracy") : JSONObject.NULL,
                "status", "PENDING", "reviewer_note", JSONObject.NULL, "created_at", iso(now()));
        db.getJSONArray("attachments").put(a);
        return obj("success", true, "attachment", a, "message", "فایل «" + a.optString("file_name") + "» برای مدیر ارسال شد.");
    }

    private static boolean starts(byte[] data, int... magic) {
        if (data.length < magic.length) return false;
        for (int i = 0; i < magic.length; i++) if ((data[i] & 255) != magic[i]) return false;
        return true;
    }

    private static void requireManager(JSONObject u) {
        String role = u.optString("role");
        if (!"MANAGER".equals(role) && !"ADMIN".equals(role)) throw new Fail(403, "این بخش فقط برای مدیران است.");
    }

    /** An admin's team is everyone else; a manager's, those whose manager_id is theirs. */
    private static boolean inTeam(JSONObject manager, JSONObject u) {
        if (u == null || u == manager) return false;
        return "ADMIN".equals(manager.optString("role")) || u.optInt("manager_id") == manager.optInt("id");
    }

    // --- helpers

    private static JSONObject userJson(JSONObject u) {
        return obj("id", u.optInt("id"), "username", u.optString("username"), "full_name", u.optString("full_name"),
                "personnel_code", u.optString("personnel_code"), "role", u.optString("role"), "job_title", u.optString("job_title"));
    }

    private JSONObject user(int id) {
        for (JSONObject u : list("users")) if (u.optInt("id") == id) return u;
        return null;
    }

    private JSONObject find(String kind, int id) {
        for (JSONObject o : list(kind)) if (o.optInt("id") == id) return o;
        throw new Fail(404, "مورد یافت نشد (" + id + ").");
    }

    private List<JSONObject> list(String kind) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = db.optJSONArray(kind);
        for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
        return out;
    }

    private List<JSONObject> mine(String kind, int uid) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : list(kind)) if (o.optInt("user_id") == uid) out.add(o);
        return out;
    }

    private static List<JSONObject> newestFirst(List<JSONObject> items) {
        items.sort(Comparator.comparingInt((JSONObject o) -> -o.optInt("id")));
        return items;
    }

    private static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static String iso(long ms) {
        return Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /** The Tehran calendar day (yyyy-MM-dd) of an instant. */
    private static String day(long ms) {
        return Instant.ofEpochMilli(ms).atZone(TEHRAN).toLocalDate().toString();
    }

    private static JSONObject obj(Object... kv) {
        return put(new JSONObject(), kv);
    }

    /** Puts key/value pairs; a null value leaves the key out. */
    private static JSONObject put(JSONObject o, Object... kv) {
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
            return o;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
