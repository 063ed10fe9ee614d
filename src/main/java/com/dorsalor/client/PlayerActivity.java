/*
 * Plays a JSON playlist read from Cache in a loop driven by ticks posted on a static main Handler.
 * Track events from TrackListener, broadcasts from its PlaybackReceiver and periodic pings all
 * lead back to scheduleTick or exitToMain. Commands for AttractiveService go out as start intents,
 * and the activity also binds to the service through the Sequencer. onCreate sets up the session,
 * receiver, pings, first tick and binding, in that order. exitToMain and onDestroy undo the timer
 * and receiver, and a pause always finishes the activity. The static fields carry player state
 * that other classes can read between instances.
 */
package com.dorsalor.client;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityRef;
import unnamed.MediaSession;
import unnamed.MenuHost;
import unnamed.MultiTaskRunnable;
import unnamed.PlaybackReceiver;
import unnamed.ProgressTicker;
import unnamed.ReceiverCompat;
import unnamed.Sequencer;
import unnamed.TrackListener;

/**
 * Implements TrackListener so the playback session can report track changes and errors, which feed
 * back into the tick loop.
 */
public class PlayerActivity extends BaseActivity implements TrackListener {
    // Handler único para tarefas principais do player
    public static final Handler mainHandler = new Handler(Looper.myLooper());
    public PlaybackReceiver playerReceiver;
    public JSONArray playlist;
    public RelativeLayout fullLayout;
    public static MediaSession music;
    public static HoraCerta clock;
    public static boolean running;

    /**
     * The items of this MenuHost are cast to a JSONArray, and loader marker objects are appended
     * to it.
     */
    public final MenuHost buffer = new MenuHost(25);
    public int currentIndex = 0;
    public boolean playing = false;
    public String mode = "";
    public String pidCli = "";
    public String lastPid = "";
    public String pidSongs = "";
    public int count = 0;
    public int attempts = 0;
    public int skipCount = 0;
    public int failCount = 0;
    public static String savedCommand = null;

    public final Sequencer sequencer = new Sequencer();
    public final ActivityRef pingTimer = new ActivityRef(this);
    public static String weekDay = null;
    public int delay = 0;

    /**
     * The one tick runnable; scheduleTick keeps at most one copy of it queued on mainHandler.
     */
    public final MultiTaskRunnable pollRunnable = new MultiTaskRunnable(this, 10);

    public boolean stopped = false;
    public boolean serviceBound;
    public boolean ready = false;
    public int counter = 0;

    // Implementação do trackListener
    @Override
    public final void advancePlaylist() {
        scheduleTick(0);
    }

    @Override
    public final void onFinished() {
     }

    /**
     * Each lookup is guarded separately, so a bad index or a track without a key skips the count
     * but still reaches the tick. failCount grows only for tracks with a non-empty "key".
     */
    @Override
    public final void onError(Exception ex) {
        ex.getMessage();
        JSONObject track = null;
        try {
            if (!playlist.isNull(currentIndex)) {
                track = playlist.getJSONObject(currentIndex);
            }
        } catch (Exception e) {}
        String key = "";
        try {
            if (track != null && track.has("key")) {
                key = track.getString("key");
            }
        } catch (Exception e) {}
        try {
            if (!key.equals("")) {
                failCount++;
                playlist.length();
            }
        } catch (Exception e) {}
        scheduleTick(0);
    }

