package com.dorsalor.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubserver.SignageServer;

/**
 * The host's part under Robolectric: starts the activities and services the app asks for, runs the
 * main looper in real time and answers the media framework's questions about downloaded files.
 */
public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Activity> activities = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    public final List<Service> services = new ArrayList<>();
    public SignageServer server;
    public File data;

    public Host() {
        // the app's static state that an earlier test may have left behind
        PlayerActivity.running = false;
        PlayerActivity.savedCommand = null;
        PlayerActivity.weekDay = null;
        AttractiveService.playerActive = false;
        // the provider installer's AsyncTask runs in step with the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Starts the server stand-in on a copy of the given data folder and points the app at it. */
    public SignageServer startServer(File source) throws IOException {
        data = Files.createTempDirectory("signage").toFile();
        try (Stream<Path> files = Files.walk(source.toPath())) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = data.toPath().resolve(source.toPath().relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        server = new SignageServer(data, 0);
        server.start();
        System.setProperty("server_url", server.url());
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        return server;
    }

    public void stop() {
        if (server != null) server.stop();
        System.clearProperty("server_url");
    }

    public <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        activities.add(c.get());
        controllers.add(c);
        return c.get();
    }

    /** Runs the main looper for ms of real time, starting what the app asks the host to start. */
    public void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Starts the next activities and services that the app asked for. */
    public void step() {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            startService(i);
        }
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            launchFor(i);
        }
        for (Activity a : activities) {
            while ((i = shadowOf(a).getNextStartedActivity()) != null) {
                launchFor(i);
            }
        }
        registerVideos(Cache.path);
        for (ActivityController<? extends Activity> c : new ArrayList<>(controllers)) {
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
    }

    private void launchFor(Intent i) {
        if (i.getComponent() == null) return; // a system screen, such as the settings
        try {
            launch(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public void startService(Intent i) {
        try {
            Class<? extends Service> type = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
            Service s = null;
            for (Service old : services) if (old.getClass() == type) s = old;
            if (s == null) {
                s = Robolectric.buildService(type, i).create().get();
                services.add(s);
            }
            s.onStartCommand(i, 0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds or ms of real time have passed; returns the condition. */
    public boolean await(java.util.function.BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) run(40);
        return condition.getAsBoolean();
    }

    /** The values of the extra key of every broadcast the app sent with the given action. */
    public List<String> sent(String action, String key) {
        List<String> values = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction()) && i.hasExtra(key)) values.add(i.getStringExtra(key));
        }
        return values;
    }

    /** Empties the app's storage folder (Cache.path) and creates its subfolders. */
    public static void clearStorage() {
        deleteTree(new File(Cache.path));
        Cache.install();
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }

    /**
     * A playlist of one text item whose url has escaped slashes ("\/"), with its layout and its
     * downloaded file; also stored as playlist.json.
     */
    public static JSONArray escapedUrlPlaylist() throws Exception {
        Cache.createFile("tpl_text_1.json", "modules", "{}");
        Files.writeString(new File(Cache.path + Functions.MD5("http://x.example/foto.png", true)).toPath(), "png");
        JSONArray playlist = new JSONArray().put(new JSONObject().put("mid", "1").put("module", "text").put("url", "http:\\/\\/x.example\\/foto.png"));
        Cache.createFile("playlist.json", "", playlist.toString());
        return playlist;
    }

    /** Whether destroying a service of the given type also ends its worker thread. */
    public static boolean destroyEndsTheWorkerThread(Class<? extends IntentService> type) throws InterruptedException {
        ServiceController<? extends IntentService> c = Robolectric.buildService(type).create();
        Looper worker = ReflectionHelpers.getField(c.get(), "mServiceLooper");
        c.destroy();
        worker.getThread().join(5000);
        return !worker.getThread().isAlive();
    }

    /** The device's media framework knows the length of each downloaded video. */
    public static void registerVideos(String folder) {
        File[] files = new File(folder).listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.getName().endsWith(".mp4")) {
                ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(f.getAbsolutePath()),
                        MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
            }
        }
    }
}
