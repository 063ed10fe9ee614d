package unnamed;

import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import com.dorsalor.client.AttractiveService;
import com.dorsalor.client.ConfigActivity;
import com.dorsalor.client.Log;
import com.dorsalor.client.MainActivity;

/**
 * A thread that starts a countdown on the main looper: kind 3 gives the login screen 5 minutes
 * before going back to MainActivity; kind 2 is the service's empty-playlist wait (ActivityRef).
 * cancel() stops it, also before it has begun.
 */
public final class DelayedRetryThread extends Thread {
    private final Object target;
    private final int kind;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CountDownTimer timer;
    private volatile boolean cancelled = false;

    public DelayedRetryThread(ConfigActivity activity, int kind) {
        this.target = activity;
        this.kind = kind;
    }

    public DelayedRetryThread(AttractiveService service, int kind) {
        this.target = service;
        this.kind = kind;
    }

    @Override
    public final void run() {
        mainHandler.post(() -> {
            if (cancelled) {
                return;
            }
            timer = kind == 3 ? new SessionCountdown((ConfigActivity) target) : new ActivityRef((AttractiveService) target, kind);
            timer.start();
        });
    }

    public final void cancel() {
        cancelled = true;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            stopTimer();
        } else {
            mainHandler.post(this::stopTimer);
        }
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    /** Five minutes with a tick every 5 s; at the end the screen goes back to MainActivity. */
    private final class SessionCountdown extends CountDownTimer {
        private final ConfigActivity activity;

        SessionCountdown(ConfigActivity activity) {
            super(300000L, 5000L);
            this.activity = activity;
        }

        @Override
        public final void onTick(long millisUntilFinished) {
            // Logged only after the first minute.
            if ((300000L - millisUntilFinished) / 1000L >= 60L) {
                Log.out("Time: " + (millisUntilFinished / 1000L));
            }
        }

        @Override
        public final void onFinish() {
            if (cancelled) {
                return;
            }
            activity.overridePendingTransition(0, 0);
            activity.startActivity(new Intent(activity.getBaseContext(), MainActivity.class));
            activity.overridePendingTransition(0, 0);
            activity.finish();
        }
    }
}
