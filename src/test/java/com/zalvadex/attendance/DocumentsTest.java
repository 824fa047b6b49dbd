/*
 * Sending documents from the dashboard's upload dialog. A camera photo is written into the
 * FileProvider file named in the camera intent, compressed, and sent with the dialog's category,
 * title, description, chosen mission and GPS fix. Picked files reach the app through a test
 * content provider and a stubbed input stream; only images and PDFs of at most 10 MB pass, and a
 * PNG is sent as JPEG. The last test seeds reviewed uploads and reads their cards in the My Files
 * section.
 */
package com.zalvadex.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Real JPEG and PNG encoding and decoding need the native graphics. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentsTest extends AppTestBase {

    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes; the tests use this size and one byte more to show that
     * the limit is inclusive.
     */
    private static final int TEN_MB = 10 * 1024 * 1024;

    /** The phone's document provider that the file picker hands a Uri from: each file has a type and a name. */
    public static class PhoneDocuments extends ContentProvider {
        /**
         * This map is static and never cleared, so names put in by one test remain for later ones.
         */
        static final Map<String, String> types = new HashMap<>();

        @Override public boolean onCreate() { return true; }

        @Override public String getType(Uri uri) { return types.get(uri.getLastPathSegment()); }

        /**
         * Any query returns a single row holding only the display name, whatever projection is
         * asked for.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * A solid-colour bitmap encoded at quality 95, so a large JPEG still has real bytes that
     * compression can shrink.
     */
    private static byte[] image(int width, int height, Bitmap.CompressFormat format) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(20, 140, 120));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 95, out);
        return out.toByteArray();
    }

    /**
     * A zero-filled buffer with a 9-byte PDF header; size must be at least 9, or the copy throws.
     */
    private static byte[] pdf(int size) {
        byte[] bytes = new byte[size];
        System.arraycopy("%PDF-1.4\n".getBytes(), 0, bytes, 0, 9);
        return bytes;
    }

    private static View uploadDialog(MainActivity main) {
        main.findViewById(R.id.actionUpload).performClick();
        // The upload dialog is the latest dialog, and its decor view is searched for buttons and
        // fields.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Opens the upload dialog, chooses the file picker and hands back the chosen file as the picker does. */
    private static void pick(MainActivity main, String name, String type, byte[] content) {
        Uri uri = Uri.parse("content://phone.documents/" + name);
        PhoneDocuments.types.put(name, type);
        // The resolver serves the content from this supplier, so the app reads the given bytes for
        // the Uri.
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(content));
        viewWithText(uploadDialog(main), "انتخاب عکس یا PDF از گوشی").performClick();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The picker's result carries the chosen Uri as data, as an open-document picker returns
        // it.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static JSONArray attachments() {
        // optJSONArray yields null, not an exception, when the stub has no attachments key.
        return stub.state().optJSONArray("attachments");
    }

    @Test
    public void cameraPhotoIsCompressedAndUploadedWithTheDialogChoicesAndTheGpsFix() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A pending mission for user 2 gives the dialog's mission spinner a second entry to
        // choose.
        seed("requests", "{id: 800, user_id: 2, request_type: 'MISSION', status: 'PENDING',"
                + " start_date: '1403/05/10', destination: 'بندر انزلی'}");
        MainActivity main = login("employee", "emp1234");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.4721);
        fix.setLongitude(49.4623);
        fix.setAccuracy(12);
        fix.setTime(System.currentTimeMillis());
        // A GPS fix with 12 m accuracy, whose coordinates are checked in the sent record.
        shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(fix);

        View dialog = uploadDialog(main);
        viewWithText(dialog, "گواهی پزشکی").performClick();
        // The first EditText is the title and the second the description, as the asserted fields
        // show.
        views(dialog, EditText.class).get(0).setText("گزارش بازدید بندر");
        views(dialog, EditText.class).get(1).setText("عکس از اسکله");
        Spinner missions = views(dialog, Spinner.class).get(0);
        // The mission list loads from the server; two entries mean a first entry plus the seeded
        // mission at index 1.
        waitUntil(() -> missions.getAdapter().getCount() == 2);
        // The mission entry joins the start date, in Persian digits, and the destination.
        assertEquals("۱۴۰۳/۰۵/۱۰ — بندر انزلی", missions.getAdapter().getItem(1));
        missions.setSelection(1);
        viewWithText(dialog, "گرفتن عکس با دوربین").performClick();

        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes the photo into the cache file that the FileProvider Uri stands for.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        byte[] photo = image(3200, 2400, Bitmap.CompressFormat.JPEG);
        // The cache file with the Uri's last segment is where the camera would write, so the app
        // reads these bytes.
        Files.write(new File(main.getCacheDir(), output.getLastPathSegment()).toPath(), photo);
        // The camera's result has no data; the app reads the photo from the output file it
        // supplied.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);

        waitUntil(() -> dialogText().contains("فایل ارسال شد"));
        JSONObject sent = attachments().getJSONObject(0);
        assertEquals("MEDICAL", sent.getString("category"));
        assertEquals("گزارش بازدید بندر", sent.getString("title"));
        assertEquals("عکس از اسکله", sent.getString("description"));
        assertEquals(800, sent.getInt("request_id"));
        assertEquals("بندر انزلی", sent.getString("request_destination"));
        assertEquals("image/jpeg", sent.getString("mime_type"));
        // A smaller size than the 3200×2400 original shows the photo was compressed before
        // sending.
        assertTrue(sent.getInt("size") < photo.length);
        assertEquals(37.4721, sent.getDouble("lat"), 1e-6);
        assertEquals(49.4623, sent.getDouble("lng"), 1e-6);
    }

    @Test
    public void onlyImagesAndPdfsOfAtMostTenMegabytesAreSent() throws Exception {
        Robolectric.setupContentProvider(PhoneDocuments.class, "phone.documents");
        MainActivity main = login("employee", "emp1234");

        pick(main, "notes.txt", "text/plain", "hello".getBytes());
        waitUntil(() -> "خطا: فقط عکس یا فایل PDF قابل ارسال است".equals(ShadowToast.getTextOfLatestToast()));
        pick(main, "big.pdf", "application/pdf", pdf(TEN_MB + 1));
        waitUntil(() -> "خطا: حجم فایل PDF بیشتر از ۱۰ مگابایت است".equals(ShadowToast.getTextOfLatestToast()));
        // Neither refused file reached the server.
        assertEquals(0, attachments().length());

        pick(main, "full.pdf", "application/pdf", pdf(TEN_MB));
        waitUntil(() -> attachments().length() == 1);
        assertEquals("application/pdf", attachments().getJSONObject(0).getString("mime_type"));
        // Exactly TEN_MB is accepted at full size.
        assertEquals(TEN_MB, attachments().getJSONObject(0).getInt("size"));

        pick(main, "scan.png", "image/png", image(400, 300, Bitmap.CompressFormat.PNG));
        waitUntil(() -> attachments().length() == 2);
        JSONObject image = attachments().getJSONObject(1);
        assertEquals("image/jpeg", image.getString("mime_type"));
        // The PNG is re-encoded as JPEG and its name's extension changed from .png to .jpg.
        assertEquals("scan.jpg", image.getString("file_name"));
    }

    @Test
    public void myFilesShowEachUploadWithItsReviewStatusAndTheManagersNote() throws Exception {
        String[] titles = {"نامه اداره", "نسخه دکتر", "عکس کارگاه"};
        for (int i = 0; i < titles.length; i++) {
            // Three pending uploads with ids 901 to 903; only the third has a latitude, so only it
            // should show the GPS mark.
            seed("attachments", "{id: " + (901 + i) + ", user_id: 2, category: 'MEDICAL', title: '" + titles[i]
                    + "', file_name: 'f.pdf', mime_type: 'application/pdf', status: 'PENDING', lat: "
                    + (i == 2 ? "38.08" : "null") + ", created_at: '2025-03-10T06:30:00Z'}");
        }
        // 901 is rejected with a manager's note and 902 accepted; 903 stays pending.
        stub.reviewAttachment(901, "REJECTED", "تصویر ناخوانا است");
        stub.reviewAttachment(902, "ACCEPTED", null);
        MainActivity main = login("employee", "emp1234");

        main.findViewById(R.id.navMyFiles).performClick();
        ViewGroup section = main.findViewById(R.id.layoutSectionItems);
        // The button for a new upload is the section's last text to appear, so its presence means
        // the cards are built.
        waitUntil(() -> screenText(section).contains("ارسال مدرک جدید"));
        // Each row holds a card's title, its status label and one more text: the manager's note,
        // the category's label, or the GPS mark.
        String[][] cards = {
                {titles[0], "رد شد", "پیام مدیر: تصویر ناخوانا است"},
                {titles[1], "تایید شد", "گواهی پزشکی"},
                {titles[2], "در انتظار بررسی", "دارای موقعیت GPS"}};
        for (String[] card : cards) {
            String text = "";
            // The child whose text holds the title becomes this card's text; with none, the empty
            // string fails every check with the title and the missing text.
            for (int i = 0; i < section.getChildCount(); i++) {
                String child = screenText(section.getChildAt(i));
                if (child.contains(card[0])) text = child;
            }
            for (String shown : card) assertTrue(card[0] + ": " + shown, text.contains(shown));
        }
    }
}
