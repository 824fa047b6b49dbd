package com.zalvadex.attendance;

import android.content.Context;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.LocationListener;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements LocationListener {
    private static final class UploadDraft {
        String category = "MISSION_PROOF";
        String title = "";
        String description = "";
        int requestId = 0;
    }

    private DeviceIdentityManager identityManager;
    private OfflinePingManager offlinePingManager;

    private CardView cardOfflineSync;
    private TextView tvOfflineSyncCount;

    private CardView cardFeedbackBanner;
    private TextView tvFeedbackTitle;
    private TextView tvFeedbackMessage;
    private MaterialButton btnFeedbackAcknowledge;

    private ConnectivityManager.NetworkCallback networkCallback;


    private int lastUnseenFeedbackId = -1;
    private File tempUploadPhoto = null;
    private UploadDraft pendingUpload = null;
    private File tempSelfieFile = null;

    @Override
    protected void onResume() {
        super.onResume();
        // دروازه اجبار به‌روزرسانی: در صورت نیاز، ادامه کار متوقف می‌شود.
        if (AppUpdateManager.enforceGate(this)) return;
        AppUpdateManager.checkRemote(this);
        try {
            IntentFilter filter = new IntentFilter("com.zalvadex.attendance.LOCATION_UPDATE");
            ContextCompat.registerReceiver(this, locationReceiver, filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(this, notificationsReceiver,
                    new IntentFilter("com.zalvadex.attendance.NOTIFICATIONS_CHANGED"),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // پس از دست‌دهی خودکار با سرور، کارهای شبکه‌ای اجرا می‌شوند
        performAutoHandshake(this::runOnResumeNetworkTasks);
    }

    private void runOnResumeNetworkTasks() {
        // ارسال فوری گزارش‌های خطای ذخیره‌شده
        CrashReporter.scheduleUpload(this, 0L);
        updateOfflineSyncUI();
        if (offlinePingManager != null && offlinePingManager.getPendingCount() > 0) {
            performOfflineSync(false);
        }
        if (hasLocationPermissions()) {
            checkAndPromptGpsSettings();
            startActiveLocationUpdates();
            performLocationPing(false);
        }

        checkManagerFeedback();
        loadProfileAndPhoto(false);
        loadDailyVerse();
        refreshNoticePreview();
        // دریافت و نمایش اعلان‌های جدید
        ZalvadexNotifier.pollAndShow(this, identityManager);
    }

    private void updateOfflineSyncUI() {
        if (offlinePingManager == null) return;
        updateOfflineSyncUI(offlinePingManager.getPendingCount());
    }

    private void updateOfflineSyncUI(int count) {
        runOnUiThread(() -> {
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
            if (cm != null && networkCallback != null) cm.unregisterNetworkCallback(networkCallback);
        } catch (Exception ignored) {}
        networkCallback = null;
        super.onDestroy();
    }

    // =========================================================================
    //  حفظ مسیر فایل‌های موقت دوربین و پیش‌نویس آپلود در صورت مرگ پردازش
    // =========================================================================

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (tempSelfieFile != null) out.putString("tempSelfie", tempSelfieFile.getAbsolutePath());
        if (tempUploadPhoto != null) out.putString("tempUpload", tempUploadPhoto.getAbsolutePath());
        if (pendingUpload != null) {
            out.putString("up_cat", pendingUpload.category);
            out.putString("up_title", pendingUpload.title);
            out.putString("up_desc", pendingUpload.description);
            out.putInt("up_req", pendingUpload.requestId);
        }
    }

    private void restoreCameraState(Bundle in) {
        if (in == null) return;
        String sp = in.getString("tempSelfie");
        if (sp != null) tempSelfieFile = new File(sp);
        String up = in.getString("tempUpload");
        if (up != null) tempUploadPhoto = new File(up);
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
        if (bmp == null || jpegPath == null) return bmp;
        try {
            ExifInterface ei = new ExifInterface(jpegPath);
            int o = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int deg = 0;
            if (o == ExifInterface.ORIENTATION_ROTATE_90) deg = 90;
            else if (o == ExifInterface.ORIENTATION_ROTATE_180) deg = 180;
            else if (o == ExifInterface.ORIENTATION_ROTATE_270) deg = 270;
            if (deg == 0) return bmp;
            Matrix m = new Matrix();
            m.postRotate(deg);
            return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        } catch (Exception ignored) {
        }
        return bmp;
    }

    private void registerNetworkCallback() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    runOnUiThread(() -> {
                        appendLog("اتصال اینترنت برقرار شد. بررسی صف ترددهای آفلاین...");
                        if (offlinePingManager != null && offlinePingManager.getPendingCount() > 0) {
                            performOfflineSync(false);
                        }
                        // ارسال خودکار گزارش‌های خطای ذخیره‌شده به محض برقراری شبکه
                        if (CrashReporter.getPendingFileCount(MainActivity.this) > 0) {
                            appendLog("ارسال خودکار گزارش‌های خطای ذخیره‌شده...");
                        }
                        CrashReporter.flushOnReconnect(MainActivity.this);
                    });
                }
            };
            cm.registerDefaultNetworkCallback(networkCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void performOfflineSync(boolean userTriggered) {
        if (offlinePingManager == null) return;
        if (!OfflinePingManager.SYNC_IN_PROGRESS.compareAndSet(false, true)) {
            return;
        }

        int count = offlinePingManager.getPendingCount();
        if (count == 0) {
            if (userTriggered) Toast.makeText(this, "هیچ موقعیت آفلاینی در صف ارسال وجود ندارد.", Toast.LENGTH_SHORT).show();
            updateOfflineSyncUI(0);
            OfflinePingManager.SYNC_IN_PROGRESS.set(false);
            return;
        }

        if (userTriggered) Toast.makeText(this, "در حال همگام‌سازی " + count + " موقعیت آفلاین...", Toast.LENGTH_SHORT).show();

        int currentUserId = identityManager != null ? identityManager.getUserId() : -1;
        final OfflinePingManager.PingBatch batch = offlinePingManager.getPendingBatch(50, currentUserId);
        if (batch.rowIds.isEmpty()) {
            OfflinePingManager.SYNC_IN_PROGRESS.set(false);
            return;
        }

        String devUuid = identityManager.getDeviceUuid();
        String devFp = identityManager.getHardwareFingerprint();

        NetworkHelper.syncOfflinePings("http://203.0.113.10:4000", identityManager, devUuid, devFp, batch.jsonArray, new NetworkHelper.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (offlinePingManager != null) {
                    offlinePingManager.deleteSyncedPings(batch.rowIds);
                }
                OfflinePingManager.SYNC_IN_PROGRESS.set(false);
                int remaining = offlinePingManager != null ? offlinePingManager.getPendingCount(currentUserId) : 0;
                updateOfflineSyncUI(remaining);
                if (remaining > 0) {
                    performOfflineSync(userTriggered);
                    return;
                }
                appendLog("همگام‌سازی موقعیت‌های آفلاین با سرور با موفقیت انجام شد.");
                Toast.makeText(MainActivity.this, "کلیه ترددهای آفلاین در سرور ثبت گردیدند.", Toast.LENGTH_LONG).show();
                performLocationPing(false);
            }

            @Override
            public void onRejected(int code, JSONObject body) {
                // دستهٔ ردشده از صف حذف می‌شود
                if (offlinePingManager != null) {
                    offlinePingManager.deleteSyncedPings(batch.rowIds);
                }
                OfflinePingManager.SYNC_IN_PROGRESS.set(false);
                updateOfflineSyncUI();
            }

            @Override
            public void onError(String msg) {
                OfflinePingManager.SYNC_IN_PROGRESS.set(false);
                if (userTriggered) Toast.makeText(MainActivity.this, "خطا در همگام‌سازی: " + msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopActiveLocationUpdates();
        try { 
            unregisterReceiver(locationReceiver); 
        } catch (Exception ignored) {
        }
        try {
            unregisterReceiver(notificationsReceiver);
        } catch (Exception ignored) {
        }
    }

    private void checkManagerFeedback() {
        String deviceUuid = identityManager.getDeviceUuid();
        NetworkHelper.getFeedback("http://203.0.113.10:4000", identityManager, deviceUuid, new NetworkHelper.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    int unseenCount = response.optInt("unseenCount", 0);
                    JSONArray feedback = response.optJSONArray("feedback");
                    if (unseenCount > 0 && feedback != null && feedback.length() > 0) {
                        for (int i = 0; i < feedback.length(); i++) {
                            JSONObject item = feedback.getJSONObject(i);
                            if (item.optInt("seen_by_user", 0) == 0) {
                                int requestId = item.optInt("id", -1);
                                lastUnseenFeedbackId = requestId;
                                String status = item.optString("status", "");
                                String type = item.optString("request_type", "");
                                String typeFa = "MISSION".equals(type) ? "مأموریت" : "مرخصی";
                                String note = UiKit.str(item, "manager_note");

                                if (cardFeedbackBanner != null) {
                                    cardFeedbackBanner.setVisibility(View.VISIBLE);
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
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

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
                if (which == 0) {
                    showCreateRequestDialog();
                } else {
                    showMyRequestsDialog();
                }
            })
            .setNegativeButton("بستن", null));
    }
}
