/*
 * Handles the Ok tap on the playlist list: disables Ok and the spinner, shows "Aguarde..." in
 * grey, and posts a SaveConfigRunnable to the activity's uiHandler, which re-enables them if
 * saving fails.
 */
package com.dorsalor.midiaindoor;

import android.graphics.Color;
import android.view.View;

import org.json.JSONObject;

public final class SaveClickListener implements View.OnClickListener {
    public final LoginResponseHandler loginResponseHandler;
    public final JSONObject playlistMap;
    public final String cid;

    public SaveClickListener(LoginResponseHandler loginHandler, JSONObject playlistMap, String cid) {
        this.loginResponseHandler = loginHandler;
        this.playlistMap = playlistMap;
        this.cid = cid;
    }
    @Override
    public final void onClick(View view) {
        this.loginResponseHandler.configActivity.okButton.setClickable(false);
        this.loginResponseHandler.configActivity.playlistSpinner.setClickable(false);
        this.loginResponseHandler.configActivity.okButton.setTextColor(Color.parseColor("#999999"));
        this.loginResponseHandler.configActivity.okButton.setText("Aguarde...");
        // Posting defers the save to a later message on the same looper instead of running it
        // inside the click.
        this.loginResponseHandler.configActivity.uiHandler.post(new SaveConfigRunnable(this));
    }
}
