package unnamed;

import android.view.View;

import com.dorsalor.client.ConfigActivity;

import org.json.JSONObject;

/**
 * The login screen's "Ok" button once playlists are listed: locks the button and the list, shows
 * "Aguarde..." and queues the save (MultiTaskRunnable kind 2) on the screen's handler.
 */
public final class ConfigSaveTask implements View.OnClickListener {
    public final AttractiveResponseHandler responseHandler;
    /** Playlist name to "playlist_id:security_key". */
    public final JSONObject playlistMap;
    /** The client id (cid) of the login. */
    public final String clientId;

    public ConfigSaveTask(AttractiveResponseHandler responseHandler, JSONObject playlistMap, String clientId) {
        this.responseHandler = responseHandler;
        this.playlistMap = playlistMap;
        this.clientId = clientId;
    }

    @Override
    public final void onClick(View view) {
        ConfigActivity activity = (ConfigActivity) responseHandler.target;
        ButtonClickListener.lock(activity.okButton);
        activity.serverSpinner.setClickable(false);
        // Runs after this click handler has returned.
        activity.handler.post(new MultiTaskRunnable(this, 2));
    }
}
