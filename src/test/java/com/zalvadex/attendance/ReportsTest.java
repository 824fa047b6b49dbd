package com.zalvadex.attendance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Instant;

import org.junit.Test;

/** Attendance report (REPORTS) and work and overtime (OVERTIME) sections. */
public class ReportsTest extends AppTestBase {

    /** A counted ping of the employee (user 2) at an instant, as the server stores it; zone 0 is outside. */
    private static void ping(int zoneId, String instant) throws Exception {
        long at = Instant.parse(instant).toEpochMilli();
        seed("pings", "{id: " + (at / 1000) + ", userId: 2, zoneId: " + zoneId + ", at: " + at + ", counted: true}");
    }

    private static String section(MainActivity main, String loaded) {
        View items = main.findViewById(R.id.layoutSectionItems);
        waitUntil(() -> screenText(items).contains(loaded));
        return screenText(items);
    }

    // Rows cross Esfand's end in a common (1402) and a leap (1403) year, and Tehran's midnight.
    @Test
    public void reportListsCheckInsAndOutsWithTheirShamsiDatesAndDurations() throws Exception {
        ping(1, "2024-03-19T20:00:00Z");
        ping(0, "2024-03-19T20:20:00Z");
        ping(1, "2025-03-20T05:00:00Z");
        ping(0, "2025-03-20T09:15:00Z");
        ping(2, "2025-03-20T21:00:00Z");
        ping(0, "2025-03-20T21:45:00Z");
        MainActivity main = login("employee", "emp1234");

        main.findViewById(R.id.cardQuickReports).performClick();

        String report = section(main, "۲۰ دقیقه");
        assertEquals("کارگاه پروژه شهرداری  |  ۱۴۰۴/۰۱/۰۱\nورود: ۰۰:۳۰   |   خروج: ۰۱:۱۵\nکارکرد: ۴۵ دقیقه\n"
                + "کارگاه مرکزی ولیعصر  |  ۱۴۰۳/۱۲/۳۰\nورود: ۰۸:۳۰   |   خروج: ۱۲:۴۵\nکارکرد: ۴ ساعت و ۱۵ دقیقه\n"
                + "کارگاه مرکزی ولیعصر  |  ۱۴۰۲/۱۲/۲۹\nورود: ۲۳:۳۰   |   خروج: ۲۳:۵۰\nکارکرد: ۲۰ دقیقه\n", report);

        // A report that answers once the board is open leaves the board's section alone.
        main.findViewById(R.id.cardQuickReports).performClick();
        // Its answer is in once no call is seen in flight twice in a row; it then waits on the main looper.
        for (int quiet = 0; quiet < 2; quiet = callsDone() ? quiet + 1 : 0) Thread.sleep(20);
        synchronized (stub) {
            main.findViewById(R.id.navTabBoard).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("در حال دریافت اطلاعات از سرور...\n", screenText(main.findViewById(R.id.layoutSectionItems)));
        }
    }

    // Overtime dates come as Gregorian days: 2025-03-20 is 30 Esfand 1403, a leap day; the next is 1 Farvardin 1404.
    @Test
    public void overtimeSectionTotalsWorkAndListsOvertimeTheManagerRegistered() throws Exception {
        ping(1, "2025-03-20T05:00:00Z");
        ping(0, "2025-03-20T09:00:00Z");
        ping(2, "2025-03-20T10:00:00Z");
        ping(0, "2025-03-20T12:30:00Z");
        seed("overtime", "{id: 700, user_id: 2, work_date: '2025-03-20', minutes: 90, category: 'EXTRA_WORK',"
                + " reason: 'بتن‌ریزی سقف', created_by: 3, created_by_name: 'سارا احمدی'}");
        seed("overtime", "{id: 701, user_id: 2, work_date: '2025-03-21', minutes: 45, category: 'NIGHT',"
                + " reason: 'نگهبانی', created_by: 3, created_by_name: 'سارا احمدی'}");
        seed("overtime", "{id: 702, user_id: 4, work_date: '2025-03-21', minutes: 30, category: 'NIGHT',"
                + " reason: 'دیگری', created_by: 3, created_by_name: 'سارا احمدی'}");
        MainActivity main = login("employee", "emp1234");

        main.findViewById(R.id.cardQuickDuration).performClick();

        assertEquals("روزهای حضور ثبت‌شده\n۱ روز (۲ نوبت تردد)\nمجموع کارکرد خالص کارگاهی\n۶ ساعت و ۳۰ دقیقه\n"
                + "مجموع پاداش ایاب‌وذهاب\n۰ دقیقه\nمجموع کل ساعات کارکرد\n۶ ساعت و ۳۰ دقیقه\n"
                + "اضافه‌کاری ثبت‌شده توسط مدیر\nمجموع: ۲ ساعت و ۱۵ دقیقه\n"
                + "۱۴۰۴/۰۱/۰۱\n+۴۵ دقیقه\nشب‌کاری • ثبت توسط سارا احمدی\nدلیل: نگهبانی\n"
                + "۱۴۰۳/۱۲/۳۰\n+۱ ساعت و ۳۰ دقیقه\nاضافه‌کار عادی • ثبت توسط سارا احمدی\nدلیل: بتن‌ریزی سقف\n",
                section(main, "دلیل: بتن"));
    }
}
