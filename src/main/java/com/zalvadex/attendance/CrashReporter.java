/*
 * Records diagnostics as one JSON file each under the app's private diagnostics directory, then
 * uploads them when the network is validated and deletes each file once the server accepts it. The
 * logging entry points and the uncaught-exception handler call persist, which writes the file and
 * bumps a pending counter in preferences. They then request an upload, debounced on the main
 * looper, which runs flushPending on a single background executor. flushPending enforces a
 * two-second gap between non-forced uploads and stops early if connectivity drops mid-run. Files
 * that fail to upload stay on disk and are retried on a later flush.
 */
package com.zalvadex.attendance;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * سیستم گزارش خطا (Crash / Log) به سرور.
 * <p>
 * لاگ‌ها ابتدا درون حافظه داخلی (JSON) ذخیره می‌شوند و وقتی شبکه وصل است
 * به سرور ارسال و پس از ارسال موفق از دستگاه حذف می‌شوند.
 */
public final class CrashReporter {

    private static final String TAG = "CrashReporter";
    private static final String PREFS = "zalvadex_crash_reporter";
    private static final String KEY_PENDING = "pending_count";

    /**
     * Flushes started from this class share this one thread, so they run one after another rather
     * than in parallel.
     */
    private static final ExecutorService UPLOAD_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Debounce runnables are posted here; only the delay runs on the main thread, and the upload
     * itself moves to UPLOAD_EXECUTOR.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Holds the one upload still waiting to fire, so the next scheduleUpload can cancel it before
     * posting a new one.
     */
    private static Runnable pendingUploadRunnable;
    /**
     * Volatile because it is written on the executor thread and read by whichever thread calls
     * flushPending.
     */
    private static volatile long lastUploadAtMs = 0L;

    private CrashReporter() {}

