/*
 * Posts server-stored notifications on the device and maintains one channel for general alerts and
 * one for urgent ones. pollAndShow fetches items newer than the stored last id, posts each through
 * show, records the last posted id, confirms the posted ids to the server and broadcasts updated
 * counts within the app. show picks the channel, the section opened on tap and the accent color
 * from priority and type, and derives fixed notification and PendingIntent ids from the item's id.
 */
package com.zalvadex.attendance;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Delivers server-persisted notifications on-device.
 * Channels:
 *   zalvadex_alerts  -> general staff/admin events
 *   zalvadex_urgent  -> URGENT priority (vibration pattern + default notification sound)
 */
public final class ZalvadexNotifier {

    public static final String CHANNEL_ALERTS = "zalvadex_alerts";
    public static final String CHANNEL_URGENT = "zalvadex_urgent";
    public static final String ACTION_NOTIFICATIONS_CHANGED = "com.zalvadex.attendance.NOTIFICATIONS_CHANGED";
    public static final String EXTRA_OPEN_SECTION = "open_section";
    public static final String EXTRA_NOTIFICATION_ID = "notification_id";

    /**
     * Set before each request and cleared in both callbacks; while it is set, further pollAndShow
     * calls return at once.
     */
    private static volatile boolean pollInFlight = false;

    private ZalvadexNotifier() {}

    /**
     * Creating a channel whose id already exists only updates its name and description, so this
     * can run before each notification, but changed sound, vibration or light settings do not
     * reach channels already created.
     */
    public static void ensureChannels(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;

        NotificationChannel alerts = new NotificationChannel(CHANNEL_ALERTS,
                "اعلانات و پیام‌های کارگاه", NotificationManager.IMPORTANCE_HIGH);
        alerts.setDescription("اطلاعیه‌های مدیر، اضافه‌کاری، نتیجه درخواست‌ها و یادآوری سلفی");
        alerts.enableLights(true);
        alerts.setLightColor(Color.parseColor("#22D3EE"));
        nm.createNotificationChannel(alerts);

        NotificationChannel urgent = new NotificationChannel(CHANNEL_URGENT,
                "هشدار فوری و آماده‌باش", NotificationManager.IMPORTANCE_HIGH);
        urgent.setDescription("آماده‌باش (مثلاً بازدید رسمی)، هشدار ایمنی HSE و یادآوری فوری");
        urgent.enableVibration(true);
        urgent.setVibrationPattern(new long[]{0, 400, 200, 400, 200, 700});
        urgent.enableLights(true);
        urgent.setLightColor(Color.parseColor("#FB7185"));
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        urgent.setSound(sound, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        nm.createNotificationChannel(urgent);
    }

    public static void pollAndShow(Context ctx, DeviceIdentityManager identity) {
        if (pollInFlight || identity == null || !identity.isDeviceBound()) return;
        pollInFlight = true;
        Context app = ctx.getApplicationContext();
        boolean canShow = NotificationManagerCompat.from(app).areNotificationsEnabled();
        // With notifications blocked, 0 is sent instead of the stored last id, and nothing is
        // shown, confirmed or recorded, so the stored id stays unchanged.
        int afterId = canShow ? identity.getLastNotificationId() : 0;
        NetworkHelper.getPendingNotifications(NetworkHelper.serverUrl(), identity, afterId,
                new NetworkHelper.Callback() {
                    @Override
                    public void onSuccess(JSONObject r) {
                        pollInFlight = false;
                        JSONArray arr = r.optJSONArray("notifications");
                        JSONArray delivered = new JSONArray();
                        if (arr != null && canShow) {
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject n = arr.optJSONObject(i);
                                if (n == null) continue;
                                // Only posted items advance the stored id and join the
                                // confirmation list, in server order: for ids 7, 8 and 9 where 8
                                // fails to post, the stored id ends at 9 and only 7 and 9 are
                                // confirmed.
                                if (ZalvadexNotifier.show(app, n)) {
                                    identity.setLastNotificationId(n.optInt("id", 0));
                                    delivered.put(n.optInt("id", 0));
                                }
                            }
                        }
                        if (delivered.length() > 0) {
                            NetworkHelper.confirmNotificationsDelivered(
                                    NetworkHelper.serverUrl(), identity, delivered, null);
                        }
                        // Sent only to this package, even when nothing was shown; newCount counts
                        // every returned item, posted or not.
                        Intent b = new Intent(ACTION_NOTIFICATIONS_CHANGED);
                        b.setPackage(app.getPackageName());
                        b.putExtra("unreadCount", r.optInt("unreadCount", 0));
                        b.putExtra("newCount", arr != null ? arr.length() : 0);
                        app.sendBroadcast(b);
                    }

                    @Override
                    public void onError(String details) {
                        pollInFlight = false;
                    }
                });
    }

