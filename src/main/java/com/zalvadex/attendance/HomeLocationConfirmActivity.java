/*
 * Shows a chosen home coordinate, lets the user edit its address and, for change requests, give a
 * reason, then sends it to the server. Coordinates and an optional address arrive as intent
 * extras. When no address is supplied, a reverse-geocode lookup fills the display and the empty
 * address box. Submit calls NetworkHelper.setHomeLocation with the device identity. Success
 * returns RESULT_OK and closes the screen, while failure re-enables the button for another try.
 */
package com.zalvadex.attendance;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;

import org.json.JSONObject;

public class HomeLocationConfirmActivity extends AppCompatActivity {

    /**
     * Extra keys read in onCreate and filled by HomeMapPickerActivity; a missing lat or lng reads
     * as 0.
     */
    public static final String EXTRA_CHANGE_REQUEST = "change_request";
    public static final String EXTRA_LAT = "lat";
    public static final String EXTRA_LNG = "lng";
    public static final String EXTRA_PREFILL_ADDRESS = "prefill_address";

    private DeviceIdentityManager identityManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_confirm);
        identityManager = new DeviceIdentityManager(this);

        boolean changeReq = getIntent().getBooleanExtra(EXTRA_CHANGE_REQUEST, false);
        double lat = getIntent().getDoubleExtra(EXTRA_LAT, 0);
        double lng = getIntent().getDoubleExtra(EXTRA_LNG, 0);
        String prefill = getIntent().getStringExtra(EXTRA_PREFILL_ADDRESS);

        MaterialToolbar toolbar = findViewById(R.id.toolbarHomeConfirm);
        toolbar.setTitle(changeReq ? "درخواست تغییر محل سکونت" : "ثبت محل سکونت");
        toolbar.setNavigationOnClickListener(v -> finish());
        View btnBottomBack = findViewById(R.id.btnBottomBack);
        if (btnBottomBack != null) {
            btnBottomBack.setOnClickListener(v -> finish());
        }

        TextView tvAddress = findViewById(R.id.tvConfirmAddress);
        TextView tvCoords = findViewById(R.id.tvConfirmCoords);
        // Locale.US keeps a dot as the decimal separator and Latin digits whatever the device
        // locale, so 38.08 and 46.29 show as "38.08000 , 46.29000".
        tvCoords.setText(String.format(Locale.US, "%.5f , %.5f", lat, lng));

        TextInputLayout layoutReason = findViewById(R.id.layoutConfirmReason);
        TextInputEditText etAddress = findViewById(R.id.etConfirmAddress);
        TextInputEditText etReason = findViewById(R.id.etConfirmReason);
        MaterialButton btnSubmit = findViewById(R.id.btnConfirmSubmit);

        // The reason field is only made visible here, so a plain registration keeps the layout's
        // own visibility and button label for it.
        if (changeReq) {
            layoutReason.setVisibility(View.VISIBLE);
            btnSubmit.setText("ارسال درخواست برای تایید مدیر");
        }

        // A supplied address is trimmed before use, and blank or whitespace-only text counts as
        // absent and triggers a server lookup instead.
        if (prefill != null && !prefill.trim().isEmpty()) {
            tvAddress.setText(prefill.trim());
            etAddress.setText(prefill.trim());
        } else {
            loadPersianAddress(lat, lng, tvAddress, etAddress);
        }

        btnSubmit.setOnClickListener(v -> {
            String address = etAddress.getText() != null ? etAddress.getText().toString().trim() : "";
            String reason = etReason.getText() != null ? etReason.getText().toString().trim() : "";

            // Only a change request needs a reason; an empty address is still sent as it is.
            if (changeReq && reason.isEmpty()) {
                etReason.setError("علت تغییر را وارد کنید");
                return;
            }

            // The button stays disabled until the request fails, so repeated taps cannot send
            // duplicate submissions; on success the screen closes instead.
            btnSubmit.setEnabled(false);
            Toast.makeText(this, "در حال ارسال به سرور...", Toast.LENGTH_SHORT).show();

            NetworkHelper.setHomeLocation(
                    NetworkHelper.serverUrl(),
                    identityManager,
                    identityManager.getDeviceUuid(),
                    lat,
                    lng,
                    address,
                    reason,
                    new NetworkHelper.Callback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            // The server's message is shown when present, with a fixed fallback
                            // text otherwise.
                            String msg = response.optString("message", "با موفقیت ثبت شد.");
                            Toast.makeText(HomeLocationConfirmActivity.this, msg, Toast.LENGTH_LONG).show();
                            setResult(RESULT_OK);
                            finish();
                        }

                        @Override
                        public void onError(String errorMessage) {
                            btnSubmit.setEnabled(true);
                            Toast.makeText(HomeLocationConfirmActivity.this, "خطا: " + errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
            );
        });
    }

    /**
     * Puts a loading text in the display, then asks the server for an address of the point. The
     * response's address field is preferred and displayName is the fallback. A found address fills
     * the edit box only while it is empty, so text the user has typed meanwhile is kept. No
     * address or a failed call leaves the box for manual entry.
     */
    private void loadPersianAddress(double lat, double lng, TextView tvAddress, TextInputEditText etAddress) {
        tvAddress.setText("در حال دریافت نشانی فارسی...");
        NetworkHelper.reverseGeocode(
                NetworkHelper.serverUrl(),
                identityManager,
                identityManager.getDeviceUuid(),
                lat,
                lng,
                new NetworkHelper.Callback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        String address = response.optString("address", "");
                        if (address.isEmpty()) {
                            address = response.optString("displayName", "");
                        }
                        if (!address.isEmpty()) {
                            tvAddress.setText(address);
                            if (etAddress.getText() == null || etAddress.getText().toString().trim().isEmpty()) {
                                etAddress.setText(address);
                            }
                        } else {
                            tvAddress.setText("نشانی خودکار یافت نشد؛ لطفاً در کادر زیر وارد کنید.");
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        tvAddress.setText("دریافت نشانی ممکن نشد — نشانی را دستی وارد کنید.");
                    }
                }
        );
    }
}
