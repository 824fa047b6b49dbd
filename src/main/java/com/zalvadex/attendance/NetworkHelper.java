/*
 * Sends the attendance app's requests to its backend and hands each JSON reply back on the main
 * thread through a Callback. Each public method builds its request on a shared three-thread pool,
 * and the two methods that block run on the caller's thread. Most signed-in calls go through
 * runAuthedRequestWithRetry. It refreshes an empty or expired token with a device handshake, and
 * after a 401 it refreshes once more and retries a single time. deliverJsonCallback then sends the
 * result to onSuccess, onRejected or onError. Login, the public handshake and the location ping
 * build their requests inline and route status codes their own way. The demo tenant and
 * application context set by initDemo are static state shared by all calls: they add a tenant
 * header to requests and let a 410 DEMO_EXPIRED reply clear the stored tenant.
 */
package com.zalvadex.attendance;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so no instance is ever created. Callers pass baseUrl in explicitly
 * rather than this class reading serverUrl itself.
 */
public class NetworkHelper {

    /**
     * Three worker threads run the asynchronous calls, so at most three requests are in flight at
     * once and any others wait in the executor's queue. This keeps HttpURLConnection off Android's
     * main thread, where network access throws NetworkOnMainThreadException.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Callbacks are posted here so Callback implementations run on the main looper and may update
     * views directly.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Demo tenant slug stamped on every outbound call when set.
    // `appContext` lets the 410 DEMO_EXPIRED handler clear the stored demo tenant.
    private static volatile String demoTenant = null;
    private static volatile Context appContext = null;

    /**
     * This exact string goes out as the x-app-version header from applyDeviceAuthHeaders and
     * sendLocationPing. Login, the public handshake and the session refresh do not send it.
     */
    static final String APP_VERSION_HEADER = "1.4.0 (20)";

    /**
     * The backend's address: the system property zalvadex.server when set, else the production server.
     */
    static String serverUrl() {
        // System.getProperty returns the second argument whenever the property is unset, so the
        // result is never null.
        return System.getProperty("zalvadex.server", "https://203.0.113.10:4000");
    }

    /**
     * Holds one reply's status code and parsed body. The constructor swaps a null body for an
     * empty object, so callers can call optString or optBoolean on body without checking for null
     * first.
     */
    private static final class HttpJsonResult {
        final int statusCode;
        final JSONObject body;

        HttpJsonResult(int statusCode, JSONObject body) {
            this.statusCode = statusCode;
            this.body = body != null ? body : new JSONObject();
        }
    }

    /**
     * Makes one attempt at a request with the given bearer token. runAuthedRequestWithRetry may
     * call it twice, so each implementation opens a new connection per call, and the lambdas
     * capture body bytes that were built once outside.
     */
    private interface AuthedRequestRunner {
        HttpJsonResult run(String bearerToken) throws Exception;
    }