    /**
     * Returns true once posted; false if posting was refused with a SecurityException, which is
     * not reported, or if anything else failed, which goes to CrashReporter.
     */
    public static boolean show(Context ctx, JSONObject n) {
        try {
            ensureChannels(ctx);
            // Without an id, the current time in milliseconds modulo 100000 is used, so a clock
            // value ending in 12345 gives id 12345.
            int id = n.optInt("id", (int) (System.currentTimeMillis() % 100000));
            String type = n.optString("type", "");
            String title = n.optString("title", "حاضریار");
            String body = n.optString("body", "");
            boolean urgent = "URGENT".equals(n.optString("priority", ""));
            // Unknown or missing types open the BOARD section.
            String section = "BOARD";
            if ("SELFIE_REMINDER".equals(type)) section = "SELFIE";
            else if ("OVERTIME".equals(type)) section = "OVERTIME";
            else if ("ATTACHMENT_REVIEW".equals(type)) section = "MY_FILES";
            else if ("REQUEST_STATUS".equals(type)) section = "REQUESTS";

            Intent open = new Intent(ctx, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings a running MainActivity forward with the new extras
            // instead of stacking another copy; NEW_TASK is needed because ctx may be the
            // application context.
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            open.putExtra(EXTRA_OPEN_SECTION, section);
            open.putExtra(EXTRA_NOTIFICATION_ID, id);
            // FLAG_IMMUTABLE is only defined from API 23; FLAG_UPDATE_CURRENT makes a reused
            // request code carry the latest extras.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? PendingIntent.FLAG_IMMUTABLE : 0);
            // Id 123456 gives request code 5000 + 3456 = 8456.
            PendingIntent pi = PendingIntent.getActivity(ctx, 5000 + (id % 10000), open, flags);

            // Urgent priority takes precedence over the type color.
            int accent = urgent ? Color.parseColor("#F43F5E")
                    : ("OVERTIME".equals(type) ? Color.parseColor("#EC4899")
                    : ("SELFIE_REMINDER".equals(type) ? Color.parseColor("#F97316")
                    : Color.parseColor("#8B5CF6")));

            // On Android 8.0 and later the channel decides sound and vibration; the priority,
            // defaults and vibration pattern set here take effect on older versions.
            NotificationCompat.Builder b = new NotificationCompat.Builder(ctx,
                    urgent ? CHANNEL_URGENT : CHANNEL_ALERTS)
                    .setSmallIcon(R.drawable.ic_stat_zalvadex)
                    .setColor(accent)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setAutoCancel(true)
                    .setContentIntent(pi)
                    .setCategory(urgent ? NotificationCompat.CATEGORY_ALARM
                            : NotificationCompat.CATEGORY_MESSAGE)
                    .setPriority(urgent ? NotificationCompat.PRIORITY_MAX
                            : NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(urgent ? NotificationCompat.DEFAULT_ALL
                            : NotificationCompat.DEFAULT_SOUND);
            if (urgent) {
                b.setVibrate(new long[]{0, 400, 200, 400, 200, 700});
            }
            // Id 123456 gives notification id 20000 + 23456 = 43456, so showing the same id again
            // replaces the earlier notification.
            NotificationManagerCompat.from(ctx).notify(20000 + (id % 100000), b.build());
            return true;
        } catch (SecurityException se) {
            return false;
        } catch (Exception e) {
            CrashReporter.logNonFatal(ctx, "Notifier", e.getMessage(), e);
            return false;
        }
    }
}