    /** ثبت هندلر سراسری برای خطاهای مهارنشده و زمان‌بندی ارسال لاگ‌های معوق. */
    public static void install(Context appContext) {
        // The handler lambda keeps this context for the life of the process, so the application
        // context is used rather than an activity.
        Context ctx = appContext.getApplicationContext();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

        // The crash is written to disk first, then a forced upload gets up to 3.5 s; whatever is
        // not sent stays on disk for the next launch.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                persist(ctx, "CRASH", "uncaught", throwable.getMessage(), throwable);
                DeviceIdentityManager identity = new DeviceIdentityManager(ctx);
                flushPendingSync(ctx, identity, 3500);
            } catch (Exception e) {
                Log.e(TAG, "Failed to persist/upload crash", e);
            } finally {
                // Runs in finally so the earlier handler still gets the crash, or the process
                // exits with status 2, even if persisting or uploading throws.
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                } else {
                    System.exit(2);
                }
            }
        });

        // Picks up files left over from earlier runs, 1.5 s after install.
        scheduleUpload(ctx, 1500);
    }

    /** ثبت خطای غیرمنتظره (try/catch) */
    public static void logNonFatal(Context context, String tag, String message, Throwable error) {
        persist(context.getApplicationContext(), "ERROR", tag, message, error);
        scheduleUpload(context.getApplicationContext(), 400);
    }

    /** ثبت رویداد اطلاعاتی */
    public static void logEvent(Context context, String tag, String message) {
        persist(context.getApplicationContext(), "INFO", tag, message, null);
        scheduleUpload(context.getApplicationContext(), 800);
    }

    /**
     * زمان‌بندی آپلود لاگ‌ها روی سرور (با debounce).
     * قابل فراخوانی بعد از هر {@link #logNonFatal} یا {@link #logEvent}.
     */
    public static synchronized void scheduleUpload(Context context, long delayMs) {
        // A burst of calls ends in a single upload, fired delayMs after the last call: a call at 0
        // ms with 400 ms and another at 300 ms with 800 ms fires once at 1100 ms.
        Context app = context.getApplicationContext();
        if (pendingUploadRunnable != null) {
            MAIN.removeCallbacks(pendingUploadRunnable);
        }
        pendingUploadRunnable = () -> {
            pendingUploadRunnable = null;
            UPLOAD_EXECUTOR.execute(() -> {
                try {
                    DeviceIdentityManager identity = new DeviceIdentityManager(app);
                    flushPending(app, identity, false);
                } catch (Exception e) {
                    Log.e(TAG, "auto upload failed", e);
                }
            });
        };
        // A negative delay is clamped to 0, which posts the upload immediately.
        MAIN.postDelayed(pendingUploadRunnable, Math.max(0, delayMs));
    }

    public static void scheduleUpload(Context context) {
        scheduleUpload(context, 0);
    }

    /** وقتی شبکه برقرار شد بلافاصله تلاش برای ارسال تأخیر */
    public static void flushOnReconnect(Context context) {
        Context app = context.getApplicationContext();
        // Passes force=true, so the two-second gap is skipped, though the network check in
        // flushPending still applies.
        UPLOAD_EXECUTOR.execute(() -> {
            try {
                DeviceIdentityManager identity = new DeviceIdentityManager(app);
                flushPending(app, identity, true);
            } catch (Exception e) {
                Log.e(TAG, "reconnect flush failed", e);
            }
        });
    }

    public static int getPendingFileCount(Context context) {
        File dir = new File(context.getFilesDir(), "diagnostics");
        if (!dir.isDirectory()) return 0;
        File[] files = dir.listFiles();
        if (files == null) return 0;
        int n = 0;
        for (File f : files) {
            // Files renamed with the ".sent" suffix no longer end in ".json", so they are not
            // counted.
            if (f.getName().endsWith(".json")) n++;
        }
        return n;
    }

    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            // On API 23 and later the active network must report both internet access and
            // validation; older versions only check isConnected.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                Network n = cm.getActiveNetwork();
                if (n == null) return false;
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                return caps != null
                        && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            }
            @SuppressWarnings("deprecation")
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Synchronized, so the read-then-write of the pending counter in bumpPending cannot interleave
     * between two callers.
     */
    private static synchronized void persist(Context ctx, String level, String tag, String message, Throwable error) {
        try {
            File dir = new File(ctx.getFilesDir(), "diagnostics");
            // If the directory cannot be created, the entry is dropped without logging.
            if (!dir.exists() && !dir.mkdirs()) return;

            String id = UUID.randomUUID().toString();
            String timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
                    .format(new Date());

            // Colons are replaced so the name is valid on the filesystem, e.g. 12:30:05 becomes
            // 12-30-05; the random id keeps names unique within one millisecond.
            File out = new File(dir, timestamp.replace(":", "-") + "_" + id + ".json");
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("level", level);
            json.put("tag", tag);
            json.put("message", message != null ? message : "");
            json.put("timestamp", timestamp);
            json.put("appVersion", "1.4.0");
            json.put("versionCode", AppUpdateManager.VERSION_CODE);
            json.put("deviceModel", android.os.Build.MODEL);
            json.put("androidSdk", android.os.Build.VERSION.SDK_INT);
            // Marks entries written while offline; flushPending adds flushedAfterOffline to these
            // when it uploads them.
            json.put("storedOffline", !isNetworkAvailable(ctx));
            if (error != null) {
                json.put("stackTrace", stackTraceOf(error));
            }

            try (FileWriter fw = new FileWriter(out, false)) {
                fw.write(json.toString());
            }
            bumpPending(ctx);
            Log.w(TAG, level + " " + tag + ": " + message);
        } catch (Exception e) {
            Log.e(TAG, "persist failed", e);
        }
    }

    private static String stackTraceOf(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        String s = sw.toString();
        // Caps the trace at 12000 characters to bound the file and request size.
        return s.length() > 12000 ? s.substring(0, 12000) : s;
    }

    private static void bumpPending(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int c = p.getInt(KEY_PENDING, 0);
        p.edit().putInt(KEY_PENDING, c + 1).apply();
    }

    public static void flushPendingSync(Context context, DeviceIdentityManager identity, long timeoutMs) {
        try {
            // Runs on the same executor as the debounced uploads, so it can queue behind one
            // already running; a timeout abandons only the wait, not the task.
            UPLOAD_EXECUTOR.submit(() -> flushPending(context, identity, true))
                    .get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.w(TAG, "sync flush timed out or failed — kept on device", e);
        }
    }

    public static void flushPending(Context context, DeviceIdentityManager identity) {
        flushPending(context, identity, false);
    }

    /**
     * Upload pending diagnostics. When {@code force} is false, respects debounce window and
     * schedules the upload for after it.
     */
    public static void flushPending(Context context, DeviceIdentityManager identity, boolean force) {
        // Example: the last upload was at 10000 ms and a call comes at 11000 ms; the gap of 1000
        // is under 2000, so the upload is rescheduled 2000 ms later instead of dropped.
        if (!force && System.currentTimeMillis() - lastUploadAtMs < 2000) {
            // Tried again once the window has passed, so the log is not left waiting for another event.
            scheduleUpload(context, 2000);
            return;
        }
        if (!isNetworkAvailable(context)) {
            Log.d(TAG, "no network — keeping " + getPendingFileCount(context) + " diagnostic file(s) on device");
            return;
        }
        // Set only after the network check passes, so offline attempts do not open the two-second
        // window.
        lastUploadAtMs = System.currentTimeMillis();

        File dir = new File(context.getFilesDir(), "diagnostics");
        if (!dir.isDirectory()) return;
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) return;

        // Names begin with the timestamp, so files that share a zone offset are sent oldest first.
        Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
        String deviceUuid = identity != null ? identity.getDeviceUuid() : "unknown";
        List<File> uploaded = new ArrayList<>();

        for (File file : files) {
            if (!file.getName().endsWith(".json")) continue;
            // Rechecked for each file, so a lost connection stops the loop and every remaining
            // file is kept.
            if (!isNetworkAvailable(context)) {
                Log.d(TAG, "network lost during flush — remaining logs stay on device");
                break;
            }
            try {
                String body;
                try (Scanner scanner = new Scanner(file)) {
                    // The "\A" delimiter makes the whole file one token; an empty file throws here
                    // and is kept through the catch below.
                    body = scanner.useDelimiter("\\A").next();
                }
                JSONObject json = new JSONObject(body);
                json.put("deviceUuid", deviceUuid);
                if (json.optBoolean("storedOffline", false)) {
                    json.put("flushedAfterOffline", true);
                }

                boolean ok = NetworkHelper.postClientDiagnostic(NetworkHelper.serverUrl(), identity, deviceUuid, json);
                if (ok) {
                    uploaded.add(file);
                } else {
                    Log.w(TAG, "server unreachable or rejected — keeping " + file.getName());
                }
            } catch (Exception e) {
                Log.e(TAG, "upload skip " + file.getName() + " (kept offline)", e);
            }
        }

        // Deletion waits until the loop has finished; a file that cannot be deleted gets ".sent"
        // appended, so later flushes skip it.
        for (File f : uploaded) {
            if (!f.delete()) {
                f.renameTo(new File(f.getAbsolutePath() + ".sent"));
            }
        }

        if (!uploaded.isEmpty()) {
            SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            int c = p.getInt(KEY_PENDING, 0);
            // Clamped at zero because files can exist without a matching counter increment, for
            // example files from before the preferences were cleared.
            int left = Math.max(0, c - uploaded.size());
            p.edit().putInt(KEY_PENDING, left).apply();
            Log.i(TAG, "uploaded " + uploaded.size() + " diagnostic(s); remaining=" + getPendingFileCount(context));
        }
    }
}
