/*
 * Diagnostic reports are held back until the network is validated. A worker thread crashes under
 * the installed CrashReporter, and a non-fatal error is logged. Both stay as JSON files under
 * files/diagnostics while the network is not validated. Once the test marks the active network as
 * validated and calls each registered network callback, both files are uploaded to the stub and
 * removed. Each uploaded payload carries the level, the message, the offline-flush flag and this
 * device's UUID.
 */
package com.zalvadex.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

public class DiagnosticsTest extends AppTestBase {

    private static int keptOnDevice(Context context) {
        // A missing diagnostics folder makes list return null, which counts as zero kept reports.
        String[] names = new File(context.getFilesDir(), "diagnostics").list((dir, name) -> name.endsWith(".json"));
        return names == null ? 0 : names.length;
    }

    @Test
    public void errorsAreKeptOnTheDeviceUntilTheNetworkIsValidatedThenUploaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // An uncaught error on a worker thread. The app's handler is installed again over a recording
        // one, as ZalvadexApplication installs it, since handing on to the test JVM's default would end it.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        // The recording handler has to be set before CrashReporter.install, so the app's handler
        // finds it as the one it hands on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        try {
            CrashReporter.install(app);
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("worker crashed");
            });
            worker.start();
            worker.join();
        } finally {
            // The JVM's default handler is restored in finally, so later tests do not record into
            // this list.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // The crash passed through the app's handler and on to the recording one, with its message
        // intact.
        assertEquals("worker crashed", handedOn.get(0).getMessage());

        // A non-fatal error; the network is up but not validated, so the scheduled uploads keep both.
        CrashReporter.logNonFatal(app, "SelfieCapture", "camera failed", new RuntimeException("camera failed"));
        // Advancing the main looper clock by 3 s runs the scheduled upload attempts, and settle
        // lets their replies land.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        settle();
        // Two files, the crash and the non-fatal error, with none received by the server, show
        // that an unvalidated network held both back.
        assertEquals(2, keptOnDevice(app));
        assertEquals(0, stub.state().getJSONArray("diagnostics").length());

        // The network is validated: the app's network callback uploads both and removes them.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        // Both INTERNET and VALIDATED are added; the earlier state had the network up but not
        // validated.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        // The shadow only records the new capabilities, so each registered callback is called here
        // to deliver the change.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(network, caps);
        }
        waitUntil(() -> keptOnDevice(app) == 0);
        JSONArray received = stub.state().getJSONArray("diagnostics");
        assertEquals(2, received.length());
        // The reports' order is not assumed, so their level and message pairs are joined and
        // checked by containment.
        String levels = "";
        for (int i = 0; i < received.length(); i++) {
            JSONObject report = received.getJSONObject(i).getJSONObject("payload");
            levels += report.getString("level") + ":" + report.getString("message") + " ";
            assertTrue(report.getBoolean("flushedAfterOffline"));
            assertEquals(new DeviceIdentityManager(app).getDeviceUuid(), report.getString("deviceUuid"));
        }
        assertTrue(levels, levels.contains("CRASH:worker crashed") && levels.contains("ERROR:camera failed"));
    }
}
