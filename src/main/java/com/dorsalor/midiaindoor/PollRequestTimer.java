/*
 * Waits one second and then posts the "pack" request again, with the playlist callback of the
 * service held by the EmptyPlaylistTimer that created this timer. The tick does nothing, since the
 * interval equals the whole duration.
 */
package com.dorsalor.midiaindoor;

import com.dorsalor.client.Configs;

import android.os.CountDownTimer;

import unnamed.HttpUtils;

/**
 * Aguarda 1 segundo e refaz a requisição da playlist ao servidor
 */
public final class PollRequestTimer extends CountDownTimer {
    public final EmptyPlaylistTimer owner;

    public PollRequestTimer(EmptyPlaylistTimer owner) {
        super(1000, 1000);
        this.owner = owner;
    }

    @Override
    public final void onFinish() {
        AttractiveService.httpClient.post(HttpUtils.serviceUrl(), Configs.getServerPOST("pack"), owner.service.playlistCallback);
    }

    @Override
    public final void onTick(long millisUntilFinished) {
    }
}
