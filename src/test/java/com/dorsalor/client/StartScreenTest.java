package com.dorsalor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

/** Job 3: the start screen (MainActivity). */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    private final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    private static String status(Activity a) {
        return ((TextView) a.findViewById(R.id.textView1)).getText().toString();
    }

    private MainActivity startGranted(Intent intent) {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return host.launch(MainActivity.class, intent);
    }

    @Test
    public void launcherShowsStatusAndLoadingPlaceholder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        ImageView image = activity.findViewById(R.id.imageView1);
        assertEquals(R.drawable.loading, shadowOf(image.getDrawable()).getCreatedFromResId());
        TextView status = activity.findViewById(R.id.textView1);
        assertEquals(Color.WHITE, status.getCurrentTextColor());
    }

    @Test
    public void lastLoadingImageIsShown() throws Exception {
        File modules = new File(host.app.getExternalFilesDir(null), "SistemaMidiaIndoor/modules");
        modules.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(modules, "loading_1700000000000.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity a = startGranted(new Intent(host.app, MainActivity.class));
        assertTrue(((ImageView) a.findViewById(R.id.imageView1)).getDrawable() instanceof BitmapDrawable);
        new File(modules, "loading_1700000000000.png").delete();
    }

    @Test
    public void permissionsAreAskedOneAtATimeThenTheSettingsDialog() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity a = host.launch(MainActivity.class, new Intent(host.app, MainActivity.class));
        // notifications first (API 33+), through the system prompt with request code 100
        assertEquals(100, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // granted: the overlay, which has no prompt, goes to the settings dialog
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        a.onRequestPermissionsResult(100, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Sobrepor outros apps"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // back from the settings with everything granted: loading goes on to the login screen
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        host.await(() -> host.activities.stream().anyMatch(x -> x instanceof ConfigActivity), 5000);
        assertTrue(new File(Cache.path_components).isDirectory());
        assertTrue(new File(Cache.path_songs).isDirectory());
    }

    @Test
    public void storedConfigurationStartsTheServiceAfterTwoSeconds() {
        new DB(host.app).save("1", "1", "10", "k10demo", "{}");
        try {
            MainActivity a = startGranted(new Intent(host.app, MainActivity.class));
            host.await(() -> false, 300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            assertNull(shadowOf(host.app).getNextStartedService());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            Intent started = shadowOf(host.app).getNextStartedService();
            assertEquals(AttractiveService.class.getName(), started.getComponent().getClassName());
            assertEquals("start", started.getStringExtra("cmd"));
            assertTrue(!a.isFinishing());
        } finally {
            new DB(host.app).clear();
        }
    }

    @Test
    public void openedAfterPlsErrorCountsDownFiveMinutesThenLoadsAgain() {
        MainActivity a = startGranted(new Intent(host.app, MainActivity.class).putExtra("cmd", "pls_error"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(status(a), status(a).startsWith("Playlist Vazia!\nTentaremos novamente em 2"));
        assertTrue(host.activities.stream().noneMatch(x -> x instanceof ConfigActivity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(291));
        host.await(() -> host.activities.stream().anyMatch(x -> x instanceof ConfigActivity), 5000);
        assertEquals("Carregando...", status(a));
    }

    @Test
    public void serviceBroadcastsAreShownAndRouted() {
        new DB(host.app).save("1", "1", "10", "k10demo", "{}");
        try {
            MainActivity a = startGranted(new Intent(host.app, MainActivity.class));
            a.sendBroadcast(new Intent("ATTRACTIVE_RECEIVER").setPackage(a.getPackageName()).putExtra("msg", "Conectando-se ao servidor..."));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Conectando-se ao servidor...", status(a));
            a.sendBroadcast(new Intent("ATTRACTIVE_RECEIVER").setPackage(a.getPackageName()).putExtra("result", "play"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(PlayerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            assertTrue(a.isFinishing());

            MainActivity b = startGranted(new Intent(host.app, MainActivity.class));
            b.sendBroadcast(new Intent("ATTRACTIVE_RECEIVER").setPackage(b.getPackageName()).putExtra("result", "login"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(ConfigActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
        } finally {
            new DB(host.app).clear();
        }
    }
}
