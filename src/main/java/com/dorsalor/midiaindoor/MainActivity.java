/*
 * Start screen that decides between playback setup and the login screen. onCreate sets the Cache
 * storage paths, registers StatusReceiver for "ATTRACTIVE_RECEIVER" broadcasts, and shows the last
 * saved loading image or a default. Once the storage permission is granted it runs
 * installProviderAndStart, sometimes after a five-minute countdown. Both ProviderInstaller
 * callbacks and a throwing install call lead to initStorageAndService. That method prepares
 * folders and either starts AttractiveService two seconds later or opens ConfigActivity when a DB
 * read returns null or fails. StatusReceiver then shows status text or moves on to ConfigActivity
 * or PlayerActivity by its result command.
 */
package com.dorsalor.midiaindoor;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import unnamed.PermissionUtils;
import unnamed.ProgressTicker;
import unnamed.ReceiverCompat;

import logging.ErrorLogger;

import logging.Logger;

import com.dorsalor.client.R;

import com.google.android.gms.security.ProviderInstaller;

import java.io.File;

import com.dorsalor.client.BaseActivity;
import com.dorsalor.client.DB;
import com.dorsalor.client.HoraCerta;
import com.dorsalor.client.Cache;

public class MainActivity extends BaseActivity implements ProviderInstaller.ProviderInstallListener {
    public final static int NO_FLAGS = 0;
    public StatusReceiver statusReceiver;
    /**
     * Identical text is neither set again nor logged, so repeated equal messages write one log
     * line.
     */
    public final void showStatus(String statusMsg) {
        if (((TextView)findViewById(R.id.textView1)).getText().equals(statusMsg)) return;
        ((TextView)findViewById(R.id.textView1)).setText(statusMsg);
        Logger.log(statusMsg);
    }
    public final void goToConfig(){
        finish();
        overridePendingTransition(0, 0);
        startActivity(new Intent(getBaseContext(), ConfigActivity.class));
    }
    public final void initStorageAndService(){
        // Only direct children are removed; File.delete on the folder succeeds only once it is
        // empty, so a non-empty subfolder would keep it.
        File reports = new File(Cache.path + "reports/"); //delete old reports, its files first
        File[] reportFiles = reports.listFiles();
        if (reportFiles != null) for (File report : reportFiles) report.delete();
        reports.delete();

        File modulesDir;
        File songsDir;
        StringBuilder log;

        // modules/ and songs/ under Cache.path are created when absent, with the result logged; a
        // failure is only logged and startup goes on.
        modulesDir = new File(Cache.path_components);
        if (!modulesDir.exists()) {
            if (modulesDir.mkdirs()) {
                log = new StringBuilder("Diretório criado: \"").append(modulesDir.getName());
            } else {
                log = new StringBuilder("Não foi possível criar o diretório: \"").append(modulesDir.getAbsolutePath());
            }
            log.append("\"");
            Logger.log(log.toString());
        }

        songsDir = new File(Cache.path_songs);
        if (!songsDir.exists()) {
            log = new StringBuilder(songsDir.mkdirs() ? "Diretório criado: \"" : "Não foi possível criar o diretório: \"");
            log.append(songsDir.getName()).append("\"");
            Logger.log(log.toString());
        }

        boolean hasServerTime = false;
        // A DB read that throws is logged and treated the same as a null read.
        try {
            hasServerTime = ((new DB(getApplicationContext())).read() != null);
        } catch (Exception ex) {
            ErrorLogger.logError(ex, new StringBuilder("ERROR DB: "));
        }

        if (hasServerTime) { // verifica se existe serverTime
            // A CountDownTimer with equal total and interval acts as a single 2000 ms delay;
            // onTick does nothing.
            CountDownTimer serviceStartTimer = new CountDownTimer(2000, 2000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }
                @Override
                public void onFinish() {
                    Context context = MainActivity.this;
                    try {
                        // The service receives action "ATTRACTIVE_SERVICE" and extra cmd=start; a
                        // start that throws is only logged.
                        Intent intent = new Intent("ATTRACTIVE_SERVICE", null, context, AttractiveService.class);
                        intent.putExtra("cmd", "start");
                        context.startService(intent);
                    } catch (Exception e) {
                        ErrorLogger.logError(e, new StringBuilder("Erro ao Iniciar(Command()): "));
                    }
                }
            };
            serviceStartTimer.start();
        } else {
            // With nothing read, the login screen opens instead of the service.
            goToConfig();
        }
    }
    public final void installProviderAndStart(){
        try {
            // If installIfNeededAsync throws, startup continues without the provider.
            ProviderInstaller.installIfNeededAsync(getApplicationContext(), this);
        } catch (Exception e) {
            Logger.log("ERROR ProviderInstaller: "+e.getMessage());
            initStorageAndService();
        }
    }
    /** The provider is installed: startup goes on. */
    @Override
    public final void onProviderInstalled() {
        initStorageAndService();
    }
    /** The provider could not be installed: startup goes on without it. */
    @Override
    public final void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
        Logger.log("ERROR ProviderInstaller: " + errorCode);
        initStorageAndService();
    }
    @Override
    public final void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Android 9 and below use a public external folder named SistemaMidiaIndoor; newer
        // versions use a SistemaMidiaIndoor folder inside the app's external files directory. Both
        // end with "/", which the modules/ and songs/ paths rely on.
        Cache.path = ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
                ? Environment.getExternalStoragePublicDirectory("SistemaMidiaIndoor").toString() + "/"
                : getApplicationContext().getExternalFilesDir(null).toString() +"/SistemaMidiaIndoor/");
        Cache.path_components = (Cache.path + "modules/");
        Cache.path_songs = (Cache.path + "songs/");

        Logger.log("Tela Inicial==================================================================");

        // Status messages and result commands arrive as broadcasts with this action and the
        // default category.
        IntentFilter statusIF = new IntentFilter("ATTRACTIVE_RECEIVER");
        statusIF.addCategory(Intent.CATEGORY_DEFAULT);
        statusReceiver = new StatusReceiver();
        ReceiverCompat.register(this, statusReceiver, statusIF);

        Bitmap loading = null;
        String lastSnapshot = Cache.getUrlImageLoading();
        // An empty stored path skips decoding and falls to the default image, as does a decode
        // returning null.
        if (lastSnapshot.length() > 0) {
            loading = Cache.decodeFile(lastSnapshot);
        }
        ImageView imageView = findViewById(R.id.imageView1);
        // No usable snapshot: the bundled loading drawable is shown cropped to fill, and the
        // status text turns white.
        if (loading == null) {
            try {
                imageView.setImageResource(R.drawable.loading);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Logger.log("loading: imagem padrao");
            } catch (Exception ex) {
                ErrorLogger.logError(ex, new StringBuilder().append("loading: ").append(lastSnapshot).append(" ERROR: "));
            }
            ((TextView)findViewById(R.id.textView1)).setTextColor(Color.parseColor("#ffffff"));
        } else {
            try {
                imageView.setImageBitmap(loading);
                // The log line pairs the snapshot path with a string from settingsStore.get,
                // called with "datetime" and Cache.getDateLoading().
                HoraCerta settingsStore = new HoraCerta();
                String lastDateTime = settingsStore.get("datetime",
                        Cache.getDateLoading());
                Logger.log("loading: " + lastSnapshot + " (" + lastDateTime + ")");
            } catch (Exception ex) {
                ErrorLogger.logError(ex, new StringBuilder().append("loading: ").append(lastSnapshot).append(" ERROR: "));
            }
        }

        // Without the storage permission, startup waits for onRequestPermissionsResult.
        if (PermissionUtils.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            PermissionUtils.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        } else {
            Intent launchIntent = getIntent();

            // A launch intent with a "cmd" extra starts a countdown of 300000 ms before startup,
            // showing the seconds left on each 1000 ms tick; 287000 ms left shows 287.
            boolean auto = (launchIntent != null && launchIntent.hasExtra("cmd"));
            if (auto) {
                new CountDownTimer(300000L, 1000L) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        showStatus("Playlist Vazia!\nTentaremos novamente em " + (millisUntilFinished / 1000) + " segundos");
                    }

                    @Override
                    public void onFinish() {
                        showStatus("Carregando...");
                        installProviderAndStart();
                    }
                }.start();
            } else {
                installProviderAndStart();
            }
        }

    }
    @Override
    public final void onDestroy(){
        super.onDestroy();
        fullscreenHandler.post(new ProgressTicker(this, 7));
    }
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 100 with a single permission is handled; a grant starts directly,
        // without the countdown that onCreate runs for a "cmd" launch.
        if (requestCode == 100 ){
            if (permissions.length == 1) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    installProviderAndStart();
                } else {
                    showStatus("Não foi possível iniciar o aplicativo!\nPermissão necessária não concedida.");
                }
            }
        }
    }
    /**
     * Inner class so it can call showStatus and finish this activity.
     */
    public final class StatusReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            try {
                String msg, cmd = "";
                // A non-empty "msg" extra wins: it is shown and "result" is not read.
                msg = intent.hasExtra("msg") ? intent.getStringExtra("msg") : "";
                if (!msg.isEmpty()) {
                    showStatus(msg);
                } else {
                    cmd = intent.hasExtra("result") ? intent.getStringExtra("result") : "";
                    Logger.log("CMD: "+cmd);
                    // Any other result value is logged and ignored.
                    if (cmd.equals("login")) {
                        MainActivity.this.goToConfig();
                    } else if (cmd.equals("play") || cmd.equals("updating_process")) {
                        // Both "play" and "updating_process" open PlayerActivity with no
                        // transition and finish this screen.
                        MainActivity.this.startActivity(new Intent(getBaseContext(), PlayerActivity.class));
                        MainActivity.this.overridePendingTransition(0, 0);
                        MainActivity.this.finish();
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex, new StringBuilder("ERROR AttractiveReceiver.onReceive(): "));
            }
        }
    }
}
