package com.zalvadex.attendance;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Solar Hijri (Shamsi / Jalali) dates for the UI, in Asia/Tehran time.
 * Conversion counts days from 1 Farvardin 1 with the arithmetic 33-year leap cycle:
 * a year y is leap when (25y + 11) mod 33 < 8, so (8y + 21) / 33 leap years precede it.
 */
public final class ShamsiDateHelper {

    private static final TimeZone TEHRAN = TimeZone.getTimeZone("Asia/Tehran");
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private static final long DAY_MS = 86400000L;

    private static final String[] MONTHS = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};
    // Indexed by Calendar.DAY_OF_WEEK (1 = Sunday)
    private static final String[] WEEKDAYS = {"", "یکشنبه", "دوشنبه", "سه‌شنبه", "چهارشنبه", "پنج‌شنبه", "جمعه", "شنبه"};

    // yyyy-MM-dd, then optionally [T ]HH:mm[:ss][.fff] and Z or a ±hh[:]mm offset
    private static final Pattern ISO = Pattern.compile(
            "(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[T ](\\d{1,2}):(\\d{2})(?::(\\d{2}))?(?:[.,]\\d+)?)?\\s*(Z|[+-]\\d{2}:?\\d{2})?");

    /** Epoch day of 1 Farvardin 1: 1 Farvardin 1400 fell on 21 March 2021. */
    private static final long JALALI_EPOCH = epochDay(2021, 3, 21) - dayIndex(1400, 1, 1);

    private ShamsiDateHelper() {}

    /** Today in Tehran, e.g. «چهارشنبه ۱۲ اردیبهشت ۱۴۰۳». */
    public static String getTodayPrettyPersian() {
        Calendar now = Calendar.getInstance(TEHRAN);
        int[] j = today(now);
        return toPersianDigits(WEEKDAYS[now.get(Calendar.DAY_OF_WEEK)] + " " + j[2] + " " + MONTHS[j[1] - 1] + " " + j[0]);
    }

    /** Today in Tehran as "yyyy/MM/dd" in ASCII digits, the form the date fields take. */
    public static String getTodaySolarString() {
        int[] j = today(Calendar.getInstance(TEHRAN));
        return String.format(Locale.US, "%04d/%02d/%02d", j[0], j[1], j[2]);
    }

    /** "yyyy/MM/dd" Shamsi to "yyyy-MM-dd" Gregorian; null when the text is no existing date. */
    public static String solarStringToIsoDate(String solar) {
        if (solar == null) return null;
        String[] p = toAsciiDigits(solar).trim().split("[/-]");
        if (p.length != 3) return null;
        int y, m, d;
        try {
            y = Integer.parseInt(p[0].trim());
            m = Integer.parseInt(p[1].trim());
            d = Integer.parseInt(p[2].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        if (y < 1 || m < 1 || m > 12 || d < 1 || d > monthLength(y, m)) return null;
        Calendar c = Calendar.getInstance(UTC);
        c.setTimeInMillis((JALALI_EPOCH + dayIndex(y, m, d)) * DAY_MS);
        return String.format(Locale.US, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /** "yyyy-MM-dd" Gregorian to "yyyy/MM/dd" Shamsi in Persian digits; the input itself when unreadable. */
    public static String isoDateToSolarPersian(String isoDate) {
        Matcher m = isoDate == null ? null : ISO.matcher(isoDate.trim());
        if (m == null || !m.lookingAt()) return isoDate == null ? "" : isoDate;
        return solar(toJalali(epochDay(num(m, 1), num(m, 2), num(m, 3))));
    }

    /** ISO timestamp to its Shamsi date in Tehran, "yyyy/MM/dd" in Persian digits. */
    public static String formatIsoToShamsiDate(String iso) {
        Calendar t = parseIsoToTehran(iso);
        return t == null ? (iso == null ? "" : iso) : solar(today(t));
    }

    /** ISO timestamp to its Tehran wall-clock time, "HH:mm" in Persian digits. */
    public static String formatIsoToTehranTime(String iso) {
        Calendar t = parseIsoToTehran(iso);
        if (t == null) return iso == null ? "" : iso;
        return toPersianDigits(String.format(Locale.US, "%02d:%02d", t.get(Calendar.HOUR_OF_DAY), t.get(Calendar.MINUTE)));
    }

    /** Replaces ASCII digits 0-9 with Persian digits ۰-۹. */
    public static String toPersianDigits(String s) {
        if (s == null) return "";
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] >= '0' && c[i] <= '9') c[i] = (char) ('۰' + (c[i] - '0'));
        }
        return new String(c);
    }

    private static String toAsciiDigits(String s) {
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] >= '۰' && c[i] <= '۹') c[i] = (char) ('0' + (c[i] - '۰'));
        }
        return new String(c);
    }

    private static String solar(int[] j) {
        return toPersianDigits(String.format(Locale.US, "%04d/%02d/%02d", j[0], j[1], j[2]));
    }

    /** Shamsi {year, month, day} of the calendar's own date fields. */
    private static int[] today(Calendar c) {
        return toJalali(epochDay(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)));
    }

    /** Days since 1970-01-01 of a Gregorian date (month 1-12). */
    private static long epochDay(int y, int m, int d) {
        Calendar c = Calendar.getInstance(UTC);
        c.clear();
        c.set(y, m - 1, d);
        return Math.floorDiv(c.getTimeInMillis(), DAY_MS);
    }

    private static boolean isLeap(int y) {
        return (25 * y + 11) % 33 < 8;
    }

    private static int monthLength(int y, int m) {
        return m <= 6 ? 31 : m <= 11 ? 30 : isLeap(y) ? 30 : 29;
    }

    /** Days from 1 Farvardin 1 to the given Shamsi date. */
    private static long dayIndex(int y, int m, int d) {
        return 365L * (y - 1) + (8L * y + 21) / 33 + (m <= 7 ? (m - 1) * 31 : 186 + (m - 7) * 30) + d - 1;
    }

    private static int[] toJalali(long epochDay) {
        long n = epochDay - JALALI_EPOCH;
        int y = (int) (n * 33 / 12053) + 1;
        while (dayIndex(y + 1, 1, 1) <= n) y++;
        while (dayIndex(y, 1, 1) > n) y--;
        int doy = (int) (n - dayIndex(y, 1, 1));
        int m = doy < 186 ? doy / 31 + 1 : (doy - 186) / 30 + 7;
        return new int[]{y, m, (int) (n - dayIndex(y, m, 1)) + 1};
    }

    /** The instant an ISO timestamp names, as a Tehran calendar; no offset is read as UTC. */
    private static Calendar parseIsoToTehran(String iso) {
        Matcher m = iso == null ? null : ISO.matcher(iso.trim());
        if (m == null || !m.lookingAt()) return null;
        Calendar c = Calendar.getInstance(UTC);
        c.clear();
        c.set(num(m, 1), num(m, 2) - 1, num(m, 3), num(m, 4), num(m, 5), num(m, 6));
        long ms = c.getTimeInMillis();
        String z = m.group(7);
        if (z != null && !"Z".equals(z)) {
            String digits = z.replace(":", "");
            int minutes = Integer.parseInt(digits.substring(1, 3)) * 60 + Integer.parseInt(digits.substring(3, 5));
            ms -= (z.charAt(0) == '-' ? -1 : 1) * minutes * 60000L;
        }
        Calendar t = Calendar.getInstance(TEHRAN);
        t.setTimeInMillis(ms);
        return t;
    }

    private static int num(Matcher m, int group) {
        String g = m.group(group);
        return g == null ? 0 : Integer.parseInt(g);
    }
}
