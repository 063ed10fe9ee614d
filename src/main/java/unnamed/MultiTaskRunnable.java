/*
 * Runnable that runs one of four jobs chosen by kind, each casting target to the type that job
 * needs. Kind 1 is a keep-alive loop that relaunches MainActivity from AutoStartService every 20
 * seconds until the app exits. Kind 2 saves the chosen server login from ConfigActivity and moves
 * on to MainActivity. Kind 9 sends a download_ping with the play log to AttractiveService. Kind 10
 * shows the current PlayerActivity playlist entry and schedules the next tick, reading and
 * updating that activity's index, failure, delay and counter fields on every call.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;

import com.dorsalor.client.App;
import com.dorsalor.client.AttractiveService;
import com.dorsalor.client.AutoStartService;
import com.dorsalor.client.ConfigActivity;
import com.dorsalor.client.DB;
import com.dorsalor.client.HoraCerta;
import com.dorsalor.client.MainActivity;
import com.dorsalor.client.PlayerActivity;
import com.dorsalor.client.Cache;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MultiTaskRunnable implements Runnable {
    /**
     * Picks the job in run(); only 1, 2, 9 and 10 are handled.
     */
    public final int kind;
    /**
     * The runtime type must match kind, or the cast in run() throws ClassCastException.
     */
    public final Object target;

    public MultiTaskRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                AutoStartService service = (AutoStartService) target;
                if (App.exiting) {
                    return;
                }
                // MainActivity is started only when the counter is zero or less and nothing has
                // launched yet; starting an activity from a service context needs
                // FLAG_ACTIVITY_NEW_TASK.
                if (App.counter <= 0 && !App.launched) {
                    Intent i = new Intent(service, MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    service.startActivity(i);
                    PendingIntent.getActivity(service, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                }
                // Reposts this same runnable, so the check repeats every 20 seconds until
                // App.exiting is set.
                service.handler.postDelayed(this, 20000L);
                return;
            }
            case 2: {
                ConfigSaveTask task = (ConfigSaveTask) target;
                AttractiveResponseHandler client = task.responseHandler;

                try {
                    // The spinner's selected label is the key into playlistMap, whose value holds
                    // two parts joined by a colon.
                    String playlistName = String.valueOf(((ConfigActivity) client.target).serverSpinner.getSelectedItem());
                    DB db = new DB(((ConfigActivity) client.target).activity);
                    String playlistValue = task.playlistMap.getString(playlistName);
                    // A limit of 2 splits only at the first colon, so "user:pa:ss" gives ["user",
                    // "pa:ss"].
                    String[] authParts = playlistValue.split(":", 2);
                    ConfigActivity activity = (ConfigActivity) client.target;
                    // After a successful save, the auto-start service starts and the screen swaps
                    // to MainActivity with both transitions disabled. The config activity then
                    // finishes, so it leaves the back stack.
                    if (db.save(activity.selectedId, task.clientId, authParts[0], authParts[1], DeviceUtils.getDeviceInfo(activity.activity))) {
                        App.startAutoService();
                        ConfigActivity owner = (ConfigActivity) client.target;
                        owner.overridePendingTransition(0, 0);
                        owner.startActivity(new Intent(owner.getBaseContext(), MainActivity.class));
                        owner.overridePendingTransition(0, 0);
                        owner.finish();
                    } else {
                        // A failed save shows an error dialog, then re-enables the button and
                        // spinner and restores the button's label and black text so the user can
                        // retry.
                        new AlertDialog.Builder(((ConfigActivity) client.target).activity).setMessage("N\u00e3o foi poss\u00edvel salvar as configura\u00e7\u00f5es!").setNegativeButton("Ok", null).show();
                        ((ConfigActivity) client.target).okButton.setClickable(true);
                        ((ConfigActivity) client.target).serverSpinner.setClickable(true);
                        ((ConfigActivity) client.target).okButton.setTextColor(Color.parseColor("#000000"));
                        ((ConfigActivity) client.target).okButton.setText("Salvar");
                    }
                } catch (JSONException e) {
                    // A missing playlist key gets the same recovery as a failed save, but with a
                    // generic retry message.
                    new AlertDialog.Builder(((ConfigActivity) client.target).activity).setMessage("Erro inesperado! Por favor, tente novamente!").setNegativeButton("Ok", null).show();
                    ((ConfigActivity) client.target).okButton.setClickable(true);
                    ((ConfigActivity) client.target).serverSpinner.setClickable(true);
                    ((ConfigActivity) client.target).okButton.setTextColor(Color.parseColor("#000000"));
                    ((ConfigActivity) client.target).okButton.setText("Salvar");
                    e.getMessage();
                    e.printStackTrace();
                }
                return;
            }
            case 9: {
                // Here target is a wrapper whose own target field holds the PlayerActivity.
                PlayerActivity pa = (PlayerActivity) ((ActivityRef) this.target).target;
                if (!pa.mode.equals("process")) {
                    try {
                        Intent i = new Intent("ATTRACTIVE_SERVICE", null, pa, AttractiveService.class);
                        i.putExtra("cmd", "download_ping");
                        // Process mode is already excluded, so the buffered log goes out only
                        // while ready is false. When ready is true, an empty report is sent and
                        // ready and counter are reset.
                        i.putExtra("reporty", (pa.mode.equals("process") || !pa.ready) ? pa.buffer.toString() : "");
                        if (pa.ready) {
                            pa.ready = false;
                            pa.counter = 0;
                        }
                        pa.startService(i);
                    }
                    catch (Exception e) {
                        e.getMessage();
                    }
                }
                return;
            }
            case 10: {
                advancePlaylist();
                return;
            }
            default:
                // Any other kind ends in a NullPointerException raised by throw null.
                throw null;
        }
    }

    /**
     * Shows the entry at currentIndex and arranges the next call through scheduleTick. A pending
     * savedCommand is consumed first: login tears down the ping timer and receiver and returns to
     * ConfigActivity, fim exits to main, and any other value is simply cleared. Expired,
     * weekday-excluded or unrenderable entries move on with a zero-delay tick. A rendered entry
     * logs a play record and schedules the next tick after its duration. Any exception ends in
     * exitToMain(null).
     */
    private void advancePlaylist() {
        PlayerActivity self = (PlayerActivity) target;
        try {
            if (PlayerActivity.savedCommand != null) {
                if (PlayerActivity.savedCommand.equals("login")) {
                    PlayerActivity.savedCommand = null;
                    self.pingTimer.cancel();
                    // unregisterReceiver throws if the receiver is not registered, so the call is
                    // wrapped on its own and the switch to ConfigActivity still happens.
                    try {
                        if (self.playerReceiver != null) {
                            self.unregisterReceiver(self.playerReceiver);
                            self.playerReceiver = null;
                        }
                    }
                    catch (Exception e2) {
                        e2.getMessage();
                    }
                    self.startActivity(new Intent(self.getBaseContext(), ConfigActivity.class));
                    self.overridePendingTransition(0, 0);
                    self.finish();
                    return;
                }
                if (PlayerActivity.savedCommand.equals("fim")) {
                    PlayerActivity.savedCommand = null;
                    self.exitToMain(null);
                    return;
                }
                PlayerActivity.savedCommand = null;
            }
            // Wrapping back to 0 counts one full pass in skipCount, which the reload check further
            // down reads.
            if (self.currentIndex >= self.playlist.length()) {
                self.currentIndex = 0;
                self.skipCount++;
            }
            // When failures reach the list length, for example 5 failures in a 5-entry list, the
            // player gives up with pls_error.
            if (self.failCount >= self.playlist.length()) {
                self.exitToMain("pls_error");
                return;
            }
            // failCount resets once the index falls below it, as after a wrap to 0.
            if (self.currentIndex < self.failCount) {
                self.failCount = 0;
            }
            if (self.playlist.isNull(self.currentIndex)) {
                self.exitToMain(null);
                return;
            }
            JSONObject playlistEntry = self.playlist.getJSONObject(self.currentIndex);
            // expiryTs is in seconds and 0 means no limit; expires takes priority over
            // expires_end.
            long expiryTs = 0L;
            try {
                if (!playlistEntry.isNull("expires")) {
                    expiryTs = playlistEntry.getLong("expires");
                } else if (!playlistEntry.isNull("expires_end")) {
                    expiryTs = playlistEntry.getLong("expires_end");
                }
                if (PlayerActivity.weekDay == null) {
                    PlayerActivity.weekDay = PlayerActivity.clock.get("week", null);
                }
                if (PlayerActivity.weekDay != null && !playlistEntry.isNull("expires_sweek")) {
                    String kW = playlistEntry.getString("expires_sweek");
                    // Wrapping both strings in commas makes the match whole-item. With weekDay 2,
                    // the list "1,2,3" becomes ",1,2,3," and contains ",2,", while "12" would not
                    // match. An unlisted day sets expiryTs to 1, a time already past, so the entry
                    // is skipped.
                    String kWverif = "," + kW + ",";
                    String kMatch = "," + PlayerActivity.weekDay + ",";
                    if (kWverif.indexOf(kMatch) == -1) {
                        expiryTs = 1L;
                    }
                }
            }
            catch (Exception ignored) {
                // Any parse error drops the limit, and the entry plays.
                expiryTs = 0L;
            }
            Long currentTime = Long.valueOf(System.currentTimeMillis());
            try {
                long lastUpd = HoraCerta.server_timestamp;
                // Server time is estimated as local now minus the local sync time plus the server
                // timestamp. With no sync, timeReal is null and parseLong throws, so the local
                // clock stays. Otherwise the later of the two times is kept.
                String timeReal = lastUpd <= 0L ? null : String.valueOf(System.currentTimeMillis() - HoraCerta.local_timestamp + lastUpd);
                long currenttmp = Long.parseLong(timeReal);
                if (currenttmp >= currentTime) {
                    currentTime = currenttmp;
                }
            }
            catch (Exception e2) {
                e2.getMessage();
                e2.printStackTrace();
            }
            // currentTime is in milliseconds, so it is converted to seconds before being compared
            // with expiryTs.
            if (expiryTs > 0L && (int)(currentTime / 1000L) >= expiryTs) {
                ++self.currentIndex;
                self.scheduleTick(0);
            } else {
                String moduleName = playlistEntry.getString("module");
                JsonLayoutRenderer renderer = new JsonLayoutRenderer(self, self.fullLayout);
                boolean shouldSkip = false;
                // Rendering needs a cached template and, when expires is set, a local time still
                // before it. Otherwise shouldSkip stays false and the entry is passed over without
                // counting as a failure.
                if (Cache.hasTemplate(moduleName) && (playlistEntry.isNull("expires") || (int)(System.currentTimeMillis() / 1000L) < playlistEntry.getLong("expires"))) {
                    boolean rendered = renderer.renderLayout(moduleName, playlistEntry);
                    shouldSkip = !rendered;
                    if (rendered) {
                        // delay counts consecutive entries that were not shown, so a successful
                        // render clears it.
                        if (self.delay > 0) {
                            self.delay = 0;
                        }
                        JSONObject currentTrack = null;
                        try {
                            if (!self.playlist.isNull(self.currentIndex)) {
                                currentTrack = self.playlist.getJSONObject(self.currentIndex);
                            }
                        }
                        catch (Exception e2) {}
                        String muteFlag = "";
                        try {
                            // currentTrack is null if the lookup failed, and the resulting
                            // NullPointerException is caught, leaving the entry unmuted.
                            if (!currentTrack.isNull("mudo")) {
                                muteFlag = currentTrack.getString("mudo");
                            }
                        }
                        catch (Exception e2) {
                            muteFlag = "";
                        }
                        boolean muted = muteFlag.equals("1");
                        boolean isVideoModule = moduleName.equalsIgnoreCase("attractive_video") | moduleName.equalsIgnoreCase("attractive_groupvideo") | moduleName.equalsIgnoreCase("default_video") | moduleName.equalsIgnoreCase("default_groupvideo");
                        MediaSession manager = PlayerActivity.music;
                        // Audio is set only when the session has an engine: muted video modules
                        // get video audio, and everything else gets default audio.
                        boolean skipUpdate = manager.engine == null;
                        if (skipUpdate) {
                        }
                        else if (isVideoModule && muted) {
                            manager.applyVideoAudio();
                        } else {
                            manager.applyDefaultAudio();
                        }
                        self.delayEnterFullscreen();
                        int delay = 20000;
                        try {
                            // duration is given in seconds; if it is missing or not an int, the
                            // delay stays at 20 seconds.
                            delay = playlistEntry.getInt("duration") * 1000;
                        }
                        catch (Exception ignored) {}
                        if (isVideoModule) {
                            long videoDuration = renderer.duration;
                            // For video, the renderer's millisecond duration wins when it is above
                            // 1000, so 95000 gives a 95-second tick.
                            long usableDuration = videoDuration > 1000L ? videoDuration : 0L;
                            if ((int)usableDuration > 0) {
                                delay = (int)usableDuration;
                            }
                        }
                        Calendar c = Calendar.getInstance();
                        // Setting the seconds past midnight lets Calendar roll them into hours and
                        // minutes, so 95 seconds formats as 00:01:35.
                        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, delay / 1000);
                        SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm:ss");
                        String durationHuman = timeFmt.format(c.getTime());
                        PlayerActivity.clock.get("datetime", null);
                        // Pads the 1-based position to the digit count of the length, so entry 7
                        // of 120 becomes 007.
                        String idx = String.format("%0" + String.valueOf(self.playlist.length()).length() + "d", self.currentIndex + 1);
                        self.playlist.length();
                        Tracker.track();
                        if (isVideoModule) {
                            // Video entries store the measured duration back, so the log record
                            // below reports it.
                            playlistEntry.put("duration", delay / 1000);
                        }
                        JSONObject bufLog = new JSONObject();
                        bufLog.put("time", System.currentTimeMillis());
                        bufLog.put("mid", playlistEntry.getString("mid"));
                        // Each play appends its time, mid and duration to the buffer that the kind
                        // 9 ping sends.
                        bufLog.put("duration", playlistEntry.optString("duration", String.valueOf(delay / 1000)));
                        ((JSONArray) self.buffer.items).put(bufLog);
                        ++self.currentIndex;
                        self.attempts++;
                        // attempts counts plays and returns to 1 once it passes count or the
                        // advanced index.
                        if (self.attempts > self.count || self.attempts > self.currentIndex) {
                            self.attempts = 1;
                        }
                        // Video gets 30 extra seconds of margin before the next tick.
                        self.scheduleTick(isVideoModule ? delay + 30000 : delay);
                        boolean stopped = self.stopped;
                        if (!stopped) {
                            // counter adds up played seconds only while not stopped.
                            self.counter+=delay/1000;
                        }
                        // At 1800 seconds ready is set, and the return skips the reload check for
                        // this tick.
                        if (!stopped && self.counter >= 1800) {
                            self.ready = true;
                            self.counter = 0;
                            return;
                        }
                        // When stopped, the playlist reloads and the position counters reset once
                        // the end is reached. It also reloads when lastPid is set and differs from
                        // pidCli, after more than one full pass or once attempts reaches count.
                        if (stopped && (self.currentIndex >= self.playlist.length() || (!self.lastPid.isEmpty() && !self.pidCli.equals(self.lastPid) && (self.skipCount > 1 || self.attempts >= self.count)))) {
                            self.stopped = false;
                            self.loadPlaylist();
                            self.currentIndex = 0;
                            self.failCount = 0;
                            self.skipCount = 0;
                        }
                        return;
                    }
                }
                if (shouldSkip) {
                    // Only a template that exists but fails to render counts toward the pls_error
                    // limit.
                    self.failCount++;
                    self.playlist.length();
                }
                ++self.currentIndex;
                self.delay++;
                // When as many consecutive entries as the list holds go unshown, the cached
                // playlist.json and songs.json are deleted and the player exits with pls_error.
                if (self.delay >= self.playlist.length()) {
                    File x = new File(Cache.path + "playlist.json");
                    if (x.exists()) {
                        x.delete();
                    }
                    x = new File(Cache.path + "songs.json");
                    if (x.exists()) {
                        x.delete();
                    }
                    self.exitToMain("pls_error");
                    return;
                }
                self.scheduleTick(0);
            }
        }
        catch (Exception e) {
            e.getMessage();
            e.printStackTrace();
            if (PlayerActivity.running) {
            }
            self.exitToMain(null);
        }
    }
}
