package unnamed;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.dorsalor.client.App;
import com.dorsalor.client.AttractiveService;
import com.dorsalor.client.AutoStartService;
import com.dorsalor.client.ConfigActivity;
import com.dorsalor.client.MainActivity;
import com.dorsalor.client.PlayerActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one of several unrelated jobs picked by kind; target must be of the type that kind's case
 * casts it to, or the cast throws ClassCastException.
 */
public final class MultiTaskRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public MultiTaskRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    // Kind 18 has no branch in run() and ends in the default case.
    public MultiTaskRunnable(ServiceContext timer, AppBinding state) {
        this.kind = 18;
        this.target = state;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Frame-by-frame auto-scroll of a list. It keeps reposting itself until active is
            // cleared or the time window ends.
            case 0: {
                ScrollFlinger animator = (ScrollFlinger) target;
                ScrollableListView listView = animator.list;
                ScrollState state = animator.state;
                if (!animator.active) {
                    return;
                }
                // First frame only: timing starts here, and endTime stays -1 until something else
                // sets it, so the time cut-off below cannot fire before then.
                if (animator.needsInit) {
                    animator.needsInit = false;
                    long startTime = state.startTime = AnimationUtils.currentAnimationTimeMillis();
                    state.endTime = -1L;
                    state.lastTime = startTime;
                    state.factor = 0.5f;
                }
                // Stops when the end time plus durationMs has passed, or as soon as the list can
                // no longer scroll.
                if (state.endTime > 0L && AnimationUtils.currentAnimationTimeMillis() > state.endTime + state.durationMs || !animator.canScroll()) {
                    animator.active = false;
                    return;
                }
                // Sends the list one synthetic touch event at (0, 0) while needsCancel is set,
                // then clears the flag so it is sent once.
                if (animator.needsCancel) {
                    animator.needsCancel = false;
                    long l = SystemClock.uptimeMillis();

                    MotionEvent ev = MotionEvent.obtain(l, l, 3, 0.0f, 0.0f, 0);
                    listView.onTouchEvent(ev);
                    ev.recycle();
                }
                // lastTime is set on the first frame above, so zero here means the state was never
                // started.
                if (state.lastTime == 0L) {
                    throw new RuntimeException("Cannot compute scroll delta before calling start()");
                }
                long currentTime = AnimationUtils.currentAnimationTimeMillis();
                float calculated = state.interpolate(currentTime);
                long currentTime2 = currentTime - state.lastTime;
                state.lastTime = currentTime;
                // The factor 4c - 4c² is 0 at c = 0 and c = 1 and peaks at 1 when c = 0.5.
                // Example: 16 ms elapsed, c = 0.5, scale 10 gives 16 * 1.0 * 10 = 160 px.
                int delta = (int) (currentTime2 * (calculated * 4.0f + -4.0f * calculated * calculated) * state.scale);
                ScrollableListView scrollView = animator.scrollView;
                // Below SDK 19 the list is moved by re-selecting the first visible row with its
                // top shifted by delta. An empty list has no child and is left as is.
                if (Build.VERSION.SDK_INT >= 19) {
                    ScrollCompat.scrollListBy(scrollView, delta);
                } else {
                    int firstVisiblePosition = scrollView.getFirstVisiblePosition();
                    if (firstVisiblePosition != -1) {
                        View childAt = scrollView.getChildAt(0);
                        if (childAt != null) {
                            scrollView.setSelectionFromTop(firstVisiblePosition, childAt.getTop() - delta);
                        }
                    }
                }
                // Reading the field makes sure the helper's static state is initialized.
                Field cachedField = ViewReflection.cachedField;
                // Reposting on the animation timing keeps one scroll step per frame.
                ViewPostHelper.postOnAnimation(listView, this);
                return;
            }
            // Polls every 20 s. If no instance is active and nothing was launched, it starts
            // MainActivity again. App.exiting ends the polling loop.
            case 1: {
                AutoStartService service = (AutoStartService) target;
                if (App.exiting) {
                    return;
                }
                if (App.activeInstances <= 0 && !App.launched) {
                    Intent i = new Intent(service, MainActivity.class);
                    i.addFlags(0x10000000);
                    service.startActivity(i);
                    PendingIntent.getActivity(service, 0, i, 201326592);
                }
                service.handler.postDelayed(this, 20000L);
                return;
            }
            case 2: {
                // Saves the chosen configuration. The stored value for the selected spinner item
                // is split at the first ':' only, so the second part may itself contain ':'.
                ConfigSaveTask task = (ConfigSaveTask) target;
                AttractiveResponseHandler client = task.responseHandler;

                try {
                    String url = String.valueOf(((ConfigActivity) client.activity).spinner.getSelectedItem());
                    ConfigWriter w = new ConfigWriter(((ConfigActivity) client.activity).context);
                    String authResponse = task.prefs.getString(url);
                    String[] authParts = authResponse.split(":", 2);
                    ConfigActivity activity = (ConfigActivity) client.activity;
                    // On success the auto-start service runs and the screen switches to
                    // MainActivity with transitions turned off on both sides.
                    if (w.save(activity.selectedId, task.key, authParts[0], authParts[1], DeviceUtils.getDeviceInfo(activity.context))) {
                        App.startAutoService();
                        ConfigActivity owner = (ConfigActivity) client.activity;
                        owner.overridePendingTransition(0, 0);
                        owner.startActivity(new Intent(owner.getBaseContext(), MainActivity.class));
                        owner.overridePendingTransition(0, 0);
                        owner.finish();
                    } else {
                        // On failure the OK button and the spinner are enabled again and the
                        // button label is restored, so the user can retry.
                        new AlertDialog.Builder(((ConfigActivity) client.activity).context).setMessage("N\u00e3o foi poss\u00edvel salvar as configura\u00e7\u00f5es!").setNegativeButton("Ok", null).show();
                        ((ConfigActivity) client.activity).okButton.setClickable(true);
                        ((ConfigActivity) client.activity).spinner.setClickable(true);
                        ((ConfigActivity) client.activity).okButton.setTextColor(Color.parseColor("#000000"));
                        ((ConfigActivity) client.activity).okButton.setText("Salvar");
                    }
                } catch (JSONException e) {
                    // Same restore path as a failed save, so a JSON error also leaves the form
                    // usable.
                    new AlertDialog.Builder(((ConfigActivity) client.activity).context).setMessage("Erro inesperado! Por favor, tente novamente!").setNegativeButton("Ok", null).show();
                    ((ConfigActivity) client.activity).okButton.setClickable(true);
                    ((ConfigActivity) client.activity).spinner.setClickable(true);
                    ((ConfigActivity) client.activity).okButton.setTextColor(Color.parseColor("#000000"));
                    ((ConfigActivity) client.activity).okButton.setText("Salvar");
                    e.getMessage();
                    e.printStackTrace();
                }
                return;
            }
            case 3: {
                DismissHolder dismisser = (DismissHolder) target;
                dismisser.listener.onDismiss(null);
                return;
            }
            case 4: {
                BadgeDrawable badge = (BadgeDrawable) target;
                badge.updateState(true);
                badge.invalidateSelf();
                return;
            }
            case 5: {
                ScrollableListView view = (ScrollableListView) target;
                view.pendingView = null;
                view.drawableStateChanged();
                return;
            }
            case 6: {
                // State 1 cancels the running animation and then shares state 2's path: it
                // animates from the current value down to 0 over 500 ms. State 3 marks that, so
                // later calls fall to default and do nothing.
                CollapseAnimator collapseAnimator = (CollapseAnimator) target;
                ValueAnimator valueAnimator = collapseAnimator.animator;
                switch (collapseAnimator.state) {
                    case 1:
                        valueAnimator.cancel();
                        // falls through
                    case 2:
                        collapseAnimator.state = 3;
                        valueAnimator.setFloatValues((Float) valueAnimator.getAnimatedValue(), 0.0f);
                        valueAnimator.setDuration(500L);
                        valueAnimator.start();
                        return;
                    default:
                        return;
                }
            }
            case 7: {
                throw new IllegalStateException("FragmentManager has not been attached to a host.");
            }
            case 8: {
                FragmentController controller = (FragmentController) target;
                controller.execPendingActions();
                return;
            }
            // Sends a "download_ping" command to the service. The "reporty" extra carries the
            // buffered log only while ready is false. Once ready, it sends an empty report and
            // resets ready and the retries counter.
            case 9: {
                PlayerActivity pa = (PlayerActivity) ((ActivityRef) this.target).activity;
                if (!pa.mode.equals("process")) {
                    try {
                        Intent i = new Intent("ATTRACTIVE_SERVICE", null, pa, AttractiveService.class);
                        i.putExtra("cmd", "download_ping");
                        i.putExtra("reporty", (pa.mode.equals("process") || !pa.ready) ? pa.buffer.toString() : "");
                        if (pa.ready) {
                            pa.ready = false;
                            pa.retries = 0;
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
            // ON_PAUSE is dispatched only when nothing is resumed. ON_STOP follows only after that
            // pause and only when nothing is started, so stop never comes before pause.
            case 11: {
                LifecycleState state = (LifecycleState) target;
                LifecycleRegistry registry = state.registry;
                if (state.resumeCount == 0) {
                    state.paused = true;
                    registry.handleLifecycleEvent(LifecycleEvent.ON_PAUSE);
                }
                if (state.startCount == 0 && state.paused) {
                    registry.handleLifecycleEvent(LifecycleEvent.ON_STOP);
                    state.stopped = true;
                }
                return;
            }
            // Starts the pending item animations in phases. Removals fade out first. Changes and
            // the removeLists phase wait for the removal duration, and the third phase waits for
            // both.
            case 12: {
                RecyclerView recyclerView = (RecyclerView) target;
                ItemAnimatorBase itemAnimatorBase = recyclerView.mItemAnimator;
                if (itemAnimatorBase != null) {
                    ItemAnimator itemAnimator = (ItemAnimator) itemAnimatorBase;
                    long removeDuration = itemAnimator.duration;
                    List removals = itemAnimator.pendingRemovals;
                    boolean changesPending = !removals.isEmpty();
                    List changes = itemAnimator.pendingChanges;
                    boolean additionsPending = !changes.isEmpty();
                    List movesPending = itemAnimator.pendingRemoves;
                    boolean changeDuration = !movesPending.isEmpty();
                    List additions = itemAnimator.pendingAdds;
                    boolean beforeAnimatorCount = !additions.isEmpty();
                    // Each pending list is copied, recorded on the animator and cleared before its
                    // runner starts, so items queued later go into a fresh batch.
                    if (changesPending || additionsPending || beforeAnimatorCount || changeDuration) {
                        Iterator beforeIterator = removals.iterator();
                        while (beforeIterator.hasNext()) {
                            ItemHolder holder = (ItemHolder) beforeIterator.next();
                            View view = holder.itemView;
                            ViewPropertyAnimator animation = view.animate();
                            itemAnimator.removing.add(holder);
                            animation.setDuration(removeDuration).alpha(0.0f).setListener(new AnimationEndListener(itemAnimator, holder, animation, view)).start();
                        }
                        removals.clear();
                        if (additionsPending) {
                            ArrayList moves = new ArrayList();
                            moves.addAll(changes);
                            itemAnimator.changeLists.add(moves);
                            changes.clear();
                            AnimationRunner mover = new AnimationRunner(itemAnimator, moves, 0);
                            // Without removals there is nothing to wait for, so the runner starts
                            // at once.
                            if (changesPending) {
                                View view = ((PendingChange) moves.get(0)).holder.itemView;
                                Field cachedField = ViewReflection.cachedField;
                                ViewPostHelper.postOnAnimationDelayed(view, mover, removeDuration);
                            } else {
                                mover.run();
                            }
                        }
                        if (changeDuration) {
                            ArrayList additions2 = new ArrayList();
                            additions2.addAll(movesPending);
                            itemAnimator.removeLists.add(additions2);
                            movesPending.clear();
                            AnimationRunner mover = new AnimationRunner(itemAnimator, additions2, 1);
                            if (changesPending) {
                                View view = ((PendingRemove) additions2.get(0)).holder.itemView;
                                Field cachedField = ViewReflection.cachedField;
                                ViewPostHelper.postOnAnimationDelayed(view, mover, removeDuration);
                            } else {
                                mover.run();
                            }
                        }
                        if (beforeAnimatorCount) {
                            ArrayList beforeAnimations = new ArrayList();
                            beforeAnimations.addAll(additions);
                            itemAnimator.addLists.add(beforeAnimations);
                            additions.clear();
                            AnimationRunner mover = new AnimationRunner(itemAnimator, beforeAnimations, 2);
                            // Example: duration 120, changeDuration 250, removeDuration 200 with
                            // all three kinds pending gives 120 + max(250, 200) = 370 ms.
                            if (changesPending || additionsPending || changeDuration) {
                                long delayBefore = changesPending ? removeDuration : 0L;
                                long delayChange = additionsPending ? itemAnimator.changeDuration : 0L;
                                long delayDone = changeDuration ? itemAnimator.removeDuration : 0L;
                                long totalDelay = delayBefore + Math.max(delayChange, delayDone);
                                View view = ((ItemHolder) beforeAnimations.get(0)).itemView;
                                Field cachedField = ViewReflection.cachedField;
                                ViewPostHelper.postOnAnimationDelayed(view, mover, totalDelay);
                            } else {
                                mover.run();
                            }
                        }
                    }
                }
                // Cleared even when there is no animator, so another animator runner can be
                // posted.
                recyclerView.mPostedAnimatorRunner = false;
                return;
            }
            case 13: {
                ((StaggeredGridLayoutManager)this.target).checkForGaps();
                return;
            }
            case 14: {
                Toolbar tb = (Toolbar)target;
                ActionMenuView menuView = tb.mMenuView;
                // The overflow menu opens only when both the menu view and its presenter exist;
                // otherwise nothing happens.
                if (menuView != null && menuView.mPresenter != null) {
                    menuView.mPresenter.showOverflowMenu();
                }
                return;
            }
            case 15: {
                ((PresenterController)this.target).flush();
                return;
            }
            case 16: {
                ServiceBinder binder = (ServiceBinder) target;
                PresenterController pc = (PresenterController) binder.controller;
                InternalLogger logger = pc.logger;
                logger.log(pc.logger.getClass().getName() + " disconnecting because it was signed out.");
                return;
            }
            case 17: {
                ((EventSource)this.target).bus.post(new ResultEvent(4));
                return;
            }
            default:
                throw null;
        }
    }

    /**
     * Shows the playlist entry at currentIndex and schedules the next tick. A pending "login" or
     * "fim" command takes priority over playback. Any other exception ends in exitToMain(null).
     */
    private void advancePlaylist() {
        PlayerActivity self = (PlayerActivity) target;
        try {
            if (PlayerActivity.savedCommand != null) {
                if (PlayerActivity.savedCommand.equals("login")) {
                    PlayerActivity.savedCommand = null;
                    self.progressTimer.cancel();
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
            // Wraps to the start, and skipCount counts full passes through the playlist.
            if (self.currentIndex >= self.playlist.length()) {
                self.currentIndex = 0;
                self.skipCount++;
            }
            // Once as many entries have failed as the playlist holds, the player gives up with
            // "pls_error".
            if (self.failCount >= self.playlist.length()) {
                self.exitToMain("pls_error");
                return;
            }
            if (self.currentIndex < self.failCount) {
                self.failCount = 0;
            }
            if (self.playlist.isNull(self.currentIndex)) {
                self.exitToMain(null);
                return;
            }
            JSONObject playlistEntry = self.playlist.getJSONObject(self.currentIndex);
            long expiryTs = 0L;
            try {
                // "expires" and "expires_end" hold epoch seconds and are compared with the current
                // time / 1000 below. "expires" wins when both are set.
                if (!playlistEntry.isNull("expires")) {
                    expiryTs = playlistEntry.getLong("expires");
                } else if (!playlistEntry.isNull("expires_end")) {
                    expiryTs = playlistEntry.getLong("expires_end");
                }
                if (PlayerActivity.pendingKey == null) {
                    TimeSettings settings = PlayerActivity.prefs;
                    PlayerActivity.pendingKey = settings.read("week", null);
                }
                if (PlayerActivity.pendingKey != null && !playlistEntry.isNull("expires_sweek")) {
                    String kW = playlistEntry.getString("expires_sweek");
                    // Both sides are wrapped in commas so only whole items match. Example: with
                    // "1,3,5", key "3" matches ",3," but key "13" does not.
                    String kWverif = "," + kW + ",";
                    String kMatch = "," + PlayerActivity.pendingKey + ",";
                    if (kWverif.indexOf(kMatch) == -1) {
                        // An expiry of 1 is always in the past, so an entry outside its listed
                        // keys is skipped.
                        expiryTs = 1L;
                    }
                }
            }
            catch (Exception ignored) {
                expiryTs = 0L;
            }
            Long currentTime = Long.valueOf(System.currentTimeMillis());
            try {
                TimeSettings settings = PlayerActivity.prefs;
                long lastUpd = settings.serverTime;
                // Server clock estimate = now - syncedAt + serverTime. Without a server time the
                // string is null and parseLong throws, which keeps the device clock. The estimate
                // is used only when it is later than the device clock.
                String timeReal = lastUpd <= 0L ? null : String.valueOf((long)System.currentTimeMillis() - TimeSettings.syncedAt + lastUpd);
                long currenttmp = Long.parseLong(timeReal);
                if (currenttmp >= currentTime) {
                    currentTime = currenttmp;
                }
            }
            catch (Exception e2) {
                e2.getMessage();
                e2.printStackTrace();
            }
            if (expiryTs > 0L && (int)(currentTime / 1000L) >= expiryTs) {
                ++self.currentIndex;
                self.scheduleTick(0);
            } else {
                String moduleName = playlistEntry.getString("module");
                JsonLayoutRenderer renderer = new JsonLayoutRenderer(self, self.fullLayout);
                boolean shouldSkip = false;
                // The entry renders only if its module is available and "expires" is absent or
                // still in the future.
                if (AppUtils.isModuleAvailable(moduleName) && (playlistEntry.isNull("expires") || (int)(System.currentTimeMillis() / 1000L) < playlistEntry.getLong("expires"))) {
                    boolean rendered = renderer.renderLayout(moduleName, playlistEntry);
                    shouldSkip = !rendered;
                    if (rendered) {
                        // delay counts entries in a row that did not render, so one successful
                        // render resets it.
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
                            if (!currentTrack.isNull("mudo")) {
                                muteFlag = currentTrack.getString("mudo");
                            }
                        }
                        catch (Exception e2) {
                            muteFlag = "";
                        }
                        boolean muted = muteFlag.equals("1");
                        boolean isVideoModule = moduleName.equalsIgnoreCase("attractive_video") | moduleName.equalsIgnoreCase("attractive_groupvideo") | moduleName.equalsIgnoreCase("default_video") | moduleName.equalsIgnoreCase("default_groupvideo");
                        MediaSession manager = PlayerActivity.cacheManager;
                        PlayerEngine p = manager.engine;
                        boolean skipUpdate = p == null;
                        // With no engine, playback state is left untouched.
                        if (skipUpdate) {
                        }
                        else if (isVideoModule && muted) {
                            if (p != null && !manager.paused) {
                                p.stop();
                                manager.engine.controls().reset();
                                manager.handler.post(new PlayerUpdate(manager, 1));
                            }
                        } else {
                            if (p != null && manager.paused) {
                                p.stop();
                                manager.engine.controls().reset();
                                manager.engine.setPlayWhenReady(true);
                                manager.paused = false;
                                manager.handler.post(new PlayerUpdate(manager, 0));
                            }
                        }
                        // Removing the ticker first keeps a single pending ticker 3 s ahead.
                        self.handler.removeCallbacks(self.ticker);
                        self.handler.postDelayed(self.ticker, 3000L);
                        // Default 20 s. "duration" is in seconds. A video uses the renderer's
                        // length instead when it exceeds 1000 ms.
                        int delay = 20000;
                        try {
                            delay = playlistEntry.getInt("duration") * 1000;
                        }
                        catch (Exception ignored) {}
                        if (isVideoModule) {
                            long videoDuration = renderer.duration;
                            long usableDuration = videoDuration > 1000L ? videoDuration : 0L;
                            if ((int)usableDuration > 0) {
                                delay = (int)usableDuration;
                            }
                        }
                        Calendar c = Calendar.getInstance();
                        // Midnight plus delay seconds, formatted as HH:mm:ss. Example: 90000 ms
                        // gives "00:01:30".
                        c.set(c.get(1), c.get(2), c.get(5), 0, 0, delay / 1000);
                        SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm:ss");
                        String durationHuman = timeFmt.format(c.getTime());
                        PlayerActivity.prefs.read("datetime", null);
                        // Zero-padded to the digit count of the playlist length. Example: 120
                        // entries and index 4 give "005".
                        String idx = String.format("%0" + String.valueOf(self.playlist.length()).length() + "d", self.currentIndex + 1);
                        self.playlist.length();
                        Tracker.track();
                        if (isVideoModule) {
                            // Video entries store the measured length back, so the log below
                            // records the real duration.
                            playlistEntry.put("duration", delay / 1000);
                        }
                        JSONObject bufLog = new JSONObject();
                        bufLog.put("time", System.currentTimeMillis());
                        bufLog.put("mid", playlistEntry.getString("mid"));
                        bufLog.put("duration", playlistEntry.getString("duration"));
                        ((JSONArray) self.buffer.items).put(bufLog);
                        ++self.currentIndex;
                        self.attempts++;
                        // attempts wraps back to 1 once it exceeds count or currentIndex.
                        if (self.attempts > self.count || self.attempts > self.currentIndex) {
                            self.attempts = 1;
                        }
                        // Videos get 30 s of slack beyond their length before the next tick.
                        self.scheduleTick(isVideoModule ? delay + 30000 : delay);
                        boolean stopped = self.stopped;
                        if (!stopped) {
                            // Shown seconds add up. At 1800 (30 min) ready is set, and the next
                            // ping then sends an empty report.
                            self.retries+=delay/1000;
                        }
                        if (!stopped && self.retries >= 1800) {
                            self.ready = true;
                            self.retries = 0;
                            return;
                        }
                        // When stopped, the playlist reloads at its end, or when pidCli differs
                        // from a non-empty lastPid after more than one pass or count attempts. All
                        // counters restart at zero.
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
                    self.failCount++;
                    self.playlist.length();
                }
                ++self.currentIndex;
                self.delay++;
                // When a whole playlist length of entries in a row fails to render, the cached
                // playlist and song files are deleted and the player exits with "pls_error".
                if (self.delay >= self.playlist.length()) {
                    File x = new File(AppUtils.basePath + "playlist.json");
                    if (x.exists()) {
                        x.delete();
                    }
                    x = new File(AppUtils.basePath + "songs.json");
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
