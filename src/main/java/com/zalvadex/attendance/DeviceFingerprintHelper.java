package com.zalvadex.attendance;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Hardware identity and integrity signals sent with device binding, login and location pings.
 */
public final class DeviceFingerprintHelper {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
            "/system/sd/xbin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
            "/system/app/Superuser.apk", "/data/adb/magisk"};

    private DeviceFingerprintHelper() {}

    /**
     * SHA-256 (hex) of the hardware fields and the screen's native size, so the same phone gives
     * the same value across reinstalls and rotations.
     */
    public static String generateHardwareFingerprint(Context ctx) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        String raw = Build.MANUFACTURER + "|" + Build.BRAND + "|" + Build.MODEL + "|" + Build.DEVICE + "|"
                + Build.PRODUCT + "|" + Build.BOARD + "|" + Build.HARDWARE + "|" + String.join(",", Build.SUPPORTED_ABIS)
                + "|" + Math.max(dm.widthPixels, dm.heightPixels) + "x" + Math.min(dm.widthPixels, dm.heightPixels);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(raw.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return Integer.toHexString(raw.hashCode());
        }
    }

    /** The device's hardware and OS fields, for the server's device record. */
    public static JSONObject getDetailedHardwareInfo(Context ctx) {
        JSONObject info = new JSONObject();
        try {
            DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("brand", Build.BRAND);
            info.put("model", Build.MODEL);
            info.put("device", Build.DEVICE);
            info.put("product", Build.PRODUCT);
            info.put("board", Build.BOARD);
            info.put("hardware", Build.HARDWARE);
            info.put("abis", String.join(",", Build.SUPPORTED_ABIS));
            info.put("androidVersion", Build.VERSION.RELEASE);
            info.put("sdkInt", Build.VERSION.SDK_INT);
            info.put("screenWidth", dm.widthPixels);
            info.put("screenHeight", dm.heightPixels);
            info.put("densityDpi", dm.densityDpi);
        } catch (Exception ignored) {
        }
        return info;
    }

    /** True when the fix comes from a mock-location provider. */
    public static boolean isMockLocation(Location location) {
        if (location == null) return false;
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? location.isMock() : location.isFromMockProvider();
    }

    /** True when the build is signed with test keys or a su binary or root manager is present. */
    public static boolean isRooted() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) return true;
        for (String path : SU_PATHS) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    /** True when the build's fields name an emulator image. */
    public static boolean isEmulator() {
        String fp = String.valueOf(Build.FINGERPRINT);
        String model = String.valueOf(Build.MODEL);
        return fp.startsWith("generic") || fp.contains("emulator") || model.contains("google_sdk")
                || model.contains("Emulator") || model.contains("Android SDK built for")
                || "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE)
                || String.valueOf(Build.PRODUCT).startsWith("sdk");
    }
}
