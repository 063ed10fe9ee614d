/*
 * Runs a looping playlist read from the cache. A self-rescheduling runnable on a shared handler
 * picks each JSON item, skips expired or weekday-excluded ones, and renders the item through
 * JsonLayoutRenderer. It then records a play report and posts itself again after the item's
 * duration. A broadcast receiver takes commands and download status from AttractiveService and
 * leaves them in shared fields such as pendingCommand, downloadFinished and the pid strings, which
 * the loop reads at its next step. A five-minute timer pings the service with the collected
 * reports, and every exit path stops the timer and receiver before opening MainActivity or
 * ConfigActivity.
 */
package com.dorsalor.midiaindoor;

import logging.ErrorLogger;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.RelativeLayout;

import logging.Logger;

import com.dorsalor.client.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.dorsalor.client.BaseActivity;
import com.dorsalor.client.Cache;
import com.dorsalor.client.HoraCerta;

import unnamed.JsonLayoutRenderer;
import unnamed.MediaSession;
import unnamed.MenuHost;
import unnamed.ReceiverCompat;
import unnamed.TrackListener;

/**
 * Also serves as the TrackListener, so media callbacks can move the loop on or count errors.
 */
public class PlayerActivity extends BaseActivity implements TrackListener {
    /**
     * Static, so each onCreate replaces the session that other code reaches through this field.
     */
    public static MediaSession mediaPlayer;

    /**
     * Weekday token matched against an item's expires_sweek list. It is loaded once from the
     * settingsStore key week and, being static, is kept for the life of the process.
     */
    public static String weekDay = null;
    public RelativeLayout container;
    public boolean isReady;
    public PlayerReceiver receiver;
    /**
     * Play reports collected between pings. Its toString is sent as the reporty extra, and the
     * receiver merges in arrays handed back by the service.
     */
    public final MenuHost reports = new MenuHost(1);
    /**
     * Index of the next item the loop will show. It moves past an item as soon as that item is
     * scheduled, not when the item ends.
     */
    public int currentIndex = 0;
    public JSONArray playlist;
    /**
     * Render and playback failures. When this reaches the playlist length, the player leaves with
     * pls_error.
     */
    public int errorCount = 0;
    public static boolean isAlive;
    public boolean firstTickSkipped = false;
    /**
     * Last download_status from the service. The value process blocks pings and cache clears,
     * finish and empty trigger pid checks, and error sets reconnectPending.
     */
    public String downloadStatus = "";
    /**
     * cliPid is the pid_cli of the playlist in use. lastCliPid is the pid_cli recorded on the
     * latest finished download, so a difference means a newer playlist is waiting.
     */
    public String cliPid = "";
    public String lastCliPid = "";
    public String songsPid = "";
    /**
     * The count from info.json, used as the number of plays after which a waiting playlist may
     * replace this one.
     */
    public int pidCount = 0;
    public int loopCount = 0;
    public int playCount = 0;
    public static HoraCerta settingsStore;
    public AttractiveServiceConnection serviceConnection = new AttractiveServiceConnection();

