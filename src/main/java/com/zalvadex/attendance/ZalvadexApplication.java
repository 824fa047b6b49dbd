/*
 * Configures process-wide services at startup: the map library's settings, crash reporting, and a
 * network listener that pushes stored diagnostics. CrashReporter.flushOnReconnect runs when a
 * network with internet capability becomes available and again whenever one reports itself
 * validated, so one reconnect can trigger it several times. The callback is kept in a field so
 * onTerminate can unregister it.
 */
package com.zalvadex.attendance;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import androidx.annotation.NonNull;

import org.osmdroid.config.Configuration;

public class ZalvadexApplication extends Application {
    private ConnectivityManager.NetworkCallback networkCallback;

    @Override
    public void onCreate() {
        super.onCreate();
        // The map library sends the package name as its user agent and loads its settings from a
        // private preferences file of its own.
        Configuration.getInstance().setUserAgentValue(getPackageName());
        Configuration.getInstance().load(getApplicationContext(), getSharedPreferences("osmdroid", MODE_PRIVATE));
        // Installed before the network listener and the scheduled upload, both of which call into
        // CrashReporter.
        CrashReporter.install(this);
        registerAutoDiagnosticUpload();
        CrashReporter.scheduleUpload(this, 2500);
    }

    private void registerAutoDiagnosticUpload() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) return;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                CrashReporter.flushOnReconnect(ZalvadexApplication.this);
            }

            @Override
            public void onCapabilitiesChanged(@NonNull Network network,
                                              @NonNull NetworkCapabilities caps) {
                if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    CrashReporter.flushOnReconnect(ZalvadexApplication.this);
                }
            }
        };
        // Registration failures are swallowed, so the app still starts, only without uploads on
        // reconnect.
        try {
            NetworkRequest req = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
            cm.registerNetworkCallback(req, networkCallback);
        } catch (Exception ignored) {}
    }

    @Override
    public void onTerminate() {
        try {
            if (networkCallback != null) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                if (cm != null) cm.unregisterNetworkCallback(networkCallback);
            }
        } catch (Exception ignored) {}
        super.onTerminate();
    }
}
