/*
 * Runs a step-by-step sync of cached files for the service, posted on the service's handler. Mode
 * 0 checks once a second until the player activity stops, then clears playerActive and reconnects
 * to the server. Any other mode acts only while playerActive is false. When downloadIndex is 0 it
 * counts the stale entries in itemMap. Each call then takes the entry at downloadIndex and either
 * skips it or starts its GET or POST download, posting reportRunnable to move on after a skip.
 * When the index reaches the item count, pending items are filtered into playlist.json, cached
 * files may be pruned, and the shared state on the service is reset.
 */
package unnamed;

import android.os.Handler;

import com.dorsalor.client.AttractiveService;
import com.dorsalor.client.PlayerActivity;
import com.dorsalor.client.Cache;
import com.dorsalor.client.Configs;
import com.dorsalor.client.Functions;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Classe que gerencia a sincronização dos arquivos.
 */
public final class SyncTask implements Runnable {

    /**
     * All progress (downloadIndex, itemMap, lastTime, the downloading and cancelled flags) lives
     * on the service, so every SyncTask on the same service shares it.
     */
    public final AttractiveService service;
    /**
     * 0 selects the wait-for-player branch, and any other value selects a sync step.
     */
    public final int mode;

    public SyncTask(AttractiveService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    /**
     * Canonical paths resolve ".." and symlinks before comparing. The separator is appended so
     * that a sibling folder with the same prefix is not matched. A base of "/data/cache" gives the
     * prefix "/data/cache/", which accepts "/data/cache/a.mp3" and rejects "/data/cacheX/a.mp3".
     * An IOException counts as outside.
     */
    private static boolean isInBaseFolder(File file) {
        try {
            String base = new File(Cache.path).getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    @SuppressWarnings("RedundantCollectionOperation")
    @Override
    public final void run() {
        JSONArray filterSongs;
        switch (mode) {
            case 0:
                // Reposting itself every 1000 ms keeps this task polling until the player stops
                // running.
                if (PlayerActivity.running) {
                    service.handler.postDelayed(this, 1000);
                } else {
                    AttractiveService.playerActive = false;
                    service.connectServer();
                }
                return;

            default:
                SyncTask reportRunnable = service.reportRunnable;
                Handler handler = service.handler;
                // Drops any queued repost of this same task, so only the work decided in this call
                // follows.
                handler.removeCallbacks(this);

                // With playerActive set, nothing happens and nothing is reposted.
                if (!AttractiveService.playerActive) {
                    // When downloadIndex is 0 a fresh pass starts, and the entries that need fetching
                    // are counted before anything is requested.
                    if (service.downloadIndex == 0) {

                        // Marks the start of the pass, which the five-minute ping check below
                        // measures against.
                        service.lastTime = System.currentTimeMillis();

                        File file;
                        String file_code;

                        int staleCount = 0;
                        long globalTimestamp;

                        try {

                            // itemMap is keyed by the strings "0" to "n-1". A missing key or field
                            // throws to the catch below, which abandons the count and falls
                            // through to the step code.
                            for (int i = 0; i < service.itemMap.length(); i++) {

                                file_code = service.itemMap.getJSONObject(String.valueOf(i)).getString("url"); // URL/URI
                                String file_url = service.itemMap.getJSONObject(String.valueOf(i)).getString("file");
                                file = new File(file_url);

                                // "upd" is stored as a string, so a non-numeric value throws here.
                                Long file_upd = Long.valueOf(
                                        service.itemMap.getJSONObject(String.valueOf(i)).getString("upd")
                                );

                                // The reference time is serverTime's "server" value, replaced by
                                // the cached server time for remote codes. An entry counts when
                                // its file is missing, or when it is versioned and its "upd" is
                                // newer. For example, upd 1700 against a reference of 1600 counts.
                                globalTimestamp = 0;

                                if (service.serverTime != null && !service.serverTime.isNull("server")) {
                                    globalTimestamp = service.serverTime.getLong("server");
                                }

                                if (Functions.isLoadingURL(file_code)) {
                                    Long cachedSync = Cache.getDateLoading();
                                    if (cachedSync != null) {
                                        globalTimestamp = cachedSync;
                                    }
                                }

                                if (!file.exists() || (Functions.isServerUrl(file_code) && file_upd > globalTimestamp)) {
                                    staleCount++;
                                }
                            }

                            // With work to do, the flags are set and the code does not return, so
                            // the same call goes on to fetch the first entry below.
                            if (staleCount != 0) {
                                service.downloading = true;
                                service.sendPlayerMessage("download_process");
                                if (!service.updated) {
                                    service.updated = true;
                                }
                            } else {
                                // Nothing is stale, so the pass ends in this call without reaching
                                // the step code.
                                service.downloading = false;

                                // Cleanup after a cancel keeps only the cached files named by
                                // pending items that have both "module" and "url". The key is the
                                // text after the last '/' of the cached path, so a cache path
                                // ending in "/abc.mp3" keeps "abc.mp3".
                                if (service.cancelled) {

                                    JSONArray songs = service.pendingItems;
                                    int call_length = songs.length();
                                    JSONObject songs_list = new JSONObject();
                                    String value;

                                    for (int i = 0; i < call_length; i++) {
                                        try {
                                            if (songs.getJSONObject(i).has("module") && songs.getJSONObject(i).has("url")) {
                                                value = songs.getJSONObject(i).getString("url");
                                                value = value.replace("\\/", "/");
                                                value = Functions.getUrlCache(value);
                                                if (value != null) {
                                                    songs_list.put(value.substring(value.lastIndexOf("/") + 1), "1");

                                                }
                                            }

                                        } catch (Exception e) {
                                            // A failing item is skipped, so its file gets no keep
                                            // marker and is deleted below.
                                            String codeError = e.getMessage();
                                        }
                                    }

                                    final File directory = new File(Cache.path);
                                    final File[] files = directory.listFiles();

                                    for (int i = 0; i < files.length; i++) {
                                        final String name = files[i].getName();
                                        String keepMarker = null;

                                        // Every regular file in the cache folder except
                                        // playlist.json and songs.json (case-insensitive) is a
                                        // candidate for deletion.
                                        if (files[i].isFile() && !name.equalsIgnoreCase("playlist.json")
                                                && !name.equalsIgnoreCase("songs.json")) {
                                            try {
                                                // getString throws when the name is absent, which
                                                // leaves keepMarker null and marks the file for
                                                // deletion.
                                                keepMarker = songs_list.getString(name);
                                            } catch (Exception ignored) {
                                            }

                                            if (keepMarker == null) {
                                                files[i].delete();
                                            }
                                        }

                                    }

                                }

                                // A previousPid equal to currentPid sends "download_empty" instead
                                // of "download_finish".
                                if (!service.previousPid.equals(service.currentPid)) {
                                    service.sendPlayerMessage("download_finish");
                                } else {
                                    service.sendPlayerMessage("download_empty");
                                }

                                service.sendResult("updating_process");
                                return;

                            }

                        } catch (Exception erro) {
                            // A failed count is swallowed, and execution continues into the step
                            // code below.
                            String error = erro.getMessage();
                        }

                    } else if (System.currentTimeMillis() > service.lastTime + 5 * 60 * 1000) {
                        service.lastTime = System.currentTimeMillis();
                        try {
                            AttractiveService.httpClient.post(HttpUtils.serviceUrl(), Configs.getServerPOST("ping"), new AttractiveResponseHandler(this, 1));
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            // When the ping cannot be sent, reportRunnable is posted so that the
                            // step is scheduled again.
                            handler.post(reportRunnable);
                            return;
                        }
                    }

                    File file;
                    long globalTimestamp;
                    boolean fileExists;
                    boolean isVersioned;
                    JSONArray songs;
                    JSONObject songs_list;
                    int call_length;
                    String code;
                    String value;
                    try {
                        // downloadIndex equals the item count once every entry has been taken, so the
                        // pass is finished here.
                        if (service.itemMap.length() == service.downloadIndex) {
                            // Collects pending items that have a "module" whose template is cached
                            // and whose "url", if present, maps to a cache path.
                            filterSongs = new JSONArray();
                            // Errors while filtering or cleaning up still finish the download
                            try {
                                songs = service.pendingItems;
                                call_length = songs.length();
                                songs_list = new JSONObject();

                                for (int i = 0; i < call_length; i++) {
                                    try {
                                        if (songs.getJSONObject(i).has("module")) {
                                            value = null;
                                            if (songs.getJSONObject(i).has("url")) {
                                                value = songs.getJSONObject(i).getString("url");
                                                value = value.replace("\\/", "/");
                                                value = Functions.getUrlCache(value);
                                                if (value != null) {
                                                    songs_list.put(value.substring(value.lastIndexOf("/") + 1), "1");

                                                }
                                            }

                                            // An item whose url has no cache path is dropped. An
                                            // item without a url is kept as long as its template
                                            // exists.
                                            if (songs.getJSONObject(i).has("url") && value == null) {
                                                continue;
                                            }

                                            if (Cache.hasTemplate(songs.getJSONObject(i).getString("module"))) {
                                                filterSongs.put(songs.getJSONObject(i));
                                            }
                                        }

                                    } catch (Exception e) {
                                        String error = e.getMessage();
                                    }
                                }

                                // When no pending item survives, the same filter is run over
                                // oldPlaylist. songs_list then names the old playlist's files for
                                // the cleanup below, and call_length becomes the old playlist's
                                // length.
                                if (!Functions.hasContent(filterSongs) && Functions.hasContent(service.oldPlaylist)) {
                                    songs = service.oldPlaylist;
                                    call_length = songs.length();
                                    songs_list = new JSONObject();

                                    for (int i = 0; i < call_length; i++) {
                                        try {
                                            if (songs.getJSONObject(i).has("module")) {
                                                value = null;
                                                if (songs.getJSONObject(i).has("url")) {
                                                    value = songs.getJSONObject(i).getString("url");
                                                    // Unescapes "\/" as for the pending items above.
                                                    value = value.replace("\\/", "/");
                                                    value = Functions.getUrlCache(value);
                                                    if (value != null) {
                                                        songs_list.put(value.substring(value.lastIndexOf("/") + 1), "1");

                                                    }
                                                }

                                                if (songs.getJSONObject(i).has("url") && value == null) {
                                                    continue;
                                                }

                                                if (Cache.hasTemplate(songs.getJSONObject(i).getString("module"))) {
                                                    filterSongs.put(songs.getJSONObject(i));
                                                }
                                            }

                                        } catch (Exception e) {
                                            String error = e.getMessage();
                                        }
                                    }

                                    if (Functions.hasContent(filterSongs) && filterSongs.length() > 0) {
                                        // Both branches write oldPlaylist to playlist.json.
                                        if (Cache.createFile("playlist.json", "", service.oldPlaylist.toString())) {
                                            int count = filterSongs.length();
                                        }
                                    } else {
                                        if (Cache.createFile("playlist.json", "", service.oldPlaylist.toString())) {
                                            int count = service.oldPlaylist.length();
                                        }
                                    }
                                }

                                // With still nothing playable, both JSON files are removed and the
                                // state is reset. The method returns early, so "Download
                                // Concluído!" and "download_finish" are not sent on this path.
                                if (!Functions.hasContent(filterSongs)) {
                                    file = new File(Cache.path + "playlist.json");
                                    if (file.exists()) {
                                        file.delete();
                                    }

                                    file = new File(Cache.path + "songs.json");
                                    if (file.exists()) {
                                        file.delete();
                                    }

                                    service.itemMap = new JSONObject();
                                    service.downloading = false;
                                    service.cancelled = false;

                                    if (service.pinging) {
                                        service.sendPlayerMessage("download_empty");
                                    } else {
                                        // When not pinging, a DelayedRetryThread in mode 2 is
                                        // started instead of telling the player the list is empty.
                                        new DelayedRetryThread(service, 2).start();
                                    }

                                    return;

                                } else {
                                    // playlist.json is rewritten only when some items were
                                    // dropped. With 5 pending and 3 kept, the 3-item list is
                                    // written, and with all 5 kept the file is left alone.
                                    if (call_length > filterSongs.length()) {
                                        if (Cache.createFile("playlist.json", "", filterSongs.toString())) {
                                            int count = filterSongs.length();
                                        }
                                    }

                                    // Same cancel cleanup as in the count branch, now keyed by the
                                    // filtered list's files.
                                    if (service.cancelled) {
                                        final File directory = new File(Cache.path);
                                        final File[] files;

                                        files = directory.listFiles();
                                        for (int i = 0; i < files.length; i++) {
                                            final String name = files[i].getName();
                                            String keepMarker = null;

                                            if (files[i].isFile() && !name.equalsIgnoreCase("playlist.json")
                                                    && !name.equalsIgnoreCase("songs.json")) {
                                                try {
                                                    keepMarker = songs_list.getString(name);
                                                } catch (Exception ignored) {
                                                }

                                                if (keepMarker == null) {
                                                    files[i].delete();
                                                }
                                            }

                                        }
                                    }
                                }
                            } catch (Exception e) {
                                String error = e.getMessage();
                                // An error anywhere in filtering or cleanup still reaches the
                                // finish steps below.
                                filterSongs = new JSONArray();
                            }

                            // Emptying itemMap ends the pass, and clearing the flags lets the next
                            // run start from scratch.
                            service.itemMap = new JSONObject();
                            service.downloading = false;
                            service.cancelled = false;
                            service.sendMessage("Download Concluído!");
                            service.sendPlayerMessage("download_finish");
                            service.sendResult("updating_process");

                            // With the map just emptied, this holds for any non-negative index, so
                            // the next call starts a fresh pass at 0.
                            if (service.itemMap.length() <= service.downloadIndex) {
                                service.downloadIndex = 0;
                            }

                            return;
                        }

                        // itemMap is empty but downloadIndex is not 0 (the equal case returned
                        // above), so the step just hands off to reportRunnable.
                        if (service.itemMap.length() <= 0) {
                            handler.post(reportRunnable);
                            return;
                        }

                        // downloadIndex advances before the request is made, so a skipped or failed
                        // entry is not retried in this pass.
                        JSONObject entry = service.itemMap.getJSONObject(String.valueOf(service.downloadIndex));
                        // Advancing the index first lets the percentage count the current entry,
                        // and it keeps an entry that throws below from being retried.
                        service.downloadIndex++;

                        code = entry.getString("url");
                        String file_url = entry.getString("file");
                        Long file_upd = Long.valueOf(entry.getString("upd"));
                        // Integer percent of entries taken: index 3 of 4 gives 75. The last entry
                        // gives 100, which is shown as "99%", so 100% is never displayed mid-pass.
                        int percent = service.downloadIndex * 100 / service.itemMap.length();
                        service.downloadPercent = (percent < 100 ? String.valueOf(percent) : "99") + "%";
                        file = new File(file_url);
                        // Every download uses the same temporary file name in the cache folder.
                        File tmp = new File(Cache.path + "attractive.download");

                        // The reference time is chosen the same way as in the count loop, so an
                        // entry counted as stale there is fetched here.
                        globalTimestamp = 0;
                        String fileSufix = "";
                        if (service.serverTime != null && !service.serverTime.isNull("server")) {
                            globalTimestamp = service.serverTime.getLong("server");
                        }
                        if (Functions.isLoadingURL(code)) {
                            Long cachedSync = Cache.getDateLoading();
                            if (cachedSync != null) {
                                globalTimestamp = cachedSync;
                            }
                        }

                        fileExists = file.exists();
                        isVersioned = Functions.isServerUrl(code);
                        // An existing file is skipped unless it is versioned and its "upd" is
                        // newer than the reference time. A skip falls through to post
                        // reportRunnable.
                        if (fileExists && (!isVersioned || file_upd <= globalTimestamp)) {
                            service.sendMessage("Download iniciado... " + service.downloadPercent + " concluído!\n");
                            // Ends the pass once downloadIndex has gone past the item count.
                            if (service.itemMap.length() < service.downloadIndex) {
                                service.downloading = false;
                                service.sendPlayerMessage("updating_process");
                                service.sendResult("updating_process");
                                return;
                            }

                        } else if (isInBaseFolder(file)) {
                            DownloadResponseHandler download = new DownloadResponseHandler(this, tmp, file, code);

                            // Codes starting with "tpl_" are requested by POST to the service URL,
                            // with the code building the request body. This call then ends without
                            // posting reportRunnable.
                            if (code.indexOf("tpl_") == 0) {
                                AttractiveService.httpClient.post(HttpUtils.serviceUrl(), Configs.getServerPOST(code), download);
                                return;
                            }

                            if (isVersioned) {
                                // A versioned entry gets its "upd" as a query string: code
                                // ".../a.mp3" with upd 1700 is fetched as ".../a.mp3?1700", so
                                // each version has a distinct URL.
                                fileSufix = "?" + file_upd;
                            }

                            // After a GET is started, the method returns without posting
                            // reportRunnable.
                            AttractiveService.httpClient.get(code + fileSufix, download);
                            return;
                        }

                        handler.post(reportRunnable);

                    } catch (Exception ignored) {
                        // The failed entry was already counted, so the pass goes on with the next.
                        handler.post(reportRunnable);
                    }

                }

        }
    }
}
