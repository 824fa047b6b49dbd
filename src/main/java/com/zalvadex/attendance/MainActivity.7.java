package com.zalvadex.attendance;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationListener;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.HashSet;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements LocationListener {

    // ─── Identity ───
    private DeviceIdentityManager identityManager;

    // ─── Views ───
    private TextView tvPresenceStatus, tvTodayCheckIn, tvTodayDuration, tvGreeting, tvDrawerRole;
    private ImageView ivStatusIcon, ivProfilePhoto, ivDrawerPhoto;
    private View tileStatusIcon, layoutManagerActions, navManagerSection;
    private DrawerLayout drawerLayout;
    private LinearLayout layoutInAppSection, layoutSectionItems;

    // ═══ Helpers ═══

    /** کارکرد امروز: اولین زمان ورود + مجموع دقایق */
    private void refreshTodaySummary() {
        if (identityManager == null) return;
        identityManager.getAuthToken();
        String currentDeviceUuid = identityManager.getDeviceUuid();
        
        NetworkHelper.getTodayAttendance("http://203.0.113.10:4000", identityManager, currentDeviceUuid, new NetworkHelper.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONArray recordsArr = response.optJSONArray("records");
                if (recordsArr == null || recordsArr.length() <= 0) return;
                
                JSONObject todayRecord = recordsArr.optJSONObject(0);
                if (todayRecord == null) return;
                
                String firstInIso = UiKit.str(todayRecord, "firstCheckInTime");
                if (firstInIso.isEmpty()) firstInIso = UiKit.str(todayRecord, "checkInTime");
                
                int todayTotalMinutes = 0;
                if (todayRecord.has("todayWorkedMinutes")) {
                    todayTotalMinutes = todayRecord.optInt("todayWorkedMinutes", 0);
                } else {
                    todayTotalMinutes = todayRecord.optInt("totalDurationMinutes", todayRecord.optInt("durationMinutes", 0));
                }
                
                if (tvTodayCheckIn != null) {
                    boolean hasInTime = !firstInIso.isEmpty() && !"null".equals(firstInIso);
                    tvTodayCheckIn.setText(hasInTime ? ShamsiDateHelper.formatIsoToTehranTime(firstInIso) : "---");
                }
                if (tvTodayDuration != null) {
                    tvTodayDuration.setText(formatMinutesFa(todayTotalMinutes));
                }
            }
            @Override
            public void onError(String errorMessage) {
            }
        });
    }

    /** مدت به صورت خوانای فارسی؛ مثلاً ۷۵ → «۱ ساعت و ۱۵ دقیقه» */
    private String formatMinutesFa(int totalMinutes) {
        if (totalMinutes <= 0) return "۰ دقیقه";
        int hrs = totalMinutes / 60;
        int mins = totalMinutes % 60;
        String formatted;
        if (hrs > 0 && mins > 0) formatted = hrs + " ساعت و " + mins + " دقیقه";
        else if (hrs > 0) formatted = hrs + " ساعت";
        else formatted = mins + " دقیقه";
        return ShamsiDateHelper.toPersianDigits(formatted);
    }

    // ═══ Dashboard-in-app panel controls ═══

    /**
     * «گزارش تردد» = فهرست ورود/خروج و مدت هر بازه (حداکثر ۴۰ مورد).
     * «اضافه‌کاری» = خلاصهٔ کارکرد خالص، ایاب‌وذهاب و کل ساعات، به همراه اضافه‌کاری‌های ثبت‌شده.
     */
    private void openInAppSection(String mode) {
        boolean isOvertime = "OVERTIME".equals(mode);
        prepareSection(isOvertime ? "OVERTIME" : "REPORTS",
                isOvertime ? "کارکرد و اضافه‌کاری" : "گزارش تردد",
                isOvertime ? "خلاصه کارکرد و اضافه‌کاری ثبت‌شده" : "گزارش ترددهای اخیر");
        if (layoutSectionItems == null) return;

        identityManager.getAuthToken();
        String jUuid = identityManager.getDeviceUuid();
        NetworkHelper.getAttendanceHistory("http://203.0.113.10:4000", identityManager, jUuid, new NetworkHelper.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                layoutSectionItems.removeAllViews();
                JSONArray records = response.optJSONArray("records");
                if (records == null || records.length() == 0) {
                    TextView emptyTv = new TextView(MainActivity.this);
                    emptyTv.setText("هنوز سابقه ترددی ثبت نشده است.");
                    emptyTv.setTextColor(Color.parseColor("#8B97BD"));
                    emptyTv.setPadding(12, 24, 12, 24);
                    layoutSectionItems.addView(emptyTv);
                    if (isOvertime) appendRegisteredOvertime();
                    return;
                }
                if (isOvertime) {
                    // خلاصهٔ کلی: روزهای حضور، کارکرد خالص، پاداش ایاب‌وذهاب و کل ساعات کارکرد
                    int totalWorkMin = 0, totalCommuteMin = 0, totalCombinedMin = 0;
                    int totalVisits = records.length();
                    HashSet<String> daysSet = new HashSet<>();
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject r = records.optJSONObject(i);
                        if (r == null) continue;
                        String wd = r.optString("work_date", "");
                        if (!wd.isEmpty()) daysSet.add(wd);
                        
                        int w = r.optInt("duration_minutes", 0);
                        int c = r.optInt("commute_minutes_added", 0);
                        int t = r.optInt("total_duration_minutes", w + c);
                        
                        totalWorkMin += w;
                        totalCommuteMin += c;
                        totalCombinedMin += t;
                    }
                    
                    addSummaryCard("روزهای حضور ثبت‌شده", ShamsiDateHelper.toPersianDigits(daysSet.size() + " روز (" + totalVisits + " نوبت تردد)"), "#F1F5FF");
                    addSummaryCard("مجموع کارکرد خالص کارگاهی", formatMinutesFa(totalWorkMin), "#2DD4BF");
                    addSummaryCard("مجموع پاداش ایاب‌وذهاب", formatMinutesFa(totalCommuteMin), "#60A5FA");
                    addSummaryCard("مجموع کل ساعات کارکرد", formatMinutesFa(totalCombinedMin), "#34D399");
                    
                    appendRegisteredOvertime();
                } else {
                    // گزارش ورود/خروج با فرمت زیبا و خوانا
                    int maxRows = Math.min(records.length(), 40);
                    for (int i = 0; i < maxRows; i++) {
                        JSONObject r = records.optJSONObject(i);
                        if (r == null) continue;
                        
                        String zoneName = r.optString("zone_name", "کارگاه");
                        String checkIn = r.optString("check_in_time", "");
                        String checkOut = r.optString("check_out_time", "");
                        int wMin = r.optInt("duration_minutes", 0);
                        int cMin = r.optInt("commute_minutes_added", 0);
                        int tMin = r.optInt("total_duration_minutes", wMin + cMin);
                        String status = r.optString("status", "LEFT");
                        
                        CardView card = new CardView(MainActivity.this);
                        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
                        clp.setMargins(0, 0, 0, 16);
                        card.setLayoutParams(clp);
                        card.setRadius(24f);
                        card.setCardElevation(3f);
                        card.setCardBackgroundColor(UiKit.SURFACE);
                        
                        LinearLayout inner = new LinearLayout(MainActivity.this);
                        inner.setOrientation(LinearLayout.VERTICAL);
                        inner.setPadding(28, 24, 28, 24);
                        
                        TextView tvHead = new TextView(MainActivity.this);
                        tvHead.setText(zoneName + "  |  " + ShamsiDateHelper.formatIsoToShamsiDate(checkIn));
                        tvHead.setTextColor(Color.parseColor("#F1F5FF"));
                        tvHead.setTextSize(14f);
                        tvHead.setTypeface(null, android.graphics.Typeface.BOLD);
                        inner.addView(tvHead);
                        
                        TextView tvTimes = new TextView(MainActivity.this);
                        String outStr = (!checkOut.isEmpty() && !"null".equals(checkOut)) ? ShamsiDateHelper.formatIsoToTehranTime(checkOut) : "حاضر در کارگاه";
                        tvTimes.setText("ورود: " + ShamsiDateHelper.formatIsoToTehranTime(checkIn) + "   |   خروج: " + outStr);
                        tvTimes.setTextColor(Color.parseColor("#A9B4D6"));
                        tvTimes.setTextSize(12f);
                        tvTimes.setPadding(0, 8, 0, 4);
                        inner.addView(tvTimes);
                        
                        TextView tvDur = new TextView(MainActivity.this);
                        String durText = "کارکرد: " + formatMinutesFa(tMin);
                        if (cMin > 0) durText += " (شامل " + formatMinutesFa(cMin) + " ایاب‌وذهاب)";
                        tvDur.setText(durText);
                        boolean present = "PRESENT".equals(status);
                        tvDur.setTextColor(Color.parseColor("#34D399"));
                        tvDur.setTextSize(12f);
                        tvDur.setTypeface(null, android.graphics.Typeface.BOLD);
                        inner.addView(tvDur);
                        
                        card.addView(inner);
                        layoutSectionItems.addView(card);
                    }
                }
            }
            @Override public void onError(String errorMessage) {
                layoutSectionItems.removeAllViews();
                TextView errTv = new TextView(MainActivity.this);
                errTv.setText("خطا در دریافت اطلاعات: " + errorMessage);
                errTv.setTextColor(Color.parseColor("#F87171"));
                layoutSectionItems.addView(errTv);
            }
        });
    }

    /** یک کارت خلاصهٔ کوچک برای تب اضافه‌کاری */
    private void addSummaryCard(String label, String value, String colorHex) {
        int accent = Color.parseColor(colorHex);
        LinearLayout card = UiKit.card(this, 0);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        View bar = new View(this);
        bar.setBackground(UiKit.rounded(accent, 0, 4f, this));
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(UiKit.dp(this, 5f), UiKit.dp(this, 40f));
        bar.setLayoutParams(blp);
        card.addView(bar);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        clp.setMarginStart(UiKit.dp(this, 12f));
        col.setLayoutParams(clp);
        col.addView(UiKit.text(this, label, 12f, UiKit.MUTED, false));
        TextView tvVal = UiKit.text(this, value, 17f, accent, true);
        tvVal.setPadding(0, UiKit.dp(this, 4f), 0, 0);
        col.addView(tvVal);
        card.addView(col);
        layoutSectionItems.addView(card);
    }

    // ═══ Navigation / drawer ═══

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (layoutInAppSection != null && layoutInAppSection.getVisibility() == View.VISIBLE) {
            showDashboardView();
        } else {
            super.onBackPressed();
        }
    }

    private void bindClick(int id, View.OnClickListener listener) {
        View v = findViewById(id);
        if (v != null) v.setOnClickListener(listener);
    }

    private String greetingForNow() {
        int h = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tehran")).get(Calendar.HOUR_OF_DAY);
        if (h < 5) return "شب بخیر";
        if (h < 12) return "صبح بخیر روز پرانرژی داشته باشید";
        if (h < 17) return "ظهر بخیر خسته نباشید";
        return "عصر بخیر خسته نباشید";
    }

    private void applyStatusVisual(int tileRes, int iconRes, String colorHex) {
        if (tileStatusIcon != null) tileStatusIcon.setBackgroundResource(tileRes);
        if (ivStatusIcon != null) ivStatusIcon.setImageResource(iconRes);
        if (tvPresenceStatus != null) tvPresenceStatus.setTextColor(Color.parseColor(colorHex));
    }

    private void applyManagerVisibility() {
        boolean mgr = identityManager != null && identityManager.isManagerRole();
        if (layoutManagerActions != null) layoutManagerActions.setVisibility(mgr ? View.VISIBLE : View.GONE);
        if (navManagerSection != null) navManagerSection.setVisibility(mgr ? View.VISIBLE : View.GONE);
        if (tvDrawerRole != null && identityManager != null) {
            String role = identityManager.getRole();
            tvDrawerRole.setText("ADMIN".equals(role) ? "مدیر ارشد"
                    : "MANAGER".equals(role) ? "مدیر / سرپرست" : "پرسنل");
        }
    }

    /** روشن‌کردن آیتم فعال نوار پایین و رنگ آیکون‌ها */
    private void highlightNav(String key) {
        int active = UiKit.CYAN, idle = UiKit.MUTED;
        int[][] tabs = {
                {R.id.ivNavHome, R.id.tvNavHome},
                {R.id.ivNavReports, R.id.tvNavReports},
                {R.id.ivNavBoard, R.id.tvNavBoard},
                {R.id.ivNavMenu, R.id.tvNavMenu}
        };
        String[] keys = {"HOME", "REPORTS", "BOARD", "MENU"};
        for (int i = 0; i < tabs.length; i++) {
            boolean on = keys[i].equals(key) || ("REPORTS".equals(keys[i]) && "OVERTIME".equals(key));
            ImageView iv = findViewById(tabs[i][0]);
            TextView tv = findViewById(tabs[i][1]);
            if (iv != null) iv.setImageTintList(ColorStateList.valueOf(on ? active : idle));
            if (tv != null) {
                tv.setTextColor(on ? active : idle);
                tv.setTypeface(null, on ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
            }
        }
    }

    // ═══ Notification deep-links ═══

    /** اجرای اکشن اعلان (باز شدن بخش مناسب). */
    private void handleLaunchIntent(Intent intent) {
        if (intent == null) return;
        String section = intent.getStringExtra("open_section");
        if (section == null) return;
        // یک‌بار مصرف: اکشن بخش دوباره اجرا نشود
        intent.removeExtra("open_section");

        int notifId = intent.getIntExtra("notification_id", 0);
        if (notifId > 0) {
            JSONArray ids = new JSONArray();
            ids.put(notifId);
            NetworkHelper.markNotificationsRead("http://203.0.113.10:4000", identityManager, ids, null);
        }

        switch (section) {
            case "REQUESTS": showMyRequestsDialog(); break;
            case "OVERTIME": openInAppSection("OVERTIME"); break;
            case "SELFIE":
                showDashboardView();
                dispatchTakePictureIntent();
                break;
            case "MY_FILES": openMyFilesSection(); break;
            default: openNoticeBoardSection(); break;
        }
    }

    // ═══ Profile / photo ═══

    private File profilePhotoFile() { return new File(getFilesDir(), "profile_photo.jpg"); }

    private void loadCachedProfilePhoto() {
        File f = profilePhotoFile();
        if (f.exists() && f.length() > 0) {
            Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
            if (bmp != null) setProfileBitmap(bmp);
        }
    }

    /** نمایش عکس دایره‌ای در پروفایل و منوی کشویی */
    private void setProfileBitmap(Bitmap bmp) {
        Bitmap round = UiKit.circleCrop(bmp);
        ImageView[] views = {ivProfilePhoto, ivDrawerPhoto};
        for (ImageView iv : views) {
            if (iv != null) {
                iv.setPadding(0, 0, 0, 0);
                iv.setImageBitmap(round);
            }
        }
    }

    private void loadProfileAndPhoto(boolean forcePhoto) {
        if (identityManager == null) return;
        NetworkHelper.getMyProfile("http://203.0.113.10:4000", identityManager, new NetworkHelper.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONObject p = response.optJSONObject("profile");
                if (p == null) return;
                identityManager.saveRole(p.optString("role", "EMPLOYEE"));
                applyManagerVisibility();
                String jobTitle = p.optString("job_title", "");
                if (tvGreeting != null && !jobTitle.isEmpty() && !"null".equals(jobTitle)) {
                    tvGreeting.setText(greetingForNow() + " | " + jobTitle);
                }
                boolean hasPhoto = p.optBoolean("has_photo", false);
                String version = p.optString("photo_version", "");
                if (!hasPhoto) {
                    if (forcePhoto) Toast.makeText(MainActivity.this,
                            "عکس پرسنلی شما هنوز توسط مدیر در سامانه ثبت نشده است.", Toast.LENGTH_LONG).show();
                    return;
                }
                boolean cached = profilePhotoFile().exists()
                        && version.equals(identityManager.getPhotoVersion());
                if (cached && !forcePhoto) return; // کش معتبر؛ فقط با تغییر نسخهٔ عکس دوباره دانلود می‌شود
                NetworkHelper.getMyPhoto("http://203.0.113.10:4000", identityManager, new NetworkHelper.Callback() {
                    @Override
                    public void onSuccess(JSONObject r) {
                        try {
                            byte[] bytes = Base64.decode(r.optString("imageBase64", ""), Base64.DEFAULT);
                            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            if (bmp == null) return;
                            try (FileOutputStream fos = new FileOutputStream(profilePhotoFile())) {
                                fos.write(bytes);
                            }
                            identityManager.savePhotoVersion(version);
                            setProfileBitmap(bmp);
                        } catch (Exception e) {
                            CrashReporter.logNonFatal(MainActivity.this, "ProfilePhoto", e.getMessage(), e);
                        }
                    }
                    @Override public void onError(String errorMessage) {}
                });
            }
            @Override public void onError(String errorMessage) {}
        });
    }

}
