package com.dorsalor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import unnamed.MediaSession;
import unnamed.PlaybackReceiver;

/** Job 7: the player shows the stored playlist, item by item, from the downloaded templates. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        Host.clearStorage();
        PlayerActivity.savedCommand = null;
        template("text", "{\"0\": {\"view\": \"TextView\", \"x\": 0, \"y\": 0, \"w\": 0, \"h\": 0, \"data\": \"texto\"}}");
        template("image", "{\"0\": {\"view\": \"ImageView\", \"x\": 0, \"y\": 0, \"w\": 0, \"h\": 0, \"data\": \"imagem\"}}");
        template("default_video", "{\"0\": {\"view\": \"VideoView\", \"x\": 0, \"y\": 0, \"w\": 0, \"h\": 0, \"data\": \"video\"}}");
        template("broken", "{}");
        media("http://media.example/foto.png", "foto.png");
        media("http://media.example/video.mp4", "video.mp4");
        Host.registerVideos(Cache.path);
    }

    private static void template(String module, String layout) {
        Cache.createFile("tpl_" + module + "_1.json", "modules", layout);
    }

    private static void media(String url, String shipped) throws Exception {
        Files.copy(new File("stubs/server/data/media/1", shipped).toPath(), new File(Cache.path + Functions.MD5(url, true)).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    private PlayerActivity play(String items) {
        Cache.createFile("playlist.json", "", items);
        PlayerActivity p = host.launch(PlayerActivity.class, new Intent(host.app, PlayerActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
        return p;
    }

    private static View shown(PlayerActivity p) {
        return p.fullLayout.getChildCount() == 0 ? null : p.fullLayout.getChildAt(0);
    }

    private static void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void showsItemsInOrderEachForItsDuration() throws Exception {
        PlayerActivity p = play("[{\"mid\": \"1\", \"module\": \"text\", \"duration\": \"8\", \"texto\": \"Olá\"},"
                + "{\"mid\": \"2\", \"module\": \"image\", \"duration\": \"6\", \"imagem\": \"http://media.example/foto.png\"},"
                + "{\"mid\": \"3\", \"module\": \"default_video\", \"duration\": \"5\", \"video\": \"http://media.example/video.mp4\"}]");
        assertEquals("Olá", ((TextView) shown(p)).getText().toString());
        advance(7);
        assertTrue(shown(p) instanceof TextView);
        advance(1);
        assertTrue(shown(p) instanceof ImageView);
        assertTrue(((ImageView) shown(p)).getDrawable() != null);
        advance(6);
        assertTrue(shadowOf((VideoView) shown(p)).getVideoPath().endsWith(Functions.MD5("http://media.example/video.mp4", true)));
        // a video is kept for its own length (2 s here) plus 30 s
        advance(31);
        assertTrue(shown(p) instanceof VideoView);
        advance(1);
        assertTrue(shown(p) instanceof TextView);
        JSONArray log = (JSONArray) p.buffer.items;
        assertEquals("1", log.getJSONObject(1).getString("mid"));
        assertEquals("3", log.getJSONObject(3).getString("mid"));
    }

    @Test
    public void expiredOtherWeekdayAndFailingItemsAreSkippedAndNoneLeftGivesPlsError() throws Exception {
        // the weekday rule works on the server's clock
        new DB(host.app).saveTime(System.currentTimeMillis());
        PlayerActivity.weekDay = null;
        String today = new HoraCerta().get("week", null);
        PlayerActivity p = play("[{\"mid\": \"1\", \"module\": \"text\", \"duration\": \"5\", \"texto\": \"vencido\", \"expires\": 1},"
                + "{\"mid\": \"2\", \"module\": \"text\", \"duration\": \"5\", \"texto\": \"outro dia\", \"expires_sweek\": \"x" + today + "\"},"
                + "{\"mid\": \"3\", \"module\": \"broken\", \"duration\": \"5\"},"
                + "{\"mid\": \"4\", \"module\": \"text\", \"duration\": \"5\", \"texto\": \"hoje\", \"expires_sweek\": \"x," + today + "\"}]");
        assertEquals("hoje", ((TextView) shown(p)).getText().toString());
        assertEquals(1, p.failCount);

        PlayerActivity none = play("[{\"mid\": \"1\", \"module\": \"broken\"}, {\"mid\": \"2\", \"module\": \"missing\"}]");
        Intent back = shadowOf(none).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("pls_error", back.getStringExtra("cmd"));
        assertTrue(none.isFinishing());
        assertFalse(new File(Cache.path, "playlist.json").exists());
    }

    @Test
    public void finishedDownloadReloadsAChangedPlaylistAndPauseFinishes() throws Exception {
        PlayerActivity p = play("[{\"mid\": \"1\", \"module\": \"text\", \"duration\": \"5\", \"texto\": \"antiga\"}]");
        Cache.createFile("playlist.json", "", "[{\"mid\": \"2\", \"module\": \"text\", \"duration\": \"5\", \"texto\": \"nova\"}]");
        host.app.sendBroadcast(new Intent("ATTRACTIVE_PLAYER_RECEIVER").setPackage(host.app.getPackageName()).putExtra("download_status", "finish"));
        shadowOf(Looper.getMainLooper()).idle();
        advance(5);
        advance(5);
        assertEquals("nova", ((TextView) shown(p)).getText().toString());

        Cache.createFile("playlist.json", "", "[{\"mid\": \"1\", \"module\": \"text\", \"duration\": \"5\", \"texto\": \"a\"}]");
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class).setup();
        PlaybackReceiver receiver = c.get().playerReceiver;
        c.pause();
        assertTrue(c.get().isFinishing());
        assertTrue(AttractiveService.playerActive);
        // once destroyed, its loop, pings, receiver and service binding are gone
        c.stop().destroy();
        assertFalse(PlayerActivity.mainHandler.hasCallbacks(c.get().pollRunnable));
        assertTrue(shadowOf(c.get().pingTimer).isCancelled());
        assertFalse(shadowOf(host.app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver == receiver));
        assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(c.get().sequencer));
    }

    @Test
    public void itemWithoutDurationShowsTwentySeconds() throws Exception {
        PlayerActivity p = play("[{\"mid\": \"1\", \"module\": \"text\", \"texto\": \"sem tempo\"}]");
        assertEquals("sem tempo", ((TextView) shown(p)).getText().toString());
        assertFalse(p.isFinishing());
        assertEquals("20", ((JSONArray) p.buffer.items).getJSONObject(1).getString("duration"));
    }

    @Test
    public void serviceCommandsReachThePlayer() {
        PlayerActivity p = play("[{\"mid\": \"1\", \"module\": \"text\", \"duration\": \"5\", \"texto\": \"a\"}]");
        // clean_* goes back to the service as clear_*
        host.app.sendBroadcast(new Intent("ATTRACTIVE_PLAYER_RECEIVER").setPackage(host.app.getPackageName()).putExtra("result", "clean_playlist"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent clear;
        while ((clear = shadowOf(host.app).getNextStartedService()) != null && !clear.hasExtra("cmd")) { }
        assertEquals("clear_cache", clear.getStringExtra("cmd"));
        // restart: the item ends, then the player goes back to the start screen
        host.app.sendBroadcast(new Intent("ATTRACTIVE_PLAYER_RECEIVER").setPackage(host.app.getPackageName()).putExtra("result", "restart"));
        shadowOf(Looper.getMainLooper()).idle();
        advance(5);
        assertTrue(p.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        // login: the next player goes to the login screen
        PlayerActivity q = play("[{\"mid\": \"1\", \"module\": \"text\", \"duration\": \"5\", \"texto\": \"a\"}]");
        host.app.sendBroadcast(new Intent("ATTRACTIVE_PLAYER_RECEIVER").setPackage(host.app.getPackageName()).putExtra("result", "login"));
        shadowOf(Looper.getMainLooper()).idle();
        advance(5);
        assertEquals(ConfigActivity.class.getName(), shadowOf(q).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void musicGivesWayToAVideoWithSoundAndComesBack() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        String song = "http://media.example/musica.mp3";
        Cache.createFile("songs.json", "", "[{\"mid\": \"s1\", \"url\": \"" + song + "\"}]");
        Files.copy(new File("stubs/server/data/media/1/musica.mp3").toPath(), new File(Cache.path_songs + Functions.MD5(song, true)).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        play("[{\"mid\": \"1\", \"module\": \"default_video\", \"duration\": \"5\", \"video\": \"http://media.example/video.mp4\", \"mudo\": \"1\"},"
                + " {\"mid\": \"2\", \"module\": \"text\", \"duration\": \"5\", \"texto\": \"a\"}]");
        MediaSession music = PlayerActivity.music;
        assertTrue(music.paused);
        assertFalse(music.engine.player.isPlaying());
        advance(33);
        assertFalse(music.paused);
        assertTrue(music.engine.player.isPlaying());
    }
}
