/*
 * Drives the dashboard after a real login against the stub backend. One test checks the name,
 * personnel code, Shamsi date, photo and role. It then makes the user a manager in the stub and
 * taps the photo, which reloads the profile and downloads the photo again. A second test seeds two
 * pings from today and reads the first check-in and worked time. A third matches the shown verse
 * against the stub's list, then stops the server and opens a fresh dashboard to see the cached
 * verse.
 */
package com.zalvadex.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.icu.text.SimpleDateFormat;
import android.icu.util.TimeZone;
import android.icu.util.ULocale;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Jobs 4, 9 and 22: who is logged in with the Shamsi date, today's summary and the daily verse. */
public class DashboardTest extends AppTestBase {

    @Test
    public void dashboardShowsIdentityRoleAndPhotoAndTappingThePhotoReloads() throws Exception {
        MainActivity main = login("employee", "emp1234");
        File photo = new File(main.getFilesDir(), "profile_photo.jpg");
        // The photo file in the app's files folder and the role title in the greeting both arrive
        // from the server, so the test waits on both before reading the other texts.
        waitUntil(() -> photo.exists() && text(main, R.id.tvGreeting).contains("تکنسین برق"));
        assertEquals("علی محمدی", text(main, R.id.tvPersonnelName));
        assertEquals("کد پرسنلی: ZX-2041", text(main, R.id.tvPersonnelCode));
        // ICU's Persian calendar, set to Tehran time, formats today the way the hero date ends,
        // such as "d MMMM y" with the Persian month name.
        SimpleDateFormat shamsi = new SimpleDateFormat("d MMMM y", new ULocale("fa_IR@calendar=persian"));
        shamsi.setTimeZone(TimeZone.getTimeZone("Asia/Tehran"));
        assertTrue(text(main, R.id.tvHeroDate).endsWith(shamsi.format(new Date())));
        assertNotNull(((ImageView) main.findViewById(R.id.ivProfilePhoto)).getDrawable());
        assertEquals("پرسنل", text(main, R.id.tvDrawerRole));
        assertEquals(View.GONE, main.findViewById(R.id.layoutManagerActions).getVisibility());

        // The web panel makes him a manager; tapping the photo reloads the profile and downloads the photo again.
        synchronized (stub) {
            // The stub's server threads share this store, so the edit is made while holding the
            // stub's lock.
            stub.db().getJSONArray("users").getJSONObject(1).put("role", "MANAGER");
        }
        // Deleting the file first means its reappearance can only come from a new download.
        assertTrue(photo.delete());
        main.findViewById(R.id.frameProfilePhoto).performClick();
        waitUntil(() -> photo.exists() && main.findViewById(R.id.layoutManagerActions).getVisibility() == View.VISIBLE);
        assertEquals("مدیر / سرپرست", text(main, R.id.tvDrawerRole));
    }

    @Test
    public void todaySummaryShowsFirstCheckInAndWorkedTime() throws Exception {
        // Pings the server holds from today: in the central workshop at 00:00 Tehran time, out 75 minutes later.
        long midnight = LocalDate.now(ZoneId.of("Asia/Tehran")).atStartOfDay(ZoneId.of("Asia/Tehran")).toInstant().toEpochMilli();
        seed("pings", "{id: 901, userId: 2, zoneId: 1, counted: true, at: " + midnight + "}");
        seed("pings", "{id: 902, userId: 2, zoneId: 0, counted: true, at: " + (midnight + 75 * 60_000) + "}");
        MainActivity main = login("employee", "emp1234");
        // Seeded at 00:00 and 75 minutes later, the first check-in reads 00:00 and the worked time
        // reads 1 hour 15 minutes, both in Persian digits.
        waitUntil(() -> text(main, R.id.tvTodayCheckIn).equals("۰۰:۰۰"));
        assertEquals("۱ ساعت و ۱۵ دقیقه", text(main, R.id.tvTodayDuration));
    }

    @Test
    public void dailyVerseComesFromTheServerAndStaysCachedOffline() throws Exception {
        MainActivity main = login("employee", "emp1234");
        waitUntil(() -> main.findViewById(R.id.layoutDailyVerse).getVisibility() == View.VISIBLE);
        String line = text(main, R.id.tvDailyVerse1);
        JSONObject verse = null;
        // The stub's verse list is searched for the one whose first line is on screen, since which
        // verse is served is not fixed here.
        JSONArray verses = stub.state().getJSONArray("verses");
        for (int i = 0; i < verses.length(); i++) {
            if (verses.getJSONObject(i).getJSONArray("lines").getString(0).equals(line)) verse = verses.getJSONObject(i);
        }
        // The shown line is the failure message, so a missing match reports what was displayed.
        assertNotNull(line, verse);
        assertEquals(verse.getJSONArray("lines").getString(1), text(main, R.id.tvDailyVerse2));
        assertEquals("— " + verse.getString("poet"), text(main, R.id.tvDailyVersePoet));

        serverDown();
        // The server is stopped, so the verse on this new dashboard can only come from what the
        // first one cached.
        MainActivity offline = start(MainActivity.class);
        // With no reply to wait for, a fixed looper run stands in for the failed requests.
        settle();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.layoutDailyVerse).getVisibility());
        assertEquals(line, text(offline, R.id.tvDailyVerse1));
    }
}
