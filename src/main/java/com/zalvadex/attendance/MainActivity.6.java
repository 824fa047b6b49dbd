package com.zalvadex.attendance;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationListener;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.button.MaterialButton;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements LocationListener {

    private DeviceIdentityManager identityManager;

    private MaterialButton btnBackToDashboard;
    // Navigation Menu Drawer Components
    private ScrollView mainScroll;
    private DrawerLayout drawerLayout;
// Dashboard & In-App Overlay Section Wrapper Views
    private LinearLayout layoutDashboardSection;
    private LinearLayout layoutInAppSection;

    private TextView tvTopBarTitle, tvSectionTitle;
    private LinearLayout layoutSectionItems;

    // State
    private String pendingHomeAddressForMap = "";
    private boolean                pendingHomeChangeRequest = false;
    private String                 currentSection           = "HOME";

    // ╟╟╟ My Requests Dialog ╟╟╟

    private void showMyRequestsDialog() {
        NetworkHelper.getMyRequests("http://203.0.113.10:4000", identityManager, identityManager.getDeviceUuid(),
                new NetworkHelper.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray arr = response.optJSONArray("requests");
                    if (arr == null || arr.length() == 0) {
                        DialogHelper.show(MainActivity.this,
                                DialogHelper.builder(MainActivity.this)
                                .setTitle("درخواست‌های من")
                                .setMessage("تاکنون هیچ درخواست مرخصی یا مأموریتی ثبت نکرده‌اید.")
                                .setPositiveButton("بستن", null));
                        return;
                    }

                    LinearLayout listLayout = new LinearLayout(MainActivity.this);
                    listLayout.setOrientation(LinearLayout.VERTICAL);
                    listLayout.setPadding(30, 20, 30, 20);

                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject r = arr.getJSONObject(i);
                        String type = r.optString("request_type", "");
                        String typeFa;
                        if ("MISSION".equals(type)) {
                            typeFa = "مأموریت";
                        } else if ("LEAVE_HOURLY".equals(type)) {
                            typeFa = "مرخصی ساعتی";
                        } else {
                            typeFa = "مرخصی روزانه";
                        }
                        String status = r.optString("status", "PENDING");
                        String statusFa = "PENDING".equals(status) ? "در حال بررسی"
                                : "APPROVED".equals(status) ? "تایید و مجوز صادر شد"
                                : "رد شد";
                        String date   = r.optString("start_date", "");
                        String reason = UiKit.str(r, "reason");
                        String note   = UiKit.str(r, "manager_note");

                        LinearLayout card = new LinearLayout(MainActivity.this);
                        card.setOrientation(LinearLayout.VERTICAL);
                        card.setPadding(20, 20, 20, 20);
                        card.setBackground(UiKit.rounded(Color.parseColor("#1A2547"), 0, 14, MainActivity.this));
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
                        lp.setMargins(0, 0, 0, 16);
                        card.setLayoutParams(lp);

                        TextView tvTitle = new TextView(MainActivity.this);
                        tvTitle.setText(typeFa + " - " + date);
                        tvTitle.setTextSize(14);
                        tvTitle.setTypeface(null, Typeface.BOLD);
                        tvTitle.setTextColor(Color.parseColor("#F1F5FF"));
                        card.addView(tvTitle);

                        TextView tvStatus = new TextView(MainActivity.this);
                        tvStatus.setText("وضعیت: " + statusFa);
                        tvStatus.setTextColor(Color.parseColor("APPROVED".equals(status) ? "#34D399"
                                : "PENDING".equals(status) ? "#FBBF24" : "#F87171"));
                        tvStatus.setTextSize(13);
                        tvStatus.setTypeface(null, Typeface.BOLD);
                        card.addView(tvStatus);

                        if (!reason.isEmpty()) {
                            TextView tvR = new TextView(MainActivity.this);
                            tvR.setText("علت: " + reason);
                            tvR.setTextColor(Color.parseColor("#A9B4D6"));
                            tvR.setTextSize(12);
                            card.addView(tvR);
                        }
                        if (!note.isEmpty()) {
                            TextView tvN = new TextView(MainActivity.this);
                            tvN.setText("نظر مدیر: " + note);
                            tvN.setTextColor(Color.parseColor("#E2E8F0"));
                            tvN.setTextSize(12);
                            tvN.setTypeface(null, Typeface.BOLD);
                            card.addView(tvN);
                        }
                        listLayout.addView(card);
                    }

                    ScrollView sv = new ScrollView(MainActivity.this);
                    DialogHelper.prepareDialogScrollView(sv, MainActivity.this);
                    listLayout.setLayoutParams(DialogHelper.dialogScrollChildParams());
                    DialogHelper.attachScrollChild(sv, listLayout);
                    DialogHelper.show(MainActivity.this,
                            DialogHelper.builder(MainActivity.this)
                            .setTitle("پیگیری درخواست‌های مرخصی و مأموریت")
                            .setView(DialogHelper.wrapDialogContent(MainActivity.this, sv))
                            .setPositiveButton("بستن", null));
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "خطا در نمایش درخواست‌ها", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String errorMessage) {
                Toast.makeText(MainActivity.this, "خطا: " + errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showHomeLocationDialog() {
        identityManager.getAuthToken();
        String uuid = identityManager.getDeviceUuid();

        Toast.makeText(this, "در حال بارگذاری وضعیت محل سکونت...", Toast.LENGTH_SHORT).show();

        NetworkHelper.getHomeCommuteStatus("http://203.0.113.10:4000", identityManager, uuid, new NetworkHelper.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                boolean includeCommuteTime = response.optBoolean("includeCommuteTime", false);
                boolean isSet              = response.optBoolean("isSet", false);
                String homeAddress         = response.optString("homeAddress", "");
                double homeLat             = response.optDouble("homeLat", 0.0);
                double homeLng             = response.optDouble("homeLng", 0.0);
                JSONObject pendingReq      = response.optJSONObject("pendingRequest");
                JSONArray workshops        = response.optJSONArray("workshopsCommute");

                if (!includeCommuteTime && !isSet && pendingReq == null) {
                    Toast.makeText(MainActivity.this,"محاسبه ایاب‌وذهاب غیرفعال است؛ فقط محل سکونت شما ثبت می‌شود.", Toast.LENGTH_LONG).show();
                    launchHomeMapPicker(false, homeAddress, homeLat, homeLng);
                    return;
                }

                if (!isSet && pendingReq == null) {
                    launchHomeMapPicker(false, homeAddress, homeLat, homeLng);
                    return;
                }

                ScrollView scrollView = new ScrollView(MainActivity.this);
                DialogHelper.prepareDialogScrollView(scrollView, MainActivity.this);
                LinearLayout container = DialogHelper.contentContainer(MainActivity.this);
                DialogHelper.attachScrollChild(scrollView, container);

                TextView tvTitle = new TextView(MainActivity.this);
                tvTitle.setText("محل سکونت و ایاب‌وذهاب کارگاه‌ها");
                tvTitle.setTextSize(16);
                tvTitle.setTextColor(Color.parseColor("#E2E8F0"));
                tvTitle.setTypeface(null, Typeface.BOLD);
                tvTitle.setPadding(0, 0, 0, 20);
                DialogHelper.addFormField(container, tvTitle);

                LinearLayout statusBox = new LinearLayout(MainActivity.this);
                statusBox.setOrientation(LinearLayout.VERTICAL);
                statusBox.setPadding(25, 20, 25, 20);
                statusBox.setBackground(UiKit.rounded(isSet ? Color.parseColor("#122A4A") : Color.parseColor("#3A2A10"), 0, 14, MainActivity.this));

                TextView tvStatus = new TextView(MainActivity.this);
                tvStatus.setTextSize(13);
                if (isSet) {
                    String coordLine = String.format(Locale.US, "مختصات مرجع: %.5f, %.5f", homeLat, homeLng);
                    tvStatus.setText("نشانی ثبت‌شده فعلی:\n" + (homeAddress.isEmpty() ? "—" : homeAddress)
                            + "\n" + coordLine);
                    tvStatus.setTextColor(Color.parseColor("#93C5FD"));
                } else {
                    tvStatus.setText("محل سکونت هنوز تعیین نشده است.");
                    tvStatus.setTextColor(Color.parseColor("#FCD34D"));
                }
                DialogHelper.addFormField(statusBox, tvStatus);
                DialogHelper.addFormField(container, statusBox);

                if (pendingReq != null) {
                    TextView tvPending = new TextView(MainActivity.this);
                    tvPending.setText("درخواست تغییر آدرس در انتظار بررسی مدیر است.");
                    tvPending.setTextColor(Color.parseColor("#FBBF24"));
                    tvPending.setTextSize(12);
                    tvPending.setTypeface(null, Typeface.BOLD);
                    tvPending.setPadding(20, 15, 20, 15);
                    tvPending.setBackground(UiKit.rounded(Color.parseColor("#3A2A10"), 0, 14, MainActivity.this));
                    DialogHelper.addFormField(container, tvPending);
                }

                TextView tvWorkshopsHeader = new TextView(MainActivity.this);
                tvWorkshopsHeader.setText("کارگاه‌های منتسب:");
                tvWorkshopsHeader.setTextSize(13);
                tvWorkshopsHeader.setTypeface(null, Typeface.BOLD);
                tvWorkshopsHeader.setTextColor(Color.parseColor("#CBD5E1"));
                tvWorkshopsHeader.setPadding(0, 25, 0, 10);
                DialogHelper.addFormField(container, tvWorkshopsHeader);

                if (workshops != null && workshops.length() > 0) {
                    for (int i = 0; i < workshops.length(); i++) {
                        JSONObject w = workshops.optJSONObject(i);
                        if (w != null) {
                            String zName = w.optString("zoneName", "کارگاه");
                            double dist  = w.optDouble("distanceKm", 0.0);
                            int dur      = w.optInt("durationMinutes", 0);
                            int rt       = w.optInt("roundTripMinutes", 0);

                            LinearLayout item = new LinearLayout(MainActivity.this);
                            item.setOrientation(LinearLayout.VERTICAL);
                            item.setPadding(20, 15, 20, 15);
                            item.setBackground(UiKit.rounded(Color.parseColor("#1A2547"), 0, 14, MainActivity.this));
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
                            lp.setMargins(0, 0, 0, 10);
                            item.setLayoutParams(lp);

                            TextView tvName = new TextView(MainActivity.this);
                            tvName.setText(" " + zName);
                            tvName.setTextSize(13);
                            tvName.setTextColor(Color.parseColor("#F1F5FF"));
                            tvName.setTypeface(null, Typeface.BOLD);
                            DialogHelper.addFormField(item, tvName);

                            TextView tvMetrics = new TextView(MainActivity.this);
                            if (dur > 0) {
                                tvMetrics.setText("فاصله: " + dist + " کیلومتر | زمان: " + dur + " دقیقه (+" + rt + " دقیقه روزانه)");
                                tvMetrics.setTextColor(Color.parseColor("#34D399"));
                            } else {
                                tvMetrics.setText("محاسبه نشده");
                                tvMetrics.setTextColor(Color.parseColor("#8B97BD"));
                            }
                            tvMetrics.setTextSize(11);
                            DialogHelper.addFormField(item, tvMetrics);

                            DialogHelper.addFormField(container, item);
                        }
                    }
                } else {
                    TextView tvNoZones = new TextView(MainActivity.this);
                    tvNoZones.setText("کارگاهی به شما تخصیص داده نشده است.");
                    tvNoZones.setTextColor(Color.parseColor("#FBBF24"));
                    tvNoZones.setTextSize(12);
                    tvNoZones.setPadding(25, 20, 25, 20);
                    tvNoZones.setBackground(UiKit.rounded(Color.parseColor("#3A2A10"), 0, 14, MainActivity.this));
                    DialogHelper.addFormField(container, tvNoZones);
                }

                try {
                    AlertDialog.Builder homeDlg = DialogHelper.builder(MainActivity.this)
                            .setView(DialogHelper.wrapDialogContent(MainActivity.this, scrollView))
                            .setNegativeButton("بستن", null)
                            .setPositiveButton(isSet ? "درخواست تغییر محل سکونت" : "تعیین محل سکونت روی نقشه",
                                    (d, which) -> launchHomeMapPicker(isSet, homeAddress, homeLat, homeLng));
                    if (pendingReq == null) {
                        homeDlg.setNeutralButton("نمایش نقشه", (d, which) ->
                                launchHomeMapPicker(isSet, homeAddress, homeLat, homeLng));
                    }
                    DialogHelper.show(MainActivity.this, homeDlg);
                } catch (Exception dialogErr) {
                    CrashReporter.logNonFatal(MainActivity.this, "HomeLocationDialog", dialogErr.getMessage(), dialogErr);
                    launchHomeMapPicker(isSet, homeAddress, homeLat, homeLng);
                }
            }

            @Override
            public void onError(String errorMessage) {
                Toast.makeText(MainActivity.this, "خطا: " + errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void launchHomeMapPicker(boolean isChangeRequest, String currentAddress, double currentLat, double currentLng) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        try {
            pendingHomeChangeRequest = isChangeRequest;
            pendingHomeAddressForMap = currentAddress != null ? currentAddress : "";
            boolean hasSavedHome = currentLat != 0.0 || currentLng != 0.0;
            double initLat = hasSavedHome ? currentLat : 38.0800;
            double initLng = hasSavedHome ? currentLng : 46.2900;
            Intent intent = new Intent(this, HomeMapPickerActivity.class);
            intent.putExtra("change_request", isChangeRequest);
            intent.putExtra("init_lat", initLat);
            intent.putExtra("init_lng", initLng);
            startActivity(intent);
        } catch (Exception e) {
            CrashReporter.logNonFatal(this, "HomeMap", "launchHomeMapPicker failed", e);
            Toast.makeText(this,
                    "نقشه باز نشد. گزارش خطا ذخیره و به سرور ارسال می‌شود.",
                    Toast.LENGTH_LONG).show();
        }
    }

    // ╟╟╟ Navigation Menu Drawer & Overlays ╟╟╟

    private void closeDrawer() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(androidx.core.view.GravityCompat.START)) {
            drawerLayout.closeDrawer(androidx.core.view.GravityCompat.START);
        }
    }

    private void showDashboardView() {
        currentSection = "HOME";
        if (layoutDashboardSection != null) {
            layoutDashboardSection.setVisibility(View.VISIBLE);
        }
        if (layoutInAppSection != null) {
            layoutInAppSection.setVisibility(View.GONE);
        }
        if (tvTopBarTitle != null) {
            tvTopBarTitle.setText("حاضریار");
        }
        if (btnBackToDashboard != null) {
            btnBackToDashboard.setVisibility(View.GONE);
        }
        setHeroExpanded(true);
        highlightNav("HOME");
        if (mainScroll != null) {
            mainScroll.smoothScrollTo(0, 0);
        }
        refreshNoticePreview();
    }

    private void prepareSection(String key, String topTitle, String sectionTitle) {
        currentSection = key;
        if (layoutDashboardSection != null) {
            layoutDashboardSection.setVisibility(View.GONE);
        }
        if (layoutInAppSection     != null) {
            layoutInAppSection.setVisibility(View.VISIBLE);
        }
        if (tvTopBarTitle          != null) {
            tvTopBarTitle.setText(topTitle);
        }
        if (tvSectionTitle         != null) {
            tvSectionTitle.setText(sectionTitle);
        }
        if (btnBackToDashboard     != null) {
            btnBackToDashboard.setVisibility(View.VISIBLE);
        }
        setHeroExpanded(false);
        highlightNav(key);

        if (layoutSectionItems != null) {
            layoutSectionItems.removeAllViews();
            TextView loadingTv = UiKit.text(this, "در حال دریافت اطلاعات از سرور...", 13, UiKit.MUTED, false);
            loadingTv.setPadding(12, 24, 12, 24);
            layoutSectionItems.addView(loadingTv);
        }

        if (mainScroll != null) {
            mainScroll.smoothScrollTo(0, 0);
        }
    }

}
