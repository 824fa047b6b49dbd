/*
 * Checks how the app keeps and renews a login across starts, using the identity
 * DeviceIdentityManager stores and the server's replies. A device with a live token skips the
 * login screen. A token issued already expired sends the dashboard back to login, which keeps the
 * username and waits for the password. A profile changed only on the server reaches the dashboard
 * and the stored personnel code on the next start. A call answered with 401 leads to a new token
 * and a successful retry.
 */
package com.zalvadex.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

public class SessionTest extends AppTestBase {

    @Test
    public void boundDeviceWithAValidTokenSkipsLogin() {
        // This login binds the device and stores a token, so the second LoginActivity forwards to
        // MainActivity and finishes itself.
        login("employee", "emp1234");
        LoginActivity again = start(LoginActivity.class);
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void expiredTokenAsksForThePasswordAgain() {
        // With a lifetime of 0 the token the login returns is expired from the start, so
        // MainActivity sends the user back to login at once.
        stub.setTokenTtlSeconds(0);
        MainActivity main = login("employee", "emp1234");
        assertTrue(main.isFinishing());
        Intent toLogin = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        // Starting LoginActivity with the intent MainActivity issued carries any extras it set.
        LoginActivity login = start(LoginActivity.class, toLogin);
        TextView status = login.findViewById(R.id.tvStatusMessage);
        // Nothing is started from this screen, so the user stays on login until the password is
        // entered again.
        waitUntil(() -> status.getText().toString().startsWith("دستگاه در سرور ثبت است."));
        assertEquals("employee", ((TextView) login.findViewById(R.id.etUsername)).getText().toString());
        assertNull(shadowOf(login).peekNextStartedActivity());

        // One hour, set before the second login, so the new token is not born expired as well.
        stub.setTokenTtlSeconds(3600);
        type(login, R.id.etPassword, "emp1234");
        login.findViewById(R.id.btnLogin).performClick();
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertFalse(new DeviceIdentityManager(login).isAuthTokenExpired());
    }

    @Test
    public void autoHandshakeRefreshesIdentityAndBadge() throws Exception {
        login("employee", "emp1234");
        // db() is the live store, so the change is made under the same monitor the server's
        // request handler holds while routing.
        synchronized (stub) {
            // The user at index 1 is the one logged in here, as the personnel code checks below
            // rely on. Only the server copy changes, not the device.
            stub.db().getJSONArray("users").getJSONObject(1).put("full_name", "سارا احمدی").put("personnel_code", "ZX-2042");
        }
        MainActivity main = start(MainActivity.class);
        TextView badge = main.findViewById(R.id.tvIdentityBadge);
        waitUntil(() -> "فعال".contentEquals(badge.getText()));
        assertTrue(screenText(main).contains("سارا احمدی"));
        assertTrue(screenText(main).contains("ZX-2042"));
        // The new code is persisted in the device identity, not only drawn on screen.
        assertEquals("ZX-2042", new DeviceIdentityManager(main).getPersonnelCode());
    }

    @Test
    public void unauthorizedCallRefreshesTheSessionAndRetries() {
        // Logged in on the login screen only, so no dashboard call refreshes the token meanwhile.
        LoginActivity login = start(LoginActivity.class);
        waitUntil(() -> login.findViewById(R.id.btnLogin).isEnabled());
        type(login, R.id.etUsername, "employee");
        type(login, R.id.etPassword, "emp1234");
        login.findViewById(R.id.btnLogin).performClick();
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        DeviceIdentityManager identity = new DeviceIdentityManager(login);
        // A token the server didn't sign, still unexpired: the first call gets 401.
        String forged = identity.getAuthToken().replaceAll("[^.]+$", "forgedSignature");
        identity.updateCredentials(null, forged);

        // The one-element array lets the anonymous callback hand its result to the test. onError
        // stores an empty object, so the wait ends instead of timing out.
        JSONObject[] reply = new JSONObject[1];
        NetworkHelper.getMyProfile(NetworkHelper.serverUrl(), identity, new NetworkHelper.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                reply[0] = data;
            }

            @Override
            public void onError(String message) {
                reply[0] = new JSONObject();
            }
        });
        waitUntil(() -> reply[0] != null);
        // An empty object from onError has no profile, so this line throws rather than passing.
        // Only a successful retry yields ZX-2041.
        assertEquals("ZX-2041", reply[0].optJSONObject("profile").optString("personnel_code"));
        // The retry must also have replaced the forged token in storage.
        assertNotEquals(forged, identity.getAuthToken());
    }
}
