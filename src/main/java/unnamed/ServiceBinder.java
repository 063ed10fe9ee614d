package unnamed;

import android.os.Binder;

import com.dorsalor.client.AttractiveService;

/**
 * The binder AttractiveService hands to a bound client; it gives the service itself.
 */
public final class ServiceBinder extends Binder {
    private final AttractiveService service;

    public ServiceBinder(AttractiveService service) {
        this.service = service;
    }

    public final AttractiveService getService() {
        return service;
    }
}