    /**
     * Runs 60 intervals of 300000 ms, so it ticks every five minutes for five hours and then
     * restarts itself in onFinish, giving an endless ping.
     */
    public CountDownTimer pingTimer = new CountDownTimer(300000 * 60, 300000) {
        @Override
        public void onTick(long millisUntilFinished) {
            try {
                // CountDownTimer delivers a tick right at start, so that tick is dropped and the
                // first ping comes five minutes after start.
                if (!firstTickSkipped) {
                    firstTickSkipped = true;
                    return;
                }

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (!downloadStatus.equals("process")) {
                            try {

                                Context cxt = PlayerActivity.this;
                                Intent i = new Intent("ATTRACTIVE_SERVICE", null, cxt, AttractiveService.class);
                                i.putExtra("cmd", "download_ping");
                                // While a reconnect is pending, the reports go out as an empty
                                // string. The flag and the played-seconds counter are then
                                // cleared, so the half-hour count starts again.
                                i.putExtra("reporty", (downloadStatus.equals("process") || !reconnectPending ? reports.toString() : ""));
                                if (reconnectPending) {
                                    reconnectPending = false;
                                    secondsPlayed = 0;
                                }
                                cxt.startService(i);
                            } catch (Exception e) {
                                ErrorLogger.logError(e, new StringBuilder("ERROR updatePlaylistAndPing: "));
                            }
                        }
                    }
                }, "Ping").start();
            } catch (Exception e) {
                Logger.log("ERROR PING(" + e.getCause() + "): " + e.getMessage());
            }
        }

        @Override
        public void onFinish() {
            start();
        }
    };
    public int skipCount = 0;
    /**
     * Bound to the looper of the thread that initializes the class. Every loop step, including
     * nextRunnable, runs there.
     */
    public static Handler uiHandler = new Handler(Looper.myLooper());

    /**
     * One step of the playback loop. Each path either schedules the next step or leaves the
     * activity, and scheduleNext keeps at most one step pending.
     */
    public Runnable nextRunnable = () -> {
        try {
            // Commands from the receiver are applied here, between items. login opens
            // ConfigActivity, fim opens MainActivity, and any other value is dropped.
            if (pendingCommand != null) {
                if (pendingCommand.equals("login")) {
                    pendingCommand = null;
                    returnToConfig(this);
                    return;
                } else if (pendingCommand.equals("fim")) {
                    pendingCommand = null;
                    goToMain(null);
                    return;
                }
                pendingCommand = null;
            }

            // Wrapping past the end counts a full loop, which the playlist swap below uses.
            if (currentIndex >= playlist.length()) {
                currentIndex = 0;
                loopCount++;
            }

            // This is also true for an empty playlist, where length and errorCount are both 0, so
            // the player returns with pls_error. Once the index falls below errorCount, as after a
            // wrap, the count restarts from zero.
            if (errorCount >= playlist.length()) {
                Logger.log("Não há nenhuma mídia para ser exibida!");
                goToMain("pls_error");
                return;
            } else if (currentIndex < errorCount) {
                errorCount = 0;
            }

            if (playlist.isNull(currentIndex)) {
                goToMain(null);
            } else {
                JSONObject item = playlist.getJSONObject(currentIndex);

                // expires is in seconds since the epoch, and 0 means no limit.
                long expires = 0L;

                try {
                    if (!item.isNull("expires")) {
                        expires = item.getLong("expires");
                    } else if (!item.isNull("expires_end")) {
                        expires = item.getLong("expires_end");
                    }

                    if (weekDay == null) {
                        weekDay = settingsStore.get("week", null);
                    }

                    // Example: expires_sweek 1,3,5 becomes ,1,3,5, and weekDay 3 finds ,3,. With
                    // weekDay 2 nothing matches, so expires is set to 1, a time long past, and the
                    // item is skipped. The added commas keep 1 from matching 11.
                    if (weekDay != null && !item.isNull("expires_sweek")) {
                        String sweek = item.getString("expires_sweek");

                        sweek = "," + sweek + ",";

                        int pos = sweek.indexOf("," + weekDay + ",");

                        if (pos == -1) {
                            expires = 1;
                        }
                    }
                } catch (Exception ignored) {
                    // A malformed field removes any limit rather than skipping the item.
                    expires = 0L;
                }

                Long now = System.currentTimeMillis();

                // The later of the device clock and settingsStore.get(), both in milliseconds, is
                // used, so a device clock running behind does not keep an expired item showing.
                try {
                    Long agora = Long.valueOf(settingsStore.get());

                    now = agora >= now ? agora : now;
                } catch (Exception e) {
                    Logger.log("ERROR HoraCerta(expires): " + e.getMessage());

                    e.printStackTrace();
                }

                // Expired items are skipped at once, without touching skipCount or errorCount.
                if (expires > 0 && (int) (now / 1000) >= expires) {
                    currentIndex++;

                    scheduleNext(0);

                    return;
                }

                String module = item.getString("module");

                boolean renderFailed = false;
                JsonLayoutRenderer moduleRunner = new JsonLayoutRenderer(this, container);

                // An item is shown only if its module template is cached. Its expires field is
                // checked again here, against the device clock alone.
                if (Cache.hasTemplate(module) && (item.isNull("expires") || (int) (System.currentTimeMillis() / 1000) < item.getLong("expires"))) {
                    if (moduleRunner.renderLayout(module, item)) {
                        if (skipCount > 0) {
                            skipCount = 0;
                        }

                        // mudo set to 1 marks the item as silent. getCurrentItem still returns
                        // this item, because currentIndex has not moved yet.
                        String mudo = "";

                        try {
                            JSONObject current = getCurrentItem();
                            mudo = current.isNull("mudo") ? "" : current.getString("mudo");
                        } catch (Exception ignored) {}

                        boolean audio = !mudo.equals("1");
                        boolean isVideo = module.equalsIgnoreCase("attractive_video") ||
                                module.equalsIgnoreCase("attractive_groupvideo") ||
                                module.equalsIgnoreCase("default_video") ||
                                module.equalsIgnoreCase("default_groupvideo");

                        // Audio routing changes only once background song files exist. Silent
                        // videos use applyVideoAudio, and everything else uses applyDefaultAudio.
                        if (mediaPlayer.songFiles != null) {
                            if (isVideo && !audio) {
                                mediaPlayer.applyVideoAudio();
                            } else {
                                mediaPlayer.applyDefaultAudio();
                            }
                        }

                        delayEnterFullscreen();

                        // Duration in ms: 20 s, unless the item gives a duration in seconds.
                        int duration = 20 * 1000;

                        try {
                            duration = item.getInt("duration") * 1000;
                        } catch (Exception ignored) {}

                        if (isVideo) {
                            // For videos, the renderer's measured length wins when it is above
                            // 1000 ms. For example, 95400 ms replaces a stated 30 s.
                            int dur = (int) (moduleRunner.duration > 1000 ? moduleRunner.duration : 0);

                            if (dur > 0) {
                                duration = (dur > 1000 ? dur : 0);
                            }
                        }

                        Calendar calendar = Calendar.getInstance();

                        // Formats the duration as a clock time by adding its seconds to midnight
                        // today, so 95 s prints 00:01:35. Durations of a day or more wrap around.
                        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, duration / 1000);

                        String time = new SimpleDateFormat("HH:mm:ss").format(calendar.getTime());

                        // The index is zero-padded to the width of the playlist length, so item 7
                        // of 120 prints 007/120.
                        Logger.log(settingsStore.get("datetime", null) + " [" + String.format("%0" + String.valueOf(playlist.length()).length() + "d", currentIndex + 1) + "/" + playlist.length() + "] " + time + ": " + module);

                        if (isVideo) {
                            // Video items keep the measured length in whole seconds, which the
                            // report below picks up.
                            item.put("duration", duration / 1000);
                        }

                        JSONObject report = new JSONObject();

                        report.put("time", System.currentTimeMillis());
                        report.put("mid", item.getString("mid"));
                        // The report falls back to the computed seconds only when the item has no
                        // duration field.
                        report.put("duration", item.optString("duration", String.valueOf(duration / 1000)));

                        reports.add(report);

                        currentIndex++;

                        playCount++;

                        // playCount counts plays in the current run. It goes back to 1 when it
                        // passes pidCount or the index, for example after a wrap brings the index
                        // back to 1.
                        if (playCount > pidCount || playCount > currentIndex) {
                            playCount = 1;
                        }

                        // Videos get 30 s beyond their length. Because scheduleNext replaces the
                        // pending step, a call to advancePlaylist or onError moves on sooner.
                        scheduleNext(!isVideo ? duration : duration + (30 * 1000));

                        // Until a download finishes, played seconds add up. At 1800 s,
                        // reconnectPending is set, so the next ping goes out with empty reports.
                        if (!this.downloadFinished) {
                            this.secondsPlayed += duration / 1000;
                        }

                        if (!this.downloadFinished && this.secondsPlayed >= (30 * 60)) {
                            this.reconnectPending = true;
                            this.secondsPlayed = 0;
                        }

                        if (this.downloadFinished) {
                            // Reload once the playlist has ended or a newer one has been downloaded
                            if (currentIndex >= playlist.length() ||
                                    (!lastCliPid.isEmpty() && !cliPid.equals(lastCliPid) && (loopCount > 1 || playCount >= pidCount))) {
                                // downloadFinished is cleared first so the swap happens once per
                                // finished download. Example: with pidCount 10 and a differing
                                // lastCliPid, the swap happens when playCount reaches 10, even in
                                // mid-list.
                                downloadFinished = false;

                                loadUpdatedPlaylist();

                                currentIndex = 0;

                                errorCount = 0;

                                loopCount = 0;
                            }
                        }

                        return;
                    } else {
                        // A template that exists but fails to render counts as an error. A missing
                        // template or an expired item is only skipped.
                        renderFailed = true;

                        currentIndex++;
                    }
                } else {
                    currentIndex++;
                }

                if (renderFailed) {
                    errorCount++;

                    Logger.log("Erro ao exibir mídia: " + errorCount + " de " + playlist.length() + " item(s)");
                }

                // skipCount counts consecutive items not shown, and any successful render resets
                // it.
                skipCount++;

                // When a whole playlist's worth of items in a row cannot be shown, the cached
                // playlist.json and songs.json are deleted and the player returns with pls_error.
                if (skipCount >= playlist.length()) {
                    File file = new File(Cache.path + "playlist.json");

                    if (file.exists()) Logger.log(file.delete() ? "Arquivo:\"playlist.json\" excluido!" : "Arquivo:\"playlist.json\" impossível excluir!");

                    file = new File(Cache.path + "songs.json");

                    if (file.exists()) Logger.log(file.delete() ? "Arquivo:\"songs.json\" excluido!" : "Arquivo:\"songs.json\" impossível excluir!");

                    goToMain("pls_error");
                } else {
                    scheduleNext(0);
                }
            }
        } catch (Exception e) {
            // Any unexpected error in a step ends the player rather than leaving the loop stalled.
            ErrorLogger.logException(e, new StringBuilder("ERROR Thread Next: "));

            goToMain(null);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.clean);

        isAlive = true;

        Logger.log("Tela Player==================================================================");

        container = findViewById(R.id.full);

        settingsStore = new HoraCerta();

        try {
            // A non-empty cached playlist also queues a marker report with mid 0. A missing or
            // unreadable playlist leaves an empty array, which the first loop step turns into
            // pls_error.
            String jsonString = Cache.readFilePlaylist();

            if (jsonString != null && !jsonString.isEmpty()) {
                playlist = new JSONArray(jsonString);

                JSONObject report = new JSONObject();

                try {
                    report.put("mid", "0");
                    report.put("duration", "0");
                    report.put("time", System.currentTimeMillis());

                    reports.add(report);
                } catch (JSONException ignored) {}
            } else {
                playlist = new JSONArray();
            }
        } catch (Exception e) {
            playlist = new JSONArray();
        }

        try {
            String jsonString = Cache.readFile("modules", "info.json");

            if (jsonString != null && !jsonString.isEmpty()) {
                JSONObject pid = new JSONObject(jsonString);

                // Both pid fields start equal, so no swap is pending until a finished download
                // records a different pid_cli.
                cliPid = lastCliPid = pid.has("pid_cli") ? pid.getString("pid_cli") : "";
                pidCount = pid.has("count") ? pid.getInt("count") : 0;
                songsPid = pid.has("pid_songs") ? pid.getString("pid_songs") : "";
            }
        } catch (Exception ignored) {}

        mediaPlayer = new MediaSession(getBaseContext());

        mediaPlayer.activate();

        IntentFilter intentFilter = new IntentFilter("ATTRACTIVE_PLAYER_RECEIVER");

        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        receiver = new PlayerReceiver();

        // goToMain, returnToConfig and onDestroy each unregister this receiver and null the field,
        // so it is never unregistered twice.
        ReceiverCompat.registerPlayerReceiver(this, receiver, intentFilter);

        // Reset so the timer's immediate first tick is skipped again.
        firstTickSkipped = false;

        pingTimer.start();

        // Posted rather than run, so the first item is chosen after onCreate returns.
        scheduleNext(0);

        Intent i = new Intent(this, AttractiveService.class);

        bindService(i, serviceConnection, BIND_AUTO_CREATE);

        isReady = true;
    }

    /**
     * Translates a store command into the service's clear command: clean_playlist becomes
     * clear_cache, clean_modules becomes clear_modules, and clean_all becomes clear_all. Any other
     * value, such as clear_cache, is sent unchanged, and nothing is sent while a download is in
     * process.
     */
    public void clearCachePlaylist(String storeCmd, boolean force) {
        if (downloadStatus.equals("process")) {
            return;
        }

        try {
            Intent i = new Intent("ATTRACTIVE_SERVICE", null, PlayerActivity.this, AttractiveService.class);

            i.putExtra("cmd", storeCmd.equals("clean_playlist") ? "clear_cache" : (storeCmd.equals("clean_modules") ? "clear_modules" : (storeCmd.equals("clean_all") ? "clear_all" : storeCmd)));
            i.putExtra("force", force);

            startService(i);
        } catch (Exception e) {
            ErrorLogger.logError(e, new StringBuilder("ERROR clearCachePlaylist: "));
        }
    }

    /**
     * Stops the timer and receiver, then opens MainActivity without a transition animation,
     * passing mensagem as its cmd extra when given. The pending loop step is removed later, in
     * onDestroy.
     */
    public void goToMain(String mensagem) {
        pingTimer.cancel();

        try {
            if (receiver != null) {
                unregisterReceiver(receiver);

                receiver = null;
            }
        } catch (Exception e) {
            ErrorLogger.logError(e, new StringBuilder("Erro fim.unregisterReceiver: "));
        }

        Intent i = new Intent(getBaseContext(), MainActivity.class);

        if (mensagem != null) {
            i.putExtra("cmd", mensagem);
        }

        startActivity(i);

        overridePendingTransition(0, 0);

        finish();
    }

    /**
     * Returns null when currentIndex is past the end or the entry is null, since JSONArray.isNull
     * is true in both cases.
     */
    public JSONObject getCurrentItem() {
        JSONObject item = null;

        try {
            if (!playlist.isNull(currentIndex)) {
                item = playlist.getJSONObject(currentIndex);
            }
        } catch (Exception ignored) {}

        return item;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        isAlive = false;

        Logger.log("onDestroy: PlayerActivity");

        // A pause finishes the player without goToMain, so its loop, pings, receiver and service
        // binding end here.
        pingTimer.cancel();
        // Removing the pending step keeps nextRunnable from running on a finished activity.
        uiHandler.removeCallbacks(nextRunnable);
        try {
            if (receiver != null) {
                unregisterReceiver(receiver);
                receiver = null;
            }
            unbindService(serviceConnection);
        } catch (Exception e) {
            ErrorLogger.logError(e, new StringBuilder("Erro onDestroy.unregisterReceiver: "));
        }

        // Posted so it runs after teardown. clearCachePlaylist is called, with force true, only
        // when pendingCommand still holds clean_modules, clean_playlist or clean_all.
        uiHandler.post(() -> {
            boolean clean = false;
            String mensagem = "";

            if (pendingCommand != null) {
                if (pendingCommand.equals("restart")) clean = false;
                if (pendingCommand.equals("clean_modules") || pendingCommand.equals("clean_playlist") || pendingCommand.equals("clean_all")) {
                    clean = true;
                }
                mensagem = pendingCommand;
            }

            if (mensagem.equals("clean_modules") || mensagem.equals("clean_playlist") || mensagem.equals("clean_all")) {
                clearCachePlaylist(mensagem, clean);
            }
        });
    }

    /**
     * Any pause ends the player. The service is told through waitingPlayerClose, the activity
     * finishes, and cleanup is left to onDestroy.
     */
    @Override
    public void onPause() {
        super.onPause();

        AttractiveService.waitingPlayerClose = true;

        finish();
    }

    @Override
    public void onFinished() {
    }

    /**
     * Moves to the next item at once, replacing the delayed step that nextRunnable scheduled.
     */
    @Override
    public void advancePlaylist() {
        scheduleNext(0);
    }

    /**
     * A failure counts toward errorCount only when the current item has a non-empty key. The loop
     * moves on either way.
     */
    @Override
    public void onError(Exception e) {
        Logger.log("onError: " + e.getMessage());

        JSONObject item = getCurrentItem();
        String key = null;

        try {
            key = (item != null && item.has("key") ? item.getString("key") : "");
        } catch (Exception ignored) {}

        if (key != null && !key.equals("")) {
            errorCount++;

            Logger.log("Erro ao exibir vídeo: " + errorCount + " de " + playlist.length() + " item(s)");
        }

        scheduleNext(0);
    }

    /**
     * Same teardown as goToMain, but opens ConfigActivity. It is static and takes the activity,
     * and nextRunnable calls it when login is pending.
     */
    public static void returnToConfig(PlayerActivity activity) {
        activity.pingTimer.cancel();

        try {
            if (activity.receiver != null) {
                activity.unregisterReceiver(activity.receiver);

                activity.receiver = null;
            }
        } catch (Exception e) {
            ErrorLogger.logError(e, new StringBuilder("Erro login.unregisterReceiver: "));
        }

        activity.startActivity(new Intent(activity.getBaseContext(), ConfigActivity.class));

        activity.overridePendingTransition(0, 0);

        activity.finish();
    }

    /**
     * Rereads the cached playlist and swaps it in only when it has a first entry, so an empty or
     * unreadable file leaves the current list playing.
     */
    public void loadUpdatedPlaylist() {
        JSONArray playlist = new JSONArray();

        try {
            String jsonString = Cache.readFilePlaylist();

            if (jsonString != null && !jsonString.isEmpty()) {
                playlist = new JSONArray(jsonString);
            }
        } catch (Exception e) {
            playlist = new JSONArray();

            ErrorLogger.logException(e, new StringBuilder("ERROR loadUpdatedPlaylist: "));
        }

        if (!playlist.isNull(0)) {
            // canPurge is true when the new list's JSON text differs from the old one's.
            boolean canPurge = this.playlist != null && !this.playlist.toString().equals(playlist.toString());

            if (canPurge) {
                Logger.log("Atualizando Playlist...");
            }

            this.playlist = playlist;

            try {
                String jsonString = Cache.readFile("modules", "info.json");

                if (jsonString != null && !jsonString.isEmpty()) {
                    JSONObject pid = new JSONObject(jsonString);

                    // Only cliPid and pidCount are refreshed. After a finished download, cliPid
                    // then normally equals lastCliPid, which stops the swap condition in
                    // nextRunnable from firing again.
                    cliPid = pid.has("pid_cli") ? pid.getString("pid_cli") : "";
                    pidCount = pid.has("count") ? pid.getInt("count") : 0;
                }
            } catch (Exception ignored) {}

            if (mediaPlayer.songFiles == null) {
                mediaPlayer.create();
            }

            // When any download status has been recorded, a marker report with mid 0 is queued. A
            // changed list also asks the service for clear_cache with force false.
            if (!downloadStatus.isEmpty()) {
                JSONObject report = new JSONObject();

                try {
                    report.put("mid", "0");
                    report.put("duration", "0");
                    report.put("time", System.currentTimeMillis());

                    reports.add(report);
                } catch (Exception e) {
                    ErrorLogger.logException(e, new StringBuilder("ERROR loadUpdatedPlaylist: "));
                }

                if (canPurge) clearCachePlaylist("clear_cache", false);
            }
        }
    }

    /**
     * Removing before posting keeps at most one step pending, and time is a delay in milliseconds.
     * A failure to post ends the player.
     */
    public void scheduleNext(int time) {
        try {
            uiHandler.removeCallbacks(nextRunnable);

            uiHandler.postDelayed(nextRunnable, time);
        } catch (Exception e) {
            Logger.log("ERROR 3: " + e.getMessage());

            goToMain(null);
        }
    }

    /**
     * Set by the receiver on a finish status, and cleared when nextRunnable swaps in the new
     * playlist.
     */
    public boolean downloadFinished = false;
    public boolean reconnectPending = false;
    /**
     * Seconds of content shown since the last reset, counted only while no download has finished.
     */
    public int secondsPlayed = 0;

    /**
     * Static and set by the receiver. It is read and cleared by the next loop step, or read by the
     * task posted in onDestroy.
     */
    public static String pendingCommand = null;

    /**
     * Handles broadcasts from the service according to the result extra. download_status is looked
     * at only when result matches none of the known values.
     */
    public final class PlayerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context cxt, Intent intent) {
            String result = intent.hasExtra("result") ? intent.getStringExtra("result") : "";

            if (result.equals("close")) {
                // goToMain runs first. The start command is still sent to the service through this
                // finishing activity.
                goToMain(null);

                try {
                    Logger.log("Pronto pra continuar...");

                    Intent i = new Intent("ATTRACTIVE_SERVICE", null, PlayerActivity.this, AttractiveService.class);

                    i.putExtra("cmd", "start");

                    startService(i);
                } catch (Exception e) {
                    ErrorLogger.logError(e, new StringBuilder("Erro ao enviar start pelo Player: "));
                }
            } else if (result.equals("login")) {
                // Deferred: the next loop step opens ConfigActivity.
                pendingCommand = "login";
            } else if (result.equals("reporty")) {
                try {
                    String json = intent.hasExtra("reporty") ? intent.getStringExtra("reporty") : "";
                    JSONArray reporty = new JSONArray(json);

                    reports.addAll(reporty);
                } catch (Exception ignored) {}
            } else if (result.equals("restart") || result.equals("clean_modules") || result.equals("clean_playlist") || result.equals("clean_all") || result.equals("reset") || result.equals("stop")) {
                // Clean commands ask for a forced clear now. All of these commands make the next
                // loop step return to MainActivity.
                if (result.equals("clean_modules") || result.equals("clean_playlist") || result.equals("clean_all")) {
                    clearCachePlaylist(result, true);
                }

                pendingCommand = "fim";
            } else if (intent.hasExtra("download_status")) {
                downloadStatus = intent.getStringExtra("download_status");

                Logger.log("download status: " + downloadStatus);

                if (!downloadStatus.isEmpty()) {
                    // finish also marks the download done and records its pid_cli as lastCliPid.
                    // Both finish and empty recreate the song session when pid_songs changed and
                    // songs already exist.
                    if (downloadStatus.equals("finish") || downloadStatus.equals("empty")) {
                        if (downloadStatus.equals("finish")) {
                            downloadFinished = true;
                        }

                        try {
                            String songsPid = "";
                            String jsonString = Cache.readFile("modules", "info.json");

                            if (jsonString != null && !jsonString.isEmpty()) {
                                JSONObject pid = new JSONObject(jsonString);

                                if (downloadStatus.equals("finish")) {
                                    lastCliPid = pid.has("pid_cli") ? pid.getString("pid_cli") : "";
                                }

                                songsPid = pid.has("pid_songs") ? pid.getString("pid_songs") : "";

                                if (!songsPid.isEmpty() && !PlayerActivity.this.songsPid.equals(songsPid)) {
                                    if (mediaPlayer.songFiles != null) {
                                        mediaPlayer.create();

                                        PlayerActivity.this.songsPid = songsPid;
                                    }
                                }
                            }
                        } catch (Exception ignored) {}
                    } else if (downloadStatus.equals("error")) {
                        // A failed download sets reconnectPending, so the next ping goes out
                        // without reports.
                        reconnectPending = true;
                    }
                }
            }
        }
    }

    /**
     * Holds the binding made in onCreate with BIND_AUTO_CREATE and released in onDestroy.
     */
    public static final class AttractiveServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (isAlive) {}
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (isAlive) { }
        }
    }
}
