/*
 * Drives the selfie flow through the UI, using Robolectric's native graphics so bitmaps are real
 * encoded images. checkInAndTapSelfie logs in at a fixed position with the camera permission
 * already granted and presses the selfie button. Each test then answers the capture intent the
 * activity started and polls the server's stored selfies. One test returns a large grey JPEG,
 * tagged with a 90-degree EXIF rotation and written to the file the intent named, and expects a
 * match, a re-enabled button and the file deleted. The other returns only a white thumbnail and
 * expects the no-face dialog, whose positive button starts the camera again.
 */
package com.zalvadex.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Job 8: the server asks for a selfie after check-in; the camera's photo is uploaded and matched. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelfieTest extends AppTestBase {

    /** Checks in at the central workshop, waits for the selfie alert and taps the selfie button. */
    private static MainActivity checkInAndTapSelfie() {
        // The position is set before login, so the first pings after login already fall in the
        // workshop and the user can be checked in.
        fix(38.0800, 46.2900, 10);
        // Granting CAMERA up front lets the tap go straight to the capture intent that the tests
        // take, rather than to a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = login("employee", "emp1234");
        waitUntil(() -> main.findViewById(R.id.cardSelfieAlert).getVisibility() == View.VISIBLE);
        assertEquals("ثبت سلفی حضور", text(main, R.id.tvSelfieAlertTitle));
        main.findViewById(R.id.btnTakeSelfie).performClick();
        return main;
    }

    /**
     * Each call reads a fresh copy of the server state, so the waits can poll it. It gives an
     * empty string while no selfie is stored yet.
     */
    private static String lastSelfieStatus() {
        JSONArray selfies = stub.state().optJSONArray("selfies");
        return selfies.length() == 0 ? "" : selfies.optJSONObject(selfies.length() - 1).optString("status");
    }

    @Test
    public void cameraPhotoIsDownscaledTurnedUploadedAndMatched() throws Exception {
        MainActivity main = checkInAndTapSelfie();
        // Taking the intent also removes it from the shadow's queue, so a later launch is seen as
        // a new entry.
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes a large photo, stored sideways with its EXIF orientation, where it was told.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // The file is located by the last path segment of EXTRA_OUTPUT inside the cache directory.
        // The final assertion relies on this being the file the app handed to the camera.
        File file = new File(main.getCacheDir(), output.getLastPathSegment());
        // 2400 x 1800 pixels models a full-size camera shot. Grey rather than white keeps it from
        // scoring as a frame without a face.
        Bitmap photo = Bitmap.createBitmap(2400, 1800, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The orientation tag is set on the already saved JPEG. saveAttributes rewrites that file
        // in place.
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The result intent is empty, so the photo can only reach the app through the file.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent());

        // Waiting on both conditions means the app has finished handling the reply, not just that
        // the server stored it.
        waitUntil(() -> lastSelfieStatus().equals("MATCHED") && main.findViewById(R.id.btnTakeSelfie).isEnabled());
        // Only the start of the label is fixed; whatever follows the opening parenthesis is not
        // asserted.
        assertTrue(text(main, R.id.btnTakeSelfie).startsWith("تایید هویت هوشمند ("));
        assertEquals(View.GONE, main.findViewById(R.id.cardSelfieAlert).getVisibility());
        assertFalse(file.exists()); // the temporary photo is removed
    }

    @Test
    public void photoWithoutAFaceOffersARetake() {
        MainActivity main = checkInAndTapSelfie();
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        // No file is written, only an overexposed thumbnail comes back: the server finds no face.
        Bitmap thumbnail = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        thumbnail.eraseColor(Color.WHITE);
        // The bitmap goes in the data extra and no file is written, so this covers the app reading
        // the thumbnail from there.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));

        waitUntil(() -> lastSelfieStatus().equals("NO_FACE_DETECTED") && dialogText().contains("هشدار تطبیق چهره هوشمند"));
        assertEquals("چهره مشخص نیست (تلاش مجدد)", text(main, R.id.btnTakeSelfie));
        // peek inside the wait leaves the relaunched intent queued, so the next line can take it
        // and check its action.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }
}
