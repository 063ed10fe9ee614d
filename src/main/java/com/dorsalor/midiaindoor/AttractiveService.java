/*
 * Runs a background service that asks the remote server for a content pack, stores the returned
 * playlist, song list and pack info in the local cache, queues the referenced files for download,
 * and tells the player screen what happened through broadcasts. Work starts in onStartCommand,
 * which dispatches on the "cmd" extra: "start" or "download_pack" post the pack request with
 * playlistCallback, while "reporty" or "download_ping" post a ReportyRunnable that sends a report
 * and handles the reply. Shared fields such as playlist, downloadQueue, downloadIndex, updated,
 * forceUpdate and downloading are read and reset by these callbacks and by the download classes
 * they receive. A static waitingPlayerClose flag stops report handling while the player is still
 * open. Bound clients reach the same instance through LocalBinder.
 */
package com.dorsalor.midiaindoor;

import com.dorsalor.client.Configs;
import logging.ErrorLogger;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import com.dorsalor.client.Functions;

import logging.Logger;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

import com.dorsalor.client.DB;
import com.dorsalor.client.Cache;

import unnamed.HttpUtils;
import unnamed.SslSocketFactory;

public class AttractiveService extends IntentService {

    // CONFIGURACAO
    public JSONArray playlist = new JSONArray();
    /**
     * Set inside ReportyRunnable from DB.read(), which runs before the new server time is saved,
     * so this value never includes the time from the same response.
     */
    public JSONObject serverTime = null;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the service;
     * startRunnable and every ReportyRunnable run there.
     */
    public Handler handler = new Handler();

    // USUARIO
    public JSONObject loginData = null;
    /**
     * Filled only by connectServer, from the "cid" key of the stored configs, and only on the
     * first call while loginData is still null.
     */
    public String clientId = null;

    /**
     * Reset to false each time a non-empty playlist is accepted; setUpdated sets it to true, and
     * sendPlayerEvent attaches it to every player broadcast.
     */
    public boolean updated = false;

    // DOWNLOAD
    public JSONObject downloadQueue = new JSONObject();
    /**
     * Reset to 0 together with downloadQueue whenever a new playlist arrives; the download code
     * that posts startRunnable reads it from there.
     */
    public int downloadIndex = 0;
    public String downloadPercent = null;

    // BINDER
    public LocalBinder binder = new LocalBinder();

    // RUNNABLES
    public DownloadTask startRunnable;
    /**
     * Set by "download_force" and by the clean_* server commands, and sent to the player with
     * every event, so the player can tell a forced refresh from a routine one.
     */
    public boolean forceUpdate = false;
    /**
     * Guards "download_pack" against a second request while one is active; clearPlaylistCache,
     * clearModules and clearSongs do nothing while it is true.
     */
    public boolean downloading = false;
    /**
     * Cleared at the start of every onStartCommand and set again only for "download_ping".
     */
    public boolean pinging = false;
    public boolean waitingReport = false;

    // LOOPJ
    public int retries = 0;
    /**
     * Static so it outlives one service instance; set when "start" arrives while the player is
     * alive, and every report callback returns early while it is true, until a later "start" finds
     * the player closed.
     */
    public static boolean waitingPlayerClose = false;
    /**
     * A single client shared by every instance; configured in the constructor and cancelled
     * wholesale in onDestroy.
     */
    public static AsyncHttpClient httpClient = new AsyncHttpClient();

    /**
     * The response handler used for every pack request from connectServer and "download_pack"; it
     * gets this service so it can work on the shared fields.
     */
    public PackDownloadHandler playlistCallback;
    /**
     * Holds the playlist read from playlist.json just before a new one is saved, so the old and
     * new lists can be compared.
     */
    public JSONArray oldPlaylist;
    public Long timestamp = 0L;

    /**
     * One static formatter shared by all calls of currentTime, which sets its pattern again on
     * every call.
     */
    public static SimpleDateFormat timeFormat = new SimpleDateFormat();

