/*
 * Exercises OfflinePingManager, the SQLite queue that holds pings the server didn't take, both
 * through the app and directly. The first two tests log in and then either take the server down or
 * set the shared SYNC_IN_PROGRESS flag. They use resume() and reconnect() to trigger sending, then
 * compare the queue's pending count with the offline-flagged pings the stub received. The last
 * test calls savePing, getPendingBatch, deleteSyncedPings and pruneStorage in sequence to check
 * deduplication, timestamp correction, oldest-first batches and the size cap.
 */
package com.zalvadex.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 6: pings the server can't take wait in SQLite and go out in batches once it answers again. */
public class OfflineQueueTest extends AppTestBase {

    /** The system telling every registered callback that the network is back. */
    private static void reconnect() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Calls onAvailable on each callback the app registered, as the system would when the
        // network returns.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
    }

    /** The user leaves the app and comes back to it. */
    private static void resume(Activity activity) {
        // Pausing then resuming runs the activity's onResume path, which pings.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
    }

    private static int offlinePingsOnServer() {
        JSONArray pings = stub.state().optJSONArray("pings");
        int n = 0;
        // Only pings sent from the queue carry offline true, so live pings are left out of the
        // count.
        for (int i = 0; i < pings.length(); i++) if (pings.optJSONObject(i).optBoolean("offline")) n++;
        return n;
    }

    /**
     * Only latitude and time vary; longitude and the 10 m accuracy are fixed.
     */
    private static Location at(double lat, long time) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(46.2900);
        l.setAccuracy(10);
        l.setTime(time);
        return l;
    }

    @Test
    public void pingWhileTheServerIsDownIsKeptAndSentOnReconnect() throws Exception {
        fix(38.0800, 46.2900, 10);
        MainActivity main = login("employee", "emp1234");
        waitUntil(() -> text(main, R.id.tvPresenceStatus).equals("حاضر در کارگاه"));
        OfflinePingManager queue = new OfflinePingManager(main);
        // Clears pending calls so the login's pings don't land on the downed server and blur the
        // count.
        drainCalls(); // the start's pings are in before the server goes

        serverDown();
        resume(main); // back to the app: it pings again
        waitUntil(() -> text(main, R.id.tvPresenceStatus).equals("حالت آفلاین") && queue.getPendingCount() > 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.cardOfflineSync).getVisibility());
        assertEquals("اطلاعات در صف ارسال خودکار قرار دارد.", text(main, R.id.tvOfflineSyncCount));
        int kept = queue.getPendingCount();

        // With the network back but no server, the sync attempt fails, the rows are kept and the
        // flag is cleared for the next try.
        reconnect(); // the network is back but the server is not: the queue stays
        settle();
        assertEquals(kept, queue.getPendingCount());
        assertFalse(OfflinePingManager.SYNC_IN_PROGRESS.get());

        serverUp();
        reconnect();
        waitUntil(() -> queue.getPendingCount() == 0 && main.findViewById(R.id.cardOfflineSync).getVisibility() == View.GONE);
        // The server received as many offline pings as had been queued.
        assertEquals(kept, offlinePingsOnServer());
    }

    @Test
    public void queueIsSentInBatchesOnResumeButNotWhileASyncRuns() throws Exception {
        MainActivity main = login("employee", "emp1234");
        DeviceIdentityManager identity = new DeviceIdentityManager(main);
        OfflinePingManager queue = new OfflinePingManager(main);
        long now = System.currentTimeMillis();
        // 120 pings 10 s apart, the oldest 1200 s back, so none collide as duplicates.
        for (int i = 0; i < 120; i++) {
            queue.savePing(2, identity.getDeviceUuid(), identity.getHardwareFingerprint(), at(38.0800, now - (120 - i) * 10_000L), false, false);
        }
        // Setting the flag stands for a sync already running, and this resume must not start
        // another.
        OfflinePingManager.SYNC_IN_PROGRESS.set(true);
        resume(main);
        settle();
        assertEquals(120, queue.getPendingCount());
        OfflinePingManager.SYNC_IN_PROGRESS.set(false);
        resume(main);
        // Once the flag is cleared, a resume drains all 120 rows.
        waitUntil(() -> queue.getPendingCount() == 0);
        assertEquals(120, offlinePingsOnServer());
    }

    @Test
    public void queueSkipsDuplicatesKeepsOrderPerUserAndStaysBounded() {
        Context app = RuntimeEnvironment.getApplication();
        OfflinePingManager queue = new OfflinePingManager(app);
        long now = System.currentTimeMillis();
        long first = queue.savePing(2, "d", "f", at(38.08, now - 60_000), false, false);
        // The same user and timestamp returns the existing row id, even with a different latitude
        // and flags.
        assertEquals(first, queue.savePing(2, "d", "f", at(38.09, now - 60_000), true, false)); // same user and time
        assertNotEquals(first, queue.savePing(3, "d", "f", at(38.08, now - 60_000), false, false));
        // The two-day-old timestamp is replaced by the current time, which makes this user 2's
        // newest row.
        queue.savePing(2, "d", "f", at(38.07, now - 2 * 86_400_000L), false, false); // clock two days off: stamped now
        queue.savePing(2, "d", "f", at(38.06, now - 120_000), false, false);
        // User 2 holds the first, the restamped and the 120-s rows; user 3's row makes four in
        // total.
        assertEquals(3, queue.getPendingCount(2));
        assertEquals(4, queue.getPendingCount());

        // The first argument is the batch size and the second the user. Here that gives two of
        // user 2's three rows, oldest first, so the restamped row is left over.
        OfflinePingManager.PingBatch batch = queue.getPendingBatch(2, 2);
        assertEquals(2, batch.rowIds.size());
        assertEquals(38.06, batch.jsonArray.optJSONObject(0).optDouble("latitude"), 1e-9); // oldest first
        assertEquals(38.08, batch.jsonArray.optJSONObject(1).optDouble("latitude"), 1e-9);
        queue.deleteSyncedPings(batch.rowIds);
        batch = queue.getPendingBatch(50, 2);
        assertEquals(1, batch.rowIds.size());
        // The remaining row's recordedAt proves the restamping.
        assertTrue(batch.jsonArray.optJSONObject(0).optLong("recordedAt") >= now);

        // Brings the total to 2007 rows. User 4's rows are about 1000 s old, older than all the
        // others, so pruning to 2000 drops seven of them.
        for (int i = 0; i < 2005; i++) queue.savePing(4, "d", "f", at(38.0, now - 1_000_000 + i), false, false);
        queue.pruneStorage();
        assertEquals(2000, queue.getPendingCount()); // the 2000 newest stay: users 2 and 3 and 1998 of user 4
        assertEquals(1, queue.getPendingCount(3));
        assertEquals(1998, queue.getPendingCount(4));
    }
}
