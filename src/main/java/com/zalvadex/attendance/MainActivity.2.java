package com.zalvadex.attendance;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.button.MaterialButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements LocationListener {

    // ---------- Drawer / Top ----------
    private DrawerLayout drawerLayout;
    private ImageButton btnOpenDrawer;
    private MaterialButton btnBackToDashboard;

    // ---------- Dashboard ----------
    private CardView cardFeedbackBanner;
    private MaterialButton btnFeedbackAcknowledge;
    private CardView cardSelfieAlert;
    private MaterialButton btnTakeSelfie;

    // ---------- Location identity/state ----------
    private DeviceIdentityManager identityManager;
    private int lastUnseenFeedbackId = -1;

    private File tempSelfieFile = null;
    private boolean isWaitingForGpsFix = false;
    private boolean pendingBiometricPing = false;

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
            tvDrawerVersion.setText("نسخه \u200e" + "1.4.0" + "\u200e");
        }

        // ---------- Selfie (Biometric) ----------
        if (btnTakeSelfie != null) {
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
        bindClick(R.id.cardAnnouncementPreview, v -> openNoticeBoardSection());
        bindClick(R.id.btnManagerAnnounce, v -> showSendAnnouncementDialog());
        bindClick(R.id.btnManagerOvertime, v -> showRegisterOvertimeDialog());
        bindClick(R.id.navNoticeBoard, v -> { closeDrawer(); openNoticeBoardSection(); });
        bindClick(R.id.navUploadFile, v -> { closeDrawer(); showUploadDialog(); });
        bindClick(R.id.navMyFiles, v -> { closeDrawer(); openMyFilesSection(); });
        bindClick(R.id.navSendAnnouncement, v -> { closeDrawer(); showSendAnnouncementDialog(); });
        bindClick(R.id.navTeamOvertime, v -> { closeDrawer(); showRegisterOvertimeDialog(); });
        bindClick(R.id.frameProfilePhoto, v -> loadProfileAndPhoto(true));

        if (btnFeedbackAcknowledge != null) {
            btnFeedbackAcknowledge.setOnClickListener(v -> {
                if (cardFeedbackBanner != null) cardFeedbackBanner.setVisibility(View.GONE);
                String uuid = identityManager.getDeviceUuid();
                NetworkHelper.markFeedbackSeen("http://203.0.113.10:4000", identityManager, uuid,
                        lastUnseenFeedbackId > 0 ? lastUnseenFeedbackId : null, null);
            });
        }
    }

    private void dispatchTakePictureIntent() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.CAMERA }, 3002);
            return;
        }
        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Hint for devices/emulators to open the front camera.
            takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", 1); // 1 = front in most legacy camera implementations
            takePictureIntent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);

            // Save the photo into a private temp file through FileProvider.
            try {
                tempSelfieFile = File.createTempFile("selfie_", ".jpg", getCacheDir());
                Uri photoUri = FileProvider.getUriForFile(this,
                        getPackageName() + ".fileprovider", tempSelfieFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception e) {
                // Without an output file the camera may still return a thumbnail in extras.get("data").
                tempSelfieFile = null;
            }

            startActivityForResult(takePictureIntent, 3001);
        } catch (Exception e) {
            Toast.makeText(this, "خطا در باز کردن دوربین: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 5101 || requestCode == 5102) { handleUploadResult(requestCode, resultCode, data); return; }

        try {
            if (requestCode == 3001 && resultCode == RESULT_OK) {
                // Decode from the output file, falling back to the thumbnail in extras.get("data").
                Bitmap imageBitmap = decodeSelfieFromCapture(data);
                if (imageBitmap != null) {
                    uploadSelfieBitmap(imageBitmap);
                } else {
                    Toast.makeText(this, "تصویر سلفی دریافت نشد. دوباره تلاش کنید.",
                            Toast.LENGTH_LONG).show();
                }
            } else if (requestCode == 3001) {
                cleanupTempSelfieFile();
            }
        } catch (Exception e) {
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
        Bitmap imageBitmap = null;

        // 1) Use the output file written through FileProvider, with inSampleSize downscaling for large photos.
        if (tempSelfieFile != null && tempSelfieFile.exists() && tempSelfieFile.length() > 0) {
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(tempSelfieFile.getAbsolutePath(), opts);
                int sample = 1;
                int maxDim = Math.max(opts.outWidth, opts.outHeight);
                while (maxDim / sample > 900) sample *= 2; // keep the longest edge ~900px for upload
                opts.inJustDecodeBounds = false;
                opts.inSampleSize = sample;
                Bitmap decoded = BitmapFactory.decodeFile(tempSelfieFile.getAbsolutePath(), opts);
                // Apply EXIF orientation read from the original file.
                imageBitmap = applyExifRotation(decoded, tempSelfieFile.getAbsolutePath());
            } catch (Exception ignored) {}
        }
        cleanupTempSelfieFile();
        // 2) Fallback to the thumbnail Bitmap when no output file is available.
        if (imageBitmap == null && data != null && data.getExtras() != null) {
            Object value = data.getExtras().get("data");
            if (value instanceof Bitmap) imageBitmap = (Bitmap) value;
        }
        return imageBitmap;
    }
    private void uploadSelfieBitmap(Bitmap bitmap) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
            byte[] imageBytes = byteArrayOutputStream.toByteArray();
            String base64String = Base64.encodeToString(imageBytes, Base64.NO_WRAP);

            String deviceUuid = identityManager.getDeviceUuid();

            if (btnTakeSelfie != null) {
                btnTakeSelfie.setText("در حال ثبت تصویر در سرور...");
                btnTakeSelfie.setEnabled(false);
            }

            NetworkHelper.uploadSelfie("http://203.0.113.10:4000", identityManager, deviceUuid, base64String, new NetworkHelper.Callback() {
                @Override
                public void onSuccess(JSONObject response) {
                    JSONObject faceMatch = response.optJSONObject("faceMatch");
                    String status = faceMatch != null ? faceMatch.optString("status", "") : response.optString("faceMatchStatus", "");
                    double similarity = faceMatch != null
                            ? faceMatch.optDouble("confidencePercent", 0.0)
                            : response.optDouble("faceSimilarity", 0.0);
                    String msg = response.optString("message", "تصویر سلفی ثبت گردید.");

                    if (btnTakeSelfie != null) {
                        btnTakeSelfie.setEnabled(true);
                        if ("MATCHED".equals(status)) {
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

                    if ("MATCHED".equals(status)) {
                        if (cardSelfieAlert != null) cardSelfieAlert.setVisibility(View.GONE);
                        if (btnTakeSelfie != null) btnTakeSelfie.setVisibility(View.GONE);

                        Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
                        appendLog(" " + msg);
                    } else if ("MISMATCH".equals(status) || "SPOOF_DETECTED".equals(status) || "NO_FACE_DETECTED".equals(status)) {
                        appendLog("نتیجه هوش مصنوعی چهره:" + msg); // تطبیق ناموفق: پیشنهاد سلفی مجدد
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
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return false;
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void checkAndPromptGpsSettings() {
        if (!isGpsEnabled()) {
            DialogHelper.show(this, DialogHelper.builder(this)
                    .setTitle("موقعیت مکانی (GPS) غیرفعال است")
                    .setMessage("برای ثبت خودکار تردد و محاسبه فاصله تا کارگاه، لطفاً مکان\u200cیاب (GPS) گوشی را روشن کنید.")
                    .setCancelable(false)
                    .setPositiveButton("روشن کردن GPS", (dialog, which) -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                    .setNegativeButton("بعداً", null));
        }
    }

    private Location getBestAvailableLocation(LocationManager lm) {
        if (lm == null) return null;
        Location bestLocation = null;
        try {
            List<String> providers = lm.getAllProviders();
            for (String provider : providers) {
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
                if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 2f, this);
                if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000L, 2f, this);
            }
        } catch (SecurityException se) { se.printStackTrace(); }
    }

    private void stopActiveLocationUpdates() {
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) lm.removeUpdates(this);
        } catch (Exception ignored) {}
    }

    private void performLocationPing(boolean isBiometricVerified) {
        if (!hasLocationPermissions()) { checkPermissions(); return; }

        // بررسی روشن بودن GPS پیش از واکشی موقعیت
        if (!isGpsEnabled()) {
            checkAndPromptGpsSettings();
            return;
        }

        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location loc = getBestAvailableLocation(lm);
        boolean isFresh = (loc != null && (System.currentTimeMillis() - loc.getTime()) < 120000);
        if (loc != null && isFresh) {
            isWaitingForGpsFix = false;

            // شناسایی اپلیکیشن‌های جعلی ماهواره
            boolean isMock = DeviceFingerprintHelper.isMockLocation(loc);
            if (isMock) {
                // ثبت هشدار در لاگ در صورت موقعیت ساختگی
                appendLog("هشدار: شبیه\u200cساز موقعیت (Fake GPS) روی این گوشی فعال است!");
            }

            sendCoordinates(loc.getLatitude(), loc.getLongitude(), loc.getAccuracy(), isBiometricVerified, isMock);
        } else {
            isWaitingForGpsFix = true;
            pendingBiometricPing = isBiometricVerified;
            startActiveLocationUpdates();
            appendLog("در حال دریافت موقعیت دقیق GPS ماهواره\u200cای، لطفاً چند لحظه صبر کنید...");
            Toast.makeText(this, "در حال برقراری ارتباط با ماهواره\u200cهای GPS...", Toast.LENGTH_SHORT).show();
            // ارسال آخرین مختصات قدیمی‌تر تا رسیدن موقعیت تازه
            if (loc != null) {
                boolean isMock = DeviceFingerprintHelper.isMockLocation(loc);
                sendCoordinates(loc.getLatitude(), loc.getLongitude(), loc.getAccuracy(), isBiometricVerified, isMock);
            }
        }
    }

}
