package com.zalvadex.attendance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.button.MaterialButton;
import java.io.File;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements LocationListener {

    private static final int PERMISSION_REQUEST_CODE = 2001;
    private static final int BACKGROUND_LOCATION_REQUEST = 2002;
    private static final int CAMERA_PERMISSION_CODE = 3002;
    private static final int REQUEST_IMAGE_CAPTURE = 3001;

    // ── Drawer Navigation ──────────────────────────────────
    private DrawerLayout  drawerLayout;
    private ImageButton   btnOpenDrawer;
    private TextView      tvTopBarTitle;
    private TextView      tvDrawerUserName;
    private TextView      tvDrawerShamsiDate;
    private LinearLayout  layoutDashboardSection;
    private LinearLayout  layoutStatusContainer;
    private LinearLayout  layoutInAppSection;
    private LinearLayout  layoutSectionItems;
    private TextView      tvSectionTitle;
    private MaterialButton btnBackToDashboard;
    // پیش‌نمایش اعلان‌ها روی داشبورد
    private View     cardAnnouncementPreview;
    private TextView tvAnnPreviewTitle;
    private TextView tvAnnPreviewBody;
    private TextView tvAnnPreviewCategory;
    // خوشامدگویی و تاریخ هدر داشبورد
    private TextView tvGreeting;
    private TextView tvHeroDate;
    private TextView tvDrawerRole;
    private TextView tvBoardBadge;
    private ImageView ivAnnPreviewIcon;
    private View tileAnnPreview;
    // بخش مدیریت
    private View layoutManagerActions;
    private View navManagerSection;

    private TextView      tvPersonnelName;
    private TextView      tvPersonnelCode;
    private TextView      tvIdentityBadge;

    private TextView      tvPresenceStatus;
    private TextView      tvZoneName;
    private TextView      tvLastSync;
    private TextView      tvTrackingStatus;
    private MaterialButton btnTakeSelfie;

    private CardView cardSelfieAlert;
    private TextView tvSelfieAlertTitle;
    private TextView tvSelfieAlertDesc;
    
    private CardView cardFeedbackBanner;
    private TextView tvFeedbackTitle;
    private TextView tvFeedbackMessage;
    private MaterialButton btnFeedbackAcknowledge;
    
    private CardView cardOfflineSync;
    private TextView tvOfflineSyncCount;
    private int lastUnseenFeedbackId = -1;

    private ImageView     ivProfilePhoto;
    private ImageView     ivDrawerPhoto;
    private ImageView     ivStatusIcon;
    private View          tileStatusIcon;
    private ScrollView    mainScroll;
    private TextView      tvTodayCheckIn;
    private TextView      tvTodayDuration;

    private File tempSelfieFile = null;

    private static final int REQ_HOME_MAP     = 4100;
    private static final int REQ_HOME_CONFIRM = 4101;
    private String pendingHomeAddressForMap   = "";
    private boolean pendingHomeChangeRequest;

    private static final int REQ_UPLOAD_CAMERA    = 5101;
    private static final int REQ_UPLOAD_FILE      = 5102;
    private static final int CAMERA_PERMISSION_UPLOAD = 5103;
    private File tempUploadPhoto = null;

    /** مشخصات بارگذاری در انتظار */
    private static final class UploadDraft {
        String category = "MISSION_PROOF";
        String title = "";
        String description = "";
        int requestId = 0;
    }
    private UploadDraft pendingUpload = null;

    private boolean isWaitingForGpsFix = false;
    private boolean pendingBiometricPing = false;

    private DeviceIdentityManager identityManager;
    private OfflinePingManager offlinePingManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    private String currentSection = "HOME";

    /**
     * گیرندهٔ اعلان‌های داشبورد:
     *   - بج تابلو اعلانات = تعداد خوانده‌نشده‌ها
     *   - اگر اعلان تازه رسیده بود → پیش‌نمایش به‌روز می‌شود
     */
    private final BroadcastReceiver notificationsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            updateBoardBadge(intent.getIntExtra("unreadCount", 0));
            if (intent.getIntExtra("newCount", 0) > 0) {
                refreshNoticePreview();
                if ("BOARD".equals(currentSection)) {
                    openNoticeBoardSection();
                }
            }
        }
    };

    /** گیرنده مربوط به دریافت پکت‌های مکانی موفق/ناموفق سرویس پس‌زمینه */
    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            if ("com.zalvadex.attendance.LOCATION_UPDATE".equals(intent.getAction())) {
                double lat = intent.getDoubleExtra("lat", 0.0);
                double lng = intent.getDoubleExtra("lng", 0.0);
                float acc = intent.getFloatExtra("accuracy", 0.0f);
                boolean isMock = intent.getBooleanExtra("isMock", false);
                intent.getBooleanExtra("isPeriodic30Sec", false);
                String responseStr = intent.getStringExtra("response");
                String error = intent.getStringExtra("error");
                int pending = intent.getIntExtra("offlinePendingCount", -1);
                if (pending >= 0) {
                    updateOfflineSyncUI(pending);
                }
                boolean isOfflineSaved = intent.getBooleanExtra("isOfflineSaved", false);
                boolean offlineSyncCompleted = intent.getBooleanExtra("offlineSyncCompleted", false);

                if (isOfflineSaved) {
                    showOfflineStatus();
                    appendLog("سرویس پس‌زمینه موقعیت را به دلیل عدم دسترسی به اینترنت به صورت آفلاین ذخیره کرد.");
                }
                if (offlineSyncCompleted) {
                    appendLog("کلیه موقعیت‌های ذخیره‌شده آفلاین با سرور همگام شدند.");
                    updateOfflineSyncUI(0);
                }

                if (error != null) {
                    appendLog("خطا در ارسال دوره ۳۰ ثانیه:" + error);
                } else if (responseStr != null) {
                    try {
                        JSONObject respJson = new JSONObject(responseStr);
                        if (isMock) {
                            appendLog("هشدار: شبیه‌ساز Fake GPS در موقعیت ارسالی کشف شد!");
                        }
                        updateStatusUI(lat, lng, acc, false, respJson);
                    } catch (Exception e) {
                        appendLog("پاسخ سرور: " + responseStr);
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ── درگاه آپدیت ──
        if (AppUpdateManager.enforceGate(this)) {
            return;
        }

        // ── مرحله ۱: مقداردهی اولیه مدیران ──
        identityManager = new DeviceIdentityManager(this);
        offlinePingManager = new OfflinePingManager(this);

        // ── مرحله ۲: بررسی وضعیت اتصال دستگاه به سرور ──
        if (!identityManager.isDeviceBound()) {
            Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
            startActivity(loginIntent);
            finish();
            return;
        }

        // ── بررسی اعتبار توکن لاگین ──
        if (identityManager.isAuthTokenExpired()) {
            Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
            startActivity(loginIntent);
            finish();
            return;
        }

        // ── مرحله ۳: ورود به محیط برنامه اصلی حضور و غیاب ──
        setContentView(R.layout.activity_main);

        // بازیابی وضعیت دوربین از savedInstanceState
        restoreCameraState(savedInstanceState);

        // اطمینان از چینش RTL و فارسی در عمق رابط کاربری
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        try {
            initViews();
            checkPermissions();
            setupListeners();

            // نمایش فوری هویت از حافظه کش محلی
            displayCachedIdentity();

            // هماهنگ‌سازی هویت با سرور در پس‌زمینه
            performAutoHandshake();
            registerNetworkCallback();
            updateOfflineSyncUI();

            // ── سیستم ردیابی مکان ──
            startTrackingService();
            if (hasLocationPermissions()) {
                checkAndPromptGpsSettings();
                startActiveLocationUpdates();
                performLocationPing(false); // ارسال پینگ فوری اولیه هنگام شروع برنامه
            }

            handleLaunchIntent(getIntent());
            // اولویت نمایش: ۱) معافیت باتری  ۲) مجوز لوکیشن پس‌زمینه
            if (!promptBatteryOptimizationIfNeeded()) {
                promptBackgroundLocationIfNeeded();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "خطا در بارگذاری اولیه: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleLaunchIntent(intent);
    }

    private void initViews() {
        drawerLayout            = findViewById(R.id.drawerLayout);
        btnOpenDrawer           = findViewById(R.id.btnOpenDrawer);
        tvTopBarTitle           = findViewById(R.id.tvTopBarTitle);
        tvDrawerUserName        = findViewById(R.id.tvDrawerUserName);
        tvDrawerShamsiDate      = findViewById(R.id.tvDrawerShamsiDate);
        layoutDashboardSection  = findViewById(R.id.layoutDashboardSection);
        layoutInAppSection      = findViewById(R.id.layoutInAppSection);
        layoutSectionItems      = findViewById(R.id.layoutSectionItems);
        tvSectionTitle          = findViewById(R.id.tvSectionTitle);
        btnBackToDashboard      = findViewById(R.id.btnBackToDashboard);

        tvTodayCheckIn          = findViewById(R.id.tvTodayCheckIn);
        tvTodayDuration         = findViewById(R.id.tvTodayDuration);

        tvPersonnelName         = findViewById(R.id.tvPersonnelName);
        tvPersonnelCode         = findViewById(R.id.tvPersonnelCode);
        tvIdentityBadge         = findViewById(R.id.tvIdentityBadge);

        layoutStatusContainer   = findViewById(R.id.layoutStatusContainer);
        tvPresenceStatus        = findViewById(R.id.tvPresenceStatus);
        tvZoneName              = findViewById(R.id.tvZoneName);
        tvLastSync              = findViewById(R.id.tvLastSync);
        tvTrackingStatus        = findViewById(R.id.tvTrackingStatus);
        btnTakeSelfie           = findViewById(R.id.btnTakeSelfie);

        cardSelfieAlert         = findViewById(R.id.cardSelfieAlert);
        tvSelfieAlertTitle      = findViewById(R.id.tvSelfieAlertTitle);
        tvSelfieAlertDesc       = findViewById(R.id.tvSelfieAlertDesc);

        cardFeedbackBanner      = findViewById(R.id.cardFeedbackBanner);
        tvFeedbackTitle         = findViewById(R.id.tvFeedbackTitle);
        tvFeedbackMessage       = findViewById(R.id.tvFeedbackMessage);
        btnFeedbackAcknowledge  = findViewById(R.id.btnFeedbackAcknowledge);

        cardOfflineSync         = findViewById(R.id.cardOfflineSync);
        tvOfflineSyncCount      = findViewById(R.id.tvOfflineSyncCount);

        ivProfilePhoto          = findViewById(R.id.ivProfilePhoto);
        ivDrawerPhoto           = findViewById(R.id.ivDrawerPhoto);
        ivStatusIcon            = findViewById(R.id.ivStatusIcon);

        tileStatusIcon          = findViewById(R.id.tileStatusIcon);

        tvGreeting               = findViewById(R.id.tvGreeting);
        tvHeroDate               = findViewById(R.id.tvHeroDate);

        tvDrawerRole             = findViewById(R.id.tvDrawerRole);
        tvBoardBadge             = findViewById(R.id.tvBoardBadge);
        cardAnnouncementPreview = findViewById(R.id.cardAnnouncementPreview);
        tvAnnPreviewTitle       = findViewById(R.id.tvAnnPreviewTitle);
        tvAnnPreviewBody        = findViewById(R.id.tvAnnPreviewBody);
        tvAnnPreviewCategory    = findViewById(R.id.tvAnnPreviewCategory);
        ivAnnPreviewIcon        = findViewById(R.id.ivAnnPreviewIcon);
        tileAnnPreview          = findViewById(R.id.tileAnnPreview);

        layoutManagerActions    = findViewById(R.id.layoutManagerActions);
        navManagerSection       = findViewById(R.id.navManagerSection);

        mainScroll              = findViewById(R.id.mainScroll);
        if (tvHeroDate != null) tvHeroDate.setText(ShamsiDateHelper.getTodayPrettyPersian());
        if (tvGreeting != null) tvGreeting.setText(greetingForNow());
        // کانال‌های اعلان
        ZalvadexNotifier.ensureChannels(this);
        applyManagerVisibility();
        // عکس پروفایل را از کش محلی نمایش بده
        loadCachedProfilePhoto();
        showCachedVerse();
        highlightNav("HOME");
    }

    private void displayCachedIdentity() {
        String fullName = identityManager.getFullName();
        if (tvPersonnelName != null) tvPersonnelName.setText(fullName);
        if (tvPersonnelCode != null) tvPersonnelCode.setText("کد پرسنلی: " + identityManager.getPersonnelCode());
        if (tvDrawerUserName != null) tvDrawerUserName.setText(fullName);
        if (tvDrawerShamsiDate != null) tvDrawerShamsiDate.setText(ShamsiDateHelper.getTodayPrettyPersian());
        refreshTodaySummary();
    }

    private void performAutoHandshake() {
        performAutoHandshake(null);
    }

    /**
     * هماهنگ‌سازی هویت با سرور. پارامتر refreshAfter (اختیاری) در پایان
     * در همهٔ مسیرها (موفق، خطا و استثنا) اجرا می‌شود.
     */
    private void performAutoHandshake(final Runnable refreshAfter) {
        String deviceUuid = identityManager.getDeviceUuid();
        String deviceModel = identityManager.getDeviceModel();
        String deviceFingerprint = identityManager.getHardwareFingerprint();
        JSONObject hwInfo = identityManager.getDetailedHardwareInfo();

        NetworkHelper.performHandshake("http://203.0.113.10:4000", deviceUuid, deviceModel, deviceFingerprint, hwInfo,
            new NetworkHelper.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    boolean isBound = response.optBoolean("isBound", false);
                    JSONObject userObj = response.optJSONObject("user");
                    String token = response.optString("token", "");

                    if (isBound && userObj != null) {
                        int userId = userObj.optInt("id", identityManager.getUserId());
                        String uName = userObj.optString("username", identityManager.getUsername());
                        String pCode = userObj.optString("personnel_code", identityManager.getPersonnelCode());
                        String fName = userObj.optString("full_name", identityManager.getFullName());

                        // آپدیت کش محلی؛ با توکن جدید نشست کامل ذخیره می‌شود
                        if (!token.isEmpty()) {
                            identityManager.saveLoginSession(token, userId, uName, fName, pCode);
                        } else {
                            identityManager.saveAssignedIdentity(userId, pCode, fName);
                        }

                        if (tvPersonnelName != null) tvPersonnelName.setText(fName);
                        if (tvPersonnelCode != null) tvPersonnelCode.setText("کد پرسنلی: " + pCode);
                        if (tvDrawerUserName != null) tvDrawerUserName.setText(fName);

                        if (tvIdentityBadge != null) {
                            tvIdentityBadge.setText(identityManager.isDemo() ? "نسخه دمو" : "فعال");
                            tvIdentityBadge.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.badge_success_text));
                            tvIdentityBadge.setBackgroundTintList(ContextCompat.getColorStateList(MainActivity.this, R.color.badge_success_bg));
                        }


                    } else if (!token.isEmpty() && userObj != null) {
                        // دستگاه متصل نیست، اما توکن لاگین موجود است
                        int userId = userObj.optInt("id", identityManager.getUserId());
                        String uName = userObj.optString("username", identityManager.getUsername());
                        String pCode = userObj.optString("personnel_code", identityManager.getPersonnelCode());
                        String fName = userObj.optString("full_name", identityManager.getFullName());
                        identityManager.saveLoginSession(token, userId, uName, fName, pCode);
                    }
                } catch (Exception e) { e.printStackTrace(); }
                finally { if (refreshAfter != null) refreshAfter.run(); }
            }

            @Override
            public void onError(String errorMessage) {
                if (refreshAfter != null) refreshAfter.run();
            }
        });
    }

}
