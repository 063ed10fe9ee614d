package unnamed;

import com.dorsalor.client.AttractiveService;
import com.dorsalor.client.Configs;

/**
 * Sends the player's play report to the server with a pack request; the reply goes to
 * AttractiveResponseHandler kind 2. Nothing is sent while the player is closing.
 */
public final class ReportJob implements Runnable {
    public final AttractiveService service;
    public final String message;

    public ReportJob(AttractiveService service, String reporty) {
        this.service = service;
        this.message = reporty;
    }

    @Override
    public final void run() {
        if (AttractiveService.playerActive) {
            return;
        }
        AttractiveService.httpClient.post(HttpUtils.serviceUrl(), Configs.getPostPingPack(message), new AttractiveResponseHandler(this, 2));
    }
}
