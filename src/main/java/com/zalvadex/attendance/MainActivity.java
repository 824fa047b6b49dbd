/*
 * Runs the main attendance screen. After an update gate and login checks, it builds the dashboard,
 * starts a background tracking service and sends location pings, and the server's replies drive
 * the presence card and the selfie prompt. Pings that cannot reach the server go to an offline
 * queue, which is flushed after a later successful ping, on reconnect or on resume. The report,
 * overtime, notice-board and file sections share one content area, and currentSection lets late
 * network callbacks for a section the user has left be dropped. Camera and picker results come
 * back through onActivityResult by request code, and temp file paths and the upload draft are kept
 * across process death.
 */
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
import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.Gravity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import java.io.ByteArrayOutputStream;
import java.util.List;
import android.util.Log;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Network;
import android.os.Build;
import org.json.JSONArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import androidx.appcompat.app.AlertDialog;
import android.graphics.Typeface;
import android.view.ViewGroup;
import androidx.core.view.GravityCompat;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.HashSet;
import java.util.TimeZone;
import android.database.Cursor;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import androidx.annotation.Nullable;
import java.io.InputStream;
import androidx.appcompat.widget.SwitchCompat;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.text.InputType;

/**
 * The activity is itself the LocationListener: startActiveLocationUpdates registers it with the
 * GPS and network providers, and onPause removes it, so fixes only arrive while the screen is in
 * the foreground.
 */
public class MainActivity extends AppCompatActivity implements LocationListener {

    private static final int PERMISSION_REQUEST_CODE = 2001;
    /**
     * Request code for the background-location prompt in promptBackgroundLocationIfNeeded. A
     * result with this code matches none of the branches in onRequestPermissionsResult, so nothing
     * runs there when the user answers.
     */
    private static final int BACKGROUND_LOCATION_REQUEST = 2002;
    /**
     * Permission request code for the selfie camera. A grant leads onRequestPermissionsResult to
     * call dispatchTakePictureIntent again, so the capture continues without a second tap.
     */
    private static final int CAMERA_PERMISSION_CODE = 3002;
    /**
     * Activity-result code for the selfie capture. It differs from the upload camera code (5101),
     * which is how onActivityResult tells a selfie from an upload photo.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 3001;

    // ── Drawer Navigation ──────────────────────────────────
    private DrawerLayout  drawerLayout;
    private ImageButton   btnOpenDrawer;
    private TextView      tvTopBarTitle;
    private TextView      tvDrawerUserName;
    private TextView      tvDrawerShamsiDate;
    /**
     * Visible only on HOME. showDashboardView and prepareSection always set this and
     * layoutInAppSection to opposite visibilities.
     */
    private LinearLayout  layoutDashboardSection;
    private LinearLayout  layoutStatusContainer;
    private LinearLayout  layoutInAppSection;
    /**
     * The single container that every in-app section (reports, overtime, board, files) clears and
     * refills, which is why each section's callbacks check currentSection before touching it.
     */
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
    /**
     * Unread count on the board tab; updateBoardBadge hides it at zero and caps the text at 99+.
     */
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
    /**
     * Id of the unseen feedback item shown by checkManagerFeedback, or -1 until one is found. The
     * acknowledge button sends null instead of the id whenever this is not positive.
     */
    private int lastUnseenFeedbackId = -1;

    private ImageView     ivProfilePhoto;
    private ImageView     ivDrawerPhoto;
    private ImageView     ivStatusIcon;
    private View          tileStatusIcon;
    private ScrollView    mainScroll;
    private TextView      tvTodayCheckIn;
    private TextView      tvTodayDuration;

    /**
     * Output file for the selfie camera, or null. It is saved in onSaveInstanceState because the
     * camera app can run long enough for this process to be killed, and it is deleted once decoded
     * or when capture is cancelled.
     */
    private File tempSelfieFile = null;

    private static final int REQ_HOME_MAP     = 4100;
    private static final int REQ_HOME_CONFIRM = 4101;
    /**
     * Address handed to the map picker by launchHomeMapPicker, stored as an empty string when the
     * server gave none.
     */
    private String pendingHomeAddressForMap   = "";
    /**
     * Whether the last map launch was a change to an existing home rather than a first setting, as
     * chosen in showHomeLocationDialog.
     */
    private boolean pendingHomeChangeRequest;

    private static final int REQ_UPLOAD_CAMERA    = 5101;
    private static final int REQ_UPLOAD_FILE      = 5102;
    /**
     * Camera permission request code used by the upload flow; a grant re-enters startUploadCamera.
     */
    private static final int CAMERA_PERMISSION_UPLOAD = 5103;
    /**
     * Camera output file for an upload photo. handleUploadResult deletes it after reading it or
     * when the capture is cancelled.
     */
    private File tempUploadPhoto = null;

    /** مشخصات بارگذاری در انتظار */
    private static final class UploadDraft {
        /**
         * Upload choices are kept here because the dialog is dismissed before the camera or file
         * picker returns. The default category matches the first radio option in showUploadDialog.
         */
        String category = "MISSION_PROOF";
        String title = "";
        String description = "";
        /**
         * Zero means the upload is not linked to a mission; sendAttachment only adds requestId to
         * the payload when it is positive.
         */
        int requestId = 0;
    }
    /**
     * Replaced by each showUploadDialog. handleUploadResult falls back to a fresh default draft
     * when this is null, for example after a restore that found no saved draft.
     */
    private UploadDraft pendingUpload = null;

    /**
     * Set when performLocationPing has no fix younger than two minutes. onLocationChanged then
     * sends only the next fix and clears this flag.
     */
    private boolean isWaitingForGpsFix = false;
    /**
     * Carries the biometric flag of a deferred ping to the fix that onLocationChanged sends later,
     * and is reset after that send.
     */
    private boolean pendingBiometricPing = false;

    private DeviceIdentityManager identityManager;
    private OfflinePingManager offlinePingManager;
    /**
     * Registered in onCreate via registerNetworkCallback and unregistered in onDestroy, so it
     * lives as long as the activity and not only while resumed.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Holds HOME, REPORTS, OVERTIME, BOARD or MY_FILES. Network callbacks compare it with the
     * section they were started for and discard their results if the user has moved on.
     */
    private String currentSection = "HOME";

