package com.zalvadex.attendance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * Update gate: the server names the lowest version code it still supports and the update link.
 * Both are kept, and a build below that minimum is stopped by a dialog that can't be dismissed.
 */
public final class AppUpdateManager {

    /** This build: version 1.4.0, code 20, as CrashReporter and NetworkHelper.APP_VERSION_HEADER name it. */
    static final int VERSION_CODE = 20;

    private static final String PREFS_NAME = "zalvadex_app_update";
    private static final String KEY_MIN_VERSION = "min_version_code";
    private static final String KEY_UPDATE_URL = "update_url";

    // The screen the gate is already up on, so onCreate and onResume don't stack two dialogs.
    private static WeakReference<Activity> gatedActivity = new WeakReference<>(null);

    private AppUpdateManager() {}

    /** True, with the gate up, when the kept minimum is above this build's version code. */
    public static boolean enforceGate(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getInt(KEY_MIN_VERSION, 0) <= VERSION_CODE) return false;
        if (gatedActivity.get() != activity && !activity.isFinishing() && !activity.isDestroyed()) {
            gatedActivity = new WeakReference<>(activity);
            DialogHelper.show(activity, DialogHelper.builder(activity)
                    .setTitle("به‌روزرسانی برنامه الزامی است")
                    .setMessage("این نسخه از برنامه دیگر پشتیبانی نمی‌شود. برای ادامه کار، لطفاً نسخه جدید را نصب کنید.")
                    .setCancelable(false)
                    .setPositiveButton("دریافت نسخه جدید", DialogHelper.validated(() -> {
                        openUpdateLink(activity, prefs.getString(KEY_UPDATE_URL, ""));
                        return false; // the gate stays up
                    })));
        }
        return true;
    }

    /** Asks the server for the supported minimum and the update link, keeps them, and gates at once if needed. */
    public static void checkRemote(Activity activity) {
        NetworkHelper.getAppVersion(NetworkHelper.serverUrl(), new DeviceIdentityManager(activity), new NetworkHelper.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                prefs.edit()
                        .putInt(KEY_MIN_VERSION, data.optInt("minVersionCode", prefs.getInt(KEY_MIN_VERSION, 0)))
                        .putString(KEY_UPDATE_URL, data.optString("updateUrl", prefs.getString(KEY_UPDATE_URL, "")))
                        .apply();
                enforceGate(activity);
            }

            @Override
            public void onError(String message) {
                // Unreachable server: the kept minimum stays in force.
            }
        });
    }

    private static void openUpdateLink(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(activity, "نشانی دریافت نسخه جدید در دسترس نیست.", Toast.LENGTH_LONG).show();
        }
    }
}
