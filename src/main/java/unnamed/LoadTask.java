package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dorsalor.client.MainActivity;

import security.SecurityProviderInstaller;

/**
 * Start-up step before the folders: installs the security provider off the UI thread, and on
 * its report (success or failure, on the UI thread) goes on to MainActivity.setupFolders().
 */
public final class LoadTask extends AsyncTask<Void, Void, Void> implements SecurityProviderInstaller.Listener {
    private final Context context;
    private final MainActivity activity;

    public LoadTask(Context context, MainActivity activity) {
        this.context = context;
        this.activity = activity;
    }

    @Override
    protected final Void doInBackground(Void... params) {
        SecurityProviderInstaller.installAsync(context, this);
        return null;
    }

    @Override
    public final void onProviderInstalled() {
        activity.setupFolders();
    }

    @Override
    public final void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
        // Start-up goes on without the provider.
        activity.setupFolders();
    }
}