    /**
     * The order matters: the handlers are built before any request can be made, and the shared
     * client is configured here, once per instance.
     */
    public AttractiveService() {
        super("AttractiveService");

        playlistCallback = new PackDownloadHandler(this);

        startRunnable = new DownloadTask(this);

        Logger.info("Server: " + HttpUtils.serviceUrl());

        Logger.info("Agent: " + System.getProperty("http.agent"));

        try {
            httpClient.setUserAgent(System.getProperty("http.agent"));
            // Zero retries, so a failed request goes straight to onFailure; the response timeout
            // is 10000 ms (10 seconds).
            httpClient.setMaxRetriesAndTimeout(0, 0);
            httpClient.setResponseTimeout(10000);
            // A failure while installing the SSL factory is only logged, so the client keeps its
            // earlier socket factory and the service still starts.
            try {
                httpClient.setSSLSocketFactory(new SslSocketFactory());
            } catch (Exception e) {
                Logger.info("ERROR setSSLSocketFactory(): " + e.getMessage());
            }
        } catch (Exception e) {
            ErrorLogger.logException(e, new StringBuilder("ERROR AttractiveService(): "));
        }
    }

    /**
     * Lets a bound client reach this exact instance and its public fields; onBind always returns
     * the single binder field.
     */
    public final class LocalBinder extends Binder {
        public AttractiveService getService() {
            return AttractiveService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Sends status text as the "msg" extra on the ATTRACTIVE_RECEIVER action; sendResult uses the
     * same action with the "result" key.
     */
    public void sendMessage(String str) {
        try {
            Intent localIntent = new Intent("ATTRACTIVE_RECEIVER");
            localIntent.putExtra("msg", str);
            sendBroadcast(localIntent);
        } catch (Exception e) {
            ErrorLogger.logError(e, new StringBuilder("ERROR Msg: "));
        }
    }

    public void sendResult(String str) {
        try {
            Intent localIntent = new Intent("ATTRACTIVE_RECEIVER");
            localIntent.putExtra("result", str);
            sendBroadcast(localIntent);
        } catch (Exception e) {
            ErrorLogger.logError(e, new StringBuilder("ERROR Response: "));
        }
    }

    /**
     * Events that start with "download_" lose that nine-character prefix and go under
     * "download_status": for example "download_empty" is sent as download_status = "empty", while
     * "login" stays under "result". Both flags go along with every event.
     */
    public void sendPlayerEvent(String str) {
        try {
            Intent localIntent = new Intent("ATTRACTIVE_PLAYER_RECEIVER");
            String key = "result";
            if (str.indexOf("download_") == 0) {
                key = "download_status";
                str = str.substring(9);
            }
            localIntent.putExtra(key, str);
            localIntent.putExtra("updated", updated);
            localIntent.putExtra("force", forceUpdate);
            sendBroadcast(localIntent);
        } catch (Exception e) {
            ErrorLogger.logError(e, new StringBuilder("ERROR ResponseBackground: "));
        }
    }

    /**
     * Posts a report to the server and handles the reply: on success it can store a new playlist,
     * songs, info and download queue, or act on a server command; on failure it tells the player
     * that the download failed.
     */
    public final class ReportyRunnable implements Runnable {

        public String reporty = null;
        public void run() {
            // Checked both before sending and when the reply arrives, because the player may open
            // while the request is in flight.
            if (waitingPlayerClose) {
                Logger.info("Forçando parada de processo...");
                return;
            }

            RequestParams packParams = Configs.getServerPOST("pack");
            // The report text goes in the "r" parameter of the same "pack" request used by
            // connectServer.
            packParams.add("r", reporty);
            httpClient.post(HttpUtils.serviceUrl(), packParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    Logger.info("RunnableReporty.onSuccess()");
                    if (waitingPlayerClose) {
                        Logger.info("Forçando parada de processo...");
                        return;
                    }
                    waitingReport = false;

                    JSONObject dataRaw = new JSONObject();
                    try {
                        // MANDAR O REPORTY
                        Intent reportyIntent = new Intent("ATTRACTIVE_PLAYER_RECEIVER");
                        reportyIntent.putExtra("result", "reporty");
                        reportyIntent.putExtra("reporty", reporty);
                        sendBroadcast(reportyIntent);

                        try {
                            try {
                                String jsonStr = new String(response, "UTF-8");
                                if (!jsonStr.isEmpty() && !jsonStr.equals("")) {
                                    // Any text before the first brace is dropped; if there is no
                                    // brace at all, substring(-1) throws and the catch below
                                    // leaves an empty object.
                                    jsonStr = jsonStr.substring(jsonStr.indexOf("{"));
                                    dataRaw = new JSONObject(jsonStr);
                                } else {
                                    dataRaw = new JSONObject();
                                }
                            } catch (Exception e) {
                                dataRaw = new JSONObject();
                            }

                            // Everything in this branch runs only when the reply has a "Playlist"
                            // key; otherwise control drops to the command broadcast at the end.
                            if (dataRaw.has("Playlist")) {
                                // LER PLAYLIST ATUAL PARA COMPARACAO
                                try {
                                    // An unreadable or empty playlist.json leaves oldPlaylist as
                                    // an empty array rather than null.
                                    String oldPlaylistRaw = Cache.readFilePlaylist();
                                    if (oldPlaylistRaw != null && !oldPlaylistRaw.isEmpty() && !oldPlaylistRaw.equals("")) {
                                        oldPlaylist = new JSONArray(oldPlaylistRaw);
                                    } else {
                                        oldPlaylist = new JSONArray();
                                    }
                                } catch (Exception e) {
                                    oldPlaylist = new JSONArray();
                                }

                                // CARREGAR O PACK
                                try {
                                    if (dataRaw.has("Playlist")) {
                                        playlist = dataRaw.getJSONArray("Playlist");
                                    } else {
                                        playlist = new JSONArray();
                                    }
                                    Logger.info("Download do Pack Concluído:");
                                } catch (Exception e) {
                                    playlist = new JSONArray();
                                    Logger.info("ERROR ao carregar PACK baixado: " + e.getMessage());
                                    e.printStackTrace();
                                }

                                // SINCRONIZAR A HORA DO SERVIDOR
                                if (dataRaw.has("time") && !dataRaw.isNull("time") && !dataRaw.getString("time").isEmpty()) {
                                    try {
                                        DB db = new DB(getApplicationContext());
                                        serverTime = db.read();
                                        db.saveTime(dataRaw.getLong("time"));
                                        Logger.info("---- Hora Sincronizada");
                                    } catch (Exception e) {
                                        Logger.info("ERROR Deu Erro No DB Hora Certa: " + e.getMessage());
                                    }
                                }

                                // MANDAR DADOS PARA O PLAYER SE EXISTEREM
                                if (dataRaw.has("cmd") && !dataRaw.isNull("cmd")) {
                                    String cmd = dataRaw.getString("cmd");
                                    Logger.info("RunnableReporty CMD: " + cmd);
                                    // These commands return before any file is written, so the new
                                    // playlist stays in memory only and the command broadcast at
                                    // the end is never reached for them.
                                    if (cmd.equals("clean_modules") || cmd.equals("clean_playlist") || cmd.equals("clean_all")) {
                                        forceUpdate = true;
                                        sendPlayerEvent(cmd);
                                        return;
                                    } else if (cmd.equals("reset")) {
                                        // "reset" clears the cache and sends the player back to
                                        // login.
                                        Cache.unistall();
                                        Cache.clear("reset");
                                        sendPlayerEvent("login");
                                        return;
                                    } else if (cmd.equals("login")) {
                                        sendPlayerEvent("login");
                                        return;
                                    } else if (cmd.equals("restart") || cmd.equals("stop")) {
                                        Cache.clear("configs");
                                        sendPlayerEvent("restart");
                                        return;
                                    }
                                }

                                // COMPARAR PLAYLIST E FAZER TODOS OS DOWNLOADS
                                try {
                                    // Any other command, or none, falls through to here; a
                                    // non-empty playlist always ends in return, so the final
                                    // command broadcast below is reached only when there was no
                                    // "Playlist" key or an exception was thrown.
                                    if (Functions.hasContent(playlist)) {

                                        // Download state is reset before queueing, so indexes in
                                        // the new queue start again from "0".
                                        updated = false;
                                        downloadQueue = new JSONObject();
                                        downloadIndex = 0;

                                        if (Cache.createFile("playlist.json", "", playlist.toString())) {

                                            // The pids move only after playlist.json is written;
                                            // if the write fails, hasPidChanged still compares the
                                            // earlier pair.
                                            previousPid = currentPid;
                                            currentPid = dataRaw.has("pid") ? dataRaw.getString("pid") : "";

                                            JSONObject info = new JSONObject();

                                            try {
                                                // Each missing key is stored as an empty string, so
                                                // info.json always has all four keys.
                                                info.put("pid", dataRaw.has("pid") ? dataRaw.getString("pid") : "");

                                                info.put("pid_cli", dataRaw.has("pid_cli") ? dataRaw.getString("pid_cli") : "");

                                                info.put("pid_songs", dataRaw.has("pid_songs") ? dataRaw.getString("pid_songs") : "");
                                                info.put("count", dataRaw.has("count") ? dataRaw.getString("count") : "");

                                                Cache.createFile("info.json", "modules", info.toString());


                                            } catch (Exception e) {

                                                }

                                            Logger.info("---- Arquivo de playlist criado");
                                        }

                                        // TENTAR CRIAR ARQUIVO DE MUSICAS
                                        if (dataRaw.isNull("Songs") || !Cache.createFile("songs.json", "", dataRaw.getJSONArray("Songs").toString())) {
                                            File mediaFile = new File(Cache.path + "songs.json");
                                            if (mediaFile.exists()) {
                                                if (mediaFile.delete()) {
                                                    Logger.info("Arquivo do MediaPlayer excluído!");
                                                    Cache.clearSongs();
                                                }
                                            }
                                        } else {
                                            Logger.info("---- Arquivo do MediaPlayer criado");
                                        }

                                        // COMECAR DOWNLOADS
                                        JSONObject files = new JSONObject();
                                        JSONArray modules = new JSONArray();
                                        // "Download" is an object whose numbered keys hold file
                                        // URLs and whose optional "modules" key holds an array of
                                        // module URLs.
                                        if (!dataRaw.isNull("Download")) {
                                            files = dataRaw.getJSONObject("Download");
                                        }

                                        if (!files.isNull("modules")) {
                                            modules = files.getJSONArray("modules");
                                        }

                                        // ADICIONAR MODULOS PARA DOWNLOAD
                                        if (modules != null && modules.length() > 0) {
                                            int modulesLen = modules.length();
                                            for (int i = 0; i < modulesLen; i++) {
                                                // Null or empty entries are skipped, so gaps in the
                                                // array do not add queue items.
                                                String url = modules.isNull(i) ? "" : modules.getString(i);
                                                if (!url.isEmpty()) {
                                                    addDownload(url, Cache.path + "modules/");
                                                }
                                            }
                                        }

                                        // ADICIONAR ARQUIVOS PARA DOWNLOAD
                                        if (files.length() > 0) {
                                            // Only the numbered keys count:
                                            // {"0":a,"1":b,"modules":[...]} has length 3, so
                                            // indexes 0 and 1 are read; a key that is not
                                            // numbered, other than "modules", shifts the count.
                                            int playlistLen = files.length() - (files.has("modules") ? 1 : 0);
                                            for (int i = 0; i < playlistLen; i++) {
                                                String url = files.isNull(String.valueOf(i)) ? "" : files.getString(String.valueOf(i));
                                                if (!url.isEmpty()) {
                                                    // MP3 files go to the songs folder and every other
                                                    // file to the main cache folder.
                                                    String dirPath = Cache.isMP3(url) ? Cache.path_songs : Cache.path;
                                                    addDownload(url, dirPath);
                                                }
                                            }
                                        }

                                        // INICIAR DOWNLOADS
                                        AttractiveService.this.handler.post(startRunnable);
                                        return;

                                    } else {
                                        // With an empty playlist nothing is queued: the download
                                        // flag is released and the player gets download_status
                                        // "empty".
                                        downloading = false;
                                        sendPlayerEvent("download_empty");
                                        sendResult("updating_process");
                                        return;
                                    }
                                } catch (Exception e) {
                                    Logger.info("ERROR PINGPACK 2.0: " + e.getMessage());
                                }
                            }
                        } catch (Exception e) {
                            Logger.info("ERROR PINGPACK 2.1: " + e.getMessage());
                        }
                    } catch (Exception e) {
                        ErrorLogger.logException(e, new StringBuilder("ERROR PINGPACK 2.2: "));
                    }

                    Logger.info(currentTime() + " Confirmando Status do Player");

                    try {
                        // A reply without "cmd", or with it set to JSON null, ends here with no
                        // broadcast.
                        if (!dataRaw.has("cmd") || dataRaw.isNull("cmd")) {
                            return;
                        }
                    } catch (Exception e){
                        ErrorLogger.logError(e, new StringBuilder("ERROR PINGPACK 2.4: "));
                        return;
                    }

                    String cmd = "";
                    String configs = "";

                    try {
                        try {
                            // A missing "Configs" key sends an empty string, and a failed read
                            // still sends the broadcast with what was read so far.
                            cmd = dataRaw.getString("cmd");
                            if (dataRaw.has("Configs")) {
                                configs = dataRaw.getString("Configs");
                            }
                            Logger.info("CMD DATA: " + cmd);
                        } catch (Exception e) {
                            Logger.info("ERROR PINGPACK 2.3: " + e.getMessage());
                        }

                        Intent localIntent = new Intent("ATTRACTIVE_PLAYER_RECEIVER");
                        localIntent.putExtra("result", cmd);
                        localIntent.putExtra("configs", configs);
                        sendBroadcast(localIntent);
                    } catch (Exception e) {
                        ErrorLogger.logError(e, new StringBuilder("ERROR PINGPACK 2.4: "));
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    Logger.info("ERROR RunnableReporty.onFailure()");
                    if (waitingPlayerClose) {
                        Logger.info("Forçando parada de processo...");
                    } else {
                        // A failure with no report text counts as a failed pack download, so the
                        // player gets download_status "error"; a failure with a report is only
                        // logged.
                        if (reporty == null || reporty.equals("")) {
                            sendPlayerEvent("download_error");
                        }
                        Logger.info(currentTime() + " Status do Player não Confirmado");
                    }
                }
            });
        }

        public ReportyRunnable(String reporty) {
            handler.removeCallbacks(this);
            this.reporty = reporty;
        }
    }

