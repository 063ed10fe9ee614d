package unnamed;

import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import com.dorsalor.client.AttractiveService;
import com.dorsalor.client.MainActivity;

/**
 * Boots the start screen on a countdown run on the main looper: kind 1 asks AttractiveService to
 * start after 2 s; kind 0 (the player gave up) waits 5 minutes, showing the seconds left, then
 * runs the load task again.
 */
public final class BootThread extends Thread {
    private final MainActivity activity;
    private final int kind;

    public BootThread(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        new Handler(Looper.getMainLooper()).post(() -> (kind == 1 ? new StartCountdown() : new RetryCountdown()).start());
    }

    /** One 2 s wait, then cmd=start to the service. */
    private final class StartCountdown extends CountDownTimer {
        StartCountdown() {
            super(2000, 2000);
        }

        @Override
        public final void onTick(long millisUntilFinished) {
        }

        @Override
        public final void onFinish() {
            try {
                Intent intent = new Intent("ATTRACTIVE_SERVICE", null, activity, AttractiveService.class);
                intent.putExtra("cmd", "start");
                activity.startService(intent);
            } catch (Exception e) {
                e.getMessage();
            }
        }
    }

    /** Five minutes with the countdown shown every second, then loading starts again. */
    private final class RetryCountdown extends CountDownTimer {
        RetryCountdown() {
            super(300000L, 1000L);
        }

        @Override
        public final void onTick(long millisUntilFinished) {
            activity.setStatusText("Playlist Vazia!\nTentaremos novamente em " + (millisUntilFinished / 1000) + " segundos");
        }

        @Override
        public final void onFinish() {
            activity.setStatusText("Carregando...");
            activity.runLoadTask();
        }
    }
}
