package com.zalvadex.attendance;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.zalvadex.stub.StubServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Starts the stub backend once, resets it before each test and drives the app as a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static StubServer stub;
    private static JSONObject held;
    private static int heldPort;

    @Before
    public void startStub() throws Exception {
        if (stub == null) stub = StubServer.start(0);
        if (held != null) serverUp();
        stub.reset();
        System.setProperty("zalvadex.server", stub.baseUrl());
        // A poll or sync whose reply a former test never ran would keep its static flag set for good.
        Field inFlight = ZalvadexNotifier.class.getDeclaredField("pollInFlight");
        inFlight.setAccessible(true);
        inFlight.set(null, false);
        OfflinePingManager.SYNC_IN_PROGRESS.set(false);
        // FileProvider keeps the roots it first read, but each test has cache and files folders of its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Lets the calls still in flight, and those their answers make, answer here, so that no late reply runs later. */
    @After
    public void drainCalls() {
        waitUntil(AppTestBase::callsDone);
        shadowOf(Looper.getMainLooper()).idle();
        if (!callsDone()) drainCalls();
    }

    /** Whether every call of the app's has its answer, which may still wait on the main looper. */
    protected static boolean callsDone() {
        try {
            Field field = NetworkHelper.class.getDeclaredField("executor");
            field.setAccessible(true);
            ThreadPoolExecutor executor = (ThreadPoolExecutor) field.get(null);
            return executor.getActiveCount() == 0 && executor.getQueue().isEmpty();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Stops the stub, as a server out of reach; serverUp brings it back on its port with what it held. */
    protected static void serverDown() {
        heldPort = stub.port();
        held = stub.state();
        stub.stop();
    }

    protected static void serverUp() throws Exception {
        stub = StubServer.start(heldPort);
        synchronized (stub) {
            for (String key : held.keySet()) stub.db().put(key, held.get(key));
        }
        held = null;
    }

    /** Grants location permission and makes (lat, lng) the GPS fix, taken now. */
    protected static Location fix(double lat, double lng, float accuracy) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
        return location;
    }

    /** Runs the main looper until the condition holds, letting network replies arrive; fails after 20 s. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("condition not reached in 20 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a while, for replies whose effect is an absence. */
    protected static void settle() {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static <T extends Activity> T start(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The text of a TextView of the activity. */
    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Logs in through the login screen and returns the MainActivity it opens. */
    protected static MainActivity login(String username, String password) {
        LoginActivity login = start(LoginActivity.class);
        waitUntil(() -> login.findViewById(R.id.btnLogin).isEnabled());
        type(login, R.id.etUsername, username);
        type(login, R.id.etPassword, password);
        login.findViewById(R.id.btnLogin).performClick();
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        return start(MainActivity.class, shadowOf(login).getNextStartedActivity());
    }

    /** The visible texts of a view tree, one a line. */
    protected static String screenText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    protected static String screenText(Activity activity) {
        return screenText(activity.getWindow().getDecorView());
    }

    /** The texts of the dialog on top, or "" when none is showing. */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? screenText(dialog.getWindow().getDecorView()) : "";
    }

    /** The dialog on top (the app builds them all with androidx's AlertDialog). */
    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The next intent an activity starts with this action or for this class, skipping others (permission requests...). */
    protected static Intent nextStarted(Activity from, String actionOrClass) {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                String cls = i.getComponent() != null ? i.getComponent().getClassName() : null;
                if (actionOrClass.equals(i.getAction()) || actionOrClass.equals(cls)) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Adds a record to the server's store, as the web panel or another device would have made it. */
    protected static JSONObject seed(String kind, String json) throws Exception {
        JSONObject record = new JSONObject(json);
        synchronized (stub) {
            stub.db().getJSONArray(kind).put(record);
        }
        return record;
    }

    /** The views of a type under root, in layout order. */
    protected static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(views(group.getChildAt(i), type));
        }
        return out;
    }

    /** The first view under root showing exactly this text. */
    protected static TextView viewWithText(View root, String text) {
        for (TextView view : views(root, TextView.class)) {
            if (text.contentEquals(view.getText())) return view;
        }
        throw new AssertionError("no view shows " + text);
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
