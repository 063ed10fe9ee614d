/*
 * Saves the chosen playlist. It takes the spinner's selected name and looks up its
 * "playlist_id:security_key" entry in the map built by LoginResponseHandler. It then passes
 * serviceVersion, cid, both parts and device info to a DB save call. A true result opens
 * MainActivity; false or a JSON lookup error shows a dialog and restores the controls that
 * SaveClickListener disabled.
 */
package com.dorsalor.midiaindoor;

import android.app.AlertDialog;
import android.graphics.Color;

import logging.Logger;

import org.json.JSONException;

import com.dorsalor.client.DB;

import unnamed.DeviceUtils;

public final class SaveConfigRunnable implements Runnable {
    public final SaveClickListener saveClickListener;

    public SaveConfigRunnable(SaveClickListener listener) {
        this.saveClickListener = listener;
    }
    @Override
    public final void run() {
        try {
            // With no selection getSelectedItem gives null, which String.valueOf turns into
            // "null"; that name is not in the map, so getString throws and the catch below runs.
            String playlistName = String.valueOf(this.saveClickListener.loginResponseHandler.configActivity.playlistSpinner.getSelectedItem());
            DB saver = new DB(this.saveClickListener.loginResponseHandler.configActivity.activityRef);
            // Limit 2 splits only at the first colon, so "42:ab:cd" gives id "42" and key "ab:cd".
            String[] keyParts = this.saveClickListener.playlistMap.getString(playlistName).split(":", 2);
            if (saver.save(this.saveClickListener.loginResponseHandler.configActivity.serviceVersion, this.saveClickListener.cid, keyParts[0], keyParts[1],
                           DeviceUtils.getDeviceInfo(this.saveClickListener.loginResponseHandler.configActivity.activityRef))) {
                Logger.log("Configurações salvas com sucesso!");
                this.saveClickListener.loginResponseHandler.configActivity.goToMain();
            } else {
                Logger.log("Não foi possível salvar as configurações!");
                (new AlertDialog.Builder(this.saveClickListener.loginResponseHandler.configActivity.activityRef)).setMessage("Não foi possível salvar as configurações!").setNegativeButton("Ok", null).show();
                // Controls come back in the same state whether save returned false or the lookup
                // threw.
                this.saveClickListener.loginResponseHandler.configActivity.okButton.setClickable(true);
                this.saveClickListener.loginResponseHandler.configActivity.playlistSpinner.setClickable(true);
                this.saveClickListener.loginResponseHandler.configActivity.okButton.setTextColor(Color.parseColor("#000000"));
                this.saveClickListener.loginResponseHandler.configActivity.okButton.setText("Salvar");
            }
        } catch (JSONException e) {
            (new AlertDialog.Builder(this.saveClickListener.loginResponseHandler.configActivity.activityRef)).setMessage("Erro inesperado! Por favor, tente novamente!").setNegativeButton("Ok", null).show();
            this.saveClickListener.loginResponseHandler.configActivity.okButton.setClickable(true);
            this.saveClickListener.loginResponseHandler.configActivity.playlistSpinner.setClickable(true);
            this.saveClickListener.loginResponseHandler.configActivity.okButton.setTextColor(Color.parseColor("#000000"));
            this.saveClickListener.loginResponseHandler.configActivity.okButton.setText("Salvar");
            Logger.log("Erro SALVAR onClick: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
