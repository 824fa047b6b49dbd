/*
 * Lets the user pick a home point on an osmdroid map by tapping, dragging a marker or jumping to
 * the device's location, then hands the point to HomeLocationConfirmActivity. Every change to the
 * selected point goes through scheduleAddressLookup, which debounces a reverse-geocode call and
 * clears the last resolved address until a fresh answer for the current point arrives. Device
 * location comes from a recent cached fix or a single new update. The userPicked flag stops an
 * unrequested late fix from moving a point the user chose. Lifecycle methods pause the map,
 * suspend and resume a pending lookup, and drop the location listener.
 */
package com.zalvadex.attendance;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import org.json.JSONObject;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;

public class HomeMapPickerActivity extends AppCompatActivity {

    public static final String EXTRA_INIT_LAT = "init_lat";
    public static final String EXTRA_INIT_LNG = "init_lng";
    public static final String EXTRA_RESULT_LAT = "result_lat";
    public static final String EXTRA_RESULT_LNG = "result_lng";
    public static final String EXTRA_CHANGE_REQUEST = "change_request";

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int PERM_LOCATION = 5010;

    private MapView mapView;
    private Marker marker;
    private TextView tvMapAddress;
    /**
     * Current choice; read by the confirm button and compared against each geocode reply to
     * discard stale ones.
     */
    private GeoPoint selected;
    /**
     * Starts true to match the imagery tile source set in onCreate.
     */
    private boolean satelliteMode = true;
    private DeviceIdentityManager identityManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null while a debounced lookup is waiting to run; onPause cancels it but keeps the
     * reference so onResume can reschedule it.
     */
    private Runnable pendingAddressLookup;
    /**
     * Empty until a lookup for the current point succeeds; only a non-empty value is passed on as
     * the prefilled address.
     */
    private String resolvedAddress = "";
    private LocationListener fixListener;
    /**
     * Set once the user taps or drags, and never cleared.
     */
    private boolean userPicked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception during setup is reported as non-fatal and closes the screen, which is why
        // later lifecycle methods check mapView for null.
        try {
            setContentView(R.layout.activity_home_map_picker);
            identityManager = new DeviceIdentityManager(this);

            MaterialToolbar toolbar = findViewById(R.id.toolbarMapPicker);
            boolean changeReq = getIntent().getBooleanExtra(EXTRA_CHANGE_REQUEST, false);
            toolbar.setTitle(changeReq ? "تغییر محل سکونت" : "انتخاب محل سکونت");
            toolbar.setNavigationOnClickListener(v -> finish());
            View btnBottomBack = findViewById(R.id.btnBottomBack);
            if (btnBottomBack != null) {
                btnBottomBack.setOnClickListener(v -> finish());
            }

            mapView = findViewById(R.id.mapViewHomePicker);
            tvMapAddress = findViewById(R.id.tvMapAddress);
            MaterialButton btnLocate = findViewById(R.id.btnMapLocateMe);
            MaterialButton btnToggle = findViewById(R.id.btnMapToggleLayer);
            MaterialButton btnConfirm = findViewById(R.id.btnMapConfirm);

            // Without init extras the map opens on fixed default coordinates.
            double initLat = getIntent().getDoubleExtra(EXTRA_INIT_LAT, 38.08);
            double initLng = getIntent().getDoubleExtra(EXTRA_INIT_LNG, 46.29);
            selected = new GeoPoint(initLat, initLng);

            mapView.setTileSource(ZalvadexTileSources.ESRI_WORLD_IMAGERY);
            mapView.setMultiTouchControls(true);
            mapView.getController().setZoom(17.0);
            mapView.getController().setCenter(selected);

            marker = new Marker(mapView);
            marker.setPosition(selected);
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            marker.setDraggable(true);
            marker.setTitle("محل سکونت");
            marker.setDefaultIcon();
            mapView.getOverlays().add(marker);

            // Only the end of a drag counts, so one lookup follows each drag rather than one per
            // movement.
            marker.setOnMarkerDragListener(new Marker.OnMarkerDragListener() {
                @Override
                public void onMarkerDrag(Marker m) {}

                @Override
                public void onMarkerDragEnd(Marker m) {
                    userPicked = true;
                    selected = m.getPosition();
                    scheduleAddressLookup();
                }

                @Override
                public void onMarkerDragStart(Marker m) {}
            });

            // Inserted at index 0, ahead of the marker in the overlay list, so the marker is drawn
            // above the tap overlay.
            mapView.getOverlays().add(0, new MapEventsOverlay(new MapEventsReceiver() {
                @Override
                public boolean singleTapConfirmedHelper(GeoPoint p) {
                    userPicked = true;
                    selected = p;
                    marker.setPosition(p);
                    mapView.invalidate();
                    scheduleAddressLookup();
                    // Returning true consumes the tap; long presses return false and pass through.
                    return true;
                }

                @Override
                public boolean longPressHelper(GeoPoint p) {
                    return false;
                }
            }));

            btnToggle.setOnClickListener(v -> {
                satelliteMode = !satelliteMode;
                if (satelliteMode) {
                    mapView.setTileSource(ZalvadexTileSources.ESRI_WORLD_IMAGERY);
                    btnToggle.setText("نقشه خیابان");
                } else {
                    mapView.setTileSource(ZalvadexTileSources.streets());
                    btnToggle.setText("نمای ماهواره");
                }
                mapView.invalidate();
            });

            // requestFreshDeviceLocation re-enables the button when a fix arrives, the provider
            // reports disabled, permission is missing or refused, or a cached fix is used.
            btnLocate.setOnClickListener(v -> {
                btnLocate.setEnabled(false);
                requestFreshDeviceLocation(true);
            });

            // Forwards the change-request flag and coordinates. The prefilled address goes only if
            // a lookup for the current point has finished; otherwise the confirm screen geocodes
            // itself. Finishing here removes the picker from the back stack.
            btnConfirm.setOnClickListener(v -> {
                Intent confirm = new Intent(this, HomeLocationConfirmActivity.class);
                confirm.putExtra(HomeLocationConfirmActivity.EXTRA_CHANGE_REQUEST,
                        getIntent().getBooleanExtra(EXTRA_CHANGE_REQUEST, false));
                confirm.putExtra(HomeLocationConfirmActivity.EXTRA_LAT, selected.getLatitude());
                confirm.putExtra(HomeLocationConfirmActivity.EXTRA_LNG, selected.getLongitude());
                if (!resolvedAddress.isEmpty()) {
                    confirm.putExtra(HomeLocationConfirmActivity.EXTRA_PREFILL_ADDRESS, resolvedAddress);
                }
                startActivity(confirm);
                finish();
            });

            // On first open a fix is fetched silently; after a grant the permission callback asks
            // again as if the user had tapped the button.
            if (hasLocationPermission()) {
                requestFreshDeviceLocation(false);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        PERM_LOCATION);
            }

