package com.zalvadex.attendance;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.button.MaterialButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements LocationListener {
    private DeviceIdentityManager identityManager;
    private File tempUploadPhoto = null;
    private UploadDraft pendingUpload = null;

    private static final class UploadDraft {
        String category = "MISSION_PROOF";
        String title = "";
        String description = "";
        int requestId = 0;
    }

    private void showUploadDialog() {
        pendingUpload = new UploadDraft();
        LinearLayout layout = DialogHelper.contentContainer(this);

        layout.addView(UiKit.text(this,
                "عکس یا فایل PDF برای مدیر ارسال کنید؛ مثلاً عکس از محل مأموریت برای اثبات حضور. موقعیت GPS لحظه ارسال هم ضمیمه می‌شود.",
                12, UiKit.TEXT_2, false));

        TextView catLabel = UiKit.text(this, "نوع مدرک:", 13, UiKit.TEXT, true);
        catLabel.setPadding(0, UiKit.dp(this, 14), 0, UiKit.dp(this, 4));
        layout.addView(catLabel);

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
        missionIds.add(0);
        missionNames.add("— بدون ارتباط با مأموریت —");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, missionNames);
        spMission.setAdapter(adapter);
        layout.addView(spMission);

        // نمایش لیست مأموریت‌های ردنشده کاربر.
        NetworkHelper.getMyRequests("http://203.0.113.10:4000", identityManager, identityManager.getDeviceUuid(), new NetworkHelper.Callback() {
            @Override public void onSuccess(JSONObject response) {
                JSONArray arr = response.optJSONArray("requests");
                if (arr == null) return;
                for (int i = 0; i < arr.length() && missionIds.size() < 15; i++) {
                    JSONObject r = arr.optJSONObject(i);
                    if (r == null || !"MISSION".equals(r.optString("request_type"))) continue;
                    if ("REJECTED".equals(r.optString("status"))) continue;
                    missionIds.add(r.optInt("id"));
                    String dest = r.optString("destination", "");
                    missionNames.add(ShamsiDateHelper.toPersianDigits(r.optString("start_date", "")) + (dest.isEmpty() || "null".equals(dest) ? "" : " — " + dest));
                }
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
        LinearLayout.LayoutParams b1 = new LinearLayout.LayoutParams(-1, UiKit.dp(this, 56));
        b1.topMargin = UiKit.dp(this, 16);
        btnCamera.setLayoutParams(b1);
        layout.addView(btnCamera, b1);

        MaterialButton btnFile = new MaterialButton(this);
        btnFile.setText("انتخاب عکس یا PDF از گوشی");
        btnFile.setIconResource(R.drawable.ic_doc);
        btnFile.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
        btnFile.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#6D28D9")));
        btnFile.setCornerRadius(UiKit.dp(this, 16));
        LinearLayout.LayoutParams b2 = new LinearLayout.LayoutParams(-1, UiKit.dp(this, 56));
        b2.topMargin = UiKit.dp(this, 8);
        layout.addView(btnFile, b2);

        ScrollView sv = new ScrollView(this);
        DialogHelper.prepareDialogScrollView(sv, this);
        layout.setLayoutParams(DialogHelper.dialogScrollChildParams());
        DialogHelper.attachScrollChild(sv, layout);
        AlertDialog dlg = DialogHelper.showAndGet(this, DialogHelper.builder(this)
                .setTitle("ارسال مدرک برای مدیر")
                .setView(DialogHelper.wrapDialogContent(this, sv))
                .setNegativeButton("انصراف", null));

        View.OnClickListener collect = v -> {
            View checked = rg.findViewById(rg.getCheckedRadioButtonId());
            pendingUpload.category = checked != null ? String.valueOf(checked.getTag()) : "MISSION_PROOF";
            pendingUpload.title = etTitle.getText().toString().trim();
            pendingUpload.description = etDesc.getText().toString().trim();
            int pos = spMission.getSelectedItemPosition();
            pendingUpload.requestId = (pos > 0 && pos < missionIds.size()) ? missionIds.get(pos) : 0;
            if (dlg != null) dlg.dismiss();
            if (v == btnCamera) startUploadCamera(); else startUploadFilePicker();
        };
        btnCamera.setOnClickListener(collect);
        btnFile.setOnClickListener(collect);
    }

    private void startUploadCamera() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 5103);
            return;
        }
        try {
            tempUploadPhoto = File.createTempFile("upload_", ".jpg", getCacheDir());
            Uri photoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", tempUploadPhoto);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, 5101);
        } catch (Exception e) {
            Toast.makeText(this, "دوربین باز نشد: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void startUploadFilePicker() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/pdf"});
            startActivityForResult(intent, 5102);
        } catch (Exception e) {
            try {
                Intent fallback = new Intent(Intent.ACTION_GET_CONTENT);
                fallback.setType("*/*");
                fallback.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(fallback, 5102);
            } catch (Exception e2) {
                Toast.makeText(this, "انتخاب فایل در این گوشی پشتیبانی نمی‌شود.", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void handleUploadResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            if (tempUploadPhoto != null) { tempUploadPhoto.delete(); tempUploadPhoto = null; }
            return;
        }
        UploadDraft draft = pendingUpload != null ? pendingUpload : new UploadDraft();
        Toast.makeText(this, "در حال آماده‌سازی و ارسال فایل...", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            String base64 = null;
            String fileName = "file";
            String error = null;
            try {
                if (requestCode == 5101) {
                    if (tempUploadPhoto == null || !tempUploadPhoto.exists()) throw new Exception("عکس دریافت نشد");
                    base64 = compressImageToBase64(Uri.fromFile(tempUploadPhoto), tempUploadPhoto.getAbsolutePath());
                    fileName = "photo_" + System.currentTimeMillis() + ".jpg";
                    tempUploadPhoto.delete();
                    tempUploadPhoto = null;
                } else {
                    Uri uri = data != null ? data.getData() : null;
                    if (uri == null) throw new Exception("فایلی انتخاب نشد");
                    String mime = getContentResolver().getType(uri);
                    fileName = queryDisplayName(uri);
                    if (mime != null && mime.equals("application/pdf")) {
                        byte[] bytes = readAllBytes(uri, 10485760);
                        if (bytes == null) throw new Exception("حجم فایل PDF بیشتر از ۱۰ مگابایت است");
                        base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
                    } else if (mime != null && mime.startsWith("image/")) {
                        base64 = compressImageToBase64(uri, null);
                        if (!fileName.toLowerCase(Locale.US).endsWith(".jpg")) {
                            fileName = fileName.replaceAll("\\.[^.]+$", "") + ".jpg";
                        }
                    } else {
                        throw new Exception("فقط عکس یا فایل PDF قابل ارسال است");
                    }
                }
            } catch (Exception e) {
                error = e.getMessage();
            }
            final String fError = error;
            final String fBase64 = base64;
            final String fName = fileName;
            final UploadDraft fDraft = draft;
            runOnUiThread(() -> {
                if (fError != null || fBase64 == null) {
                    Toast.makeText(this, "خطا: " + (fError != null ? fError : "فایل خوانده نشد"), Toast.LENGTH_LONG).show();
                    return;
                }
                sendAttachment(fDraft, fBase64, fName);
            });
        }).start();
    }

    private String compressImageToBase64(Uri uri, @Nullable String exifPath) throws Exception {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, opts);
        }
        int maxDim = Math.max(opts.outWidth, opts.outHeight);
        int sample = 1;
        while (maxDim / sample > 2400) sample *= 2;
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        Bitmap bmp;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bmp = BitmapFactory.decodeStream(in, null, opts);
        }
        if (bmp == null) throw new Exception("تصویر قابل خواندن نیست");
        bmp = applyExifRotation(bmp, exifPath);
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        float scale = Math.min(1f, 1600f / Math.max(w, h));
        if (scale < 1f) {
            bmp = Bitmap.createScaledBitmap(bmp, Math.round(w * scale), Math.round(h * scale), true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 82, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private byte[] readAllBytes(Uri uri, int maxBytes) throws Exception {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                if (out.size() > maxBytes) return null;
            }
            return out.toByteArray();
        }
    }

    private String queryDisplayName(Uri uri) {
        try {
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
        return "file_" + System.currentTimeMillis();
    }

    private void sendAttachment(UploadDraft draft, String base64, String fileName) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("fileBase64", base64);
            payload.put("fileName", fileName);
            payload.put("category", draft.category);
            if (!draft.title.isEmpty()) payload.put("title", draft.title);
            if (!draft.description.isEmpty()) payload.put("description", draft.description);
            if (draft.requestId > 0) payload.put("requestId", draft.requestId);
            // موقعیت GPS لحظه ارسال (برای اثبات محل حضور در مأموریت).
            if (hasLocationPermissions()) {
                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                Location loc = getBestAvailableLocation(lm);
                if (loc != null && Math.abs(System.currentTimeMillis() - loc.getTime()) < 10 * 60 * 1000L) {
                    payload.put("lat", loc.getLatitude());
                    payload.put("lng", loc.getLongitude());
                    payload.put("accuracy", loc.getAccuracy());
                }
            }
            NetworkHelper.uploadAttachment("http://203.0.113.10:4000", identityManager, payload, new NetworkHelper.Callback() {
                @Override public void onSuccess(JSONObject response) {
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

}