    /**
     * Turns a URL into a target file name and adds one queue item {url, file, upd} to
     * downloadQueue. "tpl_" URLs become dirPath + cleaned url + "_" + version + ".json"; loading
     * URLs keep their lower-cased extension after "loading_" + version; server URLs are named by
     * an MD5 that includes the version only for components and MP3s; any other URL is named by an
     * MD5 of the URL alone, with version "0".
     */
    public void addDownload(String url, String dirPath) {
        if (!url.isEmpty()) {
            try {
                String version = "0";
                String name = "";
                if (url.indexOf("tpl_") == 0) {
                    version = Functions.getTime(url);
                    url = Functions.clearTime(url);
                    name = dirPath + url + "_" + version + ".json";
                } else if (Functions.isLoadingURL(url)) {
                    version = Functions.getTime(url);
                    url = Functions.clearTime(url);
                    name = dirPath + "loading_" + version + url.substring(url.lastIndexOf(".")).toLowerCase();
                } else if (Functions.isServerUrl(url)) {
                    version = Functions.getTime(url);
                    url = Functions.clearTime(url);
                    name = (Functions.isComponentUrl(url) || Cache.isMP3(url)) ? dirPath + Functions.MD5(url, version, true) : dirPath + Functions.MD5(url, true);
                } else {
                    if (url.indexOf("//") == 0) {
                        // A scheme-relative URL such as "//host/a.png" gets "http:" in front
                        // before it is hashed, so the stored URL can be requested as is.
                        url = "http:" + url;
                    }
                    name = dirPath + Functions.MD5(url, true);
                }

                // A name that resolves outside dirPath, for example through ".." parts of a
                // template name, is dropped before it reaches the queue.
                if (!isInsideDir(name, dirPath)) {
                    Logger.info("Download ignorado, arquivo fora do diretório: " + name);
                    return;
                }

                JSONObject item = new JSONObject();
                item.put("url", url);
                item.put("file", name);
                item.put("upd", version);

                // Keys are the queue length as a string, so items get "0", "1", "2" in the order
                // they were added.
                downloadQueue.put(String.valueOf(downloadQueue.length()), item);
            } catch (Exception e) {
                ErrorLogger.logException(e, new StringBuilder("ERROR Download.add():"));
            }
        }
    }