    /**
     * Reads the whole reply as UTF-8 and parses it into a JSONObject. A 2xx reply is read from the
     * input stream and anything else from the error stream, so a 4xx or 5xx body is parsed instead
     * of throwing. A missing stream or an empty body gives {}. A body that is not JSON, such as an
     * HTML page on a 502, is replaced by success=false and a message that includes the status
     * code.
     */
    private static HttpJsonResult readJsonResponse(HttpURLConnection conn) throws Exception {
        // For GET requests that never opened an output stream, this is the call that actually
        // sends the request.
        int responseCode = conn.getResponseCode();
        InputStream stream = responseCode >= 200 && responseCode < 300
                ? conn.getInputStream()
                : conn.getErrorStream();
        // getErrorStream returns null when the server sends an error status with no body, so that
        // case gets an empty object instead of a reader over null.
        if (stream == null) {
            return new HttpJsonResult(responseCode, new JSONObject());
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        StringBuilder responseStr = new StringBuilder();
        String line;
        // readLine removes line breaks and the pieces are joined directly. This still parses,
        // because JSON does not need whitespace between tokens.
        while ((line = reader.readLine()) != null) {
            responseStr.append(line);
        }
        reader.close();
        JSONObject json;
        try {
            json = responseStr.length() > 0 ? new JSONObject(responseStr.toString()) : new JSONObject();
        } catch (JSONException parseErr) {
            json = new JSONObject();
            json.put("success", false);
            json.put("message", "سرور موقتاً در دسترس نیست (کد " + responseCode + "). کمی بعد دوباره تلاش کنید.");
        }
        return new HttpJsonResult(responseCode, json);
    }

    /**
     * Adds the per-device headers to an authenticated request. A blank token or one that
     * DeviceIdentityManager.isJwtExpired reports as expired is left out entirely, and a blank
     * device UUID is skipped. The version header is added every time.
     */
    private static void applyDeviceAuthHeaders(HttpURLConnection conn, String authToken, String deviceUuid) {
        if (authToken != null && !authToken.trim().isEmpty() && !DeviceIdentityManager.isJwtExpired(authToken)) {
            conn.setRequestProperty("Authorization", "Bearer " + authToken.trim());
        }
        if (deviceUuid != null && !deviceUuid.trim().isEmpty()) {
            conn.setRequestProperty("x-device-uuid", deviceUuid.trim());
        }
        conn.setRequestProperty("x-app-version", APP_VERSION_HEADER);
    }

    /** Stores the app context and the demo tenant slug, or null. */
    static void initDemo(Context context, String tenant) {
        // Only the application context is kept in the static field, so the stored reference
        // outlives any one activity without holding on to it. A null context throws here.
        appContext = context.getApplicationContext();
        // An empty slug is stored as null, so applyDemoHeader then adds no tenant header at all.
        demoTenant = (tenant != null && !tenant.isEmpty()) ? tenant : null;
    }

    /** Stamp the guard header on every outbound HttpURLConnection. */
    static void applyDemoHeader(HttpURLConnection conn) {
        // The volatile field is read once into a local, so the null check and the header use the
        // same value even if initDemo runs at the same time on another thread.
        String t = demoTenant;
        if (t != null) conn.setRequestProperty("x-zalvadex-tenant", t);
    }

    /** If the backend says our demo link expired, clear the stored demo tenant. */
    static void checkDemoExpired(int status, JSONObject body) {
        // Only the pair of status 410 and code DEMO_EXPIRED clears the tenant; any other 410 is
        // ignored. If initDemo was never called, appContext is null and nothing is cleared.
        // Callers invoke this on the worker thread, before they post to the main thread.
        if (status == 410 && body != null && "DEMO_EXPIRED".equals(body.optString("code"))) {
            if (appContext != null) new DeviceIdentityManager(appContext).clearDemoTenant();
        }
    }

    /**
     * Saves a new login session from a handshake reply and reports whether it did. The reply must
     * have isBound true, a user object and a non-empty token, or nothing is saved. Any user field
     * that is missing keeps the stored value: a user object holding only id 7 saves id 7 with the
     * stored username, full name and personnel code.
     */
    private static boolean applyHandshakeResponse(DeviceIdentityManager identity, JSONObject response) {
        if (identity == null || response == null || !response.optBoolean("isBound", false)) {
            return false;
        }
        JSONObject userObj = response.optJSONObject("user");
        String token = response.optString("token", "");
        if (userObj == null || token.isEmpty()) {
            return false;
        }
        identity.saveLoginSession(
                token,
                userObj.optInt("id", identity.getUserId()),
                userObj.optString("username", identity.getUsername()),
                userObj.optString("full_name", identity.getFullName()),
                userObj.optString("personnel_code", identity.getPersonnelCode())
        );
        return true;
    }

    /**
     * Blocks the calling thread while it re-handshakes the bound device to get a fresh session
     * token, so it must only be called from worker threads. It returns true only when the reply is
     * 2xx and applyHandshakeResponse saved a session. Any exception, an unbound device or a null
     * identity gives false. This path does not run checkDemoExpired.
     */
    private static boolean refreshSessionFromServer(String baseUrl, DeviceIdentityManager identity) {
        if (identity == null || !identity.isDeviceBound()) {
            return false;
        }
        HttpURLConnection conn = null;
        try {
            String fullUrl = baseUrl.endsWith("/") ? baseUrl + "api/device/handshake" : baseUrl + "/api/device/handshake";
            URL url = new URL(fullUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            applyDemoHeader(conn);
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(12000);
            conn.setDoOutput(true);

            JSONObject payload = new JSONObject();
            payload.put("deviceUuid", identity.getDeviceUuid());
            payload.put("deviceModel", identity.getDeviceModel());
            payload.put("deviceFingerprint", identity.getHardwareFingerprint());
            payload.put("hardwareInfo", identity.getDetailedHardwareInfo());
            payload.put("osVersion", "Android " + Build.VERSION.RELEASE);

            byte[] postData = payload.toString().getBytes(StandardCharsets.UTF_8);
            // Closing the stream with try-with-resources finishes the request body before
            // readJsonResponse asks for the status code.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(postData);
            }
            HttpJsonResult res = readJsonResponse(conn);
            // The && short-circuits, so applyHandshakeResponse runs, and may save a session, only
            // after a 2xx status.
            return res.statusCode >= 200 && res.statusCode < 300 && applyHandshakeResponse(identity, res.body);
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Returns the stored token, first trying one handshake refresh when it is empty or expired. If
     * that refresh fails, the stale token is returned anyway, and applyDeviceAuthHeaders then
     * leaves an expired one off the request. A null identity gives "", which means no
     * Authorization header. The isEmpty call assumes getAuthToken never returns null.
     */
    private static String prepareAuthToken(String baseUrl, DeviceIdentityManager identity) {
        if (identity == null) {
            return "";
        }
        String token = identity.getAuthToken();
        if (token.isEmpty() || identity.isAuthTokenExpired()) {
            refreshSessionFromServer(baseUrl, identity);
            token = identity.getAuthToken();
        }
        return token;
    }

    /**
     * Only 401 counts as unauthorized here, so a 403 or any other status is never retried.
     */
    private static boolean isUnauthorized(HttpJsonResult res) {
        return res != null && res.statusCode == 401;
    }

    /**
     * Sends a parsed result to exactly one Callback method on the main thread. Success needs a 2xx
     * status and a success field that is not false; a missing field counts as true. A 4xx other
     * than 401, 408 or 429 goes to onRejected, so 409 is rejected. Everything else goes to onError
     * with the server message or defaultError: a 401 left after the retry, 408, 429, 5xx, and 2xx
     * replies with success=false. The demo-expiry check runs before the post, on the worker
     * thread.
     */
    private static void deliverJsonCallback(HttpJsonResult res, Callback callback, String defaultError) {
        checkDemoExpired(res.statusCode, res.body);
        mainHandler.post(() -> {
            if (callback == null) {
                return;
            }
            if (res.statusCode >= 200 && res.statusCode < 300 && res.body.optBoolean("success", true)) {
                callback.onSuccess(res.body);
            } else if (res.statusCode >= 400 && res.statusCode < 500
                    && res.statusCode != 401 && res.statusCode != 408 && res.statusCode != 429) {
                callback.onRejected(res.statusCode, res.body);
            } else {
                callback.onError(res.body.optString("message", defaultError));
            }
        });
    }

    /**
     * Runs the request at most twice. The second run happens only when the first returns 401 and a
     * handshake refresh succeeds, and it uses the token the refresh just stored. If the refresh
     * fails, the original 401 result is returned. Exceptions thrown by the runner go straight to
     * the caller's catch block, where friendlyError turns them into text.
     */
    private static HttpJsonResult runAuthedRequestWithRetry(
            String baseUrl,
            DeviceIdentityManager identity,
            AuthedRequestRunner runner) throws Exception {
        String token = prepareAuthToken(baseUrl, identity);
        HttpJsonResult res = runner.run(token);
        if (isUnauthorized(res) && identity != null && refreshSessionFromServer(baseUrl, identity)) {
            res = runner.run(identity.getAuthToken());
        }
        return res;
    }

    /**
     * Convert a raw network exception into a short, humanized Persian message
     * suitable to show to the user (no stack traces, English class names, or
     * file paths). Walks the cause chain.
     */
    static String friendlyError(Exception e, String fallback) {
        // The first throwable in the cause chain that matches a check decides the message. For
        // example, an IOException wrapping a SocketTimeoutException gets the timeout text. If
        // nothing in the chain matches, the caller's fallback is used, or a generic connection
        // message when that fallback is null or empty.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof SocketTimeoutException) {
                return "پاسخ سرور طول کشید؛ اتصال اینترنت را بررسی و دوباره تلاش کنید.";
            }
            if (t instanceof UnknownHostException
                    || t instanceof ConnectException
                    || t instanceof NoRouteToHostException
                    || t instanceof SocketException) {
                return "اتصال به سرور برقرار نشد؛ اینترنت گوشی را بررسی کنید.";
            }
            // SSLException is an IOException but not a SocketException, so TLS handshake failures
            // need their own check.
            if (t instanceof SSLException) {
                return "ارتباط امن با سرور برقرار نشد.";
            }
        }
        return (fallback != null && !fallback.isEmpty()) ? fallback : "خطا در ارتباط با سرور";
    }

    private static String apiUrl(String baseUrl, String path) {
        if (path.startsWith("http")) {
            return path;
        }
        return baseUrl.endsWith("/") ? baseUrl + path : baseUrl + "/" + path;
    }

    /**
     * Each request method in this class posts exactly one of these calls to the main thread,
     * whether the request succeeds, is rejected or throws. A null callback is allowed and simply
     * receives nothing.
     */
    public interface Callback {
        void onSuccess(JSONObject data);

        void onError(String message);

        /** Called for HTTP 4xx rejections; defaults to onError with the server message. */
        default void onRejected(int statusCode, JSONObject body) {
            onError(body != null
                    ? body.optString("message", "درخواست توسط سرور پذیرفته نشد")
                    : "درخواست توسط سرور پذیرفته نشد");
        }
    }

    /**
     * مرحله ورود: ارسال نام کاربری و رمز عبور به سرور همراه با مشخصات دستگاه
     */
    public static void loginAndBindDevice(String baseUrl, String username, String password,
                                          String deviceUuid, String deviceModel,
                                          String deviceFingerprint, JSONObject hardwareInfo,
                                          Callback callback) {
        // Sends the credentials and device identity with no bearer token and no version header,
        // using 8-second timeouts. Unlike deliverJsonCallback, any outcome other than a 2xx with
        // success not false goes to onError and never to onRejected. This method does not run the
        // demo-expiry check.
        executor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                String fullUrl = baseUrl.endsWith("/") ? baseUrl + "api/auth/login" : baseUrl + "/api/auth/login";
                URL url = new URL(fullUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                applyDemoHeader(conn);
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setDoOutput(true);

                JSONObject payload = new JSONObject();
                payload.put("username", username);
                payload.put("password", password);
                payload.put("deviceUuid", deviceUuid);
                payload.put("deviceModel", deviceModel);
                payload.put("deviceFingerprint", deviceFingerprint);
                payload.put("hardwareInfo", hardwareInfo != null ? hardwareInfo : new JSONObject());

                byte[] postData = payload.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(postData);
                }

                // Asking for the status code here sends the request and waits for the reply
                // headers. An I/O failure at this point lands in the catch block below.
                int responseCode = conn.getResponseCode();
                BufferedReader reader;
                if (responseCode >= 200 && responseCode < 300) {
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                } else {
                    // getErrorStream is null when the rejection carries no body.
                    InputStream errorStream = conn.getErrorStream();
                    reader = new BufferedReader(new InputStreamReader(errorStream != null ? errorStream
                            : new ByteArrayInputStream(new byte[0]), StandardCharsets.UTF_8));
                }

                StringBuilder responseStr = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    responseStr.append(line);
                }
                reader.close();

                // A non-JSON body throws here and ends in the catch. The user then sees the
                // friendlyError fallback, not the server's status. An empty body reads as {}.
                JSONObject jsonResponse = new JSONObject(responseStr.length() > 0 ? responseStr.toString() : "{}");
                mainHandler.post(() -> {
                    if (callback != null) {
                        // Whenever the failing body has no message, the login-specific fallback
                        // text is shown for any failed status, 5xx included.
                        if (responseCode >= 200 && responseCode < 300 && jsonResponse.optBoolean("success", true)) {
                            callback.onSuccess(jsonResponse);
                        } else {
                            String msg = jsonResponse.optString("message", "نام کاربری یا رمز عبور اشتباه است.");
                            callback.onError(msg);
                        }
                    }
                });

            } catch (Exception e) {
                // The message is built on the worker thread before posting, so the posted task
                // only has to forward a string.
                String err = friendlyError(e, "خطا در اتصال به سرور جهت ورود");
                mainHandler.post(() -> {
                    if (callback != null) callback.onError(err);
                });
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }

