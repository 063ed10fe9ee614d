/*
 * Acts as the launch screen: it fixes the storage paths in Cache, registers a broadcast receiver,
 * shows a loading image and then gates start-up on runtime permissions. checkPermissions either
 * asks for one missing permission and returns false, or shows a blocking dialog listing missing
 * and granted permissions, or returns true. The permission and settings callbacks call it again
 * until it passes. After that, start-up goes through runLoadTask, which falls back to setupFolders
 * on any failure. setupFolders prepares the folders and then chooses between a BootThread and
 * ConfigActivity, depending on whether stored configuration can be read.
 */
package com.dorsalor.client;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import unnamed.BootThread;
import unnamed.DialogClickListener;
import unnamed.LoadTask;
import unnamed.PermissionCompat;
import unnamed.PermissionUtils;
import unnamed.PlaybackReceiver;
import unnamed.ProgressTicker;
import unnamed.ReceiverCompat;

public class MainActivity extends BaseActivity {
    public static final int DEFAULT_MODE = 0;
    public PlaybackReceiver receiver;
    public boolean permissionAsked = false;

    /**
     * Compares with the current text first, so repeated identical status updates skip setText and
     * the re-layout it triggers.
     */
    public final void setStatusText(String text) {
        TextView tv = findViewById(R.id.textView1);
        if (!tv.getText().equals(text)) {
            ((TextView) findViewById(R.id.textView1)).setText(text);
        }
    }