    /**
     * Does nothing in "process" mode. Three clean_* names become service action names and any
     * other command passes through unchanged. Example: ("clean_all", true) sends cmd "clear_all"
     * with force true, while ("clear_cache", false) is sent as is.
     */
    public final void sendCommand(String cmd, boolean force) {
        if (mode.equals("process")) {
            return;
        }
        try {
            String action = null;
            Intent intent = new Intent("ATTRACTIVE_SERVICE", null, this, AttractiveService.class);
            if (cmd.equals("clean_playlist")) {
                action = "clear_cache";
            } else if (cmd.equals("clean_modules")) {
                action = "clear_modules";
            } else if (cmd.equals("clean_all")) {
                action = "clear_all";
            }
            intent.putExtra("cmd", action != null ? action : cmd);
            intent.putExtra("force", force);
            startService(intent);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Unregistering and nulling the receiver here keeps onDestroy from unregistering it a second
     * time. A non-null cmd makes MainActivity start a BootThread instead of LoadTask.
     */
    public final void exitToMain(String cmd) {
        pingTimer.cancel();
        try {
            if (playerReceiver != null) {
                this.unregisterReceiver(playerReceiver);
                playerReceiver = null;
            }
        } catch (Exception e) { e.getMessage(); }
        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        if (cmd != null) {
            intent.putExtra("cmd", cmd);
        }
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * An empty or unreadable file gives an empty array, and isNull(0) is then true, so the current
     * playlist and metadata stay as they are.
     */
    public final void loadPlaylist() {
        JSONArray newPlaylist = null;
        try {
            String data = Cache.readFilePlaylist();
            if (data != null && !data.isEmpty()) {
                newPlaylist = new JSONArray(data);
            } else {
                newPlaylist = new JSONArray();
            }
        } catch (Exception e) {
            newPlaylist = new JSONArray();
            e.getMessage();
            e.printStackTrace();
        }
        if (!newPlaylist.isNull(0)) {
            // changed is true only when a previous playlist exists and its JSON text differs, so
            // the first load never triggers a cache clear.
            boolean changed = playlist != null && !playlist.toString().equals(newPlaylist.toString());
            playlist = newPlaylist;
            try {
                String data = Cache.readFile("modules", "info.json");
                if (data != null && !data.isEmpty()) {
                    JSONObject meta = new JSONObject(data);
                    pidCli = meta.has("pid_cli") ? meta.getString("pid_cli") : "";
                    count = meta.has("count") ? meta.getInt("count") : 0;
                }
            } catch (Exception e) {}
            if (music.songFiles == null) {
                music.create();
            }
            // Only when mode is non-empty does a reload append a loader marker (mid and duration
            // "0", current time) and, if the list changed, ask the service to clear its cache.
            if (!mode.isEmpty()) {
                JSONObject extra = new JSONObject();
                try {
                    extra.put("mid", "0");
                    extra.put("duration", "0");
                    extra.put("time", System.currentTimeMillis());
                    ((JSONArray) buffer.items).put(extra);
                } catch (Exception e) {
                    e.getMessage();
                    e.printStackTrace();
                }
                if (changed) {
                    sendCommand("clear_cache", false);
                }
            }
        }
    }

    /**
     * Removing first and then posting replaces any pending tick, so repeated calls within the
     * delay collapse into one run after the latest delay, in milliseconds. Any failure falls back
     * to MainActivity.
     */
    public final void scheduleTick(int delay) {
        try {
            mainHandler.removeCallbacks(pollRunnable);
            mainHandler.postDelayed(pollRunnable, delay);
        } catch (Exception e) {
            e.getMessage();
            exitToMain(null);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clean);
        running = true;
        fullLayout = findViewById(R.id.full);
        clock = new HoraCerta();
        try {
            String playlistRaw = Cache.readFilePlaylist();
            if (playlistRaw != null && !playlistRaw.isEmpty()) {
                playlist = new JSONArray(playlistRaw);
                JSONObject loaderItem = new JSONObject();
                try {
                    loaderItem.put("mid", "0");
                    loaderItem.put("duration", "0");
                    loaderItem.put("time", System.currentTimeMillis());
                    ((JSONArray) buffer.items).put(loaderItem);
                } catch (JSONException ignored) {}
            } else {
                playlist = new JSONArray();
            }
        } catch (Exception e) {
            playlist = new JSONArray();
        }
        try {
            String infoRaw = Cache.readFile("modules", "info.json");
            if (infoRaw != null && !infoRaw.isEmpty()) {
                JSONObject infoJson = new JSONObject(infoRaw);
                // lastPid starts equal to pidCli, so later reads of info.json can be compared
                // against the value seen at start.
                pidCli = lastPid = infoJson.has("pid_cli") ? infoJson.getString("pid_cli") : "";
                count = infoJson.has("count") ? infoJson.getInt("count") : 0;
                pidSongs = infoJson.has("pid_songs") ? infoJson.getString("pid_songs") : "";
            }
        } catch (Exception ignored) {}
        music = new MediaSession(getBaseContext());
        music.activate();
        IntentFilter filter = new IntentFilter("ATTRACTIVE_PLAYER_RECEIVER");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playerReceiver = new PlaybackReceiver(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ReceiverCompat.registerPlayerReceiver(this, playerReceiver, filter);
        } else {
            this.registerReceiver(playerReceiver, filter);
        }
        playing = false;
        // Pings and the first tick start before the service binding is requested; serviceBound is
        // set whether or not binding succeeds.
        pingTimer.start();
        scheduleTick(0);
        Intent svcIntent = new Intent(this, AttractiveService.class);
        bindService(svcIntent, sequencer, Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        running = false;
        // A pause finishes the player without exitToMain, so its loop, pings, receiver and service
        // binding end here.
        pingTimer.cancel();
        mainHandler.removeCallbacks(pollRunnable);
        try {
            if (playerReceiver != null) {
                this.unregisterReceiver(playerReceiver);
                playerReceiver = null;
            }
            unbindService(sequencer);
        } catch (Exception e) { e.getMessage(); }
        // Posted after the receiver and tick cleanup, and after the static running flag is
        // cleared.
        mainHandler.post(new ProgressTicker(this, 11));
    }

    @Override
    public final void onPause() {
        super.onPause();
        // The flag is set before finish, so the service sees it as soon as the player starts to
        // close on any pause.
        AttractiveService.playerActive = true;
        finish();
    }
}
