package unnamed;

import android.app.Activity;

import com.dorsalor.client.ConfigActivity;
import com.dorsalor.client.MainActivity;
import com.dorsalor.client.PlayerActivity;

/**
 * Clean-up posted from a screen's onDestroy: kind 2 stops the login screen's timer and requests,
 * kind 10 unregisters the start screen's receiver, kind 11 hands a pending clean_* command of the
 * player on to the service.
 */
public final class ProgressTicker implements Runnable {
    private final Activity activity;
    private final int kind;

    public ProgressTicker(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2: {
                ConfigActivity config = (ConfigActivity) activity;
                config.taskThread.cancel();
                config.httpClient.cancelAllRequests(true);
                return;
            }
            case 10: {
                MainActivity main = (MainActivity) activity;
                try {
                    if (main.receiver != null) {
                        main.unregisterReceiver(main.receiver);
                        main.receiver = null;
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
                return;
            }
            case 11: {
                String command = PlayerActivity.savedCommand;
                if (command != null && (command.equals("clean_modules") || command.equals("clean_playlist") || command.equals("clean_all"))) {
                    ((PlayerActivity) activity).sendCommand(command, true);
                }
                return;
            }
            default:
                throw new IllegalArgumentException("kind " + kind);
        }
    }
}