    /**
     * Returns true only when nothing is missing. Each requestable permission is asked for at most
     * once through the runtime dialog; the pref flag records the first request. If the permission
     * is still denied later and the system gives no rationale, it is listed instead, so the user
     * is sent to settings. The overlay permission cannot be requested this way, so it is always
     * listed when absent. The sb builder collects missing permissions and pe collects granted
     * ones, for the dialog text.
     */
    public final boolean checkPermissions() {
        App.launched = true;
        SharedPreferences prefs = getSharedPreferences("perms", MODE_PRIVATE);
        boolean askedStorage = prefs.getBoolean("ask_storage", false);
        boolean askedNotification = prefs.getBoolean("ask_notification", false);
        final StringBuilder sb = new StringBuilder();
        final StringBuilder pe = new StringBuilder();
        boolean missing = false;
        if (Build.VERSION.SDK_INT < 33) {
            if (PermissionUtils.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The storage and notification checks run on opposite sides of API 33, so at most
                // one of them ever applies on a device.
                permissionAsked = true;
                // Whether the system would show a rationale for this permission
                boolean showRationale = !PermissionUtils.isAtLeastT() && TextUtils.equals(Manifest.permission.POST_NOTIFICATIONS,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) || Build.VERSION.SDK_INT < 23 ? false
                        : PermissionCompat.shouldShowRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (askedStorage && !showRationale) {
                    sb.append("\n- Arquivos");
                    missing = true;
                } else {
                    if (!askedStorage) {
                        prefs.edit().putBoolean("ask_storage", true).apply();
                    }
                    PermissionUtils.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                    // Returning before the later checks means only one request is in flight;
                    // onRequestPermissionsResult with code 100 re-enters this method.
                    return false;
                }
            } else {
                pe.append("\n- Arquivos");
            }
        }
        if (Build.VERSION.SDK_INT >= 33) {
            if (PermissionUtils.checkPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissionAsked = true;
                // Whether the system would show a rationale for this permission
                boolean showRationale = !PermissionUtils.isAtLeastT() && TextUtils.equals(Manifest.permission.POST_NOTIFICATIONS,
                        Manifest.permission.POST_NOTIFICATIONS) || Build.VERSION.SDK_INT < 23 ? false
                        : PermissionCompat.shouldShowRationale(this, Manifest.permission.POST_NOTIFICATIONS);
                if (askedNotification && !showRationale) {
                    sb.append("\n- Notificações");
                    missing = true;
                } else {
                    if (!askedNotification) {
                        prefs.edit().putBoolean("ask_notification", true).apply();
                    }
                    PermissionUtils.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS});
                    // The equals test above is true for this permission, so showRationale is false
                    // whenever PermissionUtils.isAtLeastT() returns false or the API is below 23.
                    return false;
                }
            } else {
                pe.append("\n- Notificações");
            }
        }
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.canDrawOverlays(this)) {
                sb.append("\n- Sobrepor outros apps");
                missing = true;
            } else {
                pe.append("\n- Sobrepor outros apps");
            }
        }
        // Example: on API 30 with storage granted and overlays denied, sb holds only the overlay
        // line and pe gets its header followed by the storage line.
        if (missing) {
            permissionAsked = true;
            if (!pe.toString().isEmpty()) {
                pe.insert(0, "\n\nPermissões dadas:");
            }
            new AlertDialog.Builder(this).setTitle("Permissão necessária")
                .setMessage("Dê permissão ao " + getString(R.string.app_name) + " para:" + sb.toString() + pe.toString())
                .setCancelable(false).setPositiveButton("Abrir configurações", new DialogClickListener(this, 0))
                .setNegativeButton("Fechar app", new DialogClickListener(this, 1)).show();
            // The dialog cannot be cancelled, so its two buttons are the only way out; a return
            // from settings with request code 200 runs this check again.
            return false;
        } else {
            App.launched = false;
            // permissionAsked is set only when some permission was missing in this instance. In
            // that case onCreate got false and did not start loading, so loading starts here;
            // otherwise onCreate starts it itself.
            if (permissionAsked) {
                runLoadTask();
            }
        }
        return true;
    }

    /**
     * Runs after loading fails or is skipped. With readable configuration it starts BootThread
     * mode 1; if reading throws or returns null, it opens ConfigActivity instead.
     */
    public final void setupFolders() {
        final Context context = getApplicationContext();
        // Remove old reports folder, its files first, as File.delete removes only an empty folder
        File reports = new File(Cache.path + "reports/");
        File[] reportFiles = reports.listFiles();
        if (reportFiles != null) for (File report : reportFiles) report.delete();
        reports.delete();

        File dir = new File(Cache.path_components);
        if (!dir.exists()) {
            if (dir.mkdirs()) {
                dir.getName();
            } else {
                dir.getAbsolutePath();
            }
        }
        dir = new File(Cache.path_songs);
        if (!dir.exists()) {
            if (dir.mkdirs()) {
                dir.getName();
            } else {
                dir.getName();
            }
        }
        Object config = null;
        try {
            DB db = new DB(context);
            config = db.read();
        } catch (Exception e) {
            e.getMessage();
        }
        if (config != null) {
            (new BootThread(this, 1)).start();
            return;
        }
        // Finishing before starting the next activity, with transitions set to 0, swaps screens
        // without animation and keeps this screen off the back stack.
        finish();
        overridePendingTransition(0, 0);
        startActivity(new Intent(getBaseContext(), ConfigActivity.class));
    }

    /**
     * Any exception here, including the thread check, skips LoadTask and goes straight to
     * setupFolders, so start-up still continues.
     */
    public final void runLoadTask() {
        try {
            Context context = getApplicationContext();
            PermissionUtils.checkNotNull(context, "Context must not be null");
            if (Looper.getMainLooper() != Looper.myLooper()){ throw new IllegalStateException("Must be called on the UI thread"); }
            new LoadTask(context, this).execute();
        } catch (Exception e) {
            e.getMessage();
            setupFolders();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 200) {
            checkPermissions();
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            checkPermissions();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Determine base path once based on API level
        Context ctx = getApplicationContext();
        int api = Build.VERSION.SDK_INT;
        if (api <= Build.VERSION_CODES.P) {
            // Up to API 28 the folder lives in shared external storage; newer levels use the app's
            // own external files directory.
            Cache.path = Environment.getExternalStoragePublicDirectory("SistemaMidiaIndoor").toString() + "/";
        } else {
            // Scoped storage: no público; usar externo específico do app
            Cache.path = ctx.getExternalFilesDir(null).toString() + "/SistemaMidiaIndoor/";
        }
        // Cache.path always ends with "/", so on API 29+ Cache.path_components is "<app external
        // files>/SistemaMidiaIndoor/modules/".
        Cache.path_components = Cache.path + "modules/";
        Cache.path_songs = Cache.path + "songs/";
        // The receiver is registered before the permission check, so broadcasts arrive while the
        // loading screen is shown.
        IntentFilter filter = new IntentFilter("ATTRACTIVE_RECEIVER");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new PlaybackReceiver(this);
        if (api >= Build.VERSION_CODES.TIRAMISU) {
            ReceiverCompat.register(this, receiver, filter);
        } else {
            this.registerReceiver(receiver, filter);
        }
        Bitmap loadedBitmap = null;
        // An empty path leaves loadedBitmap null, so the bundled loading drawable and white status
        // text are used instead.
        String imagePath = Cache.getUrlImageLoading();
        if (imagePath.length() > 0) {
            loadedBitmap = Cache.decodeFile(imagePath);
        }
        ImageView iv = findViewById(R.id.imageView1);
        if (loadedBitmap == null) {
            try {
                iv.setImageResource(R.drawable.loading);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } catch (Exception e) {
                e.getMessage();
            }
            ((TextView) findViewById(R.id.textView1)).setTextColor(Color.parseColor("#ffffff"));
        } else {
            try {
                iv.setImageBitmap(loadedBitmap);
                HoraCerta clock = new HoraCerta();
                clock.get("datetime", Cache.getDateLoading());
            } catch (Exception e) {
                e.getMessage();
            }
        }
        // An intent with a "cmd" extra, as sent by PlayerActivity.exitToMain, starts BootThread
        // mode 0; any other launch runs LoadTask.
        if (checkPermissions()) {
            Intent intent = getIntent();
            if (intent == null || !intent.hasExtra("cmd")) {
                runLoadTask();
            } else {
                (new BootThread(this, 0)).start();
            }
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        this.fullscreenHandler.post(new ProgressTicker(this, 10));
    }
}
