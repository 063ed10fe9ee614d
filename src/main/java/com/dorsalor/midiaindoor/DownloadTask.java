/*
 * Runs one step of a media download queue each time it is posted to the owner's handler, with all
 * shared state kept on the AttractiveService owner. When downloadIndex is 0 it counts the items
 * that need fetching. If none do, it prunes unused cache files, reports, and stops. Otherwise each
 * pass takes one queue item and either hands it to FileDownloadHandler through the owner's HTTP
 * client or skips it and posts the owner's startRunnable. When the index reaches the queue length
 * it filters the playlist to playable entries, possibly rewrites or restores playlist.json, prunes
 * files and resets state. A cycle that has run for over five minutes sends a ping instead of a
 * step.
 */
package com.dorsalor.midiaindoor;

import com.dorsalor.client.Configs;
import logging.ErrorLogger;

import com.dorsalor.client.Functions;

import logging.Logger;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

import com.dorsalor.client.Cache;

import unnamed.HttpUtils;

public final class DownloadTask implements Runnable {

    /**
     * Holds the state this task reads and changes: downloadQueue, downloadIndex, timestamp, the
     * downloading, waitingReport and pinging flags, and the handler that schedules passes.
     */
    public final AttractiveService owner;

    public DownloadTask(AttractiveService service) {
        owner = service;
    }

