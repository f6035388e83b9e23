package com.ralnolin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.ralnolin.activity.MainActivity;
import com.ralnolin.activity.WelcomeActivity;
import com.ralnolin.fengwu.R;
import com.ralnolin.testing.AppTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * Starts the app in Robolectric, its host here (README: `mvn test -Dtest=StartApp`): the stand-in
 * backend, then WelcomeActivity (the launcher; its package check shows the app_alert dialog here),
 * then MainActivity and each of its tabs. Writes a picture of each screen to the folder that the
 * property fengwu.screens names (target/screens by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final File folder = new File(System.getProperty("fengwu.screens", "target/screens"));

    @Test
    public void start() throws IOException {
        AppTest.startBackend();
        folder.mkdirs();

        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        settle();
        shot(welcome.getWindow().getDecorView(), "1-welcome");
        Dialog alert = ShadowDialog.getLatestDialog();
        if (alert != null) {
            shot(alert.getWindow().getDecorView(), "2-welcome-alert");
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        shot(main.getWindow().getDecorView(), "3-main-home");
        main.findViewById(R.id.main_tab_category).performClick();
        settle();
        shot(main.getWindow().getDecorView(), "4-main-category");
        main.findViewById(R.id.main_tab_me).performClick();
        settle();
        shot(main.getWindow().getDecorView(), "5-main-me");
        // The orders of a guest can't be loaded: the seeded customer signs in first.
        AppTest.signIn("13800000001", "123456");
        main.findViewById(R.id.main_tab_order).performClick();
        settle();
        shot(main.getWindow().getDecorView(), "6-main-orders");
        System.out.println("screens written to " + folder.getAbsolutePath());
    }

    /** Lets the app's requests come back and its timers run for two seconds. */
    private void settle() {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void shot(View view, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(new File(folder, name + ".png"));
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
