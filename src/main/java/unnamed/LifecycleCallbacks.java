package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.dorsalor.client.App;

/**
 * Keeps App.counter at the number of live activities, which the auto-start watchdog reads.
 */
public final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        App.counter++;
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        App.counter--;
    }

    @Override
    public final void onActivityStarted(Activity activity) {
    }

    @Override
    public final void onActivityResumed(Activity activity) {
    }

    @Override
    public final void onActivityPaused(Activity activity) {
    }

    @Override
    public final void onActivityStopped(Activity activity) {
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