    @Override
    public void run() {
        // Drops any pending post of this same runnable from the owner's handler, so a queued
        // duplicate does not run after this pass.
        owner.handler.removeCallbacks(this);
        // A static flag that ends the pass without scheduling another one, which halts the queue.
        if (AttractiveService.waitingPlayerClose) {
            Logger.log("Forçando parada de processo...");
            return;
        } else if (owner.downloadIndex == 0) {
            // Index 0 marks the start of a cycle. This timestamp is the base for the five-minute
            // ping check on later passes.
            owner.timestamp = System.currentTimeMillis();
            try {
                int downloads = 0;
                JSONObject data;
                String url;
                String file;
                Long upd;
                File f;
                for (int i = 0; i < owner.downloadQueue.length(); i++) {
                    // Queue keys are positions as strings ("0", "1", ...). A gap in that sequence
                    // makes getJSONObject throw, and the outer catch logs it.
                    data = owner.downloadQueue.getJSONObject(String.valueOf(i));
                    url = data.getString("url");
                    file = data.getString("file");
                    // upd is stored as a string. A non-numeric value throws NumberFormatException
                    // here.
                    upd = Long.valueOf(data.getString("upd"));
                    f = new File(file);
                    // With no server time, or a null "server" field, the comparison base is 0. For
                    // example, a server URL with upd 42 then always counts as newer.
                    long server = AttractiveService.getServerTime(owner)!=null && !AttractiveService.getServerTime(owner).isNull("server")
                            ? AttractiveService.getServerTime(owner).getLong("server") : 0;
                    AttractiveService.getClientId(owner);
                    // Loading URLs are compared against the cached loading date instead, when one
                    // exists.
                    if(Functions.isLoadingURL(url)){
                        Long value = Cache.getDateLoading();
                        if (value != null) {
                            server = value;
                        }
                    }
                    // An item counts when its file is missing, or when it is a server URL whose
                    // upd is later than the base. A non-server URL whose file already exists is
                    // never fetched again.
                    if (!f.exists() || (Functions.isServerUrl(url) && upd > server)) {
                        downloads++;
                    }
                }
                if (downloads != 0) {
                    owner.downloading = true;
                    owner.sendPlayerEvent("download_process");
                    Logger.log("Fila de Download: " + downloads);
                    // The updated mark is set once per change. Later cycles with downloads leave
                    // it as is.
                    if(!AttractiveService.isUpdated(owner)){
                        AttractiveService.setUpdated(owner);
                    }
                    // falls through to start the first download right away
                } else {
                    Logger.log("Nenhuma mídia para ser baixada");
                    owner.downloading = false;
                    // Only when a report is pending: collects the cache file names that the
                    // current playlist still uses, then deletes every other file.
                    if (owner.waitingReport) {
                        //
                        // verifica se existem arquivos não mais utilizados
                        //
                        JSONArray playlist = AttractiveService.getPlaylist(owner);
                        JSONObject url_playlist = new JSONObject();
                        int s = playlist.length();
                        for (int i = 0; i < s; i++) {
                            try {
                                if (playlist.getJSONObject(i).has("module")) {
                                    if (playlist.getJSONObject(i).has("url")) {
                                        String v = Functions.getUrlCache(Functions.toURL(
                                                playlist.getJSONObject(i).getString("url")
                                        ));
                                        if (v != null) {
                                            // Keeps only the part after the last slash.
                                            // "/cache/m/a.mp4" gives "a.mp4", and a value with no
                                            // slash gives -1 + 1 = 0, which keeps the whole
                                            // string.
                                            int rooturl = v.lastIndexOf("/") + 1;
                                            url_playlist.put(v.substring(rooturl), "1");
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Logger.log("ERROR runnableDownload(verificando midias usadas): " + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                        File file_path = new File(Cache.path);
                        File[] files = file_path.listFiles();
                        // Only regular files are checked, so subdirectories are never deleted.
                        // playlist.json and songs.json are always kept.
                        for (int index = 0; (index < files.length); index++) {
                            String remove_filename = files[index].getName();
                            if (files[index].isFile()) {
                                if (remove_filename.equalsIgnoreCase("playlist.json")) {
                                } else if (remove_filename.equalsIgnoreCase("songs.json")) {
                                } else {
                                    String check = null;
                                    try {
                                        // getString throws for a missing key, which leaves check
                                        // null. That is the signal to delete the file.
                                        check = url_playlist.getString(remove_filename);
                                    } catch (Exception ignored) {
                                    }
                                    if (check == null) {
                                        if (files[index].delete()) {
                                            Logger.log("Arquivo:\"" + remove_filename + "\" excluido!");
                                        } else {
                                            Logger.log("Arquivo:\"" + remove_filename + "\" impossível excluir!");
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The finish event is sent only when the owner reports a changed pid.
                    // Otherwise the player is told the queue was empty.
                    if (owner.hasPidChanged()) {
                        owner.sendPlayerEvent("download_finish");
                    } else {
                        owner.sendPlayerEvent("download_empty");
                    }
                    owner.sendResult("updating_process");
                    // Ends the cycle without posting another pass, so downloadIndex stays 0.
                    return;
                }
            } catch (Exception e) {
                // After this log, control falls through into the per-item section below with
                // downloadIndex still 0, so the queue is still walked.
                ErrorLogger.logError(e, new StringBuilder("ERROR runnableDownload.downloads: "));
            }
        } else if (System.currentTimeMillis() > (owner.timestamp + 300000)) {
            owner.timestamp = System.currentTimeMillis();
            try {
                owner.httpClient.post(HttpUtils.serviceUrl(), Configs.getServerPOST("ping"), new PlayerStatusHandler(this));
            } catch (Exception e) {
                e.printStackTrace();
                // If the ping cannot be sent, the queue is kicked again so it does not stall.
                owner.handler.post(owner.startRunnable);
            }
            return;
        }
        try {
            JSONArray sendUrls;
            // Equality means every queued item has been handled. The playlist is then filtered and
            // the cycle closes.
            if (owner.downloadQueue.length() == owner.downloadIndex) {
                Logger.log("runnableDownload: end");
                sendUrls = new JSONArray();
                try {
                    JSONArray playlist = AttractiveService.getPlaylist(owner);
                    JSONObject url_playlist = new JSONObject();
                    int s = playlist.length();
                    // An entry is playable only if it has a module whose template is cached. If it
                    // has a url, that url must also resolve to a cached file.
                    for (int i = 0; i < s; i++) {
                        try {
                            if (playlist.getJSONObject(i).has("module")) {
                                boolean hasUrl = false;
                                String v = null;
                                if (playlist.getJSONObject(i).has("url")) {
                                    hasUrl = true;
                                    v = Functions.getUrlCache(Functions.toURL(playlist.getJSONObject(i).getString("url")));
                                    if (v != null) {
                                        int rooturl = v.lastIndexOf("/") + 1;
                                        url_playlist.put(v.substring(rooturl), "1");
                                    }
                                }
                                // An entry without a url passes on its template alone. An entry
                                // whose url is not cached is left out.
                                if (!hasUrl || (v != null)) {
                                    if (Cache.hasTemplate(playlist.getJSONObject(i).getString("module"))) {
                                        sendUrls.put(playlist.getJSONObject(i));
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.log("ERROR runnableDownload(verificando midias usadas): " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                    // When hasContent rejects the filtered list, it is rebuilt from owner.oldPlaylist.
                    // The old entries are appended to sendUrls, and both url_playlist and s are
                    // replaced with the old playlist's values.
                    if (!Functions.hasContent(sendUrls)) {
                        // With no old playlist, sendUrls stays empty and the block below clears
                        // the cache files.
                        if (Functions.hasContent(owner.oldPlaylist)) {
                            // the recovered playlist's length and file names replace the current ones below
                            JSONArray oldPlaylist = owner.oldPlaylist;
                            s = oldPlaylist.length();
                            url_playlist = new JSONObject();
                            for (int i = 0; i < s; i++) {
                                try {
                                    if (oldPlaylist.getJSONObject(i).has("module")) {
                                        boolean hasUrl = false;
                                        String v = null;
                                        if (oldPlaylist.getJSONObject(i).has("url")) {
                                            hasUrl = true;
                                            v = Functions.getUrlCache(Functions.toURL(oldPlaylist.getJSONObject(i).getString("url")));
                                            if (v != null) {
                                                int rooturl = v.lastIndexOf("/") + 1;
                                                url_playlist.put(v.substring(rooturl), "1");
                                            }
                                        }
                                        if (!hasUrl || (v != null)) {
                                            if (Cache.hasTemplate(oldPlaylist.getJSONObject(i).getString("module"))) {
                                                sendUrls.put(oldPlaylist.getJSONObject(i));
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    Logger.log("ERROR runnableDownload(verificando midias usadas): " + e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                            // Both branches write the unfiltered old playlist to playlist.json.
                            // Only the item count in the log differs.
                            if (Functions.hasContent(sendUrls) && sendUrls.length() > 0) {
                                if (!Cache.createFile("playlist.json", "", owner.oldPlaylist.toString())) {
                                    Logger.log("Não foi possível recuperar a playlist antiga!");
                                } else {
                                    Logger.log("Arquivo de playlist recuperado com " + sendUrls.length() + " itens!");
                                }
                            } else if (!Cache.createFile("playlist.json", "", owner.oldPlaylist.toString())) {
                                Logger.log("Não foi possível recuperar a playlist antiga!");
                            } else {
                                Logger.log("Arquivo de playlist recuperado com " + owner.oldPlaylist.length() + " itens!");
                            }
                        }
                    }
                    // Nothing playable remains. Both json files are deleted, the queue and flags
                    // are reset, and the method returns before the finish events below.
                    if (!Functions.hasContent(sendUrls)) {
                        File fplaylist = new File(Cache.path + "playlist.json");
                        if (fplaylist.exists()) {
                            if (fplaylist.delete()) {
                                Logger.log("Arquivo:\"playlist.json\" excluido!");
                            } else {
                                Logger.log("Arquivo:\"playlist.json\" impossível excluir!");
                            }
                        }
                        File fsong = new File(Cache.path + "songs.json");
                        if (fsong.exists()) {
                            if (fsong.delete()) {
                                Logger.log("Arquivo:\"songs.json\" excluido!");
                            } else {
                                Logger.log("Arquivo:\"songs.json\" impossível excluir!");
                            }
                        }
                        owner.downloadQueue = new JSONObject();
                        owner.downloading = false;
                        owner.waitingReport = false;
                        // While pinging, the player is told directly. Otherwise the owner starts
                        // its empty-playlist timer.
                        if (owner.pinging) {
                            owner.sendPlayerEvent("download_empty");
                        } else {
                            owner.startEmptyPlaylistTimer();
                        }
                        return;
                    }
                    // The file is rewritten only when entries were dropped. For example, s = 5
                    // with 3 playable entries writes a 3-item playlist.json. In the recovery path
                    // s is the old playlist's length.
                    if (s > sendUrls.length()) {
                        if (Cache.createFile("playlist.json", "", sendUrls.toString())) {
                            Logger.log("Novo arquivo de playlist criado! De " + s + " para " + sendUrls.length());
                        } else {
                            Logger.log("Não foi possível criar o arquivo!");
                        }
                    }
                    // The same pruning as at the start of the cycle, using the names of whichever
                    // playlist was kept.
                    if (owner.waitingReport) {
                        // verifica se existem arquivos não utilizados
                        File file_path = new File(Cache.path);
                        File[] files = file_path.listFiles();
                        for (int index = 0; (index < files.length); index++) {
                            String remove_filename = files[index].getName();
                            if (files[index].isFile()) {
                                if (remove_filename.equalsIgnoreCase("playlist.json")) {
                                } else if (remove_filename.equalsIgnoreCase("songs.json")) {
                                } else {
                                    String check = null;
                                    try {
                                        check = url_playlist.getString(remove_filename);
                                    } catch (Exception ignored) {
                                    }
                                    if (check == null) {
                                        if (files[index].delete()) {
                                            Logger.log("Arquivo:\"" + remove_filename + "\" excluido!");
                                        } else {
                                            Logger.log("Arquivo:\"" + remove_filename + "\" impossível excluir!");
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure while filtering is logged, and the cycle still ends normally
                    // below.
                    Logger.log("ERROR FIM: " + e.getMessage());
                    sendUrls = new JSONArray();
                }
                owner.downloadQueue = new JSONObject();
                owner.downloading = false;
                owner.waitingReport = false;
                owner.sendMessage("Download Concluído!");
                owner.sendPlayerEvent("download_finish");
                owner.sendResult("updating_process");
                // The queue was just replaced by an empty object, so its length is 0. Any
                // non-negative index is therefore reset to 0, and the next pass starts a new
                // cycle.
                if (owner.downloadQueue.length() <= owner.downloadIndex) {
                    owner.downloadIndex = 0;
                }
            } else if (owner.downloadQueue.length() > 0) {
                // Takes one item per pass. The index advances before the fetch, so a failure still
                // moves on to the next item.
                JSONObject data = owner.downloadQueue.getJSONObject(String.valueOf(owner.downloadIndex));
                owner.downloadIndex++;
                String url = data.getString("url");
                String file = data.getString("file");
                Long upd = Long.valueOf(data.getString("upd"));
                // Integer percent of items started. Index 3 of 4 gives 300 / 4 = 75, so "75%".
                owner.downloadPercent = String.valueOf((owner.downloadIndex * 100) / owner.downloadQueue.length()) + "%";
                File f = new File(file);
                // One shared temporary file receives each download. FileDownloadHandler gets both
                // it and the final target.
                File tmp_path = new File(Cache.path + "lumen.download");
                // The same freshness rule as the counting pass decides whether this item is
                // fetched.
                long server = AttractiveService.getServerTime(owner)!=null && !AttractiveService.getServerTime(owner).isNull("server")?AttractiveService.getServerTime(owner).getLong("server"):0;
                AttractiveService.getClientId(owner);
                if(Functions.isLoadingURL(url)){
                    Long value = Cache.getDateLoading();
                    if (value != null) {
                        server = value;
                    }
                }
                if (!f.exists() || (Functions.isServerUrl(url) && upd > server)) {
                    FileDownloadHandler handler = new FileDownloadHandler(owner, tmp_path,f,url);
                    // URLs that do not start with "tpl_" are fetched by GET. Those that do are
                    // sent as the POST parameter to the service URL.
                    if(url.indexOf("tpl_")!=0){
                        String urlsuffix = "";
                        // Server URLs carry upd as a query string, for example "?42", so each new
                        // upd produces a new request URL.
                        if(Functions.isServerUrl(url)) { urlsuffix = "?"+upd;}
                        owner.httpClient.get(url + urlsuffix, handler);
                    } else {
                        owner.httpClient.post(HttpUtils.serviceUrl(), Configs.getServerPOST(url), handler);
                    }
                } else {
                    // The item is current, so it is skipped and only the progress is reported.
                    owner.sendMessage("Download iniciado... "+ owner.downloadPercent + " concluído!");
                    // An index past the queue length ends the cycle here without the playlist
                    // filtering, and the queue is left in place.
                    if(owner.downloadQueue.length() < owner.downloadIndex){
                        Logger.log("runnable Download: force end");
                        owner.downloading = false;
                        owner.sendPlayerEvent("updating_process");
                        owner.sendResult("updating_process");
                    } else {
                        owner.handler.post(owner.startRunnable);
                    }
                }
            } else {
                // Reached with an empty queue and a non-zero index. The pass only posts
                // startRunnable again.
                owner.handler.post(owner.startRunnable);
            }
        } catch (Exception e) {
            // The failed item was already counted, so the queue goes on with the next one.
            ErrorLogger.logError(e, new StringBuilder("ERROR BAIXANDO: "));
            owner.handler.post(owner.startRunnable);
        }
    }
}