    /**
     * Compares canonical paths, so "." and ".." parts and symbolic links are resolved first. The
     * separator is appended before the prefix test: with dirPath "/c/mod", the name "/c/modx/f"
     * does not match "/c/mod/", but "/c/mod/f" does.
     */
    private static boolean isInsideDir(String name, String dirPath) throws java.io.IOException {
        String basePath = new File(dirPath).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return new File(name).getCanonicalPath().startsWith(basePath);
    }

    /**
     * Returns the local wall-clock time as "HH:mm:ss", used only in log lines.
     */
    public static String currentTime() {
        Calendar cal = Calendar.getInstance();
        timeFormat.applyPattern("HH:mm:ss");
        return timeFormat.format(cal.getTime());
    }

    /**
     * Deletes every file in the main cache folder whose name does not match the last path segment
     * of a cached URL from playlist.json. Without force, playlist.json and songs.json are kept;
     * with force the valid set is empty, so every plain file there is removed. Nothing happens
     * while downloading.
     */
    public void clearPlaylistCache(boolean force) {
        if (!downloading) {
            try {
                JSONArray playlist;
                try {
                    String playlistRaw = Cache.readFilePlaylist();
                    // force skips reading the file, which is what makes the valid set empty.
                    if (force || playlistRaw == null || playlistRaw.isEmpty() || playlistRaw.equals("")) {
                        playlist = new JSONArray();
                    } else {
                        playlist = new JSONArray(playlistRaw);
                    }
                } catch (Exception e) {
                    playlist = new JSONArray();
                }

                int len = playlist.length();

                JSONObject valids = new JSONObject();
                for (int i = 0; i < len; i++) {
                    String file = null;
                    try {
                        JSONObject item = playlist.getJSONObject(i);
                        String url = item.getString("url");
                        // An entry without a "url", or one that cannot be converted, is skipped
                        // and so protects no file.
                        file = Functions.getUrlCache(Functions.toURL(url));
                    } catch (Exception e) {

                    }
                    if (file != null) {
                        valids.put(file.substring(file.lastIndexOf("/") + 1), "1");
                    }
                }

                File baseDir = new File(Cache.path);
                File[] sd_main = baseDir.listFiles();
                Logger.info("Iniciando limpeza do cache da playlist...");
                if (sd_main != null && sd_main.length > 0) {
                    for (int i = 0; i < sd_main.length; i++) {
                        String name = sd_main[i].getName();
                        if (sd_main[i].isFile() && (force || (!name.equalsIgnoreCase("playlist.json") && !name.equalsIgnoreCase("songs.json")))) {

                            String valid = null;
                            try {
                                // getString throws for a missing name, leaving valid null, which
                                // marks the file for deletion.
                                valid = valids.getString(name);
                            } catch (Exception e) {

                            }
                            if (valid == null && sd_main[i].exists()) {
                                if (sd_main[i].delete()) {
                                    Logger.info("Arquivo:\"" + sd_main[i].getName() + "\" excluido!");
                                } else {
                                    Logger.info("Arquivo:\"" + sd_main[i].getName() + "\" impossível excluir!");
                                }
                            }
                        }
                    }
                }
                Logger.info("...limpeza do cache da playlist finalizada");
            } catch (Exception e) {
                ErrorLogger.logException(e, new StringBuilder("ERROR FIM: "));
            }
        }
    }

