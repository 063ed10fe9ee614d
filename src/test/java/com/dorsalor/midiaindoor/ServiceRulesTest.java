package com.dorsalor.midiaindoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorsalor.client.Cache;
import com.dorsalor.client.Functions;
import com.dorsalor.client.Host;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.File;
import java.nio.file.Files;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import org.json.JSONArray;
import org.json.JSONObject;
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
    public void unsupportedOrEmptyDownloadIsDroppedVideoWithoutLengthKeptAndOutsidePathsAreNotQueued() throws Exception {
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

        // A video whose container has no duration entry is kept, and the queue goes on.
        s.handler.removeCallbacks(s.startRunnable);
        target = new File(Cache.path + "video.mp4");
        body = tmp("video");
        new FileDownloadHandler(s, body, target, "http://x/video.mp4").onSuccess(200, new Header[]{new BasicHeader("Content-Type", "video/mp4")}, body);
        assertTrue(target.exists());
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

    @Test
    public void packsWithoutModulesKeyQueueEveryFile() throws Exception {
        String pack = "{\"Playlist\":[{\"module\":\"text\"}],\"Download\":{\"0\":\"http://x.example/a.png\",\"1\":\"http://x.example/b.png\"}}";
        s.playlistCallback.onSuccess(200, null, pack.getBytes());
        assertEquals(2, s.downloadQueue.length());

        // The same pack as the answer to a play report.
        AsyncHttpClient real = AttractiveService.httpClient;
        AttractiveService.httpClient = new AsyncHttpClient() {
            @Override
            public RequestHandle post(String url, RequestParams params, ResponseHandlerInterface handler) {
                ((AsyncHttpResponseHandler) handler).onSuccess(200, null, pack.getBytes());
                return null;
            }
        };
        try {
            s.downloadQueue = new JSONObject();
            s.new ReportyRunnable("[]").run();
        } finally {
            AttractiveService.httpClient = real;
        }
        assertEquals(2, s.downloadQueue.length());
    }

    @Test
    public void finishedPassKeepsItemsWithEscapedUrlsAndStartsTheNextPassAfresh() throws Exception {
        s.playlist = Host.escapedUrlPlaylist();
        s.oldPlaylist = new JSONArray();
        s.downloadQueue = new JSONObject().put("0", new JSONObject());
        s.downloadIndex = 1;
        s.timestamp = System.currentTimeMillis();
        s.waitingReport = true;
        s.startRunnable.run();
        assertEquals(1, new JSONArray(Cache.readFilePlaylist()).length());
        assertTrue(Functions.getUrlCache("http://x.example/foto.png") != null);
        assertEquals(0, s.downloadIndex);
    }

    @Test
    public void destroyEndsTheWorkerThread() throws Exception {
        assertTrue(Host.destroyEndsTheWorkerThread(AttractiveService.class));
    }
}
