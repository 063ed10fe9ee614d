package com.dorsalor.midiaindoor;

import android.os.CountDownTimer;

/**
 * Se a playlist está vazia ele aguarda 5 minutos
 * para tentar novamente se conectar ao servidor
 */
public final class EmptyPlaylistTimer extends CountDownTimer {
    public final AttractiveService service;

    /**
     * Five minutes (300000 ms) with one tick per second. The shown seconds are truncated, e.g.
     * 299500 ms left shows 299.
     */
    public EmptyPlaylistTimer(AttractiveService service) {
        super(300000, 1000);
        this.service = service;
    }


    @Override
    public final void onFinish() {
        service.sendMessage("Conectando-se ao servidor...");
        // The request goes out through PollRequestTimer one second later.
        new PollRequestTimer(this).start();
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        service.sendMessage(new StringBuilder("Playlist Vazia!\nTentaremos novamente em ").append(millisUntilFinished / 1000).append(" segundos").toString());
    }
}