    /**
     * Deletes playlist.json and songs.json, then every plain file in the components folder;
     * subfolders are left alone. Nothing happens while downloading.
     */
    public void clearModules() {
        if (!downloading) {
            try {
                File playlistFile = new File(Cache.path + "playlist.json");
                if (playlistFile.exists()) {
                    if (playlistFile.delete()) {
                        Logger.info("Arquivo:\"playlist.json\" excluido!");
                    } else {
                        Logger.info("Arquivo:\"playlist.json\" impossível excluir!");
                    }
                }
                File songsFile = new File(Cache.path + "songs.json");
                if (songsFile.exists()) {
                    if (songsFile.delete()) {
                        Logger.info("Arquivo:\"songs.json\" excluido!");
                    } else {
                        Logger.info("Arquivo:\"songs.json\" impossível excluir!");
                    }
                }

                File dir = new File(Cache.path_components);
                File[] sd_main = dir.listFiles();
                Logger.info("Iniciando limpeza de módulos...");
                for (int i = 0; i < sd_main.length; i++) {
                    if (sd_main[i].isFile() && sd_main[i].exists()) {
                        if (sd_main[i].delete()) {
                            Logger.info("Arquivo:\"" + sd_main[i].getName() + "\" excluido!");
                        } else {
                            Logger.info("Arquivo:\"" + sd_main[i].getName() + "\" impossível excluir!");
                        }
                    }
                }
                Logger.info("...limpeza de módulos finalizada");
            } catch (Exception e) {
                ErrorLogger.logError(e, new StringBuilder("ERROR FIM: "));
            }
        }
    }

