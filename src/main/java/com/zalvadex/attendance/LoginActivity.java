/*
 * Login screen that decides whether this device can go straight to the main screen or must sign in
 * first. onCreate passes the update gate, builds a DeviceIdentityManager and wires the views. It
 * then either forwards at once, when the stored binding and token are still valid, or asks the
 * server in a handshake whether this device is already bound. The handshake and the
 * username/password login both send the same device identity (UUID, model, hardware fingerprint,
 * detailed hardware info). On success, each writes the session or binding into the identity
 * manager before opening MainActivity.
 */
package com.zalvadex.attendance;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Created in onCreate after the update gate passes; initViews and both network paths read
     * device identity and session state through it, so it must exist before initViews runs.
     */
    private DeviceIdentityManager identityManager;

    private EditText etUsername;
    private EditText etPassword;
    private MaterialButton btnLogin;
    private TextView tvStatusMessage;
    private TextView tvHardwareBadge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the gate reports it has taken over, onCreate stops here before any layout or
        // identity manager is set up.
        if (AppUpdateManager.enforceGate(this)) return;

        identityManager = new DeviceIdentityManager(this);
        setContentView(R.layout.activity_login);

        // Enforce RTL layout for Persian/Arabic direction
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        initViews();
        setupListeners();

        // If fully bound with a still-valid session, skip straight to MainActivity.
        if (identityManager.isDeviceBound() && !identityManager.isAuthTokenExpired()) {
            goToMainActivity();
            return;
        }

        // Pre-fill the username saved from an earlier session.
        String savedUser = identityManager.getUsername();
        if (etUsername != null && savedUser != null && !savedUser.trim().isEmpty()) {
            etUsername.setText(savedUser.trim());
        }

        // The earlier return already handled bound devices with a valid token, so this picks out
        // only bound devices whose token has expired; they get an amber prompt to re-enter the
        // password.
        if (identityManager.isDeviceBound() && identityManager.isAuthTokenExpired()) {
            if (tvStatusMessage != null) {
                tvStatusMessage.setText("نشست ورود منقضی شده است. لطفاً رمز عبور را یک\u200cبار وارد کنید تا توکن جدید دریافت شود.");
                tvStatusMessage.setTextColor(Color.parseColor("#FBBF24")); // Amber warn
                tvStatusMessage.setVisibility(View.VISIBLE);
            }
        }

        // Runs in both remaining cases, so the server can still recognise the device and hand out
        // a token without the user typing anything.
        checkServerDeviceStatus();
    }

    private void initViews() {
        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        btnLogin = findViewById(R.id.btnLogin);
        tvStatusMessage = findViewById(R.id.tvStatusMessage);
        tvHardwareBadge = findViewById(R.id.tvHardwareBadge);
        
        if (tvHardwareBadge != null) {
            String model = identityManager.getDeviceModel();
            tvHardwareBadge.setText("دستگاه: " + model);
        }
    }

    /**
     * Asks the server whether this device's identity is already bound to a user. A blue connecting
     * message shows and the login button stays disabled until the callback arrives.
     */
    private void checkServerDeviceStatus() {
        String deviceUuid = identityManager.getDeviceUuid();
        String deviceModel = identityManager.getDeviceModel();
        String deviceFingerprint = identityManager.getHardwareFingerprint();
        JSONObject hwInfo = identityManager.getDetailedHardwareInfo();

        setLoading(true);
        if (tvStatusMessage != null) {
            tvStatusMessage.setText("در حال اتصال به سامانه...");
            tvStatusMessage.setTextColor(Color.parseColor("#60A5FA")); // Soft light blue
            tvStatusMessage.setVisibility(View.VISIBLE);
        }

        String baseUrl = NetworkHelper.serverUrl();
        NetworkHelper.performHandshake(baseUrl, deviceUuid, deviceModel, deviceFingerprint, hwInfo, new NetworkHelper.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                setLoading(false);
                // A missing isBound field counts as not bound, which just hides the status message
                // and leaves the form for a manual login.
                boolean isBound = response.optBoolean("isBound", false);

                if (isBound) {
                    JSONObject userObj = response.optJSONObject("user");
                    if (userObj != null) {
                        // These defaults (id 2, a generic full name, EMP-1001) are what get stored
                        // when the server omits a field.
                        int userId = userObj.optInt("id", 2);
                        String uName = userObj.optString("username", "");
                        String fullName = userObj.optString("full_name", "پرسنل کارگاه");
                        String personnelCode = userObj.optString("personnel_code", "EMP-1001");

                        String token = response.optString("token", "");

                        // There are three outcomes. A fresh token saves a full session and
                        // forwards. With no token but a still-valid local token, it only refreshes
                        // the bound user details and forwards. With no token and an expired local
                        // token, it marks the device bound, fills in the username and waits for
                        // the password.
                        if (!token.isEmpty()) {
                            identityManager.saveLoginSession(token, userId, uName, fullName, personnelCode);
                            Toast.makeText(LoginActivity.this, "دستگاه شناسایی شد: " + fullName, Toast.LENGTH_SHORT).show();
                            goToMainActivity();
                        } else if (!identityManager.isAuthTokenExpired()) {
                            identityManager.setDeviceBound(true, userId, uName, fullName, personnelCode);
                            Toast.makeText(LoginActivity.this, "دستگاه شناسایی شد: " + fullName, Toast.LENGTH_SHORT).show();
                            goToMainActivity();
                        } else {
                            // Device registered on server but client token is expired: prompt login.
                            identityManager.setDeviceBound(true, userId, uName, fullName, personnelCode);
                            if (etUsername != null && !uName.isEmpty()) {
                                etUsername.setText(uName);
                            }
                            if (tvStatusMessage != null) {
                                tvStatusMessage.setText("دستگاه در سرور ثبت است. برای دریافت توکن جدید، رمز عبور را وارد و ورود کنید.");
                                tvStatusMessage.setTextColor(Color.parseColor("#FBBF24"));
                                tvStatusMessage.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else {
                    if (tvStatusMessage != null) {
                        tvStatusMessage.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onError(String errorMessage) {
                setLoading(false);
                if (tvStatusMessage != null) {
                    // No visibility change is needed, because the connecting message above already
                    // made this view visible; only the text and colour change.
                    tvStatusMessage.setText("سرور در دسترس نیست یا نیاز به لاگین اولیه دارد.");
                    tvStatusMessage.setTextColor(Color.parseColor("#FBBF24")); // Amber warn
                }
            }
        });
    }

    private void setupListeners() {
        if (btnLogin != null) {
            btnLogin.setOnClickListener(v -> performLoginAndBind());
        }
    }

    /**
     * Validates the form, then sends the credentials with the same device identity as the
     * handshake so the server can bind this device to the account.
     */
    private void performLoginAndBind() {
        String username = (etUsername != null) ? etUsername.getText().toString().trim() : "";
        String password = (etPassword != null) ? etPassword.getText().toString().trim() : "";

        // Username is checked before password, so with both fields empty only the username error
        // shows and no request is made.
        if (username.isEmpty()) {
            showError("لطفاً نام کاربری سازمانی خود را وارد کنید.");
            return;
        }
        if (password.isEmpty()) {
            showError("لطفاً کلمه عبور را وارد کنید.");
            return;
        }

        setLoading(true);

        String deviceUuid = identityManager.getDeviceUuid();
        String deviceModel = identityManager.getDeviceModel();
        String deviceFingerprint = identityManager.getHardwareFingerprint();
        JSONObject hwInfo = identityManager.getDetailedHardwareInfo();

        String baseUrl = NetworkHelper.serverUrl();
        NetworkHelper.loginAndBindDevice(baseUrl, username, password, deviceUuid, deviceModel, deviceFingerprint, hwInfo, new NetworkHelper.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                setLoading(false);
                try {
                    JSONObject userObj = response.optJSONObject("user");
                    if (userObj != null) {
                        int userId = userObj.optInt("id", 2);
                        // Unlike the handshake, the username falls back to what the user typed
                        // rather than an empty string.
                        String uName = userObj.optString("username", username);
                        String fullName = userObj.optString("full_name", "پرسنل کارگاه");
                        String personnelCode = userObj.optString("personnel_code", "EMP-1001");
                        String token = response.optString("token", "");

                        // Store or clear the demo tenant before leaving this screen.
                        if (response.has("demoTenant") && !response.isNull("demoTenant")) {
                            identityManager.saveDemoTenant(
                                    response.optString("demoTenant"),
                                    response.optString("demoExpiresAt"));
                        } else {
                            identityManager.clearDemoTenant();
                        }

                        // Without a token the device is still marked bound with the returned user,
                        // and MainActivity opens anyway.
                        if (!token.isEmpty()) {
                            identityManager.saveLoginSession(token, userId, uName, fullName, personnelCode);
                        } else {
                            identityManager.setDeviceBound(true, userId, uName, fullName, personnelCode);
                        }

                        Toast.makeText(LoginActivity.this, 
                            "خوش آمدید، " + fullName + "\nگوشی برای همیشه به حساب شما متصل شد.", 
                            Toast.LENGTH_LONG).show();
                        
                        goToMainActivity();
                    } else {
                        showError("خطا در دریافت اطلاعات کاربر از سرور.");
                    }
                } catch (Exception e) {
                    showError("خطا در پردازش اطلاعات: " + e.getMessage());
                }
            }

            @Override
            public void onError(String errorMessage) {
                setLoading(false);
                showError(errorMessage);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The gate is checked again on every resume, so returning to this screen can still be
        // blocked. Only when it passes do the remote check and crash-upload scheduling run, the
        // upload with a 500L delay argument.
        if (AppUpdateManager.enforceGate(this)) return;
        AppUpdateManager.checkRemote(this);
        CrashReporter.scheduleUpload(this, 500L);
    }

    private void goToMainActivity() {
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        startActivity(intent);
        // finish removes the login screen from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }

    /**
     * Disabling the button while a request is in flight stops a second tap from starting a
     * parallel login or handshake.
     */
    private void setLoading(boolean isLoading) {
        if (btnLogin != null) {
            btnLogin.setEnabled(!isLoading);
            btnLogin.setText(isLoading ? "در حال ورود..." : "ورود به سامانه");
        }
    }

    /**
     * Errors go to the status line in red, and a Toast is the fallback when the layout has no
     * status view.
     */
    private void showError(String message) {
        if (tvStatusMessage != null) {
            tvStatusMessage.setText(" " + message);
            tvStatusMessage.setTextColor(Color.parseColor("#F87171")); // Soft red
            tvStatusMessage.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }
}
