package unnamed;

import android.os.CountDownTimer;

import com.dorsalor.client.AttractiveService;
import com.dorsalor.client.Configs;
import com.dorsalor.client.PlayerActivity;

/**
 * Countdown that belongs to one target: for a PlayerActivity it pings the service every 5 minutes,
 * for a response handler it reconnects after 1 minute, and for the service (kind 2) it waits 5
 * minutes on an empty playlist before asking for the pack again.
 */
public final class ActivityRef extends CountDownTimer {
    private static final int PING = -1;
    private static final int RECONNECT = -2;

    /** The target: a PlayerActivity, an AttractiveResponseHandler or an AttractiveService. */
    public final Object target;
    private final int kind;
    private boolean firstTickSkipped = false;

    public ActivityRef(PlayerActivity activity) {
        super(300000 * 60, 300000);
        this.target = activity;
        this.kind = PING;
    }

    public ActivityRef(AttractiveResponseHandler handler) {
        super(60000, 60000);
        this.target = handler;
        this.kind = RECONNECT;
    }

    public ActivityRef(AttractiveService service, int kind) {
        super(300000, 1000);
        this.target = service;
        this.kind = kind;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        switch (kind) {
            case PING:
                try {
                    // The tick that start() fires at once is skipped, so the first ping goes out
                    // after 5 minutes.
                    if (!firstTickSkipped) {
                        firstTickSkipped = true;
                        return;
                    }
                    new Thread(new MultiTaskRunnable(this, 9), "Ping").start();
                } catch (Exception e) {
                    e.getMessage();
                }
                return;
            case RECONNECT:
                return;
            default:
                ((AttractiveService) target).sendMessage("Playlist Vazia!\nTentaremos novamente em " + (millisUntilFinished / 1000) + " segundos");
        }
    }

    @Override
    public final void onFinish() {
        switch (kind) {
            case PING:
                // Pings for as long as the player lives.
                start();
                return;
            case RECONNECT:
                ((AttractiveService) ((AttractiveResponseHandler) target).target).connectServer();
                return;
            default:
                final AttractiveService service = (AttractiveService) target;
                service.sendMessage("Conectando-se ao servidor...");
                // The request goes out one second after the message.
                service.handler.postDelayed(() -> AttractiveService.httpClient.post(HttpUtils.serviceUrl(), Configs.getServerPOST("pack"), service.packHandler), 1000);
        }
    }
}
