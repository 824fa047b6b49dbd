/*
 * Wraps a private SharedPreferences file holding the device identifier, a cached hardware
 * fingerprint, the demo tenant, the bound employee and login session, the role, the photo version
 * and the last seen notification id. Every constructor call and every demo tenant change passes
 * the stored tenant to NetworkHelper.initDemo, keeping it in step with preferences. Writes use
 * apply, so they are persisted in the background after the in-memory value changes. Identifier and
 * fingerprint are made on first request and reused afterwards.
 */
package com.zalvadex.attendance;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Manages a stable identity for the device using ANDROID_ID.
 * Also stores device binding metadata and login sessions.
 *
 * Supports demo mode: the stored demo tenant ref is passed to {@link NetworkHelper#initDemo}.
 */
public class DeviceIdentityManager {

    private static final String PREFS_NAME = "zalvadex_device_identity";
    private static final String KEY_DEVICE_UUID = "device_uuid";
    private static final String KEY_HARDWARE_FINGERPRINT = "hardware_fingerprint";
    private static final String KEY_DEMO_TENANT = "demo_tenant";
    private static final String KEY_DEMO_EXPIRES = "demo_expires_at";

    private static final String KEY_IS_BOUND = "is_device_bound";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_PERSONNEL_CODE = "personnel_code";
    private static final String KEY_FULL_NAME = "full_name";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_AUTH_TOKEN = "auth_token";
    private static final String KEY_LAST_NOTIFICATION_ID = "last_notification_id";
    private static final String KEY_ROLE = "user_role";
    private static final String KEY_PHOTO_VERSION = "photo_version";

    private final SharedPreferences prefs;
    private final Context context;

    /**
     * CrashReporter creates an instance for each flush, so initDemo also runs on those background
     * threads.
     */
    public DeviceIdentityManager(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String tenantRef = prefs.getString(KEY_DEMO_TENANT, null);
        NetworkHelper.initDemo(this.context, tenantRef);
    }

    /** Save or clear the demo tenant ref. */
    public void saveDemoTenant(String tenantRef, String expiresAt) {
        // A literal "null" string is treated like a missing value and clears the demo state.
        if (tenantRef == null || tenantRef.isEmpty() || "null".equals(tenantRef)) {
            clearDemoTenant();
            return;
        }
        prefs.edit()
                .putString(KEY_DEMO_TENANT, tenantRef)
                .putString(KEY_DEMO_EXPIRES, expiresAt)
                .apply();
        NetworkHelper.initDemo(context, tenantRef);
    }

    public void clearDemoTenant() {
        prefs.edit()
                .remove(KEY_DEMO_TENANT)
                .remove(KEY_DEMO_EXPIRES)
                .apply();
        NetworkHelper.initDemo(context, null);
    }

    public boolean isDemo() {
        // Only presence is checked; the stored expiry is never read here.
        return prefs.getString(KEY_DEMO_TENANT, null) != null;
    }

    /**
     * Gets the device UUID. Generates and saves it if not present.
     */
    public synchronized String getDeviceUuid() {
        String uuid = prefs.getString(KEY_DEVICE_UUID, null);
        if (uuid == null || uuid.trim().isEmpty()) {
            String androidId = null;
            try {
                androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception ignored) {
            }
            // Blank, unreadable or this one fixed value is replaced with 12 random hex characters,
            // which are then stored and stay stable until the preferences are cleared.
            if (androidId == null || androidId.trim().isEmpty() || "9774d56d682e549c".equals(androidId)) {
                androidId = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            }
            // An ANDROID_ID of "ab12cd" becomes "ZALVADEX-AB12CD".
            uuid = "ZALVADEX-" + androidId.toUpperCase(Locale.US);
            prefs.edit().putString(KEY_DEVICE_UUID, uuid).apply();
        }
        return uuid;
    }

    /**
     * Retrieves the hardware fingerprint generated from device hardware fields.
     * If not found, computes it and stores it for later calls.
     */
    public synchronized String getHardwareFingerprint() {
        String fp = prefs.getString(KEY_HARDWARE_FINGERPRINT, null);
        if (fp == null || fp.trim().isEmpty()) {
            fp = DeviceFingerprintHelper.generateHardwareFingerprint(context);
            prefs.edit().putString(KEY_HARDWARE_FINGERPRINT, fp).apply();
        }
        return fp;
    }

    /**
     * Retrieves the detailed device hardware telemetry info JSONObject.
     */
    public JSONObject getDetailedHardwareInfo() {
        return DeviceFingerprintHelper.getDetailedHardwareInfo(context);
    }

    /**
     * Returns the hardware model name in clean format (e.g. "Vsmart Joy5")
     */
    public String getDeviceModel() {
        // Missing fields fall back to "Mobile" and "Android".
        String manf = Build.MANUFACTURER != null ? Build.MANUFACTURER : "Mobile";
        String model = Build.MODEL != null ? Build.MODEL : "Android";
        // The prefix test ignores case, so manufacturer "xyz" with model "xyz Q5" gives "Xyz Q5",
        // while model "Q5" gives "Xyz Q5" by joining the two.
        if (model.toLowerCase(Locale.US).startsWith(manf.toLowerCase(Locale.US))) {
            return capitalize(model);
        }
        return capitalize(manf) + " " + model;
    }

    public Context getAppContext() {
        return context;
    }

    public boolean isDeviceBound() {
        return prefs.getBoolean(KEY_IS_BOUND, false);
    }

    public void setDeviceBound(boolean isBound, int userId, String username, String fullName, String personnelCode) {
        prefs.edit()
                .putBoolean(KEY_IS_BOUND, isBound)
                .putInt(KEY_USER_ID, userId)
                .putString(KEY_USERNAME, username)
                .putString(KEY_FULL_NAME, fullName)
                .putString(KEY_PERSONNEL_CODE, personnelCode)
                .apply();
    }

    public int getUserId() {
        // Returns 2 when no user has been stored.
        return prefs.getInt(KEY_USER_ID, 2);
    }

    public String getPersonnelCode() {
        return prefs.getString(KEY_PERSONNEL_CODE, "---");
    }

    public String getFullName() {
        // Falls back to a fixed Persian label when no name is stored.
        return prefs.getString(KEY_FULL_NAME, "پرسنل کارگاه");
    }

    public String getUsername() {
        return prefs.getString(KEY_USERNAME, "");
    }

    public String getAuthToken() {
        return prefs.getString(KEY_AUTH_TOKEN, "");
    }

    /**
     * True when stored JWT is missing or expired (client-side check).
     */
    public boolean isAuthTokenExpired() {
        return isJwtExpired(getAuthToken());
    }

    /**
     * Decodes JWT payload and checks the {@code exp} claim (seconds since epoch),
     * with a 60-second margin. Missing or malformed tokens count as expired;
     * a token without an {@code exp} claim does not.
     */
    public static boolean isJwtExpired(String token) {
        if (token == null || token.trim().isEmpty()) return true;
        try {
            String[] parts = token.split("\\.");
            if (parts.length < 2) return true;
            byte[] payloadBytes = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            String payloadJson = new String(payloadBytes, StandardCharsets.UTF_8);
            JSONObject payload = new JSONObject(payloadJson);
            long exp = payload.optLong("exp", 0);
            if (exp <= 0) return false;
            long nowSec = System.currentTimeMillis() / 1000L;
            // With exp = 1000 and a current time of 940 s, 940 >= 940, so the token already counts
            // as expired 60 s early.
            return nowSec >= exp - 60;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Binds the device to a specific registered employee without storing a token.
     */
    public void saveAssignedIdentity(int userId, String personnelCode, String fullName) {
        prefs.edit()
                .putInt(KEY_USER_ID, userId)
                .putString(KEY_PERSONNEL_CODE, personnelCode)
                .putString(KEY_FULL_NAME, fullName)
                .putBoolean(KEY_IS_BOUND, true)
                .apply();
    }

    /**
     * Saves the login session and marks the device as bound.
     */
    public void saveLoginSession(String token, int userId, String username, String fullName, String personnelCode) {
        prefs.edit()
                .putString(KEY_AUTH_TOKEN, token)
                .putInt(KEY_USER_ID, userId)
                .putString(KEY_USERNAME, username)
                .putString(KEY_FULL_NAME, fullName)
                .putString(KEY_PERSONNEL_CODE, personnelCode)
                .putBoolean(KEY_IS_BOUND, true)
                .apply();
    }

    /**
     * Blank arguments are skipped and others trimmed, so passing null for one field keeps its
     * stored value.
     */
    public void updateCredentials(String username, String token) {
        SharedPreferences.Editor editor = prefs.edit();
        if (username != null && !username.trim().isEmpty()) {
            editor.putString(KEY_USERNAME, username.trim());
        }
        if (token != null && !token.trim().isEmpty()) {
            editor.putString(KEY_AUTH_TOKEN, token.trim());
        }
        editor.apply();
    }

    /**
     * Only the first character changes; "xyz" becomes "Xyz".
     */
    private String capitalize(String str) {
        if (str == null || str.length() == 0) return "";
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) return str;
        return Character.toUpperCase(first) + str.substring(1);
    }

    public void saveRole(String role) {
        // A null role is stored as "EMPLOYEE", the same value getRole returns when nothing is
        // stored.
        prefs.edit().putString(KEY_ROLE, role != null ? role : "EMPLOYEE").apply();
    }

    public String getRole() {
        return prefs.getString(KEY_ROLE, "EMPLOYEE");
    }

    public boolean isManagerRole() {
        String r = getRole();
        // Case-sensitive match; "manager" is not treated as a manager role.
        return "MANAGER".equals(r) || "ADMIN".equals(r);
    }

    public void savePhotoVersion(String version) {
        prefs.edit().putString(KEY_PHOTO_VERSION, version != null ? version : "").apply();
    }

    public String getPhotoVersion() {
        return prefs.getString(KEY_PHOTO_VERSION, "");
    }

    public int getLastNotificationId() {
        return prefs.getInt(KEY_LAST_NOTIFICATION_ID, 0);
    }

    public void setLastNotificationId(int id) {
        // The stored id only increases: with 5 stored, 3 is ignored and 7 replaces it.
        if (id > getLastNotificationId()) {
            prefs.edit().putInt(KEY_LAST_NOTIFICATION_ID, id).apply();
        }
    }
}
