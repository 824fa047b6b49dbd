package com.zalvadex.attendance;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;

/**
 * Foreground background tracking started by MainActivity (extras serverUrl, userId, deviceUuid).
 * Every 30 s it sends the best current fix with sendLocationPing, keeps it offline when the server
 * can't be reached, syncs the offline queue once the server answers again, and broadcasts
 * LOCATION_UPDATE to its own package for the dashboard's receiver.
 */
public class LocationTrackingService extends Service implements LocationListener {

    public static final String ACTION_LOCATION_UPDATE = "com.zalvadex.attendance.LOCATION_UPDATE";
    private static final String CHANNEL_ID = "zalvadex_tracking";
    private static final int NOTIFICATION_ID = 3001;
    private static final long PING_INTERVAL_MS = 30_000L;

    // On the main looper, so callbacks and the timer share one thread.
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DeviceIdentityManager identityManager;
    private OfflinePingManager offlinePingManager;
    private String serverUrl;
    private int userId;
    private String deviceUuid;
    private Location bestLocation;

    private final Runnable pingTask = new Runnable() {
        @Override
        public void run() {
            sendPeriodicPing();
            handler.postDelayed(this, PING_INTERVAL_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        identityManager = new DeviceIdentityManager(this);
        offlinePingManager = new OfflinePingManager(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart brings a null intent: the stored identity stands in for the extras.
        String url = intent != null ? intent.getStringExtra("serverUrl") : null;
        serverUrl = url != null ? url : NetworkHelper.serverUrl();
        userId = intent != null ? intent.getIntExtra("userId", identityManager.getUserId()) : identityManager.getUserId();
        String uuid = intent != null ? intent.getStringExtra("deviceUuid") : null;
        deviceUuid = uuid != null ? uuid : identityManager.getDeviceUuid();

        Notification notification = buildNotification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        startLocationUpdates();
        handler.removeCallbacks(pingTask);
        handler.postDelayed(pingTask, PING_INTERVAL_MS);
        return START_STICKY;
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        "ردیابی حضور در کارگاه", NotificationManager.IMPORTANCE_LOW));
            }
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_zalvadex)
                .setContentTitle("ثبت خودکار حضور فعال است")
                .setContentText("موقعیت شما هر ۳۰ ثانیه برای سامانه حضور و غیاب ارسال می‌شود.")
                .setOngoing(true)
                .build();
    }

    private void startLocationUpdates() {
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return;
            lm.removeUpdates(this);
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000L, 0f, this);
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000L, 0f, this);
        } catch (SecurityException se) { se.printStackTrace(); }
    }

    /** The best of the fixes received and every provider's last known location. */
    private Location currentBestLocation() {
        Location best = bestLocation;
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                for (String provider : lm.getAllProviders()) {
                    Location l = lm.getLastKnownLocation(provider);
                    if (l != null && LocationQuality.isBetter(l, best)) best = l;
                }
            }
        } catch (SecurityException se) { se.printStackTrace(); }
        return best;
    }

    private void sendPeriodicPing() {
        Location loc = currentBestLocation();
        if (loc == null) return;
        boolean isMock = DeviceFingerprintHelper.isMockLocation(loc);
        String fingerprint = identityManager.getHardwareFingerprint();
        NetworkHelper.sendLocationPing(serverUrl, userId, deviceUuid, fingerprint, loc.getLatitude(), loc.getLongitude(),
                loc.getAccuracy(), false, isMock, new NetworkHelper.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                sendBroadcast(newUpdate(loc, isMock).putExtra("response", response.toString()));
                syncOfflineQueue();
            }

            @Override
            public void onRejected(int statusCode, JSONObject body) {
                String msg = body != null ? body.optString("message", "") : "";
                sendBroadcast(newUpdate(loc, isMock).putExtra("error", msg.isEmpty() ? "موقعیت ارسالی توسط سرور پذیرفته نشد." : msg));
            }

            @Override
            public void onError(String errorMessage) {
                // Server unreachable: keep the ping, stamped now, for a later sync
                Location saved = new Location(loc);
                saved.setTime(System.currentTimeMillis());
                saved.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                offlinePingManager.savePing(userId, deviceUuid, fingerprint, saved, false, isMock);
                offlinePingManager.pruneStorage();
                sendBroadcast(newUpdate(loc, isMock).putExtra("error", errorMessage).putExtra("isOfflineSaved", true));
            }
        });
    }

    /** Sends the offline queue in batches of 50, as the dashboard does, under SYNC_IN_PROGRESS. */
    private void syncOfflineQueue() {
        if (offlinePingManager.getPendingCount(userId) == 0) return;
        if (!OfflinePingManager.SYNC_IN_PROGRESS.compareAndSet(false, true)) return;
        final OfflinePingManager.PingBatch batch = offlinePingManager.getPendingBatch(50, userId);
        if (batch.rowIds.isEmpty()) {
            OfflinePingManager.SYNC_IN_PROGRESS.set(false);
            return;
        }
        NetworkHelper.syncOfflinePings(serverUrl, identityManager, deviceUuid, identityManager.getHardwareFingerprint(),
                batch.jsonArray, new NetworkHelper.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                offlinePingManager.deleteSyncedPings(batch.rowIds);
                OfflinePingManager.SYNC_IN_PROGRESS.set(false);
                if (offlinePingManager.getPendingCount(userId) > 0) {
                    syncOfflineQueue();
                    return;
                }
                sendBroadcast(newUpdate().putExtra("offlineSyncCompleted", true));
            }

            @Override
            public void onRejected(int statusCode, JSONObject body) {
                // A refused batch leaves the queue, as on the dashboard
                offlinePingManager.deleteSyncedPings(batch.rowIds);
                OfflinePingManager.SYNC_IN_PROGRESS.set(false);
                sendBroadcast(newUpdate());
            }

            @Override
            public void onError(String message) {
                OfflinePingManager.SYNC_IN_PROGRESS.set(false);
            }
        });
    }

    /** A LOCATION_UPDATE for this package's receiver, carrying the offline queue's size. */
    private Intent newUpdate() {
        Intent update = new Intent(ACTION_LOCATION_UPDATE);
        update.setPackage(getPackageName());
        return update.putExtra("offlinePendingCount", offlinePingManager.getPendingCount(userId));
    }

    private Intent newUpdate(Location loc, boolean isMock) {
        return newUpdate()
                .putExtra("lat", loc.getLatitude())
                .putExtra("lng", loc.getLongitude())
                .putExtra("accuracy", loc.getAccuracy())
                .putExtra("isMock", isMock)
                .putExtra("isPeriodic30Sec", true);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null && LocationQuality.isBetter(location, bestLocation)) bestLocation = location;
    }

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onDestroy() {
        handler.removeCallbacks(pingTask);
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) lm.removeUpdates(this);
        } catch (Exception ignored) {}
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
