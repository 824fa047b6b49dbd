/*
 * Checks login against the test server. A good login binds the device and opens the dashboard,
 * while empty fields and a wrong password are refused on the login screen. An ended demo trial
 * keeps demo logins out and clears a stored demo tenant. Each test reads both the local identity
 * through DeviceIdentityManager and the stub's recorded state, so a refused login is shown to
 * leave neither a binding nor a devices entry.
 */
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
        // A new DeviceIdentityManager on the same context reads back what the login saved, not an
        // object the login screen held.
        DeviceIdentityManager identity = new DeviceIdentityManager(main);
        assertTrue(identity.isDeviceBound());
        assertEquals("employee", identity.getUsername());
        // The dashboard shows the employee's personnel code once its data has loaded.
        waitUntil(() -> screenText(main).contains("ZX-2041"));
        // The server's devices map is keyed by this device's UUID and points at user 2.
        assertEquals(2, stub.state().getJSONObject("devices").getJSONObject(identity.getDeviceUuid()).getInt("userId"));

        // Without the stand-in's setting, the password goes to the production server over HTTPS alone.
        String standIn = System.clearProperty("zalvadex.server");
        String production = NetworkHelper.serverUrl();
        System.setProperty("zalvadex.server", standIn);
        assertTrue(production.startsWith("https://"));
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefusedOnTheScreen() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        // Waits until the login button is enabled, so the clicks below act on a ready screen.
        waitUntil(() -> login.findViewById(R.id.btnLogin).isEnabled());
        TextView status = login.findViewById(R.id.tvStatusMessage);

        login.findViewById(R.id.btnLogin).performClick();
        // Fields are checked in order: username first, then password, each message replacing the
        // one before.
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
    public void theEndedDemoTrialLetsNoDemoPhoneIn() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        waitUntil(() -> login.findViewById(R.id.btnLogin).isEnabled());
        type(login, R.id.etUsername, "demo");
        type(login, R.id.etPassword, "demo1234");
        login.findViewById(R.id.btnLogin).performClick();
        // The demo account's login is refused with the ended-trial message; no activity starts and
        // neither a binding nor a demo flag remains.
        waitUntil(() -> text(login, R.id.tvStatusMessage).contains("مهلت استفاده از نسخه دمو به پایان رسیده است."));
        assertNull(shadowOf(login).peekNextStartedActivity());
        DeviceIdentityManager identity = new DeviceIdentityManager(login);
        assertFalse(identity.isDeviceBound());
        assertFalse(identity.isDemo());
        assertEquals(0, stub.state().getJSONObject("devices").length());

        // Any other code, or another status, leaves a stored demo tenant alone.
        identity.saveDemoTenant("demo-tabriz", "2026-12-01T00:00:00Z");
        // Each call matches only one of the two parts: status 410 with a different code, then the
        // expected code with status 403.
        NetworkHelper.checkDemoExpired(410, new JSONObject().put("code", "GONE"));
        NetworkHelper.checkDemoExpired(403, new JSONObject().put("code", "DEMO_EXPIRED"));
        assertTrue(identity.isDemo());

        // A phone that an earlier demo login bound: its next call's 410 clears the tenant,
        // and without it the phone is still not let in as an ordinary account.
        identity.setDeviceBound(true, 4, "demo", "کاربر نمایشی", "DEMO-07");
        synchronized (stub) {
            stub.db().getJSONObject("devices").put(identity.getDeviceUuid(), new JSONObject().put("userId", 4));
        }
        LoginActivity again = start(LoginActivity.class);
        // Starting the login screen makes a call whose 410 clears the demo tenant; the wait ends
        // once that is done and the screen is usable.
        waitUntil(() -> !identity.isDemo() && again.findViewById(R.id.btnLogin).isEnabled());
        LoginActivity third = start(LoginActivity.class);
        waitUntil(() -> third.findViewById(R.id.btnLogin).isEnabled());
        // Neither login screen passes to the dashboard, and the stored token is empty.
        assertNull(shadowOf(again).peekNextStartedActivity());
        assertNull(shadowOf(third).peekNextStartedActivity());
        assertEquals("", identity.getAuthToken());
    }
}