    /**
     * Clears modules, then the whole main cache with force, then every plain file in the songs
     * folder; the first two calls check the downloading flag themselves.
     */
    public void clearSongs() {
        clearModules();
        clearPlaylistCache(true);

        if (!downloading) {
            try {
                File dir = new File(Cache.path_songs);
                File[] sd_main = dir.listFiles();

                Logger.info("Iniciando limpeza de músicas...");
                for (int i = 0; i < sd_main.length; i++) {
                    if (sd_main[i].isFile() && sd_main[i].exists()) {
                        if (sd_main[i].delete()) {
                            Logger.info("Arquivo:\"" + sd_main[i].getName() + "\" excluido!");
                        } else {
                            Logger.info("Arquivo:\"" + sd_main[i].getName() + "\" impossível excluir!");
                        }
                    }
                }
                Logger.info("...limpeza de músicas finalizada");
            } catch (Exception e) {
                ErrorLogger.logError(e, new StringBuilder("ERROR FIM: "));
            }

        }
    }

    /**
     * Stays empty because onStartCommand is overridden without calling super, so IntentService
     * never passes intents to this method and all commands run on the calling thread.
     */
    @Override
    public void onHandleIntent(Intent intent) {

    }

    /**
     * Loads device info and the client id from the DB once, then posts the "pack" request; the
     * reply goes to playlistCallback.
     */
    public void connectServer() {
        try {
            sendMessage("Conectando-se ao servidor...");

            if (loginData == null) {
                DB db = new DB(this);

                loginData = db.getDeviceInfo();

                JSONObject loginInfo = db.getConfigs();
                if (loginInfo.has("cid")) {
                    clientId = loginInfo.getString("cid");
                }
            }

            // Set up request.
            httpClient.post(HttpUtils.serviceUrl(), Configs.getServerPOST("pack"), playlistCallback);
        } catch (Exception e) {
            ErrorLogger.logException(e, new StringBuilder("ERROR iniciar(): "));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            this.finalize();

            httpClient.cancelAllRequests(true);
            Logger.info("Serviço finalizado!");
        } catch (Throwable e) {
            Logger.info("ERROR AttractiveService.onDestroy(): "+e.getMessage() );
        }
    }

