package com.zalvadex.attendance;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements LocationListener {

    private static final String TAG = "Zalvadex";
    private static final int REQ_CODE_PERMISSIONS = 2001;

    private static final String SERVER_URL = "http://203.0.113.10:4000";

    // Status dashboard components
    private android.widget.LinearLayout layoutStatusContainer;
    private android.widget.TextView tvLastSync;
    private android.widget.TextView tvPresenceStatus;
    private android.widget.TextView tvZoneName;
    private android.widget.TextView tvTrackingStatus;

    // Selfie verification prompt
    private CardView cardSelfieAlert;
    private MaterialButton btnTakeSelfie;
    private android.widget.TextView tvSelfieAlertTitle;
    private android.widget.TextView tvSelfieAlertDesc;

    // Management
    private DeviceIdentityManager identityManager;
    private OfflinePingManager offlinePingManager;
    private boolean isWaitingForGpsFix = false;
    private boolean pendingBiometricPing = false;

    @Override
    public void onLocationChanged(Location location) {
        if (location == null) return;

        // Only the first fix received while waiting is sent to the server
        if (isWaitingForGpsFix) {
            isWaitingForGpsFix = false;
            boolean isMock = DeviceFingerprintHelper.isMockLocation(location);
            appendLog(String.format(Locale.getDefault(), "موقعیت جدید GPS دریافت شد: %.5f, %.5f (دقت: %.1fm)", 
                    location.getLatitude(), location.getLongitude(), location.getAccuracy()));
            
            sendCoordinates(location.getLatitude(), location.getLongitude(), location.getAccuracy(), pendingBiometricPing, isMock);
            pendingBiometricPing = false; // Reset flag after ping
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        appendLog("سرویس " + provider + " روشن شد.");
        startActiveLocationUpdates();
    }
    @Override
    public void onProviderDisabled(String provider) {
        appendLog("سرویس " + provider + " خاموش شد.");
    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    private void sendCoordinates(double lat, double lng, float accuracy, boolean biometricVerified, boolean isMockLocation) {
        int userId = identityManager.getUserId();
        String deviceUuid = identityManager.getDeviceUuid();
        String deviceFingerprint = identityManager.getHardwareFingerprint();

        String bioStatusText = biometricVerified ? "[با اثر انگشت ]" : "[فاقد اثر انگشت ]";
        String mockText = isMockLocation ? "[ Fake GPS]" : "";
        appendLog(String.format(Locale.getDefault(), "ارسال مختصات: Lat: %.5f, Lng: %.5f %s %s", lat, lng, bioStatusText, mockText));

        NetworkHelper.sendLocationPing(SERVER_URL, userId, deviceUuid, deviceFingerprint, lat, lng, accuracy, biometricVerified, isMockLocation, new NetworkHelper.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                updateStatusUI(lat, lng, accuracy, biometricVerified, response);
                
                // Background sync of any pending offline pings after successful network ping
                if (offlinePingManager != null && offlinePingManager.getPendingCount() > 0) {
                    performOfflineSync(false);
                }
            }

            @Override
            public void onRejected(int statusCode, JSONObject body) {
                String msg = "";
                if (body != null) {
                    msg = body.optString("message", "");
                }
                
                if (msg.isEmpty()) {
                    msg = "موقعیت ارسالی توسط سرور پذیرفته نشد.";
                }
                
                // Show rejected state
                applyStatusVisual(R.drawable.tile_rose, R.drawable.ic_warning, "#FB7185");
                if (tvPresenceStatus != null) tvPresenceStatus.setText("ثبت موقعیت پذیرفته نشد");
                if (tvZoneName != null) tvZoneName.setText(msg);
                
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(String errorMessage) {
                appendLog("خطا در اتصال به سرور:" + errorMessage);
                
                // Server unreachable: keep the ping offline for a later sync
                if (offlinePingManager != null) {
                    Location fallbackLoc = new Location("gps");
                    fallbackLoc.setLatitude(lat);
                    fallbackLoc.setLongitude(lng);
                    fallbackLoc.setAccuracy(accuracy);
                    fallbackLoc.setTime(System.currentTimeMillis());
                    
                    offlinePingManager.savePing(userId, deviceUuid, deviceFingerprint, fallbackLoc, biometricVerified, isMockLocation);
                    updateOfflineSyncUI();
                    showOfflineStatus();
                    appendLog("اینترنت قطع است. موقعیت به صورت آفلاین در حافظه گوشی ذخیره شد (تعداد:" + offlinePingManager.getPendingCount() + ")");
                    Toast.makeText(MainActivity.this, "اینترنت در دسترس نیست؛ تردد به صورت آفلاین ذخیره شد.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(MainActivity.this, "خطا در اتصال به سرور", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void updateStatusUI(double lat, double lng, float accuracy, boolean biometricVerified, JSONObject response) {
        if (response == null) return;
        boolean isInside = response.optBoolean("isInside", false);
        JSONObject zoneObj = response.optJSONObject("zone");
        String zoneName = (zoneObj != null) ? zoneObj.optString("name", "کارگاه") : "خارج از محدوده کارگاه";
        
        String nowTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
        if (tvLastSync != null) {
            tvLastSync.setText("آخرین بررسی موقعیت: " + ShamsiDateHelper.toPersianDigits(nowTime));
        }

        // Refresh today's check-in summary
        refreshTodaySummary();

        // Selfie verification UI mapping from server status
        if (cardSelfieAlert != null) {
            boolean needsSelfie = response.optBoolean("needsSelfieVerification", false);
            String selfieStatus = response.optString("selfieStatus", "NONE");
            
            if (isInside && needsSelfie) {
                cardSelfieAlert.setVisibility(View.VISIBLE);
                if (btnTakeSelfie != null) btnTakeSelfie.setVisibility(View.VISIBLE);
                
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
                cardSelfieAlert.setVisibility(View.GONE);
                if (btnTakeSelfie != null) btnTakeSelfie.setVisibility(View.GONE);
            }
        }

        // Presence status card
        if (layoutStatusContainer != null && tvPresenceStatus != null && tvZoneName != null) {
            boolean hasNoAssignedZones = response.optBoolean("hasNoAssignedZones", false);
            if (hasNoAssignedZones) {
                applyStatusVisual(R.drawable.tile_amber, R.drawable.ic_warning, "#FBBF24");
                tvPresenceStatus.setText("فاقد کارگاه مجاز (عدم تخصیص)");
                tvZoneName.setText("شما به هیچ کارگاهی منتسب نشده‌اید (با مدیر تماس بگیرید)");
            } else if (isInside && !response.optBoolean("checkedIn", true)) {
                // Inside geofence but backend didn't allow check-in yet: surface why
                applyStatusVisual(R.drawable.tile_amber, R.drawable.ic_location, "#FBBF24");
                tvPresenceStatus.setText("در محدوده کارگاه — ورود هنوز ثبت نشده");
                String why = response.optString("accuracyMessage", "");
                if (why.isEmpty() || "null".equals(why)) {
                    String ignoredReason = response.optString("ignoredReason", "");
                    if ("JUMP".equals(ignoredReason)) {
                        why = "موقعیت گوشی ناپایدار است؛ چند لحظه صبر کنید تا موقعیت دقیق ثبت شود.";
                    } else {
                        why = "در حال تأیید موقعیت شما...";
                    }
                }
                tvZoneName.setText(zoneName + " | " + why);
            } else if (isInside) {
                applyStatusVisual(R.drawable.tile_emerald, R.drawable.ic_check_circle, "#34D399");
                tvPresenceStatus.setText("حاضر در کارگاه");
                tvZoneName.setText("مستقر در: " + zoneName);
            } else {
                applyStatusVisual(R.drawable.tile_rose, R.drawable.ic_location, "#FB7185");
                tvPresenceStatus.setText("خارج از محدوده کارگاه");
                tvZoneName.setText("محدوده کارگاه: در نزدیکی کارگاه نیستید");
            }
        }

        JSONObject eventObj = response.optJSONObject("event");
        if (eventObj != null) {
            String msg = eventObj.optString("message", "");
            if (!msg.isEmpty()) {
                appendLog(" " + msg);
            }
        }
    }

    private void startTrackingService() {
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
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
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

    private void appendLog(String message) {
        Log.d(TAG, message);
    }

    private boolean hasLocationPermissions() {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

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

        if (!needed.isEmpty()) {
            ActivityCompat.requestPermissions(this, needed.toArray(new String[0]), REQ_CODE_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 5103) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startUploadCamera();
            } else {
                android.widget.Toast.makeText(this, "برای گرفتن عکس، دسترسی دوربین لازم است.", android.widget.Toast.LENGTH_SHORT).show();
            }
            return;
        }
        
        if (requestCode == 3002) {
            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                dispatchTakePictureIntent();
            } else {
                android.widget.Toast.makeText(this, "جهت ثبت سلفی چهره، دسترسی به دوربین الزامی است.", android.widget.Toast.LENGTH_SHORT).show();
            }
            return;
        }

        if (requestCode == REQ_CODE_PERMISSIONS) {
            // Tracking starts if at least one of the requested permissions was granted
            boolean allGranted = false;
            for (int res : grantResults) {
                if (res == PackageManager.PERMISSION_GRANTED) {
                    allGranted = true;
                    break;
                }
            }

            if (allGranted) {
                appendLog("مجوزهای لازم تایید شد.");
                
                startTrackingService();
            } else {
                appendLog("برخی مجوزها توسط کاربر تایید نشد.");
                if (tvTrackingStatus != null) {
                    tvTrackingStatus.setText("غیرفعال");
                    tvTrackingStatus.setBackgroundTintList(android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#E11D48")));
                }
            }
        }
    }

}
