package com.dorsalor.midiaindoor;

import common.RequestFactory;

import android.os.CountDownTimer;
import android.support.v4.media.a_2;

/**
 * Contagem regressiva antes de tentar se conectar novamente ao servidor
 */
public final class ConnectRetryTimer extends CountDownTimer {

    public final PackDownloadHandler owner;
    public int retriesRemaining = 10;

    /**
     * Runs about 12 s with a tick each second. Each tick shows the countdown, or the attempt
     * number once retriesRemaining reaches 0.
     */
    public ConnectRetryTimer(PackDownloadHandler owner) {
        super(12000, 1000);
        this.owner = owner;
    }

    @Override
    public final void onFinish() {
        AttractiveService.httpClient.post("https://player-api.example/service/", RequestFactory.buildParams(), owner.service.playlistCallback);
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        owner.service.sendMessage((retriesRemaining == 0 ? a_2.b("Conectando-se ao servidor[").append((owner.service.retries + 1)).append("]...") : a_2.b("Falha na conexão... Tentando novamente em ").append(retriesRemaining).append(" segundos")).toString());
        retriesRemaining--;
    }
}