    /**
     * True once a saved playlist has brought a pid different from the one before it; both start as
     * "", so it is false before the first pack.
     */
    public boolean hasPidChanged() {
        return !currentPid.equals(previousPid);
    }

    public String currentPid = "";
    public String previousPid = "";

    /**
     * Reads "cmd" from the extras, where a null or missing value becomes "", and dispatches on it;
     * every path returns START_NOT_STICKY, so the system does not restart the service after it is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        pinging = false;

        Bundle bundle = null;
        String cmd = "";
        try {
            bundle = null;
            if (intent != null) {
                bundle = intent.getExtras();
            }
            if (bundle != null) {
                cmd = bundle.getString("cmd");
                if (cmd == null || cmd.isEmpty()) {
                    cmd = "";
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(e, new StringBuilder("ERROR AttractiveService.onHandleIntent()[0]: "));
        }

        try {
            if (cmd.isEmpty()) {
                return START_NOT_STICKY;
            } else if (cmd.equals("start")) {
                // While the player is open the pack is not requested; the player is asked to
                // close, and report handling stays blocked until a later "start" finds it closed.
                if (PlayerActivity.isAlive) {
                    waitingPlayerClose = true;
                    Logger.info("Esperando o fechamento do Player...");
                    sendPlayerEvent("close");
                    return START_NOT_STICKY;
                }
                waitingPlayerClose = false;

                connectServer();
                return START_NOT_STICKY;
            } else if (cmd.equals("download_pack") || cmd.equals("download_force")) {
                // An optional "url" extra replaces the default server address for this request
                // only.
                String url = intent.hasExtra("url") ? intent.getStringExtra("url") : HttpUtils.serviceUrl();

                if (cmd.equals("download_force")) {
                    forceUpdate = true;
                }

                // A request already in progress makes this a no-op, although "download_force"
                // still sets forceUpdate.
                if (!downloading) {
                    downloading = true;
                    httpClient.post(url, Configs.getServerPOST("pack"), playlistCallback);
                }
                return START_NOT_STICKY;
            } else if (cmd.equals("download_stop")) {

                return START_NOT_STICKY;
            } else if (cmd.equals("clear_cache")) {
                // The "force" extra defaults to false when it is missing, which keeps
                // playlist.json and songs.json.
                clearPlaylistCache(bundle.getBoolean("force"));

                return START_NOT_STICKY;
            } else if (cmd.equals("clear_modules")) {
                clearModules();

                return START_NOT_STICKY;
            } else if (cmd.equals("clear_all")) {
                clearSongs();

                return START_NOT_STICKY;
            } else if (cmd.equals("download_ping")) {
                String reporty = null;
                if (intent.hasExtra("reporty")) {
                    reporty = intent.getStringExtra("reporty");
                }
                RequestParams reportyParams = Configs.getServerPOST("ping");
                reportyParams.add("r", reporty);
                reportyParams.toString();
                pinging = true;
                // Both report commands build a new runnable with the report text, which may be
                // null, and post it to the main handler.
                handler.post(new ReportyRunnable(reporty));
            } else if (cmd.equals("reporty")) {
                String reporty = null;
                if (intent.hasExtra("reporty")) {
                    reporty = intent.getStringExtra("reporty");
                }
                if (intent.hasExtra("url")) {
                    intent.getStringExtra("url");
                }

                handler.post(new ReportyRunnable(reporty));

                return START_NOT_STICKY;
            } else if (cmd.equals("stop")) {
                Logger.info("Parando...");
                return START_NOT_STICKY;
            } else {
                return START_NOT_STICKY;
            }
        } catch (Exception e) {
            ErrorLogger.logError(e, new StringBuilder("ERROR AttractiveService.onHandleIntent()[1]: "));
        }

        return START_NOT_STICKY;
    }

    public static JSONArray getPlaylist(AttractiveService service) {
        return service.playlist;
    }

    public static JSONObject getServerTime(AttractiveService service) {
        return service.serverTime;
    }

    public static boolean isUpdated(AttractiveService service) {
        return service.updated;
    }

    public static void setUpdated(AttractiveService service) {
        service.updated = true;
    }

    public static String getClientId(AttractiveService service) {
        return service.clientId;
    }

    /**
     * Picks the unit from the base-1024 logarithm: 1536 bytes gives index 1, unit "K", and 1536 /
     * 1024 = "1.5 KB"; values under 1024 print as plain bytes, for example "512 B".
     */
    public static String formatSize(long sizeBytes) {
        if (sizeBytes < 1024) {
            return sizeBytes + " B";
        }
        int unitIndex = (int) ( Math.log(sizeBytes) / Math.log(1024) );
        String unit = ( "" + "KMGTPE".charAt( unitIndex - 1 ) );
        return String.format("%.1f %sB", sizeBytes / Math.pow(1024, unitIndex), unit);
    }

    /**
     * Each call builds and starts a new EmptyPlaylistTimer for this service.
     */
    public void startEmptyPlaylistTimer() {
        new EmptyPlaylistTimer(this).start();
    }
}
