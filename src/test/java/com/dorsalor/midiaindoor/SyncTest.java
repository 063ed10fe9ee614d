package com.dorsalor.midiaindoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.media.MediaMetadataRetriever;

import com.dorsalor.client.Cache;
import com.dorsalor.client.DB;
import com.dorsalor.client.Host;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Job 4: the service's sync from cmd=start against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        host.startServer(new File("stubs/server/data"));
        useCache(host.app);
        new DB(host.app).save("1", "1", "10", "k10demo", "{\"w\":640,\"h\":360}");
        AttractiveService.waitingPlayerClose = false;
        PlayerActivity.isAlive = false;
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Points the helpers' folders at a fresh temp folder, as MainActivity does with its own. */
    static void useCache(android.content.Context c) throws Exception {
        Cache.path = Files.createTempDirectory("midia").toString() + "/";
        Cache.path_components = Cache.path + "modules/";
        Cache.path_songs = Cache.path + "songs/";
        new File(Cache.path_components).mkdirs();
        new File(Cache.path_songs).mkdirs();
        // The device's media framework reads the length of the video being downloaded.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(Cache.path + "lumen.download"),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
    }

    /** Results the service broadcast so far, as "action:key=value". */
    List<String> events() {
        List<String> out = new ArrayList<>();
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
            for (String k : new String[]{"result", "download_status", "msg"}) {
                if (i.hasExtra(k)) out.add(i.getAction() + ":" + k + "=" + i.getStringExtra(k));
            }
        }
        return out;
    }

    /** Runs the service's start and waits until the sync is done. */
    void syncShipped() {
        host.startService(new Intent(host.app, AttractiveService.class).putExtra("cmd", "start"));
        assertTrue(events().toString(), runUntil("ATTRACTIVE_RECEIVER:result=updating_process", 20000));
    }

    boolean runUntil(String event, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            host.run(100);
            if (events().contains(event)) return true;
        }
        return false;
    }

    @Test
    public void startDownloadsThePlaylistSongsAndMedia() throws Exception {
        syncShipped();

        JSONArray playlist = new JSONArray(Cache.readFilePlaylist());
        assertEquals(3, playlist.length());
        assertEquals(1, new JSONArray(Cache.readFileSongs()).length());
        assertFalse(new JSONObject(Cache.readFile("modules", "info.json")).getString("pid").isEmpty());
        assertNotNull(new DB(host.app).getHoraCerta().opt("server"));
        assertTrue(events().contains("ATTRACTIVE_PLAYER_RECEIVER:download_status=finish"));
        String[] media = new File(Cache.path).list((d, n) -> n.endsWith(".png") || n.endsWith(".mp4"));
        assertEquals(2, media.length);
        assertEquals(1, new File(Cache.path_songs).list((d, n) -> n.endsWith(".mp3")).length);
        assertFalse(new File(Cache.path + "lumen.download").exists());
    }

    AttractiveService service() {
        return Robolectric.buildService(AttractiveService.class).create().get();
    }

    void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void unreadableOrEmptyPackWaitsFiveMinutesOrPlaysTheCache() throws Exception {
        AttractiveService s = service();
        // Cached playlist: the update goes on with it.
        Cache.createFile("playlist.json", "", "[{\"module\":\"text\"}]");
        s.playlistCallback.onSuccess(200, null, "{}".getBytes());
        assertTrue(events().contains("ATTRACTIVE_RECEIVER:result=updating_process"));
        assertTrue(events().contains("ATTRACTIVE_PLAYER_RECEIVER:result=updating_process"));

        // No cache and an unreadable reply: five minutes of countdown, then the pack is asked again.
        new File(Cache.path + "playlist.json").delete();
        shadowOf(host.app).clearBroadcastIntents();
        s.playlistCallback.onSuccess(200, null, "erro interno".getBytes());
        idle(2);
        assertTrue(events().toString(), events().contains("ATTRACTIVE_RECEIVER:msg=Playlist Vazia!\nTentaremos novamente em 298 segundos"));
        assertFalse(events().contains("ATTRACTIVE_RECEIVER:result=updating_process"));
        idle(300);
        assertTrue(events().contains("ATTRACTIVE_RECEIVER:msg=Conectando-se ao servidor..."));
        assertTrue(events().toString(), runUntil("ATTRACTIVE_RECEIVER:result=updating_process", 20000));
        assertEquals(3, new JSONArray(Cache.readFilePlaylist()).length());
    }

    @Test
    public void unreachableServerRetriesTwiceThenWaitsAMinuteOrPlaysTheCache() throws Exception {
        System.setProperty("server_url", "http://127.0.0.1:1/");
        host.startService(new Intent(host.app, AttractiveService.class).putExtra("cmd", "start"));
        AttractiveService s = (AttractiveService) host.services.get(0);
        for (int attempt = 1; attempt <= 3; attempt++) {
            long end = System.currentTimeMillis() + 5000;
            while (s.retries != attempt % 3 && System.currentTimeMillis() < end) host.run(50);
            assertEquals(attempt % 3, s.retries);
            if (attempt < 3) {
                idle(2);
                assertTrue(events().contains("ATTRACTIVE_RECEIVER:msg=Falha na conexão... Tentando novamente em 9 segundos"));
                idle(11);
            }
        }
        assertTrue(events().contains("ATTRACTIVE_RECEIVER:msg=No momento não foi possível se conectar ao servidor! "
                + "Verifique sua conexão com a internet!\nEm alguns instantes tentaremos novamente!"));
        // The server is back within the minute: the next request syncs.
        System.setProperty("server_url", host.server.url());
        idle(60);
        assertTrue(runUntil("ATTRACTIVE_RECEIVER:result=updating_process", 20000));

        // Out of retries with a cached playlist: it plays the cache.
        s.retries = 2;
        s.playlistCallback.onFailure(0, null, null, new java.io.IOException("refused"));
        assertTrue(events().contains("ATTRACTIVE_RECEIVER:result=play"));
    }

    @Test
    public void serverCommandsInThePack() throws Exception {
        new File(host.data, "commands").mkdirs();
        Files.writeString(new File(host.data, "commands/10.txt").toPath(), "login");
        host.startService(new Intent(host.app, AttractiveService.class).putExtra("cmd", "start"));
        assertTrue(runUntil("ATTRACTIVE_RECEIVER:result=login", 10000));
        assertEquals(null, Cache.readFilePlaylist());

        AttractiveService s = (AttractiveService) host.services.get(0);
        String pack = "{\"Playlist\":[{\"module\":\"text\"},{\"module\":\"image\"}],\"cmd\":\"%s\",\"time\":\"1700000000000\"}";
        s.playlistCallback.onSuccess(200, null, String.format(pack, "stop").getBytes());
        assertTrue(events().contains("ATTRACTIVE_RECEIVER:msg=Congelado!"));
        assertEquals(1700000000000L, new DB(host.app).getHoraCerta().getLong("server"));
        assertEquals(null, Cache.readFilePlaylist());
        // A clean command forces the update and still takes the pack.
        s.playlistCallback.onSuccess(200, null, String.format(pack, "clean_all").getBytes());
        assertTrue(s.forceUpdate);
        assertEquals(2, new JSONArray(Cache.readFilePlaylist()).length());
    }
}
