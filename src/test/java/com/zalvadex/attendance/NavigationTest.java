/*
 * Walks the dashboard's navigation and start prompts in one scenario: the battery prompt, the
 * drawer opened and closed through the stepped slide helper, and sections and bottom tabs unwound
 * by the back button. A restart within a day asks for background location instead. An upload is
 * begun with the camera, the activity is destroyed, and a new activity rebuilt from the saved
 * state completes it.
 */
package com.zalvadex.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Drawer, bottom tabs, back button and sections; the start prompts; state kept across process death. */
public class NavigationTest extends AppTestBase {

    /** Runs the drawer's slide; Robolectric draws no frames, so its scroll is stepped here. */
    private static void slide(DrawerLayout drawer) {
        // Twenty steps of 50 ms give one second of looper time, each followed by computeScroll so
        // the drawer's scroller moves on.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
    }

    private static String title(Activity main) {
        return ((TextView) main.findViewById(R.id.tvTopBarTitle)).getText().toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sectionsDrawerBackPromptsAndAnUploadAcrossProcessDeath() throws Exception {
        MainActivity main = login("employee", "emp1234");
        assertTrue(dialogText().contains("فعال ماندن ثبت حضور در پس‌زمینه"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The prompt's positive button opens the system request to ignore battery optimisation for
        // this app's package.
        assertEquals("package:com.zalvadex.attendance",
                nextStarted(main, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).getDataString());

        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        main.findViewById(R.id.btnOpenDrawer).performClick();
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        main.findViewById(R.id.navReports).performClick();
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(main.findViewById(R.id.layoutInAppSection).isShown());
        assertEquals("گزارش تردد", title(main));
        main.onBackPressed();
        // Back from a section returns to the dashboard and its title.
        assertTrue(main.findViewById(R.id.layoutDashboardSection).isShown());
        assertFalse(main.findViewById(R.id.layoutInAppSection).isShown());
        assertEquals("حاضریار", title(main));

        main.findViewById(R.id.navTabBoard).performClick();
        assertEquals("تابلو اعلانات", title(main));
        // The active tab's label is tinted UiKit.CYAN.
        assertEquals(UiKit.CYAN, ((TextView) main.findViewById(R.id.tvNavBoard)).getCurrentTextColor());
        main.findViewById(R.id.navTabMenu).performClick();
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Back first closes the open drawer and leaves the board tab; the next back returns to the
        // dashboard, and the last finishes the activity.
        main.onBackPressed();
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals("تابلو اعلانات", title(main));
        main.onBackPressed();
        assertEquals("حاضریار", title(main));
        main.onBackPressed();
        assertTrue(main.isFinishing());

        // Started again within a day: no battery prompt, but the one for background location.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity again = c.get();
        assertTrue(dialogText().contains("دسترسی همیشگی به موقعیت"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(
                shadowOf(again).getLastRequestedPermission().requestedPermissions[0]));

        again.findViewById(R.id.navTabUpload).performClick();
        waitUntil(() -> dialogText().contains("ارسال مدرک برای مدیر"));
        views(dialog().getWindow().getDecorView(), EditText.class).get(0).setText("بازدید پروژه");
        viewWithText(dialog().getWindow().getDecorView(), "گرفتن عکس با دوربین").performClick();
        // The camera intent is taken off the queue; before sending it the app created an upload_
        // file in the cache, which the test fills with a JPEG as a camera would.
        nextStarted(again, MediaStore.ACTION_IMAGE_CAPTURE);
        File[] shot = again.getCacheDir().listFiles((dir, name) -> name.startsWith("upload_"));
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(shot[0])) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        // The process dies while the camera is open; the photo comes back to a new activity.
        Bundle saved = new Bundle();
        // The state is saved before teardown, so the new activity can find the pending photo and
        // the typed title.
        c.saveInstanceState(saved).pause().stop().destroy();
        MainActivity revived = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        // The result arrives with no data intent, so the photo can only be read from the file
        // written above.
        revived.onActivityResult(5101, Activity.RESULT_OK, null);

        waitUntil(() -> stub.state().optJSONArray("attachments").length() == 1);
        JSONObject sent = stub.state().getJSONArray("attachments").getJSONObject(0);
        // The upload carries the title typed before the activity died.
        assertEquals("بازدید پروژه", sent.getString("title"));
        assertEquals("MISSION_PROOF", sent.getString("category"));
        waitUntil(() -> dialogText().contains("فایل ارسال شد"));
    }
}
