package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dorsalor.client.Log;
import com.dorsalor.client.PlayerActivity;

/**
 * The player screen's binding to AttractiveService, which keeps the service alive while the
 * player runs; it logs the connection while the player is alive.
 */
public final class Sequencer implements ServiceConnection {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        if (PlayerActivity.running) {
            Log.out("Player conectado ao serviço");
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        if (PlayerActivity.running) {
            Log.out("Player desconectado do serviço");
        }
    }
}