    /**
     * گیرندهٔ اعلان‌های داشبورد:
     *   - بج تابلو اعلانات = تعداد خوانده‌نشده‌ها
     *   - اگر اعلان تازه رسیده بود → پیش‌نمایش به‌روز می‌شود
     */
    private final BroadcastReceiver notificationsReceiver = new BroadcastReceiver() {
        // Registered in onResume and unregistered in onPause, so badge and preview updates only
        // happen while the activity is in front. While the board section is open, a new
        // notification reloads the whole section.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            // A missing unreadCount extra counts as zero, which hides the badge.
            updateBoardBadge(intent.getIntExtra("unreadCount", 0));
            if (intent.getIntExtra("newCount", 0) > 0) {
                refreshNoticePreview();
                if ("BOARD".equals(currentSection)) {
                    // Reopening the board runs prepareSection, which shows the loading text and
                    // fetches again, and marks the newly arrived announcements as read.
                    openNoticeBoardSection();
                }
            }
        }
    };

    /** گیرنده مربوط به دریافت پکت‌های مکانی موفق/ناموفق سرویس پس‌زمینه */
    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        // Handles the tracking service's per-ping broadcasts: it updates the offline-queue card,
        // notes offline saves and completed syncs, and feeds successful server replies into the
        // same status card that foreground pings use.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            // The action is checked again even though the filter registered in onResume only
            // matches this action.
            if ("com.zalvadex.attendance.LOCATION_UPDATE".equals(intent.getAction())) {
                double lat = intent.getDoubleExtra("lat", 0.0);
                double lng = intent.getDoubleExtra("lng", 0.0);
                float acc = intent.getFloatExtra("accuracy", 0.0f);
                boolean isMock = intent.getBooleanExtra("isMock", false);
                String responseStr = intent.getStringExtra("response");
                String error = intent.getStringExtra("error");
                // -1 marks a broadcast without a queue count; only non-negative counts update the
                // offline card, so zero hides it.
                int pending = intent.getIntExtra("offlinePendingCount", -1);
                if (pending >= 0) {
                    updateOfflineSyncUI(pending);
                }
                boolean isOfflineSaved = intent.getBooleanExtra("isOfflineSaved", false);
                boolean offlineSyncCompleted = intent.getBooleanExtra("offlineSyncCompleted", false);

                // A ping the service stored offline switches the status card to the offline state.
                if (isOfflineSaved) {
                    showOfflineStatus();
                    appendLog("سرویس پس‌زمینه موقعیت را به دلیل عدم دسترسی به اینترنت به صورت آفلاین ذخیره کرد.");
                }
                // A completed sync hides the offline card by passing a count of zero.
                if (offlineSyncCompleted) {
                    appendLog("کلیه موقعیت‌های ذخیره‌شده آفلاین با سرور همگام شدند.");
                    updateOfflineSyncUI(0);
                }

                // An error takes precedence over a response; when neither extra is present,
                // nothing more happens.
                if (error != null) {
                    appendLog("خطا در ارسال دوره ۳۰ ثانیه:" + error);
                } else if (responseStr != null) {
                    // A response that is not valid JSON is only logged, so the status card keeps
                    // its previous state.
                    try {
                        JSONObject respJson = new JSONObject(responseStr);
                        if (isMock) {
                            appendLog("هشدار: شبیه‌ساز Fake GPS در موقعیت ارسالی کشف شد!");
                        }
                        // Background pings are always passed as not biometric-verified, whatever
                        // the service sent.
                        updateStatusUI(lat, lng, acc, false, respJson);
                    } catch (Exception e) {
                        appendLog("پاسخ سرور: " + responseStr);
                    }
                }
            }
        }
    };

    /**
     * Setup order matters. The update gate and both login checks run before any layout is
     * inflated, so a redirect to login never builds this screen. The saved camera state is
     * restored before the views and listeners are created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ── درگاه آپدیت ──
        if (AppUpdateManager.enforceGate(this)) {
            // When the update gate takes over, every later step, including setContentView, is
            // skipped, and the activity shows nothing of its own.
            return;
        }

        // ── مرحله ۱: مقداردهی اولیه مدیران ──
        identityManager = new DeviceIdentityManager(this);
        // Both managers must exist before the binding and token checks below, because those checks
        // read identityManager.
        offlinePingManager = new OfflinePingManager(this);

        // ── مرحله ۲: بررسی وضعیت اتصال دستگاه به سرور ──
        if (!identityManager.isDeviceBound()) {
            // Unbound device: open login and finish this activity so Back cannot return to an
            // uninitialised screen.
            Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
            startActivity(loginIntent);
            finish();
            return;
        }

        // ── بررسی اعتبار توکن لاگین ──
        if (identityManager.isAuthTokenExpired()) {
            // Same route when the stored login token has expired.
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

        // Any exception during setup is caught and shown as a toast instead of crashing. The steps
        // after the failing one are then skipped for this launch.
        try {
            initViews();
            // The permission request is asynchronous. The calls below run with whatever is granted
            // now, and onRequestPermissionsResult restarts tracking after a grant.
            checkPermissions();
            setupListeners();

            // نمایش فوری هویت از حافظه کش محلی
            displayCachedIdentity();

            // هماهنگ‌سازی هویت با سرور در پس‌زمینه
            performAutoHandshake();
            // The network callback flushes the offline queue whenever connectivity returns, not
            // only while the activity is resumed.
            registerNetworkCallback();
            // Shows or hides the offline card from the stored queue before any network call has
            // run.
            updateOfflineSyncUI();

            // ── سیستم ردیابی مکان ──
            startTrackingService();
            // Without fine location, the GPS prompt, active updates and the first ping are all
            // skipped. startTrackingService above has already asked for the permission.
            if (hasLocationPermissions()) {
                checkAndPromptGpsSettings();
                startActiveLocationUpdates();
                // The startup ping is not biometric-verified; onResume sends another ping after
                // the handshake completes.
                performLocationPing(false); // ارسال پینگ فوری اولیه هنگام شروع برنامه
            }

            // Handles a notification deep link that launched the activity; onNewIntent covers
            // links that arrive while it is already running.
            handleLaunchIntent(getIntent());
            // اولویت نمایش: ۱) معافیت باتری  ۲) مجوز لوکیشن پس‌زمینه
            if (!promptBatteryOptimizationIfNeeded()) {
                // Runs only when the battery prompt did not show a dialog, so at most one of the
                // two prompts appears per launch.
                promptBackgroundLocationIfNeeded();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "خطا در بارگذاری اولیه: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent keeps getIntent in step with the latest launch. handleLaunchIntent removes the
        // section extra it acts on, so the same intent is not handled twice.
        super.onNewIntent(intent);
        setIntent(intent);
        handleLaunchIntent(intent);
    }

    /**
     * findViewById returns null for ids missing from the inflated layout, so most later uses of
     * these fields null-check them first.
     */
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
        // Date and greeting come from the local clock, so they appear before any network reply;
        // loadProfileAndPhoto and loadDailyVerse may later replace the greeting.
        if (tvHeroDate != null) tvHeroDate.setText(ShamsiDateHelper.getTodayPrettyPersian());
        if (tvGreeting != null) tvGreeting.setText(greetingForNow());
        // کانال‌های اعلان
        ZalvadexNotifier.ensureChannels(this);
        // Uses the role cached from an earlier session; loadProfileAndPhoto calls this again after
        // saving the role the server returns.
        applyManagerVisibility();
        // عکس پروفایل را از کش محلی نمایش بده
        loadCachedProfilePhoto();
        // Shows the verse stored by the last loadDailyVerse, so the banner is filled before the
        // network answers.
        showCachedVerse();
        // HOME is highlighted even though currentSection already starts as HOME, because tab
        // colours are only set by highlightNav.
        highlightNav("HOME");
    }

    /**
     * Fills the name and personnel code from the local identity cache so they show immediately,
     * then refreshTodaySummary fetches today's first check-in and worked minutes from the server.
     */
    private void displayCachedIdentity() {
        String fullName = identityManager.getFullName();
        if (tvPersonnelName != null) tvPersonnelName.setText(fullName);
        if (tvPersonnelCode != null) tvPersonnelCode.setText("کد پرسنلی: " + identityManager.getPersonnelCode());
        if (tvDrawerUserName != null) tvDrawerUserName.setText(fullName);
        if (tvDrawerShamsiDate != null) tvDrawerShamsiDate.setText(ShamsiDateHelper.getTodayPrettyPersian());
        refreshTodaySummary();
    }

    /**
     * Startup variant with nothing to run afterwards; onResume uses the overload with a follow-up
     * task.
     */
    private void performAutoHandshake() {
        performAutoHandshake(null);
    }

    /**
     * هماهنگ‌سازی هویت با سرور. پارامتر refreshAfter (اختیاری) در پایان
     * در همهٔ مسیرها (موفق، خطا و استثنا) اجرا می‌شود.
     */
    private void performAutoHandshake(final Runnable refreshAfter) {
        // Sends the device UUID, model, hardware fingerprint and detailed hardware info. The reply
        // either refreshes the cached identity and the on-screen name, or only stores a new
        // session when the device is not bound.
        String deviceUuid = identityManager.getDeviceUuid();
        String deviceModel = identityManager.getDeviceModel();
        String deviceFingerprint = identityManager.getHardwareFingerprint();
        JSONObject hwInfo = identityManager.getDetailedHardwareInfo();

        NetworkHelper.performHandshake(NetworkHelper.serverUrl(), deviceUuid, deviceModel, deviceFingerprint, hwInfo,
            new NetworkHelper.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // A missing isBound counts as unbound and a missing token as empty, which
                    // selects which of the two branches below can apply.
                    boolean isBound = response.optBoolean("isBound", false);
                    JSONObject userObj = response.optJSONObject("user");
                    String token = response.optString("token", "");

                    if (isBound && userObj != null) {
                        // Each user field falls back to the cached value when the server omits it,
                        // so a partial reply never blanks the stored identity.
                        int userId = userObj.optInt("id", identityManager.getUserId());
                        String uName = userObj.optString("username", identityManager.getUsername());
                        String pCode = userObj.optString("personnel_code", identityManager.getPersonnelCode());
                        String fName = userObj.optString("full_name", identityManager.getFullName());

                        // آپدیت کش محلی؛ با توکن جدید نشست کامل ذخیره می‌شود
                        if (!token.isEmpty()) {
                            identityManager.saveLoginSession(token, userId, uName, fName, pCode);
                        } else {
                            // Without a new token only the id, code and name are updated, leaving
                            // the stored token and username as they were.
                            identityManager.saveAssignedIdentity(userId, pCode, fName);
                        }

                        if (tvPersonnelName != null) tvPersonnelName.setText(fName);
                        if (tvPersonnelCode != null) tvPersonnelCode.setText("کد پرسنلی: " + pCode);
                        if (tvDrawerUserName != null) tvDrawerUserName.setText(fName);

                        if (tvIdentityBadge != null) {
                            // The badge text depends on demo mode, but both cases use the same
                            // success colours.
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
                        // Not bound but logged in: the session is cached, and the labels on screen
                        // are left unchanged.
                        identityManager.saveLoginSession(token, userId, uName, fName, pCode);
                    }
                } catch (Exception e) { e.printStackTrace(); }
                finally { if (refreshAfter != null) refreshAfter.run(); }
            }

            @Override
            public void onError(String errorMessage) {
                // On failure the cache and labels are left untouched, and the follow-up task still
                // runs so resume work is not blocked by a network error.
                if (refreshAfter != null) refreshAfter.run();
            }
        });
    }


    /**
     * Wires every clickable control. Drawer items close the drawer first, and bindClick skips ids
     * the layout does not contain.
     */
    private void setupListeners() {
        // ---------- Drawer ----------
        if (btnOpenDrawer != null && drawerLayout != null) {
            btnOpenDrawer.setOnClickListener(v -> drawerLayout.openDrawer(Gravity.START));
        }
        if (btnBackToDashboard != null) {
            btnBackToDashboard.setOnClickListener(v -> showDashboardView());
        }

        // کارت‌های داخل داشبورد
        View cardReports = findViewById(R.id.cardQuickReports);
        // Both dashboard cards open in-app sections through the same path as the bottom tabs.
        if (cardReports != null) cardReports.setOnClickListener(v -> openInAppSection("REPORTS"));

        View cardDuration = findViewById(R.id.cardQuickDuration);
        if (cardDuration != null) cardDuration.setOnClickListener(v -> openInAppSection("OVERTIME"));

        // ---------- Drawer items ----------
        View navDashboard = findViewById(R.id.navDashboard);
        if (navDashboard != null) navDashboard.setOnClickListener(v -> { closeDrawer(); showDashboardView(); });

        View navReports = findViewById(R.id.navReports);
        if (navReports != null) navReports.setOnClickListener(v -> { closeDrawer(); openInAppSection("REPORTS"); });

        View navLeave = findViewById(R.id.navLeaveMission);
        if (navLeave != null) navLeave.setOnClickListener(v -> { closeDrawer(); showLeaveMissionOptionsDialog(); });

        View navOt = findViewById(R.id.navOvertimeLate);
        if (navOt != null) navOt.setOnClickListener(v -> { closeDrawer(); openInAppSection("OVERTIME"); });

        View navHome = findViewById(R.id.navHomeLocation);
        if (navHome != null) navHome.setOnClickListener(v -> { closeDrawer(); showHomeLocationDialog(); });

        View navSettings = findViewById(R.id.navSettings);
        if (navSettings != null) navSettings.setOnClickListener(v -> {
            closeDrawer();
            startActivity(new Intent(MainActivity.this, AccountSettingsActivity.class));
        });

        // نسخه داخل منوی کشویی
        TextView tvDrawerVersion = findViewById(R.id.tvDrawerVersion);
        if (tvDrawerVersion != null) {
            // The version text is a fixed literal wrapped in left-to-right marks, so its digits
            // and dots keep their order inside the RTL layout.
            tvDrawerVersion.setText("نسخه \u200e" + "1.4.0" + "\u200e");
        }

        // ---------- Selfie (Biometric) ----------
        if (btnTakeSelfie != null) {
            // Permission handling lives in dispatchTakePictureIntent, so this listener needs no
            // check of its own.
            btnTakeSelfie.setOnClickListener(v -> dispatchTakePictureIntent());
        }

        // سایر کلیک‌ها
        bindClick(R.id.navTabHome, v -> showDashboardView());
        bindClick(R.id.navTabReports, v -> openInAppSection("REPORTS"));
        bindClick(R.id.navTabUpload, v -> showUploadDialog());
        bindClick(R.id.navTabBoard, v -> openNoticeBoardSection());
        bindClick(R.id.navTabMenu, v -> { if (drawerLayout != null) drawerLayout.openDrawer(Gravity.START); });
        bindClick(R.id.actionUpload, v -> showUploadDialog());
        bindClick(R.id.actionBoard, v -> openNoticeBoardSection());
        bindClick(R.id.actionLeave, v -> showLeaveMissionOptionsDialog());
        bindClick(R.id.actionOvertime, v -> openInAppSection("OVERTIME"));
        // The announcement preview opens the full board, which also marks the shown announcements
        // as read.
        bindClick(R.id.cardAnnouncementPreview, v -> openNoticeBoardSection());
        bindClick(R.id.btnManagerAnnounce, v -> showSendAnnouncementDialog());
        bindClick(R.id.btnManagerOvertime, v -> showRegisterOvertimeDialog());
        bindClick(R.id.navNoticeBoard, v -> { closeDrawer(); openNoticeBoardSection(); });
        bindClick(R.id.navUploadFile, v -> { closeDrawer(); showUploadDialog(); });
        bindClick(R.id.navMyFiles, v -> { closeDrawer(); openMyFilesSection(); });
        bindClick(R.id.navSendAnnouncement, v -> { closeDrawer(); showSendAnnouncementDialog(); });
        bindClick(R.id.navTeamOvertime, v -> { closeDrawer(); showRegisterOvertimeDialog(); });
        // Tapping the photo passes forcePhoto, which downloads the photo even when the cached
        // version matches and reports when no photo is on file.
        bindClick(R.id.frameProfilePhoto, v -> loadProfileAndPhoto(true));

        if (btnFeedbackAcknowledge != null) {
            // The banner hides at once, before the server replies. Passing null as the callback
            // means a failed mark-seen call goes unreported, and the banner can reappear on the
            // next resume.
            btnFeedbackAcknowledge.setOnClickListener(v -> {
                if (cardFeedbackBanner != null) cardFeedbackBanner.setVisibility(View.GONE);
                String uuid = identityManager.getDeviceUuid();
                NetworkHelper.markFeedbackSeen(NetworkHelper.serverUrl(), identityManager, uuid,
                        lastUnseenFeedbackId > 0 ? lastUnseenFeedbackId : null, null);
            });
        }
    }

    /**
     * Asks for camera permission if needed, then launches the system camera with front-camera
     * hints and a private output file. The result comes back in onActivityResult as
     * REQUEST_IMAGE_CAPTURE.
     */
    private void dispatchTakePictureIntent() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Returns without launching; the grant branch in onRequestPermissionsResult calls this
            // method again.
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.CAMERA }, CAMERA_PERMISSION_CODE);
            return;
        }
        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Hint for devices/emulators to open the front camera.
            takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", 1); // 1 = front in most legacy camera implementations
            // A second, differently named front-camera hint; camera apps that do not know either
            // extra ignore it.
            takePictureIntent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);

            // Save the photo into a private temp file through FileProvider.
            try {
                // The temp file is created empty, which is how decodeSelfieFromCapture later tells
                // that the camera never wrote to it (length 0).
                tempSelfieFile = File.createTempFile("selfie_", ".jpg", getCacheDir());
                // getUriForFile throws if the .fileprovider authority is not declared for this
                // package; the catch below then launches the camera without an output file.
                Uri photoUri = FileProvider.getUriForFile(this,
                        getPackageName() + ".fileprovider", tempSelfieFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                // The grant flags let the camera app write through the content URI without any
                // storage permission of its own.
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception e) {
                // Without an output file the camera may still return a thumbnail in extras.get("data").
                tempSelfieFile = null;
            }

            // Opening the camera can fail, for example when no app handles the intent; that is
            // reported as a toast by the outer catch.
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        } catch (Exception e) {
            Toast.makeText(this, "خطا در باز کردن دوربین: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Upload results take their own path and return early, so the selfie handling below only
        // sees selfie codes.
        if (requestCode == REQ_UPLOAD_CAMERA || requestCode == REQ_UPLOAD_FILE) { handleUploadResult(requestCode, resultCode, data); return; }

        try {
            // On success the photo is decoded and uploaded; a null result, with neither file nor
            // thumbnail, only shows a retry toast.
            if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
                // Decode from the output file, falling back to the thumbnail in extras.get("data").
                Bitmap imageBitmap = decodeSelfieFromCapture(data);
                if (imageBitmap != null) {
                    uploadSelfieBitmap(imageBitmap);
                } else {
                    Toast.makeText(this, "تصویر سلفی دریافت نشد. دوباره تلاش کنید.",
                            Toast.LENGTH_LONG).show();
                }
            } else if (requestCode == REQUEST_IMAGE_CAPTURE) {
                // Cancelled or failed capture: the unused temp file is deleted so stale paths are
                // not saved or reused.
                cleanupTempSelfieFile();
            }
        } catch (Exception e) {
            // Errors are logged as non-fatal crash reports and shown to the user, and the temp
            // file is still removed.
            CrashReporter.logNonFatal(this, "SelfieCapture", e.getMessage(), e);
            Toast.makeText(this, "خطا در پردازش سلفی: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
            cleanupTempSelfieFile();
        }
    }

    /**
     * Deletes the private temporary file created for camera output after it is no longer needed.
     */
    private void cleanupTempSelfieFile() {
        if (tempSelfieFile != null && tempSelfieFile.exists()) {
            tempSelfieFile.delete();
        }
        // Clearing the field keeps onSaveInstanceState from storing the path of a file that is
        // already gone.
        tempSelfieFile = null;
    }

    /**
     * Decodes the captured selfie from the output file, downscaled to keep upload size bounded.
     * Falls back to the thumbnail Bitmap from extras.get("data") when no usable output file is available.
     *
     * @param data the result Intent returned by the camera
     * @return a decoded Bitmap, or null when no usable image source was found
     */
    private Bitmap decodeSelfieFromCapture(Intent data) {
        // The result prefers the full-size output file and falls back to the camera's thumbnail;
        // null means neither source was usable.
        Bitmap imageBitmap = null;

        // 1) Use the output file written through FileProvider, with inSampleSize downscaling for large photos.
        if (tempSelfieFile != null && tempSelfieFile.exists() && tempSelfieFile.length() > 0) {
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // The bounds-only decode reads the dimensions without allocating pixels, so the
                // sample size can be chosen before the real decode.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(tempSelfieFile.getAbsolutePath(), opts);
                // Worked example: for 4000x3000 the longest edge gives 4000, 2000 and 1000, all
                // above 900, so the sample size reaches 8. The decode is then about 500x375,
                // because power-of-two steps can undershoot the 900 target.
                int sample = 1;
                int maxDim = Math.max(opts.outWidth, opts.outHeight);
                while (maxDim / sample > 900) sample *= 2; // keep the longest edge ~900px for upload
                opts.inJustDecodeBounds = false;
                opts.inSampleSize = sample;
                // Decoding with inSampleSize keeps memory bounded; only this second decode
                // allocates pixels.
                Bitmap decoded = BitmapFactory.decodeFile(tempSelfieFile.getAbsolutePath(), opts);
                // Apply EXIF orientation read from the original file.
                imageBitmap = applyExifRotation(decoded, tempSelfieFile.getAbsolutePath());
            } catch (Exception ignored) {}
        }
        // The temp file is deleted on every call, whether decoding worked or not, so each capture
        // starts from a fresh file.
        cleanupTempSelfieFile();
        // 2) Fallback to the thumbnail Bitmap when no output file is available.
        if (imageBitmap == null && data != null && data.getExtras() != null) {
            // Only some camera apps put a thumbnail in the data extra, and usually only when no
            // output file was given, so the type is checked before casting.
            Object value = data.getExtras().get("data");
            if (value instanceof Bitmap) imageBitmap = (Bitmap) value;
        }
        return imageBitmap;
    }
    /**
     * Encodes the bitmap as a JPEG at quality 80 and then as single-line Base64 (NO_WRAP), uploads
     * it, and maps the server's face-match status onto the button text, the alert card and a
     * retake dialog.
     */
    private void uploadSelfieBitmap(Bitmap bitmap) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
            byte[] imageBytes = byteArrayOutputStream.toByteArray();
            String base64String = Base64.encodeToString(imageBytes, Base64.NO_WRAP);

            String deviceUuid = identityManager.getDeviceUuid();

            // The button is disabled during the upload so repeated taps cannot start parallel
            // uploads; both callbacks enable it again.
            if (btnTakeSelfie != null) {
                btnTakeSelfie.setText("در حال ثبت تصویر در سرور...");
                btnTakeSelfie.setEnabled(false);
            }

            NetworkHelper.uploadSelfie(NetworkHelper.serverUrl(), identityManager, deviceUuid, base64String, new NetworkHelper.Callback() {
                @Override
                public void onSuccess(JSONObject response) {
                    JSONObject faceMatch = response.optJSONObject("faceMatch");
                    // The server may send a nested faceMatch object or flat faceMatchStatus and
                    // faceSimilarity fields; the nested form wins when present.
                    String status = faceMatch != null ? faceMatch.optString("status", "") : response.optString("faceMatchStatus", "");
                    double similarity = faceMatch != null
                            ? faceMatch.optDouble("confidencePercent", 0.0)
                            : response.optDouble("faceSimilarity", 0.0);
                    String msg = response.optString("message", "تصویر سلفی ثبت گردید.");

                    if (btnTakeSelfie != null) {
                        btnTakeSelfie.setEnabled(true);
                        if ("MATCHED".equals(status)) {
                            // Similarity is rounded for display, so 87.6 shows as 88.
                            btnTakeSelfie.setText("تایید هویت هوشمند (" + Math.round(similarity) + "٪)");
                        } else if ("MISMATCH".equals(status)) {
                            btnTakeSelfie.setText("عدم تطابق چهره (تلاش مجدد)");
                        } else if ("SPOOF_DETECTED".equals(status)) {
                            btnTakeSelfie.setText("تصویر نامعتبر (تلاش مجدد)");
                        } else if ("NO_FACE_DETECTED".equals(status)) {
                            btnTakeSelfie.setText("چهره مشخص نیست (تلاش مجدد)");
                        } else {
                            btnTakeSelfie.setText("سلفی چهره (ثبت شد )");
                        }
                    }

                    // MATCHED hides the selfie alert and button. The three failure statuses offer
                    // a retake dialog. Any other status, such as pending review, is only shown as
                    // a toast.
                    if ("MATCHED".equals(status)) {
                        if (cardSelfieAlert != null) cardSelfieAlert.setVisibility(View.GONE);
                        if (btnTakeSelfie != null) btnTakeSelfie.setVisibility(View.GONE);

                        Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
                        appendLog(" " + msg);
                    } else if ("MISMATCH".equals(status) || "SPOOF_DETECTED".equals(status) || "NO_FACE_DETECTED".equals(status)) {
                        appendLog("نتیجه هوش مصنوعی چهره:" + msg); // تطبیق ناموفق: پیشنهاد سلفی مجدد
                        // The retake button calls dispatchTakePictureIntent again, which repeats
                        // the permission check and creates a new temp file.
                        DialogHelper.show(MainActivity.this, DialogHelper.builder(MainActivity.this)
                                .setTitle("هشدار تطبیق چهره هوشمند")
                                .setMessage(msg)
                                .setPositiveButton("گرفتن سلفی مجدد", (d, w) -> dispatchTakePictureIntent())
                                .setNegativeButton("بستن", null));
                    } else {
                        Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
                        appendLog(" " + msg); // برای حالت pending یا سایر پیام‌ها
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    // On a transport error the button returns to a retry label and is enabled; the
                    // alert card keeps its current state.
                    if (btnTakeSelfie != null) {
                        btnTakeSelfie.setText("تلاش مجدد ثبت سلفی");
                        btnTakeSelfie.setEnabled(true);
                    }
                    Toast.makeText(MainActivity.this, "خطا در ارسال تصویر: " + errorMessage, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) { e.printStackTrace(); }
    }

    // ---------- GPS ----------

    private boolean isGpsEnabled() {
        // A missing LocationManager counts as location being off, so callers prompt for settings
        // instead of requesting updates.
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return false;
        // Either provider is enough, so a device with only network location enabled counts as
        // enabled here.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void checkAndPromptGpsSettings() {
        if (!isGpsEnabled()) {
            // The dialog cannot be dismissed by tapping outside; the user picks between opening
            // the system location settings and postponing.
            DialogHelper.show(this, DialogHelper.builder(this)
                    .setTitle("موقعیت مکانی (GPS) غیرفعال است")
                    .setMessage("برای ثبت خودکار تردد و محاسبه فاصله تا کارگاه، لطفاً مکان\u200cیاب (GPS) گوشی را روشن کنید.")
                    .setCancelable(false)
                    .setPositiveButton("روشن کردن GPS", (dialog, which) -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                    .setNegativeButton("بعداً", null));
        }
    }

    /**
     * Walks every provider's last known fix, including passive and disabled ones, and keeps the
     * one LocationQuality.isBetter prefers. It returns null when no provider has a fix or neither
     * location permission is granted.
     */
    private Location getBestAvailableLocation(LocationManager lm) {
        if (lm == null) return null;
        Location bestLocation = null;
        try {
            List<String> providers = lm.getAllProviders();
            for (String provider : providers) {
                // The permission is checked inside the loop; with neither permission every
                // provider is skipped, so the result stays null instead of throwing.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) continue;
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && LocationQuality.isBetter(l, bestLocation)) {
                    bestLocation = l;
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
        return bestLocation;
    }

    private void startActiveLocationUpdates() {
        if (!hasLocationPermissions()) return;
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                // Updates are requested at most every 5000 ms and after at least 2 m of movement,
                // from each provider that is currently enabled.
                if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 2f, this);
                // The network provider is registered too, so a coarse fix can end a wait for GPS
                // sooner.
                if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000L, 2f, this);
            }
        } catch (SecurityException se) { se.printStackTrace(); }
    }

    private void stopActiveLocationUpdates() {
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // removeUpdates drops this listener from every provider in one call, which is why no
            // provider list is needed here.
            if (lm != null) lm.removeUpdates(this);
        } catch (Exception ignored) {}
    }

    /**
     * Sends one ping now if the best last-known fix is under two minutes old. Otherwise it starts
     * active updates so that onLocationChanged sends the next fix, and sends the stale fix
     * meanwhile when one exists.
     */
    private void performLocationPing(boolean isBiometricVerified) {
        // Missing permission triggers a request and nothing is sent; tracking resumes through
        // onRequestPermissionsResult.
        if (!hasLocationPermissions()) { checkPermissions(); return; }

        // بررسی روشن بودن GPS پیش از واکشی موقعیت
        if (!isGpsEnabled()) {
            // With location off, the settings prompt is shown and no ping is sent, not even a
            // stale one.
            checkAndPromptGpsSettings();
            return;
        }

        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location loc = getBestAvailableLocation(lm);
        // 120000 ms is two minutes: a fix taken 90 s ago is sent directly, while one from 3
        // minutes ago starts the wait for a fresh fix.
        boolean isFresh = (loc != null && (System.currentTimeMillis() - loc.getTime()) < 120000);
        if (loc != null && isFresh) {
            isWaitingForGpsFix = false;

            // شناسایی اپلیکیشن‌های جعلی ماهواره
            boolean isMock = DeviceFingerprintHelper.isMockLocation(loc);
            // A mock fix is still sent; the flag travels with the ping so the server can judge it.
            if (isMock) {
                // ثبت هشدار در لاگ در صورت موقعیت ساختگی
                appendLog("هشدار: شبیه\u200cساز موقعیت (Fake GPS) روی این گوشی فعال است!");
            }

            sendCoordinates(loc.getLatitude(), loc.getLongitude(), loc.getAccuracy(), isBiometricVerified, isMock);
        } else {
            // From here onLocationChanged sends the first new fix with the biometric flag saved on
            // the next line.
            isWaitingForGpsFix = true;
            pendingBiometricPing = isBiometricVerified;
            // Re-registering keeps updates flowing even if onPause had removed them earlier.
            startActiveLocationUpdates();
            appendLog("در حال دریافت موقعیت دقیق GPS ماهواره\u200cای، لطفاً چند لحظه صبر کنید...");
            Toast.makeText(this, "در حال برقراری ارتباط با ماهواره\u200cهای GPS...", Toast.LENGTH_SHORT).show();
            // ارسال آخرین مختصات قدیمی‌تر تا رسیدن موقعیت تازه
            if (loc != null) {
                // The stale fix is sent as well, so the server can receive two pings for one call:
                // this old one now and the fresh one later.
                boolean isMock = DeviceFingerprintHelper.isMockLocation(loc);
                sendCoordinates(loc.getLatitude(), loc.getLongitude(), loc.getAccuracy(), isBiometricVerified, isMock);
            }
        }
    }

    /**
     * Tag under which appendLog writes to logcat.
     */
    private static final String TAG = "Zalvadex";
    /**
     * Code used by checkPermissions and matched in onRequestPermissionsResult to restart tracking.
     */
    private static final int REQ_CODE_PERMISSIONS = 2001;

    /**
     * Evaluated once when the class is loaded. sendCoordinates and startTrackingService use this
     * copy, while the other calls read NetworkHelper.serverUrl() each time.
     */
    private static final String SERVER_URL = NetworkHelper.serverUrl();

    @Override
    public void onLocationChanged(Location location) {
        // Fixes arrive from both providers registered in startActiveLocationUpdates; only the
        // first one after a wait is sent, and later ones are ignored here.
        if (location == null) return;

        // Only the first fix received while waiting is sent to the server
        if (isWaitingForGpsFix) {
            isWaitingForGpsFix = false;
            boolean isMock = DeviceFingerprintHelper.isMockLocation(location);
            appendLog(String.format(Locale.getDefault(), "موقعیت جدید GPS دریافت شد: %.5f, %.5f (دقت: %.1fm)", 
                    location.getLatitude(), location.getLongitude(), location.getAccuracy()));
            
            // The biometric flag comes from the performLocationPing call that started the wait,
            // not from this fix.
            sendCoordinates(location.getLatitude(), location.getLongitude(), location.getAccuracy(), pendingBiometricPing, isMock);
            pendingBiometricPing = false; // Reset flag after ping
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        appendLog("سرویس " + provider + " روشن شد.");
        // Re-registering picks up the provider that was just enabled, because
        // startActiveLocationUpdates only registers providers that are enabled at the time.
        startActiveLocationUpdates();
    }
    @Override
    public void onProviderDisabled(String provider) {
        appendLog("سرویس " + provider + " خاموش شد.");
    }
    /**
     * Status changes carry nothing this screen uses, so the override is left empty.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    /**
     * Logs the ping and sends it with the user id, device UUID and fingerprint. Success updates
     * the status card and may flush the offline queue, a rejection shows the server's reason, and
     * a transport error stores the ping offline.
     */
    private void sendCoordinates(double lat, double lng, float accuracy, boolean biometricVerified, boolean isMockLocation) {
        int userId = identityManager.getUserId();
        String deviceUuid = identityManager.getDeviceUuid();
        String deviceFingerprint = identityManager.getHardwareFingerprint();

        // These tags only appear in the logcat line; the server receives the boolean flags
        // themselves.
        String bioStatusText = biometricVerified ? "[با اثر انگشت ]" : "[فاقد اثر انگشت ]";
        String mockText = isMockLocation ? "[ Fake GPS]" : "";
        appendLog(String.format(Locale.getDefault(), "ارسال مختصات: Lat: %.5f, Lng: %.5f %s %s", lat, lng, bioStatusText, mockText));

        NetworkHelper.sendLocationPing(SERVER_URL, userId, deviceUuid, deviceFingerprint, lat, lng, accuracy, biometricVerified, isMockLocation, new NetworkHelper.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The ping's own coordinates and biometric flag are passed on together with the
                // server's verdict.
                updateStatusUI(lat, lng, accuracy, biometricVerified, response);
                
                // Background sync of any pending offline pings after successful network ping
                if (offlinePingManager != null && offlinePingManager.getPendingCount() > 0) {
                    // A successful ping shows the server is reachable, so queued pings are flushed
                    // right away without forcing user toasts.
                    performOfflineSync(false);
                }
            }

            // A rejected ping is not queued offline, because the server did answer; only transport
            // errors in onError reach the offline store.
            @Override
            public void onRejected(int statusCode, JSONObject body) {
                String msg = "";
                if (body != null) {
                    msg = body.optString("message", "");
                }
                
                // Falls back to a generic message when the server sent no body or no message
                // field.
                if (msg.isEmpty()) {
                    msg = "موقعیت ارسالی توسط سرور پذیرفته نشد.";
                }
                
                // Show rejected state
                applyStatusVisual(R.drawable.tile_rose, R.drawable.ic_warning, "#FB7185");
                // The rejection text replaces the zone line, so the user sees the server's reason
                // in the presence card.
                if (tvPresenceStatus != null) tvPresenceStatus.setText("ثبت موقعیت پذیرفته نشد");
                if (tvZoneName != null) tvZoneName.setText(msg);
                
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(String errorMessage) {
                appendLog("خطا در اتصال به سرور:" + errorMessage);
                
                // Server unreachable: keep the ping offline for a later sync
                if (offlinePingManager != null) {
                    // The queued Location carries only latitude, longitude and accuracy; altitude,
                    // speed and the original provider are not kept.
                    Location fallbackLoc = new Location("gps");
                    fallbackLoc.setLatitude(lat);
                    fallbackLoc.setLongitude(lng);
                    fallbackLoc.setAccuracy(accuracy);
                    // The stored timestamp is the moment the send failed, not the time of the
                    // original fix.
                    fallbackLoc.setTime(System.currentTimeMillis());
                    
                    // The biometric and mock flags are kept so the later sync replays the ping as
                    // it was first sent.
                    offlinePingManager.savePing(userId, deviceUuid, deviceFingerprint, fallbackLoc, biometricVerified, isMockLocation);
                    updateOfflineSyncUI();
                    showOfflineStatus();
                    appendLog("اینترنت قطع است. موقعیت به صورت آفلاین در حافظه گوشی ذخیره شد (تعداد:" + offlinePingManager.getPendingCount() + ")");
                    Toast.makeText(MainActivity.this, "اینترنت در دسترس نیست؛ تردد به صورت آفلاین ذخیره شد.", Toast.LENGTH_LONG).show();
                } else {
                    // Without an offline manager the ping is lost and only a toast reports the
                    // failure.
                    Toast.makeText(MainActivity.this, "خطا در اتصال به سرور", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Maps one server reply to the dashboard: the last-sync time, today's summary, the selfie
     * alert and the presence card. A null reply changes nothing.
     */
    private void updateStatusUI(double lat, double lng, float accuracy, boolean biometricVerified, JSONObject response) {
        if (response == null) return;
        // A missing isInside counts as outside.
        boolean isInside = response.optBoolean("isInside", false);
        JSONObject zoneObj = response.optJSONObject("zone");
        // The zone text falls back to the outside-zone label whenever the reply has no zone
        // object.
        String zoneName = (zoneObj != null) ? zoneObj.optString("name", "کارگاه") : "خارج از محدوده کارگاه";
        
        // The time uses the device time zone and is then converted to Persian digits for display.
        String nowTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
        if (tvLastSync != null) {
            tvLastSync.setText("آخرین بررسی موقعیت: " + ShamsiDateHelper.toPersianDigits(nowTime));
        }

        // Refresh today's check-in summary
        refreshTodaySummary();

        // Selfie verification UI mapping from server status
        if (cardSelfieAlert != null) {
            // The selfie alert only appears while inside a zone and when the server requests
            // verification; selfieStatus only picks its wording and colour.
            boolean needsSelfie = response.optBoolean("needsSelfieVerification", false);
            String selfieStatus = response.optString("selfieStatus", "NONE");
            
            if (isInside && needsSelfie) {
                cardSelfieAlert.setVisibility(View.VISIBLE);
                if (btnTakeSelfie != null) btnTakeSelfie.setVisibility(View.VISIBLE);
                
                // FAILED means a previous selfie was rejected, so the title asks for a clearer
                // photo in red; every other status gets the amber first-request wording.
                if ("FAILED".equals(selfieStatus)) {
                    if (tvSelfieAlertTitle != null) {
                        tvSelfieAlertTitle.setText("لطفاً سلفی واضح‌تری ثبت نمایید");
                        tvSelfieAlertTitle.setTextColor(android.graphics.Color.parseColor("#FB7185")); // red
                    }
                    if (tvSelfieAlertDesc != null) {
                        tvSelfieAlertDesc.setText("تصویر قبلی واضح نبود؛ لطفاً در نور مناسب مجدداً سلفی بگیرید.");
                    }
                } else {
                    if (tvSelfieAlertTitle != null) {
                        tvSelfieAlertTitle.setText("ثبت سلفی حضور");
                        tvSelfieAlertTitle.setTextColor(android.graphics.Color.parseColor("#FBBF24")); // amber
                    }
                    if (tvSelfieAlertDesc != null) {
                        tvSelfieAlertDesc.setText("لطفاً جهت تکمیل ثبت حضور، تصویر سلفی خود را ثبت نمایید.");
                    }
                }
            } else {
                // Leaving the zone, or no longer needing verification, hides both the alert and
                // the button.
                cardSelfieAlert.setVisibility(View.GONE);
                if (btnTakeSelfie != null) btnTakeSelfie.setVisibility(View.GONE);
            }
        }

        // Presence status card
        if (layoutStatusContainer != null && tvPresenceStatus != null && tvZoneName != null) {
            // Order of checks: no assigned zones, then inside but not checked in, then inside,
            // then outside. For example, isInside true with checkedIn absent falls to the third
            // case, because checkedIn defaults to true.
            boolean hasNoAssignedZones = response.optBoolean("hasNoAssignedZones", false);
            if (hasNoAssignedZones) {
                applyStatusVisual(R.drawable.tile_amber, R.drawable.ic_warning, "#FBBF24");
                tvPresenceStatus.setText("فاقد کارگاه مجاز (عدم تخصیص)");
                tvZoneName.setText("شما به هیچ کارگاهی منتسب نشده‌اید (با مدیر تماس بگیرید)");
            } else if (isInside && !response.optBoolean("checkedIn", true)) {
                // Inside geofence but backend didn't allow check-in yet: surface why
                applyStatusVisual(R.drawable.tile_amber, R.drawable.ic_location, "#FBBF24");
                // Inside the geofence without a recorded check-in; the line below explains why,
                // preferring the server's own message.
                tvPresenceStatus.setText("در محدوده کارگاه — ورود هنوز ثبت نشده");
                String why = response.optString("accuracyMessage", "");
                // optString turns a JSON null into the text "null", which is treated here as
                // empty.
                if (why.isEmpty() || "null".equals(why)) {
                    String ignoredReason = response.optString("ignoredReason", "");
                    // JUMP gets an unstable-position message, and any other or missing reason gets
                    // a generic verifying message.
                    if ("JUMP".equals(ignoredReason)) {
                        why = "موقعیت گوشی ناپایدار است؛ چند لحظه صبر کنید تا موقعیت دقیق ثبت شود.";
                    } else {
                        why = "در حال تأیید موقعیت شما...";
                    }
                }
                tvZoneName.setText(zoneName + " | " + why);
            } else if (isInside) {
                // The colour, icon and tile set by applyStatusVisual are all replaced on each
                // reply, so no state from an earlier reply survives.
                applyStatusVisual(R.drawable.tile_emerald, R.drawable.ic_check_circle, "#34D399");
                tvPresenceStatus.setText("حاضر در کارگاه");
                tvZoneName.setText("مستقر در: " + zoneName);
            } else {
                applyStatusVisual(R.drawable.tile_rose, R.drawable.ic_location, "#FB7185");
                tvPresenceStatus.setText("خارج از محدوده کارگاه");
                tvZoneName.setText("محدوده کارگاه: در نزدیکی کارگاه نیستید");
            }
        }

        // A server event message is only written to logcat, not shown on screen.
        JSONObject eventObj = response.optJSONObject("event");
        if (eventObj != null) {
            String msg = eventObj.optString("message", "");
            if (!msg.isEmpty()) {
                appendLog(" " + msg);
            }
        }
    }

    /**
     * Starts the background tracking service with the server URL, user id and device UUID as
     * extras, and reflects the outcome in the tracking badge. Without fine location it marks
     * tracking inactive and requests permissions instead.
     */
    private void startTrackingService() {
        // Missing permission: badge inactive, permissions requested, and
        // onRequestPermissionsResult calls this method again after a grant.
        if (!hasLocationPermissions()) {
            if (tvTrackingStatus != null) {
                tvTrackingStatus.setText("غیرفعال");
                tvTrackingStatus.setBackgroundTintList(android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#E11D48")));
            }
            checkPermissions();
            return;
        }

        int userId = identityManager.getUserId();
        String deviceUuid = identityManager.getDeviceUuid();

        Intent serviceIntent = new Intent(this, LocationTrackingService.class);
        serviceIntent.putExtra("serverUrl", SERVER_URL);
        serviceIntent.putExtra("userId", userId);
        serviceIntent.putExtra("deviceUuid", deviceUuid);

        try {
            // From API 26 the service is started as a foreground service, which obliges it to call
            // startForeground shortly after starting.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // Calling this again while the service runs delivers a new start intent to the
                // existing instance instead of creating a second service.
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            if (tvTrackingStatus != null) {
                tvTrackingStatus.setText("فعال");
                tvTrackingStatus.setBackgroundTintList(android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#10B981")));
            }
            appendLog("سرویس ردیابی دائم‌فعال فعال است.");
        } catch (Exception e) {
            // A refused start, for example when the system blocks it, leaves the badge inactive
            // and logs the message.
            if (tvTrackingStatus != null) {
                tvTrackingStatus.setText("غیرفعال");
                tvTrackingStatus.setBackgroundTintList(android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#E11D48")));
            }
            appendLog("خطا در شروع سرویس پس‌زمینه:" + e.getMessage());
        }
    }

    private void stopTrackingService() {
        try {
            android.content.Intent serviceIntent = new android.content.Intent(this, LocationTrackingService.class);
            // Stopping the service does not touch active foreground updates or the offline queue.
            stopService(serviceIntent);
            
            if (tvTrackingStatus != null) {
                tvTrackingStatus.setText("غیرفعال");
                tvTrackingStatus.setBackgroundTintList(android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#E11D48")));
            }
            
            appendLog("سرویس ردیابی متوقف شد.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes only to logcat under TAG; none of these messages is shown to the user.
     */
    private void appendLog(String message) {
        Log.d(TAG, message);
    }

    /**
     * Only fine location counts, so a user who granted coarse location alone is treated as having
     * no location permission throughout this class.
     */
    private boolean hasLocationPermissions() {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Collects the missing fine and coarse location permissions, plus notifications on API 33 and
     * later, and requests them in one prompt; nothing is requested when all are granted.
     */
    private void checkPermissions() {
        List<String> needed = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            needed.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            needed.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                needed.add(android.Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        // No request is made when the list is empty, so onRequestPermissionsResult only runs after
        // a real prompt.
        if (!needed.isEmpty()) {
            ActivityCompat.requestPermissions(this, needed.toArray(new String[0]), REQ_CODE_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Upload camera first: each camera code requests a single permission, so only the first
        // result is examined.
        if (requestCode == CAMERA_PERMISSION_UPLOAD) {
            // An empty grantResults, which happens when the request is interrupted, counts as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startUploadCamera();
            } else {
                android.widget.Toast.makeText(this, "برای گرفتن عکس، دسترسی دوربین لازم است.", android.widget.Toast.LENGTH_SHORT).show();
            }
            return;
        }
        
        // Selfie camera: a grant restarts the whole capture, including creation of the temp file.
        if (requestCode == CAMERA_PERMISSION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                dispatchTakePictureIntent();
            } else {
                android.widget.Toast.makeText(this, "جهت ثبت سلفی چهره، دسترسی به دوربین الزامی است.", android.widget.Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // Location and notification request: tracking restarts if any single permission was
        // granted.
        if (requestCode == REQ_CODE_PERMISSIONS) {
            // Tracking starts if at least one of the requested permissions was granted
            boolean anyGranted = false;
            for (int res : grantResults) {
                if (res == PackageManager.PERMISSION_GRANTED) {
                    anyGranted = true;
                    break;
                }
            }

            // startTrackingService checks fine location again, so a grant of only notifications
            // makes it mark tracking inactive and request location again.
            if (anyGranted) {
                appendLog("مجوزهای لازم تایید شد.");
                
                startTrackingService();
            } else {
                // All denied: the badge shows tracking as inactive and nothing is requested again
                // from here.
                appendLog("برخی مجوزها توسط کاربر تایید نشد.");
                if (tvTrackingStatus != null) {
                    tvTrackingStatus.setText("غیرفعال");
                    tvTrackingStatus.setBackgroundTintList(android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#E11D48")));
                }
            }
        }
    }

    /**
     * Resume checks the update gate again, registers both receivers, and runs the handshake, with
     * the rest of the network work chained behind it through runOnResumeNetworkTasks.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // دروازه اجبار به‌روزرسانی: در صورت نیاز، ادامه کار متوقف می‌شود.
        if (AppUpdateManager.enforceGate(this)) return;
        AppUpdateManager.checkRemote(this);
        try {
            // Both receivers are registered as not exported, so only broadcasts from within this
            // app reach them; onPause unregisters them.
            IntentFilter filter = new IntentFilter("com.zalvadex.attendance.LOCATION_UPDATE");
            ContextCompat.registerReceiver(this, locationReceiver, filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(this, notificationsReceiver,
                    new IntentFilter("com.zalvadex.attendance.NOTIFICATIONS_CHANGED"),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            // A registration failure is only printed, and the handshake below still runs.
            e.printStackTrace();
        }
        // پس از دست‌دهی خودکار با سرور، کارهای شبکه‌ای اجرا می‌شوند
        performAutoHandshake(this::runOnResumeNetworkTasks);
    }

    /**
     * Work that should use the identity just refreshed by the handshake: crash-report upload, the
     * offline flush, a fresh location ping, manager feedback, profile and photo, the daily verse,
     * the notice preview and polling for notifications.
     */
    private void runOnResumeNetworkTasks() {
        // ارسال فوری گزارش‌های خطای ذخیره‌شده
        CrashReporter.scheduleUpload(this, 0L);
        // The card is refreshed from the stored queue before any sync starts.
        updateOfflineSyncUI();
        // The sync is started without user toasts, because it was not started from a user action.
        if (offlinePingManager != null && offlinePingManager.getPendingCount() > 0) {
            performOfflineSync(false);
        }
        // A fresh ping on every resume keeps the presence card current after time in the
        // background.
        if (hasLocationPermissions()) {
            checkAndPromptGpsSettings();
            startActiveLocationUpdates();
            performLocationPing(false);
        }

        // Shows the first unseen leave or mission decision, if any.
        checkManagerFeedback();
        // forcePhoto is false, so the photo downloads only when its version changed or the cached
        // file is missing.
        loadProfileAndPhoto(false);
        loadDailyVerse();
        // Updates both the board badge and the preview card.
        refreshNoticePreview();
        // دریافت و نمایش اعلان‌های جدید
        ZalvadexNotifier.pollAndShow(this, identityManager);
    }

    private void updateOfflineSyncUI() {
        if (offlinePingManager == null) return;
        updateOfflineSyncUI(offlinePingManager.getPendingCount());
    }

    /**
     * Posts to the UI thread because callers include network callbacks and receivers. The card
     * only shows a generic queued message; the count itself is never displayed.
     */
    private void updateOfflineSyncUI(int count) {
        runOnUiThread(() -> {
            // Views may be missing from the layout, in which case nothing is shown.
            if (cardOfflineSync == null || tvOfflineSyncCount == null) return;
            if (count > 0) {
                cardOfflineSync.setVisibility(View.VISIBLE);
                tvOfflineSyncCount.setText("اطلاعات در صف ارسال خودکار قرار دارد.");
            } else {
                cardOfflineSync.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // Receivers are handled in onPause; only the network callback, registered for the
            // activity's whole life, is released here.
            if (cm != null && networkCallback != null) cm.unregisterNetworkCallback(networkCallback);
        } catch (Exception ignored) {}
        // Cleared so a second onDestroy path cannot unregister the same callback twice.
        networkCallback = null;
        super.onDestroy();
    }

    // =========================================================================
    //  حفظ مسیر فایل‌های موقت دوربین و پیش‌نویس آپلود در صورت مرگ پردازش
    // =========================================================================

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Keys must match those read in restoreCameraState. Each upload draft field is stored
        // separately because the draft class is not Parcelable.
        if (tempSelfieFile != null) out.putString("tempSelfie", tempSelfieFile.getAbsolutePath());
        if (tempUploadPhoto != null) out.putString("tempUpload", tempUploadPhoto.getAbsolutePath());
        if (pendingUpload != null) {
            out.putString("up_cat", pendingUpload.category);
            out.putString("up_title", pendingUpload.title);
            out.putString("up_desc", pendingUpload.description);
            out.putInt("up_req", pendingUpload.requestId);
        }
    }

    /**
     * Rebuilds the temp file references and the upload draft after process death, so a camera or
     * picker result that arrives after a restart can still be processed.
     */
    private void restoreCameraState(Bundle in) {
        if (in == null) return;
        String sp = in.getString("tempSelfie");
        if (sp != null) tempSelfieFile = new File(sp);
        String up = in.getString("tempUpload");
        if (up != null) tempUploadPhoto = new File(up);
        // The category key is present only when a draft was saved, so its presence decides whether
        // a draft is rebuilt.
        if (in.containsKey("up_cat")) {
            pendingUpload = new UploadDraft();
            pendingUpload.category = in.getString("up_cat", "MISSION_PROOF");
            pendingUpload.title = in.getString("up_title", "");
            pendingUpload.description = in.getString("up_desc", "");
            pendingUpload.requestId = in.getInt("up_req", 0);
        }
    }

    // چرخاندن بیت‌مپ بر پایه جهت ثبت‌شده در EXIF
    private static Bitmap applyExifRotation(Bitmap bmp, String jpegPath) {
        // A null path, as for images picked from the file picker, skips rotation and returns the
        // bitmap unchanged.
        if (bmp == null || jpegPath == null) return bmp;
        try {
            ExifInterface ei = new ExifInterface(jpegPath);
            // A file without an orientation tag reads as normal, meaning no rotation.
            int o = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int deg = 0;
            if (o == ExifInterface.ORIENTATION_ROTATE_90) deg = 90;
            else if (o == ExifInterface.ORIENTATION_ROTATE_180) deg = 180;
            else if (o == ExifInterface.ORIENTATION_ROTATE_270) deg = 270;
            // Mirrored and transposed orientation values fall through to 0 degrees and are
            // returned unrotated.
            if (deg == 0) return bmp;
            Matrix m = new Matrix();
            m.postRotate(deg);
            // Rotating creates a new bitmap; the original is not recycled here.
            return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        } catch (Exception ignored) {
        }
        // Any EXIF read error returns the unrotated bitmap instead of failing the decode.
        return bmp;
    }

    /**
     * Watches the default network from API 24 on; each time a network becomes available it flushes
     * the offline queue and any stored crash reports.
     */
    private void registerNetworkCallback() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // Below API 24 no callback is registered, so reconnect flushes rely on resume and
            // successful pings.
            if (cm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // onAvailable runs on a ConnectivityManager thread, so the work is posted to
                    // the UI thread, where the toasts and views in performOfflineSync can be used.
                    runOnUiThread(() -> {
                        appendLog("اتصال اینترنت برقرار شد. بررسی صف ترددهای آفلاین...");
                        if (offlinePingManager != null && offlinePingManager.getPendingCount() > 0) {
                            performOfflineSync(false);
                        }
                        // ارسال خودکار گزارش‌های خطای ذخیره‌شده به محض برقراری شبکه
                        if (CrashReporter.getPendingFileCount(MainActivity.this) > 0) {
                            appendLog("ارسال خودکار گزارش‌های خطای ذخیره‌شده...");
                        }
                        // The flush runs whatever the count is; the count check above only decides
                        // whether a log line is written.
                        CrashReporter.flushOnReconnect(MainActivity.this);
                    });
                }
            };
            // The callback also fires right away for a network that is already connected, which
            // can start a flush at creation time.
            cm.registerDefaultNetworkCallback(networkCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends queued pings in batches of up to 50 for the current user. Each success deletes the
     * sent rows and recurses until none remain, then sends a fresh ping. A rejection deletes the
     * batch, and a transport error keeps the rows for a later attempt.
     */
    private void performOfflineSync(boolean userTriggered) {
        if (offlinePingManager == null) return;
        // The static flag means a second call made while a sync is running returns at once; every
        // exit path below resets it.
        if (!OfflinePingManager.SYNC_IN_PROGRESS.compareAndSet(false, true)) {
            return;
        }

        int count = offlinePingManager.getPendingCount();
        // This empty check uses the overall pending count, while the batch and the remaining count
        // below are limited to currentUserId.
        if (count == 0) {
            if (userTriggered) Toast.makeText(this, "هیچ موقعیت آفلاینی در صف ارسال وجود ندارد.", Toast.LENGTH_SHORT).show();
            updateOfflineSyncUI(0);
            OfflinePingManager.SYNC_IN_PROGRESS.set(false);
            return;
        }

        if (userTriggered) Toast.makeText(this, "در حال همگام‌سازی " + count + " موقعیت آفلاین...", Toast.LENGTH_SHORT).show();

        // -1 is passed when no identity manager exists, although the getDeviceUuid calls below
        // would then fail.
        int currentUserId = identityManager != null ? identityManager.getUserId() : -1;
        // Worked example: 120 queued rows for this user go out as 50, 50 and 20 over three round
        // trips, ending with the completion toast and a fresh ping.
        final OfflinePingManager.PingBatch batch = offlinePingManager.getPendingBatch(50, currentUserId);
        // The batch can be empty when only rows for other users remain; the flag is released and
        // the card is left as it is.
        if (batch.rowIds.isEmpty()) {
            OfflinePingManager.SYNC_IN_PROGRESS.set(false);
            return;
        }

        String devUuid = identityManager.getDeviceUuid();
        String devFp = identityManager.getHardwareFingerprint();

        NetworkHelper.syncOfflinePings(NetworkHelper.serverUrl(), identityManager, devUuid, devFp, batch.jsonArray, new NetworkHelper.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (offlinePingManager != null) {
                    // Rows are deleted by their ids only after the server accepts them, so a crash
                    // mid-sync resends them instead of losing them.
                    offlinePingManager.deleteSyncedPings(batch.rowIds);
                }
                // The flag is reset before the recursive call so its compareAndSet can succeed.
                OfflinePingManager.SYNC_IN_PROGRESS.set(false);
                // The remaining count is taken per user, matching the batch selection.
                int remaining = offlinePingManager != null ? offlinePingManager.getPendingCount(currentUserId) : 0;
                updateOfflineSyncUI(remaining);
                if (remaining > 0) {
                    // A non-empty remainder continues with the next batch and skips the completion
                    // message until the queue is empty.
                    performOfflineSync(userTriggered);
                    return;
                }
                appendLog("همگام‌سازی موقعیت‌های آفلاین با سرور با موفقیت انجام شد.");
                Toast.makeText(MainActivity.this, "کلیه ترددهای آفلاین در سرور ثبت گردیدند.", Toast.LENGTH_LONG).show();
                // After a full flush a fresh ping is sent so the status card reflects the present
                // position, not the last queued one.
                performLocationPing(false);
            }

            // A rejected batch is not retried, so stored rows the server refuses cannot block the
            // queue forever.
            @Override
            public void onRejected(int code, JSONObject body) {
                // دستهٔ ردشده از صف حذف می‌شود
                if (offlinePingManager != null) {
                    offlinePingManager.deleteSyncedPings(batch.rowIds);
                }
                OfflinePingManager.SYNC_IN_PROGRESS.set(false);
                // The card is recounted from storage, covering rows for every user.
                updateOfflineSyncUI();
            }

            @Override
            public void onError(String msg) {
                // On a transport error the rows stay queued, and the toast appears only for
                // user-triggered syncs.
                OfflinePingManager.SYNC_IN_PROGRESS.set(false);
                if (userTriggered) Toast.makeText(MainActivity.this, "خطا در همگام‌سازی: " + msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Active location updates and both receivers are released whenever the activity leaves the
     * foreground; onResume registers them again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopActiveLocationUpdates();
        // unregisterReceiver throws if the receiver was never registered, for example when
        // registration failed in onResume, so the exception is ignored.
        try { 
            unregisterReceiver(locationReceiver); 
        } catch (Exception ignored) {
        }
        try {
            unregisterReceiver(notificationsReceiver);
        } catch (Exception ignored) {
        }
    }

    /**
     * Asks the server for leave and mission decisions and shows the first item not yet seen in a
     * banner, green for approved and red for anything else, with the manager's note appended when
     * present.
     */
    private void checkManagerFeedback() {
        String deviceUuid = identityManager.getDeviceUuid();
        NetworkHelper.getFeedback(NetworkHelper.serverUrl(), identityManager, deviceUuid, new NetworkHelper.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // The list is only scanned when the server reports unseen items and sends at
                    // least one entry.
                    int unseenCount = response.optInt("unseenCount", 0);
                    JSONArray feedback = response.optJSONArray("feedback");
                    if (unseenCount > 0 && feedback != null && feedback.length() > 0) {
                        for (int i = 0; i < feedback.length(); i++) {
                            JSONObject item = feedback.getJSONObject(i);
                            // A missing seen_by_user counts as unseen.
                            if (item.optInt("seen_by_user", 0) == 0) {
                                int requestId = item.optInt("id", -1);
                                // Stored for the acknowledge button, which sends this id to mark
                                // the item seen.
                                lastUnseenFeedbackId = requestId;
                                String status = item.optString("status", "");
                                String type = item.optString("request_type", "");
                                // Any request type other than MISSION is labelled as leave.
                                String typeFa = "MISSION".equals(type) ? "مأموریت" : "مرخصی";
                                String note = UiKit.str(item, "manager_note");

                                if (cardFeedbackBanner != null) {
                                    cardFeedbackBanner.setVisibility(View.VISIBLE);
                                    // Every status other than APPROVED, including a pending one,
                                    // is shown with the rejected wording and colour.
                                    if ("APPROVED".equals(status)) {
                                        tvFeedbackTitle.setText("مجوز " + typeFa + " صادر شد");
                                        tvFeedbackTitle.setTextColor(Color.parseColor("#6EE7B7"));
                                        String msg = "درخواست " + typeFa + " شما توسط مدیریت تایید و مجوز تردد ثبت گردید.";
                                        if (note != null && !note.isEmpty()) {
                                            msg += "\nپیام مدیر: " + note;
                                        }
                                        tvFeedbackMessage.setText(msg);
                                        btnFeedbackAcknowledge.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#059669")));
                                    } else {
                                        tvFeedbackTitle.setText("درخواست " + typeFa + " رد شد");
                                        tvFeedbackTitle.setTextColor(Color.parseColor("#FCA5A5"));
                                        String msg = "درخواست " + typeFa + " شما توسط مدیریت تایید نشد.";
                                        if (note != null && !note.isEmpty()) {
                                            msg += "\nپیام مدیر: " + note;
                                        }
                                        tvFeedbackMessage.setText(msg);
                                        btnFeedbackAcknowledge.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#E11D48")));
                                    }
                                }
                                // Only the first unseen item is shown; later ones appear on a
                                // following resume once this one is marked seen.
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Feedback errors are silent and the banner keeps its current state.
            @Override
            public void onError(String msg) {}
        });
    }

    private void showLeaveMissionOptionsDialog() {
        CharSequence[] options = {
            "ثبت مرخصی / مأموریت جدید",
            "مشاهده وضعیت درخواست‌های من"
        };
        DialogHelper.show(this, DialogHelper.builder(this)
            .setTitle("مدیریت مرخصی و مأموریت")
            .setItems(options, (dialog, which) -> {
                // Index 0 opens the new-request form; the other item opens the list of the user's
                // own requests.
                if (which == 0) {
                    showCreateRequestDialog();
                } else {
                    showMyRequestsDialog();
                }
            })
            .setNegativeButton("بستن", null));
    }
    /**
     * Keeps an EditText in the form YYYY/MM/DD: it strips everything but ASCII digits, keeps at
     * most eight, and puts a slash before the fifth and seventh digit. For example, 14030512
     * becomes 1403/05/12, and 140305 becomes 1403/05.
     */
    public static class DateMaskWatcher implements TextWatcher {
        private final EditText editText;
        private boolean isUpdating = false;

        public DateMaskWatcher(EditText et) {
            this.editText = et;
        }

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            // setText below fires afterTextChanged again, and this flag stops that nested call
            // from reformatting recursively.
            if (isUpdating) return;
            isUpdating = true;

            // Only ASCII 0-9 survive, so digits from other scripts typed on some keyboards are
            // dropped.
            String numericOnly = s.toString().replaceAll("[^0-9]", "");
            if (numericOnly.length() > 8) {
                numericOnly = numericOnly.substring(0, 8);
            }

            StringBuilder formatted = new StringBuilder();
            for (int i = 0; i < numericOnly.length(); i++) {
                if (i == 4 || i == 6) {
                    formatted.append('/');
                }
                formatted.append(numericOnly.charAt(i));
            }

            // The whole text is replaced and the cursor is moved to the end, so an edit in the
            // middle of the text sends the cursor to the end.
            editText.setText(formatted.toString());
            editText.setSelection(formatted.length());
            isUpdating = false;
        }
    }

    /**
     * Keeps an EditText in the form HH:MM with at most four digits and a colon before the third.
     * The value is not range-checked: 0830 gives 08:30, while 830 gives 83:0.
     */
    public static class TimeMaskWatcher implements TextWatcher {
        private final EditText editText;
        private boolean isUpdating = false;

        public TimeMaskWatcher(EditText et) {
            this.editText = et;
        }

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            if (isUpdating) return;
            isUpdating = true;

            // Non-digits, including a typed colon, are removed and the colon is re-inserted at its
            // fixed position.
            String numericOnly = s.toString().replaceAll("[^0-9]", "");
            if (numericOnly.length() > 4) {
                numericOnly = numericOnly.substring(0, 4);
            }

            StringBuilder formatted = new StringBuilder();
            for (int i = 0; i < numericOnly.length(); i++) {
                if (i == 2) {
                    formatted.append(':');
                }
                formatted.append(numericOnly.charAt(i));
            }

            // The same recursion guard and cursor rule as DateMaskWatcher apply.
            editText.setText(formatted.toString());
            editText.setSelection(formatted.length());
            isUpdating = false;
        }
    }

    /**
     * Builds the leave/mission form in code: a type choice, start and end dates, a time range, a
     * destination and a reason. onRequestTypeChanged toggles the optional parts. On submit the
     * reason is required, and a JSON payload holding only the fields that suit the chosen type is
     * sent.
     */
    private void showCreateRequestDialog() {
        LinearLayout root = DialogHelper.contentContainer(this);
        
        TextView lblType = new TextView(this);
        lblType.setText("\u0646\u0648\u0639 \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0631\u0627 \u0645\u0634\u062e\u0635 \u0646\u0645\u0627\u06cc\u06cc\u062f:");
        lblType.setTextColor(Color.parseColor("#F1F5FF"));
        lblType.setTextSize(13);
        lblType.setTypeface(null, android.graphics.Typeface.BOLD);
        root.addView(lblType);
        
        // The three options share one group, so exactly one type is selected at any time.
        RadioGroup rgType = new RadioGroup(this);
        RadioButton rb_hourly = new RadioButton(this);
        rb_hourly.setText("\u0645\u0631\u062e\u0635\u06cc \u0633\u0627\u0639\u062a\u06cc");
        rb_hourly.setId(View.generateViewId());
        // Hourly leave is the initial choice, which matches the initial visibility: end date and
        // destination hidden, time range shown.
        rb_hourly.setChecked(true);
        
        RadioButton rb_daily = new RadioButton(this);
        rb_daily.setText("\u0645\u0631\u062e\u0635\u06cc \u0631\u0648\u0632\u0627\u0646\u0647");
        rb_daily.setId(View.generateViewId());
        
        RadioButton rb_mission = new RadioButton(this);
        rb_mission.setText("\u0645\u0623\u0645\u0648\u0631\u06cc\u062a \u06a9\u0627\u0631\u06cc");
        rb_mission.setId(View.generateViewId());
        
        rgType.addView(rb_hourly);
        rgType.addView(rb_daily);
        rgType.addView(rb_mission);
        root.addView(rgType);

        // Today's solar date fills both date fields and also replaces an empty start date on
        // submit.
        String todaySolar = ShamsiDateHelper.getTodaySolarString();

        // Start Date
        TextView lblStartDate = new TextView(this);
        lblStartDate.setText("\u0645\u0648\u0631\u062e\u0647 (\u062a\u0627\u0631\u06cc\u062e \u0634\u0645\u0633\u06cc):");
        lblStartDate.setTextColor(Color.parseColor("#CBD5E1"));
        lblStartDate.setTextSize(12);
        lblStartDate.setPadding(0, 16, 0, 4);
        root.addView(lblStartDate);

        EditText etStartDate = new EditText(this);
        etStartDate.setHint("----/--/--");
        etStartDate.setText(todaySolar);
        // The phone input type brings up a numeric-style keyboard; DateMaskWatcher handles
        // whatever characters arrive.
        etStartDate.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        etStartDate.addTextChangedListener(new DateMaskWatcher(etStartDate));
        root.addView(etStartDate);

        // End Date (Hidden by default)
        LinearLayout layoutEndDate = new LinearLayout(this);
        // The end-date block starts hidden, and only the daily and mission types show it.
        layoutEndDate.setOrientation(LinearLayout.VERTICAL);
        layoutEndDate.setVisibility(View.GONE);
        
        TextView lblEndDate = new TextView(this);
        lblEndDate.setText("\u062a\u0627 \u0645\u0648\u0631\u062e\u0647 (\u062a\u0627\u0631\u06cc\u062e \u0634\u0645\u0633\u06cc \u067e\u0627\u06cc\u0627\u0646):");
        lblEndDate.setTextColor(Color.parseColor("#CBD5E1"));
        lblEndDate.setTextSize(12);
        lblEndDate.setPadding(0, 10, 0, 4);
        layoutEndDate.addView(lblEndDate);

        EditText etEndDate = new EditText(this);
        etEndDate.setHint("----/--/--");
        etEndDate.setText(todaySolar);
        etEndDate.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        etEndDate.addTextChangedListener(new DateMaskWatcher(etEndDate));
        layoutEndDate.addView(etEndDate);
        root.addView(layoutEndDate);

        // Time range panel
        LinearLayout layoutTimeRange = new LinearLayout(this);
        // The time-range block starts visible, because hourly leave is the default type.
        layoutTimeRange.setOrientation(LinearLayout.VERTICAL);
        
        TextView lblTime = new TextView(this);
        lblTime.setText("\u0633\u0627\u0639\u062a (\u0641\u0642\u0637 \u0627\u0639\u062f\u0627\u062f \u0631\u0627 \u0648\u0627\u0631\u062f \u0646\u0645\u0627\u06cc\u06cc\u062f --:--):");
        lblTime.setTextColor(Color.parseColor("#CBD5E1"));
        lblTime.setTextSize(12);
        lblTime.setPadding(0, 10, 0, 4);
        layoutTimeRange.addView(lblTime);

        LinearLayout layoutTimeRangeInputs = new LinearLayout(this);
        layoutTimeRangeInputs.setOrientation(LinearLayout.HORIZONTAL);
        layoutTimeRangeInputs.setGravity(android.view.Gravity.CENTER_VERTICAL);

        TextView lblStartTime = new TextView(this);
        lblStartTime.setText("\u0627\u0632:");
        lblStartTime.setTextSize(12);
        layoutTimeRangeInputs.addView(lblStartTime);

        EditText etStartTime = new EditText(this);
        etStartTime.setHint("--:--");
        etStartTime.setText("08:00");
        etStartTime.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        // Zero width with weight 1 splits the row equally between the start and end time fields.
        etStartTime.setLayoutParams(new LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        etStartTime.addTextChangedListener(new TimeMaskWatcher(etStartTime));
        layoutTimeRangeInputs.addView(etStartTime);

        TextView lblEndTime = new TextView(this);
        lblEndTime.setText(" \u062a\u0627:");
        lblEndTime.setTextSize(12);
        layoutTimeRangeInputs.addView(lblEndTime);

        EditText etEndTime = new EditText(this);
        etEndTime.setHint("--:--");
        etEndTime.setText("12:00");
        etEndTime.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        etEndTime.setLayoutParams(new LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        etEndTime.addTextChangedListener(new TimeMaskWatcher(etEndTime));
        layoutTimeRangeInputs.addView(etEndTime);
        
        layoutTimeRange.addView(layoutTimeRangeInputs);
        root.addView(layoutTimeRange);

        // Destination (hidden by default)
        LinearLayout layoutDest = new LinearLayout(this);
        layoutDest.setOrientation(LinearLayout.VERTICAL);
        // The destination block is shown only for missions.
        layoutDest.setVisibility(View.GONE);

        TextView lblDest = new TextView(this);
        lblDest.setText("\u0645\u0642\u0635\u062f \u0645\u0623\u0645\u0648\u0631\u06cc\u062a:");
        lblDest.setTextColor(Color.parseColor("#CBD5E1"));
        lblDest.setTextSize(12);
        lblDest.setPadding(0, 10, 0, 4);
        layoutDest.addView(lblDest);

        EditText etDest = new EditText(this);
        etDest.setHint("\u0645\u062d\u0644 \u06a9\u0627\u0631\u06af\u0627\u0647\u060c \u0633\u0627\u0632\u0645\u0627\u0646 \u06cc\u0627 \u067e\u0631\u0648\u0698\u0647 \u0645\u0642\u0635\u062f");
        layoutDest.addView(etDest);
        root.addView(layoutDest);

        // Reason
        TextView lblReason = new TextView(this);
        lblReason.setText("\u0639\u0644\u062a \u0648 \u0634\u0631\u062d \u062f\u0631\u062e\u0648\u0627\u0633\u062a (\u0627\u0644\u0632\u0627\u0645\u06cc):");
        lblReason.setTextColor(Color.parseColor("#CBD5E1"));
        lblReason.setTextSize(12);
        lblReason.setPadding(0, 10, 0, 4);
        root.addView(lblReason);

        EditText etReason = new EditText(this);
        etReason.setHint("\u0639\u0644\u062a \u0645\u0631\u062e\u0635\u06cc \u06cc\u0627 \u0645\u0648\u0636\u0648\u0639 \u0645\u0623\u0645\u0648\u0631\u06cc\u062a \u0631\u0627 \u0628\u0646\u0648\u06cc\u0633\u06cc\u062f...");
        root.addView(etReason);

        // The listener forwards the views to a static helper, so the visibility rules live in one
        // place.
        rgType.setOnCheckedChangeListener((group, checkedId) -> {
            onRequestTypeChanged(
                rb_daily,
                lblStartDate,
                layoutEndDate,
                layoutTimeRange,
                layoutDest,
                rb_hourly,
                rb_mission,
                group,
                checkedId);
        });

        // The form is wrapped in a scroll view so all fields can be reached on short screens or
        // with the keyboard open.
        ScrollView scrollView = new ScrollView(this);
        DialogHelper.prepareDialogScrollView(scrollView, this);
        root.setLayoutParams(DialogHelper.dialogScrollChildParams());
        DialogHelper.attachScrollChild(scrollView, root);

        AlertDialog.Builder builder = DialogHelper.builder(this)
                .setTitle("\u062b\u0628\u062a \u0645\u0631\u062e\u0635\u06cc / \u0645\u0623\u0645\u0648\u0631\u06cc\u062a")
                .setView(DialogHelper.wrapDialogContent(this, scrollView));
        // The positive button's lambda returns false for a missing reason and true otherwise; what
        // each value does to the dialog is decided by DialogHelper.validated.
        DialogHelper.show(this, builder
                .setPositiveButton("\u0627\u0631\u0633\u0627\u0644 \u0628\u0647 \u0645\u062f\u06cc\u0631", DialogHelper.validated(() -> {
                    String startDateStr = etStartDate.getText().toString().trim();
                    String endDateStr = etEndDate.getText().toString().trim();
                    String reason = etReason.getText().toString().trim();
                    String startTimeStr = etStartTime.getText().toString().trim();
                    String endTimeStr = etEndTime.getText().toString().trim();
                    String destStr = etDest.getText().toString().trim();

                    // The reason is the only required field; dates and times are checked only by
                    // their input masks.
                    if (reason.isEmpty()) {
                        Toast.makeText(this, "\u0644\u0637\u0641\u0627\u064b \u0639\u0644\u062a \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0631\u0627 \u0648\u0627\u0631\u062f \u0646\u0645\u0627\u06cc\u06cc\u062f.", Toast.LENGTH_SHORT).show();
                        return false;
                    }

                    String type;
                    // The type is read from the buttons themselves; with none checked it falls to
                    // hourly leave.
                    if (rb_daily.isChecked()) {
                        type = "LEAVE_DAILY";
                    } else if (rb_mission.isChecked()) {
                        type = "MISSION";
                    } else {
                        type = "LEAVE_HOURLY";
                    }

                    try {
                        JSONObject payload = new JSONObject();
                        payload.put("request_type", type);
                        // An emptied start date is replaced by today's date, so start_date is
                        // always present in the payload.
                        payload.put("start_date", startDateStr.isEmpty() ? todaySolar : startDateStr);
                        payload.put("reason", reason);

                        // Each type sends only its own optional fields, and empty ones are left
                        // out: daily leave sends an end date, hourly leave sends times, and a
                        // mission sends destination, end date and times.
                        if ("LEAVE_DAILY".equals(type)) {
                            if (!endDateStr.isEmpty()) payload.put("end_date", endDateStr);
                        } else if ("LEAVE_HOURLY".equals(type)) {
                            if (!startTimeStr.isEmpty()) payload.put("start_time", startTimeStr);
                            if (!endTimeStr.isEmpty()) payload.put("end_time", endTimeStr);
                        } else if ("MISSION".equals(type)) {
                            if (!destStr.isEmpty()) payload.put("destination", destStr);
                            if (!endDateStr.isEmpty()) payload.put("end_date", endDateStr);
                            if (!startTimeStr.isEmpty()) payload.put("start_time", startTimeStr);
                            if (!endTimeStr.isEmpty()) payload.put("end_time", endTimeStr);
                        }

                        // The result arrives later and is reported only as a toast; the form has
                        // already been accepted by then.
                        NetworkHelper.createRequest(NetworkHelper.serverUrl(), identityManager, identityManager.getDeviceUuid(), payload, new NetworkHelper.Callback() {
                            @Override public void onSuccess(JSONObject response) {
                                Toast.makeText(MainActivity.this, "\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u062b\u0628\u062a \u0634\u062f \u0648 \u0628\u0631\u0627\u06cc \u0645\u062f\u06cc\u0631\u06cc\u062a \u0627\u0631\u0633\u0627\u0644 \u06af\u0631\u062f\u06cc\u062f.", Toast.LENGTH_LONG).show();
                            }
                            @Override public void onError(String error) {
                                Toast.makeText(MainActivity.this, "\u062e\u0637\u0627: " + error, Toast.LENGTH_LONG).show();
                            }
                        });
                        // Returns true as soon as the request is sent, before the server answers.
                        return true;
                    } catch (Exception ex) {
                        Toast.makeText(this, "\u062e\u0637\u0627 \u062f\u0631 \u062b\u0628\u062a: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                        // A JSON build error is also reported and returns true, so the form is
                        // accepted without a request being sent.
                        return true;
                    }
                }))
                .setNegativeButton("\u0627\u0646\u0635\u0631\u0627\u0641", null));
    }

    // Shows the fields that fit the chosen request type and relabels the start date.
    private static void onRequestTypeChanged(
            RadioButton rbDaily,
            TextView tvStartDateLabel,
            LinearLayout layoutEndDate,
            LinearLayout layoutTimeRange,
            LinearLayout layoutDest,
            RadioButton rbHourly,
            RadioButton rbMission,
            RadioGroup rgType,
            int checkedId) {
        // Daily leave shows the end date only. Hourly leave shows times only. A mission shows end
        // date, times and destination. An id matching none of the three changes nothing.
        if (checkedId == rbDaily.getId()) {
            tvStartDateLabel.setText("\u0627\u0632 \u0645\u0648\u0631\u062e\u0647 (\u062a\u0627\u0631\u06cc\u062e \u0634\u0645\u0633\u06cc):");
            layoutEndDate.setVisibility(View.VISIBLE);
            layoutTimeRange.setVisibility(View.GONE);
            layoutDest.setVisibility(View.GONE);
        } else if (checkedId == rbHourly.getId()) {
            tvStartDateLabel.setText("\u0645\u0648\u0631\u062e\u0647 (\u062a\u0627\u0631\u06cc\u062e \u0634\u0645\u0633\u06cc):");
            layoutEndDate.setVisibility(View.GONE);
            layoutTimeRange.setVisibility(View.VISIBLE);
            layoutDest.setVisibility(View.GONE);
        } else if (checkedId == rbMission.getId()) {
            // Missions reuse the from-date label of daily leave because they can also span several
            // days.
            tvStartDateLabel.setText("\u0627\u0632 \u0645\u0648\u0631\u062e\u0647 (\u062a\u0627\u0631\u06cc\u062e \u0634\u0645\u0633\u06cc):");
            layoutEndDate.setVisibility(View.VISIBLE);
            layoutTimeRange.setVisibility(View.VISIBLE);
            layoutDest.setVisibility(View.VISIBLE);
        }
    }

    // ═══ My Requests Dialog ═══

    private void showMyRequestsDialog() {
        // Fetches the user's requests and shows them as cards with type, start date, coloured
        // status, reason and manager note. An empty list gets a plain message dialog instead.
        NetworkHelper.getMyRequests(NetworkHelper.serverUrl(), identityManager, identityManager.getDeviceUuid(),
                new NetworkHelper.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray arr = response.optJSONArray("requests");
                    // A missing or empty list shows a message dialog instead of an empty scroll
                    // view.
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

                    // Cards are shown in the order the server sends them.
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject r = arr.getJSONObject(i);
                        String type = r.optString("request_type", "");
                        String typeFa;
                        // Any type that is neither MISSION nor LEAVE_HOURLY is labelled as daily
                        // leave.
                        if ("MISSION".equals(type)) {
                            typeFa = "مأموریت";
                        } else if ("LEAVE_HOURLY".equals(type)) {
                            typeFa = "مرخصی ساعتی";
                        } else {
                            typeFa = "مرخصی روزانه";
                        }
                        String status = r.optString("status", "PENDING");
                        // A missing status counts as pending; any value other than PENDING or
                        // APPROVED is shown as rejected.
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
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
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
                        // The colour follows the same three-way mapping as the status text above.
                        tvStatus.setTextColor(Color.parseColor("APPROVED".equals(status) ? "#34D399"
                                : "PENDING".equals(status) ? "#FBBF24" : "#F87171"));
                        tvStatus.setTextSize(13);
                        tvStatus.setTypeface(null, Typeface.BOLD);
                        card.addView(tvStatus);

                        // Empty reasons and notes are left out instead of being shown with empty
                        // labels.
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
                    // A JSON error while building the list shows a single toast and no dialog.
                    Toast.makeText(MainActivity.this, "خطا در نمایش درخواست‌ها", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String errorMessage) {
                Toast.makeText(MainActivity.this, "خطا: " + errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fetches the home and commute state. With no home set and no pending request it opens the map
     * picker directly; otherwise it shows a summary of the current address, any pending change and
     * per-workshop commute figures, with buttons that open the map picker.
     */
    private void showHomeLocationDialog() {
        String uuid = identityManager.getDeviceUuid();

        Toast.makeText(this, "در حال بارگذاری وضعیت محل سکونت...", Toast.LENGTH_SHORT).show();

        // The toast gives feedback while waiting, because nothing else on screen changes until the
        // reply.
        NetworkHelper.getHomeCommuteStatus(NetworkHelper.serverUrl(), identityManager, uuid, new NetworkHelper.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Missing fields default to commute off, no home set and zero coordinates.
                boolean includeCommuteTime = response.optBoolean("includeCommuteTime", false);
                boolean isSet              = response.optBoolean("isSet", false);
                String homeAddress         = response.optString("homeAddress", "");
                double homeLat             = response.optDouble("homeLat", 0.0);
                double homeLng             = response.optDouble("homeLng", 0.0);
                JSONObject pendingReq      = response.optJSONObject("pendingRequest");
                JSONArray workshops        = response.optJSONArray("workshopsCommute");

                // Commute disabled and nothing set or pending: a toast explains that only the
                // address is recorded, then the map opens.
                if (!includeCommuteTime && !isSet && pendingReq == null) {
                    Toast.makeText(MainActivity.this,"محاسبه ایاب‌وذهاب غیرفعال است؛ فقط محل سکونت شما ثبت می‌شود.", Toast.LENGTH_LONG).show();
                    launchHomeMapPicker(false, homeAddress, homeLat, homeLng);
                    return;
                }

                // Commute enabled but nothing set or pending: the map opens without that notice.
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
                // The status box colour depends only on whether a home is set.
                statusBox.setBackground(UiKit.rounded(isSet ? Color.parseColor("#122A4A") : Color.parseColor("#3A2A10"), 0, 14, MainActivity.this));

                TextView tvStatus = new TextView(MainActivity.this);
                tvStatus.setTextSize(13);
                if (isSet) {
                    // Locale.US keeps the coordinates in ASCII digits with a dot decimal separator
                    // whatever the device locale is.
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

                // A pending request is shown as a separate notice between the status box and the
                // workshop list.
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

                // With no workshops in the reply, an amber notice replaces the list.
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
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            lp.setMargins(0, 0, 0, 10);
                            item.setLayoutParams(lp);

                            TextView tvName = new TextView(MainActivity.this);
                            tvName.setText(" " + zName);
                            tvName.setTextSize(13);
                            tvName.setTextColor(Color.parseColor("#F1F5FF"));
                            tvName.setTypeface(null, Typeface.BOLD);
                            DialogHelper.addFormField(item, tvName);

                            TextView tvMetrics = new TextView(MainActivity.this);
                            // Figures are shown only when a positive duration was computed.
                            // Distance is printed as the raw double, for example 12.3, and rt as
                            // the daily round-trip minutes.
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
                    // The positive button opens the map as a change request when a home is set,
                    // and as a first setting otherwise.
                    AlertDialog.Builder homeDlg = DialogHelper.builder(MainActivity.this)
                            .setView(DialogHelper.wrapDialogContent(MainActivity.this, scrollView))
                            .setNegativeButton("بستن", null)
                            .setPositiveButton(isSet ? "درخواست تغییر محل سکونت" : "تعیین محل سکونت روی نقشه",
                                    (d, which) -> launchHomeMapPicker(isSet, homeAddress, homeLat, homeLng));
                    // The extra map button is offered only when no change is pending; it calls the
                    // launcher with the same arguments as the positive button.
                    if (pendingReq == null) {
                        homeDlg.setNeutralButton("نمایش نقشه", (d, which) ->
                                launchHomeMapPicker(isSet, homeAddress, homeLat, homeLng));
                    }
                    DialogHelper.show(MainActivity.this, homeDlg);
                } catch (Exception dialogErr) {
                    // If building or showing the dialog throws, the error is logged and the map
                    // opens directly, so the user can still act.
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

    /**
     * Opens HomeMapPickerActivity centred on the saved home, or on fixed fallback coordinates when
     * none is saved, after storing the request kind and address in fields.
     */
    private void launchHomeMapPicker(boolean isChangeRequest, String currentAddress, double currentLat, double currentLng) {
        // Network callbacks can arrive after the activity is closing, and starting an activity
        // then is skipped.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        try {
            pendingHomeChangeRequest = isChangeRequest;
            pendingHomeAddressForMap = currentAddress != null ? currentAddress : "";
            // Only exactly 0,0 counts as unset, which is the optDouble default in
            // showHomeLocationDialog.
            boolean hasSavedHome = currentLat != 0.0 || currentLng != 0.0;
            // These fallback coordinates are used only as the initial map centre.
            double initLat = hasSavedHome ? currentLat : 38.0800;
            double initLng = hasSavedHome ? currentLng : 46.2900;
            Intent intent = new Intent(this, HomeMapPickerActivity.class);
            intent.putExtra("change_request", isChangeRequest);
            intent.putExtra("init_lat", initLat);
            intent.putExtra("init_lng", initLng);
            // Started without a result code, so any result from the picker is not delivered to
            // onActivityResult.
            startActivity(intent);
        } catch (Exception e) {
            CrashReporter.logNonFatal(this, "HomeMap", "launchHomeMapPicker failed", e);
            Toast.makeText(this,
                    "نقشه باز نشد. گزارش خطا ذخیره و به سرور ارسال می‌شود.",
                    Toast.LENGTH_LONG).show();
        }
    }

    // ═══ Navigation Menu Drawer & Overlays ═══

    private void closeDrawer() {
        // Closes only when open, so nav handlers can call this unconditionally.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(androidx.core.view.GravityCompat.START)) {
            drawerLayout.closeDrawer(androidx.core.view.GravityCompat.START);
        }
    }

    /**
     * Returns to HOME: the dashboard is shown, the section area hidden, the hero expanded, the
     * scroll reset and the notice preview refreshed. The section's old views stay in
     * layoutSectionItems, hidden, until the next prepareSection clears them.
     */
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
        // Expanding also restores the verse, but only if it has text.
        setHeroExpanded(true);
        highlightNav("HOME");
        if (mainScroll != null) {
            mainScroll.smoothScrollTo(0, 0);
        }
        // The preview is fetched again each time so it reflects reads made inside the board
        // section.
        refreshNoticePreview();
    }

    /**
     * Switches to a named section, shows its titles and a loading row, and collapses the hero. The
     * caller then starts the fetch that replaces the loading row.
     */
    private void prepareSection(String key, String topTitle, String sectionTitle) {
        // currentSection is set first, so callbacks still pending for the previous section see a
        // mismatch and drop their results.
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
        // The hero profile and verse are hidden to give the section more room.
        setHeroExpanded(false);
        highlightNav(key);

        // Old content is removed and replaced with a loading line, which each section's callback
        // clears before drawing its results.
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

    // ═══ Helpers ═══

    /** کارکرد امروز: اولین زمان ورود + مجموع دقایق */
    private void refreshTodaySummary() {
        // Fetches today's attendance and shows the first check-in time and total worked minutes.
        // An empty reply or an error leaves the previous values on screen.
        if (identityManager == null) return;
        String currentDeviceUuid = identityManager.getDeviceUuid();
        
        // Called both on startup and after every status update, so each ping also triggers this
        // request.
        NetworkHelper.getTodayAttendance(NetworkHelper.serverUrl(), identityManager, currentDeviceUuid, new NetworkHelper.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONArray recordsArr = response.optJSONArray("records");
                // Only the first record is read; no reply, or an empty list, keeps what is already
                // shown.
                if (recordsArr == null || recordsArr.length() <= 0) return;
                
                JSONObject todayRecord = recordsArr.optJSONObject(0);
                if (todayRecord == null) return;
                
                // The first check-in of the day is preferred; the plain check-in time is used when
                // it is missing.
                String firstInIso = UiKit.str(todayRecord, "firstCheckInTime");
                if (firstInIso.isEmpty()) firstInIso = UiKit.str(todayRecord, "checkInTime");
                
                int todayTotalMinutes = 0;
                // Minutes come from todayWorkedMinutes if present, else totalDurationMinutes, else
                // durationMinutes, else 0. For example, a record holding only durationMinutes 300
                // shows five hours.
                if (todayRecord.has("todayWorkedMinutes")) {
                    todayTotalMinutes = todayRecord.optInt("todayWorkedMinutes", 0);
                } else {
                    todayTotalMinutes = todayRecord.optInt("totalDurationMinutes", todayRecord.optInt("durationMinutes", 0));
                }
                
                if (tvTodayCheckIn != null) {
                    // An empty value or the text "null" shows a placeholder instead of a time.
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
        // Zero or negative totals give the zero-minutes text.
        if (totalMinutes <= 0) return "۰ دقیقه";
        // 120 gives hours only, 45 gives minutes only, and both parts appear only when both are
        // non-zero.
        int hrs = totalMinutes / 60;
        int mins = totalMinutes % 60;
        String formatted;
        if (hrs > 0 && mins > 0) formatted = hrs + " ساعت و " + mins + " دقیقه";
        else if (hrs > 0) formatted = hrs + " ساعت";
        else formatted = mins + " دقیقه";
        // Digits are converted to Persian after the text is assembled, so the numbers display in
        // the same script as the words.
        return ShamsiDateHelper.toPersianDigits(formatted);
    }

    // ═══ Dashboard-in-app panel controls ═══

    /**
     * «گزارش تردد» = فهرست ورود/خروج و مدت هر بازه (حداکثر ۴۰ مورد).
     * «اضافه‌کاری» = خلاصهٔ کارکرد خالص، ایاب‌وذهاب و کل ساعات، به همراه اضافه‌کاری‌های ثبت‌شده.
     */
    private void openInAppSection(String mode) {
        // Any mode other than OVERTIME opens the reports view. Both views share the history fetch
        // and only render it differently.
        boolean isOvertime = "OVERTIME".equals(mode);
        prepareSection(isOvertime ? "OVERTIME" : "REPORTS",
                isOvertime ? "کارکرد و اضافه‌کاری" : "گزارش تردد",
                isOvertime ? "خلاصه کارکرد و اضافه‌کاری ثبت‌شده" : "گزارش ترددهای اخیر");
        // With no container there is nowhere to draw, so no request is made.
        if (layoutSectionItems == null) return;

        String deviceUuid = identityManager.getDeviceUuid();
        NetworkHelper.getAttendanceHistory(NetworkHelper.serverUrl(), identityManager, deviceUuid, new NetworkHelper.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Results for a section the user has left are discarded.
                if (!(isOvertime ? "OVERTIME" : "REPORTS").equals(currentSection)) return;
                layoutSectionItems.removeAllViews();
                JSONArray records = response.optJSONArray("records");
                // With no records, the overtime view still appends the manager-registered overtime
                // below the empty message.
                if (records == null || records.length() == 0) {
                    TextView emptyTv = new TextView(MainActivity.this);
                    emptyTv.setText("هنوز سابقه ترددی ثبت نشده است.");
                    emptyTv.setTextColor(Color.parseColor("#8B97BD"));
                    emptyTv.setPadding(12, 24, 12, 24);
                    layoutSectionItems.addView(emptyTv);
                    if (isOvertime) appendRegisteredOvertime();
                    return;
                }
                // The overtime view shows four summary cards built from every record, then the
                // registered overtime.
                if (isOvertime) {
                    // خلاصهٔ کلی: روزهای حضور، کارکرد خالص، پاداش ایاب‌وذهاب و کل ساعات کارکرد
                    int totalWorkMin = 0, totalCommuteMin = 0, totalCombinedMin = 0;
                    // Visits count every array entry, including ones skipped below as null.
                    int totalVisits = records.length();
                    // Days are counted by distinct work_date, so two visits on the same day count
                    // as one day.
                    HashSet<String> daysSet = new HashSet<>();
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject r = records.optJSONObject(i);
                        if (r == null) continue;
                        String wd = r.optString("work_date", "");
                        if (!wd.isEmpty()) daysSet.add(wd);
                        
                        int w = r.optInt("duration_minutes", 0);
                        int c = r.optInt("commute_minutes_added", 0);
                        // The total defaults to work plus commute: a record with 480 and 40 and no
                        // total counts as 520.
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
                    // The reports view shows at most 40 records, in the order the server sends
                    // them.
                    for (int i = 0; i < maxRows; i++) {
                        JSONObject r = records.optJSONObject(i);
                        if (r == null) continue;
                        
                        String zoneName = r.optString("zone_name", "کارگاه");
                        String checkIn = r.optString("check_in_time", "");
                        String checkOut = r.optString("check_out_time", "");
                        int wMin = r.optInt("duration_minutes", 0);
                        int cMin = r.optInt("commute_minutes_added", 0);
                        // As in the summary, a missing total is computed from work and commute
                        // minutes.
                        int tMin = r.optInt("total_duration_minutes", wMin + cMin);
                        
                        CardView card = new CardView(MainActivity.this);
                        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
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
                        // An empty or "null" check-out means the visit is still open, and a
                        // present-at-workshop label is shown instead of a time.
                        String outStr = (!checkOut.isEmpty() && !"null".equals(checkOut)) ? ShamsiDateHelper.formatIsoToTehranTime(checkOut) : "حاضر در کارگاه";
                        tvTimes.setText("ورود: " + ShamsiDateHelper.formatIsoToTehranTime(checkIn) + "   |   خروج: " + outStr);
                        tvTimes.setTextColor(Color.parseColor("#A9B4D6"));
                        tvTimes.setTextSize(12f);
                        tvTimes.setPadding(0, 8, 0, 4);
                        inner.addView(tvTimes);
                        
                        TextView tvDur = new TextView(MainActivity.this);
                        String durText = "کارکرد: " + formatMinutesFa(tMin);
                        // The commute part is noted only when it is positive.
                        if (cMin > 0) durText += " (شامل " + formatMinutesFa(cMin) + " ایاب‌وذهاب)";
                        tvDur.setText(durText);
                        tvDur.setTextColor(Color.parseColor("#34D399"));
                        tvDur.setTextSize(12f);
                        tvDur.setTypeface(null, android.graphics.Typeface.BOLD);
                        inner.addView(tvDur);
                        
                        card.addView(inner);
                        layoutSectionItems.addView(card);
                    }
                }
            }
            // A late error for a section the user has left is also dropped; otherwise it replaces
            // the loading row.
            @Override public void onError(String errorMessage) {
                if (!(isOvertime ? "OVERTIME" : "REPORTS").equals(currentSection)) return;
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
        // Adds one row to layoutSectionItems: a coloured 5x40 dp bar, a muted label and the value
        // in the same accent colour. It is only called from callbacks that have already checked
        // the container.
        int accent = Color.parseColor(colorHex);
        LinearLayout card = UiKit.card(this, 0);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        View bar = new View(this);
        bar.setBackground(UiKit.rounded(accent, 0, 4f, this));
        // Sizes go through UiKit.dp, so the bar keeps the same physical size on every screen
        // density.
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
        // Back closes the drawer first, then leaves an open section for the dashboard, and only
        // then uses the default behaviour.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (layoutInAppSection != null && layoutInAppSection.getVisibility() == View.VISIBLE) {
            showDashboardView();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Attaches a listener only when the id exists in the inflated layout, so optional controls
     * need no separate checks.
     */
    private void bindClick(int id, View.OnClickListener listener) {
        View v = findViewById(id);
        if (v != null) v.setOnClickListener(listener);
    }

    /**
     * Picks the greeting from the hour in the Asia/Tehran time zone, whatever the device zone is.
     */
    private String greetingForNow() {
        int h = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tehran")).get(Calendar.HOUR_OF_DAY);
        // Hours 0 to 4 use the night greeting, 5 to 11 the morning one, 12 to 16 the midday one,
        // and 17 onward the evening one; for example 16:59 still gives the midday text.
        if (h < 5) return "شب بخیر";
        if (h < 12) return "صبح بخیر روز پرانرژی داشته باشید";
        if (h < 17) return "ظهر بخیر خسته نباشید";
        return "عصر بخیر خسته نباشید";
    }

    /**
     * Sets the tile background, the icon and the status text colour together, so each presence
     * state always shows a matching combination.
     */
    private void applyStatusVisual(int tileRes, int iconRes, String colorHex) {
        if (tileStatusIcon != null) tileStatusIcon.setBackgroundResource(tileRes);
        if (ivStatusIcon != null) ivStatusIcon.setImageResource(iconRes);
        if (tvPresenceStatus != null) tvPresenceStatus.setTextColor(Color.parseColor(colorHex));
    }

    /**
     * Shows the manager actions and drawer section only for a manager role, and labels the role in
     * the drawer as ADMIN, MANAGER or staff.
     */
    private void applyManagerVisibility() {
        // Without an identity manager everything manager-only stays hidden.
        boolean mgr = identityManager != null && identityManager.isManagerRole();
        if (layoutManagerActions != null) layoutManagerActions.setVisibility(mgr ? View.VISIBLE : View.GONE);
        if (navManagerSection != null) navManagerSection.setVisibility(mgr ? View.VISIBLE : View.GONE);
        if (tvDrawerRole != null && identityManager != null) {
            String role = identityManager.getRole();
            // Any role other than ADMIN or MANAGER is labelled as regular staff.
            tvDrawerRole.setText("ADMIN".equals(role) ? "مدیر ارشد"
                    : "MANAGER".equals(role) ? "مدیر / سرپرست" : "پرسنل");
        }
    }

    /** روشن‌کردن آیتم فعال نوار پایین و رنگ آیکون‌ها */
    private void highlightNav(String key) {
        // Colours four bottom tabs: the tab matching the key is cyan and bold, and the rest are
        // muted.
        int active = UiKit.CYAN, idle = UiKit.MUTED;
        int[][] tabs = {
                {R.id.ivNavHome, R.id.tvNavHome},
                {R.id.ivNavReports, R.id.tvNavReports},
                {R.id.ivNavBoard, R.id.tvNavBoard},
                {R.id.ivNavMenu, R.id.tvNavMenu}
        };
        // Keys line up with the rows of tabs by index.
        String[] keys = {"HOME", "REPORTS", "BOARD", "MENU"};
        for (int i = 0; i < tabs.length; i++) {
            // OVERTIME also lights the reports tab; a key matching no tab, such as MY_FILES,
            // leaves all four idle.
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
        // Deep links carry open_section; without it this method does nothing.
        if (intent == null) return;
        String section = intent.getStringExtra("open_section");
        if (section == null) return;
        // یک‌بار مصرف: اکشن بخش دوباره اجرا نشود
        intent.removeExtra("open_section");

        // A positive notification id is marked read on the server, with no callback, before the
        // section opens.
        int notifId = intent.getIntExtra("notification_id", 0);
        if (notifId > 0) {
            JSONArray ids = new JSONArray();
            ids.put(notifId);
            NetworkHelper.markNotificationsRead(NetworkHelper.serverUrl(), identityManager, ids, null);
        }

        // Known sections open their views; any other value, including BOARD, opens the notice
        // board.
        switch (section) {
            case "REQUESTS": showMyRequestsDialog(); break;
            case "OVERTIME": openInAppSection("OVERTIME"); break;
            // SELFIE returns to the dashboard first so the selfie result is seen in context, then
            // opens the camera.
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

    /**
     * Shows the stored photo at launch without any network call; an empty or undecodable file is
     * skipped.
     */
    private void loadCachedProfilePhoto() {
        File f = profilePhotoFile();
        // A zero-length file counts as no photo, so a failed write is not shown.
        if (f.exists() && f.length() > 0) {
            Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
            if (bmp != null) setProfileBitmap(bmp);
        }
    }

    /** نمایش عکس دایره‌ای در پروفایل و منوی کشویی */
    private void setProfileBitmap(Bitmap bmp) {
        // The circle crop is done once and the same bitmap is used for both views.
        Bitmap round = UiKit.circleCrop(bmp);
        ImageView[] views = {ivProfilePhoto, ivDrawerPhoto};
        for (ImageView iv : views) {
            if (iv != null) {
                // Padding is cleared so the photo fills the frame.
                iv.setPadding(0, 0, 0, 0);
                iv.setImageBitmap(round);
            }
        }
    }

    /**
     * Fetches the profile, saves the role, updates manager visibility and the greeting, then
     * downloads the photo only when needed. forcePhoto downloads even a cached version and reports
     * when no photo exists.
     */
    private void loadProfileAndPhoto(boolean forcePhoto) {
        if (identityManager == null) return;
        NetworkHelper.getMyProfile(NetworkHelper.serverUrl(), identityManager, new NetworkHelper.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                // A reply without a profile object changes nothing.
                JSONObject p = response.optJSONObject("profile");
                if (p == null) return;
                // A missing role is saved as EMPLOYEE, which hides the manager controls.
                identityManager.saveRole(p.optString("role", "EMPLOYEE"));
                applyManagerVisibility();
                String jobTitle = p.optString("job_title", "");
                // The job title is appended to the time-based greeting. loadDailyVerse may later
                // replace the greeting with the server's, depending on which reply arrives last.
                if (tvGreeting != null && !jobTitle.isEmpty() && !"null".equals(jobTitle)) {
                    tvGreeting.setText(greetingForNow() + " | " + jobTitle);
                }
                // With no photo on the server, the cached file is left as it is.
                boolean hasPhoto = p.optBoolean("has_photo", false);
                String version = p.optString("photo_version", "");
                if (!hasPhoto) {
                    if (forcePhoto) Toast.makeText(MainActivity.this,
                            "عکس پرسنلی شما هنوز توسط مدیر در سامانه ثبت نشده است.", Toast.LENGTH_LONG).show();
                    return;
                }
                // The cache counts as valid only if the file exists and its stored version equals
                // the server's photo_version.
                boolean cached = profilePhotoFile().exists()
                        && version.equals(identityManager.getPhotoVersion());
                if (cached && !forcePhoto) return; // کش معتبر؛ فقط با تغییر نسخهٔ عکس دوباره دانلود می‌شود
                NetworkHelper.getMyPhoto(NetworkHelper.serverUrl(), identityManager, new NetworkHelper.Callback() {
                    @Override
                    public void onSuccess(JSONObject r) {
                        try {
                            // The bytes are decoded before being written, so an invalid payload
                            // never replaces a good cached photo.
                            byte[] bytes = Base64.decode(r.optString("imageBase64", ""), Base64.DEFAULT);
                            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            // An undecodable image is dropped without touching the cache or the
                            // stored version.
                            if (bmp == null) return;
                            // The file is overwritten with the exact downloaded bytes, which
                            // loadCachedProfilePhoto decodes on the next launch.
                            try (FileOutputStream fos = new FileOutputStream(profilePhotoFile())) {
                                fos.write(bytes);
                            }
                            // The version is saved only after a successful write, so a failed
                            // write leads to a fresh download next time.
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

    // Maps an announcement category to its icon drawable + [tint, gradientEnd, label-color] palette.
    private static int[] categoryVisual(String category) {
        // Array indices: 0 is the icon, 1 the tint, 2 the gradient end, 3 the label colour.
        // refreshNoticePreview and addAnnouncementCard both read them in this order.
        if ("HSE".equals(category)) {
            return new int[]{R.drawable.ic_shield, Color.parseColor("#F59E0B"), Color.parseColor("#EA580C"), Color.parseColor("#FCD34D")};
        } else if ("VISIT".equals(category)) {
            return new int[]{R.drawable.ic_warning, Color.parseColor("#F43F5E"), Color.parseColor("#BE185D"), Color.parseColor("#FDA4AF")};
        } else if ("CLOSURE".equals(category)) {
            return new int[]{R.drawable.ic_event_busy, Color.parseColor("#3B82F6"), Color.parseColor("#0891B2"), Color.parseColor("#93C5FD")};
        } else if ("EVENT".equals(category)) {
            return new int[]{R.drawable.ic_event, Color.parseColor("#14B8A6"), Color.parseColor("#0891B2"), Color.parseColor("#5EEAD4")};
        } else {
            // Any other category, including GENERAL and unknown values, uses the megaphone and
            // violet palette.
            return new int[]{R.drawable.ic_megaphone, Color.parseColor("#8B5CF6"), Color.parseColor("#6366F1"), Color.parseColor("#C4B5FD")};
        }
    }

    private void updateBoardBadge(int unread) {
        if (tvBoardBadge == null) {
            return;
        }
        if (unread > 0) {
            tvBoardBadge.setVisibility(View.VISIBLE);
            // Counts above 99 show as 99+, so 150 becomes 99+ in Persian digits.
            tvBoardBadge.setText(ShamsiDateHelper.toPersianDigits(unread > 99 ? "99+" : String.valueOf(unread)));
        } else {
            tvBoardBadge.setVisibility(View.GONE);
        }
    }

    // Updates the board badge and the HOME preview card, preferring the first unread
    // announcement. The preview views may still be null, so every use is guarded.
    private void refreshNoticePreview() {
        // Recounts unread announcements for the badge and fills the Home preview. The preview
        // shows the first unread announcement, or the first announcement when none is unread, and
        // is hidden when the board is empty.
        if (identityManager == null) {
            return;
        }
        NetworkHelper.getNoticeBoard(NetworkHelper.serverUrl(), identityManager, new NetworkHelper.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                // A missing board array leaves unread at 0 and pick null, which hides the badge
                // and the preview.
                JSONArray board = response.optJSONArray("board");
                int unread = 0;
                JSONObject pick = null;
                if (board != null) {
                    for (int i = 0; i < board.length(); i++) {
                        JSONObject a = board.optJSONObject(i);
                        if (a == null) {
                            continue;
                        }
                        // isNull is true both for a missing read_at and for a JSON null, so either
                        // counts as unread.
                        boolean isUnread = a.isNull("read_at");
                        if (isUnread) {
                            unread++;
                        }
                        // Worked example: for read A, read B, unread C, unread D, pick starts at
                        // A, moves to C, and stays on C, because D only replaces a read pick.
                        if (pick == null || (isUnread && !pick.isNull("read_at"))) {
                            pick = a;
                        }
                    }
                }
                updateBoardBadge(unread);
                // The badge is updated even when the preview card is absent from the layout.
                if (cardAnnouncementPreview == null) {
                    return;
                }
                if (pick == null) {
                    cardAnnouncementPreview.setVisibility(View.GONE);
                    return;
                }
                String cat = pick.optString("category", "GENERAL");
                int[] vis = categoryVisual(cat);
                cardAnnouncementPreview.setVisibility(View.VISIBLE);
                // The card background mixes the category colour at 16 percent for the fill and 45
                // percent for the stroke.
                cardAnnouncementPreview.setBackground(UiKit.rounded(UiKit.tint(vis[1], 0.16f), UiKit.tint(vis[1], 0.45f),
                        20, MainActivity.this));
                if (tileAnnPreview != null) {
                    tileAnnPreview.setBackground(UiKit.gradient(vis[1], vis[2], 14, MainActivity.this));
                }
                if (ivAnnPreviewIcon != null) {
                    ivAnnPreviewIcon.setImageResource(vis[0]);
                }
                if (tvAnnPreviewCategory != null) {
                    String label = pick.optString("category_fa", "اطلاعیه");
                    // The new marker is added only when the picked announcement is itself unread.
                    if (pick.isNull("read_at")) {
                        label += " • جدید";
                    }
                    tvAnnPreviewCategory.setText(label);
                    tvAnnPreviewCategory.setTextColor(vis[3]);
                }
                if (tvAnnPreviewTitle != null) {
                    tvAnnPreviewTitle.setText(pick.optString("title", ""));
                }
                if (tvAnnPreviewBody != null) {
                    tvAnnPreviewBody.setText(pick.optString("body", ""));
                }
            }
            @Override
            public void onError(String errorMessage) {}
        });
    }

    // Notice-board section: announcements followed by other recent notifications.
    // Unread announcements are marked read once shown.
    private void openNoticeBoardSection() {
        // The section is prepared before the request, so the loading row shows at once.
        prepareSection("BOARD", "تابلو اعلانات", "تابلو اعلانات و پیام‌های کارگاه");

        NetworkHelper.getNoticeBoard(NetworkHelper.serverUrl(), identityManager, new NetworkHelper.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Results for a board the user has left are dropped.
                if (!"BOARD".equals(currentSection) || layoutSectionItems == null) {
                    return;
                }
                layoutSectionItems.removeAllViews();
                JSONArray board = response.optJSONArray("board");
                JSONArray unreadIds = new JSONArray();
                // An empty board gets a placeholder card, but the other notifications are still
                // appended below it.
                if (board == null || board.length() == 0) {
                    LinearLayout empty = UiKit.card(MainActivity.this, 0);
                    UiKit.headerRow(MainActivity.this, empty, R.drawable.ic_megaphone, Color.parseColor("#8B5CF6"),
                            Color.parseColor("#6366F1"), "فعلاً اطلاعیه فعالی وجود ندارد",
                            "پیام‌ها، هشدارهای ایمنی و آماده‌باش‌های مدیر اینجا نمایش داده می‌شوند.", UiKit.TEXT);
                    layoutSectionItems.addView(empty);
                } else {
                    for (int i = 0; i < board.length(); i++) {
                        JSONObject a = board.optJSONObject(i);
                        if (a == null) {
                            continue;
                        }
                        addAnnouncementCard(a);
                        if (a.isNull("read_at")) {
                            // A missing notification_id yields 0, which is still added to the list
                            // of ids to mark.
                            unreadIds.put(a.optInt("notification_id"));
                        }
                    }
                }
                // Append the other recent notifications after the board entries
                appendOtherNotifications();
                // Mark unread announcements read, then refresh the preview card
                if (unreadIds.length() > 0) {
                    // Only after the mark-read succeeds is the preview refreshed, so the badge
                    // drops to match.
                    NetworkHelper.markNotificationsRead(NetworkHelper.serverUrl(), identityManager, unreadIds, new NetworkHelper.Callback() {
                        @Override public void onSuccess(JSONObject r) {
                            refreshNoticePreview();
                        }
                        @Override public void onError(String e) {}
                    });
                }
            }
            @Override
            public void onError(String errorMessage) {
                showSectionError(errorMessage);
            }
        });
    }

    /**
     * Builds one announcement card: a header with category, author and time, chips for pinned and
     * urgent, the body, and an acknowledge button when require_ack is 1. The card is appended to
     * layoutSectionItems.
     */
    private void addAnnouncementCard(final JSONObject a) {
        String cat = a.optString("category", "GENERAL");
        final int[] vis = categoryVisual(cat);
        // Urgency comes from the priority field, not the category.
        final boolean urgent = "URGENT".equals(a.optString("priority"));

        // The card is bordered in the category's tint colour.
        LinearLayout card = UiKit.card(MainActivity.this, vis[1]);
        LinearLayout col = UiKit.headerRow(MainActivity.this, card, vis[0], vis[1], vis[2], a.optString("title", ""),
                a.optString("category_fa", "اطلاعیه") + " • " + a.optString("created_by_name", "مدیریت") + " • "
                        + ShamsiDateHelper.toPersianDigits(shortDateTime(a.optString("created_at", ""))), UiKit.TEXT);

        // Badges row: pinned + urgent
        LinearLayout chips = new LinearLayout(MainActivity.this);
        chips.setOrientation(LinearLayout.HORIZONTAL);
        chips.setPadding(0, UiKit.dp(MainActivity.this, 6), 0, 0);
        // Only the value 1 counts as pinned.
        if (a.optInt("is_pinned", 0) == 1) {
            chips.addView(UiKit.chip(MainActivity.this, "سنجاق‌شده", UiKit.VIOLET));
        }
        // The urgent chip gets a start margin to separate it from a pinned chip.
        if (urgent) {
            TextView c = UiKit.chip(MainActivity.this, "فوری", UiKit.ROSE);
            ((LinearLayout.LayoutParams) c.getLayoutParams()).setMarginStart(UiKit.dp(MainActivity.this, 6));
            chips.addView(c);
        }
        if (chips.getChildCount() > 0) {
            col.addView(chips);
        }

        TextView body = UiKit.text(MainActivity.this, a.optString("body", ""), 13, UiKit.TEXT_2, false);
        body.setPadding(0, UiKit.dp(MainActivity.this, 12), 0, 0);
        card.addView(body);

        // Acknowledge button reflecting the current ack status
        if (a.optInt("require_ack", 0) == 1) {
            // The server's id is sent with the acknowledgement; a missing id sends 0.
            final int notifId = a.optInt("notification_id", 0);
            // A non-null acked_at means this user already acknowledged, so the button starts
            // disabled with the confirmed wording.
            final boolean acked = !a.isNull("acked_at");
            final MaterialButton ack = new MaterialButton(MainActivity.this);
            ack.setText(acked ? "تایید شما ثبت شده است" : "دیدم و آماده‌ام");
            ack.setAllCaps(false);
            ack.setTypeface(null, Typeface.BOLD);
            ack.setCornerRadius(UiKit.dp(MainActivity.this, 14));
            ack.setBackgroundTintList(ColorStateList.valueOf(acked ? UiKit.SURFACE_2 : vis[1]));
            ack.setTextColor(acked ? UiKit.EMERALD : Color.WHITE);
            ack.setEnabled(!acked);
            LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiKit.dp(MainActivity.this, 52));
            alp.topMargin = UiKit.dp(MainActivity.this, 12);
            ack.setLayoutParams(alp);
            // The button is disabled while the request runs, which prevents duplicate
            // acknowledgements.
            ack.setOnClickListener(v -> {
                ack.setEnabled(false);
                NetworkHelper.acknowledgeNotification(NetworkHelper.serverUrl(), identityManager, notifId, new NetworkHelper.Callback() {
                    @Override public void onSuccess(JSONObject response) {
                        ack.setText("تایید شما برای مدیر ارسال شد");
                        ack.setTextColor(UiKit.EMERALD);
                        ack.setBackgroundTintList(ColorStateList.valueOf(UiKit.SURFACE_2));
                    }
                    // A failure enables the button again and shows the server's message so the
                    // user can retry.
                    @Override public void onError(String errorMessage) {
                        ack.setEnabled(true);
                        Toast.makeText(MainActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                });
            });
            card.addView(ack);
        }

        layoutSectionItems.addView(card);
    }

    // Non-announcement recent notifications (at most 25) appended under the board list
    private void appendOtherNotifications() {
        // Appends recent non-announcement notifications under the board, with an icon and colours
        // chosen by type, then marks the unread ones read without refreshing the badge.
        NetworkHelper.getNotifications(NetworkHelper.serverUrl(), identityManager, new NetworkHelper.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (!"BOARD".equals(currentSection) || layoutSectionItems == null) {
                    return;
                }
                JSONArray arr = response.optJSONArray("notifications");
                if (arr == null) {
                    return;
                }
                boolean headerAdded = false;
                int shown = 0;
                JSONArray unread = new JSONArray();
                // Announcements are skipped without counting, so up to 25 non-announcement items
                // are shown even when announcements come first.
                for (int i = 0; i < arr.length() && shown < 25; i++) {
                    JSONObject n = arr.optJSONObject(i);
                    if (n == null) {
                        continue;
                    }
                    String t = n.optString("type");
                    if ("ANNOUNCEMENT".equals(t)) {
                        continue;
                    }
                    // The heading is added once, and only when at least one item is shown.
                    if (!headerAdded) {
                        TextView h = UiKit.text(MainActivity.this, "پیام‌های اخیر", 15, UiKit.TEXT, true);
                        h.setPadding(0, UiKit.dp(MainActivity.this, 10), 0, UiKit.dp(MainActivity.this, 10));
                        layoutSectionItems.addView(h);
                        headerAdded = true;
                    }
                    // Defaults cover any type not listed below; OVERTIME, SELFIE_REMINDER,
                    // ATTACHMENT_REVIEW and REQUEST_STATUS each get their own icon and colours.
                    int icon = R.drawable.ic_bell;
                    int c1 = Color.parseColor("#3B82F6");
                    int c2 = Color.parseColor("#06B6D4");
                    if ("OVERTIME".equals(t)) {
                        icon = R.drawable.ic_bolt; c1 = Color.parseColor("#F43F5E"); c2 = Color.parseColor("#DB2777");
                    } else if ("SELFIE_REMINDER".equals(t)) {
                        icon = R.drawable.ic_camera; c1 = Color.parseColor("#F59E0B"); c2 = Color.parseColor("#F97316");
                    } else if ("ATTACHMENT_REVIEW".equals(t)) {
                        icon = R.drawable.ic_attach; c1 = Color.parseColor("#D946EF"); c2 = Color.parseColor("#8B5CF6");
                    } else if ("REQUEST_STATUS".equals(t)) {
                        icon = R.drawable.ic_leave; c1 = Color.parseColor("#10B981"); c2 = Color.parseColor("#059669");
                    }
                    LinearLayout card = UiKit.card(MainActivity.this, 0);
                    UiKit.headerRow(MainActivity.this, card, icon, c1, c2, n.optString("title"),
                            ShamsiDateHelper.toPersianDigits(shortDateTime(n.optString("created_at", ""))), UiKit.TEXT);
                    String body = n.optString("body", "");
                    if (!body.isEmpty()) {
                        TextView b = UiKit.text(MainActivity.this, body, 12, UiKit.TEXT_2, false);
                        b.setPadding(0, UiKit.dp(MainActivity.this, 10), 0, 0);
                        card.addView(b);
                    }
                    layoutSectionItems.addView(card);
                    // Ids come from the id field here, unlike the board, which uses
                    // notification_id.
                    if (n.isNull("read_at")) {
                        unread.put(n.optInt("id"));
                    }
                    shown++;
                }
                // No callback is passed, so the board badge is not refreshed after these marks.
                if (unread.length() > 0) {
                    NetworkHelper.markNotificationsRead(NetworkHelper.serverUrl(), identityManager, unread, null);
                }
            }
            @Override
            public void onError(String errorMessage) {
                // ignored
            }
        });
    }

    /**
     * Formats a server timestamp for display as a solar date plus a time, and returns the input
     * unchanged when it is too short or cannot be converted.
     */
    private String shortDateTime(String value) {
        // Values shorter than 16 characters, too short for a date plus hours and minutes, are
        // returned as they are; null becomes an empty string.
        if (value == null || value.length() < 16) {
            return value == null ? "" : value;
        }
        try {
            // ISO values containing T go through the helper conversions, which render the time in
            // the Tehran zone.
            if (value.contains("T")) {
                return ShamsiDateHelper.formatIsoToShamsiDate(value) + " " + ShamsiDateHelper.formatIsoToTehranTime(value);
            }
            // Other values are read by position as yyyy-MM-dd HH:mm: characters 0 to 10 are the
            // date and 11 to 16 the time, with no zone conversion.
            return ShamsiDateHelper.isoDateToSolarPersian(value.substring(0, 10)) + " " + value.substring(11, 16);
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Replaces the section content with a single rose warning card carrying the server's message.
     */
    private void showSectionError(String msg) {
        if (layoutSectionItems == null) {
            return;
        }
        layoutSectionItems.removeAllViews();
        LinearLayout card = UiKit.card(MainActivity.this, UiKit.ROSE);
        UiKit.headerRow(MainActivity.this, card, R.drawable.ic_warning, Color.parseColor("#F43F5E"),
                Color.parseColor("#DB2777"), "خطا در دریافت اطلاعات", msg, UiKit.TEXT);
        layoutSectionItems.addView(card);
    }

    // Overtime registered by the manager, appended to the OVERTIME section
    private void appendRegisteredOvertime() {
        // Runs after the summary cards, so the header card and one card per registered overtime
        // entry appear below them.
        NetworkHelper.getMyOvertime(NetworkHelper.serverUrl(), identityManager, new NetworkHelper.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Results are drawn only while the overtime section is still open.
                if (!"OVERTIME".equals(currentSection) || layoutSectionItems == null) {
                    return;
                }
                JSONArray records = response.optJSONArray("records");
                JSONObject cats = response.optJSONObject("categories");
                // The header total comes from the server, not from adding up the records below.
                int total = response.optInt("totalMinutes", 0);

                LinearLayout head = UiKit.card(MainActivity.this, Color.parseColor("#EC4899"));
                UiKit.headerRow(MainActivity.this, head, R.drawable.ic_bolt, Color.parseColor("#F43F5E"),
                        Color.parseColor("#DB2777"), "اضافه‌کاری ثبت‌شده توسط مدیر",
                        "مجموع: " + formatMinutesFa(total), UiKit.TEXT);
                layoutSectionItems.addView(head);

                // Without records a muted line says none have been registered, under the header
                // card.
                if (records != null && records.length() > 0) {
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject r = records.optJSONObject(i);
                        if (r == null) {
                            continue;
                        }
                        LinearLayout card = UiKit.card(MainActivity.this, 0);
                        LinearLayout row = new LinearLayout(MainActivity.this);
                        row.setOrientation(LinearLayout.HORIZONTAL);
                        row.setGravity(Gravity.CENTER_VERTICAL);
                        TextView date = UiKit.text(MainActivity.this, ShamsiDateHelper.isoDateToSolarPersian(r.optString("work_date")), 14, UiKit.TEXT, true);
                        date.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                        row.addView(date);
                        row.addView(UiKit.chip(MainActivity.this, "+" + formatMinutesFa(r.optInt("minutes")), UiKit.PINK));
                        card.addView(row);
                        String catFa = "";
                        // Category labels are looked up in the reply's categories map; a missing
                        // key leaves the label empty, so the meta line starts with a bullet.
                        if (cats != null) {
                            catFa = cats.optString(r.optString("category"), "");
                        }
                        TextView meta = UiKit.text(MainActivity.this, catFa + " • ثبت توسط " + r.optString("created_by_name", "مدیر"), 11, UiKit.MUTED, false);
                        meta.setPadding(0, UiKit.dp(MainActivity.this, 4), 0, 0);
                        card.addView(meta);
                        TextView reason = UiKit.text(MainActivity.this, "دلیل: " + r.optString("reason", ""), 12, UiKit.TEXT_2, false);
                        reason.setPadding(0, UiKit.dp(MainActivity.this, 8), 0, 0);
                        card.addView(reason);
                        layoutSectionItems.addView(card);
                    }
                } else {
                    TextView none = UiKit.text(MainActivity.this, "تاکنون اضافه‌کاری برای شما ثبت نشده است.", 12, UiKit.MUTED, false);
                    none.setPadding(UiKit.dp(MainActivity.this, 6), 0, 0, UiKit.dp(MainActivity.this, 12));
                    layoutSectionItems.addView(none);
                }
            }
            @Override
            public void onError(String errorMessage) {
                // ignored
            }
        });
    }

    /**
     * Collects the category, title, description and optional linked mission into a new draft. The
     * camera or file button then dismisses the dialog and starts the chosen source; the draft is
     * read when the result comes back.
     */
    private void showUploadDialog() {
        // A new draft replaces any earlier one, so unfinished choices from a previous dialog are
        // not reused.
        pendingUpload = new UploadDraft();
        LinearLayout layout = DialogHelper.contentContainer(this);

        layout.addView(UiKit.text(this,
                "عکس یا فایل PDF برای مدیر ارسال کنید؛ مثلاً عکس از محل مأموریت برای اثبات حضور. موقعیت GPS لحظه ارسال هم ضمیمه می‌شود.",
                12, UiKit.TEXT_2, false));

        TextView catLabel = UiKit.text(this, "نوع مدرک:", 13, UiKit.TEXT, true);
        catLabel.setPadding(0, UiKit.dp(this, 14), 0, UiKit.dp(this, 4));
        layout.addView(catLabel);

        // Keys are stored as radio button tags, so the label shown and the key sent stay paired by
        // index.
        String[] catKeys = {"MISSION_PROOF", "DOCUMENT", "MEDICAL", "OTHER"};
        String[] catNames = {"اثبات حضور در مأموریت", "مدرک / نامه اداری", "گواهی پزشکی", "سایر"};
        RadioGroup rg = new RadioGroup(this);
        for (int i = 0; i < catKeys.length; i++) {
            RadioButton rb = new RadioButton(this);
            rb.setId(View.generateViewId());
            rb.setText(catNames[i]);
            rb.setTextColor(UiKit.TEXT);
            rb.setButtonTintList(ColorStateList.valueOf(UiKit.TEAL));
            rb.setTag(catKeys[i]);
            rg.addView(rb);
            // The first option is checked so a category is always selected.
            if (i == 0) rb.setChecked(true); // MISSION_PROOF default
        }
        layout.addView(rg);

        EditText etTitle = new EditText(this);
        etTitle.setHint("عنوان (مثلاً: بازدید از پروژه شهرداری)");
        layout.addView(etTitle);
        EditText etDesc = new EditText(this);
        etDesc.setHint("توضیحات (اختیاری)");
        layout.addView(etDesc);

        TextView missionLabel = UiKit.text(this, "مأموریت مرتبط (اختیاری):", 13, UiKit.TEXT, true);
        missionLabel.setPadding(0, UiKit.dp(this, 12), 0, UiKit.dp(this, 4));
        layout.addView(missionLabel);
        Spinner spMission = new Spinner(this);
        final List<Integer> missionIds = new ArrayList<>();
        final List<String> missionNames = new ArrayList<>();
        // Position 0 is the no-mission entry with id 0, and ids and names are kept at the same
        // positions as the spinner rows.
        missionIds.add(0);
        missionNames.add("— بدون ارتباط با مأموریت —");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, missionNames);
        spMission.setAdapter(adapter);
        layout.addView(spMission);

        // نمایش لیست مأموریت‌های ردنشده کاربر.
        NetworkHelper.getMyRequests(NetworkHelper.serverUrl(), identityManager, identityManager.getDeviceUuid(), new NetworkHelper.Callback() {
            @Override public void onSuccess(JSONObject response) {
                JSONArray arr = response.optJSONArray("requests");
                if (arr == null) return;
                // The list stops at 15 entries including the placeholder, so at most 14 missions
                // are offered.
                for (int i = 0; i < arr.length() && missionIds.size() < 15; i++) {
                    JSONObject r = arr.optJSONObject(i);
                    if (r == null || !"MISSION".equals(r.optString("request_type"))) continue;
                    // Rejected missions are not offered; pending and approved ones are.
                    if ("REJECTED".equals(r.optString("status"))) continue;
                    missionIds.add(r.optInt("id"));
                    String dest = r.optString("destination", "");
                    // The destination is appended only when it is present and not the text "null".
                    missionNames.add(ShamsiDateHelper.toPersianDigits(r.optString("start_date", "")) + (dest.isEmpty() || "null".equals(dest) ? "" : " — " + dest));
                }
                // The adapter wraps missionNames directly, so notifying it makes the appended rows
                // appear in the open spinner.
                adapter.notifyDataSetChanged();
            }
            @Override public void onError(String m) { /* فقط گزینه بدون مأموریت می‌ماند */ }
        });

        MaterialButton btnCamera = new MaterialButton(this);
        btnCamera.setText("گرفتن عکس با دوربین");
        btnCamera.setIconResource(R.drawable.ic_camera);
        btnCamera.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
        btnCamera.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#0D9488")));
        btnCamera.setCornerRadius(UiKit.dp(this, 16));
        LinearLayout.LayoutParams b1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiKit.dp(this, 56));
        b1.topMargin = UiKit.dp(this, 16);
        btnCamera.setLayoutParams(b1);
        layout.addView(btnCamera, b1);

        MaterialButton btnFile = new MaterialButton(this);
        btnFile.setText("انتخاب عکس یا PDF از گوشی");
        btnFile.setIconResource(R.drawable.ic_doc);
        btnFile.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
        btnFile.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#6D28D9")));
        btnFile.setCornerRadius(UiKit.dp(this, 16));
        LinearLayout.LayoutParams b2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiKit.dp(this, 56));
        b2.topMargin = UiKit.dp(this, 8);
        layout.addView(btnFile, b2);

        ScrollView sv = new ScrollView(this);
        DialogHelper.prepareDialogScrollView(sv, this);
        layout.setLayoutParams(DialogHelper.dialogScrollChildParams());
        DialogHelper.attachScrollChild(sv, layout);
        // The dialog is kept so the button handler can dismiss it before launching the camera or
        // picker.
        AlertDialog dlg = DialogHelper.showAndGet(this, DialogHelper.builder(this)
                .setTitle("ارسال مدرک برای مدیر")
                .setView(DialogHelper.wrapDialogContent(this, sv))
                .setNegativeButton("انصراف", null));

        View.OnClickListener collect = v -> {
            View checked = rg.findViewById(rg.getCheckedRadioButtonId());
            // A missing selection falls back to the first category key.
            pendingUpload.category = checked != null ? String.valueOf(checked.getTag()) : "MISSION_PROOF";
            pendingUpload.title = etTitle.getText().toString().trim();
            pendingUpload.description = etDesc.getText().toString().trim();
            int pos = spMission.getSelectedItemPosition();
            // Position 0, or any position out of range, means no linked mission.
            pendingUpload.requestId = (pos > 0 && pos < missionIds.size()) ? missionIds.get(pos) : 0;
            // The dialog is closed before the camera or picker starts, so the draft fields, not
            // the views, carry the choices.
            if (dlg != null) dlg.dismiss();
            // The clicked view decides the source; any view other than the camera button opens the
            // picker.
            if (v == btnCamera) startUploadCamera(); else startUploadFilePicker();
        };
        btnCamera.setOnClickListener(collect);
        btnFile.setOnClickListener(collect);
    }

    /**
     * Checks camera permission, creates a private temp file, and starts the camera with that file
     * as output; the result returns as REQ_UPLOAD_CAMERA.
     */
    private void startUploadCamera() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // A grant re-enters this method through onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, CAMERA_PERMISSION_UPLOAD);
            return;
        }
        try {
            // Created before the launch so its path can be saved in onSaveInstanceState if the
            // process is killed.
            tempUploadPhoto = File.createTempFile("upload_", ".jpg", getCacheDir());
            // The authority must be the one the FileProvider is declared under, the same one the
            // selfie flow uses.
            Uri photoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", tempUploadPhoto);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, REQ_UPLOAD_CAMERA);
        } catch (Exception e) {
            Toast.makeText(this, "دوربین باز نشد: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void startUploadFilePicker() {
        try {
            // The document picker is preferred, limited to images and PDFs through
            // EXTRA_MIME_TYPES.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            // The type is the wildcard so that the extra MIME list, not a single type, decides
            // what can be picked.
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/pdf"});
            startActivityForResult(intent, REQ_UPLOAD_FILE);
        } catch (Exception e) {
            try {
                // Fallback for devices without a document picker. No MIME list is set, so any file
                // can be picked and handleUploadResult rejects unsupported types.
                Intent fallback = new Intent(Intent.ACTION_GET_CONTENT);
                fallback.setType("*/*");
                fallback.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(fallback, REQ_UPLOAD_FILE);
            } catch (Exception e2) {
                Toast.makeText(this, "انتخاب فایل در این گوشی پشتیبانی نمی‌شود.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Turns a camera or picker result into Base64 on a worker thread. Camera photos and picked
     * images are downscaled JPEGs, and PDFs are read as they are up to 10 MiB. The draft is then
     * sent from the UI thread.
     */
    private void handleUploadResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result deletes the unused camera file; a cancelled picker has nothing to
        // clean up.
        if (resultCode != RESULT_OK) {
            if (tempUploadPhoto != null) { tempUploadPhoto.delete(); tempUploadPhoto = null; }
            return;
        }
        // The draft is captured now, and a default draft is used when none survived.
        UploadDraft draft = pendingUpload != null ? pendingUpload : new UploadDraft();
        Toast.makeText(this, "در حال آماده‌سازی و ارسال فایل...", Toast.LENGTH_SHORT).show();
        // Decoding and reading run off the main thread because large images and PDFs can take long
        // enough to freeze the UI.
        new Thread(() -> {
            String base64 = null;
            String fileName = "file";
            String error = null;
            try {
                if (requestCode == REQ_UPLOAD_CAMERA) {
                    if (tempUploadPhoto == null || !tempUploadPhoto.exists()) throw new Exception("عکس دریافت نشد");
                    // The file path is passed so EXIF rotation can be applied to camera photos.
                    base64 = compressImageToBase64(Uri.fromFile(tempUploadPhoto), tempUploadPhoto.getAbsolutePath());
                    fileName = "photo_" + System.currentTimeMillis() + ".jpg";
                    // The camera file is deleted once encoded.
                    tempUploadPhoto.delete();
                    tempUploadPhoto = null;
                } else {
                    Uri uri = data != null ? data.getData() : null;
                    if (uri == null) throw new Exception("فایلی انتخاب نشد");
                    String mime = getContentResolver().getType(uri);
                    fileName = queryDisplayName(uri);
                    // PDFs are sent byte for byte; images are re-encoded; every other MIME type,
                    // or none, is refused.
                    if (mime != null && mime.equals("application/pdf")) {
                        // 10485760 bytes is 10 x 1024 x 1024; readAllBytes returns null above
                        // that, which gives the size error.
                        byte[] bytes = readAllBytes(uri, 10485760);
                        if (bytes == null) throw new Exception("حجم فایل PDF بیشتر از ۱۰ مگابایت است");
                        base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
                    } else if (mime != null && mime.startsWith("image/")) {
                        base64 = compressImageToBase64(uri, null);
                        if (!fileName.toLowerCase(Locale.US).endsWith(".jpg")) {
                            // The extension is swapped to .jpg because the image is re-encoded as
                            // JPEG: scan.png becomes scan.jpg, scan becomes scan.jpg, and
                            // photo.JPG is kept since the check is case-insensitive.
                            fileName = fileName.replaceAll("\\.[^.]+$", "") + ".jpg";
                        }
                    } else {
                        // The message thrown here is shown to the user through the error path
                        // below.
                        throw new Exception("فقط عکس یا فایل PDF قابل ارسال است");
                    }
                }
            } catch (Exception e) {
                error = e.getMessage();
            }
            final String fError = error;
            final String fBase64 = base64;
            final String fName = fileName;
            // Toasts and the upload must run on the UI thread, so the result is handed back there.
            runOnUiThread(() -> {
                // A missing Base64 without an error is still reported as unreadable.
                if (fError != null || fBase64 == null) {
                    Toast.makeText(this, "خطا: " + (fError != null ? fError : "فایل خوانده نشد"), Toast.LENGTH_LONG).show();
                    return;
                }
                sendAttachment(draft, fBase64, fName);
            });
        }).start();
    }

    /**
     * Decodes in two passes to bound memory, rotates camera photos by EXIF, limits the longest
     * edge to 1600 px, and returns JPEG quality 82 as single-line Base64. Example: 4000x3000
     * samples by 2 to 2000x1500, then scales by 0.8 to 1600x1200.
     */
    private String compressImageToBase64(Uri uri, @Nullable String exifPath) throws Exception {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass reads only the dimensions, so the stream is opened again below for the
        // real decode.
        opts.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, opts);
        }
        // The sample size doubles until the longest edge is at most 2400; the exact 1600 limit is
        // applied afterwards.
        int maxDim = Math.max(opts.outWidth, opts.outHeight);
        int sample = 1;
        while (maxDim / sample > 2400) sample *= 2;
        opts.inJustDecodeBounds = false;
        // The stream is opened fresh because the first one was consumed by the bounds pass.
        opts.inSampleSize = sample;
        Bitmap bmp;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bmp = BitmapFactory.decodeStream(in, null, opts);
        }
        if (bmp == null) throw new Exception("تصویر قابل خواندن نیست");
        // Rotation comes before scaling, so the 1600 limit applies to the edge that ends up
        // longest after rotation.
        bmp = applyExifRotation(bmp, exifPath);
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        // The scale is capped at 1, so small images are never enlarged.
        float scale = Math.min(1f, 1600f / Math.max(w, h));
        if (scale < 1f) {
            bmp = Bitmap.createScaledBitmap(bmp, Math.round(w * scale), Math.round(h * scale), true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The result holds no EXIF data, so orientation must already be applied above.
        bmp.compress(Bitmap.CompressFormat.JPEG, 82, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Reads a stream fully in 16 KiB chunks and returns null when it cannot open or when it grows
     * past maxBytes. Exactly 10485760 bytes passes and one byte more fails.
     */
    private byte[] readAllBytes(Uri uri, int maxBytes) throws Exception {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            // A stream the resolver cannot open also returns null, which the caller reports with
            // the same size message.
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                // The check runs after each chunk, so reading stops soon after the limit is
                // crossed instead of loading the whole file.
                if (out.size() > maxBytes) return null;
            }
            return out.toByteArray();
        }
    }

    /**
     * Looks up the picked file's display name through OpenableColumns, falling back to file_ plus
     * the current milliseconds when none is available.
     */
    private String queryDisplayName(Uri uri) {
        try {
            // Only the display-name column is requested, so column 0 below is that name.
            Cursor c = getContentResolver().query(uri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        String n = c.getString(0);
                        if (n != null && !n.isEmpty()) return n;
                    }
                } finally { c.close(); }
            }
        } catch (Exception ignored) {}
        // The fallback has no extension; for images, handleUploadResult later appends .jpg.
        return "file_" + System.currentTimeMillis();
    }

    /**
     * Builds the upload payload from the draft and file, attaches the best last-known location
     * when it is under ten minutes old, and sends it. Success offers to open the My Files section.
     */
    private void sendAttachment(UploadDraft draft, String base64, String fileName) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("fileBase64", base64);
            payload.put("fileName", fileName);
            payload.put("category", draft.category);
            // Empty title and description are left out; requestId is sent only when a mission was
            // linked.
            if (!draft.title.isEmpty()) payload.put("title", draft.title);
            if (!draft.description.isEmpty()) payload.put("description", draft.description);
            if (draft.requestId > 0) payload.put("requestId", draft.requestId);
            // موقعیت GPS لحظه ارسال (برای اثبات محل حضور در مأموریت).
            if (hasLocationPermissions()) {
                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                Location loc = getBestAvailableLocation(lm);
                // 10 x 60 x 1000 is 600000 ms. The absolute difference also rejects fixes stamped
                // in the future. With no recent fix the upload goes out without coordinates.
                if (loc != null && Math.abs(System.currentTimeMillis() - loc.getTime()) < 10 * 60 * 1000L) {
                    payload.put("lat", loc.getLatitude());
                    payload.put("lng", loc.getLongitude());
                    payload.put("accuracy", loc.getAccuracy());
                }
            }
            // No retry or offline queue exists for attachments; a failure is shown as a toast
            // only.
            NetworkHelper.uploadAttachment(NetworkHelper.serverUrl(), identityManager, payload, new NetworkHelper.Callback() {
                @Override public void onSuccess(JSONObject response) {
                    // The success dialog notes that the manager's decision will arrive as a
                    // notification.
                    DialogHelper.show(MainActivity.this, DialogHelper.builder(MainActivity.this)
                            .setTitle("فایل ارسال شد")
                            .setMessage(response.optString("message", "فایل برای مدیر ارسال شد.") + "\nنتیجه بررسی مدیر به صورت اعلان برای شما ارسال می‌شود.")
                            .setPositiveButton("مشاهده مدارک من", (d, w) -> MainActivity.this.openMyFilesSection())
                            .setNegativeButton("بستن", null));
                }
                @Override public void onError(String message) {
                    Toast.makeText(MainActivity.this, "ارسال ناموفق: " + message, Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            Toast.makeText(this, "خطا: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /* ----------------------------------------------------- MY FILES (SEND + STATUS) */
    private void openMyFilesSection() {
        // Shows a button for sending a new file, followed by cards for the user's uploads with
        // status, category, time, GPS presence, linked mission and the reviewer's note.
        prepareSection("MY_FILES", "مدارک ارسالی من", "مدارک و عکس‌های ارسالی برای مدیر");
        NetworkHelper.getMyAttachments(NetworkHelper.serverUrl(), identityManager, new NetworkHelper.Callback() {
            @Override public void onSuccess(JSONObject response) {
                // Results are dropped once the user has left this section.
                if (!"MY_FILES".equals(currentSection) || layoutSectionItems == null) return;
                layoutSectionItems.removeAllViews();

                // The send button is added before the list check, so it appears even when there
                // are no uploads.
                MaterialButton btnSend = new MaterialButton(MainActivity.this);
                btnSend.setText("ارسال مدرک جدید");
                btnSend.setIconResource(R.drawable.ic_upload);
                btnSend.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
                btnSend.setCornerRadius(UiKit.dp(MainActivity.this, 16));
                btnSend.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#0D9488")));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, UiKit.dp(MainActivity.this, 54));
                lp.bottomMargin = UiKit.dp(MainActivity.this, 12);
                btnSend.setLayoutParams(lp);
                btnSend.setOnClickListener(v -> showUploadDialog());
                layoutSectionItems.addView(btnSend);

                JSONArray arr = response.optJSONArray("attachments");
                JSONObject cats = response.optJSONObject("categories");
                if (arr == null || arr.length() == 0) {
                    TextView none = UiKit.text(MainActivity.this, "هنوز مدرکی ارسال نکرده‌اید.", 13, UiKit.MUTED, false);
                    none.setPadding(UiKit.dp(MainActivity.this, 6), UiKit.dp(MainActivity.this, 8), 0, 0);
                    layoutSectionItems.addView(none);
                    return;
                }

                for (int i = 0; i < arr.length(); i++) {
                    JSONObject a = arr.optJSONObject(i);
                    if (a == null) continue;
                    boolean pdf = "application/pdf".equals(a.optString("mime_type"));
                    String status = a.optString("status", "PENDING");
                    int sc;
                    String st;
                    // ACCEPTED is green, REJECTED is rose, and every other status is shown as
                    // pending in amber.
                    if ("ACCEPTED".equals(status)) { sc = UiKit.EMERALD; st = "تایید شد"; }
                    else if ("REJECTED".equals(status)) { sc = UiKit.ROSE; st = "رد شد"; }
                    else { sc = UiKit.AMBER; st = "در انتظار بررسی"; }
                    String t = a.optString("title", "");
                    // An empty title or the text "null" falls back to the file name.
                    if (t.isEmpty() || "null".equals(t)) t = a.optString("file_name", "فایل");
                    LinearLayout card = UiKit.card(MainActivity.this, 0);
                    LinearLayout col = UiKit.headerRow(MainActivity.this, card,
                            pdf ? R.drawable.ic_doc : R.drawable.ic_image,
                            Color.parseColor(pdf ? "#D946EF" : "#14B8A6"),
                            Color.parseColor(pdf ? "#8B5CF6" : "#0891B2"), t,
                            (cats != null ? cats.optString(a.optString("category"), "") : "") +
                                    " • " + ShamsiDateHelper.toPersianDigits(shortDateTime(a.optString("created_at", ""))),
                            UiKit.TEXT);
                    LinearLayout chips = new LinearLayout(MainActivity.this);
                    chips.setPadding(0, UiKit.dp(MainActivity.this, 6), 0, 0);
                    chips.addView(UiKit.chip(MainActivity.this, st, sc));
                    // The GPS chip appears only when the upload carries a latitude.
                    if (!a.isNull("lat")) {
                        TextView gps = UiKit.chip(MainActivity.this, "دارای موقعیت GPS", UiKit.SKY);
                        ((LinearLayout.LayoutParams) gps.getLayoutParams()).setMarginStart(UiKit.dp(MainActivity.this, 6));
                        chips.addView(gps);
                    }
                    col.addView(chips);
                    // The linked mission's destination is shown when present.
                    String md = a.optString("request_destination", "");
                    if (!md.isEmpty() && !"null".equals(md)) {
                        TextView m = UiKit.text(MainActivity.this, "مأموریت: " + md, 12, UiKit.TEXT_2, false);
                        m.setPadding(0, UiKit.dp(MainActivity.this, 8), 0, 0);
                        card.addView(m);
                    }
                    String note = a.optString("reviewer_note", "");
                    if (!note.isEmpty() && !"null".equals(note)) {
                        // The reviewer's note takes the status colour, so approvals and rejections
                        // read differently.
                        TextView n = UiKit.text(MainActivity.this, "پیام مدیر: " + note, 12, sc, true);
                        n.setPadding(0, UiKit.dp(MainActivity.this, 8), 0, 0);
                        card.addView(n);
                    }
                    layoutSectionItems.addView(card);
                }
            }
            @Override public void onError(String errorMessage) { showSectionError(errorMessage); }
        });
    }

    /* ------------------------------------------------------------------ SEND ANNOUNCEMENT */
    private void showSendAnnouncementDialog() {
        // Manager form for an announcement: category, title, body, a present-only switch and an
        // acknowledgement switch. Choosing a category fills empty fields from its template, and
        // the server receives a payload with priority derived from the category.
        LinearLayout layout = DialogHelper.contentContainer(this);
        layout.addView(UiKit.text(this,
                "پیام روی گوشی همه افراد انتخاب‌شده نمایش داده می‌شود (با صدا و لرزش برای موارد فوری).",
                12, UiKit.TEXT_2, false));

        // Category keys, labels and templates share index positions, and each radio button's tag
        // holds that index.
        final String[] catKeys = {"VISIT", "HSE", "CLOSURE", "GENERAL", "EVENT"};
        final String[] catNames = {"آماده‌باش / بازدید رسمی", "هشدار ایمنی (HSE)", "تعطیلی کارگاه",
                "اطلاعیه عمومی", "رویداد / جلسه"};
        // The fourth template, for GENERAL, is empty, so choosing it never pre-fills anything.
        final String[][] templates = {
                {"بازدید فرماندهی", "بازدید از طرف فرماندهی تا ساعاتی دیگر انجام می‌شود. لطفاً همه افراد در کارگاه آماده باشند و محیط کار مرتب باشد."},
                {"الزام تجهیزات ایمنی", "استفاده از کلاه ایمنی، کفش ایمنی و جلیقه شبرنگ در تمام محوطه کارگاه الزامی است."},
                {"تعطیلی کارگاه", "کارگاه فردا به علت بارندگی تعطیل است."},
                {"", ""},
                {"جلسه هماهنگی", "جلسه هماهنگی فردا ساعت ۸ صبح در دفتر کارگاه برگزار می‌شود."},
        };

        TextView catLabel = UiKit.text(this, "نوع پیام:", 13, UiKit.TEXT, true);
        catLabel.setPadding(0, UiKit.dp(this, 12), 0, UiKit.dp(this, 4));
        layout.addView(catLabel);
        RadioGroup rg = new RadioGroup(this);
        for (int i = 0; i < catKeys.length; i++) {
            RadioButton rb = new RadioButton(this);
            rb.setId(View.generateViewId());
            rb.setText(catNames[i]);
            rb.setTextColor(UiKit.TEXT);
            rb.setButtonTintList(ColorStateList.valueOf(UiKit.TEAL));
            // The tag stores the index as an Integer, which both the listener and the submit
            // handler cast back.
            rb.setTag(i);
            rg.addView(rb);
        }
        layout.addView(rg);

        final EditText etTitle = new EditText(this);
        etTitle.setHint("عنوان پیام");
        layout.addView(etTitle);
        final EditText etBody = new EditText(this);
        etBody.setHint("متن پیام");
        etBody.setMinLines(3);
        etBody.setGravity(Gravity.TOP | Gravity.START);
        layout.addView(etBody);

        // Picking a category pre-fills empty title/body fields with its template
        rg.setOnCheckedChangeListener((g, id) -> {
            RadioButton rb = g.findViewById(id);
            if (rb == null) return;
            int idx = (Integer) rb.getTag();
            // Fields are filled only while empty, so a typed title or body is never overwritten.
            // The listener also runs for the programmatic check of the first option just after it
            // is attached, so the VISIT template fills both fields when the dialog opens.
            if (!templates[idx][0].isEmpty() && etTitle.getText().toString().trim().isEmpty())
                etTitle.setText(templates[idx][0]);
            if (!templates[idx][1].isEmpty() && etBody.getText().toString().trim().isEmpty())
                etBody.setText(templates[idx][1]);
        });
        ((RadioButton) rg.getChildAt(0)).setChecked(true);

        // On means target PRESENT, only staff currently on site; off means ALL.
        final SwitchCompat swPresent = new SwitchCompat(this);
        swPresent.setText("فقط افرادی که الان در کارگاه حاضرند");
        swPresent.setTextColor(UiKit.TEXT);
        swPresent.setPadding(0, UiKit.dp(this, 10), 0, 0);
        layout.addView(swPresent);

        final SwitchCompat swAck = new SwitchCompat(this);
        swAck.setText("درخواست تایید «دیدم و آماده‌ام»");
        swAck.setTextColor(UiKit.TEXT);
        // Acknowledgement is requested by default, which makes each recipient's card show the
        // acknowledge button.
        swAck.setChecked(true);
        swAck.setPadding(0, UiKit.dp(this, 10), 0, 0);
        layout.addView(swAck);

        final ScrollView sv = new ScrollView(this);
        DialogHelper.prepareDialogScrollView(sv, this);
        layout.setLayoutParams(DialogHelper.dialogScrollChildParams());
        DialogHelper.attachScrollChild(sv, layout);

        DialogHelper.show(this, DialogHelper.builder(this)
                .setTitle("ارسال اطلاعیه به پرسنل")
                .setView(DialogHelper.wrapDialogContent(this, sv))
                .setNegativeButton("انصراف", null)
                .setPositiveButton("ارسال به گوشی‌ها", DialogHelper.validated(() -> {
                    String title = etTitle.getText().toString().trim();
                    String body = etBody.getText().toString().trim();
                    // Both title and body are required; returning false reports the form as
                    // invalid to DialogHelper.validated.
                    if (title.isEmpty() || body.isEmpty()) {
                        Toast.makeText(this, "عنوان و متن پیام الزامی است.", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    int sel = rg.getCheckedRadioButtonId();
                    View checked = rg.findViewById(sel);
                    // With no checked option, index 3 (GENERAL) is used.
                    int idx = checked != null ? (Integer) checked.getTag() : 3;
                    try {
                        JSONObject payload = new JSONObject();
                        payload.put("title", title);
                        payload.put("body", body);
                        payload.put("category", catKeys[idx]);
                        // VISIT and HSE are sent as URGENT; every other category is sent as
                        // NORMAL.
                        payload.put("priority",
                                ("VISIT".equals(catKeys[idx]) || "HSE".equals(catKeys[idx])) ? "URGENT" : "NORMAL");
                        payload.put("target_type", swPresent.isChecked() ? "PRESENT" : "ALL");
                        payload.put("require_ack", swAck.isChecked());
                        NetworkHelper.sendAnnouncement(NetworkHelper.serverUrl(), identityManager, payload, new NetworkHelper.Callback() {
                            @Override public void onSuccess(JSONObject response) {
                                Toast.makeText(MainActivity.this,
                                        response.optString("message", "اطلاعیه ارسال شد."), Toast.LENGTH_LONG).show();
                            }
                            @Override public void onError(String errorMessage) {
                                Toast.makeText(MainActivity.this, "ارسال نشد: " + errorMessage, Toast.LENGTH_LONG).show();
                            }
                        });
                    } catch (Exception e) {
                        Toast.makeText(this, "خطا: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    // Returns true once the request is sent, or after a JSON error, so the result
                    // only arrives later as a toast.
                    return true;
                })));
    }

    /* -------------------------------------------------------- REGISTER OVERTIME */
    private void showRegisterOvertimeDialog() {
        // Feedback while the team list loads, because nothing else appears until the reply.
        Toast.makeText(this, "در حال دریافت لیست پرسنل زیرمجموعه...", Toast.LENGTH_SHORT).show();
        // Builds parallel id and label lists of the caller's team, excluding ADMIN users and the
        // caller, and opens the overtime form. An empty team gets an explanatory dialog instead.
        NetworkHelper.getTeamUsers(NetworkHelper.serverUrl(), identityManager, new NetworkHelper.Callback() {
            @Override public void onSuccess(JSONObject response) {
                final JSONArray users = response.optJSONArray("users");
                final List<Integer> ids = new ArrayList<>();
                final List<String> names = new ArrayList<>();
                if (users != null) {
                    for (int i = 0; i < users.length(); i++) {
                        JSONObject u = users.optJSONObject(i);
                        if (u == null) continue;
                        // ADMIN accounts are never offered as overtime targets.
                        if ("ADMIN".equals(u.optString("role"))) continue;
                        // Managers cannot register overtime for themselves.
                        if (u.optInt("id") == identityManager.getUserId()) continue;
                        ids.add(u.optInt("id"));
                        String code = u.optString("personnel_code", "");
                        names.add(u.optString("full_name") + (code.isEmpty() || "null".equals(code) ? "" : " (" + code + ")"));
                    }
                }
                // With nobody left after filtering, an explanation is shown instead of an empty
                // form.
                if (ids.isEmpty()) {
                    DialogHelper.show(MainActivity.this, DialogHelper.builder(MainActivity.this)
                            .setTitle("ثبت اضافه‌کاری")
                            .setMessage("هیچ پرسنلی زیرمجموعه شما تعریف نشده است. مدیر ارشد باید در پنل وب «مدیر مستقیم» پرسنل را شما تعیین کند.")
                            .setPositiveButton("متوجه شدم", null));
                    return;
                }
                buildOvertimeDialog(ids, names);
            }
            @Override public void onError(String errorMessage) {
                Toast.makeText(MainActivity.this, "خطا: " + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Builds the overtime form: staff, solar date, HH:MM duration, category and reason. On submit
     * it validates the values and converts them into a payload with an ISO date and a duration in
     * minutes.
     */
    private void buildOvertimeDialog(List<Integer> ids, List<String> names) {
        LinearLayout layout = DialogHelper.contentContainer(this);

        layout.addView(UiKit.text(this, "پرسنل:", 13, UiKit.TEXT, true));
        Spinner spUser = new Spinner(this);
        // Spinner positions match the ids list, so the selected position picks the user id
        // directly.
        spUser.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, names));
        layout.addView(spUser);

        TextView dl = UiKit.text(this, "تاریخ (شمسی):", 13, UiKit.TEXT, true);
        dl.setPadding(0, UiKit.dp(this, 12), 0, 0);
        layout.addView(dl);
        // The date is masked like the leave form and converted to ISO on submit.
        EditText etDate = new EditText(this);
        etDate.setInputType(InputType.TYPE_CLASS_PHONE);
        etDate.setText(ShamsiDateHelper.getTodaySolarString());
        // The same watcher class keeps this field in YYYY/MM/DD form.
        etDate.addTextChangedListener(new DateMaskWatcher(etDate));
        layout.addView(etDate);

        TextView hl = UiKit.text(this, "مدت اضافه‌کاری (ساعت:دقیقه):", 13, UiKit.TEXT, true);
        hl.setPadding(0, UiKit.dp(this, 12), 0, 0);
        layout.addView(hl);
        // The duration uses the time mask, so the text is HH:MM and means hours and minutes, not a
        // clock time.
        EditText etDuration = new EditText(this);
        etDuration.setInputType(InputType.TYPE_CLASS_PHONE);
        etDuration.setText("02:00");
        etDuration.addTextChangedListener(new TimeMaskWatcher(etDuration));
        layout.addView(etDuration);

        // Keys and names share positions, so the spinner position selects the key sent.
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
                // solarStringToIsoDate returns null for a date it cannot convert, which is
                // rejected below.
                String iso = ShamsiDateHelper.solarStringToIsoDate(etDate.getText().toString());
                String[] hm = etDuration.getText().toString().split(":");
                int minutes = 0;
                // 02:30 gives 150 minutes and 2 gives 120; unparsable text leaves 0, which is
                // rejected as invalid.
                try { minutes = Integer.parseInt(hm[0].trim()) * 60 + (hm.length > 1 && !hm[1].trim().isEmpty() ? Integer.parseInt(hm[1].trim()) : 0); } catch (Exception ignored) {}
                String reason = etReason.getText().toString().trim();
                // Checks run in order: date, then duration, then a reason of at least three
                // characters, and each failure keeps the form with a toast.
                if (iso == null) { Toast.makeText(this, "تاریخ نامعتبر است.", Toast.LENGTH_SHORT).show(); return false; }
                if (minutes <= 0) { Toast.makeText(this, "مدت اضافه‌کاری نامعتبر است.", Toast.LENGTH_SHORT).show(); return false; }
                if (reason.length() < 3) { Toast.makeText(this, "ذکر دلیل اضافه‌کاری الزامی است.", Toast.LENGTH_SHORT).show(); return false; }
                try {
                    JSONObject payload = new JSONObject();
                    // Math.max turns a missing selection (-1) into position 0.
                    payload.put("user_id", ids.get(Math.max(0, spUser.getSelectedItemPosition())));
                    payload.put("work_date", iso);
                    payload.put("minutes", minutes);
                    payload.put("category", catKeys[Math.max(0, spCat.getSelectedItemPosition())]);
                    payload.put("reason", reason);
                    NetworkHelper.createOvertime(NetworkHelper.serverUrl(), identityManager, payload, new NetworkHelper.Callback() {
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
                // Returns true once the request is sent; the server's answer arrives later as a
                // toast.
                return true;
            })));
    }

    /* ========== بهینه‌سازی باتری ========== */

    private boolean promptBatteryOptimizationIfNeeded() {
        // Battery optimisation exemptions exist from API 23; older devices report false, so the
        // background-location prompt can run.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // An already exempt app, or a missing PowerManager, shows nothing and returns false.
            if (pm == null || pm.isIgnoringBatteryOptimizations(getPackageName())) {
                return false;
            }
            SharedPreferences sp = getSharedPreferences("zalvadex_ui", MODE_PRIVATE);
            long last = sp.getLong("battery_prompt_at", 0L);
            // 24 x 60 x 60000 ms is one day, so the prompt appears at most once per day.
            if (System.currentTimeMillis() - last < 24L * 60L * 60_000L) {
                return false;
            }
            // The time is stored before the dialog shows, so dismissing it also counts toward the
            // one-day wait.
            sp.edit().putLong("battery_prompt_at", System.currentTimeMillis()).apply();
            DialogHelper.show(this, DialogHelper.builder(this)
                    .setTitle("فعال ماندن ثبت حضور در پس‌زمینه")
                    .setMessage("برای اینکه ورود و خروج شما حتی با صفحه خاموش و بدون اینترنت درست ثبت شود، اجازه دهید حاضریار از «بهینه‌سازی باتری» مستثنی شود.")
                    .setPositiveButton("اجازه می‌دهم", (d, w) -> {
                        try {
                            // The direct request needs the package URI; if no activity handles it,
                            // the general settings list opens instead.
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
            // True tells onCreate a dialog is showing, so the background-location prompt waits for
            // a later launch.
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /* ========== بیت روزانه ========== */

    /** بیت را نمایش می‌دهد و در صورت وجود، متن خوش‌آمد را به‌روز می‌کند. */
    private void showVerse(String l1, String l2, String poet, String greeting) {
        // Views are looked up on each call because the verse views are not kept in fields.
        View box = findViewById(R.id.layoutDailyVerse);
        TextView t1 = findViewById(R.id.tvDailyVerse1);
        TextView t2 = findViewById(R.id.tvDailyVerse2);
        TextView tp = findViewById(R.id.tvDailyVersePoet);
        // A missing first line or missing views leave the banner as it is, which is how an empty
        // cache shows nothing.
        if (box == null || t1 == null || l1 == null || l1.isEmpty()) return;
        t1.setText(l1);
        if (t2 != null) t2.setText(l2);
        if (tp != null) tp.setText("— " + poet);
        // The box shows only on HOME, so a verse arriving while a section is open stays hidden
        // until showDashboardView.
        box.setVisibility("HOME".equals(currentSection) ? View.VISIBLE : View.GONE);
        // A server greeting replaces the time-based greeting; the cached path passes null so the
        // greeting is kept.
        if (greeting != null && !greeting.isEmpty() && tvGreeting != null) {
            tvGreeting.setText(greeting);
        }
    }

    /** بیت ذخیره‌شده را فوراً نشان می‌دهد. */
    private void showCachedVerse() {
        // Empty strings from a fresh install make showVerse return without showing anything.
        SharedPreferences sp = getSharedPreferences("zalvadex_ui", MODE_PRIVATE);
        showVerse(sp.getString("verse_1", ""), sp.getString("verse_2", ""),
                sp.getString("verse_poet", ""), null);
    }

    /** بیت روزانه را از سرور می‌گیرد، ذخیره و نمایش می‌دهد. */
    private void loadDailyVerse() {
        // No identity manager means no authenticated request is possible, so nothing is fetched.
        if (identityManager == null) return;
        NetworkHelper.getDailyVerse(NetworkHelper.serverUrl(), identityManager, new NetworkHelper.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONObject v = response.optJSONObject("verse");
                if (v == null) return;
                JSONArray lines = v.optJSONArray("lines");
                // Fewer than two lines is treated as no verse, and the current banner stays.
                if (lines == null || lines.length() < 2) return;
                String l1 = lines.optString(0);
                String l2 = lines.optString(1);
                String poet = v.optString("poet", "");
                // The verse is cached before display, so the next launch shows it through
                // showCachedVerse before any network call.
                getSharedPreferences("zalvadex_ui", MODE_PRIVATE).edit()
                        .putString("verse_1", l1)
                        .putString("verse_2", l2)
                        .putString("verse_poet", poet)
                        .apply();
                // An empty greeting from the server leaves the current greeting unchanged.
                showVerse(l1, l2, poet, v.optString("greeting", ""));
            }
            @Override public void onError(String errorMessage) { /* بی‌صدا؛ بنر ساکت می‌ماند */ }
        });
    }

    /* ========== بنر ========== */

    /** نمایه و بیت بنر را باز یا بسته می‌کند. */
    private void setHeroExpanded(boolean expanded) {
        // Collapsing hides both the profile and the verse; expanding shows the verse only if its
        // first line has text.
        View profile = findViewById(R.id.layoutHeroProfile);
        if (profile != null) profile.setVisibility(expanded ? View.VISIBLE : View.GONE);
        View verse = findViewById(R.id.layoutDailyVerse);
        if (verse != null) {
            TextView t1 = findViewById(R.id.tvDailyVerse1);
            // The text itself decides whether a verse exists, since no separate flag is kept.
            boolean hasVerse = t1 != null && t1.getText() != null && t1.getText().length() > 0;
            verse.setVisibility(expanded && hasVerse ? View.VISIBLE : View.GONE);
        }
    }

    /* ========== وضعیت ========== */

    /** حالت بدون اینترنت را روی کارت وضعیت نشان می‌دهد. */
    private void showOfflineStatus() {
        // Posted to the UI thread because receivers and network error callbacks call it.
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
        // The separate background-location permission exists from API 29; older versions return at
        // once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        // Background location can only be requested after foreground fine location is granted, so
        // without it nothing is asked.
        if (!hasLocationPermissions()) return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        SharedPreferences sp = getSharedPreferences("zalvadex_ui", MODE_PRIVATE);
        long last = sp.getLong("bg_location_prompt_at", 0L);
        // 3 x 24 x 60 x 60000 ms is three days, the minimum gap between prompts.
        if (System.currentTimeMillis() - last < 3L * 24L * 60L * 60_000L) return;
        // As with the battery prompt, the time is saved before the dialog shows, so postponing
        // still starts the three-day wait.
        sp.edit().putLong("bg_location_prompt_at", System.currentTimeMillis()).apply();
        // The explanation dialog comes first; the system request is made only if the user
        // continues, with the result code BACKGROUND_LOCATION_REQUEST.
        DialogHelper.show(this, DialogHelper.builder(this)
                .setTitle("دسترسی همیشگی به موقعیت")
                .setMessage("برای اینکه بعد از خاموش و روشن شدن گوشی یا به‌روزرسانی برنامه، ثبت ورود و خروج خودکار ادامه پیدا کند، در صفحه بعد گزینه «همیشه مجاز» (Allow all the time) را انتخاب کنید.")
                .setPositiveButton("ادامه", (d, w) -> ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, BACKGROUND_LOCATION_REQUEST))
                .setNegativeButton("بعداً", null));
    }
}
