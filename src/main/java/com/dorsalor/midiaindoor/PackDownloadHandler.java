/*
 * Handles the server's reply to the "pack" request, which drives what the service does next. On
 * success it parses the body into JSON and stores the playlist on the service. It may save the
 * server time and may run a server command that clears the cache or ends the flow. It then writes
 * the playlist and songs files, fills the service's download queue and posts startRunnable to
 * begin downloading. When there is nothing to download it falls back to the cached playlist, or
 * waits and polls again. On failure it picks between a short retry countdown, playing from cache
 * and a one-minute reconnect, using service.retries.
 */
package com.dorsalor.midiaindoor;

import logging.ErrorLogger;

import android.os.CountDownTimer;
import com.dorsalor.client.Functions;

import logging.Logger;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

import com.dorsalor.client.DB;
import com.dorsalor.client.Cache;

/**
 * Recebe a playlist e dados do servidor, e inicia o download das músicas
 */
public final class PackDownloadHandler extends AsyncHttpResponseHandler {

    /**
     * Shared with the timers this handler creates; they reach the service's HTTP callback and
     * messages through it.
     */
    public final AttractiveService service;

    public PackDownloadHandler(AttractiveService service) {
        this.service = service;
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        Logger.info("down_pack.onSuccess()");

        // While the player is closing, the reply is dropped with no retry or fallback, so the
        // request chain stops here.
        if (AttractiveService.waitingPlayerClose) {
            Logger.info("Forçando parada de processo...");
            return;
        }
        service.waitingReport = true;
        // A good reply restarts the failure count, so a later onFailure again gets two short
        // retries before falling back.
        if (service.retries > 0) service.retries = 0;
        String response = null;
        try {
            response = new String(responseBody, "UTF-8");
        } catch (Exception ignored) {
        }
        JSONObject info;

        try {
            // A null response (failed decoding) throws here. A body without "{" makes indexOf
            // return -1, and substring(-1) throws. Both are caught below and give an empty info
            // object, so neither aborts the handler.
            if (response.isEmpty() || response.equals("")) {
                info = new JSONObject();
            } else {
                // Anything in front of the first "{" is cut off, so only the JSON object is
                // parsed.
                response = response.substring(response.indexOf("{"));
                info = new JSONObject(response);
            }
        } catch (Exception e) {
            info = new JSONObject();
        }

        // Anything thrown inside and not caught earlier is logged as ERROR PACK 2, and control
        // then reaches the cached-playlist fallback at the end.
        try {
            try {
                if (info.has("Playlist")) {
                    service.playlist = info.getJSONArray("Playlist");
                } else {
                    service.playlist = new JSONArray();
                }
                Logger.info("Download do Pack Concluído:");
            } catch (Exception e) {
                service.playlist = new JSONArray();
            }

            // Salva Hora do server
            if (info.has("time") && !info.isNull("time") && !info.getString("time").isEmpty()) {
                try {
                    DB timeStore = new DB(service.getApplicationContext());
                    // serverTime gets the value stored before this reply, and only then is the new
                    // server time saved.
                    service.serverTime = timeStore.read();
                    timeStore.saveTime(info.getLong("time"));
                    Logger.info("---- Hora Sincronizada");
                } catch (Exception e) {
                    Logger.info("ERROR Deu Erro No DB Hora Certa: " + e.getMessage());
                }
            }

            // Executa comando enviado pelo servidor
            if (info.has("cmd") && !info.isNull("cmd")) {
                String cmd = info.getString("cmd");
                Logger.info("down_pack CMD: " + cmd);

                // Every clean command also sets forceUpdate, and then goes on to the normal
                // download flow.
                if (cmd.equals("clean_modules") || cmd.equals("clean_playlist") || cmd.equals("clean_all")) {
                    service.forceUpdate = true;
                }

                if (cmd.equals("clean_modules")) {
                    Cache.clear("modules");
                } else if (cmd.equals("clean_playlist")) {
                    Cache.clear("playlist");
                } else if (cmd.equals("clean_all")) {
                    Cache.clear("all");
                } else if (cmd.equals("reset")) {
                    // reset, login and stop return at once, with no download, no fallback and no
                    // timer, so the next step depends on the result or message sent.
                    Cache.unistall();
                    Cache.clear("reset");
                    service.sendResult("login");
                    return;
                } else if (cmd.equals("login")) {
                    service.sendResult("login");
                    return;
                } else if (cmd.equals("stop")) {
                    service.sendMessage("Congelado!");
                    return;
                }
            }

            // Copia Antiga Playlist para usar em caso de conexao perdida
            try {
                // The cached playlist is read before playlist.json is rewritten below, so
                // oldPlaylist holds the previous playlist and not the one just received.
                String playlist = Cache.readFilePlaylist();
                if (playlist == null || playlist.isEmpty() || playlist.equals("")) {
                    Logger.info("Não há nenhuma playlist em cache");
                    service.oldPlaylist = new JSONArray();
                } else {
                    service.oldPlaylist = new JSONArray(playlist);
                }
            } catch (Exception e) {
                Logger.info("Não há nenhuma playlist em cache");
                service.oldPlaylist = new JSONArray();
            }

            try {
                // Verifica se o pack esta vazio
                if (Functions.hasContent(service.playlist)) {

                    // Verifica se a playlist eh valida para salvar
                    service.updated = false;
                    // The pid fields change only when the playlist file is written, and
                    // previousPid keeps the pid that was current before.
                    if (Cache.createFile("playlist.json", "", service.playlist.toString())) {

                        service.previousPid = service.currentPid;
                        service.currentPid = info.has("pid") ? info.getString("pid") : "";
                        // Salva Info da Playlist
                        JSONObject infoJson = new JSONObject();
                        try {
                            infoJson.put("pid", info.has("pid") ? info.getString("pid") : "");
                            infoJson.put("pid_cli", info.has("pid_cli") ? info.getString("pid_cli") : "");
                            infoJson.put("pid_songs", info.has("pid_songs") ? info.getString("pid_songs") : "");
                            infoJson.put("count", info.has("count") ? info.getString("count") : "");
                            Cache.createFile("info.json", "modules", infoJson.toString());
                        } catch (Exception ignored) {
                        }

                        Logger.info("---- Arquivo de playlist criado");
                    }

                    // Prepara Salvar Playlist de musicas
                    if ((info.isNull("Songs")) || !Cache.createFile("songs.json", "", info.getJSONArray("Songs").toString())) {
                        File file = new File(Cache.path + "songs.json");
                        if (file.exists()) {
                            if (file.delete()) {
                                Logger.info("Arquivo do MediaPlayer excluído!");
                                Cache.clearSongs();
                            }
                        }
                    } else {
                        Logger.info("---- Arquivo do MediaPlayer criado");
                    }

                    // Inicia as Variaveis do Download de Modulos e Arquivos
                    service.downloadQueue = new JSONObject();
                    service.downloadIndex = 0;

                    // A missing or null "Download" or "modules" gives an empty object or array, so
                    // the loops below just do nothing.
                    JSONObject downloads = !info.isNull("Download") ? info.getJSONObject("Download") : new JSONObject();
                    JSONArray modules = !downloads.isNull("modules") ? downloads.getJSONArray("modules") : new JSONArray();

                    String file;
                    int size, i;

                    // Adiciona fila de download para cada modulo
                    if (modules != null && modules.length() > 0) {
                        size = modules.length();

                        for (i = 0; i < size; i++) {
                            file = modules.isNull(i) ? "" : modules.getString(i);
                            if (!file.isEmpty()) {
                                service.addDownload(file, Cache.path + "modules/");
                            }
                        }
                    }

                    // Adiciona fila de download para cada arquivo
                    if (downloads.length() > 0) {
                        i = 0;
                        // Numeric keys "0", "1", ... sit beside the "modules" key, when there is
                        // one, and one is subtracted for it. Example: {"modules":[..],"0":"a","1":"b"}
                        // has length 3, so keys 0 and 1 are read.
                        size = downloads.length() - (downloads.has("modules") ? 1 : 0);
                        while (i < size) {
                            // A numeric key that is missing or null reads as "" and is skipped,
                            // without stopping the loop.
                            file = downloads.isNull(String.valueOf(i)) ? "" : downloads.getString(String.valueOf(i));
                            if (!file.isEmpty()) {
                                // Songs go to the songs folder (as in ReportyRunnable), the rest to the base folder.
                                service.addDownload(file, Cache.isMP3(file) ? Cache.path_songs : Cache.path);
                            }
                            i++;
                        }
                    }

                    service.sendMessage("Iniciando Download da Playlist... ");
                    // inicia o download do gerenciador de download
                    service.handler.post(service.startRunnable);
                    return;
                }
            } catch (Exception e) {
                // Any failure in the save or queue steps lands here, and control then reaches the
                // fallback below.
                Logger.info("ERROR PACK 1 (URL):" + e.getMessage());
            }

        } catch (Exception e) {
            ErrorLogger.log(e, new StringBuilder("ERROR PACK 2"));
        }
        // Reached when the playlist is empty or an error occurred. With a cached playlist the
        // player gets "updating_process". Without one, EmptyPlaylistTimer waits five minutes and
        // then PollRequestTimer requests the pack again.
        if (Functions.hasContent(service.oldPlaylist)) {
            service.downloading = false;
            service.sendPlayerEvent("updating_process");
            service.sendResult("updating_process");
        } else {
            new EmptyPlaylistTimer(service).start();
        }
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
        Logger.info("ERROR down_pack.onFailure()");
        if (AttractiveService.waitingPlayerClose) {
            Logger.info("Forçando parada de processo...");
            return;
        }
        String playlist;
        try {
            // The cache is read again so the choice below is made on the playlist currently
            // stored.
            playlist = Cache.readFilePlaylist();
            if (playlist == null || playlist.isEmpty() || playlist.equals("")) {
                service.oldPlaylist = new JSONArray();
            } else {
                service.oldPlaylist = new JSONArray(playlist);
            }
        } catch (Exception e) {
            service.oldPlaylist = new JSONArray();
        }
        service.playlist = new JSONArray();
        CountDownTimer timer;

        // Example: retries 0 and 1 each start a ConnectRetryTimer, a 12 s countdown and then a new
        // request. At 2 the service plays from cache if there is one; otherwise it waits one
        // minute and resets retries to 0, so the cycle starts again.
        if (service.retries < 2) {
            timer = new ConnectRetryTimer(this);
            service.retries++;
        } else if (Functions.hasContent(service.oldPlaylist)) {
            service.sendMessage("Não foi possível se Conectar ao Servidor. Iniciando Cache...");
            service.sendResult("play");
            return;
        } else {
            service.sendMessage("No momento não foi possível se conectar ao servidor! Verifique sua conexão com a internet!\nEm alguns instantes tentaremos novamente!");
            timer = new ReconnectTimer(this);
            service.retries = 0;
        }
        timer.start();
    }

}
