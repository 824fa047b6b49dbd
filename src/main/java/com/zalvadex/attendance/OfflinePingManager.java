package com.zalvadex.attendance;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfflinePingManager {

    private static final String TAG = "OfflinePingManager";
    private static final String DB_NAME = "zalvadex_offline.db";
    private static final int DB_VERSION = 2;
    private static final String TABLE_PINGS = "offline_pings";

    // Columns
    private static final String COL_ID = "id";
    private static final String COL_USER_ID = "user_id";
    private static final String COL_DEVICE_UUID = "device_uuid";
    private static final String COL_DEVICE_FINGERPRINT = "device_fingerprint";
    private static final String COL_LATITUDE = "latitude";
    private static final String COL_LONGITUDE = "longitude";
    private static final String COL_ACCURACY = "accuracy";
    private static final String COL_SPEED = "speed";
    private static final String COL_BATTERY = "battery";
    private static final String COL_BIOMETRIC = "biometric_verified";
    private static final String COL_IS_MOCK = "is_mock";
    private static final String COL_RECORDED_AT = "recorded_at";
    private static final String COL_SYNCED = "synced";
    /** زمان monotonic (SystemClock.elapsedRealtime) برای هر پینگ — مقاوم در برابر تغییر Wall Clock */
    private static final String COL_ELAPSED_MS = "elapsed_ms";
    /** ایندکس boot دستگاه هنگام ثبت پینگ */
    private static final String COL_BOOT_COUNT = "boot_count";

    /** قفل همگام‌سازی */
    public static final AtomicBoolean SYNC_IN_PROGRESS = new AtomicBoolean(false);

    public static int currentBootCount(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                return Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.BOOT_COUNT);
            } catch (Exception ignored) { }
        }
        return -1;
    }

    private final DatabaseHelper dbHelper;
    private final Context appContext;

    public OfflinePingManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.dbHelper = new DatabaseHelper(appContext);
    }

    private float getBatteryLevel() {
        try {
            android.os.BatteryManager bm =
                    (android.os.BatteryManager) appContext.getSystemService(Context.BATTERY_SERVICE);
            if (bm != null) {
                int level = bm.getIntProperty(
                        android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY);
                if (level >= 0 && level <= 100) return level;
            }
        } catch (Exception ignored) {}
        return 100f;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String createTableQuery = "CREATE TABLE IF NOT EXISTS " + TABLE_PINGS + " ("
                    + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COL_USER_ID + " INTEGER, "
                    + COL_DEVICE_UUID + " TEXT, "
                    + COL_DEVICE_FINGERPRINT + " TEXT, "
                    + COL_LATITUDE + " REAL, "
                    + COL_LONGITUDE + " REAL, "
                    + COL_ACCURACY + " REAL, "
                    + COL_SPEED + " REAL, "
                    + COL_BATTERY + " REAL, "
                    + COL_BIOMETRIC + " INTEGER, "
                    + COL_IS_MOCK + " INTEGER, "
                    + COL_RECORDED_AT + " INTEGER, "
                    + COL_SYNCED + " INTEGER DEFAULT 0, "
                    + COL_ELAPSED_MS + " INTEGER DEFAULT 0, "
                    + COL_BOOT_COUNT + " INTEGER DEFAULT -1);";
            db.execSQL(createTableQuery);

            // Index on synced column for fast retrieval of unsynced pings
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_offline_synced ON " + TABLE_PINGS + " (" + COL_SYNCED + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Add the columns introduced in version 2
            if (oldVersion < 2) {
                try {
                    db.execSQL("ALTER TABLE " + TABLE_PINGS + " ADD COLUMN " + COL_ELAPSED_MS + " INTEGER DEFAULT 0");
                } catch (Exception ignored) {}
                try {
                    db.execSQL("ALTER TABLE " + TABLE_PINGS + " ADD COLUMN " + COL_BOOT_COUNT + " INTEGER DEFAULT -1");
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Saves GPS ping details to local SQLite database, deduplicating by user and recorded timestamp
     */
    public synchronized long savePing(int userId, String deviceUuid, String deviceFingerprint,
                                      Location location, boolean biometricVerified, boolean isMock) {
        if (location == null) return -1;

        long locationTime = location.getTime();
        long nowTimeMs = System.currentTimeMillis();
        
        // Time jump correction: if the provider gives a time more than 24 hours away from now,
        // the location time is replaced with now.
        if (locationTime <= 0 || Math.abs(nowTimeMs - locationTime) > 24 * 60 * 60 * 1000L) {
            locationTime = nowTimeMs;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Check Duplicate
        Cursor cursor = null;
        try {
            String[] args = new String[]{ String.valueOf(userId), String.valueOf(locationTime) };
            cursor = db.rawQuery("SELECT " + COL_ID + " FROM " + TABLE_PINGS + " WHERE " + COL_USER_ID + " = ? AND " + COL_RECORDED_AT + " = ? LIMIT 1", args);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0); // Already in buffer
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }

        ContentValues values = new ContentValues();
        values.put(COL_USER_ID, userId);
        values.put(COL_DEVICE_UUID, deviceUuid != null ? deviceUuid : "");
        values.put(COL_DEVICE_FINGERPRINT, deviceFingerprint != null ? deviceFingerprint : "");
        values.put(COL_LATITUDE, location.getLatitude());
        values.put(COL_LONGITUDE, location.getLongitude());
        values.put(COL_ACCURACY, location.getAccuracy());
        values.put(COL_SPEED, location.hasSpeed() ? location.getSpeed() : 0f);
        values.put(COL_BATTERY, getBatteryLevel());
        values.put(COL_BIOMETRIC, biometricVerified ? 1 : 0);
        values.put(COL_IS_MOCK, isMock ? 1 : 0);
        values.put(COL_RECORDED_AT, locationTime);
        values.put(COL_SYNCED, 0);

        // elapsed_ms: ترجیحاً از location (fix-based)، در غیر این صورت زمان فعلی
        long elapsedMs = 0;
        if (location.getElapsedRealtimeNanos() > 0) {
            elapsedMs = location.getElapsedRealtimeNanos() / 1_000_000L;
        }
        // مقدار نامعتبر یا جلوتر از زمان فعلی ⇒ clamp به now
        long nowElapsed = android.os.SystemClock.elapsedRealtime();
        if (elapsedMs <= 0 || elapsedMs > nowElapsed) {
            elapsedMs = nowElapsed;
        }
        values.put(COL_ELAPSED_MS, elapsedMs);
        values.put(COL_BOOT_COUNT, currentBootCount(appContext));

        long id = db.insert(TABLE_PINGS, null, values);
        Log.i(TAG, "موقعیت آفلاین ذخیره شد. شناسه:" + id + "| زمان:" + locationTime + "| تعداد در صف:" + getPendingCount(userId));
        return id;
    }

    /**
     * Retrieves the total count of unsynced ping records
     */
    public synchronized int getPendingCount() {
        return getPendingCount(-1);
    }

    public synchronized int getPendingCount(int userId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            if (userId > 0) {
                cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_PINGS + " WHERE " + COL_SYNCED + " = 0 AND " + COL_USER_ID + " = ?", new String[]{String.valueOf(userId)});
            } else {
                cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_PINGS + " WHERE " + COL_SYNCED + " = 0", null);
            }
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error counting pending pings", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return 0;
    }

    /**
     * Model to hold package of pings
     */
    public static class PingBatch {
        public List<Long> rowIds = new ArrayList<>();
        public JSONArray jsonArray = new JSONArray();
    }

    /**
     * Fetches a batch of up to limit unsynced pings
     */
    public synchronized PingBatch getPendingBatch(int limit) {
        return getPendingBatch(limit, -1);
    }

    public synchronized PingBatch getPendingBatch(int limit, int userId) {
        PingBatch batch = new PingBatch();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            String selection = COL_SYNCED + " = 0";
            String[] selectionArgs = null;
            if (userId > 0) {
                selection += " AND " + COL_USER_ID + " = ?";
                selectionArgs = new String[]{ String.valueOf(userId) };
            }
            
            cursor = db.query(
                    TABLE_PINGS,
                    null,
                    selection,
                    selectionArgs,
                    null, null,
                    COL_RECORDED_AT + " ASC", // Oldest first (FIFO)
                    String.valueOf(limit)
            );

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow(COL_ID));
                    JSONObject pingObj = new JSONObject();
                    pingObj.put("localId", id);
                    pingObj.put("userId", cursor.getInt(cursor.getColumnIndexOrThrow(COL_USER_ID)));
                    pingObj.put("deviceUuid", cursor.getString(cursor.getColumnIndexOrThrow(COL_DEVICE_UUID)));
                    pingObj.put("deviceFingerprint", cursor.getString(cursor.getColumnIndexOrThrow(COL_DEVICE_FINGERPRINT)));
                    pingObj.put("latitude", cursor.getDouble(cursor.getColumnIndexOrThrow(COL_LATITUDE)));
                    pingObj.put("longitude", cursor.getDouble(cursor.getColumnIndexOrThrow(COL_LONGITUDE)));
                    pingObj.put("accuracy", cursor.getFloat(cursor.getColumnIndexOrThrow(COL_ACCURACY)));
                    pingObj.put("speed", cursor.getFloat(cursor.getColumnIndexOrThrow(COL_SPEED)));
                    pingObj.put("battery", cursor.getFloat(cursor.getColumnIndexOrThrow(COL_BATTERY)));
                    pingObj.put("biometricVerified", cursor.getInt(cursor.getColumnIndexOrThrow(COL_BIOMETRIC)) == 1);
                    pingObj.put("isMockLocation", cursor.getInt(cursor.getColumnIndexOrThrow(COL_IS_MOCK)) == 1);
                    pingObj.put("recordedAt", cursor.getLong(cursor.getColumnIndexOrThrow(COL_RECORDED_AT)));

                    // فیلدهای پایدار زمانی — فقط در صورت معتبر بودن ارسال می‌شوند
                    long elapsedMs = cursor.getLong(cursor.getColumnIndexOrThrow(COL_ELAPSED_MS));
                    int bootCount = cursor.getInt(cursor.getColumnIndexOrThrow(COL_BOOT_COUNT));
                    if (elapsedMs > 0) pingObj.put("elapsedMs", elapsedMs);
                    if (bootCount >= 0) pingObj.put("bootCount", bootCount);

                    batch.rowIds.add(id);
                    batch.jsonArray.put(pingObj);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error fetching pending batch", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return batch;
    }

    /**
     * Deletes synced records from the database by row id
     */
    public synchronized void deleteSyncedPings(List<Long> rowIds) {
        if (rowIds == null || rowIds.isEmpty()) return;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            for (Long id : rowIds) {
                db.delete(TABLE_PINGS, COL_ID + " = ?", new String[]{ String.valueOf(id) });
            }
            db.setTransactionSuccessful();
            Log.i(TAG, " " + rowIds.size() + "پینگ همگام‌سازی شده از صف محلی پاک شدند.");
        } catch (Exception e) {
            Log.e(TAG, "Error deleting synced pings", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes synced pings and keeps only the 2000 newest records
     */
    public synchronized void pruneStorage() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Delete all synced pings
            db.execSQL("DELETE FROM " + TABLE_PINGS + " WHERE " + COL_SYNCED + " = 1");
            // Keep only the 2000 newest records
            db.execSQL("DELETE FROM " + TABLE_PINGS + " WHERE " + COL_ID + " NOT IN (SELECT " + COL_ID + " FROM " + TABLE_PINGS + " ORDER BY " + COL_RECORDED_AT + " DESC LIMIT 2000)");
        } catch (Exception ignored) {}
    }
}
