/*
 * Changing credentials from the settings screen works end to end. The test logs in as the
 * employee, opens the settings screen from the dashboard's navigation, and first saves without the
 * current password to show the request is refused on the device. It then saves a new username and
 * password and checks the stub's stored user and the locally kept identity. Last, it clears the
 * device identity and logs in again, where the old password fails and the new one opens
 * MainActivity.
 */
package com.zalvadex.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

public class AccountSettingsTest extends AppTestBase {

    @Test
    public void changedCredentialsLogInAndTheOldPasswordIsRefused() throws Exception {
        MainActivity main = login("employee", "emp1234");
        main.findViewById(R.id.navSettings).performClick();
        Intent next;
        // Drains the dashboard's started intents until the one for AccountSettingsActivity;
        // action-only intents such as permission requests have no component and compare as null,
        // so they are skipped.
        do {
            next = shadowOf(main).getNextStartedActivity();
        } while (!AccountSettingsActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName()));
        AccountSettingsActivity settings = start(AccountSettingsActivity.class, next);
        TextView status = settings.findViewById(R.id.tvStatusMessage);

        // The current password is required: nothing reaches the server without it.
        type(settings, R.id.etNewPassword, "newpass1");
        settings.findViewById(R.id.btnSaveCredentials).performClick();
        // The message appears at once on the click, so it is checked before any looper run.
        assertEquals("لطفاً رمز عبور فعلی را وارد کنید.", status.getText().toString().trim());
        // Settling gives any wrongly sent request time to land, so that the unchanged password in
        // the store proves nothing was sent.
        settle();
        assertEquals("emp1234", employee().getString("password"));

        type(settings, R.id.etCurrentPassword, "emp1234");
        type(settings, R.id.etNewUsername, "sara.ahmadi");
        settings.findViewById(R.id.btnSaveCredentials).performClick();
        waitUntil(() -> status.getText().toString().contains("اطلاعات حساب کاربری به‌روز شد."));
        // The store, the server's reply and the device all hold the new username, so login on the
        // next phone depends only on the server.
        assertEquals("sara.ahmadi", employee().getString("username"));
        assertEquals("newpass1", employee().getString("password"));
        assertEquals("sara.ahmadi", new DeviceIdentityManager(settings).getUsername());

        // On a new phone: the old password is refused, the new one logs in.
        settings.getSharedPreferences("zalvadex_device_identity", Context.MODE_PRIVATE).edit().clear().commit();
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the dashboard's earlier starts (permission requests) are not the login's
        }
        LoginActivity login = start(LoginActivity.class);
        // The login button starts disabled, so the test waits until the screen enables it before
        // typing.
        waitUntil(() -> login.findViewById(R.id.btnLogin).isEnabled());
        TextView loginStatus = login.findViewById(R.id.tvStatusMessage);
        type(login, R.id.etUsername, "sara.ahmadi");
        type(login, R.id.etPassword, "emp1234");
        login.findViewById(R.id.btnLogin).performClick();
        waitUntil(() -> loginStatus.getText().toString().contains("نام کاربری یا رمز عبور اشتباه است."));
        // A refused login must start no activity; peek leaves the queue untouched for the next
        // check.
        assertNull(shadowOf(login).peekNextStartedActivity());
        type(login, R.id.etPassword, "newpass1");
        login.findViewById(R.id.btnLogin).performClick();
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Index 1 of the stub's users is the employee account this test logs in with. It is read from
     * the stub on each call, so it reflects the latest edit.
     */
    private static JSONObject employee() throws Exception {
        return stub.state().getJSONArray("users").getJSONObject(1);
    }
}
