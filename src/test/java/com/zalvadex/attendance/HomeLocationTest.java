/*
 * Drives the home-location flow under Robolectric. An employee logs in, a simulated GPS fix places
 * the picker's marker, and taps and buttons move it. Confirming opens the confirmation screen,
 * whose submit writes to the test server's state. The helpers open the picker with tile downloads
 * off, wait out the delayed address lookup, and find the marker among the map's overlays. The
 * first test saves a first-time home directly; the second seeds an existing home, so a change
 * needs a reason and is held as a pending request while the saved home stays as it was.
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
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Home location: commute status, the map picker and the confirmation screen. */
public class HomeLocationTest extends AppTestBase {

    /** Opens the map picker as the system does, with tile downloads off before anything draws. */
    private static HomeMapPickerActivity openPicker(Intent intent) {
        // Only create() runs here, so the MapView exists but has not yet been started, resumed or
        // laid out, which lets the switch be set before any of those steps.
        ActivityController<HomeMapPickerActivity> c = Robolectric.buildActivity(HomeMapPickerActivity.class, intent).create();
        ((MapView) c.get().findViewById(R.id.mapViewHomePicker)).setUseDataConnection(false);
        // visible() attaches the window and lays the map out, which gives it the nonzero width and
        // height that the tap coordinates in the tests are computed from.
        return c.start().postCreate(null).resume().visible().get();
    }

    /** Lets the picker's delayed address lookup run and its reply arrive. */
    private static String address(Activity picker, String expected) {
        // Advances the main looper's clock by one second so that a lookup posted with a delay up
        // to that long gets run; its reply can still come later, hence the polling wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView tv = picker.findViewById(R.id.tvMapAddress);
        waitUntil(() -> tv.getText().toString().contains(expected));
        // Returns the whole label text, prefix included, so callers compare the exact string.
        return tv.getText().toString();
    }

    private static Marker marker(MapView map) {
        // Returns the first Marker found among the overlays; overlays of any other type are
        // skipped.
        for (Object o : map.getOverlays()) if (o instanceof Marker) return (Marker) o;
        throw new AssertionError("no marker");
    }

    @Test
    public void homeIsPickedOnTheMapAndSetWithItsAddress() throws Exception {
        MainActivity main = login("employee", "emp1234");
        // Permission is granted and a fix is simulated before the picker opens, so the picker can
        // place its marker there; these coordinates are the ones checked on the saved home at the
        // end.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(38.0612);
        here.setLongitude(46.2781);
        here.setTime(System.currentTimeMillis());
        shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(here);

        main.findViewById(R.id.navHomeLocation).performClick();
        HomeMapPickerActivity picker = openPicker(nextStarted(main, HomeMapPickerActivity.class.getName()));
        MapView map = picker.findViewById(R.id.mapViewHomePicker);
        // The label shows a prefix and then the looked-up address; the confirm screen later shows
        // the address without that prefix.
        assertEquals("نشانی: تبریز، خیابان آزادی، چهارراه لاله", address(picker, "لاله"));

        // A tap north of the marker moves it there; "my location" brings it back.
        long t = SystemClock.uptimeMillis();
        // Half way across and a quarter of the way down lies above the map's centre, so the tapped
        // point has a greater latitude than the starting fix.
        float x = map.getWidth() / 2f, y = map.getHeight() / 4f;
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // 400 ms of looper time lets the map's tap handling, which waits past the double-tap
        // timeout, finish before the marker is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(marker(map).getPosition().getLatitude() > 38.0613);
        picker.findViewById(R.id.btnMapLocateMe).performClick();
        // Locate-me puts the marker back on the simulated fix, checked to within 1e-6 degrees.
        assertEquals(38.0612, marker(map).getPosition().getLatitude(), 1e-6);
        assertEquals("موقعیت فعلی شما روی نقشه قرار گرفت.", ShadowToast.getTextOfLatestToast());

        TextView toggle = picker.findViewById(R.id.btnMapToggleLayer);
        toggle.performClick();
        assertEquals("نمای ماهواره", toggle.getText().toString());
        // After one tap the button's label offers the other layer while the tile source in use is
        // the one named Mapnik.
        assertEquals("Mapnik", map.getTileProvider().getTileSource().name());

        // The marker moved twice, so the test waits for the lookup of the restored point; the
        // confirm intent then carries its address.
        address(picker, "لاله");
        picker.findViewById(R.id.btnMapConfirm).performClick();
        HomeLocationConfirmActivity confirm = start(HomeLocationConfirmActivity.class,
                nextStarted(picker, HomeLocationConfirmActivity.class.getName()));
        assertEquals("تبریز، خیابان آزادی، چهارراه لاله",
                ((TextView) confirm.findViewById(R.id.tvConfirmAddress)).getText().toString());
        // No reason field is shown, since this employee has no home saved yet.
        assertFalse(confirm.findViewById(R.id.layoutConfirmReason).isShown());
        confirm.findViewById(R.id.btnConfirmSubmit).performClick();

        // The screen finishes after a successful submit, so the server state is read only after
        // that.
        waitUntil(confirm::isFinishing);
        // Homes are keyed by user id; the employee account is user 2.
        JSONObject home = stub.state().getJSONObject("homes").getJSONObject("2");
        assertEquals("تبریز، خیابان آزادی، چهارراه لاله", home.getString("address"));
        assertEquals(38.0612, home.getDouble("lat"), 1e-6);
        assertEquals(46.2781, home.getDouble("lng"), 1e-6);

        main.findViewById(R.id.navHomeLocation).performClick();
        // With a home now saved, the same nav item shows a dialog with the stored address,
        // coordinates to five decimals and the assigned workplaces with distance and travel time.
        waitUntil(() -> dialogText().contains("کارگاه‌های منتسب"));
        assertTrue(dialogText().contains("نشانی ثبت‌شده فعلی:\nتبریز، خیابان آزادی، چهارراه لاله\n"
                + "مختصات مرجع: 38.06120, 46.27810\nکارگاه‌های منتسب:\n کارگاه مرکزی ولیعصر\n"
                + "فاصله: 2.3 کیلومتر | زمان: 5 دقیقه (+10 دقیقه روزانه)\n"));
    }

