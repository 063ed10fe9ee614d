package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.dorsalor.client.App;
import com.dorsalor.client.MainActivity;

/**
 * Buttons of the start screen's permission dialog: kind 0 opens the system settings where the
 * missing permission is given (the overlay screen when that one is missing, else the app's page)
 * and comes back with request code 200; kind 1 closes the app.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    private final MainActivity activity;
    private final int kind;

    public DialogClickListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (kind == 1) {
            App.exitApp(activity);
            return;
        }
        Uri uri = Uri.parse("package:" + activity.getPackageName());
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity)) {
            intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
        }
        activity.startActivityForResult(intent, 200);
    }
}
