package com.dorsalor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.AttractiveResponseHandler;
import unnamed.ReportJob;

/** Job 5: the service's sync (pack request, saved files, downloads) and its failure paths. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private final Host host = new Host();

    @Before
    public void setUp() {
        Host.clearStorage();
        new DB(host.app).save("1", "1", "11", "k11demo", "{}");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void startSync() {
        host.startService(new Intent(host.app, AttractiveService.class).putExtra("cmd", "start"));
    }

    private boolean resultSent(String result) {
        return host.sent("ATTRACTIVE_RECEIVER", "result").contains(result);
    }

    @Test
    public void startSavesPackAndDownloadsMissingFiles() throws Exception {
        host.startServer(new File("stubs/server/data"));
        // an item whose file the player cannot use: downloaded, then deleted
        Files.write(new File(host.data, "media/1/notes.bin").toPath(), "not media".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(host.data, "playlists/11.json").toPath(), ("{\"items\": [{\"mid\": \"4\", \"module\": \"image\", \"duration\": \"10\", \"file\": \"foto.png\"},"
                + "{\"mid\": \"6\", \"module\": \"image\", \"duration\": \"5\", \"file\": \"notes.bin\"}], \"songs\": [{\"mid\": \"9\", \"file\": \"musica.mp3\"}]}").getBytes(StandardCharsets.UTF_8));
        long before = System.currentTimeMillis();
        startSync();
        assertTrue(host.await(() -> resultSent("updating_process"), 30_000));

        JSONArray playlist = new JSONArray(Cache.readFilePlaylist());
        // the item whose file cannot be used is left out of the playlist kept
        assertEquals(1, playlist.length());
        assertEquals("4", playlist.getJSONObject(0).getString("mid"));
        assertEquals(1, new JSONArray(Cache.readFileSongs()).length());
        JSONObject info = new JSONObject(Cache.readFile("modules", "info.json"));
        assertFalse(info.getString("pid").isEmpty());
        assertTrue(new DB(host.app).getHoraCerta().getLong("server") >= before);
        assertTrue(Cache.hasTemplate("image"));
        assertTrue(Cache.getUrlImageLoading().contains("loading_"));

        byte[] photo = Files.readAllBytes(new File(host.data, "media/1/foto.png").toPath());
        int photos = 0;
        for (File f : new File(Cache.path).listFiles()) {
            if (!f.isFile()) continue;
            byte[] content = Files.readAllBytes(f.toPath());
            if (java.util.Arrays.equals(content, photo)) photos++;
            assertFalse(f.getName(), new String(content, StandardCharsets.UTF_8).equals("not media"));
        }
        assertEquals(1, photos);
        assertEquals(1, new File(Cache.path_songs).listFiles().length);
        assertFalse(new File(Cache.path, "attractive.download").exists());
        assertTrue(host.sent("ATTRACTIVE_PLAYER_RECEIVER", "download_status").contains("finish"));
    }

    @Test
    public void namesOutsideTheirFolderAreNeverQueued() throws Exception {
        AttractiveService service = Robolectric.buildService(AttractiveService.class).create().get();
        String body = "{\"Playlist\": [{\"mid\": \"1\", \"module\": \"text\"}], \"Download\": {\"modules\": [\"../tpl_evil\", \"tpl_text?5\"],"
                + " \"0\": \"../../x.png\", \"1\": \"http://h/data/1/a.png?5\", \"2\": \"../b.mp3\"}}";
        new AttractiveResponseHandler(service, 0).onSuccess(200, null, body.getBytes(StandardCharsets.UTF_8));
        assertEquals(2, service.itemMap.length());
        assertEquals("tpl_text", service.itemMap.getJSONObject("0").getString("url"));
        assertTrue(service.itemMap.getJSONObject("1").getString("url").startsWith("http://h/data/1/a.png"));

        // with no "modules" key every numbered file is queued, from a pack or a report's reply
        body = "{\"Playlist\": [{\"mid\": \"1\", \"module\": \"text\"}], \"Download\": {\"0\": \"http://h/a.png\", \"1\": \"http://h/b.png\"}}";
        new AttractiveResponseHandler(service, 0).onSuccess(200, null, body.getBytes(StandardCharsets.UTF_8));
        assertEquals(2, service.itemMap.length());
        service.itemMap = new JSONObject();
        new AttractiveResponseHandler(new ReportJob(service, "[]"), 2).onSuccess(200, null, body.getBytes(StandardCharsets.UTF_8));
        assertEquals(2, service.itemMap.length());
    }

    @Test
    public void finishedPassKeepsItemsWithEscapedUrlsAndStartsTheNextPassAfresh() throws Exception {
        AttractiveService service = Robolectric.buildService(AttractiveService.class).create().get();
        service.pendingItems = Host.escapedUrlPlaylist();
        service.oldPlaylist = new JSONArray();
        service.itemMap = new JSONObject().put("0", new JSONObject());
        service.downloadIndex = 1;
        service.lastTime = System.currentTimeMillis();
        service.cancelled = true;
        service.reportRunnable.run();
        assertEquals(1, new JSONArray(Cache.readFilePlaylist()).length());
        assertTrue(Functions.getUrlCache("http://x.example/foto.png") != null);
        assertEquals(0, service.downloadIndex);
    }

    @Test
    public void destroyEndsTheWorkerThread() throws Exception {
        assertTrue(Host.destroyEndsTheWorkerThread(AttractiveService.class));
    }

    @Test
    public void unreachableServerRetriesThenPlaysCacheElseWaitsAMinute() throws Exception {
        System.setProperty("server_url", "http://127.0.0.1:1/");
        startSync();
        // three tries about 12 s apart, the countdown shown; no cached playlist: a one-minute wait
        String noServer = "No momento não foi possível se conectar ao servidor! Verifique sua conexão com a internet!\nEm alguns instantes tentaremos novamente!";
        assertTrue(advanceUntil(() -> host.sent("ATTRACTIVE_RECEIVER", "msg").contains(noServer), 20));
        assertEquals(2, Collections.frequency(host.sent("ATTRACTIVE_RECEIVER", "msg"), "Falha na conexão... Tentando novamente em 10 segundos"));
        assertFalse(resultSent("play"));

        // with a cached playlist the next round (after the minute) ends by playing it
        Cache.createFile("playlist.json", "", "[{\"mid\": \"1\", \"module\": \"text\"}]");
        assertTrue(advanceUntil(() -> resultSent("play"), 60));
        assertEquals(4, Collections.frequency(host.sent("ATTRACTIVE_RECEIVER", "msg"), "Falha na conexão... Tentando novamente em 10 segundos"));
    }

    @Test
    public void emptyPlaylistWaitsFiveMinutesThenAsksAgain() throws Exception {
        host.startServer(new File("stubs/server/data"));
        Files.write(new File(host.data, "playlists/11.json").toPath(), "{\"items\": [], \"songs\": []}".getBytes(StandardCharsets.UTF_8));
        startSync();
        String first = "Playlist Vazia!\nTentaremos novamente em 300 segundos";
        assertTrue(host.await(() -> host.sent("ATTRACTIVE_RECEIVER", "msg").contains(first), 10_000));
        assertFalse(resultSent("updating_process"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(299));
        assertEquals(1, Collections.frequency(host.sent("ATTRACTIVE_RECEIVER", "msg"), "Conectando-se ao servidor..."));
        assertTrue(advanceUntil(() -> Collections.frequency(host.sent("ATTRACTIVE_RECEIVER", "msg"), first) == 2, 10));
    }

    /** Advances the clock 2 s at a time (letting replies arrive) until the condition holds. */
    private boolean advanceUntil(java.util.function.BooleanSupplier condition, int seconds) {
        for (int i = 0; i < seconds && !condition.getAsBoolean(); i++) {
            host.run(60);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            host.run(60);
        }
        return condition.getAsBoolean();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imagesLargerThanTheScreenAreScaledDown() throws Exception {
        new DB(host.app).save("1", "1", "11", "k11demo", "{\"w\":100,\"h\":60}");
        host.startServer(new File("stubs/server/data"));
        startSync();
        assertTrue(host.await(() -> resultSent("updating_process"), 30_000));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(Functions.getUrlCache(host.server.url() + "data/1/foto.png"), bounds);
        // 320x180 on a screen whose larger side is 100
        assertEquals(80, bounds.outWidth);
        assertEquals(45, bounds.outHeight);
    }
}
