package com.zalvadex.attendance;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements LocationListener {

    private DeviceIdentityManager identityManager;

    private TextView tvGreeting;

    private TextView tvPresenceStatus;
    private TextView tvZoneName;

    private String currentSection = "HOME";

    private static final class UploadDraft {
        String category = "MISSION_PROOF";
        String title = "";
        String description = "";
        int requestId = 0;
    }

    private void buildOvertimeDialog(List<Integer> ids, List<String> names) {
        LinearLayout layout = DialogHelper.contentContainer(this);

        layout.addView(UiKit.text(this, "پرسنل:", 13, UiKit.TEXT, true));
        Spinner spUser = new Spinner(this);
        spUser.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, names));
        layout.addView(spUser);

        TextView dl = UiKit.text(this, "تاریخ (شمسی):", 13, UiKit.TEXT, true);
        dl.setPadding(0, UiKit.dp(this, 12), 0, 0);
        layout.addView(dl);
        EditText etDate = new EditText(this);
        etDate.setInputType(InputType.TYPE_CLASS_PHONE);
        etDate.setText(ShamsiDateHelper.getTodaySolarString());
        etDate.addTextChangedListener(new DateMaskWatcher(etDate));
        layout.addView(etDate);

        TextView hl = UiKit.text(this, "مدت اضافه‌کاری (ساعت:دقیقه):", 13, UiKit.TEXT, true);
        hl.setPadding(0, UiKit.dp(this, 12), 0, 0);
        layout.addView(hl);
        EditText etDuration = new EditText(this);
        etDuration.setInputType(InputType.TYPE_CLASS_PHONE);
        etDuration.setText("02:00");
        etDuration.addTextChangedListener(new TimeMaskWatcher(etDuration));
        layout.addView(etDuration);

        String[] catKeys = {"EXTRA_WORK", "HOLIDAY", "NIGHT", "MISSION", "OTHER"};
        String[] catNames = {"اضافه‌کار عادی", "کار در روز تعطیل", "شب‌کاری",
                "مأموریت / خارج از کارگاه", "سایر"};
        TextView cl = UiKit.text(this, "نوع:", 13, UiKit.TEXT, true);
        cl.setPadding(0, UiKit.dp(this, 12), 0, 0);
        layout.addView(cl);
        Spinner spCat = new Spinner(this);
        spCat.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, catNames));
        layout.addView(spCat);

        EditText etReason = new EditText(this);
        etReason.setHint("دلیل اضافه‌کاری (الزامی) — مثلاً بتن‌ریزی فوری سقف");
        etReason.setMinLines(2);
        layout.addView(etReason);

        ScrollView sv = new ScrollView(this);
        DialogHelper.prepareDialogScrollView(sv, this);
        layout.setLayoutParams(DialogHelper.dialogScrollChildParams());
        DialogHelper.attachScrollChild(sv, layout);

        AlertDialog.Builder builder = DialogHelper.builder(this)
                .setTitle("ثبت اضافه‌کاری برای پرسنل")
                .setView(DialogHelper.wrapDialogContent(this, sv))
                .setNegativeButton("انصراف", null);
        DialogHelper.show(this,
                builder.setPositiveButton("ثبت اضافه‌کاری",
                DialogHelper.validated(() -> {
                String iso = ShamsiDateHelper.solarStringToIsoDate(etDate.getText().toString());
                String[] hm = etDuration.getText().toString().split(":");
                int minutes = 0;
                try { minutes = Integer.parseInt(hm[0].trim()) * 60 + (hm.length > 1 && !hm[1].trim().isEmpty() ? Integer.parseInt(hm[1].trim()) : 0); } catch (Exception ignored) {}
                String reason = etReason.getText().toString().trim();
                if (iso == null) { Toast.makeText(this, "تاریخ نامعتبر است.", Toast.LENGTH_SHORT).show(); return false; }
                if (minutes <= 0) { Toast.makeText(this, "مدت اضافه‌کاری نامعتبر است.", Toast.LENGTH_SHORT).show(); return false; }
                if (reason.length() < 3) { Toast.makeText(this, "ذکر دلیل اضافه‌کاری الزامی است.", Toast.LENGTH_SHORT).show(); return false; }
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("user_id", ids.get(Math.max(0, spUser.getSelectedItemPosition())));
                    payload.put("work_date", iso);
                    payload.put("minutes", minutes);
                    payload.put("category", catKeys[Math.max(0, spCat.getSelectedItemPosition())]);
                    payload.put("reason", reason);
                    NetworkHelper.createOvertime("http://203.0.113.10:4000", identityManager, payload, new NetworkHelper.Callback() {
                        @Override public void onSuccess(JSONObject response) {
                            Toast.makeText(MainActivity.this,
                                    response.optString("message", "اضافه‌کاری ثبت شد."), Toast.LENGTH_LONG).show();
                        }
                        @Override public void onError(String errorMessage) {
                            Toast.makeText(MainActivity.this, "ثبت نشد: " + errorMessage, Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (Exception e) {
                    Toast.makeText(this, "خطا: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                return true;
            })));
    }

    /* ========== بهینه‌سازی باتری ========== */

    private boolean promptBatteryOptimizationIfNeeded() {
        if (Build.VERSION.SDK_INT < 23) return false;
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm == null || pm.isIgnoringBatteryOptimizations(getPackageName())) {
                return false;
            }
            SharedPreferences sp = getSharedPreferences("zalvadex_ui", MODE_PRIVATE);
            long last = sp.getLong("battery_prompt_at", 0L);
            if (System.currentTimeMillis() - last < 24L * 60L * 60_000L) {
                return false;
            }
            sp.edit().putLong("battery_prompt_at", System.currentTimeMillis()).apply();
            DialogHelper.show(this, DialogHelper.builder(this)
                    .setTitle("فعال ماندن ثبت حضور در پس‌زمینه")
                    .setMessage("برای اینکه ورود و خروج شما حتی با صفحه خاموش و بدون اینترنت درست ثبت شود، اجازه دهید حاضریار از «بهینه‌سازی باتری» مستثنی شود.")
                    .setPositiveButton("اجازه می‌دهم", (d, w) -> {
                        try {
                            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            i.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(i);
                        } catch (Exception e) {
                            try {
                                startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                            } catch (Exception ignored) {
                            }
                        }
                    })
                    .setNegativeButton("بعداً", null));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /* ========== بیت روزانه ========== */

    /** بیت را نمایش می‌دهد و در صورت وجود، متن خوش‌آمد را به‌روز می‌کند. */
    private void showVerse(String l1, String l2, String poet, String greeting) {
        View box = findViewById(R.id.layoutDailyVerse);
        TextView t1 = findViewById(R.id.tvDailyVerse1);
        TextView t2 = findViewById(R.id.tvDailyVerse2);
        TextView tp = findViewById(R.id.tvDailyVersePoet);
        if (box == null || t1 == null || l1 == null || l1.isEmpty()) return;
        t1.setText(l1);
        if (t2 != null) t2.setText(l2);
        if (tp != null) tp.setText("— " + poet);
        box.setVisibility("HOME".equals(currentSection) ? View.VISIBLE : View.GONE);
        if (greeting != null && !greeting.isEmpty() && tvGreeting != null) {
            tvGreeting.setText(greeting);
        }
    }

    /** بیت ذخیره‌شده را فوراً نشان می‌دهد. */
    private void showCachedVerse() {
        SharedPreferences sp = getSharedPreferences("zalvadex_ui", MODE_PRIVATE);
        showVerse(sp.getString("verse_1", ""), sp.getString("verse_2", ""),
                sp.getString("verse_poet", ""), null);
    }

    /** بیت روزانه را از سرور می‌گیرد، ذخیره و نمایش می‌دهد. */
    private void loadDailyVerse() {
        if (identityManager == null) return;
        NetworkHelper.getDailyVerse("http://203.0.113.10:4000", identityManager, new NetworkHelper.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONObject v = response.optJSONObject("verse");
                if (v == null) return;
                JSONArray lines = v.optJSONArray("lines");
                if (lines == null || lines.length() < 2) return;
                String l1 = lines.optString(0);
                String l2 = lines.optString(1);
                String poet = v.optString("poet", "");
                getSharedPreferences("zalvadex_ui", MODE_PRIVATE).edit()
                        .putString("verse_1", l1)
                        .putString("verse_2", l2)
                        .putString("verse_poet", poet)
                        .apply();
                showVerse(l1, l2, poet, v.optString("greeting", ""));
            }
            @Override public void onError(String errorMessage) { /* بی‌صدا؛ بنر ساکت می‌ماند */ }
        });
    }

    /* ========== بنر ========== */

    /** نمایه و بیت بنر را باز یا بسته می‌کند. */
    private void setHeroExpanded(boolean expanded) {
        View profile = findViewById(R.id.layoutHeroProfile);
        if (profile != null) profile.setVisibility(expanded ? View.VISIBLE : View.GONE);
        View verse = findViewById(R.id.layoutDailyVerse);
        if (verse != null) {
            TextView t1 = findViewById(R.id.tvDailyVerse1);
            boolean hasVerse = t1 != null && t1.getText() != null && t1.getText().length() > 0;
            verse.setVisibility(expanded && hasVerse ? View.VISIBLE : View.GONE);
        }
    }

    /* ========== وضعیت ========== */

    /** حالت بدون اینترنت را روی کارت وضعیت نشان می‌دهد. */
    private void showOfflineStatus() {
        runOnUiThread(() -> {
            applyStatusVisual(R.drawable.tile_sky, R.drawable.ic_wifi_off, "#93C5FD");
            if (tvPresenceStatus != null) tvPresenceStatus.setText("حالت آفلاین");
            if (tvZoneName != null) {
                tvZoneName.setText("اینترنت در دسترس نیست؛ ورود و خروج روی گوشی ذخیره و پس از اتصال ارسال می‌شود.");
            }
        });
    }

    /** در صورت نیاز، دسترسی به موقعیت در پس‌زمینه را درخواست می‌کند. */
    private void promptBackgroundLocationIfNeeded() {
        if (Build.VERSION.SDK_INT < 29) return;
        if (!hasLocationPermissions()) return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        SharedPreferences sp = getSharedPreferences("zalvadex_ui", MODE_PRIVATE);
        long last = sp.getLong("bg_location_prompt_at", 0L);
        if (System.currentTimeMillis() - last < 3L * 24L * 60L * 60_000L) return;
        sp.edit().putLong("bg_location_prompt_at", System.currentTimeMillis()).apply();
        DialogHelper.show(this, DialogHelper.builder(this)
                .setTitle("دسترسی همیشگی به موقعیت")
                .setMessage("برای اینکه بعد از خاموش و روشن شدن گوشی یا به‌روزرسانی برنامه، ثبت ورود و خروج خودکار ادامه پیدا کند، در صفحه بعد گزینه «همیشه مجاز» (Allow all the time) را انتخاب کنید.")
                .setPositiveButton("ادامه", (d, w) -> ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 2002))
                .setNegativeButton("بعداً", null));
    }

    /** Formatter خودکار ماسک تاریخ */
    public static class DateMaskWatcher implements TextWatcher {
        private boolean isUpdating = false;
        private final EditText editText;

        public DateMaskWatcher(EditText et) { this.editText = et; }

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            if (isUpdating) return;
            isUpdating = true;
            String clean = s.toString().replaceAll("[^0-9]", "");
            if (clean.length() > 8) clean = clean.substring(0, 8);

            StringBuilder formatted = new StringBuilder();
            for (int i = 0; i < clean.length(); i++) {
                if (i == 4 || i == 6) formatted.append('/');
                formatted.append(clean.charAt(i));
            }
            editText.setText(formatted.toString());
            editText.setSelection(formatted.length());
            isUpdating = false;
        }
    }

    /** Formatter خودکار ماسک ساعت‌ودقیقه */
    public static class TimeMaskWatcher implements TextWatcher {
        private boolean isUpdating = false;
        private final EditText editText;

        public TimeMaskWatcher(EditText et) { this.editText = et; }

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            if (isUpdating) return;
            isUpdating = true;
            String clean = s.toString().replaceAll("[^0-9]", "");
            if (clean.length() > 4) clean = clean.substring(0, 4);

            StringBuilder formatted = new StringBuilder();
            for (int i = 0; i < clean.length(); i++) {
                if (i == 2) formatted.append(':');
                formatted.append(clean.charAt(i));
            }
            editText.setText(formatted.toString());
            editText.setSelection(formatted.length());
            isUpdating = false;
        }
    }
}
