/*
 * Five-minute countdown for the login screen, ticking every 5000 ms; when it runs out it calls
 * goToMain unless LoginResponseHandler cancelled it after playlists were shown.
 */
package com.dorsalor.midiaindoor;

import android.os.CountDownTimer;

import logging.Logger;

public final class SessionTimer extends CountDownTimer {
    public final ConfigActivity configActivity;
    @Override
    public final void onTick(long millisUntilFinished){
        // Logs only after a minute has passed: at 235000 ms left, elapsed is 65 s and "Time: 235"
        // is written.
        long elapsedSeconds = (300000L - millisUntilFinished) / 1000L;
        if (elapsedSeconds >= 60L) Logger.log(new StringBuilder("Time: ").append(millisUntilFinished / 1000L).toString());
    }
    public SessionTimer(ConfigActivity config) {
        super(300000L, 5000L);
        configActivity = config;
    }
    @Override
    public final void onFinish() {
        configActivity.goToMain();
    }
}
