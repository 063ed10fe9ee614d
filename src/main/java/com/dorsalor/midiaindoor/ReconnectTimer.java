/*
 * Waits one minute and then posts the "pack" request again through the service's playlistCallback.
 * The tick interval equals the duration, so onTick is never needed, and the retry count was
 * already reset by the failure handler.
 */
package com.dorsalor.midiaindoor;

import com.dorsalor.client.Configs;

import android.os.CountDownTimer;

import unnamed.HttpUtils;

/**
 * Aguarda 1 minuto para tentar se conectar ao servidor.
 */
public final class ReconnectTimer extends CountDownTimer {
    public final PackDownloadHandler owner;

    public ReconnectTimer(PackDownloadHandler owner) {
        super(60000, 60000);
        this.owner = owner;
    }

    @Override
    public final void onFinish() {
        owner.service.sendMessage("Conectando-se ao servidor...");
        AttractiveService.httpClient.post(HttpUtils.serviceUrl(), Configs.getServerPOST("pack"), owner.service.playlistCallback);
    }

    @Override
    public final void onTick(long millisUntilFinished) {
    }
}
