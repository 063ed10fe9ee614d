package com.dorsalor.midiaindoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorsalor.client.Cache;

import java.io.File;
import java.nio.file.Files;

import cz.msebera.android.httpclient.Header;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4's download rules and job 6's other service commands, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest {

    final SyncTest sync = new SyncTest();
    AttractiveService s;

    @Before
    public void setUp() throws Exception {
        sync.setUp();
        s = sync.service();
    }

    @After
    public void tearDown() {
        sync.tearDown();
    }

    File tmp(String body) throws Exception {
        File f = new File(Cache.path + "x.download");
        Files.writeString(f.toPath(), body);
        return f;
    }

    @Test
    public void unsupportedOrEmptyDownloadIsDroppedAndOutsidePathsAreNotQueued() throws Exception {
        File target = new File(Cache.path + "programa.exe");
        File body = tmp("MZ binario");
        new FileDownloadHandler(s, body, target, "http://x/programa.exe").onSuccess(200, new Header[0], body);
        assertFalse(body.exists());
        assertFalse(target.exists());

        target = new File(Cache.path + "foto.png");
        body = tmp("");
        new FileDownloadHandler(s, body, target, "http://x/foto.png").onSuccess(200, new Header[0], body);
        assertFalse(body.exists());
        assertFalse(target.exists());
        assertTrue(s.handler.hasCallbacks(s.startRunnable));

        s.addDownload("tpl_../../../fora?1700000000000", Cache.path_components);
        assertEquals(0, s.downloadQueue.length());
        s.addDownload("tpl_menu?1700000000000", Cache.path_components);
        assertEquals(1, s.downloadQueue.length());
        assertEquals(Cache.path_components + "tpl_menu_1700000000000.json", s.downloadQueue.getJSONObject("0").getString("file"));
    }

    @Test
    public void downloadPauseOverFiveMinutesPingsThenGoesOnEvenUnanswered() throws Exception {
        System.setProperty("server_url", "http://127.0.0.1:1/");
        s.downloadIndex = 1;
        s.timestamp = System.currentTimeMillis() - 301000;
        long before = s.timestamp;
        s.startRunnable.run();
        assertTrue(s.timestamp > before);
        assertFalse(s.handler.hasCallbacks(s.startRunnable));
        long end = System.currentTimeMillis() + 5000;
        while (!s.handler.hasCallbacks(s.startRunnable) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        }
        assertTrue(s.handler.hasCallbacks(s.startRunnable));
        s.handler.removeCallbacks(s.startRunnable);
        new PlayerStatusHandler((DownloadTask) s.startRunnable).onSuccess(200, null, null);
        assertTrue(s.handler.hasCallbacks(s.startRunnable));
    }

    @Test
    public void packPingReportyAndStopCommands() throws Exception {
        sync.host.startService(new Intent(sync.host.app, AttractiveService.class).putExtra("cmd", "download_pack"));
        AttractiveService svc = (AttractiveService) sync.host.services.get(0);
        assertTrue(svc.downloading);
        assertTrue(sync.events().toString(), sync.runUntil("ATTRACTIVE_RECEIVER:result=updating_process", 20000));
        assertFalse(svc.forceUpdate);

        // download_ping: the report goes to the server and comes back to the player, with the server's command.
        new File(sync.host.data, "commands").mkdirs();
        Files.writeString(new File(sync.host.data, "commands/10.txt").toPath(), "restart");
        String report = "[{\"mid\":\"1\",\"duration\":\"8\"}]";
        sync.host.startService(new Intent(sync.host.app, AttractiveService.class).putExtra("cmd", "download_ping").putExtra("reporty", report));
        assertTrue(svc.pinging);
        assertTrue(sync.runUntil("ATTRACTIVE_PLAYER_RECEIVER:result=restart", 10000));
        assertTrue(sync.events().contains("ATTRACTIVE_PLAYER_RECEIVER:result=reporty"));
        Intent echo = shadowOf(sync.host.app).getBroadcastIntents().stream()
                .filter(i -> "reporty".equals(i.getStringExtra("result"))).findFirst().get();
        assertEquals(report, echo.getStringExtra("reporty"));

        // reporty: the same round trip; stop does nothing more.
        shadowOf(sync.host.app).clearBroadcastIntents();
        sync.host.startService(new Intent(sync.host.app, AttractiveService.class).putExtra("cmd", "reporty").putExtra("reporty", report));
        assertFalse(svc.pinging);
        assertTrue(sync.runUntil("ATTRACTIVE_PLAYER_RECEIVER:result=reporty", 10000));
        shadowOf(sync.host.app).clearBroadcastIntents();
        sync.host.startService(new Intent(sync.host.app, AttractiveService.class).putExtra("cmd", "stop"));
        sync.host.run(300);
        assertTrue(sync.events().isEmpty());
    }
}
