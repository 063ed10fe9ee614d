package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;

import com.dorsalor.client.ConfigActivity;
import com.dorsalor.client.MainActivity;
import com.dorsalor.client.PlayerActivity;

/**
 * Clean-up posted from a screen's onDestroy: kind 2 stops the login screen's timer and requests,
 * kind 10 unregisters the start screen's receiver, kind 11 hands a pending clean_* command of the
 * player on to the service. Kinds 6 and 7 do what 2 and 10 do for the midiaindoor login and start
 * screens.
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
            case 6: {
                com.dorsalor.midiaindoor.ConfigActivity config = (com.dorsalor.midiaindoor.ConfigActivity) activity;
                config.sessionTimer.cancel();
                config.httpClient.cancelAllRequests(true);
                return;
            }
            case 10: {
                MainActivity main = (MainActivity) activity;
                if (unregister(main.receiver)) {
                    main.receiver = null;
                }
                return;
            }
            case 7: {
                com.dorsalor.midiaindoor.MainActivity main = (com.dorsalor.midiaindoor.MainActivity) activity;
                if (unregister(main.statusReceiver)) {
                    main.statusReceiver = null;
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

    /** Unregisters the screen's receiver, if any; true when it is gone. */
    private boolean unregister(BroadcastReceiver receiver) {
        try {
            if (receiver != null) {
                activity.unregisterReceiver(receiver);
                return true;
            }
        } catch (Exception e) {
            e.getMessage();
        }
        return false;
    }
}
