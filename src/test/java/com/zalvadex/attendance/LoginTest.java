package com.zalvadex.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

public class LoginTest extends AppTestBase {

    @Test
    public void loginBindsTheDeviceAndOpensTheDashboard() throws Exception {
        MainActivity main = login("employee", "emp1234");
        DeviceIdentityManager identity = new DeviceIdentityManager(main);
        assertTrue(identity.isDeviceBound());
        assertEquals("employee", identity.getUsername());
        waitUntil(() -> screenText(main).contains("ZX-2041"));
        assertEquals(2, stub.state().getJSONObject("devices").getJSONObject(identity.getDeviceUuid()).getInt("userId"));
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefusedOnTheScreen() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        waitUntil(() -> login.findViewById(R.id.btnLogin).isEnabled());
        TextView status = login.findViewById(R.id.tvStatusMessage);

        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("لطفاً نام کاربری سازمانی خود را وارد کنید.", status.getText().toString().trim());

        type(login, R.id.etUsername, "employee");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("لطفاً کلمه عبور را وارد کنید.", status.getText().toString().trim());

        type(login, R.id.etPassword, "wrong-pass");
        login.findViewById(R.id.btnLogin).performClick();
        waitUntil(() -> status.getText().toString().contains("نام کاربری یا رمز عبور اشتباه است."));
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertFalse(new DeviceIdentityManager(login).isDeviceBound());
        assertEquals(0, stub.state().getJSONObject("devices").length());
    }

    @Test
    public void demoTenantIsKeptUntilTheServerSaysItExpired() throws Exception {
        MainActivity main = login("demo", "demo1234");
        DeviceIdentityManager identity = new DeviceIdentityManager(main);
        assertTrue(identity.isDemo());
        TextView badge = main.findViewById(R.id.tvIdentityBadge);
        waitUntil(() -> "نسخه دمو".contentEquals(badge.getText()));

        // Any other 4xx, or another 410 code, leaves the demo tenant alone.
        NetworkHelper.checkDemoExpired(410, new JSONObject().put("code", "GONE"));
        NetworkHelper.checkDemoExpired(403, new JSONObject().put("code", "DEMO_EXPIRED"));
        assertTrue(identity.isDemo());

        // The demo period ends on the server: its 410 DEMO_EXPIRED clears the stored tenant.
        synchronized (stub) {
            stub.db().getJSONArray("users").getJSONObject(3).put("demoExpiresAt", "2020-01-01T00:00:00Z");
        }
        start(MainActivity.class);
        waitUntil(() -> !identity.isDemo());

        // Without the tenant header the handshake is answered again.
        MainActivity after = start(MainActivity.class);
        TextView badgeAfter = after.findViewById(R.id.tvIdentityBadge);
        waitUntil(() -> "فعال".contentEquals(badgeAfter.getText()));
    }
}
