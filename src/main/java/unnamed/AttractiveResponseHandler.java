/*
 * Dispatches the results of asynchronous HTTP requests to one of four callers, chosen by kind: 0
 * is the service's playlist request, 1 a SyncTask, 2 a ReportJob, and any other value the
 * ConfigActivity login. For kinds 0 and 2, a successful reply is parsed as JSON from its first
 * brace. Its Playlist goes into pendingItems, its time is saved through DB and its cmd is acted
 * on. playlist.json, info.json and songs.json are then written through Cache, and the listed files
 * whose names resolve inside the cache folders are queued with queueDownload before reportRunnable
 * is posted on the service handler. Kinds 0 and 2 do nothing while AttractiveService.playerActive
 * is set. A failed kind 0 request retries through RetryThread before it falls back to the cached
 * playlist or waits, while a successful login fills the spinner with playlist names and wires
 * ConfigSaveTask to the OK button.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.widget.ArrayAdapter;

import com.dorsalor.client.AttractiveService;
import com.dorsalor.client.ConfigActivity;
import com.dorsalor.client.DB;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.dorsalor.client.Cache;
import com.dorsalor.client.Functions;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AttractiveResponseHandler extends AsyncHttpResponseHandler {
    /**
     * Selects the branch in both callbacks: 0 expects an AttractiveService target, 1 a SyncTask, 2
     * a ReportJob, and any other value a ConfigActivity, so a target of the wrong type fails at
     * its cast.
     */
    public final int kind;
    /**
     * Cast to the type that kind calls for in each callback; in some branches this handler itself
     * is passed on to RetryThread, ActivityRef or ConfigSaveTask.
     */
    public final Object target;

    public AttractiveResponseHandler(Object target, int kind) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        switch (this.kind) {
            case 0:
                AttractiveService attractiveService = (AttractiveService) this.target;
                // While the player is active, a playlist reply is dropped and the case returns
                // without touching any service state.
                if (!AttractiveService.playerActive) {
                    // The request got through, so cancelled is set and the retry counter goes back
                    // to 0; onFailure counts its retries from this value.
                    attractiveService.cancelled = true;
                    if (attractiveService.retries > 0) {
                        attractiveService.retries = 0;
                    }
                    // Starts as an empty object, so every later has or isNull check still works
                    // when the body is empty or not JSON; parse errors are swallowed and leave it
                    // empty.
                    JSONObject jsonObject = new JSONObject();
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        if (!responseString.isEmpty()) {
                            if (!responseString.equals("")) {
                                // Parsing starts at the first brace, so any text before the JSON
                                // is skipped; with no brace, indexOf returns -1, substring throws,
                                // and the object stays empty.
                                jsonObject = new JSONObject(responseString.substring(responseString.indexOf("{")));
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    try {
                        try {
                            // A missing or non-array Playlist leaves pendingItems empty, which
                            // later sends control to the cached-playlist fallback instead of the
                            // download path.
                            if (jsonObject.has("Playlist")) {
                                attractiveService.pendingItems = jsonObject.getJSONArray("Playlist");
                            } else {
                                attractiveService.pendingItems = new JSONArray();
                            }
                        } catch (Exception ignored) {
                            attractiveService.pendingItems = new JSONArray();
                        }
                        // serverTime receives what DB.read returns before saveTime stores the
                        // reply's time, so it holds the value stored before this reply and not the
                        // new one.
                        if (jsonObject.has("time") && !jsonObject.isNull("time") && !jsonObject.getString("time").isEmpty()) {
                            try {
                                DB configWriter = new DB(attractiveService.getApplicationContext());
                                attractiveService.serverTime = configWriter.read();
                                configWriter.saveTime(jsonObject.getLong("time"));
                            } catch (Exception e) {
                                e.getMessage();
                            }
                        }
                        if (jsonObject.has("cmd") && !jsonObject.isNull("cmd")) {
                            String cmd = jsonObject.getString("cmd");
                            // The three clean commands set force, clear the matching cache area
                            // and then go on to normal playlist processing; reset, login and stop
                            // end the callback early.
                            if (cmd.equals("clean_modules") || cmd.equals("clean_playlist") || cmd.equals("clean_all")) {
                                attractiveService.force = true;
                            }
                            if (cmd.equals("clean_modules")) {
                                Cache.clear("modules");
                            } else if (cmd.equals("clean_playlist")) {
                                Cache.clear("playlist");
                            } else if (cmd.equals("clean_all")) {
                                Cache.clear("all");
                            } else if (cmd.equals("reset")) {
                                // reset calls Cache.unistall and clears with the reset key, then
                                // sends login as the result, and nothing further is processed.
                                Cache.unistall();
                                Cache.clear("reset");
                                attractiveService.sendResult("login");
                                return;
                            } else if (cmd.equals("login")) {
                                attractiveService.sendResult("login");
                                return;
                            } else if (cmd.equals("stop")) {
                                // stop only posts a message and returns, so no playlist is written
                                // and nothing is downloaded.
                                attractiveService.sendMessage("Congelado!");
                                return;
                            }
                        }
                        try {
                            // The cached playlist is loaded here so that the fallback below sees
                            // it even when no new playlist is processed.
                            String songsString = Cache.readFilePlaylist();
                            // A null, empty or unparsable cache gives an empty oldPlaylist, which
                            // later decides between replaying the cache and starting ActivityRef.
                            if (songsString == null || songsString.isEmpty()) {
                                attractiveService.oldPlaylist = new JSONArray();
                            } else if (songsString.equals("")) {
                                attractiveService.oldPlaylist = new JSONArray();
                            } else {
                                attractiveService.oldPlaylist = new JSONArray(songsString);
                            }
                        } catch (Exception e) {
                            attractiveService.oldPlaylist = new JSONArray();
                        }
                        // Only when Functions.hasContent accepts pendingItems does the download
                        // path run; otherwise control falls to the fallback after the outer try.
                        if (Functions.hasContent(attractiveService.pendingItems)) {
                            // updated is cleared before the new playlist is stored; the pid fields
                            // and info.json are refreshed only when playlist.json was written.
                            attractiveService.updated = false;
                            if (Cache.createFile("playlist.json", "", attractiveService.pendingItems.toString())) {
                                // The previous currentPid is kept in previousPid before it is
                                // replaced by the new pid.
                                attractiveService.previousPid = attractiveService.currentPid;
                                // A missing pid yields an empty string instead of an exception,
                                // and the same default applies to each field copied into
                                // info.json.
                                attractiveService.currentPid = jsonObject.has("pid") ? jsonObject.getString("pid") : "";
                                JSONObject infoObject = new JSONObject();
                                try {
                                    infoObject.put("pid", jsonObject.has("pid") ? jsonObject.getString("pid") : "");
                                    infoObject.put("pid_cli", jsonObject.has("pid_cli") ? jsonObject.getString("pid_cli") : "");
                                    infoObject.put("pid_songs", jsonObject.has("pid_songs") ? jsonObject.getString("pid_songs") : "");
                                    infoObject.put("count", jsonObject.has("count") ? jsonObject.getString("count") : "");
                                    // info.json is written under the modules subfolder; a failure
                                    // here is ignored and does not stop the queuing below.
                                    Cache.createFile("info.json", "modules", infoObject.toString());
                                } catch (Exception ignored) {
                                }
                            }
                            // When Songs is missing, null or cannot be written to songs.json, any
                            // existing songs.json is deleted, and Cache.clearSongs runs only if
                            // that delete succeeded.
                            if (jsonObject.isNull("Songs") || !Cache.createFile("songs.json", "", jsonObject.getJSONArray("Songs").toString())) {
                                File file = new File(Cache.path + "songs.json");
                                if (file.exists() && file.delete()) {
                                    Cache.clearSongs();
                                }
                            }
                            // The download map and index are reset before any queueDownload call,
                            // so state from an earlier playlist is discarded and the new queue
                            // starts at 0.
                            attractiveService.itemMap = new JSONObject();
                            attractiveService.downloadIndex = 0;
                            // Missing Download or modules keys become empty containers, so the
                            // loops below run zero times instead of failing.
                            JSONObject downloadObject = !jsonObject.isNull("Download") ? jsonObject.getJSONObject("Download") : new JSONObject();
                            JSONArray moduleArray = !downloadObject.isNull("modules") ? downloadObject.getJSONArray("modules") : new JSONArray();
                            if (moduleArray != null && moduleArray.length() > 0) {
                                int length = moduleArray.length();
                                for (int index = 0; index < length; index++) {
                                    String moduleName = moduleArray.isNull(index) ? "" : moduleArray.getString(index);
                                    // A module name is queued into the modules folder only if it
                                    // is non-empty and its resolved path stays inside that folder;
                                    // a name such as ../x is skipped.
                                    if (!moduleName.isEmpty() && isInside(Cache.path + "modules/", moduleName)) {
                                        attractiveService.queueDownload(moduleName, Cache.path + "modules/");
                                    }
                                }
                            }
                            // Numbered keys "0".."length-2" hold the files to download, or
                            // "0".."length-1" when there is no "modules" key
                            if (downloadObject.length() > 0) {
                                // Subtracting one leaves out the "modules" key. For example,
                                // "modules" plus "0", "1" and "2" gives a length of 4, so indexes 0
                                // to 2 are read.
                                int downloadCount = downloadObject.length() - (downloadObject.has("modules") ? 1 : 0);
                                for (int index = 0; index < downloadCount; index++) {
                                    // A missing or null numbered key reads as an empty name and is
                                    // skipped, so a gap does not end the loop.
                                    String downloadName = downloadObject.isNull(String.valueOf(index)) ? "" : downloadObject.getString(String.valueOf(index));
                                    if (!downloadName.isEmpty()) {
                                        // MP3 files go to path_songs and all other files to the
                                        // cache root, and each is checked with isInside against
                                        // its own destination.
                                        if (Cache.isMP3(downloadName)) {
                                            if (isInside(Cache.path_songs, downloadName)) {
                                                attractiveService.queueDownload(downloadName, Cache.path_songs);
                                            }
                                        } else if (isInside(Cache.path, downloadName)) {
                                            attractiveService.queueDownload(downloadName, Cache.path);
                                        }
                                    }
                                }
                            }
                            // Once the downloads are queued, a status message is sent and
                            // reportRunnable is posted, and the return skips the fallback below.
                            attractiveService.sendMessage("Iniciando Download da Playlist... ");
                            attractiveService.handler.post(attractiveService.reportRunnable);
                            return;
                        }
                    } catch (Exception e) {
                        // Any JSON error during processing lands here, and control continues into
                        // the fallback with whatever oldPlaylist holds at that point.
                        e.getMessage();
                    }
                    // The fallback for replies with no usable playlist: a cached playlist sends
                    // updating_process to both the player and the result receiver, otherwise
                    // ActivityRef is started with the service and 2.
                    if (Functions.hasContent(attractiveService.oldPlaylist)) {
                        attractiveService.downloading = false;
                        attractiveService.sendPlayerMessage("updating_process");
                        attractiveService.sendResult("updating_process");
                    } else {
                        new ActivityRef(attractiveService, 2).start();
                    }
                }
                return;
            case 1:
                // Sync replies, on success and on failure alike, log the time and post the
                // service's reportRunnable; the body is ignored.
                AttractiveService.logTime();
                AttractiveService syncService = ((SyncTask) this.target).service;
                syncService.handler.post(syncService.reportRunnable);
                return;
            case 2:
                // Report replies are handled by handleReportResponse, which repeats the playlist
                // processing under its own rules for commands.
                handleReportResponse(statusCode, headers, responseBody);
                return;
            default:
                // Any kind other than 0, 1 and 2 is treated as the login reply for ConfigActivity.
                ConfigActivity configActivity = (ConfigActivity) this.target;
                try {
                    String responseString = new String(responseBody, "UTF-8");
                    boolean logged = false;
                    // An empty body counts as a failed login: the password is cleared, the form
                    // shakes and the button is enabled again.
                    if (responseString.length() > 0) {
                        // config is replaced with the parsed reply; a reply without a brace throws
                        // into the final catch, which shows the error dialog.
                        configActivity.config = new JSONObject(responseString.substring(responseString.indexOf("{")));
                        try {
                            // Only a logged value of exactly "1" counts as success. A missing
                            // logged key throws, is swallowed and leaves logged false without
                            // setting selectedId; service_version otherwise defaults to "0".
                            logged = configActivity.config.getString("logged").equals("1");
                            configActivity.selectedId = configActivity.config.has("service_version") ? configActivity.config.getString("service_version") : "0";
                        } catch (Exception ignored) {
                        }
                        if (logged) {
                            // cid is read only for logged-in replies and is handed to
                            // ConfigSaveTask together with the playlist map.
                            String clientId = configActivity.config.getString("cid");
                            Iterator<String> keys = configActivity.config.keys();
                            int i = 0;
                            // Counts the keys made only of digits, which are read as playlist
                            // entries numbered from 0. Example: the keys cid, logged, 0 and 1 give
                            // i = 2, so entries "0" and "1" are read.
                            while (keys.hasNext()) {
                                if (Pattern.matches("^[\\d]+$", keys.next())) {
                                    i++;
                                }
                            }
                            String[] names = new String[i];
                            JSONObject playlistMap = new JSONObject();
                            for (int index = 0; index < i; index++) {
                                // The entries must be numbered without gaps from 0, otherwise
                                // getJSONObject throws and the catch shows the error dialog.
                                JSONObject playlistEntry = configActivity.config.getJSONObject(String.valueOf(index));
                                String name = playlistEntry.getString("name");
                                names[index] = name;
                                // Maps each shown name to playlist_id:security_key; when a name
                                // repeats, the later entry overwrites the map value while names
                                // keeps both.
                                playlistMap.put(name, playlistEntry.getString("playlist_id") + ":" + playlistEntry.getString("security_key"));
                            }
                            // With no playlists the user stays on the login form, gets a dialog
                            // and has the button enabled again.
                            if (i == 0) {
                                new AlertDialog.Builder(configActivity.activity).setMessage("Nenhuma playlist foi criada para o ponto.\nCrie no painel de gerenciamento e tente novamente!").setNegativeButton("Ok", null).show();
                                configActivity.loginButton.setText("Entrar");
                                configActivity.loginButton.setTextColor(Color.parseColor("#000000"));
                                configActivity.loginButton.setClickable(true);
                            } else {
                                // With playlists, the login form gives way to the list form,
                                // taskThread is cancelled, the spinner lists the names in entry
                                // order and OK saves through ConfigSaveTask.
                                configActivity.hide(configActivity.loginForm);
                                configActivity.show(configActivity.listForm);
                                configActivity.taskThread.cancel();
                                configActivity.serverSpinner.setAdapter(new ArrayAdapter(configActivity.activity, android.R.layout.simple_list_item_1, names));
                                configActivity.okButton.setOnClickListener(new ConfigSaveTask(this, playlistMap, clientId));
                            }
                        } else {
                            configActivity.passwordField.setText("");
                            configActivity.shakeLoginForm();
                            // Entrar was locked by its click; it is given back for the next try.
                            configActivity.loginButton.setText("Entrar");
                            configActivity.loginButton.setTextColor(Color.parseColor("#000000"));
                            configActivity.loginButton.setClickable(true);
                        }
                    } else {
                        configActivity.passwordField.setText("");
                        configActivity.shakeLoginForm();
                        configActivity.loginButton.setText("Entrar");
                        configActivity.loginButton.setTextColor(Color.parseColor("#000000"));
                        configActivity.loginButton.setClickable(true);
                    }
                } catch (Exception e) {
                    // Any parse error or missing field in the login reply shows a retry dialog and
                    // enables Entrar again.
                    new AlertDialog.Builder(configActivity.activity).setMessage("Resposta inesperada! Por favor, tente novamente!").setNegativeButton("Ok", null).show();
                    configActivity.loginButton.setText("Entrar");
                    configActivity.loginButton.setTextColor(Color.parseColor("#000000"));
                    configActivity.loginButton.setClickable(true);
                    e.getMessage();
                    e.getStackTrace();
                }
                return;
        }
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        switch (this.kind) {
            case 0:
                AttractiveService attractiveService = (AttractiveService) this.target;
                // A failed kind 0 request reloads the cached playlist and empties pendingItems
                // before choosing between a retry, playing the cache and waiting.
                if (!AttractiveService.playerActive) {
                    try {
                        String songsString = Cache.readFilePlaylist();
                        if (songsString != null && !songsString.isEmpty() && !songsString.equals("")) {
                            attractiveService.oldPlaylist = new JSONArray(songsString);
                        } else {
                            attractiveService.oldPlaylist = new JSONArray();
                        }
                    } catch (Exception ignored) {
                        attractiveService.oldPlaylist = new JSONArray();
                    }
                    attractiveService.pendingItems = new JSONArray();
                    // retries counts consecutive failures. Values 0 and 1 retry, so the third
                    // failure in a row falls back to the cache or waits.
                    int i = attractiveService.retries;
                    if (i < 2) {
                        attractiveService.retries = i + 1;
                        // RetryThread receives this handler; the counter raised here goes back to
                        // 0 on a later success or when no cache is found.
                        new RetryThread(this).start();
                        return;
                    }
                    // With a cached playlist, play is sent at once and retries is left at its
                    // current value, so further failures come straight to this check until a
                    // success resets it.
                    if (Functions.hasContent(attractiveService.oldPlaylist)) {
                        attractiveService.sendMessage("Não foi possível se Conectar ao Servidor. Iniciando Cache...");
                        attractiveService.sendResult("play");
                        return;
                    }
                    attractiveService.sendMessage("No momento não foi possível se conectar ao servidor! Verifique sua conexão com a internet!\nEm alguns instantes tentaremos novamente!");
                    // Without a cache, the counter is reset so the next run of failures again
                    // retries twice, and ActivityRef is started with this handler.
                    attractiveService.retries = 0;
                    new ActivityRef(this).start();
                }
                return;
            case 1:
                // As on success, the sync cycle goes on whatever the HTTP outcome.
                AttractiveService.logTime();
                AttractiveService syncService = ((SyncTask) this.target).service;
                syncService.handler.post(syncService.reportRunnable);
                return;
            case 2:
                ReportJob reportJob = (ReportJob) this.target;
                // A report failure sends download_error only when the job carried no message; the
                // time is logged in both cases while the player is inactive.
                if (!AttractiveService.playerActive) {
                    String message = reportJob.message;
                    if (message == null || message.equals("")) {
                        reportJob.service.sendPlayerMessage("download_error");
                    }
                    AttractiveService.logTime();
                }
                return;
            default:
                ConfigActivity configActivity = (ConfigActivity) this.target;
                // A failed login request shows a connection error and enables the button again for
                // another try.
                new AlertDialog.Builder(configActivity.activity).setMessage("Não foi possível se conectar ao servidor! Por favor, tente novamente!").setNegativeButton("Ok", null).show();
                configActivity.loginButton.setText("Entrar");
                configActivity.loginButton.setTextColor(Color.parseColor("#000000"));
                configActivity.loginButton.setClickable(true);
                error.getMessage();
                Object headerInfo = headers;
                if (headers != null) {
                    headerInfo = headers.length;
                }
                if (headerInfo != null) {
                    headerInfo.toString();
                }
                return;
        }
    }

    /**
     * Returns true when name, resolved against dir after canonicalisation, lies under dir. A
     * separator is added so a sibling such as /c/modules2 does not match /c/modules. Example: dir
     * /c/modules/ with ../x resolves to /c/x and fails; a name resolving to dir itself or an
     * IOException also gives false.
     */
    private static boolean isInside(String dir, String name) {
        try {
            File base = new File(dir).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            String basePath = base.getPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return target.getPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Handles a report job's reply. It first broadcasts the job's message, then, only when the
     * body has a Playlist key, applies time, commands and the new playlist much like kind 0. Paths
     * that do not return early end by broadcasting cmd and Configs.
     */
    private final void handleReportResponse(int statusCode, Header[] headers, byte[] body) {
        ReportJob job = (ReportJob) this.target;
        AttractiveService targetService = job.service;

        if (AttractiveService.playerActive) {
            return;
        }

        // cancelled is cleared here, while the kind 0 path sets it.
        targetService.cancelled = false;
        JSONObject jsonObject = new JSONObject();
        String commandName = "";
        String configString = "";

        try {
            String message = job.message;
            // The broadcast is limited to this app's package and carries result=reporty plus the
            // job's message; it is sent before the body is parsed.
            Intent intent = new Intent("ATTRACTIVE_PLAYER_RECEIVER");
            intent.setPackage(targetService.getPackageName());
            intent.putExtra("result", "reporty");
            intent.putExtra("reporty", message);
            targetService.sendBroadcast(intent);

            try {
                try {
                    String responseString = new String(body, "UTF-8");
                    if (!responseString.isEmpty() && !responseString.equals("")) {
                        // As in kind 0, parsing starts at the first brace and any failure leaves
                        // an empty object.
                        jsonObject = new JSONObject(responseString.substring(responseString.indexOf("{")));
                    } else {
                        jsonObject = new JSONObject();
                    }
                } catch (Exception exception) {
                    jsonObject = new JSONObject();
                    exception.getMessage();
                }

                try {
                    // Without a Playlist key nothing below runs, and control goes straight to the
                    // final part that broadcasts any cmd.
                    if (jsonObject.has("Playlist")) {
                        try {
                            String songsString = Cache.readFilePlaylist();
                            if (songsString != null && !songsString.isEmpty() && !songsString.equals("")) {
                                targetService.oldPlaylist = new JSONArray(songsString);
                            } else {
                                targetService.oldPlaylist = new JSONArray();
                            }
                        } catch (Exception exception) {
                            targetService.oldPlaylist = new JSONArray();
                        }

                        try {
                            if (jsonObject.has("Playlist")) {
                                targetService.pendingItems = jsonObject.getJSONArray("Playlist");
                            } else {
                                targetService.pendingItems = new JSONArray();
                            }
                        } catch (Exception exception) {
                            targetService.pendingItems = new JSONArray();
                            exception.getMessage();
                            exception.printStackTrace();
                        }

                        if (jsonObject.has("time") && !jsonObject.isNull("time") && !jsonObject.getString("time").isEmpty()) {
                            try {
                                DB configWriter = new DB(targetService.getApplicationContext());
                                targetService.serverTime = configWriter.read();
                                configWriter.saveTime(jsonObject.getLong("time"));
                            } catch (Exception exception) {
                                exception.getMessage();
                            }
                        }

                        if (jsonObject.has("cmd") && !jsonObject.isNull("cmd")) {
                            String cmd = jsonObject.getString("cmd");
                            // Unlike kind 0, clean commands are passed on to the player and end
                            // processing here, without clearing the cache in this method.
                            if (cmd.equals("clean_modules") || cmd.equals("clean_playlist") || cmd.equals("clean_all")) {
                                targetService.force = true;
                                targetService.sendPlayerMessage(cmd);
                                return;
                            }

                            if (cmd.equals("reset")) {
                                Cache.unistall();
                                Cache.clear("reset");
                                targetService.sendPlayerMessage("login");
                                return;
                            }

                            if (cmd.equals("login")) {
                                targetService.sendPlayerMessage("login");
                                return;
                            }

                            // restart and stop both clear the configs cache and ask the player to
                            // restart.
                            if (cmd.equals("restart") || cmd.equals("stop")) {
                                Cache.clear("configs");
                                targetService.sendPlayerMessage("restart");
                                return;
                            }
                        }

                        try {
                            // An empty playlist sends download_empty to the player and
                            // updating_process as the result, then returns without touching the
                            // cached files.
                            if (!Functions.hasContent(targetService.pendingItems)) {
                                targetService.downloading = false;
                                targetService.sendPlayerMessage("download_empty");
                                targetService.sendResult("updating_process");
                                return;
                            }

                            // The download state is reset before playlist.json is written, and the
                            // pid and info.json handling that follows matches kind 0.
                            targetService.updated = false;
                            targetService.itemMap = new JSONObject();
                            targetService.downloadIndex = 0;
                            boolean success = Cache.createFile("playlist.json", "", targetService.pendingItems.toString());

                            if (success) {
                                targetService.previousPid = targetService.currentPid;
                                targetService.currentPid = jsonObject.has("pid") ? jsonObject.getString("pid") : "";
                                JSONObject statusObject = new JSONObject();

                                try {
                                    statusObject.put("pid", jsonObject.has("pid") ? jsonObject.getString("pid") : "");
                                    statusObject.put("pid_cli", jsonObject.has("pid_cli") ? jsonObject.getString("pid_cli") : "");
                                    statusObject.put("pid_songs", jsonObject.has("pid_songs") ? jsonObject.getString("pid_songs") : "");
                                    statusObject.put("count", jsonObject.has("count") ? jsonObject.getString("count") : "");
                                    Cache.createFile("info.json", "modules", statusObject.toString());
                                } catch (Exception exception) {
                                }
                            }

                            // Same songs.json rule as kind 0: the empty if-body means only the
                            // failure case does any work.
                            if (!jsonObject.isNull("Songs") && Cache.createFile("songs.json", "", jsonObject.getJSONArray("Songs").toString())) {
                            } else {
                                File file = new File(Cache.path + "songs.json");
                                if (file.exists() && file.delete()) {
                                    Cache.clearSongs();
                                }
                            }

                            JSONObject downloadObject;
                            if (!jsonObject.isNull("Download")) {
                                downloadObject = jsonObject.getJSONObject("Download");
                            } else {
                                downloadObject = new JSONObject();
                            }

                            JSONArray moduleArray;
                            if (!downloadObject.isNull("modules")) {
                                moduleArray = downloadObject.getJSONArray("modules");
                            } else {
                                moduleArray = new JSONArray();
                            }

                            if (moduleArray != null && moduleArray.length() > 0) {
                                int moduleCount = moduleArray.length();
                                for (int i = 0; i < moduleCount; i++) {
                                    String moduleName = moduleArray.isNull(i) ? "" : moduleArray.getString(i);
                                    if (!moduleName.isEmpty() && isInside(Cache.path + "modules/", moduleName)) {
                                        targetService.queueDownload(moduleName, Cache.path + "modules/");
                                    }
                                }
                            }

                            // Numbered keys "0".."length-2" hold the files to download, or
                            // "0".."length-1" when there is no "modules" key
                            if (downloadObject.length() > 0) {
                                int downloadCount = downloadObject.length() - (downloadObject.has("modules") ? 1 : 0);
                                for (int i = 0; i < downloadCount; i++) {
                                    String downloadName = downloadObject.isNull(String.valueOf(i)) ? "" : downloadObject.getString(String.valueOf(i));
                                    if (!downloadName.isEmpty()) {
                                        if (Cache.isMP3(downloadName)) {
                                            if (isInside(Cache.path_songs, downloadName)) {
                                                targetService.queueDownload(downloadName, Cache.path_songs);
                                            }
                                        } else if (isInside(Cache.path, downloadName)) {
                                            targetService.queueDownload(downloadName, Cache.path);
                                        }
                                    }
                                }
                            }

                            // Posting reportRunnable and returning skips the final part, so cmd is
                            // not broadcast again once downloads are queued.
                            targetService.handler.post(targetService.reportRunnable);
                            return;
                        } catch (Exception exception) {
                            exception.getMessage();
                        }
                    }
                } catch (Exception exception) {
                    exception.getMessage();
                }
            } catch (Exception exception) {
                exception.getMessage();
            }
        } catch (Exception exception) {
            exception.getMessage();
        }

        // Reached only when no branch above returned, either because an exception was caught or
        // because Playlist was absent.
        AttractiveService.logTime();

        try {
            if (jsonObject.has("cmd") && !jsonObject.isNull("cmd")) {
                try {
                    commandName = jsonObject.getString("cmd");
                    // If reading Configs fails, commandName may already be set while configString
                    // stays empty, and both are still broadcast.
                    if (jsonObject.has("Configs")) {
                        configString = jsonObject.getString("Configs");
                    }
                } catch (Exception exception) {
                    exception.getMessage();
                }

                // The command broadcast goes to the same package-limited action as the reporty
                // one, with result set to the command and configs to the Configs string.
                Intent commandIntent = new Intent("ATTRACTIVE_PLAYER_RECEIVER");
                commandIntent.setPackage(targetService.getPackageName());
                commandIntent.putExtra("result", commandName);
                commandIntent.putExtra("configs", configString);
                targetService.sendBroadcast(commandIntent);
            }
        } catch (Exception exception) {
            exception.getMessage();
            exception.printStackTrace();
        }
    }
}