            // Schedules a lookup for whatever point is selected now; if a cached fix was just
            // applied above, this replaces that lookup with one for the same point.
            scheduleAddressLookup();
        } catch (Exception e) {
            CrashReporter.logNonFatal(this, "HomeMapPicker", "onCreate failed", e);
            android.widget.Toast.makeText(this, "خطا در باز کردن نقشه. گزارش به سرور ارسال شد.", android.widget.Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Debounces lookups: each call cancels the waiting one and posts a new one 450 ms later, so
     * three taps within that window yield one request for the last point. The runnable reads
     * selected when it runs, not when it was posted. It clears its own reference first so onResume
     * does not repeat it.
     */
    private void scheduleAddressLookup() {
        if (pendingAddressLookup != null) {
            mainHandler.removeCallbacks(pendingAddressLookup);
        }
        tvMapAddress.setText("نشانی: در حال دریافت...");
        // Cleared so the confirm button does not forward an address from an earlier point while
        // the new one is pending.
        resolvedAddress = "";
        pendingAddressLookup = () -> {
            pendingAddressLookup = null;
            fetchPersianAddress(selected.getLatitude(), selected.getLongitude());
        };
        mainHandler.postDelayed(pendingAddressLookup, 450);
    }

    /**
     * The reply is used only if selected still holds exactly these coordinates; a point moved
     * while the request was in flight gets its own lookup, so the older reply is dropped. The
     * address field wins over displayName, and an empty result or an error leaves resolvedAddress
     * empty.
     */
    private void fetchPersianAddress(double lat, double lng) {
        NetworkHelper.reverseGeocode(
                NetworkHelper.serverUrl(),
                identityManager,
                identityManager.getDeviceUuid(),
                lat,
                lng,
                new NetworkHelper.Callback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (selected.getLatitude() != lat || selected.getLongitude() != lng) return;
                        String address = response.optString("address", "");
                        if (address.isEmpty()) {
                            address = response.optString("displayName", "");
                        }
                        if (!address.isEmpty()) {
                            resolvedAddress = address;
                            tvMapAddress.setText("نشانی: " + address);
                        } else {
                            tvMapAddress.setText("نشانی: یافت نشد — روی نقشه دقیق‌تر انتخاب کنید");
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        tvMapAddress.setText("نشانی: اتصال برقرار نشد — می‌توانید در مرحله بعد دستی وارد کنید");
                    }
                }
        );
    }

    /**
     * Gets a device position and moves the selection to it. A last-known fix younger than 120000
     * ms, for example one 90 s old, is applied at once. An older or absent one leads to a single
     * update from the best enabled fine-accuracy provider, or GPS when none matches. userInitiated
     * controls the toasts and whether a fix may override a point the user picked.
     */
    private void requestFreshDeviceLocation(boolean userInitiated) {
        if (!hasLocationPermission()) {
            if (userInitiated) {
                android.widget.Toast.makeText(this, "مجوز مکان‌یابی لازم است.", android.widget.Toast.LENGTH_SHORT).show();
            }
            MaterialButton btnLocate = findViewById(R.id.btnMapLocateMe);
            if (btnLocate != null) btnLocate.setEnabled(true);
            return;
        }

        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            if (userInitiated) {
                android.widget.Toast.makeText(this, "سرویس مکان‌یاب در دسترس نیست.", android.widget.Toast.LENGTH_SHORT).show();
            }
            return;
        }

        Location cached = getLastKnownLocation(lm);
        if (cached != null && System.currentTimeMillis() - cached.getTime() < 120_000) {
            applyDeviceLocation(cached, userInitiated);
            MaterialButton btnLocate = findViewById(R.id.btnMapLocateMe);
            if (btnLocate != null) btnLocate.setEnabled(true);
            return;
        }

        if (userInitiated) {
            android.widget.Toast.makeText(this, "در حال دریافت موقعیت دقیق GPS...", android.widget.Toast.LENGTH_SHORT).show();
        }

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
        String provider = lm.getBestProvider(criteria, true);
        if (provider == null) provider = LocationManager.GPS_PROVIDER;

        // Dropping the previous listener keeps at most one single update pending when the button
        // is tapped repeatedly.
        if (fixListener != null) lm.removeUpdates(fixListener);
        try {
            lm.requestSingleUpdate(provider, fixListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // A late fix that nobody asked for leaves a point the user has picked in place.
                    if (userInitiated || !userPicked) applyDeviceLocation(location, userInitiated);
                    MaterialButton btnLocate = findViewById(R.id.btnMapLocateMe);
                    if (btnLocate != null) btnLocate.setEnabled(true);
                }

                @Override
                public void onProviderEnabled(String provider) {}

                @Override
                public void onProviderDisabled(String provider) {
                    MaterialButton btnLocate = findViewById(R.id.btnMapLocateMe);
                    if (btnLocate != null) btnLocate.setEnabled(true);
                    if (userInitiated) {
                        android.widget.Toast.makeText(HomeMapPickerActivity.this, "GPS خاموش است.", android.widget.Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {}
            }, Looper.getMainLooper());
        } catch (SecurityException e) {
            MaterialButton btnLocate = findViewById(R.id.btnMapLocateMe);
            if (btnLocate != null) btnLocate.setEnabled(true);
            if (userInitiated) {
                android.widget.Toast.makeText(this, "مجوز مکان‌یابی رد شد.", android.widget.Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Moves marker and selection and animates the map there; the new point gets its own debounced
     * lookup.
     */
    private void applyDeviceLocation(@NonNull Location loc, boolean userInitiated) {
        selected = new GeoPoint(loc.getLatitude(), loc.getLongitude());
        marker.setPosition(selected);
        mapView.getController().animateTo(selected);
        scheduleAddressLookup();
        if (userInitiated) {
            android.widget.Toast.makeText(this, "موقعیت فعلی شما روی نقشه قرار گرفت.", android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Either fine or coarse permission is enough.
     */
    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the newest last-known fix by timestamp across enabled providers, or null. A
     * SecurityException ends the scan and returns the best fix found so far.
     */
    private Location getLastKnownLocation(LocationManager lm) {
        Location best = null;
        try {
            for (String provider : lm.getAllProviders()) {
                if (!lm.isProviderEnabled(provider)) continue;
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        } catch (SecurityException ignored) {
        }
        return best;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapView != null) mapView.onResume();
        // Restarts a lookup that onPause cancelled before it ran.
        if (pendingAddressLookup != null) scheduleAddressLookup();
    }

    @Override
    protected void onPause() {
        if (mapView != null) mapView.onPause();
        if (pendingAddressLookup != null) mainHandler.removeCallbacks(pendingAddressLookup);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Stops a pending single update so it cannot call back into a destroyed activity.
        if (lm != null && fixListener != null) lm.removeUpdates(fixListener);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERM_LOCATION) {
            boolean granted = false;
            // Any granted entry counts; an empty result array, as when the request is interrupted,
            // counts as refused.
            for (int r : grantResults) {
                granted = granted || (r == PackageManager.PERMISSION_GRANTED);
            }
            if (granted) {
                // Treated as user-initiated, so the fix moves the marker even if the user has
                // already picked a point.
                requestFreshDeviceLocation(true);
            } else {
                android.widget.Toast.makeText(this, "بدون مجوز مکان، موقعیت را دستی روی نقشه انتخاب کنید.", android.widget.Toast.LENGTH_LONG).show();
            }
        }
    }
}
