package unnamed;

import android.os.CountDownTimer;

import com.dorsalor.client.AttractiveService;
import com.dorsalor.client.Configs;

/**
 * Counts down about 12 s after a failed pack request, showing the seconds left, then asks for the
 * pack again.
 */
public final class RetryThread extends CountDownTimer {
    private final AttractiveResponseHandler owner;
    private int secondsRemaining = 10;

    public RetryThread(AttractiveResponseHandler owner) {
        super(12000, 1000);
        this.owner = owner;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        AttractiveService service = (AttractiveService) owner.target;
        service.sendMessage(secondsRemaining == 0 ? "Conectando-se ao servidor[" + (service.retries + 1) + "]..." : "Falha na conexão... Tentando novamente em " + secondsRemaining + " segundos");
        secondsRemaining--;
    }

    @Override
    public final void onFinish() {
        AttractiveService.httpClient.post(HttpUtils.serviceUrl(), Configs.getServerPOST("pack"), ((AttractiveService) owner.target).packHandler);
    }
}
