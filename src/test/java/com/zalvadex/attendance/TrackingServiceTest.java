/*
 * Runs LocationTrackingService by hand against the server and Robolectric's clock to check its
 * 30-second ping cycle. Each step moves the fix, lets one tick fire, then checks the dashboard
 * text, the offline card, OfflinePingManager's queue and the server's pings, counted by their
 * offline flag. The service is built from the start intent the dashboard issued. Destroying it
 * must stop any further pings.
 */
package com.zalvadex.attendance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Job 7: the tracking service the dashboard starts pings every 30 s, queues while the server is down, then syncs. */
public class TrackingServiceTest extends AppTestBase {

    private static int pingsOnServer(boolean offline) {
        JSONArray pings = stub.state().optJSONArray("pings");
        int n = 0;
        for (int i = 0; i < pings.length(); i++) if (pings.optJSONObject(i).optBoolean("offline") == offline) n++;
        return n;
    }

    private static void thirtySeconds() {
        // Advances the paused main looper by 30 s and runs the tasks due by then, which is what
        // fires the service's next tick here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }

    @Test
    public void servicePingsEvery30sAndTheDashboardShowsWhatItBroadcasts() throws Exception {
        // The starting fix is 0.02 degrees of latitude north of the workshop fix used below, about
        // 2.2 km, so the dashboard first reports being out of range.
        fix(38.1000, 46.2900, 10);
        MainActivity main = login("employee", "emp1234");
        TextView status = main.findViewById(R.id.tvPresenceStatus);
        waitUntil(() -> status.getText().toString().equals("خارج از محدوده کارگاه"));
        drainCalls(); // the start's pings are in before they are counted
        // Robolectric records the start request but does not run the service, so it is built and
        // started from this intent below.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocationTrackingService.class.getName(), started.getComponent().getClassName());
        ServiceController<LocationTrackingService> service =
                Robolectric.buildService(LocationTrackingService.class, started).create().startCommand(0, 1);
        // This is the baseline; the dashboard's own pings make the absolute count unknown, so
        // later counts are relative to it.
        int online = pingsOnServer(false);

        fix(38.0800, 46.2900, 10); // the user walks into the central workshop
        thirtySeconds();
        waitUntil(() -> status.getText().toString().equals("حاضر در کارگاه"));
        assertEquals(online + 1, pingsOnServer(false));

        serverDown();
        // A shift of 0.0001 degrees is about 11 m, so the user stays inside; only the server being
        // down changes.
        fix(38.0801, 46.2900, 10);
        thirtySeconds();
        View card = main.findViewById(R.id.cardOfflineSync);
        waitUntil(() -> status.getText().toString().equals("حالت آفلاین") && card.getVisibility() == View.VISIBLE);
        assertEquals(1, new OfflinePingManager(main).getPendingCount());

        serverUp();
        // A single tick after recovery both sends the new ping and flushes the queued one.
        // Afterwards the queue is empty, one offline ping is stored and online pings are at
        // baseline + 2.
        thirtySeconds();
        waitUntil(() -> card.getVisibility() == View.GONE);
        assertEquals(0, new OfflinePingManager(main).getPendingCount());
        assertEquals(1, pingsOnServer(true));
        assertEquals(online + 2, pingsOnServer(false));

        service.destroy(); // stops the timer
        thirtySeconds();
        settle();
        // The 30 s after destroy add no online ping.
        assertEquals(online + 2, pingsOnServer(false));
    }
}
