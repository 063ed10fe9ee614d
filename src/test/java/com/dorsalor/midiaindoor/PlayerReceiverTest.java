package com.dorsalor.midiaindoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dorsalor.client.Cache;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 5: what the player does with the service's broadcasts, and its 5-minute ping. */
@RunWith(RobolectricTestRunner.class)
public class PlayerReceiverTest {

    final PlayerTest player = new PlayerTest();
    PlayerActivity p;

    @Before
    public void setUp() throws Exception {
        player.setUp();
        p = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(player.sync.host.app).getNextStartedService() != null) { }
    }

    @After
    public void tearDown() {
        player.tearDown();
    }

    Intent service() {
        return shadowOf(player.sync.host.app).getNextStartedService();
    }

    void send(Intent i) {
        player.sync.host.app.sendBroadcast(i.setAction("ATTRACTIVE_PLAYER_RECEIVER"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void commandsReportsAndMusic() throws Exception {
        assertNotNull(PlayerActivity.mediaPlayer.songFiles);
        send(new Intent().putExtra("result", "reporty").putExtra("reporty", "[{\"mid\":\"77\"}]"));
        assertTrue(p.reports.toString().contains("\"mid\":\"77\""));

        send(new Intent().putExtra("result", "clean_playlist"));
        Intent s = service();
        assertEquals("clear_cache", s.getStringExtra("cmd"));
        assertTrue(s.getBooleanExtra("force", false));
        assertEquals("fim", PlayerActivity.pendingCommand);

        PlayerActivity.pendingCommand = null;
        send(new Intent().putExtra("result", "login"));
        assertEquals("login", PlayerActivity.pendingCommand);
        p.scheduleNext(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConfigActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        assertNull(PlayerActivity.pendingCommand);
    }

    @Test
    public void pingEveryFiveMinutesSkippingTheFirstTick() throws Exception {
        // The timer's first tick comes at start and is skipped; the next is 5 minutes later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(299));
        Thread.sleep(200);
        assertNull(service());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        long end = System.currentTimeMillis() + 3000;
        Intent s = null;
        while (System.currentTimeMillis() < end && (s = service()) == null) Thread.sleep(20);
        assertEquals("download_ping", s.getStringExtra("cmd"));
        assertTrue(s.getStringExtra("reporty").contains("\"mid\""));
    }

    @Test
    public void finishedDownloadReloadsAChangedPlaylistAndCloseGoesBackToStart() throws Exception {
        Cache.createFile("playlist.json", "", "[{\"mid\":\"5\",\"module\":\"text\",\"duration\":\"8\",\"texto\":\"nova\"}]");
        Cache.createFile("info.json", "modules", "{\"pid_cli\":\"outro\",\"pid_songs\":\"\",\"count\":\"1\"}");
        send(new Intent().putExtra("download_status", "finish"));
        for (int i = 0; i < 8 && !PlayerTest.texts(p.container).equals("nova"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        }
        assertEquals("nova", PlayerTest.texts(p.container));

        while (service() != null) { }
        send(new Intent().putExtra("result", "close"));
        assertTrue(p.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        assertEquals("start", service().getStringExtra("cmd"));
    }
}
