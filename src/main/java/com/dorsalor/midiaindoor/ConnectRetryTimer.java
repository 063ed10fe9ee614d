package com.dorsalor.midiaindoor;

import com.dorsalor.client.Configs;

import android.os.CountDownTimer;

import unnamed.HttpUtils;

/**
 * Contagem regressiva antes de tentar se conectar novamente ao servidor
 */
public final class ConnectRetryTimer extends CountDownTimer {

    public final PackDownloadHandler owner;
    public int secondsRemaining = 10;

    /**
     * Runs about 12 s with a tick each second. Each tick shows the countdown, or the attempt
     * number once secondsRemaining reaches 0.
     */
    public ConnectRetryTimer(PackDownloadHandler owner) {
        super(12000, 1000);
        this.owner = owner;
    }

    @Override
    public final void onFinish() {
        AttractiveService.httpClient.post(HttpUtils.serviceUrl(), Configs.getServerPOST("pack"), owner.service.playlistCallback);
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        owner.service.sendMessage((secondsRemaining == 0 ? new StringBuilder("Conectando-se ao servidor[").append((owner.service.retries + 1)).append("]...") : new StringBuilder("Falha na conexão... Tentando novamente em ").append(secondsRemaining).append(" segundos")).toString());
        secondsRemaining--;
    }
}
