package com.zalvadex.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 5: a location fix is pinged and the presence card shows what the server made of it. */
public class PresenceTest extends AppTestBase {

    /** The central workshop (zone 1, radius 150 m) and a spot 2 km north of it. */
    private static final double ZONE_LAT = 38.0800, ZONE_LNG = 46.2900, AWAY_LAT = 38.1000;

    /** Opens the dashboard again, which pings at once, and waits for the presence card to say status. */
    private static MainActivity reopenUntil(String status) {
        MainActivity main = start(MainActivity.class);
        waitUntil(() -> text(main, R.id.tvPresenceStatus).equals(status));
        return main;
    }

    private static JSONObject lastPing() {
        JSONArray pings = stub.state().optJSONArray("pings");
        return pings.optJSONObject(pings.length() - 1);
    }

    @Test
    public void presenceCardShowsEachAnswerOfTheServer() throws Exception {
        fix(AWAY_LAT, ZONE_LNG, 10);
        MainActivity main = login("employee", "emp1234");
        waitUntil(() -> text(main, R.id.tvPresenceStatus).equals("خارج از محدوده کارگاه"));
        assertTrue(text(main, R.id.tvLastSync).matches("آخرین بررسی موقعیت: [۰-۹]{2}:[۰-۹]{2}:[۰-۹]{2}"));

        fix(ZONE_LAT, ZONE_LNG, 150); // inside, but too coarse to check in
        MainActivity coarse = reopenUntil("در محدوده کارگاه — ورود هنوز ثبت نشده");
        assertTrue(text(coarse, R.id.tvZoneName).startsWith("کارگاه مرکزی ولیعصر | دقت موقعیت (150 متر) کافی نیست"));
        assertEquals(false, lastPing().getBoolean("counted"));

        fix(ZONE_LAT, ZONE_LNG, 10);
        MainActivity inside = reopenUntil("حاضر در کارگاه");
        assertEquals("مستقر در: کارگاه مرکزی ولیعصر", text(inside, R.id.tvZoneName));
        assertEquals(1, lastPing().getInt("zoneId"));

        Location mock = fix(ZONE_LAT, ZONE_LNG, 10);
        mock.setMock(true);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(mock);
        MainActivity refused = reopenUntil("ثبت موقعیت پذیرفته نشد");
        assertTrue(text(refused, R.id.tvZoneName).contains("Mock Location"));
        assertEquals(true, lastPing().getBoolean("mock"));

        synchronized (stub) { // the web panel takes him off both workshops
            JSONArray zones = stub.db().getJSONArray("zones");
            for (int i = 0; i < zones.length(); i++) zones.getJSONObject(i).put("users", new JSONArray());
        }
        fix(ZONE_LAT, ZONE_LNG, 10);
        reopenUntil("فاقد کارگاه مجاز (عدم تخصیص)");
    }

    @Test
    public void gpsOffAsksToTurnItOnAndSendsNothing() {
        fix(ZONE_LAT, ZONE_LNG, 10);
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity main = login("employee", "emp1234");
        settle();
        AlertDialog prompt = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && screenText(d.getWindow().getDecorView()).contains("موقعیت مکانی (GPS) غیرفعال است")) prompt = (AlertDialog) d;
        }
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        nextStarted(main, Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        assertEquals(0, stub.state().optJSONArray("pings").length());
    }

    /** LocationQuality.isBetter picks what the ping sends from the providers' last fixes. */
    @Test
    public void pingSendsTheBetterOfTheProvidersFixes() {
        fix(ZONE_LAT, ZONE_LNG, 10);
        login("employee", "emp1234");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, null);
        // A fix 25 s newer but 50 m coarser from another provider doesn't replace the accurate one...
        lastKnown(LocationManager.GPS_PROVIDER, ZONE_LAT, 10, 30_000);
        lastKnown(LocationManager.NETWORK_PROVIDER, AWAY_LAT, 60, 5_000);
        reopenUntil("حاضر در کارگاه");
        // ...one over two minutes newer does, however coarse...
        lastKnown(LocationManager.GPS_PROVIDER, ZONE_LAT, 10, 150_000);
        reopenUntil("خارج از محدوده کارگاه");
        // ...and so does a more accurate one, even if older.
        lastKnown(LocationManager.GPS_PROVIDER, ZONE_LAT, 10, 5_000);
        lastKnown(LocationManager.NETWORK_PROVIDER, AWAY_LAT, 5, 60_000);
        reopenUntil("خارج از محدوده کارگاه");
        assertEquals(AWAY_LAT, lastPing().optDouble("latitude"), 1e-9);
    }

    private static void lastKnown(String provider, double lat, float accuracy, long ageMs) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(ZONE_LNG);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis() - ageMs);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLastKnownLocation(provider, l);
    }
}
