package com.dorsalor.midiaindoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dorsalor.client.Cache;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: the service's commands by intent, on a cache synced from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServiceCommandsTest {

    final SyncTest sync = new SyncTest();

    @Before
    public void setUp() throws Exception {
        sync.setUp();
        sync.syncShipped();
    }

    @After
    public void tearDown() {
        sync.tearDown();
    }

    void cmd(String cmd) {
        sync.host.startService(new Intent(sync.host.app, AttractiveService.class).putExtra("cmd", cmd));
    }

    int count(String dir, String ext) {
        return new File(dir).list((d, n) -> n.endsWith(ext)).length;
    }

    @Test
    public void clearCommandsAndForcedDownload() throws Exception {
        new File(Cache.path + "velho.png").createNewFile();
        cmd("clear_cache");
        assertFalse(new File(Cache.path + "velho.png").exists());
        assertTrue(new File(Cache.path + "playlist.json").exists());

        cmd("clear_modules");
        assertFalse(new File(Cache.path + "playlist.json").exists());
        assertFalse(new File(Cache.path + "songs.json").exists());
        assertEquals(0, count(Cache.path_components, ".json"));

        org.robolectric.Shadows.shadowOf(sync.host.app).clearBroadcastIntents();
        cmd("download_force");
        AttractiveService s = (AttractiveService) sync.host.services.get(0);
        assertTrue(s.forceUpdate);
        assertTrue(sync.runUntil("ATTRACTIVE_RECEIVER:result=updating_process", 20000));
        assertTrue(new File(Cache.path + "playlist.json").exists());
        assertTrue(count(Cache.path_components, ".json") > 0);

        cmd("clear_all");
        assertEquals(0, count(Cache.path, ".png") + count(Cache.path, ".mp4") + count(Cache.path_songs, ".mp3"));
        assertFalse(new File(Cache.path + "playlist.json").exists());
    }
}