    /**
     * ارسال تقاضای دست‌دهی (Handshake) به سرور جهت بررسی پایداری و مقید بودن دستگاه
     */
    public static void performHandshake(String baseUrl, String deviceUuid, String deviceModel, 
                                       String deviceFingerprint, JSONObject hardwareInfo, Callback callback) {
        // Unlike refreshSessionFromServer, this public handshake saves nothing and passes the raw
        // reply to the caller. Any 2xx reaches onSuccess even when isBound or success is false,
        // and any other status reaches onError; onRejected is never called. It uses 8-second
        // timeouts.
        executor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                String fullUrl = baseUrl.endsWith("/") ? baseUrl + "api/device/handshake" : baseUrl + "/api/device/handshake";
                URL url = new URL(fullUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                applyDemoHeader(conn);
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setDoOutput(true);

                JSONObject payload = new JSONObject();
                payload.put("deviceUuid", deviceUuid);
                payload.put("deviceModel", deviceModel);
                payload.put("deviceFingerprint", deviceFingerprint);
                payload.put("hardwareInfo", hardwareInfo != null ? hardwareInfo : new JSONObject());
                payload.put("osVersion", "Android " + Build.VERSION.RELEASE);

                byte[] postData = payload.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(postData);
                }

                int responseCode = conn.getResponseCode();
                BufferedReader reader;
                if (responseCode >= 200 && responseCode < 300) {
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                } else {
                    InputStream errorStream = conn.getErrorStream();
                    reader = new BufferedReader(new InputStreamReader(errorStream != null ? errorStream
                            : new ByteArrayInputStream(new byte[0]), StandardCharsets.UTF_8));
                }

                StringBuilder responseStr = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    responseStr.append(line);
                }
                reader.close();

                JSONObject jsonResponse;
                try {
                    // An empty body throws JSONException just as HTML does, so both end up as the
                    // substitute message carrying the status code, with no success field.
                    jsonResponse = new JSONObject(responseStr.toString());
                } catch (JSONException parseErr) {
                    // Response body was not JSON (e.g. an HTML error page).
                    jsonResponse = new JSONObject();
                    jsonResponse.put("message",
                            "پاسخ نامعتبر از سرور (کد " + responseCode + ")");
                }
                
