package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorsalor.client.AttractiveService;
import com.dorsalor.client.Cache;
import com.dorsalor.client.ConfigActivity;
import com.dorsalor.client.MainActivity;
import com.dorsalor.client.PlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives the service's broadcasts for one screen. For MainActivity ("ATTRACTIVE_RECEIVER") it
 * shows "msg" or follows "result" to the login or player screen; for PlayerActivity
 * ("ATTRACTIVE_PLAYER_RECEIVER") it takes commands, report entries and download status.
 */
public final class PlaybackReceiver extends BroadcastReceiver {
    private final MainActivity main;
    private final PlayerActivity player;

    public PlaybackReceiver(MainActivity activity) {
        this.main = activity;
        this.player = null;
    }

    public PlaybackReceiver(PlayerActivity activity) {
        this.main = null;
        this.player = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (main != null) {
            onMainReceive(intent);
        } else {
            onPlayerReceive(intent);
        }
    }

    private void onMainReceive(Intent intent) {
        try {
            String msg = intent.hasExtra("msg") ? intent.getStringExtra("msg") : "";
            if (msg != null && !msg.isEmpty()) {
                main.setStatusText(msg);
                return;
            }
            String cmd = intent.hasExtra("result") ? intent.getStringExtra("result") : "";
            if ("login".equals(cmd)) {
                main.finish();
                main.overridePendingTransition(0, 0);
                main.startActivity(new Intent(main.getBaseContext(), ConfigActivity.class));
            } else if ("play".equals(cmd) || "updating_process".equals(cmd)) {
                main.startActivity(new Intent(main.getBaseContext(), PlayerActivity.class));
                main.overridePendingTransition(0, 0);
                main.finish();
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    private void onPlayerReceive(Intent intent) {
        String result = intent.hasExtra("result") ? intent.getStringExtra("result") : "";
        if (result == null) {
            result = "";
        }
        if (result.equals("close")) {
            player.exitToMain(null);
            try {
                Intent start = new Intent("ATTRACTIVE_SERVICE", null, player, AttractiveService.class);
                start.putExtra("cmd", "start");
                player.startService(start);
            } catch (Exception e) {
                e.getMessage();
            }
        } else if (result.equals("login")) {
            PlayerActivity.savedCommand = "login";
        } else if (result.equals("reporty")) {
            try {
                String json = intent.hasExtra("reporty") ? intent.getStringExtra("reporty") : "";
                player.buffer.addAll(new JSONArray(json));
            } catch (Exception ignored) {
            }
        } else if (result.equals("restart") || result.equals("clean_modules") || result.equals("clean_playlist") || result.equals("clean_all") || result.equals("reset") || result.equals("stop")) {
            if (result.equals("clean_modules") || result.equals("clean_playlist") || result.equals("clean_all")) {
                player.sendCommand(result, true);
            }
            // The player leaves at its next tick.
            PlayerActivity.savedCommand = "fim";
        } else if (intent.hasExtra("download_status")) {
            String status = intent.getStringExtra("download_status");
            player.mode = status == null ? "" : status;
            if (player.mode.equals("finish") || player.mode.equals("empty")) {
                if (player.mode.equals("finish")) {
                    player.stopped = true;
                }
                try {
                    String info = Cache.readFile("modules", "info.json");
                    if (info != null && !info.isEmpty()) {
                        JSONObject pid = new JSONObject(info);
                        if (player.mode.equals("finish")) {
                            player.lastPid = pid.has("pid_cli") ? pid.getString("pid_cli") : "";
                        }
                        String songsPid = pid.has("pid_songs") ? pid.getString("pid_songs") : "";
                        // New background songs are loaded only while music is playing.
                        if (!songsPid.isEmpty() && !player.pidSongs.equals(songsPid) && PlayerActivity.music.songFiles != null) {
                            PlayerActivity.music.create();
                            player.pidSongs = songsPid;
                        }
                    }
                } catch (Exception ignored) {
                }
            } else if (player.mode.equals("error")) {
                player.ready = true;
            }
        }
    }
}
