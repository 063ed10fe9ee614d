package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.dorsalor.client.MainActivity;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

/**
 * Start-up step before the folders: installs the security provider off the UI thread, and then
 * (installed or not, on the UI thread) goes on to MainActivity.setupFolders().
 */
public final class LoadTask extends AsyncTask<Void, Void, Void> {
    private final Context context;
    private final MainActivity activity;

    public LoadTask(Context context, MainActivity activity) {
        this.context = context;
        this.activity = activity;
    }

    @Override
    protected final Void doInBackground(Void... params) {
        try {
            ProviderInstaller.installIfNeeded(context);
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            // Start-up goes on without the provider.
        }
        return null;
    }

    @Override
    protected final void onPostExecute(Void result) {
        activity.setupFolders();
    }
}
