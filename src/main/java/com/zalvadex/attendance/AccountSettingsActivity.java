package com.zalvadex.attendance;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

import org.json.JSONObject;

/**
 * Account settings from the drawer: changes the username and/or password after the current
 * password is given (changeCredentials), then keeps the new username and token (updateCredentials).
 */
public class AccountSettingsActivity extends AppCompatActivity {

    private DeviceIdentityManager identityManager;

    private EditText etCurrentPassword;
    private EditText etNewUsername;
    private EditText etNewPassword;
    private MaterialButton btnSaveCredentials;
    private TextView tvStatusMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        identityManager = new DeviceIdentityManager(this);
        setContentView(R.layout.activity_account_settings);

        // Enforce RTL layout for Persian/Arabic direction
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        etCurrentPassword = findViewById(R.id.etCurrentPassword);
        etNewUsername = findViewById(R.id.etNewUsername);
        etNewPassword = findViewById(R.id.etNewPassword);
        btnSaveCredentials = findViewById(R.id.btnSaveCredentials);
        tvStatusMessage = findViewById(R.id.tvStatusMessage);
        btnSaveCredentials.setOnClickListener(v -> saveCredentials());
    }

    private void saveCredentials() {
        String currentPassword = etCurrentPassword.getText().toString().trim();
        String newUsername = etNewUsername.getText().toString().trim();
        String newPassword = etNewPassword.getText().toString().trim();

        if (currentPassword.isEmpty()) {
            showStatus("لطفاً رمز عبور فعلی را وارد کنید.", "#F87171");
            return;
        }
        if (newUsername.isEmpty() && newPassword.isEmpty()) {
            showStatus("نام کاربری جدید یا رمز عبور جدید را وارد کنید.", "#F87171");
            return;
        }

        setLoading(true);
        NetworkHelper.changeCredentials(NetworkHelper.serverUrl(), identityManager, identityManager.getDeviceUuid(),
                currentPassword, newUsername, newPassword, new NetworkHelper.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                setLoading(false);
                identityManager.updateCredentials(newUsername, response.optString("token", ""));
                etCurrentPassword.setText("");
                etNewPassword.setText("");
                showStatus(response.optString("message", "اطلاعات حساب کاربری با موفقیت به‌روز شد."), "#6EE7B7");
            }

            @Override
            public void onError(String errorMessage) {
                setLoading(false);
                showStatus(errorMessage, "#F87171");
            }
        });
    }

    private void setLoading(boolean isLoading) {
        btnSaveCredentials.setEnabled(!isLoading);
        btnSaveCredentials.setText(isLoading ? "در حال ذخیره..." : "ذخیره تغییرات");
    }

    private void showStatus(String message, String color) {
        tvStatusMessage.setText(" " + message);
        tvStatusMessage.setTextColor(Color.parseColor(color));
        tvStatusMessage.setVisibility(View.VISIBLE);
    }
}
