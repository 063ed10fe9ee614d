package com.dorsalor.midiaindoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsalor.client.Cache;
import com.dorsalor.client.DB;
import com.dorsalor.client.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 and 2: boot opens the start screen; the start screen's paths, image, permission, and routes. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The provider installer's AsyncTask runs in step with the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    MainActivity launch(Intent i) {
        return Robolectric.buildActivity(MainActivity.class, i).setup().get();
    }

    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    String status(MainActivity a) {
        return ((TextView) a.findViewById(R.id.textView1)).getText().toString();
    }

    String started(MainActivity a) {
        Intent i;
        do i = shadowOf(a).getNextStartedActivity(); while (i != null && i.getComponent() == null); // skips the permission dialog
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void bootOpensTheStartScreen() {
        // Tested at SDK 35 only: android-all for SDK 28 (the connectivity log branch) is not available offline.
        new BootUpReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void storedConfigStartsTheServiceAfterTwoSecondsUnderTheCachedImage() throws Exception {
        String path = app.getExternalFilesDir(null) + "/SistemaMidiaIndoor/";
        new File(path + "modules").mkdirs();
        Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(path + "modules/loading_1700000000000.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        new DB(app).save("1", "1", "10", "k10demo", "{}");

        MainActivity a = launch(new Intent());
        assertEquals(path, Cache.path);
        assertEquals(path + "modules/", Cache.path_components);
        assertEquals(path + "songs/", Cache.path_songs);
        assertTrue(new File(Cache.path_songs).isDirectory());
        ImageView image = a.findViewById(R.id.imageView1);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        assertEquals(8, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        idle(1900);
        assertNull(shadowOf(app).getNextStartedService());
        idle(200);
        Intent s = shadowOf(app).getNextStartedService();
        assertEquals(AttractiveService.class.getName(), s.getComponent().getClassName());
        assertEquals("start", s.getStringExtra("cmd"));
        assertNull(started(a));
    }

    @Test
    public void permissionAskedThenRefusedOrGranted() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity a = launch(new Intent());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(100, shadowOf(a).getLastRequestedPermission().requestCode);
        String[] p = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        a.onRequestPermissionsResult(100, p, new int[]{PackageManager.PERMISSION_DENIED});
        idle(100);
        assertEquals("Não foi possível iniciar o aplicativo!\nPermissão necessária não concedida.", status(a));
        assertNull(started(a));

        // Granted: the provider is installed, then with nothing stored it goes to the login screen.
        a.onRequestPermissionsResult(100, p, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(started(a));
        idle(100);
        assertEquals(ConfigActivity.class.getName(), started(a));
        assertTrue(a.isFinishing());
    }

    @Test
    public void openedWithCmdCountsDownFiveMinutesThenLoadsAgain() {
        MainActivity a = launch(new Intent().putExtra("cmd", "pls_error"));
        idle(2000);
        assertTrue(status(a), status(a).startsWith("Playlist Vazia!\nTentaremos novamente em 29"));
        assertNull(started(a));
        idle(295000);
        assertNull(started(a));
        idle(5000);
        assertEquals("Carregando...", status(a));
        assertEquals(ConfigActivity.class.getName(), started(a));
    }

    @Test
    public void statusReceiverShowsMessagesAndRoutesResults() {
        new DB(app).save("1", "1", "10", "k10demo", "{}");
        MainActivity a = launch(new Intent());
        app.sendBroadcast(new Intent("ATTRACTIVE_RECEIVER").putExtra("msg", "Conectando-se ao servidor..."));
        idle(10);
        assertEquals("Conectando-se ao servidor...", status(a));
        assertNull(started(a));
        for (String r : new String[]{"play", "updating_process"}) {
            a = launch(new Intent());
            app.sendBroadcast(new Intent("ATTRACTIVE_RECEIVER").putExtra("result", r));
            idle(10);
            assertEquals(r, PlayerActivity.class.getName(), started(a));
            assertTrue(a.isFinishing());
        }
        a = launch(new Intent());
        app.sendBroadcast(new Intent("ATTRACTIVE_RECEIVER").putExtra("result", "login"));
        idle(10);
        assertEquals(ConfigActivity.class.getName(), started(a));
        assertTrue(a.isFinishing());
    }
}
