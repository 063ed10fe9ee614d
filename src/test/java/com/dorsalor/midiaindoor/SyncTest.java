package com.dorsalor.midiaindoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;

import com.dorsalor.client.Cache;
import com.dorsalor.client.DB;
import com.dorsalor.client.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
        host.startService(new Intent(host.app, AttractiveService.class).putExtra("cmd", "start"));
        assertTrue(events().toString(), runUntil("ATTRACTIVE_RECEIVER:result=updating_process", 20000));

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
}
