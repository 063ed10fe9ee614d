/*
 * Handles the reply to the player status report. Success and failure both post startRunnable on
 * the handler reached through the DownloadTask's owner, so processing goes on whatever the server
 * answers.
 */
package com.dorsalor.midiaindoor;

import logging.Logger;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

/**
 * Resposta do envio do status do player; em ambos os casos retoma o processamento
 */
public final class PlayerStatusHandler extends AsyncHttpResponseHandler {
    public final DownloadTask owner;

    public PlayerStatusHandler(DownloadTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        Logger.info(AttractiveService.currentTime() + " Confirmando Status do Player");
        // Posting to the handler rather than calling directly runs startRunnable on that handler's
        // thread, and lets this callback return first.
        owner.owner.handler.post(owner.owner.startRunnable);
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        Logger.info(AttractiveService.currentTime() + " Status do Player não Confirmado");
        owner.owner.handler.post(owner.owner.startRunnable);
    }

}
