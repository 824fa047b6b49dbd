package com.zalvadex.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.osmdroid.config.Configuration;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class UpdateGateTest extends AppTestBase {

    private static final String GATE_TITLE = "به‌روزرسانی برنامه الزامی است";

    private static boolean gateShown() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && screenText(d.getWindow().getDecorView()).contains(GATE_TITLE)) return true;
        }
        return false;
    }

    @Test
    public void appStartsWithTheServersMinimumAndAnOutdatedBuildStopsAtTheGate() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ZalvadexApplication);
        assertEquals("com.zalvadex.attendance", Configuration.getInstance().getUserAgentValue());

        // Minimum 20 = this build: login and dashboard open, the minimum is kept, no gate.
        MainActivity main = login("employee", "emp1234");
        waitUntil(() -> main.getSharedPreferences("zalvadex_app_update", 0).getInt("min_version_code", 0) == 20);
        settle();
        assertFalse(gateShown());
        assertTrue(screenText(main).contains("ZX-2041"));

        // The server raises the minimum: the next resume's checkRemote puts the gate up at once.
        stub.setMinVersionCode(21);
        start(MainActivity.class);
        waitUntil(UpdateGateTest::gateShown);

        // Later starts stop at the gate before any screen is built.
        MainActivity gatedMain = start(MainActivity.class);
        assertNull(gatedMain.findViewById(R.id.tvPersonnelName));
        ShadowDialog.reset();
        LoginActivity gatedLogin = start(LoginActivity.class);
        assertNull(gatedLogin.findViewById(R.id.etUsername));
        assertTrue(gateShown());

        // The gate can't be dismissed; its button opens the update link and the gate stays.
        AlertDialog gate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(gate).isCancelable());
        gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent open = shadowOf(gatedLogin).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.com/zalvadex/latest.apk", open.getDataString());
        assertTrue(gate.isShowing());
    }
}