                // jsonResponse is assigned in both try and catch, so it is not effectively final.
                // The lambda needs this final copy to capture it.
                final JSONObject finalResponse = jsonResponse;
                checkDemoExpired(responseCode, jsonResponse);
                mainHandler.post(() -> {
                    if (callback == null) {
                        return;
                    }
                    if (responseCode >= 200 && responseCode < 300) {
                        callback.onSuccess(finalResponse);
                    } else {
                        callback.onError(finalResponse.optString("message", "خطا در تایید دستگاه با سرور"));
                    }
                });

            } catch (Exception e) {
                String err = friendlyError(e, "خطا در برقراری ارتباط با سرور");
                mainHandler.post(() -> {
                    if (callback != null) callback.onError(err);
                });
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }

    /**
     * ارسال پینگ موقعیت به‌همراه وضعیت امنیتی دستگاه به سرور
     */
    public static void sendLocationPing(String baseUrl, int userId, String deviceUuid, 
                                       String deviceFingerprint, double latitude, double longitude, 
                                       float accuracy, boolean biometricVerified, boolean isMockLocation, Callback callback) {
        // Sends a location sample identified only by device UUID and body fields, with no
        // Authorization header and no token refresh. Any 2xx reaches onSuccess whatever its
        // success flag. Every 4xx, including 401, 408 and 429, goes to onRejected, and other
        // statuses go to onError. A reply body that is not JSON throws in the JSON parse and is
        // reported through friendlyError with this method's fallback.
        executor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                String fullUrl = baseUrl.endsWith("/") ? baseUrl + "api/attendance/ping" : baseUrl + "/api/attendance/ping";
                URL url = new URL(fullUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                applyDemoHeader(conn);
                if (deviceUuid != null && !deviceUuid.isEmpty()) {
                    conn.setRequestProperty("x-device-uuid", deviceUuid);
                }
                conn.setRequestProperty("x-app-version", APP_VERSION_HEADER);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setDoOutput(true);

                JSONObject payload = new JSONObject();
                // A userId of zero or less is left out of the body entirely, rather than sent as
                // 0.
                if (userId > 0) payload.put("userId", userId);
                if (deviceUuid != null && !deviceUuid.isEmpty()) {
                    payload.put("deviceUuid", deviceUuid);
                }
                if (deviceFingerprint != null && !deviceFingerprint.isEmpty()) {
                    payload.put("deviceFingerprint", deviceFingerprint);
                }
                payload.put("latitude", latitude);
                payload.put("longitude", longitude);
                payload.put("accuracy", accuracy);
                payload.put("battery", 90);
                payload.put("speed", 0.0);
                payload.put("biometricVerified", biometricVerified);
                payload.put("isMockLocation", isMockLocation);
                // The root and emulator checks run again for each ping, on the worker thread, so
                // any cost they have never blocks the UI.
                payload.put("isRooted", DeviceFingerprintHelper.isRooted());
                payload.put("isEmulator", DeviceFingerprintHelper.isEmulator());

                byte[] postData = payload.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(postData);
                }

                int responseCode = conn.getResponseCode();
                BufferedReader reader;
                if (responseCode >= 200 && responseCode < 300) {
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                } else {
                    reader = new BufferedReader(new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8));
                }

                StringBuilder responseStr = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    responseStr.append(line);
                }
                reader.close();

                JSONObject jsonResponse = new JSONObject(responseStr.toString());
                checkDemoExpired(responseCode, jsonResponse);
                mainHandler.post(() -> {
                    if (callback == null) {
                        return;
                    }
                    if (responseCode >= 200 && responseCode < 300) {
                        callback.onSuccess(jsonResponse);
                    } else if (responseCode >= 400 && responseCode < 500) {
                        callback.onRejected(responseCode, jsonResponse);
                    } else {
                        callback.onError(jsonResponse.optString("message", "خطا در ارسال موقعیت به سرور"));
                    }
                });

            } catch (Exception e) {
                String err = friendlyError(e, "خطای نامشخص در اتصال شبکه");
                mainHandler.post(() -> {
                    if (callback != null) callback.onError(err);
                });
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }

    /**
     * همگام‌سازی رکوردهای آفلاین (Store-and-Forward)
     */
    public static void syncOfflinePings(String baseUrl, DeviceIdentityManager identity, String deviceUuid, 
                                       String deviceFingerprint, JSONArray pingsArray, Callback callback) {
        // Uploads queued offline pings in one POST, with the device's wall-clock time, elapsed
        // realtime and boot count added so the server can place the stored timestamps. The 401
        // retry is written inline here rather than through runAuthedRequestWithRetry, and it
        // reuses the same postData bytes on a new connection. An HttpURLConnection cannot carry a
        // second request. Timeouts are 15 seconds.
        executor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                String token = prepareAuthToken(baseUrl, identity);
                String fullUrl = baseUrl.endsWith("/") ? baseUrl + "api/attendance/offline-sync" : baseUrl + "/api/attendance/offline-sync";
                URL url = new URL(fullUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                applyDemoHeader(conn);
                applyDeviceAuthHeaders(conn, token, deviceUuid);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setDoOutput(true);

                JSONObject payload = new JSONObject();
                // Null UUID and fingerprint values are sent as empty strings, so both keys are
                // always present in the body.
                payload.put("deviceUuid", deviceUuid != null ? deviceUuid : "");
                payload.put("deviceFingerprint", deviceFingerprint != null ? deviceFingerprint : "");
                payload.put("pings", pingsArray);
                payload.put("deviceNowMs", System.currentTimeMillis());
                payload.put("isRooted", DeviceFingerprintHelper.isRooted());
                payload.put("isEmulator", DeviceFingerprintHelper.isEmulator());
                // Elapsed realtime and boot count accompany the offline
                // timestamps so the server can cross-check them.
                payload.put("elapsedNowMs", SystemClock.elapsedRealtime());
                if (identity != null) {
                    int boot = OfflinePingManager.currentBootCount(identity.getAppContext());
                    // The boot count is included only when an identity exists and the helper
                    // returns zero or more; a negative result leaves the key out.
                    if (boot >= 0) payload.put("bootCount", boot);
                }

                byte[] postData = payload.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(postData);
                }

                HttpJsonResult res = readJsonResponse(conn);
                conn.disconnect();
                // Setting conn to null after disconnecting means the finally block only
                // disconnects the retry connection, if one was opened, and never this first
                // connection a second time.
                conn = null;

                // This is a single retry. A second 401 on the retry is passed through as it is,
                // and deliverJsonCallback sends it to onError.
                if (isUnauthorized(res) && identity != null && refreshSessionFromServer(baseUrl, identity)) {
                    token = identity.getAuthToken();
                    conn = (HttpURLConnection) new URL(fullUrl).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    conn.setRequestProperty("Accept", "application/json");
                    applyDemoHeader(conn);
                    applyDeviceAuthHeaders(conn, token, deviceUuid);
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    conn.setDoOutput(true);
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(postData);
                    }
                    res = readJsonResponse(conn);
                }

                // From here on the outcome follows the shared routing: 4xx other than 401, 408 and
                // 429 goes to onRejected, and the rest goes to onSuccess or onError.
                deliverJsonCallback(res, callback, "خطا در همگام‌سازی آفلاین");

            } catch (Exception e) {
                String err = friendlyError(e, "عدم دسترسی به اینترنت جهت همگام‌سازی");
                mainHandler.post(() -> {
                    if (callback != null) callback.onError(err);
                });
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }

    /**
     * Posts a Base64 selfie image, with the trimmed device UUID when it is not blank, using
     * 15-second timeouts. Because the body bytes are built once before the runner, the optional
     * retry sends exactly the same image.
     */
    public static void uploadSelfie(String baseUrl, DeviceIdentityManager identity, String deviceUuid,
                                    String imageBase64, Callback callback) {
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("imageBase64", imageBase64);
                if (deviceUuid != null && !deviceUuid.trim().isEmpty()) {
                    payload.put("deviceUuid", deviceUuid.trim());
                }

                byte[] postData = payload.toString().getBytes(StandardCharsets.UTF_8);
                String fullUrl = apiUrl(baseUrl, "api/attendance/selfie");

                HttpJsonResult res = runAuthedRequestWithRetry(baseUrl, identity, token -> {
                    HttpURLConnection conn = (HttpURLConnection) new URL(fullUrl).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    conn.setRequestProperty("Accept", "application/json");
                    applyDemoHeader(conn);
                    applyDeviceAuthHeaders(conn, token, deviceUuid);
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    conn.setDoOutput(true);
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(postData);
                    }
                    HttpJsonResult out = readJsonResponse(conn);
                    conn.disconnect();
                    return out;
                });
                deliverJsonCallback(res, callback, "خطا در ثبت سلفی");
            } catch (Exception e) {
                String err = friendlyError(e, "خطا در ارتباط با سرور جهت ثبت تصویر");
                mainHandler.post(() -> {
                    if (callback != null) callback.onError(err);
                });
            }
        });
    }

    public static void createRequest(String baseUrl, DeviceIdentityManager identity, String deviceUuid,
                                     JSONObject payload, Callback callback) {
        executor.execute(() -> {
            try {
                // This changes the caller's payload object. A deviceUuid is added only when the
                // payload has none, so a value the caller already put in takes precedence.
                if (payload != null && deviceUuid != null && !deviceUuid.trim().isEmpty() && !payload.has("deviceUuid")) {
                    payload.put("deviceUuid", deviceUuid.trim());
                }
                byte[] postData = payload != null
                        ? payload.toString().getBytes(StandardCharsets.UTF_8)
                        : new byte[0];
                String fullUrl = apiUrl(baseUrl, "api/requests");

                HttpJsonResult res = runAuthedRequestWithRetry(baseUrl, identity, token -> {
                    HttpURLConnection conn = (HttpURLConnection) new URL(fullUrl).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    conn.setRequestProperty("Accept", "application/json");
                    applyDemoHeader(conn);
                    applyDeviceAuthHeaders(conn, token, deviceUuid);
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setDoOutput(true);
                    // With a null payload, postData is empty and no output stream is opened, so
                    // the POST goes out with no body.
                    if (postData.length > 0) {
                        try (OutputStream os = conn.getOutputStream()) {
                            os.write(postData);
                        }
                    }
                    HttpJsonResult out = readJsonResponse(conn);
                    conn.disconnect();
                    return out;
                });
                deliverJsonCallback(res, callback, "خطا در ثبت درخواست");
            } catch (Exception e) {
                String err = friendlyError(e, "خطا در ثبت درخواست در سرور");
                mainHandler.post(() -> {
                    if (callback != null) callback.onError(err);
                });
            }
        });
    }

    public static void getMyRequests(String baseUrl, DeviceIdentityManager identity, String deviceUuid,
                                     Callback callback) {
        executor.execute(() -> {
            try {
                // A GET with no body and no Content-Type. The mine=1 query asks for the caller's
                // own requests, and timeouts are 10 seconds.
                String fullUrl = apiUrl(baseUrl, "api/requests?mine=1");

                HttpJsonResult res = runAuthedRequestWithRetry(baseUrl, identity, token -> {
                    HttpURLConnection conn = (HttpURLConnection) new URL(fullUrl).openConnection();
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Accept", "application/json");
                    applyDemoHeader(conn);
                    applyDeviceAuthHeaders(conn, token, deviceUuid);
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    HttpJsonResult out = readJsonResponse(conn);
                    conn.disconnect();
                    return out;
                });
                deliverJsonCallback(res, callback, "خطا در دریافت لیست درخواست‌ها");
            } catch (Exception e) {
                String err = friendlyError(e, "خطا در ارتباط با سرور");
                mainHandler.post(() -> {
                    if (callback != null) callback.onError(err);
                });
            }
        });
    }

    /** Fetches feedback on the employee's own requests. */
    public static void getFeedback(String baseUrl, DeviceIdentityManager identity, String deviceUuid,
                                   Callback callback) {
        executor.execute(() -> {
            try {
                String path = "api/requests/feedback";
                if (deviceUuid != null && !deviceUuid.trim().isEmpty()) {
                    // A non-blank UUID is trimmed and added to the query string, in addition to
                    // the x-device-uuid header that applyDeviceAuthHeaders sets.
                    path += "?deviceUuid=" + deviceUuid.trim();
                }
                String fullUrl = apiUrl(baseUrl, path);

                HttpJsonResult res = runAuthedRequestWithRetry(baseUrl, identity, token -> {
                    HttpURLConnection conn = (HttpURLConnection) new URL(fullUrl).openConnection();
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Accept", "application/json");
                    applyDemoHeader(conn);
                    applyDeviceAuthHeaders(conn, token, deviceUuid);
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    HttpJsonResult out = readJsonResponse(conn);
                    conn.disconnect();
                    return out;
                });
                deliverJsonCallback(res, callback, "خطا در بررسی بازخوردها");
            } catch (Exception e) {
                String err = friendlyError(e, "خطا در بررسی بازخورد سرور");
                mainHandler.post(() -> {
                    if (callback != null) callback.onError(err);
                });
            }
        });
    }

    /** Acknowledge seen feedback. A null or non-positive requestId omits the id. */
    public static void markFeedbackSeen(String baseUrl, DeviceIdentityManager identity, String deviceUuid,
                                        Integer requestId, Callback callback) {
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                if (requestId != null && requestId > 0) payload.put("id", requestId);
                if (deviceUuid != null && !deviceUuid.trim().isEmpty()) {
                    payload.put("deviceUuid", deviceUuid.trim());
                }
                // The body always has at least {}, since the id and UUID keys are optional, so the
                // POST is never empty.
                byte[] postData = payload.toString().getBytes(StandardCharsets.UTF_8);
                String fullUrl = apiUrl(baseUrl, "api/requests/feedback/seen");

                HttpJsonResult res = runAuthedRequestWithRetry(baseUrl, identity, token -> {
                    HttpURLConnection conn = (HttpURLConnection) new URL(fullUrl).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    conn.setRequestProperty("Accept", "application/json");
                    applyDemoHeader(conn);
                    applyDeviceAuthHeaders(conn, token, deviceUuid);
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    conn.setDoOutput(true);
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(postData);
                    }
                    HttpJsonResult out = readJsonResponse(conn);
                    conn.disconnect();
                    return out;
                });
                deliverJsonCallback(res, callback, "خطا در ثبت بازخورد");
            } catch (Exception e) {
                mainHandler.post(() -> {
                    // Here friendlyError runs inside the posted task, so the message is built on
                    // the main thread instead of the worker thread.
                    if (callback != null) callback.onError(friendlyError(e, "خطا در ارتباط با سرور"));
                });
            }
        });
    }

    public static void changeCredentials(String baseUrl, DeviceIdentityManager identity, String deviceUuid,
                                         String currentPassword, String newUsername, String newPassword,
                                         Callback callback) {
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                // current_password is sent exactly as given. New values are trimmed and left out
                // when blank, so a blank new username or password is not sent at all.
                payload.put("current_password", currentPassword);
                if (newUsername != null && !newUsername.trim().isEmpty()) {
                    payload.put("new_username", newUsername.trim());
                }
                if (newPassword != null && !newPassword.trim().isEmpty()) {
                    payload.put("new_password", newPassword.trim());
                }
                if (deviceUuid != null && !deviceUuid.trim().isEmpty()) {
                    payload.put("deviceUuid", deviceUuid.trim());
                }
                byte[] postData = payload.toString().getBytes(StandardCharsets.UTF_8);
                String fullUrl = apiUrl(baseUrl, "api/auth/change-credentials");

                HttpJsonResult res = runAuthedRequestWithRetry(baseUrl, identity, token -> {
                    HttpURLConnection conn = (HttpURLConnection) new URL(fullUrl).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    conn.setRequestProperty("Accept", "application/json");
                    applyDemoHeader(conn);
                    applyDeviceAuthHeaders(conn, token, deviceUuid);
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setDoOutput(true);
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(postData);
                    }
                    HttpJsonResult out = readJsonResponse(conn);
                    conn.disconnect();
                    return out;
                });
                deliverJsonCallback(res, callback, "خطا در تغییر اطلاعات کاربری");
            } catch (Exception e) {
                String err = friendlyError(e, "خطا در ارتباط با سرور");
                mainHandler.post(() -> {
                    if (callback != null) callback.onError(err);
                });
            }
        });
    }

    public static void getHomeCommuteStatus(String baseUrl, DeviceIdentityManager identity, String deviceUuid,
                                            Callback callback) {
        executor.execute(() -> {
            try {
                // Fetches the home-commute status with a plain GET and 8-second timeouts, through
                // the shared retry and routing.
                String fullUrl = apiUrl(baseUrl, "api/users/home-commute-status");

                HttpJsonResult res = runAuthedRequestWithRetry(baseUrl, identity, token -> {
                    HttpURLConnection conn = (HttpURLConnection) new URL(fullUrl).openConnection();
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Accept", "application/json");
                    applyDemoHeader(conn);
                    applyDeviceAuthHeaders(conn, token, deviceUuid);
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    HttpJsonResult out = readJsonResponse(conn);
                    conn.disconnect();
                    return out;
                });
                deliverJsonCallback(res, callback, "خطا در دریافت وضعیت محل سکونت");
            } catch (Exception e) {
                String err = friendlyError(e, "خطا در ارتباط با سرور");
                mainHandler.post(() -> {
                    if (callback != null) callback.onError(err);
                });
            }
        });
    }

    /** Server-side reverse geocoding. */
    public static void reverseGeocode(String baseUrl, DeviceIdentityManager identity, String deviceUuid,
                                      double lat, double lng, Callback callback) {
        executor.execute(() -> {
            try {
                // Each coordinate is formatted by String.valueOf and then percent-encoded. 35.6892
                // stays 35.6892, and a small value such as 0.0001 prints as 1.0E-4, whose
                // characters Uri.encode leaves unchanged.
                String q = "lat=" + Uri.encode(String.valueOf(lat))
                        + "&lng=" + Uri.encode(String.valueOf(lng));
                String fullUrl = apiUrl(baseUrl, "api/geocode/reverse?" + q);

                HttpJsonResult res = runAuthedRequestWithRetry(baseUrl, identity, token -> {
                    HttpURLConnection conn = (HttpURLConnection) new URL(fullUrl).openConnection();
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Accept", "application/json");
                    applyDemoHeader(conn);
                    applyDeviceAuthHeaders(conn, token, deviceUuid);
                    conn.setConnectTimeout(12000);
                    conn.setReadTimeout(12000);
                    HttpJsonResult out = readJsonResponse(conn);
                    conn.disconnect();
                    return out;
                });
                deliverJsonCallback(res, callback, "دریافت نشانی فارسی ممکن نشد");
            } catch (Exception e) {
                String err = friendlyError(e, "خطا در ارتباط با سرور");
                mainHandler.post(() -> {
                    if (callback != null) callback.onError(err);
                });
            }
        });
    }

    public static void setHomeLocation(String baseUrl, DeviceIdentityManager identity, String deviceUuid,
                                       double lat, double lng, String address, String reason, Callback callback) {
        executor.execute(() -> {
            try {
                // Latitude and longitude are always sent. The address and reason are trimmed and
                // included only when not blank. This body carries no deviceUuid, which goes only
                // in the header.
                JSONObject payload = new JSONObject();
                payload.put("home_lat", lat);
                payload.put("home_lng", lng);
                if (address != null && !address.trim().isEmpty()) {
                    payload.put("home_address", address.trim());
                }
                if (reason != null && !reason.trim().isEmpty()) {
                    payload.put("reason", reason.trim());
                }
                byte[] postData = payload.toString().getBytes(StandardCharsets.UTF_8);
                String fullUrl = apiUrl(baseUrl, "api/users/set-home-location");

                HttpJsonResult res = runAuthedRequestWithRetry(baseUrl, identity, token -> {
                    HttpURLConnection conn = (HttpURLConnection) new URL(fullUrl).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    conn.setRequestProperty("Accept", "application/json");
                    applyDemoHeader(conn);
                    applyDeviceAuthHeaders(conn, token, deviceUuid);
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setDoOutput(true);
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(postData);
                    }
                    HttpJsonResult out = readJsonResponse(conn);
                    conn.disconnect();
                    return out;
                });
                deliverJsonCallback(res, callback, "خطا در ثبت محل سکونت");
            } catch (Exception e) {
                String err = friendlyError(e, "خطا در ارتباط با سرور");
                mainHandler.post(() -> {
                    if (callback != null) callback.onError(err);
                });
            }
        });
    }

    public static void getAttendanceHistory(String baseUrl, DeviceIdentityManager identity, String deviceUuid,
                                            Callback callback) {
        executor.execute(() -> {
            try {
                // The history query asks for at most 100 of the caller's own records, with
                // 15-second timeouts.
                String fullUrl = apiUrl(baseUrl, "api/attendance/history?limit=100&mine=1");

                HttpJsonResult res = runAuthedRequestWithRetry(baseUrl, identity, token -> {
                    HttpURLConnection conn = (HttpURLConnection) new URL(fullUrl).openConnection();
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Accept", "application/json");
                    applyDemoHeader(conn);
                    applyDeviceAuthHeaders(conn, token, deviceUuid);
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    HttpJsonResult out = readJsonResponse(conn);
                    conn.disconnect();
                    return out;
                });
                deliverJsonCallback(res, callback, "خطا در دریافت گزارش تردد");
            } catch (Exception e) {
                String err = friendlyError(e, "خطا در ارتباط با سرور");
                mainHandler.post(() -> {
                    if (callback != null) callback.onError(err);
                });
            }
        });
    }

    public static void getTodayAttendance(String baseUrl, DeviceIdentityManager identity, String deviceUuid,
                                          Callback callback) {
        executor.execute(() -> {
            try {
                // Fetches today's attendance for the caller alone, with 15-second timeouts.
                String fullUrl = apiUrl(baseUrl, "api/attendance/today?mine=1");

                HttpJsonResult res = runAuthedRequestWithRetry(baseUrl, identity, token -> {
                    HttpURLConnection conn = (HttpURLConnection) new URL(fullUrl).openConnection();
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Accept", "application/json");
                    applyDemoHeader(conn);
                    applyDeviceAuthHeaders(conn, token, deviceUuid);
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    HttpJsonResult out = readJsonResponse(conn);
                    conn.disconnect();
                    return out;
                });
                deliverJsonCallback(res, callback, "خطا در دریافت وضعیت امروز");
            } catch (Exception e) {
                String err = friendlyError(e, "خطا در ارتباط با سرور");
                mainHandler.post(() -> {
                    if (callback != null) callback.onError(err);
                });
            }
        });
    }

    /** Best-effort, synchronous diagnostic report. Returns true on a 2xx response. */
    public static boolean postClientDiagnostic(String baseUrl, DeviceIdentityManager identity, String deviceUuid, JSONObject payload) {
        // Blocks the calling thread, so callers must not run it on the main thread. It overwrites
        // payload's deviceUuid, using "" when the UUID is null. There is no refresh or retry: an
        // expired token is dropped, and the report goes out without Authorization. Only a 2xx
        // status counts as success, the body is ignored, and any exception returns false.
        if (payload == null) return false;
        HttpURLConnection conn = null;
        try {
            payload.put("deviceUuid", deviceUuid != null ? deviceUuid : "");
            String fullUrl = apiUrl(baseUrl, "api/client/diagnostics");
            String token = "";
            if (identity != null) {
                token = identity.getAuthToken();
                // An emptied token makes applyDeviceAuthHeaders leave the Authorization header
                // off, rather than send a token known to be expired.
                if (DeviceIdentityManager.isJwtExpired(token)) token = "";
            }
            conn = (HttpURLConnection) new URL(fullUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            applyDemoHeader(conn);
            applyDeviceAuthHeaders(conn, token, deviceUuid);
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(12000);
            conn.setDoOutput(true);
            byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
            conn.getOutputStream().write(bytes);
            HttpJsonResult res = readJsonResponse(conn);
            return res.statusCode >= 200 && res.statusCode < 300;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Generic authenticated request: JWT + x-device-uuid, one 401 retry, delivers parsed body. */
    private static void authedJson(
            String baseUrl,
            DeviceIdentityManager identity,
            String method,
            String path,
            JSONObject payload,
            int timeoutMs,
            String defaultError,
            Callback callback) {
        // The shared engine behind the short wrappers below. The device UUID comes from identity,
        // not from a parameter. With a null payload, no Content-Type or body is sent. Each attempt
        // disconnects in finally, even when it throws. A method string HttpURLConnection does not
        // accept makes setRequestMethod throw ProtocolException, which reaches the caller as
        // onError with defaultError.
        executor.execute(() -> {
            try {
                String deviceUuid = identity != null ? identity.getDeviceUuid() : null;
                String fullUrl = apiUrl(baseUrl, path);
                // Serializing once outside the runner means a 401 retry sends the same bytes as
                // the first attempt.
                byte[] body = payload != null ? payload.toString().getBytes(StandardCharsets.UTF_8) : null;

                HttpJsonResult res = runAuthedRequestWithRetry(baseUrl, identity, token -> {
                    HttpURLConnection conn = (HttpURLConnection) new URL(fullUrl).openConnection();
                    try {
                        conn.setRequestMethod(method);
                        conn.setRequestProperty("Accept", "application/json");
                        applyDemoHeader(conn);
                        applyDeviceAuthHeaders(conn, token, deviceUuid);
                        conn.setConnectTimeout(timeoutMs);
                        conn.setReadTimeout(timeoutMs);
                        if (body != null) {
                            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            conn.setDoOutput(true);
                            try (OutputStream os = conn.getOutputStream()) {
                                os.write(body);
                            }
                        }
                        return readJsonResponse(conn);
                    } finally {
                        conn.disconnect();
                    }
                });
                deliverJsonCallback(res, callback, defaultError);
            } catch (Exception e) {
                String err = friendlyError(e, defaultError);
                mainHandler.post(() -> {
                    if (callback != null) callback.onError(err);
                });
            }
        });
    }

    public static void getMyProfile(String baseUrl, DeviceIdentityManager identity, Callback callback) {
        authedJson(baseUrl, identity, "GET", "api/users/me/profile", null, 12000,
                "خطا در دریافت پروفایل", callback);
    }

    public static void getMyPhoto(String baseUrl, DeviceIdentityManager identity, Callback callback) {
        authedJson(baseUrl, identity, "GET", "api/users/me/photo?format=json", null, 20000,
                "عکس پرسنلی یافت نشد", callback);
    }

    public static void getDailyVerse(String baseUrl, DeviceIdentityManager identity, Callback callback) {
        // defaultError is empty here. A failed reply without a message calls onError with "",
        // while a thrown exception still gets friendlyError's generic text, because friendlyError
        // ignores an empty fallback.
        authedJson(baseUrl, identity, "GET", "api/daily-verse", null, 10000, "", callback);
    }

    public static void getPendingNotifications(String baseUrl, DeviceIdentityManager identity,
                                               int afterId, Callback callback) {
        // Negative ids are clamped, so an afterId of -5 requests afterId=0.
        authedJson(baseUrl, identity, "GET",
                "api/notifications/pending?afterId=" + Math.max(0, afterId), null, 12000,
                "خطا در دریافت اعلان‌ها", callback);
    }

    public static void confirmNotificationsDelivered(String baseUrl, DeviceIdentityManager identity,
                                                     JSONArray ids, Callback callback) {
        JSONObject payload = new JSONObject();
        // Any exception from put is swallowed, and the non-null payload is still posted, so the
        // request always carries at least {} as a JSON body.
        try { payload.put("ids", ids); } catch (Exception ignored) {}
        authedJson(baseUrl, identity, "POST", "api/notifications/delivered", payload, 12000,
                "خطا در تایید دریافت اعلان", callback);
    }

    public static void getNotifications(String baseUrl, DeviceIdentityManager identity, Callback callback) {
        authedJson(baseUrl, identity, "GET", "api/notifications", null, 12000,
                "خطا در دریافت اعلان‌ها", callback);
    }

    public static void markNotificationsRead(String baseUrl, DeviceIdentityManager identity,
                                             JSONArray ids, Callback callback) {
        JSONObject payload = new JSONObject();
        if (ids != null) {
            // With null ids the server receives an empty object rather than an ids key.
            try { payload.put("ids", ids); } catch (Exception ignored) {}
        }
        authedJson(baseUrl, identity, "POST", "api/notifications/read", payload, 10000,
                "خطا در ثبت مشاهده", callback);
    }

    public static void acknowledgeNotification(String baseUrl, DeviceIdentityManager identity,
                                               int notificationId, Callback callback) {
        // The id goes straight into the path, so 42 gives api/notifications/42/ack. The empty
        // object makes this a JSON POST whose body is {}, not a bodiless one.
        authedJson(baseUrl, identity, "POST", "api/notifications/" + notificationId + "/ack",
                new JSONObject(), 10000, "خطا در ثبت تایید", callback);
    }

    public static void getNoticeBoard(String baseUrl, DeviceIdentityManager identity, Callback callback) {
        authedJson(baseUrl, identity, "GET", "api/announcements/board", null, 12000,
                "خطا در دریافت تابلو اعلانات", callback);
    }

    public static void getMyOvertime(String baseUrl, DeviceIdentityManager identity, Callback callback) {
        authedJson(baseUrl, identity, "GET", "api/overtime?mine=1", null, 12000,
                "خطا در دریافت اضافه‌کاری", callback);
    }

    public static void getTeamOvertime(String baseUrl, DeviceIdentityManager identity, Callback callback) {
        // The same endpoint as getMyOvertime but without mine=1, so it fetches overtime for the
        // whole team.
        authedJson(baseUrl, identity, "GET", "api/overtime", null, 12000,
                "خطا در دریافت اضافه‌کاری", callback);
    }

    public static void createOvertime(String baseUrl, DeviceIdentityManager identity,
                                      JSONObject payload, Callback callback) {
        authedJson(baseUrl, identity, "POST", "api/overtime", payload, 12000,
                "خطا در ثبت اضافه‌کاری", callback);
    }

    public static void getTeamUsers(String baseUrl, DeviceIdentityManager identity, Callback callback) {
        // Lists users with a 15-second timeout, longer than most reads here.
        authedJson(baseUrl, identity, "GET", "api/users", null, 15000,
                "خطا در دریافت لیست پرسنل", callback);
    }

    public static void sendAnnouncement(String baseUrl, DeviceIdentityManager identity,
                                        JSONObject payload, Callback callback) {
        authedJson(baseUrl, identity, "POST", "api/announcements", payload, 15000,
                "خطا در ارسال اطلاعیه", callback);
    }

    public static void uploadAttachment(String baseUrl, DeviceIdentityManager identity,
                                        JSONObject payload, Callback callback) {
        // At 90 seconds, this upload has the longest timeout in the class, to leave time for large
        // Base64 attachment bodies.
        authedJson(baseUrl, identity, "POST", "api/attachments", payload, 90000,
                "خطا در ارسال فایل", callback);
    }

    public static void getMyAttachments(String baseUrl, DeviceIdentityManager identity, Callback callback) {
        authedJson(baseUrl, identity, "GET", "api/attachments?mine=1", null, 15000,
                "خطا در دریافت فایل‌ها", callback);
    }

    /** Answered without a login: the lowest supported version code and the update link. */
    public static void getAppVersion(String baseUrl, DeviceIdentityManager identity, Callback callback) {
        // This still goes through authedJson. With a null identity no Authorization header is
        // sent. With an identity whose token is empty or expired, a handshake refresh runs before
        // the version check.
        authedJson(baseUrl, identity, "GET", "api/app/version", null, 10000,
                "خطا در بررسی نسخه برنامه", callback);
    }
}
