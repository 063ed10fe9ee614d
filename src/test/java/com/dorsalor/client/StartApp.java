package com.dorsalor.client;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

/**
 * Runs the app in its host, Robolectric, against the server stand-in on the shipped data:
 * {@code mvn -q test -Dtest=StartApp}. It does only what the host and a user do (start what the app
 * asks for, type the login, pick a playlist) and prints what the app shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp")
public class StartApp {

    private final Host host = new Host();
    private final Set<Activity> seen = new HashSet<>();
    private String status = "";
    private String shown = "";

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.getenv("APP_LOG") != null ? System.out : null;
        host.startServer(new File("stubs/server/data"));
        System.out.println("server stand-in at " + host.server.url());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        host.launch(MainActivity.class, launch);
        boolean startSaved = false;
        boolean playerSaved = false;
        long end = System.currentTimeMillis() + 90_000;
        while (System.currentTimeMillis() < end) {
            host.run(200);
            for (Activity a : host.activities) {
                if (seen.add(a)) System.out.println("screen: " + a.getClass().getSimpleName());
                if (a.isFinishing() || a.isDestroyed()) continue;
                if (a instanceof MainActivity) {
                    printStatus(((TextView) a.findViewById(R.id.textView1)).getText().toString());
                    if (!startSaved) startSaved = save(a, "start-screen.png");
                } else if (a instanceof ConfigActivity) {
                    login((ConfigActivity) a);
                } else if (a instanceof PlayerActivity) {
                    printItem((PlayerActivity) a);
                    if (!playerSaved && ((PlayerActivity) a).fullLayout.getChildCount() > 0) playerSaved = save(a, "player-screen.png");
                }
            }
        }
        host.stop();
    }

    /** What a user does on the login screen: type the login, then pick the first playlist. */
    private void login(ConfigActivity a) {
        if (a.loginForm.getVisibility() == View.VISIBLE && a.loginButton.isClickable() && a.loginField.getText().length() == 0) {
            System.out.println("login: typing demo / demo123");
            ((EditText) a.findViewById(R.id.Login)).setText("demo");
            ((EditText) a.findViewById(R.id.Senha)).setText("demo123");
            a.loginButton.performClick();
        } else if (a.listForm.getVisibility() == View.VISIBLE && a.okButton.isClickable()) {
            Spinner list = a.findViewById(R.id.list);
            System.out.println("login: choosing playlist " + list.getItemAtPosition(0));
            list.setSelection(0);
            a.okButton.performClick();
        }
    }

    private void printStatus(String text) {
        if (!text.equals(status)) {
            status = text;
            System.out.println("status: " + text.replace('\n', ' '));
        }
    }

    private void printItem(PlayerActivity p) {
        StringBuilder sb = new StringBuilder();
        describe(p.fullLayout, sb);
        if (sb.length() > 0 && !sb.toString().equals(shown)) {
            shown = sb.toString();
            System.out.println("player item " + p.currentIndex + ":" + shown);
        }
    }

    private static void describe(ViewGroup group, StringBuilder sb) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof TextView) sb.append(" TextView \"").append(((TextView) v).getText()).append('"');
            else if (v instanceof ImageView) sb.append(" ImageView ").append(((ImageView) v).getDrawable() != null ? "with bitmap" : "empty");
            else if (v instanceof VideoView) sb.append(" VideoView ").append(shadowOf((VideoView) v).getVideoPath());
            else if (v instanceof ViewGroup) describe((ViewGroup) v, sb);
        }
    }

    private static boolean save(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        if (root.getWidth() == 0) return false;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/" + name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/" + name);
        return true;
    }
}