    @Test
    public void changingTheHomeNeedsAReasonAndWaitsForTheManager() throws Exception {
        // Seeds user 2 with an existing home under the stub's lock, so the point picked later
        // counts as a change of home.
        synchronized (stub) {
            stub.db().getJSONObject("homes").put("2", new JSONObject().put("lat", 38.0795).put("lng", 46.2885)
                    .put("address", "تبریز، خیابان ولیعصر، میدان بزرگمهر"));
        }
        MainActivity main = login("employee", "emp1234");
        // A form asked for on a screen that is closing leaves no check behind for the next dialog's button.
        LoginActivity closing = start(LoginActivity.class);
        assertTrue(closing.isFinishing());
        // This check always fails; if it stayed attached, pressing the home dialog's positive
        // button below would be blocked and the picker would not open.
        DialogHelper.show(closing, DialogHelper.builder(closing).setPositiveButton("ثبت", DialogHelper.validated(() -> false)));
        main.findViewById(R.id.navHomeLocation).performClick();
        waitUntil(() -> dialogText().contains("میدان بزرگمهر"));
        // The positive button of the home dialog leads to the picker; the location permission is
        // granted only afterwards, before the picker is built.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HomeMapPickerActivity picker = openPicker(nextStarted(main, HomeMapPickerActivity.class.getName()));
        MapView map = picker.findViewById(R.id.mapViewHomePicker);
        // The first address shown is the seeded home's.
        address(picker, "بزرگمهر");

        // A new point confirmed before its address arrives takes none of the former point's address,
        // and the GPS fix the picker asked for on opening, coming late, leaves the picked point in place.
        long t = SystemClock.uptimeMillis();
        float x = map.getWidth() / 2f, y = map.getHeight() / 4f;
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Location late = new Location(LocationManager.GPS_PROVIDER);
        late.setLatitude(38.05);
        late.setLongitude(46.25);
        late.setTime(System.currentTimeMillis());
        // The late fix, at 38.05, lies south of both the seeded point and the tapped one; idle()
        // delivers it before confirming.
        shadowOf(picker.getSystemService(LocationManager.class)).simulateLocation(late);
        shadowOf(Looper.getMainLooper()).idle();
        picker.findViewById(R.id.btnMapConfirm).performClick();
        Intent confirmed = nextStarted(picker, HomeLocationConfirmActivity.class.getName());
        // No prefilled address: the tapped point's lookup has not been let run, and the seeded
        // address is not carried over.
        assertFalse(confirmed.hasExtra(HomeLocationConfirmActivity.EXTRA_PREFILL_ADDRESS));
        // The seeded home is at 38.0795, so a latitude above 38.0796 shows the tapped point was
        // sent, not the seed and not the late fix.
        assertTrue(confirmed.getDoubleExtra(HomeLocationConfirmActivity.EXTRA_LAT, 0) > 38.0796);
        HomeLocationConfirmActivity confirm = start(HomeLocationConfirmActivity.class, confirmed);
        // The reason field is shown because a home is already saved.
        assertTrue(confirm.findViewById(R.id.layoutConfirmReason).isShown());

        confirm.findViewById(R.id.btnConfirmSubmit).performClick();
        TextInputEditText reason = confirm.findViewById(R.id.etConfirmReason);
        assertEquals("علت تغییر را وارد کنید", reason.getError().toString());
        settle();
        // After settle() the request list is still empty, so the empty reason stopped the submit
        // before any request went out.
        assertEquals(0, stub.state().getJSONObject("homeRequests").length());

        reason.setText("اسباب‌کشی");
        confirm.findViewById(R.id.btnConfirmSubmit).performClick();
        waitUntil(confirm::isFinishing);
        // The change is held as a pending request keyed by user id, while the saved home keeps its
        // seeded address.
        JSONObject pending = stub.state().getJSONObject("homeRequests").getJSONObject("2");
        assertEquals("PENDING", pending.getString("status"));
        assertEquals("اسباب‌کشی", pending.getString("reason"));
        assertEquals("تبریز، خیابان ولیعصر، میدان بزرگمهر", stub.state().getJSONObject("homes").getJSONObject("2").getString("address"));
    }
}
