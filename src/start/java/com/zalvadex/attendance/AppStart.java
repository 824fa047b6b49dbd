package com.zalvadex.attendance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvadex.stub.StubServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The program's start on this machine, where Robolectric is the app's host: the stub backend comes up
 * on 127.0.0.1 (or -Dzalvadex.server names a running one), then the manifest's launcher activity starts under ZalvadexApplication as a phone starts
 * it, following each activity it opens. Prints the texts on the screen and saves a screenshot to
 * target/screen.png. With -Dstart.user and -Dstart.password it types them into the login screen and
 * taps the login button. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer stub = System.getProperty("zalvadex.server") == null ? StubServer.start(0) : null;
        if (stub != null) System.setProperty("zalvadex.server", stub.baseUrl());
        Context app = RuntimeEnvironment.getApplication();
        Activity activity = follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        String user = System.getProperty("start.user");
        if (user != null && activity instanceof LoginActivity) {
            ((EditText) activity.findViewById(R.id.etUsername)).setText(user);
            ((EditText) activity.findViewById(R.id.etPassword)).setText(System.getProperty("start.password", ""));
            activity.findViewById(R.id.btnLogin).performClick();
            settle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) activity = follow(next);
        }
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screen.png");
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("== screenshot: " + out.getAbsolutePath());
        if (stub != null) stub.stop();
    }

    /** Starts the intent's activity, then each activity it starts in turn; returns the last one. */
    private static Activity follow(Intent intent) throws Exception {
        Activity activity = null;
        for (int i = 0; intent != null && i < 5; i++) {
            if (intent.getComponent() == null) {
                System.out.println("== asks the system: " + intent.getAction());
                break;
            }
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, intent).setup().get();
            settle();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    /** Lets the network calls answer and their callbacks run on the main looper. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) System.out.println(text);
            else if (hint != null && hint.length() > 0) System.out.println("[" + hint + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
