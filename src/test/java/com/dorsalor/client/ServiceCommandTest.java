package com.dorsalor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 6, 8 and 9: server commands in pack and ping replies, the player's ping, service commands by intent. */
@RunWith(RobolectricTestRunner.class)
public class ServiceCommandTest {

    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        Host.clearStorage();
        new DB(host.app).save("1", "1", "11", "k11demo", "{}");
        host.startServer(new File("stubs/server/data"));
        new File(host.data, "commands").mkdirs();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void command(String cmd) throws Exception {
        Files.write(new File(host.data, "commands/11.txt").toPath(), cmd.getBytes(StandardCharsets.UTF_8));
    }

    private int count(String action, String key, String value) {
        return Collections.frequency(host.sent(action, key), value);
    }

    private void sync() {
        host.startService(new Intent(host.app, AttractiveService.class).putExtra("cmd", "start"));
    }

    @Test
    public void packReplyCommands() throws Exception {
        command("stop");
        sync();
        assertTrue(host.await(() -> count("ATTRACTIVE_RECEIVER", "msg", "Congelado!") == 1, 10_000));
        assertFalse(new File(Cache.path, "playlist.json").exists());

        command("login");
        sync();
        assertTrue(host.await(() -> count("ATTRACTIVE_RECEIVER", "result", "login") == 1, 10_000));

        // a clean command clears, then the pack is handled as usual
        sync();
        assertTrue(host.await(() -> count("ATTRACTIVE_RECEIVER", "result", "updating_process") == 1, 20_000));
        command("clean_all");
        sync();
        assertTrue(host.await(() -> count("ATTRACTIVE_RECEIVER", "result", "updating_process") == 2, 20_000));
        assertTrue(((AttractiveService) host.services.get(0)).force);
        assertTrue(new File(Cache.path, "playlist.json").exists());

        command("reset");
        sync();
        assertTrue(host.await(() -> count("ATTRACTIVE_RECEIVER", "result", "login") == 2, 10_000));
        assertFalse(DB.isConfigured(host.app));
    }

    @Test
    public void playerPingsEveryFiveMinutesAndGetsTheReplyAndCommands() throws Exception {
        Cache.createFile("tpl_text_1.json", "modules", "{\"0\": {\"view\": \"TextView\", \"x\": 0, \"y\": 0, \"w\": 0, \"h\": 0, \"data\": \"texto\"}}");
        Cache.createFile("playlist.json", "", "[{\"mid\": \"7\", \"module\": \"text\", \"duration\": \"60\", \"texto\": \"a\"}]");
        PlayerActivity p = host.launch(PlayerActivity.class, new Intent(host.app, PlayerActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(299));
        Thread.sleep(200);
        assertEquals(null, nextCommand());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent ping = null;
        for (int i = 0; i < 50 && ping == null; i++) {
            Thread.sleep(20);
            ping = nextCommand();
        }
        assertEquals("download_ping", ping.getStringExtra("cmd"));
        JSONArray report = new JSONArray(ping.getStringExtra("reporty"));
        assertEquals("7", report.getJSONObject(report.length() - 1).getString("mid"));

        command("clean_modules");
        int before = ((JSONArray) p.buffer.items).length();
        host.startService(ping);
        assertTrue(host.await(() -> count("ATTRACTIVE_PLAYER_RECEIVER", "result", "reporty") == 1, 10_000));
        assertEquals(ping.getStringExtra("reporty"), host.sent("ATTRACTIVE_PLAYER_RECEIVER", "reporty").get(0));
        assertEquals(before + report.length(), ((JSONArray) p.buffer.items).length());
        // the clean command of the ping reply goes to the player, which hands it to the service as clear_*
        // (the host starts the service with it, and the modules are gone)
        assertTrue(host.await(() -> count("ATTRACTIVE_PLAYER_RECEIVER", "result", "clean_modules") == 1, 5_000));
        assertTrue(host.await(() -> !new File(Cache.path_components, "tpl_text_1.json").exists(), 2_000));
    }

    @Test
    public void packAndReportIntentsAndARestartInTheReply() throws Exception {
        host.startService(new Intent(host.app, AttractiveService.class).putExtra("cmd", "download_pack"));
        assertTrue(host.await(() -> count("ATTRACTIVE_RECEIVER", "result", "updating_process") == 1, 20_000));
        assertTrue(new File(Cache.path, "playlist.json").exists());

        command("restart");
        host.startService(new Intent(host.app, AttractiveService.class).putExtra("cmd", "reporty").putExtra("reporty", "[{\"mid\":\"1\"}]"));
        assertTrue(host.await(() -> count("ATTRACTIVE_PLAYER_RECEIVER", "result", "restart") == 1, 10_000));
        assertTrue(Files.readAllLines(new File(host.data, "reports.log").toPath()).contains("[{\"mid\":\"1\"}]"));
    }

    /** The next service intent the app started that carries a command. */
    private Intent nextCommand() {
        Intent i;
        while ((i = shadowOf(host.app).getNextStartedService()) != null && !i.hasExtra("cmd")) { }
        return i;
    }

    @Test
    public void clearCommandsByIntent() throws Exception {
        Cache.createFile("playlist.json", "", "[{\"mid\": \"1\", \"module\": \"text\", \"url\": \"http://m.example/a.png\"}]");
        Cache.createFile("songs.json", "", "[]");
        Cache.createFile("tpl_text_1.json", "modules", "{}");
        Cache.createFile(Functions.MD5("http://m.example/a.png", true), "", "png");
        Cache.createFile("old.png", "", "png");
        new File(Cache.path_songs, "s.mp3").createNewFile();

        host.startService(new Intent(host.app, AttractiveService.class).putExtra("cmd", "clear_cache").putExtra("force", false));
        assertFalse(new File(Cache.path, "old.png").exists());
        assertTrue(new File(Cache.path, Functions.MD5("http://m.example/a.png", true)).exists());
        assertTrue(new File(Cache.path, "playlist.json").exists());

        host.startService(new Intent(host.app, AttractiveService.class).putExtra("cmd", "clear_modules"));
        assertFalse(new File(Cache.path, "playlist.json").exists());
        assertFalse(new File(Cache.path, "songs.json").exists());
        assertEquals(0, new File(Cache.path_components).listFiles().length);
        assertTrue(new File(Cache.path_songs, "s.mp3").exists());

        host.startService(new Intent(host.app, AttractiveService.class).putExtra("cmd", "clear_all"));
        assertEquals(0, new File(Cache.path_songs).listFiles().length);
        assertFalse(new File(Cache.path, Functions.MD5("http://m.example/a.png", true)).exists());
    }
}
