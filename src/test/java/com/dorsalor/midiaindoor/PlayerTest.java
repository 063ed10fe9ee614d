package com.dorsalor.midiaindoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorsalor.client.Cache;

import java.io.File;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 5: the player on a playlist synced from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    final SyncTest sync = new SyncTest();

    @Before
    public void setUp() throws Exception {
        sync.setUp();
        sync.syncShipped();
        PlayerActivity.pendingCommand = null;
        // The player binds to the running service.
        AttractiveService service = (AttractiveService) sync.host.services.get(0);
        shadowOf(sync.host.app).setComponentNameAndServiceForBindService(
                new ComponentName(sync.host.app, AttractiveService.class), service.binder);
    }

    @After
    public void tearDown() {
        sync.tearDown();
    }

    static String texts(ViewGroup g) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof TextView) sb.append(((TextView) v).getText());
            else if (v instanceof ViewGroup) sb.append(texts((ViewGroup) v));
        }
        return sb.toString();
    }

    void idle(int s) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    @Test
    public void playsItemsInTurnSkippingExpiredAndBrokenOnes() throws Exception {
        JSONArray synced = new JSONArray(Cache.readFilePlaylist());
        // text(1), expired(9), video(3), broken(8), image(2)
        JSONArray pl = new JSONArray().put(synced.get(0))
                .put(new JSONObject("{\"mid\":\"9\",\"module\":\"text\",\"duration\":\"8\",\"texto\":\"vencido\",\"expires\":1}"))
                .put(synced.get(2)).put(new JSONObject("{\"mid\":\"8\",\"module\":\"nao_existe\",\"duration\":\"5\"}"))
                .put(synced.get(1));
        Cache.createFile("playlist.json", "", pl.toString());

        PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Olá, bem-vindo!", texts(p.container));
        idle(8);
        assertFalse(texts(p.container).contains("vencido"));
        idle(40);
        idle(8);
        String played = p.reports.toString();
        assertTrue(played, played.contains("\"mid\":\"1\"") && played.contains("\"mid\":\"3\"") && played.contains("\"mid\":\"2\""));
        assertFalse(played, played.contains("\"mid\":\"9\"") || played.contains("\"mid\":\"8\""));
        assertFalse(p.isFinishing());
    }

    @Test
    public void playlistWithNothingPlayableGoesBackToStart() throws Exception {
        Cache.createFile("playlist.json", "", "[{\"mid\":\"8\",\"module\":\"nao_existe\"},{\"mid\":\"7\",\"module\":\"outro\"}]");
        PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(p.isFinishing());
        Intent next = shadowOf(p).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("pls_error", next.getStringExtra("cmd"));
        assertFalse(new File(Cache.path + "playlist.json").exists());
    }

    @Test
    public void itemWithoutDurationPlaysTwentySeconds() throws Exception {
        Cache.createFile("playlist.json", "", "[{\"mid\":\"5\",\"module\":\"text\",\"texto\":\"sem tempo\"}]");
        PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(p.isFinishing());
        assertTrue(p.reports.toString(), p.reports.toString().contains("\"duration\":\"20\""));
    }

    @Test
    public void pausedPlayerStopsItsLoopPingsReceiverAndBinding() {
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class).setup();
        PlayerActivity p = c.get();
        PlayerActivity.PlayerReceiver receiver = p.receiver;
        c.pause();
        assertTrue(p.isFinishing());
        c.stop().destroy();
        assertFalse(PlayerActivity.uiHandler.hasCallbacks(p.nextRunnable));
        assertTrue(shadowOf(p.pingTimer).isCancelled());
        assertFalse(shadowOf(sync.host.app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver == receiver));
        assertTrue(shadowOf(sync.host.app).getUnboundServiceConnections().contains(p.serviceConnection));
    }
}
