/*
 * Handles the login request's response for ConfigActivity. When the body's JSON has logged equal
 * to "1", it stores the parsed object and service version on the activity and collects the
 * numbered entries as playlists. It then hides the login frame, shows the list frame and cancels
 * the session timer. Last, it hands a name to "playlist_id:security_key" map plus cid to a
 * SaveClickListener on the Ok button. Every other outcome (empty body, not logged, no playlists,
 * parse error, connection failure) leaves the login frame up and restores the Entrar button's
 * label, black text and clickability for another try.
 */
package com.dorsalor.midiaindoor;

import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.ArrayAdapter;

import logging.Logger;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class LoginResponseHandler extends AsyncHttpResponseHandler {
    public final ConfigActivity configActivity;

    public LoginResponseHandler(ConfigActivity configActivity) {
        super();
        this.configActivity = configActivity;
    }
    @Override
    public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        try {
            String response = new String(responseBody, "UTF-8");
            if (response.length() > 0) {
                // Drops anything before the first brace, so "ok{\"logged\":\"1\"}" parses as the
                // object; a body with no brace gives indexOf -1, substring throws, and the catch
                // below shows the unexpected-response dialog.
                response = response.substring(response.indexOf("{"));
                this.configActivity.loginData = new JSONObject(response);
                boolean logged = false;
                // A missing or unreadable "logged" value counts as a failed login rather than a
                // parse error, and serviceVersion then keeps its earlier value.
                try {
                    logged = configActivity.loginData.getString("logged").equals("1");
                    configActivity.serviceVersion = configActivity.loginData.has("service_version") ? configActivity.loginData.getString("service_version") : "0";
                } catch (Exception e) {
                }
                if (!logged) {
                    this.configActivity.passwordInput.setText("");
                    this.configActivity.startShakeAnimation();
                    // Entrar was locked by its click; it is given back for the next try.
                    configActivity.loginButton.setText("Entrar");
                    configActivity.loginButton.setTextColor(Color.parseColor("#000000"));
                    configActivity.loginButton.setClickable(true);
                    return;
                }
                Logger.log("Passaport Ok! Conexão bem sucedida!");
                String cid = this.configActivity.loginData.getString("cid");
                Iterator<String> keys = this.configActivity.loginData.keys();
                int playlistCount = 0;
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Only all-digit keys count as playlists: with keys "0", "1", "cid" and
                    // "logged" the count is 2.
                    if (Pattern.matches("^[\\d]+$", key)) ++playlistCount;
                }
                String[] playlistNames = new String[playlistCount];
                JSONObject playlistMap = new JSONObject();
                // Entries are fetched by index 0 to count-1, so the numbers must run from zero
                // without gaps; keys "1" and "2" give count 2, the lookup of "0" throws and the
                // catch shows the error dialog.
                for (int i = 0; i < playlistCount; ++i) {
                    JSONObject playlistData = configActivity.loginData.getJSONObject(String.valueOf(i));
                    // Filling playlistNames in the same step keeps the spinner order equal to the
                    // index order; a name seen twice keeps only its later value in the map.
                    playlistMap.put(playlistNames[i] = playlistData.getString("name"), playlistData.getString("playlist_id") + ":" + playlistData.getString("security_key"));
                }
                if (playlistCount != 0) {
                    this.configActivity.hide(this.configActivity.loginFrame);
                    this.configActivity.show(this.configActivity.listFrame);
                    this.configActivity.sessionTimer.cancel();
                    ArrayAdapter<String> spinnerAdapter = new ArrayAdapter(configActivity.activityRef, android.R.layout.simple_list_item_1, playlistNames);
                    configActivity.playlistSpinner.setAdapter(spinnerAdapter);
                    // The listener gets this handler, through which it reaches the activity, along
                    // with the map and cid.
                    configActivity.okButton.setOnClickListener(new SaveClickListener(this, playlistMap, cid));
                    return;
                } else {
                    // Login worked but nothing is listed, so the login frame stays and the button
                    // is made clickable again after the branch.
                    Logger.log("Nenhuma playlist disponível!");
                    (new AlertDialog.Builder(configActivity.activityRef)).setMessage("Nenhuma playlist foi criada para o ponto.\nCrie no painel de gerenciamento e tente novamente!").setNegativeButton("Ok", null).show();
                    configActivity.loginButton.setText("Entrar");
                    configActivity.loginButton.setTextColor(Color.parseColor("#000000"));
                }
            } else {
                // An empty body is handled as a rejected login.
                Logger.log("Passaport inválido!");
                configActivity.passwordInput.setText("");
                configActivity.startShakeAnimation();
                configActivity.loginButton.setText("Entrar");
                configActivity.loginButton.setTextColor(Color.parseColor("#000000"));
            }
            // Reached only by the no-playlist and empty-body paths; the other outcomes return or
            // jump to the catch first.
            configActivity.loginButton.setClickable(true);
        } catch (Exception e) {
            (new AlertDialog.Builder(configActivity.activityRef)).setMessage("Resposta inesperada! Por favor, tente novamente!").setNegativeButton("Ok", null).show();
            configActivity.loginButton.setText("Entrar");
            configActivity.loginButton.setTextColor(Color.parseColor("#000000"));
            configActivity.loginButton.setClickable(true);
            Logger.log("Erro: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        (new AlertDialog.Builder(configActivity.activityRef)).setMessage("Não foi possível se conectar ao servidor! Por favor, tente novamente!").setNegativeButton("Ok", null).show();
        configActivity.loginButton.setText("Entrar");
        configActivity.loginButton.setTextColor(Color.parseColor("#000000"));
        configActivity.loginButton.setClickable(true);
        Logger.log("Passaport Error! Não foi possível se conectar ao servidor!");
        // With null headers the count is logged as "null".
        Logger.log("throwable: " + error.getMessage() + " | statusCode: " + statusCode + " | headers: " + (headers != null ? (Object) headers.length : headers));
    }
}
